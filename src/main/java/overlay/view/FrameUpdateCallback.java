/*
 * Applies each DetectionResult to shared fields on the bound OverlayService, along one of two
 * paths chosen by kind. Kind 0 only advances the newest-seen frame counter, and for a newer frame
 * without a table it wipes every scene, shot, power, spin and provenance field and redraws. Any
 * other kind checks frame, scene and launch provenance, then rescales all geometry from frame
 * pixels to surface pixels, stores it, pushes it to the trajectory view, moves the handles and
 * calls processFrame. Both paths compare against and advance newestCommittedFrame, so neither can
 * apply a frame that is not newer than the last one committed.
 */
package overlay.view;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import app.galroria.BallUtilsKt;
import app.detect.DetectedBall;
import app.detect.DetectedPocket;
import app.detect.DetectionProvenance;
import app.detect.DetectionResult;
import app.detect.NativeObjectLaunchObservation;
import app.detect.PointKind;
import com.ralriria.balltrajectoryoverlay.overlay.OverlayService;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

/** Bound function reference on OverlayService that receives detection results. Kind 0 tracks the latest
   frame and clears the scene when a newer frame has no table; any other kind scales a coherent frame to the
   overlay surface and commits it, or logs why it was discarded. */
public final class FrameUpdateCallback extends FunctionReferenceImpl implements Function1 {
    /**
     * Chosen at construction and read on every invoke: 0 selects the table-invalidation path, and
     * any other value selects the commit path.
     */
    public final int kind;

