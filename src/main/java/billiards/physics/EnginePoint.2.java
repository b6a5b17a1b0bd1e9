package billiards.physics;

/**
 * Immutable point in the frame PolylineBuilder collects before mapping. Equality uses
 * Double.compare, so NaN equals NaN and 0.0 differs from -0.0.
 */
public final class EnginePoint {

    public final double x;
    public final double y;

    public EnginePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof EnginePoint)) {
            return false;
        }
        EnginePoint enginePoint = (EnginePoint) object;
        if (Double.compare(x, enginePoint.x) != 0) {
            return false;
        }
        return Double.compare(y, enginePoint.y) == 0;
    }

    public int hashCode() {
        return (Double.hashCode(x) * 31) + Double.hashCode(y);
    }

    public String toString() {
        return "EnginePoint(x=" + x + ", y=" + y + ")";
    }
}
