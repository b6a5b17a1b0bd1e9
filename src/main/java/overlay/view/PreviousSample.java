/*
 * Immutable frame sample with the same shape as PreviousObjectSample: frame id, nanosecond
 * timestamp and center, compared and hashed by value.
 */
package overlay.view;

import android.graphics.PointF;

import app.benchmark.CommonUtils;
import kotlin.jvm.internal.Intrinsics;

public final class PreviousSample {
    public final long frameId;
    public final long timestampNs;
    /**
     * Stored by reference. Changing the PointF afterwards changes this sample's equals and
     * hashCode results.
     */
    public final android.graphics.PointF center;

    public PreviousSample(long frameId, long timestampNs, android.graphics.PointF center) {
        this.frameId = frameId;
        this.timestampNs = timestampNs;
        this.center = center;
    }

    @java.lang.Override()
    public final boolean equals(java.lang.Object other) {
        if (this == other) {
            return true;
        }
        // Never equals a PreviousObjectSample with the same fields, because the instanceof check
        // requires this exact final class.
        if (!(other instanceof PreviousSample)) {
            return false;
        }
        PreviousSample sample = (PreviousSample) other;
        if (frameId != sample.frameId) {
            return false;
        }
        if (timestampNs != sample.timestampNs) {
            return false;
        }
        if (!Intrinsics.areEqual(center, sample.center)) {
            return false;
        }
        return true;
    }

    /**
     * Folds frame id first, then timestamp, then center, the same order equals tests them.
     */
    @java.lang.Override()
    public final int hashCode() {
        int result = Long.hashCode(frameId) * 31;
        result = CommonUtils.hashLong(timestampNs, result, 31);
        return center.hashCode() + result;
    }

    @java.lang.Override()
    public final java.lang.String toString() {
        return "PreviousSample(frameId=" + frameId + ", timestampNs=" + timestampNs + ", center=" + center + ")";
    }
}
