/*
 * Immutable value for one candidate circle: a center point, a radius and a confidence, with
 * equality and hashing over all three.
 */
package app.detect;

import android.graphics.PointF;

import app.benchmark.CommonUtils;
import kotlin.jvm.internal.Intrinsics;

/**
 * center must be non-null for hashCode.
 */
public final class CueCandidate {
    public final float confidence;
    public final PointF center;
    public final float radius;

    public CueCandidate(PointF center, float radius, float confidence) {
        this.center = center;
        this.radius = radius;
        this.confidence = confidence;
    }

    /**
     * The center compares through Intrinsics.areEqual, which also accepts two null centers. Radius
     * and confidence use Float.compare, so NaN matches NaN and 0.0 differs from -0.0.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CueCandidate)) {
            return false;
        }
        CueCandidate candidate = (CueCandidate) other;
        if (Intrinsics.areEqual(this.center, candidate.center) && Float.compare(this.radius, candidate.radius) == 0) {
            return Float.compare(this.confidence, candidate.confidence) == 0;
        }
        return false;
    }

    public int hashCode() {
        // The hash starts from the center's hash times 31, folds in the radius through
        // CommonUtils.hashFloat and adds the confidence's Float.hashCode. It covers the same three
        // fields that equals checks.
        return Float.hashCode(this.confidence) + CommonUtils.hashFloat(this.radius, this.center.hashCode() * 31, 31);
    }

    public String toString() {
        PointF center = this.center;
        float radius = this.radius;
        float confidence = this.confidence;
        StringBuilder sb = new StringBuilder("CueCandidate(center=");
        sb.append(center);
        sb.append(", radius=");
        sb.append(radius);
        sb.append(", confidence=");
        sb.append(confidence);
        sb.append(")");
        return sb.toString();
    }
}
