/*
 * Validates one capture's cue and aim geometry and keeps the last accepted Geometry together with
 * a revision counter. track checks the scene and frame identifiers and keeps only motion segments
 * that belong to this capture frame and overlay generation, have finite positive confidence and a
 * non-zero direction. It copies those segments and asks buildResult for a fresh Geometry. If one
 * is built, it is stored with the next version and reported as CURRENT. If not, the stored
 * geometry is reused only for the same scene and cue source, and it is dropped as CONTRADICTED
 * when the motion data is malformed and the new aim line no longer points near the previous launch
 * target. reset and track share the instance lock.
 */
package capture;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Set;

public final class BallTracker {
    public Geometry last;
    public long version;

    /**
     * Returns null rather than throwing when the inputs cannot define a shot. The 0L in the first
     * Geometry slot is not final: track passes the result to Geometry.withAuthorityRevision with a
     * fresh version.
     */
    public static Geometry buildResult(
        long sceneGeneration,
        long sceneCaptureFrameId,
        long sceneOverlayGeneration,
        long captureFrameId,
        long overlayGeneration,
        int cueSourceIndex,
        int targetSourceIndex,
        boolean cueBallValid,
        Float cueX,
        Float cueY,
        float cueRadius,
        Float aimX,
        Float aimY,
        boolean requiresObjectBallTrajectory,
        ArrayList<NativeLaunch> motionSegments,
        Set<Integer> physicsIncludedSourceIndices
    ) {
        // Nulls are tested before Float.isFinite so the boxed values are never unboxed while null.
        // isFinite rejects NaN as well as infinities. A target index different from the cue index
        // fails here, so a negative target, which track lets through, always ends up on track's
        // fallback path.
        if (
            !cueBallValid
            || targetSourceIndex != cueSourceIndex
            || cueX == null
            || cueY == null
            || aimX == null
            || aimY == null
            || !Float.isFinite(cueX)
            || !Float.isFinite(cueY)
            || !Float.isFinite(aimX)
            || !Float.isFinite(aimY)
            || !Float.isFinite(cueRadius)
            || cueRadius <= 0f
        ) {
            return null;
        }

        float dx = aimX - cueX;
        float dy = aimY - cueY;
        double length = Math.hypot(dx, dy);
        // Aim points on top of the cue leave the direction undefined. For example, cue (100,100)
        // and aim (100.00005,100) give a length of 0.00005, so the method returns null.
        if (!Double.isFinite(length) || length <= 0.0001) {
            return null;
        }

        // A shot that needs an object-ball trajectory must carry exactly one motion segment. Zero
        // or two segments both yield null.
        if (requiresObjectBallTrajectory && motionSegments.size() != 1) {
            return null;
        }

        return new Geometry(
            0L,
            captureFrameId,
            overlayGeneration,
            sceneGeneration,
            sceneCaptureFrameId,
            sceneOverlayGeneration,
            cueSourceIndex,
            cueX,
            cueY,
            cueRadius,
            aimX,
            aimY,
            requiresObjectBallTrajectory,
            motionSegments,
            CollectionsKt.toSet(physicsIncludedSourceIndices)
        );
    }

    /**
     * Tells whether a new cue/aim line still passes close to the single launch target recorded in
     * previous. Missing or non-finite inputs, a non-positive radius, or a previous geometry
     * without exactly one required launch whose target is in physicsIncludedSourceIndices all give
     * false.
     */
    public static boolean isConsistent(
        Geometry previous,
        Float cueX,
        Float cueY,
        float cueRadius,
        Float aimX,
        Float aimY,
        Set<Integer> physicsIncludedSourceIndices
    ) {
        if (
            cueX == null
            || cueY == null
            || aimX == null
            || aimY == null
            || !Float.isFinite(cueX)
            || !Float.isFinite(cueY)
            || !Float.isFinite(aimX)
            || !Float.isFinite(aimY)
            || !Float.isFinite(cueRadius)
            || cueRadius <= 0f
        ) {
            return false;
        }

        // segment is null when previous has zero launches or more than one.
        NativeLaunch segment = previous.nativeObjectLaunches.size() == 1
            ? previous.nativeObjectLaunches.get(0)
            : null;
        if (
            segment == null
            || !previous.nativeObjectLaunchRequired
            || !physicsIncludedSourceIndices.contains(segment.targetSourceIndex)
        ) {
            return false;
        }

        float aimDx = aimX - cueX;
        float aimDy = aimY - cueY;
        float length = (float) Math.hypot(aimDx, aimDy);
        if (!Float.isFinite(length) || length <= 0.0001f) {
            return false;
        }

        // Unit aim direction, so the dot product below is a distance along the aim line.
        float nx = aimDx / length;
        float ny = aimDy / length;
        float ballDx = segment.targetCenterX - cueX;
        float ballDy = segment.targetCenterY - cueY;
        // Worked example: cue (0,0), aim (10,0), target (30,5) gives n=(1,0) and projection 30.
        // With radii 8 (previous) and 10 (current), the scale is 10, the minimum projection is 2
        // and the maximum perpendicular is 20. The perpendicular squared is 900+25-900=25, which
        // is 5², so the result is true.
        float projection = ballDx * nx + ballDy * ny;
        // Using the larger of the two radii makes the tolerance generous when the radius estimate
        // changes between frames.
        float allowedScale = Math.max(previous.cueRadius, cueRadius);
        float minimumProjection = 0.20f * allowedScale;
        // The target must lie ahead of the cue along the aim by more than 0.2 radii. Balls behind
        // or beside the cue fail.
        if (projection <= minimumProjection) {
            return false;
        }

        // Pythagoras gives the squared distance from the aim line. max(0) absorbs small negative
        // values from float rounding.
        float perpendicularSquared = Math.max(0f, ballDx * ballDx + ballDy * ballDy - projection * projection);
        float maximumPerpendicular = 2.00f * allowedScale;
        // Comparing squares avoids a square root.
        return perpendicularSquared <= maximumPerpendicular * maximumPerpendicular;
    }

