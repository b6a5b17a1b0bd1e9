/*
 * An immutable value holding five floats: a circle's centre, radius, confidence and edge support.
 * Equality compares each field by its bit-level float value, and toString prints every field by
 * name.
 */
package app.detect;

import app.benchmark.CommonUtils;

public final class FittedBallCircle {

    public final float centerX;
    public final float centerY;
    public final float radius;
    public final float confidence;
    public final float edgeSupport;

    public FittedBallCircle(float centerX, float centerY, float radius, float confidence, float edgeSupport) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
        this.confidence = confidence;
        this.edgeSupport = edgeSupport;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FittedBallCircle)) return false;

        FittedBallCircle that = (FittedBallCircle) other;
        // Float.compare, not ==, makes NaN fields equal to each other and keeps 0.0f and -0.0f
        // distinct, matching how Float.hashCode treats those values.
        if (Float.compare(centerX, that.centerX) != 0) return false;
        if (Float.compare(centerY, that.centerY) != 0) return false;
        if (Float.compare(radius, that.radius) != 0) return false;
        if (Float.compare(confidence, that.confidence) != 0) return false;

        return Float.compare(edgeSupport, that.edgeSupport) == 0;
    }

    @Override
    public final int hashCode() {
        int hash = Float.hashCode(centerX) * 31;
        hash = CommonUtils.hashFloat(centerY, hash, 31);
        hash = CommonUtils.hashFloat(radius, hash, 31);
        hash = CommonUtils.hashFloat(confidence, hash, 31);

        // The edgeSupport hash is added last without another multiply by 31.
        return Float.hashCode(edgeSupport) + hash;
    }

    @Override
    public final String toString() {
        return "FittedBallCircle(centerX=" + centerX + ", centerY=" + centerY +
                ", radius=" + radius + ", confidence=" + confidence +
                ", edgeSupport=" + edgeSupport + ")";
    }
}
