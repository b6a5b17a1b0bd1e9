/*
 * Kotlin one-argument predicate that answers true for a DetectedBall whose sourceIndex differs
 * from the index fixed at construction. A null argument throws, and any other type fails the cast.
 */
package overlay.view;

import app.detect.DetectedBall;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SourceIndexMismatchFilter implements Function1 {
    public final int sourceIndex;

    public SourceIndexMismatchFilter(int sourceIndex) {
        this.sourceIndex = sourceIndex;
    }

    @Override
    public final Object invoke(Object p1) {
        DetectedBall ball = (DetectedBall) p1;
        Intrinsics.checkNotNullParameter(ball, "it");
        return ball.sourceIndex != sourceIndex;
    }
}
