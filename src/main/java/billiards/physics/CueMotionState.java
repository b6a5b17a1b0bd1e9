package billiards.physics;

import app.benchmark.CommonUtils;

/**
 * Mutable kinematic state of one ball, cue or object ball, in engine units: velocity in units per
 * second, spin in rad/s. Natural roll is spinX = velocityY / radius, spinY = -velocityX / radius;
 * spinZ is side spin. Compared by value, like a Kotlin data class.
 */
public final class CueMotionState {
    public double velocityX;
    public double velocityY;
    public double spinX;
    public double spinY;
    public double spinZ;
    public final double radius;

    public CueMotionState(double velocityX, double velocityY, double spinX, double spinY, double spinZ, double radius) {
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.spinX = spinX;
        this.spinY = spinY;
        this.spinZ = spinZ;
        this.radius = radius;
    }

    /** A ball at rest with no spin. */
    public CueMotionState(double radius) {
        this(0.0, 0.0, 0.0, 0.0, 0.0, radius);
    }

    public final double speed() {
        return Math.hypot(velocityX, velocityY);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CueMotionState)) {
            return false;
        }
        CueMotionState state = (CueMotionState) other;
        return Double.compare(velocityX, state.velocityX) == 0 && Double.compare(velocityY, state.velocityY) == 0 && Double.compare(spinX, state.spinX) == 0 && Double.compare(spinY, state.spinY) == 0 && Double.compare(spinZ, state.spinZ) == 0 && Double.compare(radius, state.radius) == 0;
    }

    @Override
    public final int hashCode() {
        return Double.hashCode(radius) + CommonUtils.hashDouble(spinZ, CommonUtils.hashDouble(spinY, CommonUtils.hashDouble(spinX, CommonUtils.hashDouble(velocityY, Double.hashCode(velocityX) * 31, 31), 31), 31), 31);
    }

    @Override
    public final String toString() {
        return "CueMotionState(velocityX=" + velocityX + ", velocityY=" + velocityY + ", spinX=" + spinX + ", spinY=" + spinY + ", spinZ=" + spinZ + ", radius=" + radius + ")";
    }
}