    /**
     * Arity, name and signature go straight to FunctionReferenceImpl, and the trailing 0 is passed
     * as its flags; the service becomes the bound receiver that invoke casts back.
     */
    public FrameUpdateCallback(int arity, OverlayService service, String name, String signature, int kind) {
        super(arity, service, OverlayService.class, name, signature, 0);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object p0) {
    switch (kind) {
        case 0:
            DetectionResult result = (DetectionResult) p0;
            // Kotlin's parameter check throws on a null result before any field is read.
            Intrinsics.checkNotNullParameter(result, "p0");
            OverlayService overlayService = (OverlayService) this.receiver;
            // Does nothing while analysis is off, the service is stopped, or the overlay surface
            // has no positive size yet.
            if (!overlayService.analysisEnabled || overlayService.stopped || overlayService.surfaceWidth <= 0 || overlayService.surfaceHeight <= 0) {
                return Unit.INSTANCE;
            }
            long frameSequence = result.frameSequence;
            // A sequence of 0 or below skips the ordering test and never moves newestSeenFrame,
            // while a positive sequence must exceed it; for example, with newestSeenFrame at 40, a
            // result for frame 38 falls through to the final return without any effect.
            if (frameSequence <= 0 || frameSequence > overlayService.newestSeenFrame) {
                if (frameSequence > 0) {
                    overlayService.newestSeenFrame = frameSequence;
                }
                if (result.tableRect == null) {
                    // Clearing happens only for a table-less frame newer than the last commit;
                    // with newestCommittedFrame at 42, frame 45 becomes the committed frame and
                    // every field below is reset.
                    if (frameSequence > overlayService.newestCommittedFrame) {
                        overlayService.newestCommittedFrame = frameSequence;
                        overlayService.tableRect = null;
                        overlayService.cushionRect = null;
                        overlayService.cuePoint = null;
                        overlayService.radiusOverride = 0.0f;
                        overlayService.aimPoint = null;
                        overlayService.sceneReady = false;
                        overlayService.shotGeometryReady = false;
                        overlayService.ghostPoint = null;
                        overlayService.trajectoryPaths = EmptyList.INSTANCE;
                        overlayService.objectLaunchRequired = false;
                        overlayService.ghostConfidence = 0.0f;
                        overlayService.ballObservations = EmptyList.INSTANCE;
                        overlayService.pocketContacts = EmptyList.INSTANCE;
                        overlayService.ballRadius = 0.0f;
                        overlayService.powerValue = null;
                        overlayService.powerConfidence = 0.0f;
                        overlayService.powerActive = false;
                        overlayService.spinSide = 0.0f;
                        overlayService.spinFollow = 0.0f;
                        overlayService.spinConfidence = 0.0f;
                        // Frame, generation and authority counters go back to 0 together with the
                        // geometry, so nothing from the dropped scene stays attached to the
                        // cleared state.
                        overlayService.sceneGeneration = 0L;
                        overlayService.targetFrame = 0L;
                        overlayService.targetSource = 0L;
                        overlayService.frameId = 0L;
                        overlayService.overlayGeneration = 0L;
                        overlayService.physicsFrame = 0L;
                        overlayService.physicsOverlayGeneration = 0L;
                        overlayService.authorityRevision = 0L;
                        overlayService.authorityFrame = 0L;
                        overlayService.heldAuthorityGeneration = 0L;
                        // Runs after every field has been cleared, so the redraw sees the empty
                        // scene; the view then receives only its live mode, taken from
                        // autoCueEnabled.
                        overlayService.renderScene(false);
                        TrajectoryOverlayView trajectoryOverlayView = overlayService.trajectoryView;
                        if (trajectoryOverlayView != null) {
                            TrajectoryOverlayView.setLiveMode(trajectoryOverlayView, overlayService.autoCueEnabled);
                        }
                        overlayService.logTrace("AUTHORITY_INVALIDATE_NO_TABLE frameId=" + frameSequence);
                        return Unit.INSTANCE;
                    }
                }
                // Reached by a newer frame that has a table, or by a table-less frame that is not
                // newer than the last commit. Apart from newestSeenFrame, no state changes here;
                // only a trace is written.
                overlayService.logTrace("AUTHORITY_SCENE_ONLY frameId=" + frameSequence + " sceneGeneration=" + result.objectSceneGeneration + " observed=" + result.objectSceneObservedThisFrame + " balls=" + result.objectBalls.size());
                return Unit.INSTANCE;
            }
            // A positive frame that is not newer than newestSeenFrame is ignored completely.
            return Unit.INSTANCE;
        default:
            DetectionResult result2 = (DetectionResult) p0;
            Intrinsics.checkNotNullParameter(result2, "p0");
            OverlayService overlayService2 = (OverlayService) this.receiver;
            // Besides the kind-0 gates, this path needs a positive physics-input capture frame and
            // a non-negative physics-input overlay generation.
            if (!overlayService2.analysisEnabled || overlayService2.stopped || result2.physicsInputCaptureFrameId <= 0 || result2.physicsInputOverlayGeneration < 0 || overlayService2.surfaceWidth <= 0 || overlayService2.surfaceHeight <= 0) {
                return Unit.INSTANCE;
            }
            List<DetectedBall> ballsForRender = result2.objectBalls;
            long objectSceneFrameId = result2.objectSceneCaptureFrameId;
            long objectSceneOverlayGeneration = result2.objectSceneOverlayGeneration;
            // Every ball must carry the scene's capture frame and overlay generation.
            boolean ballProvenanceCoherent = true;
            // Stops at the first mismatch. An empty ball list stays coherent here but is rejected
            // further down.
            for (DetectedBall ball : ballsForRender) {
                DetectionProvenance detectionProvenance = ball.provenance;
                if (detectionProvenance.captureFrameId != objectSceneFrameId || detectionProvenance.overlayGeneration != objectSceneOverlayGeneration) {
                    ballProvenanceCoherent = false;
                    break;
                }
            }
            List<NativeObjectLaunchObservation> launches = result2.nativeObjectLaunches;
            long geometryFrameId = result2.shotGeometryAuthorityCaptureFrameId;
            long geometryGeneration = result2.shotGeometryAuthorityOverlayGeneration;
            long geometryRevision = result2.shotGeometryAuthorityRevision;
            boolean geometryReady = result2.shotGeometryReady;
            // Ready shot geometry counts only when every launch belongs to the current authority frame and generation.
            boolean launchProvenanceAtomic = !geometryReady || (geometryRevision > 0 && geometryFrameId > 0 && geometryGeneration >= 0);
            if (geometryReady && launchProvenanceAtomic) {
                // An empty launch list leaves the flag true.
                for (NativeObjectLaunchObservation launch : launches) {
                    if (launch.captureFrameId != geometryFrameId || launch.overlayGeneration != geometryGeneration) {
                        launchProvenanceAtomic = false;
                        break;
                    }
                }
            }
            RectF tableRect = result2.tableRect;
            long overlayGeneration = result2.overlayGeneration;
            boolean sceneReady = result2.objectSceneReady;
            long sceneGeneration = result2.objectSceneGeneration;
            long captureFrameId = result2.captureFrameId;
            // First discard: the table is missing, the scene is not ready, or the launches carry
            // mixed provenance.
            if (tableRect == null || !sceneReady || !launchProvenanceAtomic) {
                // The discard detail is logged only when verbose logging is enabled for the tag;
                // both branches return Unit, so logging never changes the outcome.
                if (Log.isLoggable("EvveRiaPath", Log.VERBOSE)) {
                    Log.i("EvveRiaPath", "FAST_AIM_PRESENTATION_DISCARD frameId=" + captureFrameId + " sceneFrameId=" + objectSceneFrameId + " sceneGeneration=" + sceneGeneration + " sceneOverlay=" + objectSceneOverlayGeneration + " overlayGeneration=" + overlayGeneration + " sceneReady=" + sceneReady + " ballProvenance=" + ballProvenanceCoherent + " atomicGeometry=" + launchProvenanceAtomic + " authorityRevision=" + geometryRevision);
                    return Unit.INSTANCE;
                }
                return Unit.INSTANCE;
            }
            long newestCommittedFrame = overlayService2.newestCommittedFrame;
            // A ready scene with no balls is discarded here, before any frame-order checks.
            if (ballsForRender.isEmpty()) {
                if (Log.isLoggable("EvveRiaPath", Log.VERBOSE)) {
                    Log.i("EvveRiaPath", "FAST_AIM_PRESENTATION_DISCARD frameId=" + captureFrameId + " sceneFrameId=" + objectSceneFrameId + " sceneGeneration=" + sceneGeneration + " sceneOverlay=" + objectSceneOverlayGeneration + " overlayGeneration=" + overlayGeneration + " sceneReady=" + sceneReady + " ballProvenance=" + ballProvenanceCoherent + " atomicGeometry=" + launchProvenanceAtomic + " authorityRevision=" + geometryRevision);
                    return Unit.INSTANCE;
                }
                return Unit.INSTANCE;
            }
            // The capture frame must be positive, newer than the last commit and equal to
            // frameSequence; overlay generations must be non-negative, the scene generation and
            // scene frame positive, and the ball provenance coherent. For example, with 100
            // committed, a capture frame of 100 is rejected as a repeat.
            if (captureFrameId <= 0 || captureFrameId <= newestCommittedFrame || captureFrameId != result2.frameSequence || overlayGeneration < 0 || sceneGeneration <= 0 || objectSceneFrameId <= 0 || objectSceneOverlayGeneration < 0 || !ballProvenanceCoherent) {
                if (Log.isLoggable("EvveRiaPath", Log.VERBOSE)) {
                    Log.i("EvveRiaPath", "FAST_AIM_PRESENTATION_DISCARD frameId=" + captureFrameId + " sceneFrameId=" + objectSceneFrameId + " sceneGeneration=" + sceneGeneration + " sceneOverlay=" + objectSceneOverlayGeneration + " overlayGeneration=" + overlayGeneration + " sceneReady=" + sceneReady + " ballProvenance=" + ballProvenanceCoherent + " atomicGeometry=" + launchProvenanceAtomic + " authorityRevision=" + geometryRevision);
                    return Unit.INSTANCE;
                }
                return Unit.INSTANCE;
            }
            long physicsInputFrameId = result2.physicsInputCaptureFrameId;
            long physicsInputGeneration = result2.physicsInputOverlayGeneration;
            // When geometry is not ready, the physics input does not need to match. When it is
            // ready, the physics input must come from this capture frame and overlay generation,
            // or the result falls through to the last discard.
            if (!geometryReady || (physicsInputFrameId == captureFrameId && physicsInputGeneration == overlayGeneration)) {
                // The frame number is recorded before any field is written, so the check above
                // rejects any later result for this frame or an older one.
                overlayService2.newestCommittedFrame = captureFrameId;
                // Math.max keeps a zero or negative frame dimension from dividing by zero; a
                // 2400-wide surface over a 1920-wide frame gives a scaleX of 1.25.
                float scaleX = overlayService2.surfaceWidth / Math.max(1.0f, (float) result2.frameWidth);
                float scaleY = overlayService2.surfaceHeight / Math.max(1.0f, (float) result2.frameHeight);
                // Radii have no axis, so they use the mean of the two scales; scaleX 1.25 and
                // scaleY 1.0 give 1.125.
                float presentationScale = (scaleX + scaleY) * 0.5f;
                // Left and right edges scale by scaleX and top and bottom by scaleY, so a
                // non-uniform scale stretches the rectangle.
                overlayService2.tableRect = new RectF(tableRect.left * scaleX, tableRect.top * scaleY, tableRect.right * scaleX, tableRect.bottom * scaleY);
                RectF outerRail = result2.outerRailRect;
                RectF scaledRail;
                if (outerRail != null) {
                    scaledRail = new RectF(outerRail.left * scaleX, outerRail.top * scaleY, outerRail.right * scaleX, outerRail.bottom * scaleY);
                } else {
                    scaledRail = null;
                }
                overlayService2.cushionRect = scaledRail;
                // Clamped at 0 so that a negative estimate never yields a negative radius; it is
                // set before the pocket loop because the corner bound reads it.
                overlayService2.ballRadius = Math.max(0.0f, result2.estimatedBallRadius * presentationScale);
                Iterable<DetectedPocket> pockets = result2.pockets;
                // Capacity comes from collectionSizeOrDefault, which falls back to 10 when the
                // iterable's size is unknown.
                ArrayList<DetectedPocket> scaledPockets = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(pockets, 10));
                for (DetectedPocket pocket : pockets) {
                    float radius = pocket.radius * presentationScale;
                    // The bound is 2.105 times the scaled ball radius: with ballRadius 10 it is
                    // 21.05, so a corner pocket scaled to 18 is stored at 21.05, while other
                    // pocket kinds keep their scaled radius.
                    float cornerMinRadius = overlayService2.ballRadius * 2.105f;
                    PointF center = pocket.center;
                    PointF scaledCenter = new PointF(center.x * scaleX, center.y * scaleY);
                    PointKind pointKind = pocket.kind;
                    // Corner pockets are never smaller than the bound derived from the scaled ball radius.
                    if (pointKind == PointKind.CORNER) {
                        radius = Math.max(radius, cornerMinRadius);
                    }
                    scaledPockets.add(new DetectedPocket(scaledCenter, pointKind, radius));
                }
                overlayService2.pocketContacts = scaledPockets;
                ArrayList<DetectedBall> scaledBalls = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(ballsForRender, 10));
                for (DetectedBall detectedBall : ballsForRender) {
                    PointF center = detectedBall.center;
                    PointF scaledCenter = new PointF(center.x * scaleX, center.y * scaleY);
                    float radius = detectedBall.radius * presentationScale;
                    // Each ball gets a fresh scaled center and radius, plus a provenance rebuilt
                    // through DetectionProvenance.copy with fixed arguments; all other ball fields
                    // are carried over unchanged.
                    DetectionProvenance provenance = DetectionProvenance.copy(detectedBall.provenance, false, 0L, 255);
                    scaledBalls.add(new DetectedBall(scaledCenter, detectedBall.confidence, radius, detectedBall.circleConfidence, detectedBall.trajectoryColor, detectedBall.sourceIndex, detectedBall.physicalEvidence, provenance));
                }
                overlayService2.ballObservations = scaledBalls;
                overlayService2.sceneReady = sceneReady;
                // The scene identity fields record the frame and generations that were just
                // committed.
                overlayService2.sceneGeneration = sceneGeneration;
                overlayService2.targetFrame = objectSceneFrameId;
                overlayService2.targetSource = objectSceneOverlayGeneration;
                overlayService2.frameId = captureFrameId;
                overlayService2.overlayGeneration = overlayGeneration;
                PointF cueBallCenter = result2.cueBallCenter;
                overlayService2.cuePoint = cueBallCenter != null ? new PointF(cueBallCenter.x * scaleX, cueBallCenter.y * scaleY) : null;
                Float cueRadius = Float.valueOf(result2.cueBallRadius * presentationScale);
                // Any scaled cue radius that is not above 1.0 falls back to ballRadius, including
                // NaN, because !(NaN > 1) is true; a cue radius of 0.6 at scale 1.125 gives 0.675,
                // so ballRadius is used.
                if (!(cueRadius.floatValue() > 1.0f)) {
                    cueRadius = null;
                }
                overlayService2.radiusOverride = cueRadius != null ? cueRadius.floatValue() : overlayService2.ballRadius;
                PointF cueAimPoint = result2.cueAimPoint;
                overlayService2.aimPoint = cueAimPoint != null ? new PointF(cueAimPoint.x * scaleX, cueAimPoint.y * scaleY) : null;
                PointF guideEndCenter = result2.guideEndCenter;
                overlayService2.ghostPoint = guideEndCenter != null ? new PointF(guideEndCenter.x * scaleX, guideEndCenter.y * scaleY) : null;
                overlayService2.objectLaunchRequired = result2.nativeObjectLaunchRequired;
                // The authority values are stored even when geometry is not ready.
                overlayService2.authorityRevision = geometryRevision;
                overlayService2.authorityFrame = geometryFrameId;
                overlayService2.heldAuthorityGeneration = geometryGeneration;
                // Only launches of the current authority frame and generation are scaled and kept.
                ArrayList<NativeObjectLaunchObservation> scaledLaunches = new ArrayList<>();
                for (NativeObjectLaunchObservation launch : launches) {
                    // A revision of 0 drops every launch, even when their frame and generation
                    // match.
                    if (geometryRevision > 0 && launch.captureFrameId == geometryFrameId && launch.overlayGeneration == geometryGeneration) {
                        PointF targetCenterFullFramePx = launch.targetCenter;
                        PointF target = new PointF(targetCenterFullFramePx.x * scaleX, targetCenterFullFramePx.y * scaleY);
                        PointF axisPointFullFramePx = launch.axisPoint;
                        PointF axis = new PointF(axisPointFullFramePx.x * scaleX, axisPointFullFramePx.y * scaleY);
                        PointF directionFullFramePx = launch.direction;
                        // The direction is also scaled per axis, so its angle and length change
                        // whenever scaleX differs from scaleY.
                        PointF direction = new PointF(directionFullFramePx.x * scaleX, directionFullFramePx.y * scaleY);
                        scaledLaunches.add(new NativeObjectLaunchObservation(launch.targetSourceIndex, target, direction, launch.confidence, axis, launch.strokeSupport, launch.connectedComponentCount, launch.captureFrameId, launch.overlayGeneration));
                    }
                }
                overlayService2.trajectoryPaths = scaledLaunches;
                overlayService2.ghostConfidence = result2.guideEndConfidence;
                overlayService2.shotGeometryReady = geometryReady;
                overlayService2.powerValue = result2.shotPower;
                overlayService2.powerConfidence = result2.shotPowerConfidence;
                overlayService2.powerActive = result2.shotPowerControlActive;
                overlayService2.spinSide = result2.shotSpinSide;
                overlayService2.spinFollow = result2.shotSpinFollow;
                overlayService2.spinConfidence = result2.shotSpinConfidence;
                overlayService2.physicsFrame = physicsInputFrameId;
                overlayService2.physicsOverlayGeneration = physicsInputGeneration;
                // In auto-cue mode the handles follow the detected cue and aim points, as
                // fractions of the surface clamped to 0..1; a cue x of 1200 on a 2400 width gives
                // 0.5, and off-surface points clamp to the edges.
                if (overlayService2.autoCueEnabled) {
                    PointF cuePoint = overlayService2.cuePoint;
                    if (cuePoint != null) {
                        overlayService2.handleANormX = BallUtilsKt.coerceInFloat(cuePoint.x / overlayService2.surfaceWidth, 0.0f, 1.0f);
                        overlayService2.handleANormY = BallUtilsKt.coerceInFloat(cuePoint.y / overlayService2.surfaceHeight, 0.0f, 1.0f);
                    }
                    PointF aimPoint = overlayService2.aimPoint;
                    if (aimPoint != null) {
                        overlayService2.handleBNormX = BallUtilsKt.coerceInFloat(aimPoint.x / overlayService2.surfaceWidth, 0.0f, 1.0f);
                        overlayService2.handleBNormY = BallUtilsKt.coerceInFloat(aimPoint.y / overlayService2.surfaceHeight, 0.0f, 1.0f);
                    }
                }
                TrajectoryOverlayView trajectoryOverlayView = overlayService2.trajectoryView;
                if (trajectoryOverlayView != null) {
                    // Runs after every field has been stored, so the view gets table, cue,
                    // physical balls, pockets, ball radius and cushion from a single commit.
                    trajectoryOverlayView.setScene(overlayService2.tableRect, overlayService2.cuePoint, overlayService2.autoCueEnabled, overlayService2.findPhysicalBallsForFrame(), overlayService2.pocketContacts, overlayService2.ballRadius, overlayService2.cushionRect);
                }
                // findNativeGhostBalls is called only when verbose logging is enabled, because it
                // appears only in this log line.
                if (Log.isLoggable("EvveRiaPath", Log.VERBOSE)) {
                    Log.i("EvveRiaPath", "FAST_AIM_ATOMIC_COMMIT frameId=" + captureFrameId + " sceneFrameId=" + objectSceneFrameId + " sceneGeneration=" + sceneGeneration + " shotGeometryReady=" + geometryReady + " physicsBalls=" + overlayService2.findNativeGhostBalls().size());
                }
                // In manual mode both handles are repositioned, START before AIM, and then the
                // handle overlay is synced.
                if (!overlayService2.autoCueEnabled) {
                    overlayService2.updateHandlePosition(DragPhase.START);
                    overlayService2.updateHandlePosition(DragPhase.AIM);
                    overlayService2.syncHandleOverlay();
                }
                // processFrame runs last, after the stored state and the view have both been
                // updated.
                overlayService2.processFrame();
                return Unit.INSTANCE;
            }
            // Ready geometry whose physics input belongs to a different frame or generation ends
            // here, leaving newestCommittedFrame and all scene fields untouched.
            if (Log.isLoggable("EvveRiaPath", Log.VERBOSE)) {
                Log.i("EvveRiaPath", "FAST_AIM_PRESENTATION_DISCARD frameId=" + captureFrameId + " sceneFrameId=" + objectSceneFrameId + " sceneGeneration=" + sceneGeneration + " sceneOverlay=" + objectSceneOverlayGeneration + " overlayGeneration=" + overlayGeneration + " sceneReady=" + sceneReady + " ballProvenance=" + ballProvenanceCoherent + " atomicGeometry=" + launchProvenanceAtomic + " authorityRevision=" + geometryRevision);
                return Unit.INSTANCE;
            }
            return Unit.INSTANCE;
        }
    }
}
