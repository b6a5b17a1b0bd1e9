/*
 * Immutable record of one detected ball: center, radius, detection and circle confidences,
 * trajectory color, source index, a physical-evidence score and a DetectionProvenance that
 * AimCache checks for role, capture frame and overlay generation. The eight-argument constructor
 * sets every field. The seven-argument one gives source index -1 and a default provenance. copy
 * builds variants by choosing, bit by bit in a mask, between the old ball's values and new
 * arguments.
 */
package app.detect;

import android.graphics.PointF;

import app.benchmark.CommonUtils;
import kotlin.jvm.internal.Intrinsics;

public final class DetectedBall {
    public final float circleConfidence;
    public final PointF center;
    public final float confidence;
    public final float physicalEvidence;
    public final DetectionProvenance provenance;
    public final float radius;
    public final int sourceIndex;
    public final int trajectoryColor;

    // Bits of mask: 16 resets the trajectory color, 64 resets the physical evidence.
    public DetectedBall(PointF center, float confidence, float radius, float circleConfidence, int trajectoryColor, float physicalEvidence, int mask) {
        // new DetectionProvenance(0, 255, 0L, 0L) sets mask bits 1, 2 and 4, giving capture frame
        // id 0, overlay generation 0, source index -1 and role AMBIGUOUS_UI_OBJECT, so such balls
        // never pass AimCache.findBall.
        this(center, confidence, radius, circleConfidence, (mask & 16) != 0 ? 0 : trajectoryColor, -1, (mask & 64) != 0 ? 0.0f : physicalEvidence, new DetectionProvenance(0, 255, 0L, 0L));
    }

    /** Copies ball; each set bit of mask keeps the ball's own value instead of the matching argument. */
    public static DetectedBall copy(DetectedBall ball, PointF center, float confidence, float radius, float circleConfidence, int trajectoryColor, int sourceIndex, DetectionProvenance provenance, int mask) {
        // Bits: 1 center, 2 confidence, 4 radius, 8 circle confidence, 16 trajectory color, 32
        // source index, 128 provenance. Example: mask 6 keeps the old confidence and radius and
        // takes every other listed value from the arguments.
        PointF newCenter = (mask & 1) != 0 ? ball.center : center;
        float newConfidence = (mask & 2) != 0 ? ball.confidence : confidence;
        float newRadius = (mask & 4) != 0 ? ball.radius : radius;
        float newCircleConfidence = (mask & 8) != 0 ? ball.circleConfidence : circleConfidence;
        int newTrajectoryColor = (mask & 16) != 0 ? ball.trajectoryColor : trajectoryColor;
        int newSourceIndex = (mask & 32) != 0 ? ball.sourceIndex : sourceIndex;
        // physicalEvidence has no argument and is always taken from the source ball; bit 64
        // changes nothing here.
        float physicalEvidence = ball.physicalEvidence;
        DetectionProvenance newProvenance = (mask & 128) != 0 ? ball.provenance : provenance;
        // The null checks run on the chosen values, so a null argument is accepted when its bit
        // keeps the old value.
        Intrinsics.checkNotNullParameter(newCenter, "center");
        Intrinsics.checkNotNullParameter(newProvenance, "provenance");
        return new DetectedBall(newCenter, newConfidence, newRadius, newCircleConfidence, newTrajectoryColor, newSourceIndex, physicalEvidence, newProvenance);
    }

    public final DetectionProvenance getProvenance() {
        return this.provenance;
    }

    public final float getRadius() {
        return this.radius;
    }

    public final int getSourceIndex() {
        return this.sourceIndex;
    }

    public final int getTrajectoryColor() {
        return this.trajectoryColor;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DetectedBall)) {
            return false;
        }
        DetectedBall detectedBall = (DetectedBall) obj;
        // All eight fields take part; floats compare by Float.compare, so NaN equals NaN.
        return Intrinsics.areEqual(this.center, detectedBall.center) && Float.compare(this.confidence, detectedBall.confidence) == 0 && Float.compare(this.radius, detectedBall.radius) == 0 && Float.compare(this.circleConfidence, detectedBall.circleConfidence) == 0 && this.trajectoryColor == detectedBall.trajectoryColor && this.sourceIndex == detectedBall.sourceIndex && Float.compare(this.physicalEvidence, detectedBall.physicalEvidence) == 0 && Intrinsics.areEqual(this.provenance, detectedBall.provenance);
    }

    public final int hashCode() {
        // Folds the fields in the eight-argument constructor's order through CommonUtils with
        // multiplier 31, then adds the provenance hash, so provenance must be non-null.
        int partial = CommonUtils.hashFloat(this.physicalEvidence, CommonUtils.hashInt(this.sourceIndex, CommonUtils.hashInt(this.trajectoryColor, CommonUtils.hashFloat(this.circleConfidence, CommonUtils.hashFloat(this.radius, CommonUtils.hashFloat(this.confidence, this.center.hashCode() * 31, 31), 31), 31), 31), 31), 31);
        return this.provenance.hashCode() + partial;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("DetectedBall(center=");
        sb.append(this.center);
        sb.append(", confidence=");
        sb.append(this.confidence);
        sb.append(", radius=");
        sb.append(this.radius);
        sb.append(", circleConfidence=");
        sb.append(this.circleConfidence);
        sb.append(", trajectoryColor=");
        sb.append(this.trajectoryColor);
        sb.append(", sourceIndex=");
        sb.append(this.sourceIndex);
        sb.append(", physicalEvidence=");
        sb.append(this.physicalEvidence);
        sb.append(", provenance=");
        sb.append(this.provenance);
        sb.append(")");
        return sb.toString();
    }

    public DetectedBall(PointF center, float confidence, float radius, float circleConfidence, int trajectoryColor, int sourceIndex, float physicalEvidence, DetectionProvenance provenance) {
        // Only center is null-checked; provenance is stored as given.
        Intrinsics.checkNotNullParameter(center, "center");
        this.center = center;
        this.confidence = confidence;
        this.radius = radius;
        this.circleConfidence = circleConfidence;
        this.trajectoryColor = trajectoryColor;
        this.sourceIndex = sourceIndex;
        this.physicalEvidence = physicalEvidence;
        this.provenance = provenance;
    }
}
