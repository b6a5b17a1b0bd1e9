/*
 * Immutable value for one fitted circle: centre, radius, a confidence, arc coverage, boundary
 * residual in pixels and a supported-sector count, with field-by-field equality, hashing and text
 * form. equals uses Float.compare, so NaN fields compare equal and 0.0f differs from -0.0f.
 */
package app.detect;

import app.benchmark.CommonUtils;

public final class Measurement {
    public final float centerX;

    public final float centerY;

    public final float radius;

    public final float confidence;

    public final float arcCoverage;

    public final float boundaryResidualPx;

    public final int supportedSectors;

    public Measurement(
            float centerX,
            float centerY,
            float radius,
            float confidence,
            float arcCoverage,
            float boundaryResidualPx,
            int supportedSectors) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
        this.confidence = confidence;
        this.arcCoverage = arcCoverage;
        this.boundaryResidualPx = boundaryResidualPx;
        this.supportedSectors = supportedSectors;
    }

    /**
     * Fields are compared in declaration order and the first mismatch returns false;
     * supportedSectors is the only exact int comparison.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Measurement)) {
            return false;
        }
        Measurement other = (Measurement) o;
        if (Float.compare(centerX, other.centerX) != 0) {
            return false;
        }
        if (Float.compare(centerY, other.centerY) != 0) {
            return false;
        }
        if (Float.compare(radius, other.radius) != 0) {
            return false;
        }
        if (Float.compare(confidence, other.confidence) != 0) {
            return false;
        }
        if (Float.compare(arcCoverage, other.arcCoverage) != 0) {
            return false;
        }
        if (Float.compare(boundaryResidualPx, other.boundaryResidualPx) != 0) {
            return false;
        }
        return supportedSectors == other.supportedSectors;
    }

    @Override
    public final int hashCode() {
        // The hash starts from centerX times 31 and folds in the remaining floats through
        // CommonUtils.hashFloat in declaration order; the final step adds supportedSectors' hash
        // without another multiply.
        int result = Float.hashCode(centerX) * 31;
        result = CommonUtils.hashFloat(centerY, result, 31);
        result = CommonUtils.hashFloat(radius, result, 31);
        result = CommonUtils.hashFloat(confidence, result, 31);
        result = CommonUtils.hashFloat(arcCoverage, result, 31);
        result = CommonUtils.hashFloat(boundaryResidualPx, result, 31);
        return Integer.hashCode(supportedSectors) + result;
    }

    @Override
    public final String toString() {
        return "Measurement(centerX=" + centerX + ", centerY=" + centerY + ", radius=" + radius + ", confidence=" + confidence
                + ", arcCoverage=" + arcCoverage + ", boundaryResidualPx=" + boundaryResidualPx + ", supportedSectors="
                + supportedSectors + ")";
    }
}
