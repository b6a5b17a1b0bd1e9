/*
 * Immutable record of where a detected ball came from: capture frame id, overlay generation,
 * source index, a BallSource role, two evidence flags, a physical-evidence score and the overlay
 * generation of its role evidence. The four-argument constructor builds a placeholder with role
 * AMBIGUOUS_UI_OBJECT, resetting ids through a mask. copy changes only physicsIncluded and
 * roleEvidenceOverlayGeneration. AimCache.findBall compares role, captureFrameId and
 * overlayGeneration with the scene.
 */
package app.detect;

import app.benchmark.CommonUtils;
import kotlin.jvm.internal.Intrinsics;

public final class DetectionProvenance {
    /**
     * Compared by AimCache with the scene's capture frame id; 0 never matches, since a SceneKey
     * needs it positive.
     */
    public final long captureFrameId;
    public final boolean nativeGuideEvidence;
    public final float physicalEvidence;
    public final boolean physicsIncluded;
    public final long roleEvidenceOverlayGeneration;
    /**
     * Compared with the scene's overlay generation; 0 can match, because SceneKey allows 0 there.
     */
    public final long overlayGeneration;
    public final int sourceIndex;
    /**
     * AimCache.findBall accepts only PHYSICAL_BALL.
     */
    public final BallSource role;

    // Bits of mask: 1 resets the capture frame id, 2 the overlay generation, 4 the source index (to -1).
    public DetectionProvenance(int sourceIndex, int mask, long captureFrameId, long overlayGeneration) {
        // Example: (7, 4, 12, 3) keeps capture frame id 12 and overlay generation 3 but sets
        // source index -1; (7, 0, 12, 3) keeps all three. Bits above 4 are ignored, and both flags
        // start false with evidence 0.
        this((mask & 1) != 0 ? 0L : captureFrameId, (mask & 2) == 0 ? overlayGeneration : 0L, (mask & 4) != 0 ? -1 : sourceIndex, BallSource.AMBIGUOUS_UI_OBJECT, false, false, 0.0f, 0L);
    }

    /** Copies provenance; each set bit of mask keeps the provenance's own value instead of the matching argument. */
    public static DetectionProvenance copy(DetectionProvenance provenance, boolean physicsIncluded, long roleEvidenceOverlayGeneration, int mask) {
        long captureFrameId = provenance.captureFrameId;
        long overlayGeneration = provenance.overlayGeneration;
        int sourceIndex = provenance.sourceIndex;
        BallSource role = provenance.role;
        boolean nativeGuideEvidence = provenance.nativeGuideEvidence;
        // Bit 32 keeps the old physicsIncluded and bit 128 the old roleEvidenceOverlayGeneration;
        // every other field is always copied. Example: mask 32 with arguments (true, 9) yields the
        // old physicsIncluded and roleEvidenceOverlayGeneration 9.
        boolean newPhysicsIncluded = (mask & 32) != 0 ? provenance.physicsIncluded : physicsIncluded;
        float physicalEvidence = provenance.physicalEvidence;
        long newRoleEvidenceOverlayGeneration = (mask & 128) != 0 ? provenance.roleEvidenceOverlayGeneration : roleEvidenceOverlayGeneration;
        Intrinsics.checkNotNullParameter(role, "role");
        return new DetectionProvenance(captureFrameId, overlayGeneration, sourceIndex, role, nativeGuideEvidence, newPhysicsIncluded, physicalEvidence, newRoleEvidenceOverlayGeneration);
    }

    public final long getCaptureFrameId() {
        return this.captureFrameId;
    }

    public final long getOverlayGeneration() {
        return this.overlayGeneration;
    }

    public final int hashCode() {
        // Folds the fields in constructor order with multiplier 31 through CommonUtils and adds
        // the hash of roleEvidenceOverlayGeneration last; role must be non-null, which the main
        // constructor enforces.
        return Long.hashCode(this.roleEvidenceOverlayGeneration) + CommonUtils.hashFloat(this.physicalEvidence, CommonUtils.hashBoolean(this.physicsIncluded, CommonUtils.hashBoolean(this.nativeGuideEvidence, (this.role.hashCode() + CommonUtils.hashInt(this.sourceIndex, CommonUtils.hashLong(this.overlayGeneration, Long.hashCode(this.captureFrameId) * 31, 31), 31)) * 31, 31), 31), 31);
    }

    public final String toString() {
        long captureFrameId = this.captureFrameId;
        long overlayGeneration = this.overlayGeneration;
        int sourceIndex = this.sourceIndex;
        BallSource ballSource = this.role;
        boolean nativeGuideEvidence = this.nativeGuideEvidence;
        boolean physicsIncluded = this.physicsIncluded;
        float physicalEvidence = this.physicalEvidence;
        long roleEvidenceOverlayGeneration = this.roleEvidenceOverlayGeneration;
        StringBuilder sb = new StringBuilder("DetectionProvenance(captureFrameId=");
        sb.append(captureFrameId);
        sb.append(", overlayGeneration=");
        sb.append(overlayGeneration);
        sb.append(", sourceIndex=");
        sb.append(sourceIndex);
        sb.append(", role=");
        sb.append(ballSource);
        sb.append(", nativeGuideEvidence=");
        sb.append(nativeGuideEvidence);
        sb.append(", physicsIncluded=");
        sb.append(physicsIncluded);
        sb.append(", physicalEvidence=");
        sb.append(physicalEvidence);
        sb.append(", roleEvidenceOverlayGeneration=");
        sb.append(roleEvidenceOverlayGeneration);
        sb.append(")");
        return sb.toString();
    }

    public DetectionProvenance(long captureFrameId, long overlayGeneration, int sourceIndex, BallSource role, boolean nativeGuideEvidence, boolean physicsIncluded, float physicalEvidence, long roleEvidenceOverlayGeneration) {
        // role is the only reference field and the only one checked for null.
        Intrinsics.checkNotNullParameter(role, "role");
        this.captureFrameId = captureFrameId;
        this.overlayGeneration = overlayGeneration;
        this.sourceIndex = sourceIndex;
        this.role = role;
        this.nativeGuideEvidence = nativeGuideEvidence;
        this.physicsIncluded = physicsIncluded;
        this.physicalEvidence = physicalEvidence;
        this.roleEvidenceOverlayGeneration = roleEvidenceOverlayGeneration;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DetectionProvenance)) {
            return false;
        }
        DetectionProvenance detectionProvenance = (DetectionProvenance) obj;
        // Every field takes part; physicalEvidence compares with Float.compare, so NaN equals NaN.
        return this.captureFrameId == detectionProvenance.captureFrameId && this.overlayGeneration == detectionProvenance.overlayGeneration && this.sourceIndex == detectionProvenance.sourceIndex && this.role == detectionProvenance.role && this.nativeGuideEvidence == detectionProvenance.nativeGuideEvidence && this.physicsIncluded == detectionProvenance.physicsIncluded && Float.compare(this.physicalEvidence, detectionProvenance.physicalEvidence) == 0 && this.roleEvidenceOverlayGeneration == detectionProvenance.roleEvidenceOverlayGeneration;
    }
}
