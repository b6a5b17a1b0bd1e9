package capture;

import android.graphics.PointF;
import android.graphics.RectF;

import app.detect.ActualCuePixelCandidate;
import app.detect.ArcIndex;
import app.detect.BallSource;
import app.detect.ClothMap;
import app.detect.CueCandidate;
import app.detect.CueIdentityBinding;
import app.detect.DetectedBall;
import app.detect.DetectionProvenance;
import app.detect.DetectionResult;
import app.detect.FittedBallCircle;
import app.detect.NativeObjectLaunchObservation;
import app.detect.ObservationPhase;
import app.detect.PowerMeterReading;
import app.detect.RingFitter;
import app.detect.ShotPhase;
import app.detect.SpinReading;
import app.detect.TableDetector;
import app.detect.YoloBallDetection;
import kotlin.collections.EmptyList;
import overlay.view.ActualMotionLogger;
import overlay.view.AuthorityAnchor;
import overlay.view.Observation;
import overlay.view.Tracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The pipeline's worker runnables, one per kind. Each takes its single-slot handoff under the slot's lock and
 * clears the slot's scheduled flag, so the next handoff posts it again; frames of a superseded frame-gate epoch
 * are dropped. 0 (main thread): the fast-aim presentation to the overlay listener; 1 (main thread): the
 * detection to the output listener; 2 (motion thread): the cue ball followed through a motion frame and logged;
 * 3 (aim thread): the fast aim on the newest frame of the published scene; 4 (vision thread): a full detection.
 */
public final class PipelineTask implements Runnable {
    /** How long after a shot the motion thread follows the cue ball. */
    public static final long MOTION_WINDOW_MS = 4000L;

    public final VisionCapturePipeline pipeline;
    public final int kind;

    public PipelineTask(VisionCapturePipeline pipeline, int kind) {
        this.pipeline = pipeline;
        this.kind = kind;
    }

    @Override
    public final void run() {
        VisionCapturePipeline p = this.pipeline;
        switch (kind) {
            case 0: {
                PendingFastAimPresentation pending;
                synchronized (p.predictionLock) {
                    pending = p.pendingPrediction;
                    p.pendingPrediction = null;
                    p.predictionScheduled = false;
                }
                if (pending != null && current(p, pending.epoch)) {
                    p.getOverlayListener().invoke(pending.result);
                }
                return;
            }
            case 1: {
                PendingDetection pending;
                synchronized (p.detectionLock) {
                    pending = p.pendingDetection;
                    p.pendingDetection = null;
                    p.detectionScheduled = false;
                }
                if (pending != null && current(p, pending.epoch)) {
                    p.getOutputListener().invoke(pending.result);
                }
                return;
            }
            case 2: {
                MotionFrame frame;
                synchronized (p.seedLock) {
                    frame = p.pendingCapture;
                    p.pendingCapture = null;
                    p.captureScheduled = false;
                }
                if (frame != null) {
                    try {
                        if (current(p, frame.epoch)) {
                            followCue(p, frame);
                        }
                    } finally {
                        p.recycleCapture(frame);
                    }
                }
                return;
            }
            case 3: {
                CapturedFrame frame;
                synchronized (p.motionLock) {
                    frame = p.latestFrame;
                    p.latestFrame = null;
                    p.postScheduled = false;
                }
                if (frame != null) {
                    try {
                        if (current(p, frame.epoch)) {
                            fastAim(p, frame);
                        }
                    } finally {
                        p.recycleFrame(frame);
                    }
                }
                return;
            }
            default: {
                CapturedFrame frame;
                synchronized (p.imageLock) {
                    frame = p.pendingFrame;
                    p.pendingFrame = null;
                    p.frameReady = false;
                }
                if (frame != null) {
                    try {
                        if (current(p, frame.epoch)) {
                            detect(p, frame);
                        }
                    } finally {
                        p.recycleBuffer(frame.buffer);
                    }
                }
            }
        }
    }

    public static boolean current(VisionCapturePipeline p, long epoch) {
        return !p.stopped && p.enabled && p.frameGate.isSettled(epoch);
    }

