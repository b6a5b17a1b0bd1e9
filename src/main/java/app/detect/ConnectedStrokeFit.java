/*
 * Immutable value for a fitted stroke: an axis point, a direction, a confidence and a support
 * count, with equality over all four.
 */
package app.detect;

import android.graphics.PointF;

import app.benchmark.CommonUtils;

public final class ConnectedStrokeFit {
    public final float confidence;
    public final PointF axisPoint;
    public final PointF direction;
    public final int support;

    public ConnectedStrokeFit(PointF axisPoint, PointF direction, float confidence, int support) {
        this.axisPoint = axisPoint;
        this.direction = direction;
        this.confidence = confidence;
        this.support = support;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof ConnectedStrokeFit) {
            ConnectedStrokeFit connectedStrokeFit = (ConnectedStrokeFit) other;
            // Points compare by PointF.equals and confidence by Float.compare, so NaN equals NaN
            // while 0.0 and -0.0 differ.
            if (this.axisPoint.equals(connectedStrokeFit.axisPoint) && this.direction.equals(connectedStrokeFit.direction) && Float.compare(this.confidence, connectedStrokeFit.confidence) == 0 && this.support == connectedStrokeFit.support) {
                return true;
            }
        }
        return false;
    }

    // The valid component count is always 1.
    public int hashCode() {
        // Folds axisPoint, direction, confidence and support in that order through the CommonUtils
        // helpers with multiplier 31, then adds Integer.hashCode(1) for the fixed component count.
        return Integer.hashCode(1) + CommonUtils.hashInt(this.support, CommonUtils.hashFloat(this.confidence, (this.direction.hashCode() + (this.axisPoint.hashCode() * 31)) * 31, 31), 31);
    }

    public String toString() {
        return "ConnectedNativeStrokeFit(axisPoint=" + this.axisPoint + ", direction=" + this.direction + ", confidence=" + this.confidence + ", support=" + this.support + ", validComponentCount=1)";
    }
}
