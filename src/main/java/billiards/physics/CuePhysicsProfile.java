/*
 * Immutable value holding two float scale factors, forceScale and spinScale, with equality,
 * hashing and a string form that all use both values.
 */
package billiards.physics;

public final class CuePhysicsProfile {

    public final float forceScale;
    public final float spinScale;

    public CuePhysicsProfile(float forceScale, float spinScale) {
        this.forceScale = forceScale;
        this.spinScale = spinScale;
    }

    public final float getForceScale() {
        return forceScale;
    }

    public final float getSpinScale() {
        return spinScale;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CuePhysicsProfile)) return false;
        CuePhysicsProfile cuePhysicsProfile = (CuePhysicsProfile) other;
        // Float.compare is used instead of == so NaN matches NaN and 0.0f differs from -0.0f,
        // which keeps equals consistent with Float.hashCode.
        if (Float.compare(forceScale, cuePhysicsProfile.forceScale) != 0) return false;
        if (Float.compare(spinScale, cuePhysicsProfile.spinScale) != 0) return false;
        return true;
    }

    public int hashCode() {
        int result = Float.hashCode(forceScale);
        // The 31 multiplier makes the field order matter: the pair (1, 2) and the pair (2, 1) give
        // different hashes.
        result = 31 * result + Float.hashCode(spinScale);
        return result;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CuePhysicsProfile(forceScale=");
        sb.append(forceScale);
        sb.append(", spinScale=");
        sb.append(spinScale);
        sb.append(")");
        return sb.toString();
    }
}
