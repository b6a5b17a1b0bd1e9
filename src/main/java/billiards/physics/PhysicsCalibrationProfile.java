/*
 * Immutable bundle of twelve double-valued tuning parameters with value equality, a matching hash
 * and a readable toString. The fields are declared alphabetically, while the constructor, equals,
 * hashCode and toString all follow one other, shared order. Nothing here checks ranges or
 * finiteness.
 */
package billiards.physics;

public final class PhysicsCalibrationProfile {
    public final double ballRestitution;
    public final double ballTangentialFriction;
    public final double cushionContactHeightRatio;
    public final double cushionFrictionLimit;
    public final double cushionRestitution;
    public final double initialFollowSpinRatio;
    public final double initialSideSpinRatio;
    public final double maxCuePower;
    public final double rollingFriction;
    public final double slidingFriction;
    public final double slidingTimeFactor;
    public final double spinDecay;

    /**
     * Every argument is a double, so swapped arguments compile silently. The order is maxCuePower,
     * slidingTimeFactor, the two friction terms, spinDecay, the three cushion terms, the two
     * initial spin ratios, then the two ball terms.
     */
    public PhysicsCalibrationProfile(double maxCuePower, double slidingTimeFactor, double slidingFriction, double rollingFriction, double spinDecay, double cushionFrictionLimit, double cushionContactHeightRatio, double cushionRestitution, double initialFollowSpinRatio, double initialSideSpinRatio, double ballRestitution, double ballTangentialFriction) {
        this.maxCuePower = maxCuePower;
        this.slidingTimeFactor = slidingTimeFactor;
        this.slidingFriction = slidingFriction;
        this.rollingFriction = rollingFriction;
        this.spinDecay = spinDecay;
        this.cushionFrictionLimit = cushionFrictionLimit;
        this.cushionContactHeightRatio = cushionContactHeightRatio;
        this.cushionRestitution = cushionRestitution;
        this.initialFollowSpinRatio = initialFollowSpinRatio;
        this.initialSideSpinRatio = initialSideSpinRatio;
        this.ballRestitution = ballRestitution;
        this.ballTangentialFriction = ballTangentialFriction;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PhysicsCalibrationProfile)) {
            return false;
        }
        PhysicsCalibrationProfile physicsCalibrationProfile = (PhysicsCalibrationProfile) other;
        // Double.compare makes NaN equal to NaN and separates 0.0 from -0.0, in line with
        // Double.hashCode, so equal profiles always share a hash.
        if (Double.compare(this.maxCuePower, physicsCalibrationProfile.maxCuePower) != 0 || Double.compare(this.slidingTimeFactor, physicsCalibrationProfile.slidingTimeFactor) != 0 || Double.compare(this.slidingFriction, physicsCalibrationProfile.slidingFriction) != 0 || Double.compare(this.rollingFriction, physicsCalibrationProfile.rollingFriction) != 0 || Double.compare(this.spinDecay, physicsCalibrationProfile.spinDecay) != 0 || Double.compare(this.cushionFrictionLimit, physicsCalibrationProfile.cushionFrictionLimit) != 0 || Double.compare(this.cushionContactHeightRatio, physicsCalibrationProfile.cushionContactHeightRatio) != 0 || Double.compare(this.cushionRestitution, physicsCalibrationProfile.cushionRestitution) != 0 || Double.compare(this.initialFollowSpinRatio, physicsCalibrationProfile.initialFollowSpinRatio) != 0 || Double.compare(this.initialSideSpinRatio, physicsCalibrationProfile.initialSideSpinRatio) != 0 || Double.compare(this.ballRestitution, physicsCalibrationProfile.ballRestitution) != 0 || Double.compare(this.ballTangentialFriction, physicsCalibrationProfile.ballTangentialFriction) != 0) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the twelve hashes in constructor order with multiplier 31; a new field has to join
        // both this chain and equals to keep them consistent.
        return (((((((((((((((((((((Double.hashCode(this.maxCuePower) * 31) + Double.hashCode(this.slidingTimeFactor)) * 31) + Double.hashCode(this.slidingFriction)) * 31) + Double.hashCode(this.rollingFriction)) * 31) + Double.hashCode(this.spinDecay)) * 31) + Double.hashCode(this.cushionFrictionLimit)) * 31) + Double.hashCode(this.cushionContactHeightRatio)) * 31) + Double.hashCode(this.cushionRestitution)) * 31) + Double.hashCode(this.initialFollowSpinRatio)) * 31) + Double.hashCode(this.initialSideSpinRatio)) * 31) + Double.hashCode(this.ballRestitution)) * 31) + Double.hashCode(this.ballTangentialFriction);
    }

    @Override
    public String toString() {
        // Lists the fields in constructor order, using Java's default double formatting.
        return "PhysicsCalibrationProfile(maxCuePower=" + this.maxCuePower + ", slidingTimeFactor=" + this.slidingTimeFactor + ", slidingFriction=" + this.slidingFriction + ", rollingFriction=" + this.rollingFriction + ", spinDecay=" + this.spinDecay + ", cushionFrictionLimit=" + this.cushionFrictionLimit + ", cushionContactHeightRatio=" + this.cushionContactHeightRatio + ", cushionRestitution=" + this.cushionRestitution + ", initialFollowSpinRatio=" + this.initialFollowSpinRatio + ", initialSideSpinRatio=" + this.initialSideSpinRatio + ", ballRestitution=" + this.ballRestitution + ", ballTangentialFriction=" + this.ballTangentialFriction + ")";
    }
}
