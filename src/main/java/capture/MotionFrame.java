/*
 * An immutable record of one frame handed to motion processing. It holds the pixel buffer with its
 * geometry, the overlay exclusion lists and mask version, a table rectangle and a radius hint.
 * equals compares fields in declaration order and returns at the first difference, using
 * Float.compare for floats. hashCode folds the same fields in the same order, and toString labels
 * the record ActualMotionFrame.
 */
package capture;

import android.graphics.RectF;
import app.benchmark.CommonUtils;
import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;
import java.util.List;

public final class MotionFrame {
    public final long epoch;
    public final long sequence;
    public final long capturedAtMs;
    public final int width;
    public final int height;
    public final int rowStride;
    public final int pixelStride;
    public final ByteBuffer buffer;
    public final List excludedNormalized;
    public final List excludedOverlaySegments;
    public final long overlayMaskVersion;
    /**
     * Table rectangle attached to this frame. equals compares it through RectF.equals, which
     * compares the four edge coordinates.
     */
    public final RectF table;
    public final float radiusHint;

    /**
     * Of the reference fields, only excludedNormalized is null-checked. The buffer,
     * excludedOverlaySegments and table lists are stored as given.
     */
    public MotionFrame(long epoch, long sequence, long capturedAtMs, int width, int height, int rowStride, int pixelStride, ByteBuffer buffer, List excludedNormalized, List excludedOverlaySegments, long overlayMaskVersion, RectF table, float radiusHint) {
        Intrinsics.checkNotNullParameter(excludedNormalized, "excludedNormalized");
        this.epoch = epoch;
        this.sequence = sequence;
        this.capturedAtMs = capturedAtMs;
        this.width = width;
        this.height = height;
        this.rowStride = rowStride;
        this.pixelStride = pixelStride;
        this.buffer = buffer;
        this.excludedNormalized = excludedNormalized;
        this.excludedOverlaySegments = excludedOverlaySegments;
        this.overlayMaskVersion = overlayMaskVersion;
        this.table = table;
        this.radiusHint = radiusHint;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MotionFrame)) {
            return false;
        }
        MotionFrame motionFrame = (MotionFrame) obj;
        if (this.epoch != motionFrame.epoch) {
            return false;
        }
        if (this.sequence != motionFrame.sequence) {
            return false;
        }
        if (this.capturedAtMs != motionFrame.capturedAtMs) {
            return false;
        }
        if (this.width != motionFrame.width) {
            return false;
        }
        if (this.height != motionFrame.height) {
            return false;
        }
        if (this.rowStride != motionFrame.rowStride) {
            return false;
        }
        if (this.pixelStride != motionFrame.pixelStride) {
            return false;
        }
        // Intrinsics.areEqual defers to ByteBuffer.equals, which compares the remaining content
        // rather than identity. Two frames over distinct buffers with matching bytes are equal.
        if (!Intrinsics.areEqual(this.buffer, motionFrame.buffer)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.excludedNormalized, motionFrame.excludedNormalized)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.excludedOverlaySegments, motionFrame.excludedOverlaySegments)) {
            return false;
        }
        if (this.overlayMaskVersion != motionFrame.overlayMaskVersion) {
            return false;
        }
        if (!Intrinsics.areEqual(this.table, motionFrame.table)) {
            return false;
        }
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f. This keeps
        // equals consistent with the Float.hashCode used for radiusHint below.
        if (Float.compare(this.radiusHint, motionFrame.radiusHint) != 0) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in the same order that equals checks them, with 31 as the multiplier
        // passed to each CommonUtils helper. The radius hint is added last without a further
        // multiply.
        return Float.hashCode(this.radiusHint) + ((this.table.hashCode() + CommonUtils.hashLong(this.overlayMaskVersion, (this.excludedOverlaySegments.hashCode() + ((this.excludedNormalized.hashCode() + ((this.buffer.hashCode() + CommonUtils.hashInt(this.pixelStride, CommonUtils.hashInt(this.rowStride, CommonUtils.hashInt(this.height, CommonUtils.hashInt(this.width, CommonUtils.hashLong(this.capturedAtMs, CommonUtils.hashLong(this.sequence, Long.hashCode(this.epoch) * 31, 31), 31), 31), 31), 31), 31)) * 31)) * 31)) * 31, 31)) * 31);
    }

    @Override
    public final String toString() {
        return "ActualMotionFrame(epoch=" + this.epoch + ", sequence=" + this.sequence + ", capturedAtMs=" + this.capturedAtMs
                + ", width=" + this.width + ", height=" + this.height + ", rowStride=" + this.rowStride
                + ", pixelStride=" + this.pixelStride + ", buffer=" + this.buffer
                + ", excludedNormalized=" + this.excludedNormalized + ", excludedOverlaySegments=" + this.excludedOverlaySegments
                + ", overlayMaskVersion=" + this.overlayMaskVersion + ", table=" + this.table + ", radiusHint=" + this.radiusHint + ")";
    }
}
