/*
 * Holds the latest accepted detection result and its table geometry behind synchronized writers
 * and volatile fields that readers can load without locking. tryPublish accepts a result only if
 * its object scene is observed, ready and non-empty, it is newer than the expiry watermark, and
 * all balls share the scene's frame and overlay generation. expire raises that watermark and drops
 * the result. clear resets all three fields.
 */
package app.detect;

import android.graphics.RectF;

import java.util.List;

public final class TableSnapshotStore {

    public volatile DetectionResult publishedResult;
    public volatile GuideGeometry publishedGeometry;
    public volatile long expiredThrough;

    public final synchronized boolean tryPublish(DetectionResult result) {
        if (!result.isObjectSceneObservedThisFrame() || !result.objectSceneReady) {
            return false;
        }

        if (result.objectSceneGeneration <= 0L || result.getObjectBalls().isEmpty()) {
            return false;
        }

        // A result whose captureFrameId is at or below the largest value passed to expire counts
        // as stale. For example, after expire(40), frame 40 is rejected and frame 41 can pass.
        if (result.captureFrameId <= expiredThrough) {
            return false;
        }

        long frameId = result.objectSceneCaptureFrameId;
        long generation = result.objectSceneOverlayGeneration;

        if (frameId <= 0L || generation < 0L) {
            return false;
        }

        // Every ball must come from the scene's frame and overlay generation.
        List<?> balls = result.getObjectBalls();
        boolean allMatch = true;

        for (Object ball : balls) {
            DetectionProvenance provenance = ((DetectedBall) ball).getProvenance();

            if (provenance.getCaptureFrameId() != frameId ||
                    provenance.getOverlayGeneration() != generation) {
                allMatch = false;
                break;
            }
        }

        if (!allMatch) {
            return false;
        }

        // The result is published even when geometry is not replaced below, so publishedGeometry
        // can still hold an earlier table rect and radius.
        publishedResult = result;

        RectF tableRect = result.tableRect;
        if (tableRect != null) {
            float ballRadius = result.getEstimatedBallRadius();
            // The radius must be finite and above 2 before geometry is rebuilt.
            if (!Float.isInfinite(ballRadius) && !Float.isNaN(ballRadius) && result.getEstimatedBallRadius() > 2f) {
                // A fresh RectF copy is stored so later changes to result.tableRect do not move
                // the published rectangle.
                publishedGeometry = new GuideGeometry(new RectF(tableRect), result.getEstimatedBallRadius());
                return true;
            }
        }

        return true;
    }

    public final synchronized void expire(long generation) {
        // The watermark only rises, so a smaller value cannot re-admit older frames.
        if (generation > expiredThrough) {
            expiredThrough = generation;
        }
        // publishedGeometry is left in place; only clear removes it.
        publishedResult = null;
    }

    public final synchronized void clear() {
        publishedResult = null;
        publishedGeometry = null;
        expiredThrough = 0L;
    }
}
