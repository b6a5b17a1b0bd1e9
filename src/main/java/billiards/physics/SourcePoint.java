/*
 * Holds an immutable double x and y with value equality. Double.compare decides equality, so NaN
 * coordinates match each other and 0.0 differs from -0.0. hashCode is x's hash times 31 plus y's,
 * consistent with equals.
 */
package billiards.physics;

public final class SourcePoint {
    public final double x;
    public final double y;

    public SourcePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SourcePoint)) {
            return false;
        }
        SourcePoint sourcePoint = (SourcePoint) other;
        return Double.compare(this.x, sourcePoint.x) == 0 && Double.compare(this.y, sourcePoint.y) == 0;
    }

    @Override
    public final int hashCode() {
        return Double.hashCode(this.y) + (Double.hashCode(this.x) * 31);
    }

    @Override
    public final String toString() {
        return "SourcePoint(x=" + this.x + ", y=" + this.y + ")";
    }
}
