/*
 * Moves the vision stage onto a new epoch. It flushes the pending frame, resets the table
 * detector, then raises the frame gate. Kinds 0 and 2 reset the detector only when isReady() is
 * false. Kind 1 and every other kind always reset it.
 */
package capture;

import app.detect.TableDetector;

/**
 * Each kind flushes the pending frame, resets the detector, then raises the frame gate's
 * high-water mark to epoch. Nothing happens once the pipeline is stopped.
 */
public final class DeferredCall implements Runnable {

    public final int kind;
    public final VisionCapturePipeline owner;
    public final long epoch;

    /**
     * Defaults to kind 2, the conditional reset.
     */
    public DeferredCall(final VisionCapturePipeline owner, final long epoch) {
        this.kind = 2;
        this.owner = owner;
        this.epoch = epoch;
    }

    public DeferredCall(final VisionCapturePipeline owner, final long epoch, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.epoch = epoch;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                final VisionCapturePipeline pipeline = this.owner;
                if (!pipeline.stopped) {
                    pipeline.flushPendingFrame();
                    final TableDetector detector = pipeline.detector;
                    // A detector that reports ready keeps its state.
                    if (!detector.isReady()) {
                        detector.reset();
                    }
                    // Raised after the flush and reset. ImageAvailableHandler drops every image
                    // while the gate's current and highWater differ.
                    pipeline.frameGate.raiseHighWater(this.epoch);
                }
                return;
            case 1:
                final VisionCapturePipeline pipeline2 = this.owner;
                if (!pipeline2.stopped) {
                    pipeline2.flushPendingFrame();
                    pipeline2.detector.reset();
                    pipeline2.frameGate.raiseHighWater(this.epoch);
                }
                return;
            case 2:
                final VisionCapturePipeline pipeline3 = this.owner;
                if (!pipeline3.stopped) {
                    pipeline3.flushPendingFrame();
                    final TableDetector detector2 = pipeline3.detector;
                    if (!detector2.isReady()) {
                        detector2.reset();
                    }
                    pipeline3.frameGate.raiseHighWater(this.epoch);
                }
                return;
            default:
                final VisionCapturePipeline pipeline4 = this.owner;
                if (!pipeline4.stopped) {
                    pipeline4.flushPendingFrame();
                    pipeline4.detector.reset();
                    pipeline4.frameGate.raiseHighWater(this.epoch);
                }
        }
    }
}
