/*
 * Caches, per detected scene, which physical ball is the cue and where it sat, so later aim passes
 * can reuse it. refresh derives a SceneKey from a DetectionResult, stores it and tries to bind the
 * ball named by cueBallSourceIndex. updateFastAim and copyFastAim act only on results whose key
 * equals the stored one, so calling them before refresh, or after a scene change without a new
 * refresh, yields false or null. The mutators are synchronized, and both fields are volatile so
 * reads outside the lock see the latest values.
 */
package app.detect;

import android.graphics.PointF;

import java.util.Iterator;

public final class AimCache {
    /**
     * Null when no cue ball is bound for the current scene; it is replaced as a whole, not edited.
     */
    public volatile CueIdentityBinding binding;
    /**
     * Key of the scene the binding belongs to; null until refresh gets a valid key, and after
     * clear.
     */
    public volatile SceneKey sceneKey;

    /**
     * Returns the physical ball with the given source index from the current object scene,
     * or null when none or more than one matches.
     */
    public static DetectedBall findBall(DetectionResult detectionResult, int sourceIndex) {
        Iterator iterator = detectionResult.objectBalls.iterator();
        boolean found = false;
        DetectedBall match = null;
        while (iterator.hasNext()) {
            DetectedBall detectedBall = (DetectedBall) iterator.next();
            // A ball counts only if its role is PHYSICAL_BALL and it carries the scene's capture
            // frame id and overlay generation; the scene generation itself is not compared.
            // Example: two such balls both with sourceIndex 3 make the second match return null,
            // so an ambiguous index never binds.
            if (detectedBall.sourceIndex == sourceIndex && detectedBall.provenance.role == BallSource.PHYSICAL_BALL && detectedBall.provenance.captureFrameId == detectionResult.objectSceneCaptureFrameId && detectedBall.provenance.overlayGeneration == detectionResult.objectSceneOverlayGeneration) {
                if (found) {
                    return null;
                }
                found = true;
                match = detectedBall;
            }
        }
        return match;
    }

    public static SceneKey sceneKeyOf(DetectionResult detectionResult) {
        long generation = detectionResult.objectSceneGeneration;
        long captureFrameId = detectionResult.objectSceneCaptureFrameId;
        long overlayGeneration = detectionResult.objectSceneOverlayGeneration;
        // Generation and capture frame id must be positive, but overlay generation may be zero:
        // (5, 12, 0) yields a key, while (0, 12, 0) or (5, 12, -1) yields null.
        if (generation <= 0 || captureFrameId <= 0 || overlayGeneration < 0) {
            return null;
        }
        return new SceneKey(generation, captureFrameId, overlayGeneration);
    }

    public final synchronized boolean updateFastAim(DetectionResult result, int cueSourceIndex) {
        if (cueSourceIndex < 0) {
            return false;
        }
        SceneKey key = sceneKeyOf(result);
        // key.equals(null) is false, so with no stored scene this returns false.
        if (key == null || !key.equals(this.sceneKey)) {
            return false;
        }
        CueIdentityBinding cueIdentityBinding = this.binding;
        if (cueIdentityBinding != null) {
            // An existing binding is never replaced here. It confirms only when it is usable,
            // belongs to this exact scene and names the same source index; asking for another
            // index returns false until the next refresh.
            if (cueIdentityBinding.isUsable() && cueIdentityBinding.sceneGeneration == key.generation && cueIdentityBinding.sceneCaptureFrameId == key.captureFrameId && cueIdentityBinding.sceneOverlayGeneration == key.overlayGeneration && cueIdentityBinding.sourceIndex == cueSourceIndex) {
                return true;
            }
            return false;
        }
        DetectedBall ball = findBall(result, cueSourceIndex);
        if (ball == null) {
            return false;
        }
        // Only a finite radius above 2 can anchor the cue.
        float radius = ball.radius;
        if (Float.isInfinite(radius) || Float.isNaN(radius) || radius <= 2.0f) {
            return false;
        }
        // The center is copied into a new PointF, so later changes to the ball's point do not move
        // the anchor.
        this.binding = new CueIdentityBinding(key.generation, key.captureFrameId, key.overlayGeneration, ball.sourceIndex, new PointF(ball.center.x, ball.center.y), radius, AimOrigin.CURRENT_FAST_AIM);
        return true;
    }

    public final synchronized CueIdentityBinding copyFastAim(DetectionResult result) {
        SceneKey key = sceneKeyOf(result);
        if (key == null || !key.equals(this.sceneKey)) {
            return null;
        }
        CueIdentityBinding cueIdentityBinding = this.binding;
        // Same scene checks as updateFastAim, but any source index is accepted; the result is a
        // fresh object with its own PointF, so callers cannot alter the cached anchor.
        if (cueIdentityBinding != null && cueIdentityBinding.isUsable() && cueIdentityBinding.sceneGeneration == key.generation && cueIdentityBinding.sceneCaptureFrameId == key.captureFrameId && cueIdentityBinding.sceneOverlayGeneration == key.overlayGeneration) {
            return new CueIdentityBinding(cueIdentityBinding.sceneGeneration, cueIdentityBinding.sceneCaptureFrameId, cueIdentityBinding.sceneOverlayGeneration, cueIdentityBinding.sourceIndex, new PointF(cueIdentityBinding.anchorCenter.x, cueIdentityBinding.anchorCenter.y), cueIdentityBinding.radius, cueIdentityBinding.origin);
        }
        return null;
    }

    public final synchronized void refresh(DetectionResult result) {
        SceneKey key = sceneKeyOf(result);
        if (key == null) {
            clear();
            return;
        }
        this.sceneKey = key;
        // The binding is cleared before the lookup, so any early return below leaves this scene
        // with no cue, which updateFastAim may then bind.
        this.binding = null;
        int cueBallSourceIndex = result.cueBallSourceIndex;
        if (cueBallSourceIndex < 0) {
            return;
        }
        DetectedBall ball = findBall(result, cueBallSourceIndex);
        if (ball == null) {
            return;
        }
        float radius = ball.radius;
        if (Float.isInfinite(radius) || Float.isNaN(radius) || radius <= 2.0f) {
            return;
        }
        this.binding = new CueIdentityBinding(key.generation, key.captureFrameId, key.overlayGeneration, ball.sourceIndex, new PointF(ball.center.x, ball.center.y), radius, AimOrigin.FULL_SCENE);
    }

    public final synchronized void clear() {
        this.sceneKey = null;
        this.binding = null;
    }
}