    /**
     * A full detection. A confirmed object scene is published for the following frames (reissued to the aim
     * thread), binds its cue ball in AimCache, stamps its shot geometry in BallTracker, seeds the motion tracker and
     * ends the acquisition; every result goes to the main thread.
     */
    public static void detect(VisionCapturePipeline p, CapturedFrame frame) {
        DetectionResult result = p.detector.detect(frame);
        if (p.snapshotStore.tryPublish(result)) {
            p.trackCache.refresh(result);
            // The scene's shot geometry, which the aim thread holds over frames whose reading misses a part of it.
            track(p, result, frame, result.cueBallSourceIndex, result.cueBallSourceIndex, result.cueBallCenter,
                    result.cueBallRadius, result.cueAimPoint, result.nativeObjectLaunchRequired, result.nativeObjectLaunches);
            AuthorityAnchor seed = VisionCapturePipeline.findPhysicalBallSeed(p, frame, result);
            if (seed != null) {
                p.seedState.reset();
                p.seedState.seedAnchor(seed);
            }
            p.lockState.completeAcquire();
        }
        VisionCapturePipeline.postDetectionIfUnscheduled(p, frame.epoch, result);
        VisionCapturePipeline.postPredictionIfUnscheduled(p, frame.epoch, result);
    }

    /**
     * A frame with the published scene, read on the aim thread with its own detector against the held table: this
     * frame's cue ball, aim line, ghost ball and launch line, stamped by BallTracker as the shot geometry (held over
     * a frame that misses them), and the power meter and the spin selector read from this frame's pixels. The
     * power control held then let go is the shot: the scene expires, the following frames carry only the guide
     * geometry, and the motion thread follows the cue ball. A guide frame that shows the cue ball again ends the
     * shot: the next frame gets a full detection. A frame without the held table restarts the acquisition.
     */
    public static void fastAim(VisionCapturePipeline p, CapturedFrame frame) {
        long now = frame.capturedAtMs;
        DetectionResult scene = frame.authorityResult;
        ArrayList<DetectedBall> sceneBalls = new ArrayList<>();
        for (Object o : scene == null ? EmptyList.INSTANCE : scene.objectBalls) {
            if (((DetectedBall) o).provenance.role == BallSource.PHYSICAL_BALL) {
                sceneBalls.add((DetectedBall) o);
            }
        }
        TableDetector.FrameReading seen = p.detector.readAim(p.aimDetector(), frame, sceneBalls);
        if (seen == null) {
            // The held table has left the screen: the scene expires and the next frames get full detections.
            p.snapshotStore.expire(frame.sequence);
            p.lockState.startAcquire();
            return;
        }
        if (scene == null) {
            if (frame.guideLifecycleGeometry != null) {
                p.lockState.onGuideReturned(seen.cue != null);
            }
            return;
        }
        PowerMeterReading power = scene.tableRect == null ? null
                : p.tracker.readDial(frame.buffer, frame.width, frame.height, frame.rowStride, frame.pixelStride, scene.tableRect);
        SpinReading spin = VisionCapturePipeline.spinDetectorOf(p).detect(frame.buffer, frame.width, frame.height, frame.rowStride, frame.pixelStride);
        DetectionResult published = p.snapshotStore.publishedResult;
        CueIdentityBinding cue = p.trackCache.copyFastAim(scene);
        if (cue == null && published != null && p.trackCache.updateFastAim(scene, published.cueBallSourceIndex)) {
            cue = p.trackCache.copyFastAim(scene);
        }
        if (power != null && power.controlActive) {
            p.lockState.armRelease(now);
        } else if (p.lockState.phase == ShotPhase.RELEASE_ARMED
                && p.lockState.tryCommitShot(now, cue != null) == ObservationPhase.COMMIT_SHOT_BARRIER) {
            p.snapshotStore.expire(frame.sequence);
            VisionCapturePipeline.setCaptureRegion(p, new RectF(scene.tableRect));
            VisionCapturePipeline.setMotionRadius(p, cue.radius);
            VisionCapturePipeline.setFrameTimeCutoff(p, now + MOTION_WINDOW_MS);
        }
        if (cue == null || published == null) {
            return;
        }

        long frameId = frame.sequence;
        long generation = frame.overlayMaskVersion;
        CueCandidate seenCue = seen.cue == null ? null : seen.cue.cue;
        PointF seenAim = seen.cue == null || seen.cue.aim == null ? null : seen.cue.aim.point;
        Decision decision = track(p, scene, frame, cue.sourceIndex, published.cueBallSourceIndex, seenCue == null ? null : seenCue.center,
                seenCue == null ? 0f : seenCue.radius, seenAim, seen.launch.required, seen.launches);
        Geometry geometry = decision.geometry;
        ArrayList<NativeObjectLaunchObservation> geometryLaunches = new ArrayList<>();
        if (geometry != null) {
            for (NativeLaunch l : geometry.nativeObjectLaunches) {
                geometryLaunches.add(new NativeObjectLaunchObservation(l.targetSourceIndex, new PointF(l.targetCenterX, l.targetCenterY),
                        new PointF(l.directionX, l.directionY), l.confidence, new PointF(l.axisPointX, l.axisPointY),
                        l.strokeSupport, l.connectedComponentCount, l.captureFrameId, l.overlayGeneration));
            }
        }
        // The shot geometry gives the cue ball and the aim; without one the cue ball stays where the scene bound it.
        PointF cueCenter = geometry == null ? new PointF(cue.anchorCenter.x, cue.anchorCenter.y) : new PointF(geometry.cueX, geometry.cueY);
        PointF aim = geometry == null ? null : new PointF(geometry.aimX, geometry.aimY);
        DetectionResult result = new DetectionResult(scene.frameWidth, scene.frameHeight, scene.tableRect,
                cueCenter, geometry == null ? cue.radius : geometry.cueRadius, cue.sourceIndex, published.nativeGhostSourceIndex,
                aim, seen.ghost.recoveredCenter, scene.objectBalls, scene.pockets, scene.estimatedBallRadius, scene.tableConfidence,
                seenCue == null ? 0f : seenCue.confidence, seenAim == null ? 0f : seen.cue.aim.confidence, seen.ghost.recoveredConfidence,
                scene.outerRailRect, scene.physicalCushionRect, power == null ? null : power.level, power == null ? 0f : power.confidence,
                power != null && power.controlActive, spin == null ? 0f : spin.side, spin == null ? 0f : spin.follow,
                spin == null ? 0f : spin.confidence, decision.reusedPrevious, scene.cueAnchorPresence,
                scene.cueAnchorFeltReplacement, scene.cueAnchorSemanticNotBall, scene.objectSceneReady, scene.objectSceneAcquiring,
                geometry != null, geometry == null ? 0L : geometry.authorityRevision,
                geometry == null ? 0L : geometry.authorityCaptureFrameId, geometry == null ? 0L : geometry.authorityOverlayGeneration,
                frameId, scene.objectSceneGeneration, false, frameId, generation, scene.objectSceneCaptureFrameId,
                scene.objectSceneOverlayGeneration, frameId, generation, false, scene.rawYoloDetections, scene.detectionProvenance,
                geometry != null && geometry.nativeObjectLaunchRequired, geometryLaunches);
        if (result.shotPowerControlActive) {
            p.shotAtRelease = result;
        }
        // The motion tracker starts from the cue ball as this frame tracked it, heading along the aim.
        AuthorityAnchor seed = VisionCapturePipeline.findTrackedBallSeed(p, frame, result, scene);
        if (seed != null) {
            p.seedState.reset();
            p.seedState.seed(seed.sourceIndex, seed.sceneFrameId, seed.sceneOverlayGeneration, seed.captureFrameId,
                    seed.capturedAtMs, seed.center, seed.radius);
            if (aim != null) {
                p.seedState.setDirection(new PointF(aim.x - cueCenter.x, aim.y - cueCenter.y));
            }
        }
        VisionCapturePipeline.postPredictionIfUnscheduled(p, frame.epoch, result);
    }

