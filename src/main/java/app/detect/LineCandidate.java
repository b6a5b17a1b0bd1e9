/*
 * Describes one candidate line as a point on its axis and a direction, with a support count, a
 * span and a residual, compared as a value.
 */
package app.detect;

import android.graphics.PointF;

import app.benchmark.CommonUtils;
import kotlin.jvm.internal.Intrinsics;

public final class LineCandidate {
    public final PointF axisPoint;
    public final PointF direction;
    public final int support;
    public final float span;
    public final float residual;

    public LineCandidate(PointF axisPoint, PointF direction, int support, float span, float residual) {
        this.axisPoint = axisPoint;
        this.direction = direction;
        this.support = support;
        this.span = span;
        this.residual = residual;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LineCandidate)) {
            return false;
        }
        LineCandidate lineCandidate = (LineCandidate) other;
        // Point fields use PointF equality on x and y. The constructor keeps the caller's PointF
        // objects, so changing their coordinates later changes both equality and the hash.
        if (!Intrinsics.areEqual(this.axisPoint, lineCandidate.axisPoint) || !Intrinsics.areEqual(this.direction, lineCandidate.direction) || this.support != lineCandidate.support) {
            return false;
        }
        if (Float.compare(this.span, lineCandidate.span) != 0) {
            return false;
        }
        return Float.compare(this.residual, lineCandidate.residual) == 0;
    }

    public int hashCode() {
        // Hashes axisPoint, then direction, support, span and residual in that order, multiplying
        // by 31 at each step, so the same values in different fields usually hash differently.
        return Float.hashCode(this.residual) + CommonUtils.hashFloat(this.span, CommonUtils.hashInt(this.support, (this.direction.hashCode() + (this.axisPoint.hashCode() * 31)) * 31, 31), 31);
    }

    public String toString() {
        return "Candidate(axisPoint=" + this.axisPoint + ", direction=" + this.direction + ", support=" + this.support + ", span=" + this.span + ", residual=" + this.residual + ")";
    }
}
