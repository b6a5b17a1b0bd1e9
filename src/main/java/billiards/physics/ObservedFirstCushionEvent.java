/*
 * Immutable record pairing an EngineCushionHit with an anchor point, a float confidence, two
 * double residuals and an analyticTime. It is compared and hashed over all seven values. Doubles
 * use Double.compare and the float uses Float.compare, so NaN fields match each other and signed
 * zeros are told apart.
 */
package billiards.physics;

import kotlin.jvm.internal.Intrinsics;

public final class ObservedFirstCushionEvent {

    /**
     * The constructor does not check hit for null. equals tolerates a null hit through
     * Intrinsics.areEqual, but hashCode calls hit.hashCode() directly, so hashing needs a non-null
     * hit.
     */
    public final EngineCushionHit hit;
    public final double anchorX;
    public final double anchorY;
    public final float confidence;
    public final double boundaryResidual;
    public final double crossTrackResidual;
    /**
     * analyticTime is stored separately from hit.time; this class never compares the two values or
     * forces them to agree.
     */
    public final double analyticTime;

    public ObservedFirstCushionEvent(EngineCushionHit hit, double anchorX, double anchorY, float confidence, double boundaryResidual, double crossTrackResidual, double analyticTime) {
        this.hit = hit;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.confidence = confidence;
        this.boundaryResidual = boundaryResidual;
        this.crossTrackResidual = crossTrackResidual;
        this.analyticTime = analyticTime;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ObservedFirstCushionEvent)) {
            return false;
        }
        ObservedFirstCushionEvent observedFirstCushionEvent = (ObservedFirstCushionEvent) object;
        // Delegates to EngineCushionHit.equals, so two events are equal only if their hits match
        // on time, side, normal and flag as well.
        if (!Intrinsics.areEqual(hit, observedFirstCushionEvent.hit)) {
            return false;
        }
        if (Double.compare(anchorX, observedFirstCushionEvent.anchorX) != 0) {
            return false;
        }
        if (Double.compare(anchorY, observedFirstCushionEvent.anchorY) != 0) {
            return false;
        }
        if (Float.compare(confidence, observedFirstCushionEvent.confidence) != 0) {
            return false;
        }
        if (Double.compare(boundaryResidual, observedFirstCushionEvent.boundaryResidual) != 0) {
            return false;
        }
        if (Double.compare(crossTrackResidual, observedFirstCushionEvent.crossTrackResidual) != 0) {
            return false;
        }
        // The last field is compared and its result returned directly, so equality needs all seven
        // fields to match.
        return Double.compare(analyticTime, observedFirstCushionEvent.analyticTime) == 0;
    }

    public int hashCode() {
        return (((((((((((hit.hashCode() * 31) + Double.hashCode(anchorX)) * 31) + Double.hashCode(anchorY)) * 31) + Float.hashCode(confidence)) * 31) + Double.hashCode(boundaryResidual)) * 31) + Double.hashCode(crossTrackResidual)) * 31) + Double.hashCode(analyticTime);
    }

    public String toString() {
        return "ObservedFirstCushionEvent(hit=" + hit + ", anchorX=" + anchorX + ", anchorY=" + anchorY + ", confidence=" + confidence + ", boundaryResidual=" + boundaryResidual + ", crossTrackResidual=" + crossTrackResidual + ", analyticTime=" + analyticTime + ")";
    }
}
