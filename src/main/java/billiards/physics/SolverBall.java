/*
 * Describes a detected ball in the solver frame: its center, two confidence values and the
 * identity of the frame it came from. The radius is not stored. The fixed 0.029925 appears in
 * equals, hashCode and toString, so balls differ only by center, confidence, identity or
 * centerGeometryConfidence.
 */
package billiards.physics;

import app.benchmark.CommonUtils;

public final class SolverBall {
    public final SolverPoint center;
    public final float confidence;
    public final SolverBallIdentity identity;
    public final float centerGeometryConfidence;

    public SolverBall(SolverPoint center, float confidence, SolverBallIdentity identity, float centerGeometryConfidence) {
        this.center = center;
        this.confidence = confidence;
        this.identity = identity;
        this.centerGeometryConfidence = centerGeometryConfidence;
    }

    public final float getConfidence() {
        return this.confidence;
    }

    // radiusY is the fixed ball radius 0.029925 in solver units.
    @Override
    public final boolean equals(Object other) {
        // The same reference returns true at once. Otherwise center and identity are compared with
        // their own equals, so both must be non-null on this ball, and the floats are compared
        // with Float.compare.
        if (this != other) {
            if (!(other instanceof SolverBall)) {
                return false;
            }
            SolverBall solverBall = (SolverBall) other;
            if (!this.center.equals(solverBall.center) || Float.compare(this.confidence, solverBall.confidence) != 0 || Float.compare(0.029925f, 0.029925f) != 0 || !this.identity.equals(solverBall.identity) || Float.compare(this.centerGeometryConfidence, solverBall.centerGeometryConfidence) != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Mixes the center, confidence, the fixed radius, the identity and
        // centerGeometryConfidence in that order, matching the fields that equals checks.
        return Float.hashCode(this.centerGeometryConfidence) + ((this.identity.hashCode() + CommonUtils.hashFloat(0.029925f, CommonUtils.hashFloat(this.confidence, this.center.hashCode() * 31, 31), 31)) * 31);
    }

    @Override
    public final String toString() {
        return "SolverBall(center=" + this.center + ", confidence=" + this.confidence + ", radiusY=0.029925, identity=" + this.identity + ", centerGeometryConfidence=" + this.centerGeometryConfidence + ")";
    }
}
