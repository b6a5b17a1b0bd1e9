/*
 * Immutable pair of centre coordinates compared by value. equals applies Float.compare to both
 * axes, and hashCode returns 31 * hash(centerX) + hash(centerY), so equal centres always hash
 * alike.
 */
package app.detect;

public final class MarkerCenter {
    public final float centerX;
    public final float centerY;

    public MarkerCenter(float centerX, float centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MarkerCenter)) {
            return false;
        }
        MarkerCenter other = (MarkerCenter) o;
        return Float.compare(centerX, other.centerX) == 0 && Float.compare(centerY, other.centerY) == 0;
    }

    @Override
    public final int hashCode() {
        int hash = Float.hashCode(centerX) * 31;
        return Float.hashCode(centerY) + hash;
    }

    @Override
    public final String toString() {
        return "MarkerCenter(cx=" + centerX + ", cy=" + centerY + ")";
    }
}
