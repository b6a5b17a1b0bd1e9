/*
 * Holds an immutable pair of double coordinates with value equality. Equality uses Double.compare
 * on each axis, so two NaN coordinates count as equal while 0.0 and -0.0 do not. hashCode takes
 * x's hash times 31 plus y's, which matches that rule.
 */
package billiards.physics;

public final class EnginePoint {
    public final double x;
    public final double y;

    public EnginePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EnginePoint)) {
            return false;
        }
        EnginePoint enginePoint = (EnginePoint) other;
        return Double.compare(this.x, enginePoint.x) == 0 && Double.compare(this.y, enginePoint.y) == 0;
    }

    @Override
    public final int hashCode() {
        return Double.hashCode(this.y) + (Double.hashCode(this.x) * 31);
    }

    @Override
    public final String toString() {
        return "EnginePoint(x=" + this.x + ", y=" + this.y + ")";
    }
}
