/*
 * Pairs a DetectedBall, which must not be null, with a PointF that may be null, and gives the pair
 * value-based equals, hashCode and toString over both fields.
 */
package app.detect;

import android.graphics.PointF;

import kotlin.jvm.internal.Intrinsics;

public final class NativeObjectLaunchTarget {

    public final DetectedBall ball;

    public final PointF branchReference;

    public NativeObjectLaunchTarget(DetectedBall ball, PointF branchReference) {
        // Only ball is checked. branchReference may be null, and equals and hashCode allow for
        // that.
        Intrinsics.checkNotNullParameter(ball, "ball");
        this.ball = ball;
        this.branchReference = branchReference;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NativeObjectLaunchTarget)) return false;
        NativeObjectLaunchTarget other = (NativeObjectLaunchTarget) o;
        if (!Intrinsics.areEqual(this.ball, other.ball)) return false;
        if (!Intrinsics.areEqual(this.branchReference, other.branchReference)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is ball's hash times 31 plus branchReference's hash, with null adding 0.
        int result = this.ball.hashCode();
        return (result * 31) + (this.branchReference == null ? 0 : this.branchReference.hashCode());
    }

    @Override
    public final String toString() {
        return "NativeObjectLaunchTarget(ball=" + this.ball + ", branchReference=" + this.branchReference + ")";
    }
}
