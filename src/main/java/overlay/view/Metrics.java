/*
 * Immutable value holding three float sizes, with equality, hashing and text form over all of
 * them.
 */
package overlay.view;

import app.benchmark.CommonUtils;

public final class Metrics {
    public final float physicalRadius;
    public final float strokeWidth;
    public final float pathRadius;

    public Metrics(float physicalRadius, float strokeWidth, float pathRadius) {
        this.physicalRadius = physicalRadius;
        this.strokeWidth = strokeWidth;
        this.pathRadius = pathRadius;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Metrics)) return false;
        Metrics o = (Metrics) other;
        // Float.compare makes NaN equal to NaN and tells 0.0f from -0.0f, unlike ==.
        if (Float.compare(physicalRadius, o.physicalRadius) != 0) return false;
        if (Float.compare(strokeWidth, o.strokeWidth) != 0) return false;
        return Float.compare(pathRadius, o.pathRadius) == 0;
    }

    @Override
    public final int hashCode() {
        int result = Float.hashCode(physicalRadius);
        // The stroke width is mixed in after the physical radius, and the path radius hash is
        // added last.
        result = CommonUtils.hashFloat(strokeWidth, result * 31, 31);
        result = Float.hashCode(pathRadius) + result;
        return result;
    }

    @Override
    public final String toString() {
        return "Metrics(physicalRadius=" + physicalRadius + ", strokeWidth=" + strokeWidth + ", pathRadius=" + pathRadius + ")";
    }
}