    /**
     * After reset, the next accepted geometry gets version 1, and no earlier geometry can be
     * reused.
     */
    public final synchronized void reset() {
        last = null;
        version = 0L;
    }

    /**
     * Returns a Decision holding the evidence, the geometry and a flag. The flag is true only when
     * a stored geometry is reused. An invalid capture or a contradiction clears last. A scene
     * mismatch returns UNKNOWN and leaves last in place for later frames of its own scene.
     */
    public final synchronized Decision track(
        long sceneGeneration,
        long sceneCaptureFrameId,
        long sceneOverlayGeneration,
        long captureFrameId,
        long overlayGeneration,
        int cueSourceIndex,
        int targetSourceIndex,
        boolean cueBallValid,
        boolean registrationUnavailable,
        boolean activeSnapshot,
        Float cueX,
        Float cueY,
        float cueRadius,
        Float aimX,
        Float aimY,
        boolean requiresObjectBallTrajectory,
        ArrayList<NativeLaunch> motionSegments,
        Set<Integer> physicsIncludedSourceIndices
    ) {
        Geometry current;
        // Scene generation, scene capture frame and capture frame must be positive. Overlay
        // generations may be zero. The target index may be negative (no target) or must equal the
        // cue index.
        boolean captureValid =
            sceneGeneration > 0L
            && sceneCaptureFrameId > 0L
            && sceneOverlayGeneration >= 0L
            && captureFrameId > 0L
            && overlayGeneration >= 0L
            && cueSourceIndex >= 0
            && !registrationUnavailable
            && !activeSnapshot
            && (targetSourceIndex < 0 || targetSourceIndex == cueSourceIndex);

        // An invalid capture discards last so that no later frame can reuse geometry across it.
        if (!captureValid) {
            last = null;
            return new Decision(Evidence.CONTRADICTED, null, false);
        }

        ArrayList<NativeLaunch> validMotionSegments = new ArrayList<>();
        for (NativeLaunch segment : motionSegments) {
            if (
                segment.captureFrameId == captureFrameId
                && segment.overlayGeneration == overlayGeneration
                && segment.targetSourceIndex >= 0
                && Float.isFinite(segment.confidence)
                && segment.confidence > 0f
                && Float.isFinite(segment.directionX)
                && Float.isFinite(segment.directionY)
                && Math.hypot(segment.directionX, segment.directionY) > 0.0001
            ) {
                validMotionSegments.add(segment);
            }
        }

        // collectionSizeOrDefault yields the list size here, which presizes the copy. Each kept
        // segment goes through NativeLaunch.copy.
        ArrayList<NativeLaunch> copiedMotionSegments = new ArrayList<>(
            CollectionsKt.collectionSizeOrDefault(validMotionSegments, 10)
        );
        for (NativeLaunch segment : validMotionSegments) {
            copiedMotionSegments.add(NativeLaunch.copy(segment));
        }
        // Counted after filtering, so segments from another frame count as missing. For example,
        // two incoming segments with one stale leave one valid segment, which is not malformed.
        boolean motionMalformed =
            cueBallValid && requiresObjectBallTrajectory && copiedMotionSegments.size() != 1;

        // buildResult receives the filtered list, so its size test agrees with motionMalformed
        // whenever cueBallValid is true.
        Geometry scene = buildResult(
            sceneGeneration,
            sceneCaptureFrameId,
            sceneOverlayGeneration,
            captureFrameId,
            overlayGeneration,
            cueSourceIndex,
            targetSourceIndex,
            cueBallValid,
            cueX,
            cueY,
            cueRadius,
            aimX,
            aimY,
            requiresObjectBallTrajectory,
            copiedMotionSegments,
            physicsIncludedSourceIndices
        );
        if (scene != null) {
            // version is incremented before use, so the first geometry after reset is revision 1.
            // last and the Decision hold the same entry.
            Geometry entry = last = Geometry.withAuthorityRevision(scene, version += 1L);
            return new Decision(Evidence.CURRENT, entry, false);
        }

        current = last;
        // Reuse needs the same scene generation, scene capture frame, scene overlay generation and
        // cue source. Otherwise the stored geometry belongs to another scene and nothing is
        // concluded.
        if (
            current == null
            || current.sceneGeneration != sceneGeneration
            || current.sceneCaptureFrameId != sceneCaptureFrameId
            || current.sceneOverlayGeneration != sceneOverlayGeneration
            || current.cueSourceIndex != cueSourceIndex
        ) {
            return new Decision(Evidence.UNKNOWN, null, false);
        }

        // Only malformed motion triggers the check. isConsistent also returns false for missing or
        // non-finite cue/aim values, so malformed motion with such values clears last as well.
        if (
            motionMalformed
            && !isConsistent(
                current,
                cueX,
                cueY,
                cueRadius,
                aimX,
                aimY,
                physicsIncludedSourceIndices
            )
        ) {
            last = null;
            return new Decision(Evidence.CONTRADICTED, null, false);
        }

        return new Decision(Evidence.UNKNOWN, current, true);
    }
}
