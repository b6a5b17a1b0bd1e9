/*
 * Pairs the detections decoded from one frame with the statistics of that decode, as a value that
 * is equal only when both parts are equal.
 */
package app.detect;

import java.util.List;

public final class DecodedFrame {
    public final List<YoloBallDetection> detections;
    public final DecodeStats stats;

    public DecodedFrame(List detections, DecodeStats stats) {
        this.detections = detections;
        this.stats = stats;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DecodedFrame)) {
            return false;
        }
        DecodedFrame w = (DecodedFrame) other;
        // List equality compares element by element in order, so the same detections in a
        // different order make the frames unequal.
        return this.detections.equals(w.detections) && this.stats.equals(w.stats);
    }

    public int hashCode() {
        return this.stats.hashCode() + (this.detections.hashCode() * 31);
    }

    public String toString() {
        return "DecodedFrame(detections=" + this.detections + ", stats=" + this.stats + ")";
    }
}
