/*
 * An immutable value record for one captured screen image. It holds the frame's epoch and
 * sequence, the capture time, the dimensions and strides of its pixel buffer, the overlay
 * exclusion data in effect when it was taken, a flag saying whether the buffer came from the aim
 * pool, and an optional guide geometry and detection result. copyWith builds a new frame from an
 * existing one: it can swap the buffer, pool flag, geometry and result, and carries every other
 * field across. equals and hashCode cover every field, and toString prints them all.
 */
package capture;

import app.benchmark.CommonUtils;
import app.detect.DetectionResult;
import app.detect.GuideGeometry;
import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;
import java.util.List;

public final class CapturedFrame {
    public final long epoch;
    public final long sequence;
    public final long capturedAtMs;
    public final int width;
    public final int height;
    /**
     * Distances in bytes between the starts of consecutive rows and consecutive pixels in buffer.
     * A row can be longer than width times pixelStride when it carries padding, so index pixels
     * through these values rather than through width.
     */
    public final int rowStride;
    public final int pixelStride;
    public final ByteBuffer buffer;
    public final List excludedNormalized;
    public final List excludedRects;
    public final List excludedOverlaySegments;
    public final List overlayDrawRecords;
    /**
     * Version of the overlay mask that the exclusion lists above were taken from. It is copied
     * unchanged by copyWith.
     */
    public final long overlayMaskVersion;
    public final boolean bufferFromAimPool;
    public final GuideGeometry guideLifecycleGeometry;
    public final DetectionResult authorityResult;

    /**
     * Only excludedNormalized, excludedRects and overlayDrawRecords are null-checked here.
     * Intrinsics throws as soon as one of those is null, before any field is assigned.
     */
    public CapturedFrame(long epoch, long sequence, long capturedAtMs, int width, int height, int rowStride, int pixelStride, ByteBuffer buffer, List excludedNormalized, List excludedRects, List excludedOverlaySegments, List overlayDrawRecords, long overlayMaskVersion, boolean bufferFromAimPool, GuideGeometry guideLifecycleGeometry, DetectionResult authorityResult) {
        Intrinsics.checkNotNullParameter(excludedNormalized, "excludedNormalized");
        Intrinsics.checkNotNullParameter(excludedRects, "excludedRects");
        Intrinsics.checkNotNullParameter(overlayDrawRecords, "overlayDrawRecords");
        this.epoch = epoch;
        this.sequence = sequence;
        this.capturedAtMs = capturedAtMs;
        this.width = width;
        this.height = height;
        this.rowStride = rowStride;
        this.pixelStride = pixelStride;
        this.buffer = buffer;
        this.excludedNormalized = excludedNormalized;
        this.excludedRects = excludedRects;
        this.excludedOverlaySegments = excludedOverlaySegments;
        this.overlayDrawRecords = overlayDrawRecords;
        this.overlayMaskVersion = overlayMaskVersion;
        this.bufferFromAimPool = bufferFromAimPool;
        this.guideLifecycleGeometry = guideLifecycleGeometry;
        this.authorityResult = authorityResult;
    }

    // mask bit 0x100 keeps the frame's own buffer, bit 0x8000 its own guide geometry
    public static CapturedFrame copyWith(CapturedFrame capturedFrame, ByteBuffer byteBuffer, boolean bufferFromAimPool, GuideGeometry guideGeometry, DetectionResult authorityResult, int mask) {
        // With mask 0x8100, both the original buffer and the original geometry are kept, so only
        // bufferFromAimPool and authorityResult change. With mask 0, the passed byteBuffer and
        // guideGeometry are used even when they are null.
        ByteBuffer newBuffer = (mask & 0x100) != 0 ? capturedFrame.buffer : byteBuffer;
        List excludedOverlaySegments = capturedFrame.excludedOverlaySegments;
        GuideGeometry newGeometry = (mask & 0x8000) != 0 ? capturedFrame.guideLifecycleGeometry : guideGeometry;
        List excludedNormalized = capturedFrame.excludedNormalized;
        // These lists come from a frame whose constructor already checked them, so these checks
        // pass for any frame built through that constructor.
        Intrinsics.checkNotNullParameter(excludedNormalized, "excludedNormalized");
        List excludedRects = capturedFrame.excludedRects;
        Intrinsics.checkNotNullParameter(excludedRects, "excludedRects");
        List overlayDrawRecords = capturedFrame.overlayDrawRecords;
        Intrinsics.checkNotNullParameter(overlayDrawRecords, "overlayDrawRecords");
        // Identity, timing, dimensions, strides, overlay lists and mask version come from the
        // source frame. The list objects are passed by reference, so the new frame shares them
        // rather than copying them.
        return new CapturedFrame(capturedFrame.epoch, capturedFrame.sequence, capturedFrame.capturedAtMs, capturedFrame.width, capturedFrame.height, capturedFrame.rowStride, capturedFrame.pixelStride, newBuffer, excludedNormalized, excludedRects, excludedOverlaySegments, overlayDrawRecords, capturedFrame.overlayMaskVersion, bufferFromAimPool, newGeometry, authorityResult);
    }

