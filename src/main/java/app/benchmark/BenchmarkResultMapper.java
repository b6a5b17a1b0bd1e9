/*
 * Maps one input value to a result, with the branch chosen by the kind fixed at construction, so a
 * single Function1 class can serve several list operations. invoke casts its argument to the type
 * that kind expects: a File for 0, a DetectedBall for 1 to 4, and a WorldBall for 5 and every
 * other value. Kinds 1, 3 and 5 return Boolean predicates, kinds 2 and 4 return text lines for a
 * ball, kind 0 delegates to the benchmark controller, and the default builds an ObjectBallPath.
 */
package app.benchmark;

import com.ralriria.balltrajectoryoverlay.benchmark.NcnnOrtBenchmarkController;

import app.detect.BallSource;
import app.detect.DetectedBall;

import billiards.physics.ObjectBallPath;
import billiards.physics.WorldBall;

import overlay.view.ActualMotionLogger;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class BenchmarkResultMapper implements Function1 {
    /**
     * Chooses the branch in invoke; any value outside 0 to 5 falls to the default branch, which
     * casts the argument to WorldBall.
     */
    public final int kind;

    public BenchmarkResultMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return NcnnOrtBenchmarkController.describeCpu((File) obj);
            case 1:
                // True only when the ball's provenance says it was included in the physics step.
                return Boolean.valueOf(((DetectedBall) obj).provenance.physicsIncluded);
            case 2: {
                DetectedBall ball = (DetectedBall) obj;
                Intrinsics.checkNotNullParameter(ball, "ball");

                // Eight fields in a fixed order: source index, role name, center x, center y,
                // radius, capture frame id, overlay generation and the physics flag.
                String[] elements = {
                        String.valueOf(ball.sourceIndex),
                        ball.provenance.role.name(),
                        ActualMotionLogger.formatFloat(ball.center.x),
                        ActualMotionLogger.formatFloat(ball.center.y),
                        ActualMotionLogger.formatFloat(ball.radius),
                        String.valueOf(ball.provenance.captureFrameId),
                        String.valueOf(ball.provenance.overlayGeneration),
                        String.valueOf(ball.provenance.physicsIncluded)
                };
                // Joins with "|" and no prefix or suffix; the limit of -1 keeps every element, so
                // the "..." truncation marker is never used.
                return CollectionsKt.joinToString(ArraysKt.asList(elements), "|", "", "", -1, "...", null);
            }
            case 3:
                return Boolean.valueOf(((DetectedBall) obj).provenance.role == BallSource.PHYSICAL_BALL);
            case 4: {
                DetectedBall ball = (DetectedBall) obj;
                Intrinsics.checkNotNullParameter(ball, "ball");
                // Shorter form than kind 2, shaped as index:(x,y):r=radius, with floats formatted
                // by ActualMotionLogger.formatFloat.
                return ball.sourceIndex + ":(" + ActualMotionLogger.formatFloat(ball.center.x) + ","
                        + ActualMotionLogger.formatFloat(ball.center.y) + "):r="
                        + ActualMotionLogger.formatFloat(ball.radius);
            }
            case 5: {
                WorldBall ball = (WorldBall) obj;
                Intrinsics.checkNotNullParameter(ball, "it");
                // True only when all three hold: a non-negative source index, the ball has moved
                // at some point, and it has at least one path segment.
                return Boolean.valueOf(ball.sourceIndex >= 0 && ball.everMoved && !ball.pathSegments.isEmpty());
            }
            default: {
                WorldBall ball = (WorldBall) obj;
                Intrinsics.checkNotNullParameter(ball, "it");
                // toList gives the path its own list, so later changes to the ball's pathSegments
                // do not show up in it.
                return new ObjectBallPath(
                        ball.sourceIndex,
                        ball.identity,
                        CollectionsKt.toList(ball.pathSegments),
                        ball.terminalPocket);
            }
        }
    }
}
