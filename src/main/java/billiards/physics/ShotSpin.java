/*
 * Holds sideways and follow spin components as an immutable pair, with ZERO as the shared no-spin
 * value. Equality uses Float.compare, so a spin built from -0.0f does not equal ZERO, and NaN
 * components equal each other. The hash is side's hash times 31 plus follow's.
 */
package billiards.physics;

public final class ShotSpin {
    public static final ShotSpin ZERO = new ShotSpin(0.0f, 0.0f);
    public final float side;
    public final float follow;

    public ShotSpin(float side, float follow) {
        this.side = side;
        this.follow = follow;
    }

    public final float getFollow() {
        return this.follow;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ShotSpin)) {
            return false;
        }
        ShotSpin shotSpin = (ShotSpin) other;
        return Float.compare(this.side, shotSpin.side) == 0 && Float.compare(this.follow, shotSpin.follow) == 0;
    }

    @Override
    public final int hashCode() {
        return Float.hashCode(this.follow) + (Float.hashCode(this.side) * 31);
    }

    @Override
    public final String toString() {
        return "ShotSpin(side=" + this.side + ", follow=" + this.follow + ")";
    }
}
