/*
 * A two-coordinate point kept as an immutable value, compared and hashed by x and y.
 */
package app.detect;

public final class NormalizedPoint {

    public final float x;

    public final float y;

    public NormalizedPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NormalizedPoint)) {
            return false;
        }
        NormalizedPoint w = (NormalizedPoint) other;
        // Float.compare makes NaN equal to itself and keeps 0.0f distinct from -0.0f, which is
        // consistent with Float.hashCode.
        if (Float.compare(this.x, w.x) != 0) {
            return false;
        }
        return Float.compare(this.y, w.y) == 0;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(this.y) + Float.hashCode(this.x) * 31;
    }

    @Override
    public String toString() {
        return "NormalizedPoint(x=" + this.x + ", y=" + this.y + ")";
    }
}
