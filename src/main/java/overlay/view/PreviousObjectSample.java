/*
 * Immutable snapshot of an object at one frame: its frame id, its timestamp in nanoseconds and its
 * center point. equals, hashCode and toString work by value over all three fields.
 */
package overlay.view;

import android.graphics.PointF;

import app.benchmark.CommonUtils;
import kotlin.jvm.internal.Intrinsics;

public final class PreviousObjectSample {
    public final long frameId;
    /**
     * Nanoseconds, unlike the millisecond timestamps Tracker keeps, so convert before mixing the
     * two.
     */
    public final long timestampNs;
    /**
     * Held by reference, not copied, so the PointF must not be mutated after the sample is built.
     */
    public final PointF center;

    public PreviousObjectSample(long frameId, long timestampNs, PointF center) {
        this.frameId = frameId;
        this.timestampNs = timestampNs;
        this.center = center;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PreviousObjectSample)) {
            return false;
        }
        PreviousObjectSample sample = (PreviousObjectSample) other;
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

    @Override
    public final int hashCode() {
        int result = Long.hashCode(frameId) * 31;
        result = CommonUtils.hashLong(timestampNs, result, 31);
        return center.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "PreviousObjectSample(frameId=" + frameId + ", timestampNs=" + timestampNs + ", center=" + center + ")";
    }
}
