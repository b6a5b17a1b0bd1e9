/*
 * Immutable value of eight numbers: a radius, a dx/dy offset, a residual, coverage, an int sector
 * count, and median strength and alignment, with field-by-field equality, hashing and text form.
 * The constructor takes radius first, unlike the field declaration order, so callers must pass
 * arguments in constructor order. Floats are compared with Float.compare, so NaN equals NaN and
 * 0.0f differs from -0.0f.
 */
package app.detect;

import app.benchmark.CommonUtils;

public final class Model {

    public final float dx;
    public final float dy;
    public final float coverage;
    public final float radius;
    public final float medianStrength;
    public final float residual;
    public final int sectors;
    public final float medianAlignment;

    public Model(
            float radius,
            float dx,
            float dy,
            float residual,
            float coverage,
            int sectors,
            float medianStrength,
            float medianAlignment) {
        // Assignments follow the constructor parameter order.
        this.radius = radius;
        this.dx = dx;
        this.dy = dy;
        this.residual = residual;
        this.coverage = coverage;
        this.sectors = sectors;
        this.medianStrength = medianStrength;
        this.medianAlignment = medianAlignment;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Model)) {
            return false;
        }
        Model other = (Model) o;
        // Comparison follows constructor order and stops at the first differing field; sectors is
        // compared as an int.
        if (Float.compare(radius, other.radius) != 0) {
            return false;
        }
        if (Float.compare(dx, other.dx) != 0) {
            return false;
        }
        if (Float.compare(dy, other.dy) != 0) {
            return false;
        }
        if (Float.compare(residual, other.residual) != 0) {
            return false;
        }
        if (Float.compare(coverage, other.coverage) != 0) {
            return false;
        }
        if (sectors != other.sectors) {
            return false;
        }
        if (Float.compare(medianStrength, other.medianStrength) != 0) {
            return false;
        }
        return Float.compare(medianAlignment, other.medianAlignment) == 0;
    }

    @Override
    public final int hashCode() {
        // Hashing follows constructor order, seeding with radius times 31 and folding sectors
        // through CommonUtils.hashInt; medianAlignment's hash is added last without another
        // multiply.
        int result = Float.hashCode(radius) * 31;
        result = CommonUtils.hashFloat(dx, result, 31);
        result = CommonUtils.hashFloat(dy, result, 31);
        result = CommonUtils.hashFloat(residual, result, 31);
        result = CommonUtils.hashFloat(coverage, result, 31);
        result = CommonUtils.hashInt(sectors, result, 31);
        result = CommonUtils.hashFloat(medianStrength, result, 31);
        return Float.hashCode(medianAlignment) + result;
    }

    @Override
    public final String toString() {
        return "Model(radius=" + radius + ", dx=" + dx + ", dy=" + dy + ", residual=" + residual + ", coverage=" + coverage
                + ", sectors=" + sectors + ", medianStrength=" + medianStrength + ", medianAlignment=" + medianAlignment + ")";
    }
}
