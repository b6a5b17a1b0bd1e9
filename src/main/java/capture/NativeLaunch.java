/*
 * Immutable value holding one launch record: a target source index and center, an axis point, a
 * direction, a confidence, two integer counts, a capture frame id and an overlay generation. copy
 * yields an equal but distinct instance. equals and hashCode follow the constructor's parameter
 * order and compare floats exactly. Geometry relies on both when it compares or hashes its launch
 * list.
 */
package capture;

import app.benchmark.CommonUtils;

public final class NativeLaunch {
    public final long captureFrameId;
    public final int connectedComponentCount;
    public final float confidence;
    public final float directionX;
    public final float directionY;
    public final float axisPointX;
    public final float axisPointY;
    public final long overlayGeneration;
    public final int strokeSupport;
    public final float targetCenterX;
    public final float targetCenterY;
    public final int targetSourceIndex;

    /**
     * Parameters run in a different order from the field declarations, so positional calls must
     * follow this list: target index, target center, axis point, direction, confidence,
     * strokeSupport, connectedComponentCount, captureFrameId, overlayGeneration.
     */
    public NativeLaunch(int targetSourceIndex, float targetCenterX, float targetCenterY, float axisPointX, float axisPointY, float directionX, float directionY, float confidence, int strokeSupport, int connectedComponentCount, long captureFrameId, long overlayGeneration) {
        this.targetSourceIndex = targetSourceIndex;
        this.targetCenterX = targetCenterX;
        this.targetCenterY = targetCenterY;
        this.axisPointX = axisPointX;
        this.axisPointY = axisPointY;
        this.directionX = directionX;
        this.directionY = directionY;
        this.confidence = confidence;
        this.strokeSupport = strokeSupport;
        this.connectedComponentCount = connectedComponentCount;
        this.captureFrameId = captureFrameId;
        this.overlayGeneration = overlayGeneration;
    }

    /**
     * Passes every field in constructor order, so the result equals the argument and shares its
     * hash while being a separate object. NaN fields still match because equals uses
     * Float.compare.
     */
    public static NativeLaunch copy(NativeLaunch nativeLaunch) {
        return new NativeLaunch(nativeLaunch.targetSourceIndex, nativeLaunch.targetCenterX, nativeLaunch.targetCenterY, nativeLaunch.axisPointX, nativeLaunch.axisPointY, nativeLaunch.directionX, nativeLaunch.directionY, nativeLaunch.confidence, nativeLaunch.strokeSupport, nativeLaunch.connectedComponentCount, nativeLaunch.captureFrameId, nativeLaunch.overlayGeneration);
    }

    public final float getAxisPointX() {
        return this.axisPointX;
    }

    public final float getAxisPointY() {
        return this.axisPointY;
    }

    public final long getCaptureFrameId() {
        return this.captureFrameId;
    }

    public final float getConfidence() {
        return this.confidence;
    }

    /**
     * No tolerance is applied. A confidence of 0.9f against the next representable float above it
     * makes two launches unequal. Directions of 0.0f and -0.0f do too, since Float.compare orders
     * -0.0f below 0.0f.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeLaunch)) {
            return false;
        }
        // Each check below returns false at the first differing field, taken in constructor order.
        NativeLaunch nativeLaunch = (NativeLaunch) other;
        if (!(this.targetSourceIndex == nativeLaunch.targetSourceIndex)) {
            return false;
        }
        if (!(Float.compare(this.targetCenterX, nativeLaunch.targetCenterX) == 0)) {
            return false;
        }
        if (!(Float.compare(this.targetCenterY, nativeLaunch.targetCenterY) == 0)) {
            return false;
        }
        if (!(Float.compare(this.axisPointX, nativeLaunch.axisPointX) == 0)) {
            return false;
        }
        if (!(Float.compare(this.axisPointY, nativeLaunch.axisPointY) == 0)) {
            return false;
        }
        if (!(Float.compare(this.directionX, nativeLaunch.directionX) == 0)) {
            return false;
        }
        if (!(Float.compare(this.directionY, nativeLaunch.directionY) == 0)) {
            return false;
        }
        if (!(Float.compare(this.confidence, nativeLaunch.confidence) == 0)) {
            return false;
        }
        if (!(this.strokeSupport == nativeLaunch.strokeSupport)) {
            return false;
        }
        if (!(this.connectedComponentCount == nativeLaunch.connectedComponentCount)) {
            return false;
        }
        if (!(this.captureFrameId == nativeLaunch.captureFrameId)) {
            return false;
        }
        return this.overlayGeneration == nativeLaunch.overlayGeneration;
    }

    public final int getConnectedComponentCount() {
        return this.connectedComponentCount;
    }

    public final float getDirectionX() {
        return this.directionX;
    }

    public final float getDirectionY() {
        return this.directionY;
    }

    /**
     * Starts from targetSourceIndex times 31, so index 3 gives 93. It then mixes in the seven
     * floats, the two counts and captureFrameId with multiplier 31. Last it adds
     * Long.hashCode(overlayGeneration) without a final multiply; for a small non-negative
     * generation that hash is the value itself.
     */
    @Override
    public final int hashCode() {
        int hash = Integer.hashCode(this.targetSourceIndex) * 31;
        hash = CommonUtils.hashFloat(this.targetCenterX, hash, 31);
        hash = CommonUtils.hashFloat(this.targetCenterY, hash, 31);
        hash = CommonUtils.hashFloat(this.axisPointX, hash, 31);
        hash = CommonUtils.hashFloat(this.axisPointY, hash, 31);
        hash = CommonUtils.hashFloat(this.directionX, hash, 31);
        hash = CommonUtils.hashFloat(this.directionY, hash, 31);
        hash = CommonUtils.hashFloat(this.confidence, hash, 31);
        hash = CommonUtils.hashInt(this.strokeSupport, hash, 31);
        hash = CommonUtils.hashInt(this.connectedComponentCount, hash, 31);
        hash = CommonUtils.hashLong(this.captureFrameId, hash, 31);
        return Long.hashCode(this.overlayGeneration) + hash;
    }

    public final long getOverlayGeneration() {
        return this.overlayGeneration;
    }

    public final int getStrokeSupport() {
        return this.strokeSupport;
    }

    public final float getTargetCenterX() {
        return this.targetCenterX;
    }

    public final float getTargetCenterY() {
        return this.targetCenterY;
    }

    public final int getTargetSourceIndex() {
        return this.targetSourceIndex;
    }

    /**
     * Lists the fields in constructor order, not declaration order.
     */
    @Override
    public final String toString() {
        return "NativeLaunch(targetSourceIndex=" + this.targetSourceIndex + ", targetCenterX=" + this.targetCenterX + ", targetCenterY=" + this.targetCenterY + ", axisPointX=" + this.axisPointX + ", axisPointY=" + this.axisPointY + ", directionX=" + this.directionX + ", directionY=" + this.directionY + ", confidence=" + this.confidence + ", strokeSupport=" + this.strokeSupport + ", connectedComponentCount=" + this.connectedComponentCount + ", captureFrameId=" + this.captureFrameId + ", overlayGeneration=" + this.overlayGeneration + ")";
    }
}
