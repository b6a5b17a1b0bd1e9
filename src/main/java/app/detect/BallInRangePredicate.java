/*
 * Predicate over DetectedBall that measures the straight-line distance from an optional anchor and
 * compares it with a fixed threshold.
 */
package app.detect;

import android.graphics.PointF;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/** True when there is no anchor or the ball lies beyond the distance; mode 0 excludes the boundary, other modes include it. */
public final class BallInRangePredicate implements Function1 {
    public final int mode;
    public final PointF anchorCenter;
    public final float distance;

    public BallInRangePredicate(PointF anchorCenter, float distance, int mode) {
        this.mode = mode;
        this.anchorCenter = anchorCenter;
        this.distance = distance;
    }

    @Override
    public final Object invoke(Object obj) {
        int mode = this.mode;
        // Anything but a DetectedBall fails this cast with ClassCastException.
        DetectedBall ball = (DetectedBall) obj;
        switch (mode) {
            case 0: {
                Intrinsics.checkNotNullParameter(ball, "ball");
                PointF pointF = this.anchorCenter;
                // Example: anchor (0, 0), distance 10 and ball at (6, 8) give hypot 10, so mode 0
                // returns false and the other modes return true; the result is boxed as a Boolean.
                return pointF == null || Math.hypot((double) (ball.center.x - pointF.x), (double) (ball.center.y - pointF.y)) > ((double) this.distance);
            }
            default: {
                Intrinsics.checkNotNullParameter(ball, "ball");
                PointF pointF = this.anchorCenter;
                return pointF == null || Math.hypot((double) (ball.center.x - pointF.x), (double) (ball.center.y - pointF.y)) >= ((double) this.distance);
            }
        }
    }
}