    public final DetectionResult getAuthorityResult() {
        return this.authorityResult;
    }

    public final GuideGeometry getGuideLifecycleGeometry() {
        return this.guideLifecycleGeometry;
    }

    public final int getHeight() {
        return this.height;
    }

    public final List getOverlayDrawRecords() {
        return this.overlayDrawRecords;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof CapturedFrame) {
            CapturedFrame capturedFrame = (CapturedFrame) obj;
            // The buffer comparison uses ByteBuffer.equals, which compares the remaining bytes
            // from position to limit. Two frames with different buffers but the same content
            // therefore compare equal, and moving a buffer's position can change the result.
            if (this.epoch == capturedFrame.epoch && this.sequence == capturedFrame.sequence && this.capturedAtMs == capturedFrame.capturedAtMs && this.width == capturedFrame.width && this.height == capturedFrame.height && this.rowStride == capturedFrame.rowStride && this.pixelStride == capturedFrame.pixelStride && this.buffer.equals(capturedFrame.buffer) && Intrinsics.areEqual(this.excludedNormalized, capturedFrame.excludedNormalized) && Intrinsics.areEqual(this.excludedRects, capturedFrame.excludedRects) && this.excludedOverlaySegments.equals(capturedFrame.excludedOverlaySegments) && Intrinsics.areEqual(this.overlayDrawRecords, capturedFrame.overlayDrawRecords) && this.overlayMaskVersion == capturedFrame.overlayMaskVersion && this.bufferFromAimPool == capturedFrame.bufferFromAimPool && Intrinsics.areEqual(this.guideLifecycleGeometry, capturedFrame.guideLifecycleGeometry) && Intrinsics.areEqual(this.authorityResult, capturedFrame.authorityResult)) {
                return true;
            }
        }
        return false;
    }

    public final long getOverlayMaskVersion() {
        return this.overlayMaskVersion;
    }

    public final long getSequence() {
        return this.sequence;
    }

    public final int getWidth() {
        return this.width;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in declaration order, with 31 passed to each CommonUtils helper. A
        // constant 0 is hashed between sequence and capturedAtMs, matching the signature=0 that
        // toString prints, so it adds the same amount to every frame.
        int hash = CommonUtils.hashInt(this.pixelStride, CommonUtils.hashInt(this.rowStride, CommonUtils.hashInt(this.height, CommonUtils.hashInt(this.width, CommonUtils.hashLong(this.capturedAtMs, CommonUtils.hashLong(0L, CommonUtils.hashLong(this.sequence, Long.hashCode(this.epoch) * 31, 31), 31), 31), 31), 31), 31), 31);
        int hash2 = CommonUtils.hashLong(this.overlayMaskVersion, (this.overlayDrawRecords.hashCode() + ((this.excludedOverlaySegments.hashCode() + ((this.excludedRects.hashCode() + ((this.excludedNormalized.hashCode() + ((this.buffer.hashCode() + hash) * 31)) * 31)) * 31)) * 31)) * 31, 31);
        GuideGeometry guideGeometry = this.guideLifecycleGeometry;
        // The two optional fields contribute 0 when they are null. They are the only fields hashed
        // behind a null guard.
        int resultHash = 0;
        int hash3 = CommonUtils.hashBoolean(this.bufferFromAimPool, hash2, 31);
        int geometryHash;
        if (guideGeometry == null) {
            geometryHash = 0;
        } else {
            geometryHash = guideGeometry.hashCode();
        }
        int combined = (hash3 + geometryHash) * 31;
        DetectionResult detectionResult = this.authorityResult;
        if (detectionResult != null) {
            resultHash = detectionResult.hashCode();
        }
        return combined + resultHash;
    }

    @Override
    public final String toString() {
        // The signature=0 entry is literal text, and no field holds it.
        return "CapturedFrame(epoch=" + this.epoch + ", sequence=" + this.sequence + ", signature=0, capturedAtMs=" + this.capturedAtMs
                + ", width=" + this.width + ", height=" + this.height + ", rowStride=" + this.rowStride
                + ", pixelStride=" + this.pixelStride + ", buffer=" + this.buffer
                + ", excludedNormalized=" + this.excludedNormalized + ", excludedRects=" + this.excludedRects
                + ", excludedOverlaySegments=" + this.excludedOverlaySegments + ", overlayDrawRecords=" + this.overlayDrawRecords
                + ", overlayMaskVersion=" + this.overlayMaskVersion + ", bufferFromAimPool=" + this.bufferFromAimPool
                + ", guideLifecycleGeometry=" + this.guideLifecycleGeometry + ", authorityResult=" + this.authorityResult + ")";
    }
}
