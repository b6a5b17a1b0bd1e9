/*
 * Carries one observation of a launched object. It holds the target's source index and center, the
 * launch direction with its confidence, and a point on the axis. It also holds the stroke support
 * and connected component count behind it, plus the capture frame id and overlay generation it
 * belongs to. Equality and hashing cover all nine fields, so two observations with different frame
 * ids or overlay generations never compare equal, even when their geometry is identical.
 */
package app.detect;

import android.graphics.PointF;

import app.benchmark.CommonUtils;
import kotlin.jvm.internal.Intrinsics;

public final class NativeObjectLaunchObservation {
    public final int targetSourceIndex;
    public final PointF targetCenter;
    public final PointF direction;
    public final float confidence;
    public final PointF axisPoint;
    public final int strokeSupport;
    public final int connectedComponentCount;
    public final long captureFrameId;
    public final long overlayGeneration;

    /**
     * The three PointF arguments are stored as given. The caller must not change them while the
     * observation is compared or used as a hash key.
     */
    public NativeObjectLaunchObservation(int targetSourceIndex, PointF targetCenter, PointF direction, float confidence, PointF axisPoint, int strokeSupport, int connectedComponentCount, long captureFrameId, long overlayGeneration) {
        this.targetSourceIndex = targetSourceIndex;
        this.targetCenter = targetCenter;
        this.direction = direction;
        this.confidence = confidence;
        this.axisPoint = axisPoint;
        this.strokeSupport = strokeSupport;
        this.connectedComponentCount = connectedComponentCount;
        this.captureFrameId = captureFrameId;
        this.overlayGeneration = overlayGeneration;
    }

    public final int getStrokeSupport() {
        return this.strokeSupport;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeObjectLaunchObservation)) {
            return false;
        }
        NativeObjectLaunchObservation v = (NativeObjectLaunchObservation)other;
        if (this.targetSourceIndex != v.targetSourceIndex) {
            return false;
        }
        if (!Intrinsics.areEqual(this.targetCenter, v.targetCenter)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.direction, v.direction)) {
            return false;
        }
        // Float.compare treats two NaN confidences as equal and separates 0.0f from -0.0f, which
        // keeps equals consistent with float hashing.
        if (!(Float.compare(this.confidence, v.confidence) == 0)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.axisPoint, v.axisPoint)) {
            return false;
        }
        if (this.strokeSupport != v.strokeSupport) {
            return false;
        }
        if (this.connectedComponentCount != v.connectedComponentCount) {
            return false;
        }
        if (this.captureFrameId != v.captureFrameId) {
            return false;
        }
        return this.overlayGeneration == v.overlayGeneration;
    }

    public int hashCode() {
        // Combines the fields in declaration order, from targetSourceIndex to overlayGeneration,
        // multiplying by 31 at each step. overlayGeneration goes through Long.hashCode, which
        // mixes its upper and lower 32 bits.
        return Long.hashCode(this.overlayGeneration) + CommonUtils.hashLong(this.captureFrameId, CommonUtils.hashInt(this.connectedComponentCount, CommonUtils.hashInt(this.strokeSupport, (this.axisPoint.hashCode() + CommonUtils.hashFloat(this.confidence, (this.direction.hashCode() + (this.targetCenter.hashCode() + (Integer.hashCode(this.targetSourceIndex) * 31)) * 31) * 31, 31)) * 31, 31), 31), 31);
    }

    public String toString() {
        return "NativeObjectLaunchObservation(targetSourceIndex=" + this.targetSourceIndex + ", targetCenter=" + this.targetCenter + ", direction=" + this.direction + ", confidence=" + this.confidence + ", axisPoint=" + this.axisPoint + ", strokeSupport=" + this.strokeSupport + ", connectedComponentCount=" + this.connectedComponentCount + ", captureFrameId=" + this.captureFrameId + ", overlayGeneration=" + this.overlayGeneration + ")";
    }
}