    /**
     * BallTracker's shot geometry for a frame of the object scene: the cue ball and the aim seen on it, with the
     * launch lines observed there stamped with the frame's ids.
     */
    static Decision track(VisionCapturePipeline p, DetectionResult scene, CapturedFrame frame, int cueIndex, int targetIndex,
            PointF cue, float radius, PointF aim, boolean launchRequired, List<?> observed) {
        ArrayList<NativeLaunch> launches = new ArrayList<>();
        for (Object o : observed) {
            NativeObjectLaunchObservation l = (NativeObjectLaunchObservation) o;
            launches.add(new NativeLaunch(l.targetSourceIndex, l.targetCenter.x, l.targetCenter.y, l.axisPoint.x, l.axisPoint.y,
                    l.direction.x, l.direction.y, l.confidence, l.strokeSupport, l.connectedComponentCount, frame.sequence,
                    frame.overlayMaskVersion));
        }
        HashSet<Integer> included = new HashSet<>();
        for (Object o : scene.objectBalls) {
            DetectedBall ball = (DetectedBall) o;
            if (ball.provenance.physicsIncluded) {
                included.add(ball.sourceIndex);
            }
        }
        return p.ballTracker.track(scene.objectSceneGeneration, scene.objectSceneCaptureFrameId, scene.objectSceneOverlayGeneration,
                frame.sequence, frame.overlayMaskVersion, cueIndex, targetIndex, cue != null, false, false, cue == null ? null : cue.x,
                cue == null ? null : cue.y, radius, aim == null ? null : aim.x, aim == null ? null : aim.y, launchRequired, launches,
                included);
    }

