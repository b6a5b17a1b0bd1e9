/*
 * Holds a float x and y in the solver frame, as produced by PhysicsFrameTransform.toSolverPoint
 * and stored in balls and pockets. Equality uses Float.compare, so NaN equals NaN and 0.0f differs
 * from -0.0f. hashCode follows the same rule.
 */
package billiards.physics;

public final class SolverPoint {
    public final float x;
    public final float y;

    public SolverPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public final float getX() {
        return this.x;
    }

    public final float getY() {
        return this.y;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SolverPoint)) {
            return false;
        }
        SolverPoint solverPoint = (SolverPoint) other;
        return Float.compare(this.x, solverPoint.x) == 0 && Float.compare(this.y, solverPoint.y) == 0;
    }

    @Override
    public final int hashCode() {
        return Float.hashCode(this.y) + (Float.hashCode(this.x) * 31);
    }

    @Override
    public final String toString() {
        return "SolverPoint(x=" + this.x + ", y=" + this.y + ")";
    }
}
