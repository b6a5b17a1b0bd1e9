/*
 * Describes a collision rectangle by storing only its right edge, with value equality over that
 * single float.
 */
package billiards.physics;

// Left, top and bottom are fixed at 0.0, 0.0 and 1.0; only the right edge varies.
public final class PhysicsCollisionFrame {
    public final float rightMetric;

    public PhysicsCollisionFrame(float rightMetric) {
        this.rightMetric = rightMetric;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The comparisons between literal constants always hold, so equality rests on rightMetric
        // alone, under Float.compare rules for NaN and signed zero.
        return (other instanceof PhysicsCollisionFrame) && Float.compare(0.0f, 0.0f) == 0 && Float.compare(this.rightMetric, ((PhysicsCollisionFrame) other).rightMetric) == 0 && Float.compare(0.0f, 0.0f) == 0 && Float.compare(1.0f, 1.0f) == 0;
    }

    @Override
    public int hashCode() {
        // Mixing in the constant edges still gives equal frames equal hashes.
        return (((((Float.hashCode(0.0f) * 31) + Float.hashCode(this.rightMetric)) * 31) + Float.hashCode(0.0f)) * 31) + Float.hashCode(1.0f);
    }

    @Override
    public String toString() {
        return "PhysicsCollisionFrame(leftMetric=0.0, rightMetric=" + this.rightMetric + ", top=0.0, bottom=1.0)";
    }
}
