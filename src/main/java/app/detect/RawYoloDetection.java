/*
 * Immutable record of one raw detection: box centre and size, confidence, its source index, and
 * the capture frame and overlay generation it came with. equals and hashCode cover all eight
 * stored fields. A class index is never stored; it enters the hash and the text form as a fixed 0.
 */
package app.detect;

import app.benchmark.CommonUtils;

public final class RawYoloDetection {
    public final int sourceIndex;
    public final float centerX;
    public final float centerY;
    public final float width;
    public final float height;
    public final float confidence;
    /**
     * Frame id and overlay generation are part of equality, so an identical box from another frame
     * or generation compares unequal.
     */
    public final long captureFrameId;
    public final long overlayGeneration;

    public RawYoloDetection(
            int sourceIndex,
            float centerX,
            float centerY,
            float width,
            float height,
            float confidence,
            long captureFrameId,
            long overlayGeneration
    ) {
        this.sourceIndex = sourceIndex;
        this.centerX = centerX;
        this.centerY = centerY;
        this.width = width;
        this.height = height;
        this.confidence = confidence;
        this.captureFrameId = captureFrameId;
        this.overlayGeneration = overlayGeneration;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RawYoloDetection)) {
            return false;
        }
        RawYoloDetection other = (RawYoloDetection) o;
        return sourceIndex == other.sourceIndex
                && Float.compare(centerX, other.centerX) == 0
                && Float.compare(centerY, other.centerY) == 0
                && Float.compare(width, other.width) == 0
                && Float.compare(height, other.height) == 0
                && Float.compare(confidence, other.confidence) == 0
                && captureFrameId == other.captureFrameId
                && overlayGeneration == other.overlayGeneration;
    }

    @Override
    public final int hashCode() {
        // sourceIndex seeds the hash, and each later field is chained through the CommonUtils
        // helpers with factor 31 in declaration order. The constant class index is mixed in right
        // after confidence.
        int hash = Integer.hashCode(sourceIndex) * 31;
        hash = CommonUtils.hashFloat(centerX, hash, 31);
        hash = CommonUtils.hashFloat(centerY, hash, 31);
        hash = CommonUtils.hashFloat(width, hash, 31);
        hash = CommonUtils.hashFloat(height, hash, 31);
        // The class index is always 0.
        hash = CommonUtils.hashInt(0, CommonUtils.hashFloat(confidence, hash, 31), 31);
        hash = CommonUtils.hashLong(captureFrameId, hash, 31);
        // overlayGeneration is added last without a further multiply, matching the other value
        // types here.
        return Long.hashCode(overlayGeneration) + hash;
    }

    @Override
    public final String toString() {
        // Prints classIndex=0 as literal text, so the output lists the same constant that hashCode
        // mixes in.
        return "RawYoloDetection(sourceIndex=" + sourceIndex + ", centerX=" + centerX + ", centerY=" + centerY
                + ", width=" + width + ", height=" + height + ", confidence=" + confidence
                + ", classIndex=0, captureFrameId=" + captureFrameId + ", overlayGeneration="
                + overlayGeneration + ")";
    }
}
