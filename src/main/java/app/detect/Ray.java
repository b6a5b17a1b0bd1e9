/*
 * Immutable value for one ray: an integer angle index, its cosine and sine, a distance, a strength
 * and an alignment, with field-by-field equality, hashing and text form. equals treats float
 * fields via Float.compare, so NaN equals NaN and 0.0f differs from -0.0f.
 */
package app.detect;

import app.benchmark.CommonUtils;

public final class Ray {
    public final int angleIndex;
    public final float cos;
    public final float sin;
    public final float distance;
    public final float strength;
    public final float alignment;

    public Ray(int angleIndex, float cos, float sin, float distance, float strength, float alignment) {
        this.angleIndex = angleIndex;
        this.cos = cos;
        this.sin = sin;
        this.distance = distance;
        this.strength = strength;
        this.alignment = alignment;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Ray)) {
            return false;
        }
        Ray other = (Ray) o;
        if (angleIndex != other.angleIndex) {
            return false;
        }
        if (Float.compare(cos, other.cos) != 0) {
            return false;
        }
        if (Float.compare(sin, other.sin) != 0) {
            return false;
        }
        if (Float.compare(distance, other.distance) != 0) {
            return false;
        }
        if (Float.compare(strength, other.strength) != 0) {
            return false;
        }
        return Float.compare(alignment, other.alignment) == 0;
    }

    @Override
    public final int hashCode() {
        // The hash seeds with angleIndex times 31, folds the middle floats through
        // CommonUtils.hashFloat, and adds alignment's hash last without another multiply.
        int result = Integer.hashCode(angleIndex) * 31;
        result = CommonUtils.hashFloat(cos, result, 31);
        result = CommonUtils.hashFloat(sin, result, 31);
        result = CommonUtils.hashFloat(distance, result, 31);
        result = CommonUtils.hashFloat(strength, result, 31);
        return Float.hashCode(alignment) + result;
    }

    @Override
    public final String toString() {
        return "Ray(angleIndex=" + angleIndex + ", cos=" + cos + ", sin=" + sin + ", distance=" + distance + ", strength="
                + strength + ", alignment=" + alignment + ")";
    }
}
