/*
 * Immutable record of one observed object-ball launch, read by ContactManifoldSolver. There
 * targetIdentity selects the struck ball, direction becomes the contact normal after aspect
 * scaling, and targetCenter anchors the ghost projection. axisPoint only feeds a logged residual,
 * and confidence must be finite and positive for the launch to be used.
 */
package billiards.physics;

import kotlin.jvm.internal.Intrinsics;

public final class ObservedObjectLaunch {
    public final SolverPoint axisPoint;
    public final float confidence;
    public final SolverPoint direction;
    public final SolverPoint targetCenter;
    public final SolverBallIdentity targetIdentity;

    /**
     * Stores the references as given with no validation; the solver applies its own finiteness and
     * confidence checks.
     */
    public ObservedObjectLaunch(SolverBallIdentity targetIdentity, SolverPoint targetCenter, SolverPoint direction, float confidence, SolverPoint axisPoint) {
        this.targetIdentity = targetIdentity;
        this.targetCenter = targetCenter;
        this.direction = direction;
        this.confidence = confidence;
        this.axisPoint = axisPoint;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ObservedObjectLaunch)) {
            return false;
        }
        ObservedObjectLaunch observedObjectLaunch = (ObservedObjectLaunch) other;
        // Float.compare treats NaN confidences as equal and separates 0.0 from -0.0, matching the
        // Float.hashCode used in hashCode.
        if (!Intrinsics.areEqual(this.targetIdentity, observedObjectLaunch.targetIdentity) || !Intrinsics.areEqual(this.targetCenter, observedObjectLaunch.targetCenter) || !Intrinsics.areEqual(this.direction, observedObjectLaunch.direction) || Float.compare(this.confidence, observedObjectLaunch.confidence) != 0 || !Intrinsics.areEqual(this.axisPoint, observedObjectLaunch.axisPoint)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Dereferences every object field, so hashing needs all four to be non-null.
        return (((((((this.targetIdentity.hashCode() * 31) + this.targetCenter.hashCode()) * 31) + this.direction.hashCode()) * 31) + Float.hashCode(this.confidence)) * 31) + this.axisPoint.hashCode();
    }

    @Override
    public String toString() {
        return "ObservedObjectLaunch(targetIdentity=" + this.targetIdentity + ", targetCenter=" + this.targetCenter + ", direction=" + this.direction + ", confidence=" + this.confidence + ", axisPoint=" + this.axisPoint + ")";
    }
}
