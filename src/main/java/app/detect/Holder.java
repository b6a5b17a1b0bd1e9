package app.detect;

import evveria.OnnxBallDetector;

/**
 * The box a worker thread keeps its detector in. clear() closes the detector, when it can be
 * closed, and empties the box; the thread that owns the box makes a new one when it needs it.
 */
public final class Holder<T> {
    public T detector;

    public Holder(T detector) {
        this.detector = detector;
    }

    public final void clear() {
        T current = detector;
        detector = null;
        if (current instanceof OnnxBallDetector) {
            ((OnnxBallDetector) current).close();
        }
    }
}
