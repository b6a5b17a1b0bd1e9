/*
 * Immutable value for a candidate aim: a point with its confidence and an optional end point with
 * a confidence of its own.
 */
package app.detect;

import android.graphics.PointF;

import app.benchmark.CommonUtils;
import kotlin.jvm.internal.Intrinsics;

public final class CueAimCandidate {
    public final float confidence;
    public final float endConfidence;
    /**
     * May be null; equals and hashCode both allow for that.
     */
    public final PointF endPoint;
    /**
     * Must be non-null, since hashCode dereferences it.
     */
    public final PointF point;

    public CueAimCandidate(PointF point, PointF endPoint, float confidence, float endConfidence) {
        this.point = point;
        this.endPoint = endPoint;
        this.confidence = confidence;
        this.endConfidence = endConfidence;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CueAimCandidate)) {
            return false;
        }
        CueAimCandidate cueAimCandidate = (CueAimCandidate) other;
        // Intrinsics.areEqual is null-safe, so two candidates whose end points are both null are
        // equal on that field.
        if (!Intrinsics.areEqual(this.point, cueAimCandidate.point) || !Intrinsics.areEqual(this.endPoint, cueAimCandidate.endPoint)) {
            return false;
        }
        // Float.compare treats NaN as equal to itself and tells 0.0 from -0.0, unlike ==.
        if (Float.compare(this.confidence, cueAimCandidate.confidence) == 0) {
            return Float.compare(this.endConfidence, cueAimCandidate.endConfidence) == 0;
        }
        return false;
    }

    public int hashCode() {
        int hashCode = this.point.hashCode() * 31;
        PointF endPoint = this.endPoint;
        // A null end point adds 0; the fields are folded as point, endPoint, confidence,
        // endConfidence, each step scaled by 31.
        return Float.hashCode(this.endConfidence) + CommonUtils.hashFloat(this.confidence, (hashCode + (endPoint == null ? 0 : endPoint.hashCode())) * 31, 31);
    }

    public String toString() {
        PointF point = this.point;
        PointF endPoint = this.endPoint;
        float confidence = this.confidence;
        float endConfidence = this.endConfidence;
        StringBuilder sb = new StringBuilder("CueAimCandidate(point=");
        sb.append(point);
        sb.append(", endPoint=");
        sb.append(endPoint);
        sb.append(", confidence=");
        sb.append(confidence);
        sb.append(", endConfidence=");
        sb.append(endConfidence);
        sb.append(")");
        return sb.toString();
    }
}
