/*
 * Two reset paths bound to the service, selected by kind. Kind 2 redraws an empty scene first,
 * ends the session, drops the vision session, clears the geometry, power and spin fields, and
 * zeroes both frame counters before updating the notification. The other path keeps the table,
 * cushion, pockets, ball radius and frame counters. It clears only balls, cue, aim, ghost,
 * launches and authority counters, then redraws and hands the view a table-only scene.
 */
package overlay.view;

import com.ralriria.balltrajectoryoverlay.overlay.OverlayService;

import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** Bound function reference on OverlayService. Kind 2 ends the session and clears all scene state unless the
   service is stopped; any other kind clears the aim and shot geometry while analysis is running. */
public final class OverlayResetTask extends FunctionReferenceImpl implements Function0 {
    /**
     * Read on every invoke: 2 selects the full session reset, and any other value selects the aim
     * reset.
     */
    public final int kind;

    public OverlayResetTask(int arity, OverlayService service, String name, String signature, int kind) {
        super(arity, service, OverlayService.class, name, signature, 0);
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
    switch (kind) {
        case 2:
            OverlayService overlayService = (OverlayService) this.receiver;
            if (!overlayService.stopped) {
                // renderScene(false) is called before any field is cleared here, whereas the other
                // path calls it after clearing.
                overlayService.renderScene(false);
                overlayService.sessionActive = false;
                overlayService.visionSession = null;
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
                overlayService.ballRadius = 0.0f;
                overlayService.pocketContacts = EmptyList.INSTANCE;
                overlayService.powerValue = null;
                overlayService.powerConfidence = 0.0f;
                overlayService.powerActive = false;
                overlayService.spinSide = 0.0f;
                overlayService.spinFollow = 0.0f;
                overlayService.spinConfidence = 0.0f;
                // With both counters back at 0, any positive frame sequence passes
                // FrameUpdateCallback's ordering checks again.
                overlayService.newestSeenFrame = 0L;
                overlayService.newestCommittedFrame = 0L;
                TrajectoryOverlayView trajectoryOverlayView = overlayService.trajectoryView;
                if (trajectoryOverlayView != null) {
                    TrajectoryOverlayView.setLiveMode(trajectoryOverlayView, overlayService.autoCueEnabled);
                }
                // The notification is refreshed only after the session flags and scene fields are
                // cleared.
                overlayService.updateNotification();
            }
            return kotlin.Unit.INSTANCE;
        default:
            OverlayService overlayService2 = (OverlayService) this.receiver;
            // Does nothing when analysis is off or the service is stopped.
            if (overlayService2.analysisEnabled && !overlayService2.stopped) {
                overlayService2.ballObservations = EmptyList.INSTANCE;
                overlayService2.sceneReady = false;
                overlayService2.cuePoint = null;
                overlayService2.aimPoint = null;
                overlayService2.ghostPoint = null;
                overlayService2.trajectoryPaths = EmptyList.INSTANCE;
                overlayService2.objectLaunchRequired = false;
                overlayService2.ghostConfidence = 0.0f;
                overlayService2.shotGeometryReady = false;
                // The authority and physics counters are reset, but newestSeenFrame and
                // newestCommittedFrame are not, so a frame at or below the last commit still
                // cannot be committed.
                overlayService2.physicsFrame = 0L;
                overlayService2.physicsOverlayGeneration = 0L;
                overlayService2.authorityRevision = 0L;
                overlayService2.authorityFrame = 0L;
                overlayService2.heldAuthorityGeneration = 0L;
                overlayService2.renderScene(false);
                TrajectoryOverlayView trajectoryOverlayView = overlayService2.trajectoryView;
                if (trajectoryOverlayView != null) {
                    // The view keeps the table, pockets, ball radius and cushion, but receives a
                    // null cue and an empty ball list.
                    trajectoryOverlayView.setScene(overlayService2.tableRect, null, overlayService2.autoCueEnabled, EmptyList.INSTANCE, overlayService2.pocketContacts, overlayService2.ballRadius, overlayService2.cushionRect);
                }
            }
            return kotlin.Unit.INSTANCE;
        }
    }
}