    /**
     * A frame of the motion window after a shot: the motion thread's own detector finds the balls, their centres
     * fitted as TableDetector fits them; the tracker picks the cue ball among them, the released shot's object balls
     * are matched to the others by place, and the line is logged with the shot's power and spin.
     */
    public static void followCue(VisionCapturePipeline p, MotionFrame frame) {
        Tracker tracker = p.seedState;
        float radius = frame.radiusHint;
        // Mask 0xF80: no per-pixel caches, so the vision and aim threads' caches stay theirs.
        ClothMap image = new ClothMap(frame.buffer, frame.width, frame.height, frame.rowStride, frame.pixelStride, p.detector.felt,
                new ArcIndex(frame.width, frame.height, frame.excludedOverlaySegments), null, null, null, null, null, 0xF80);
        RingFitter fitter = new RingFitter();
        List<ActualCuePixelCandidate> candidates = new ArrayList<>();
        for (YoloBallDetection box : p.motionDetector().detect(image).detections) {
            FittedBallCircle fit = TableDetector.fitBall(image, fitter, frame.table, box.centerX, box.centerY, radius);
            if (fit != null) {
                candidates.add(new ActualCuePixelCandidate(new PointF(fit.centerX, fit.centerY), fit.radius, fit.confidence, 0f));
            }
        }
        Observation seen = tracker.update(frame.sequence, frame.capturedAtMs, candidates);
        ActualCuePixelCandidate found = seen.candidate;
        DetectionResult shot = p.shotAtRelease;
        List<DetectedBall> objects = shot == null ? new ArrayList<>() : matchObjects(shot, candidates, found, frame);
        ActualMotionLogger.logFrameWithDefaults("motion", frame.sequence, frame.sequence, frame.width, frame.height, frame.width,
                frame.height, frame.capturedAtMs, frame.table, found == null ? null : found.center, radius,
                shot == null ? null : shot.shotPower, shot != null && shot.shotPowerControlActive, shot == null ? 0f : shot.shotPowerConfidence,
                shot == null ? 0f : shot.shotSpinSide, shot == null ? 0f : shot.shotSpinFollow, shot == null ? 0f : shot.shotSpinConfidence,
                false, shot == null ? 0L : shot.objectSceneGeneration, found != null, false, 0f, seen.sourceIndex, objects, frame.sequence,
                frame.overlayMaskVersion, null, frame.table, found == null ? null : found.center, radius,
                found == null ? 0f : found.confidence, 0f, found != null, "BALL_MODEL", seen.status.name(), seen.sourceIndex,
                seen.sceneFrameId, seen.sceneOverlayGeneration, true, seen.authorityAgeMs, seen.candidateCount, seen.positionErrorPx,
                seen.continuityId, seen.eligible, seen.predictedCenter, 0, 0);
    }

    /**
     * The shot's object balls (its physical balls but the cue ball) matched by place to this frame's balls but the
     * tracked cue ball, nearest pairs first: each at this frame's place, with its source index in the shot's scene.
     */
    static List<DetectedBall> matchObjects(DetectionResult shot, List<ActualCuePixelCandidate> candidates, ActualCuePixelCandidate cue, MotionFrame frame) {
        ArrayList<DetectedBall> balls = new ArrayList<>();
        for (Object o : shot.objectBalls) {
            DetectedBall ball = (DetectedBall) o;
            if (ball.provenance.role == BallSource.PHYSICAL_BALL && ball.sourceIndex != shot.cueBallSourceIndex) {
                balls.add(ball);
            }
        }
        ArrayList<float[]> pairs = new ArrayList<>();
        for (int i = 0; i < balls.size(); i++) {
            for (int j = 0; j < candidates.size(); j++) {
                PointF a = balls.get(i).center;
                PointF b = candidates.get(j).center;
                if (candidates.get(j) != cue) {
                    pairs.add(new float[]{(float) Math.hypot(a.x - b.x, a.y - b.y), i, j});
                }
            }
        }
        pairs.sort((a, b) -> Float.compare(a[0], b[0]));
        boolean[] ballTaken = new boolean[balls.size()];
        boolean[] candidateTaken = new boolean[candidates.size()];
        ArrayList<DetectedBall> matched = new ArrayList<>();
        for (float[] pair : pairs) {
            int i = (int) pair[1];
            int j = (int) pair[2];
            if (!ballTaken[i] && !candidateTaken[j]) {
                ballTaken[i] = candidateTaken[j] = true;
                DetectedBall ball = balls.get(i);
                ActualCuePixelCandidate c = candidates.get(j);
                matched.add(new DetectedBall(new PointF(c.center.x, c.center.y), ball.confidence, c.radius, c.confidence,
                        ball.trajectoryColor, ball.sourceIndex, ball.physicalEvidence,
                        new DetectionProvenance(frame.sequence, frame.overlayMaskVersion, ball.sourceIndex, BallSource.PHYSICAL_BALL,
                                false, true, ball.physicalEvidence, frame.overlayMaskVersion)));
            }
        }
        return matched;
    }
}
