/*
 * Draws a floating, draggable control panel for the overlay service and turns touches on it into
 * service actions. Collapsed, it shows only a three-line handle; expanded, onSizeChanged lays out
 * six button rectangles that onDraw paints and onTouchEvent hit-tests. Button presses write
 * straight into OverlayService fields and its VisionCapturePipeline session, then call back into
 * the service to redraw, refresh capture regions and update the notification. Dragging moves the
 * window through the service's WindowManager layout params. A short press and release outside the
 * buttons toggles expansion through the service, which then calls setExpanded on its controlPanel.
 */
package overlay.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;

import app.galroria.BallUtilsKt;
import app.lanbevex.CuePowerValidationProfile;
import app.lanbevex.CuePowerValidationStore;
import capture.DeferredAction;
import capture.DeferredCall;
import capture.VisionCapturePipeline;
import com.ralriria.balltrajectoryoverlay.overlay.OverlayService;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Holds no scene data of its own: every action reads or writes state on overlayService, and the
 * panel mirrors only the few flags it needs to draw labels.
 */
public final class TrajectoryControlView extends View {
    public final OverlayService overlayService;
    /**
     * Display density, read once and used to scale every dp constant here: radii, strokes, text
     * size, gaps, handle width and the tap threshold.
     */
    public final float density;
    /**
     * Paints are configured once in the constructor; activePaint fills buttons drawn as active and
     * buttonPaint fills the rest.
     */
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Button hit areas in view-local pixels. They are set only by onSizeChanged and emptied while
     * collapsed, so contains() fails for every button and touches fall through to dragging.
     */
    public final RectF autoCueRect = new RectF();
    public final RectF diagnosticsRect = new RectF();
    public final RectF resetRect = new RectF();
    public final RectF cuePowerRect = new RectF();
    public final RectF analysisRect = new RectF();
    public final RectF closeRect = new RectF();

    /**
     * Local copy of the expanded state. It is changed through setExpanded, usually called back by
     * the service after a tap.
     */
    public boolean expanded;
    /**
     * Drives the analysis button's label and active fill; starts true so the first draw shows the
     * ON state.
     */
    public boolean analysisEnabled = true;
    public boolean diagnosticsVisible;
    /**
     * Text drawn on the cue-power button; setCuePowerLabel falls back to this same default for
     * blank input.
     */
    public String cuePowerLabel = "Cue 800";
    /**
     * Set on ACTION_DOWN when no button is hit. ACTION_MOVE only moves the window while it is set,
     * and ACTION_UP only treats a release as a tap if it was set.
     */
    public boolean dragging;
    /**
     * Accumulated Manhattan distance in raw pixels since the last ACTION_DOWN, compared on release
     * against the 8dp tap threshold.
     */
    public float dragDistance;
    /**
     * Last raw screen coordinates. Raw values are used because the view moves with its window, so
     * view-local coordinates would shift under the finger during a drag.
     */
    public float lastRawX;
    public float lastRawY;

    /**
     * The first argument is passed to View as its Context and the second is kept for callbacks;
     * both are OverlayService instances.
     */
    public TrajectoryControlView(OverlayService context, OverlayService overlayService) {
        super(context);
        this.overlayService = overlayService;
        this.density = this.getResources().getDisplayMetrics().density;
        this.backgroundPaint.setColor(Color.argb(215, 15, 28, 42));
        this.backgroundPaint.setStyle(Paint.Style.FILL);
        this.borderPaint.setColor(Color.argb(235, 255, 255, 255));
        this.borderPaint.setStrokeWidth(1.0F * this.density);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.buttonPaint.setColor(Color.argb(110, 255, 255, 255));
        this.buttonPaint.setStyle(Paint.Style.FILL);
        this.activePaint.setColor(Color.argb(190, 25, 196, 106));
        this.activePaint.setStyle(Paint.Style.FILL);
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTextSize(9.5F * this.density);
        this.tickPaint.setColor(Color.argb(210, 255, 255, 255));
        this.tickPaint.setStrokeWidth(2.0F * this.density);
    }

    /**
     * Only acts on a real change, and clears any drag in progress so the gesture that caused the
     * toggle cannot carry on moving the resized panel. requestLayout lets the new size reach
     * onSizeChanged, which rebuilds the button rectangles.
     */
    public final void setExpanded(boolean expanded) {
        if (this.expanded != expanded) {
            this.expanded = expanded;
            this.dragging = false;
            this.dragDistance = 0.0F;
            this.requestLayout();
            this.invalidate();
        }

    }

    /**
     * Only schedules a redraw; the auto-cue button is always drawn with the active fill in onDraw.
     */
    public final void setAutoCueEnabled(boolean enabled) {
        this.invalidate();
    }

    public final void setAnalysisEnabled(boolean enabled) {
        this.analysisEnabled = enabled;
        this.invalidate();
    }

    public final void setDiagnosticsVisible(boolean visible) {
        this.diagnosticsVisible = visible;
        this.invalidate();
    }

    /**
     * A blank label is replaced by the default, and the view is redrawn only when the text
     * actually changes, so repeated calls with the same profile cost nothing.
     */
    public final void setCuePowerLabel(String label) {
        if (StringsKt.isBlank(label)) {
            label = "Cue 800";
        }

        if (!Objects.equals(this.cuePowerLabel, label)) {
            this.cuePowerLabel = label;
            this.invalidate();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The whole view is filled and then stroked with a 12dp corner radius, so the border
        // traces the background's edge.
        RectF frame = new RectF(0.0F, 0.0F, (float) this.getWidth(), (float) this.getHeight());
        float density = this.density;
        canvas.drawRoundRect(frame, 12.0F * density, 12.0F * density, this.backgroundPaint);
        density = this.density;
        canvas.drawRoundRect(frame, 12.0F * density, 12.0F * density, this.borderPaint);
        float centerX;
        // Collapsed, the handle is centred in the view. Expanded, it sits in the middle of the
        // 31dp strip left of the buttons, the same 31dp handleWidth that onSizeChanged reserves.
        if (!this.expanded) {
            centerX = (float) this.getWidth() / 2.0F;
        } else {
            centerX = 31.0F * this.density / 2.0F;
        }

        float centerY = (float) this.getHeight() / 2.0F;

        // Three-line handle icon
        for (int i = -1; i < 2; ++i) {
            // With i from -1 to 1 the three lines sit 6dp above, on, and 6dp below centerY, each
            // 14dp wide.
            float y = centerY + (float) i * 6.0F * this.density;
            float startX = centerX - 7.0F * this.density;
            float endX = centerX + 7.0F * this.density;
            canvas.drawLine(startX, y, endX, y, this.tickPaint);
        }

        // Buttons are drawn only when expanded; their rectangles are empty otherwise.
        if (this.expanded) {
            this.drawButton(canvas, this.autoCueRect, "تلقائي كامل \u2713", true);
            this.drawButton(canvas, this.diagnosticsRect, this.diagnosticsVisible ? "إخفاء التحديدات" : "إظهار التحديدات", false);
            this.drawButton(canvas, this.resetRect, "إعادة", false);
            this.drawButton(canvas, this.cuePowerRect, this.cuePowerLabel, false);
            boolean analysisOn = this.analysisEnabled;
            String analysisLabel;
            // The analysis button gets the active fill exactly when analysis is on, so its colour
            // and label always agree.
            if (analysisOn) {
                analysisLabel = "تحليل ON";
            } else {
                analysisLabel = "تحليل OFF";
            }

            this.drawButton(canvas, this.analysisRect, analysisLabel, analysisOn);
            this.drawButton(canvas, this.closeRect, "إغلاق", false);
        }
    }

    public final void drawButton(Canvas canvas, RectF rect, String text, boolean active) {
        float radius = 8.0F * this.density;
        Paint paint;
        if (active) {
            paint = this.activePaint;
        } else {
            paint = this.buttonPaint;
        }

        canvas.drawRoundRect(rect, radius, radius, paint);
        float baseline = rect.centerY();
        float ascent = this.textPaint.ascent();
        // Centres text vertically: ascent is negative, so subtracting (ascent + descent) / 2 moves
        // the baseline down. For example, ascent -10 and descent 3 give a baseline 3.5 pixels
        // below the rectangle's centre.
        baseline -= (this.textPaint.descent() + ascent) / 2.0F;
        canvas.drawText(text, rect.centerX(), baseline, this.textPaint);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // While collapsed every button rectangle is emptied, so stale areas from an earlier
        // expanded size cannot catch touches.
        if (!this.expanded) {
            this.autoCueRect.setEmpty();
            this.diagnosticsRect.setEmpty();
            this.resetRect.setEmpty();
            this.cuePowerRect.setEmpty();
            this.analysisRect.setEmpty();
            this.closeRect.setEmpty();
            return;
        }

        // Six equal buttons laid out to the right of the handle, separated by gaps
        float gap = 4.0F * this.density;
        float handleWidth = this.density * 31.0F;
        float totalWidth = (float) width;
        // Seven gaps are subtracted: one after the handle, five between buttons and one at the
        // right edge. At density 2 and width 800: handle 62, gap 8, buttonWidth = (800 - 62 - 56)
        // / 6 ≈ 113.7, and the first button starts at 70.
        float buttonWidth = (totalWidth - handleWidth - 7 * gap) / 6.0F;
        float bottom = (float) height - gap;
        float left = handleWidth + gap;
        this.autoCueRect.set(left, gap, left + buttonWidth, bottom);
        float right = this.autoCueRect.right;
        this.diagnosticsRect.set(right + gap, gap, right + gap + buttonWidth, bottom);
        right = this.diagnosticsRect.right;
        this.resetRect.set(right + gap, gap, right + gap + buttonWidth, bottom);
        right = this.resetRect.right;
        this.cuePowerRect.set(right + gap, gap, right + gap + buttonWidth, bottom);
        right = this.cuePowerRect.right;
        this.analysisRect.set(right + gap, gap, right + gap + buttonWidth, bottom);
        // The last button runs to totalWidth - gap rather than adding buttonWidth, so rounding
        // can't leave it short of or past the right margin; in the example it ends at 792.
        this.closeRect.set(this.analysisRect.right + gap, gap, totalWidth - gap, bottom);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // While collapsed the whole view is a handle: any press starts a possible drag or
                // tap.
                if (!this.expanded) {
                    this.dragging = true;
                    this.dragDistance = 0.0F;
                    this.lastRawX = event.getRawX();
                    this.lastRawY = event.getRawY();
                    return true;
                }

                // Buttons are tested in drawing order. A press that hits one returns without
                // setting dragging, so its release is never taken as a tap and the panel stays
                // open.
                if (this.autoCueRect.contains(x, y)) {
                    this.overlayService.enableAutoMode();
                    return true;
                }

                // Flips the service's diagnostics flag and pushes it to both the panel (through
                // service.controlPanel) and the trajectory overlay. When turning it on, the
                // current scene is handed to the overlay with balls freshly found for the frame,
                // before the frame is reprocessed.
                if (this.diagnosticsRect.contains(x, y)) {
                    OverlayService service = this.overlayService;
                    boolean visible = !service.diagnosticsVisible;
                    service.diagnosticsVisible = visible;
                    TrajectoryControlView panel = service.controlPanel;
                    if (panel != null) {
                        panel.setDiagnosticsVisible(visible);
                    }

                    TrajectoryOverlayView overlay = service.trajectoryView;
                    if (overlay != null) {
                        overlay.setDiagnosticsVisible(visible);
                    }

                    if (visible) {
                        overlay = service.trajectoryView;
                        if (overlay != null) {
                            overlay.setScene(service.tableRect, service.cuePoint, true, service.findPhysicalBallsForFrame(), service.pocketContacts, service.ballRadius, service.cushionRect);
                        }
                    }

                    service.processFrame();
                    service.updateNotification();
                    return true;
                }

                if (this.resetRect.contains(x, y)) {
                    OverlayService service = this.overlayService;
                    // Reset is ignored while analysis is off; the analysis toggle already clears
                    // this state when it turns analysis off.
                    if (!service.analysisEnabled) {
                        return true;
                    }

                    // With no table detected, a full reset is done. renderScene(true) runs before
                    // any field is cleared, so it still sees the old scene; then table, cue, ball,
                    // shot, power, spin and all frame and generation counters go back to empty or
                    // zero.
                    if (service.tableRect == null) {
                        service.renderScene(true);
                        service.tableRect = null;
                        service.cushionRect = null;
                        service.cuePoint = null;
                        service.radiusOverride = 0.0F;
                        service.aimPoint = null;
                        service.sceneReady = false;
                        service.shotGeometryReady = false;
                        service.ghostPoint = null;
                        service.trajectoryPaths = CollectionsKt.emptyList();
                        service.objectLaunchRequired = false;
                        service.ghostConfidence = 0.0F;
                        service.ballObservations = CollectionsKt.emptyList();
                        service.ballRadius = 0.0F;
                        service.pocketContacts = CollectionsKt.emptyList();
                        service.powerValue = null;
                        service.powerConfidence = 0.0F;
                        service.powerActive = false;
                        service.spinSide = 0.0F;
                        service.spinFollow = 0.0F;
                        service.spinConfidence = 0.0F;
                        service.targetFrame = 0L;
                        service.targetSource = 0L;
                        service.sceneGeneration = 0L;
                        service.frameId = 0L;
                        service.startTimestamp = 0L;
                        service.endTimestamp = 0L;
                        service.processedUpTo = 0L;
                        service.overlayGeneration = 0L;
                        service.physicsFrame = 0L;
                        service.physicsOverlayGeneration = 0L;
                        service.authorityRevision = 0L;
                        service.authorityFrame = 0L;
                        service.guideSegments = CollectionsKt.emptyList();
                        TrajectoryOverlayView overlay = service.trajectoryView;
                        if (overlay != null) {
                            // The overlay's live mode is reapplied from the auto-cue flag after
                            // the clear, followed by a capture-region refresh and a capture
                            // restart when a session exists.
                            TrajectoryOverlayView.setLiveMode(overlay, service.autoCueEnabled);
                        }

                        service.updateCaptureRegions();
                        VisionCapturePipeline session = service.visionSession;
                        if (session != null) {
                            session.restartCapture();
                        }

                        return true;
                    }

                    // Table known: table, cushion, cue point and ball observations are kept. Only
                    // shot, power and spin state is cleared, along with the session's trackers and
                    // results. The generation returned by frameGate.nextSequence() is handed to the
                    // vision-thread call.
                    service.sceneReady = false;
                    service.shotGeometryReady = false;
                    service.trajectoryPaths = CollectionsKt.emptyList();
                    service.objectLaunchRequired = false;
                    service.powerValue = null;
                    service.powerConfidence = 0.0F;
                    service.powerActive = false;
                    service.spinSide = 0.0F;
                    service.spinFollow = 0.0F;
                    service.spinConfidence = 0.0F;
                    VisionCapturePipeline session = service.visionSession;
                    if (session != null) {
                        long generation = session.frameGate.nextSequence();
                        session.snapshotStore.clear();
                        session.trackCache.clear();
                        session.ballTracker.reset();
                        session.lockState.startAcquire();
                        session.resetProcessed();
                        session.frameTimeCutoff = 0L;
                        session.captureRegion = null;
                        session.motionRadius = 0.0F;
                        session.motionHandler.post(new DeferredAction(7, session));
                        session.aimHandler.post(new DeferredAction(8, session));
                        session.visionHandler.post(new DeferredCall(session, generation, 0));
                    }

                    // Unlike the full reset, no capture restart or region update follows here,
                    // since the table geometry is unchanged.
                    service.updateNotification();
                    return true;
                }

                if (this.cuePowerRect.contains(x, y)) {
                    OverlayService service = this.overlayService;
                    ArrayList profiles = CuePowerValidationStore.profiles;
                    // With no stored profiles the press is swallowed and nothing changes.
                    if (!profiles.isEmpty()) {
                        int index = profiles.indexOf(service.cuePowerProfile);
                        Integer currentIndex = index;
                        if (index < 0) {
                            currentIndex = null;
                        }

                        // Cycle to the next profile, starting from the first when none is selected
                        CuePowerValidationProfile next = (CuePowerValidationProfile) profiles.get(((currentIndex != null ? currentIndex : 0) + 1) % profiles.size());
                        // The chosen profile is saved through CuePowerValidationStore before the
                        // service field and the button label are updated.
                        CuePowerValidationStore.saveProfile(service, next);
                        service.cuePowerProfile = next;
                        TrajectoryControlView panel = service.controlPanel;
                        if (panel != null) {
                            panel.setCuePowerLabel(OverlayService.cuePowerLabel(next));
                        }

                        service.updateNotification();
                    }

                    return true;
                }

                if (this.analysisRect.contains(x, y)) {
                    OverlayService service = this.overlayService;
                    // After the service is stopped, the analysis button does nothing.
                    if (service.stopped) {
                        return true;
                    }

                    boolean enabled = !service.analysisEnabled;
                    service.analysisEnabled = enabled;
                    TrajectoryControlView panel = service.controlPanel;
                    if (panel != null) {
                        panel.setAnalysisEnabled(enabled);
                    }

                    VisionCapturePipeline session = service.visionSession;
                    if (session != null) {
                        boolean sessionEnabled = service.analysisEnabled;
                        // Works under the session's monitor and only when the session is running
                        // and its enabled flag really differs, so a repeated value is a no-op.
                        synchronized (session) {
                            if (!session.stopped && session.enabled != sessionEnabled) {
                                session.enabled = sessionEnabled;
                                // Disabling clears caches and trackers, flushes pending capture,
                                // analysis and frame work, and advances frameGate's sequence.
                                // Pending prediction and detection are dropped under their own
                                // locks and their tasks removed from the main handler before the
                                // follow-up actions are posted to each handler.
                                if (!sessionEnabled) {
                                    session.snapshotStore.clear();
                                    session.trackCache.clear();
                                    session.ballTracker.reset();
                                    session.resetProcessed();
                                    session.frameTimeCutoff = 0L;
                                    session.captureRegion = null;
                                    session.motionRadius = 0.0F;
                                    session.flushPendingCapture();
                                    session.motionHandler.post(new DeferredAction(14, session));
                                    session.frameGate.nextSequence();
                                    synchronized (session.predictionLock) {
                                        session.pendingPrediction = null;
                                        session.predictionScheduled = false;
                                    }
                                    session.mainHandler.removeCallbacks(session.predictionTask);
                                    synchronized (session.detectionLock) {
                                        session.pendingDetection = null;
                                        session.detectionScheduled = false;
                                    }
                                    session.mainHandler.removeCallbacks(session.detectionTask);
                                    session.flushPendingAnalysis();
                                    session.flushPendingFrame();
                                    session.mainHandler.post(new DeferredAction(15, session));
                                    session.visionHandler.post(new DeferredAction(1, session));
                                    session.aimHandler.post(new DeferredAction(2, session));
                                } else {
                                    // Enabling simply restarts capture.
                                    session.restartCapture();
                                }
                            }
                        }
                    }

                    // Turning analysis off hides the handles, clears the overlay, drops its aiming
                    // flag, and resets the same scene, shot, power, spin and counter fields as the
                    // full reset.
                    if (!service.analysisEnabled) {
                        service.setHandlesVisible(false);
                        TrajectoryOverlayView overlay = service.trajectoryView;
                        if (overlay != null) {
                            overlay.clear();
                        }

                        overlay = service.trajectoryView;
                        if (overlay != null && overlay.aiming) {
                            overlay.aiming = false;
                            overlay.invalidate();
                        }

                        service.tableRect = null;
                        service.cushionRect = null;
                        service.cuePoint = null;
                        service.radiusOverride = 0.0F;
                        service.aimPoint = null;
                        service.sceneReady = false;
                        service.shotGeometryReady = false;
                        service.ghostPoint = null;
                        service.trajectoryPaths = CollectionsKt.emptyList();
                        service.objectLaunchRequired = false;
                        service.ghostConfidence = 0.0F;
                        service.ballObservations = CollectionsKt.emptyList();
                        service.ballRadius = 0.0F;
                        service.pocketContacts = CollectionsKt.emptyList();
                        service.powerValue = null;
                        service.powerConfidence = 0.0F;
                        service.powerActive = false;
                        service.spinSide = 0.0F;
                        service.spinFollow = 0.0F;
                        service.spinConfidence = 0.0F;
                        service.targetFrame = 0L;
                        service.targetSource = 0L;
                        service.sceneGeneration = 0L;
                        service.frameId = 0L;
                        service.startTimestamp = 0L;
                        service.endTimestamp = 0L;
                        service.processedUpTo = 0L;
                        service.overlayGeneration = 0L;
                        service.physicsFrame = 0L;
                        service.physicsOverlayGeneration = 0L;
                        service.authorityRevision = 0L;
                        service.authorityFrame = 0L;
                        service.guideSegments = CollectionsKt.emptyList();
                        TrajectoryOverlayView liveOverlay = service.trajectoryView;
                        if (liveOverlay != null) {
                            TrajectoryOverlayView.setLiveMode(liveOverlay, service.autoCueEnabled);
                        }

                        // Empty segments and paths take the shot drawing off the overlay.
                        service.renderFrame(CollectionsKt.emptyList(), null, null, 0.0F, null, CollectionsKt.emptyList(), false);
                        service.updateCaptureRegions();
                    } else {
                        // When analysis is back on, handles are shown only if auto cue is off.
                        service.setHandlesVisible(!service.autoCueEnabled);
                    }

                    service.updateNotification();
                    return true;
                }

                if (this.closeRect.contains(x, y)) {
                    // Close stops the whole service rather than just collapsing the panel.
                    this.overlayService.stopService();
                    return true;
                }

                // A press inside the expanded panel but outside every button starts a drag or tap,
                // like the collapsed handle.
                this.dragging = true;
                this.dragDistance = 0.0F;
                this.lastRawX = event.getRawX();
                this.lastRawY = event.getRawY();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean wasDragging = this.dragging;
                // The drag ends on both UP and CANCEL, but only UP can toggle, so a cancelled
                // gesture never opens or closes the panel.
                this.dragging = false;
                // A release after little movement counts as a tap and toggles the panel
                if (event.getActionMasked() == MotionEvent.ACTION_UP && wasDragging && this.dragDistance <= this.density * 8.0F) {
                    OverlayService service = this.overlayService;
                    // The new state is derived from this view's current expanded flag and stored
                    // on the service first. It reaches this view through service.controlPanel,
                    // then the window layout and capture regions follow the new size.
                    boolean newExpanded = service.expanded = !this.expanded;
                    TrajectoryControlView panel = service.controlPanel;
                    if (panel != null) {
                        panel.setExpanded(newExpanded);
                    }

                    service.updatePanelLayout();
                    service.updateCaptureRegions();
                }

                this.dragDistance = 0.0F;
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // Moves that don't follow a drag start, such as those after a button press, are
                // not consumed.
                if (!this.dragging) {
                    return false;
                }

                float dx = event.getRawX() - this.lastRawX;
                float dy = event.getRawY() - this.lastRawY;
                // Distance is added before the layout-param checks, so the tap test on release
                // still works even when the window can't be moved. At density 2, total movement up
                // to 16 pixels still counts as a tap.
                this.dragDistance += Math.abs(dx) + Math.abs(dy);
                this.lastRawX = event.getRawX();
                this.lastRawY = event.getRawY();
                OverlayService service = this.overlayService;
                WindowManager.LayoutParams params = service.controlPanelLayoutParams;
                if (params == null) {
                    return true;
                }

                TrajectoryControlView panel = service.controlPanel;
                if (panel == null) {
                    return true;
                }

                // Keep the panel inside the surface bounds
                int available = service.surfaceWidth - params.width;
                int maxX;
                // A panel larger than the surface gets a limit of 0, which pins it to the left or
                // top edge instead of producing a negative range. For example, surface width 1080
                // and panel width 400 give maxX 680.
                if (available < 0) {
                    maxX = 0;
                } else {
                    maxX = available;
                }

                available = service.surfaceHeight - params.height;
                int maxY;
                if (available < 0) {
                    maxY = 0;
                } else {
                    maxY = available;
                }

                // The rounded delta is added to the current window position, and coerceInInt holds
                // the result to the range 0..maxX (or 0..maxY).
                params.x = BallUtilsKt.coerceInInt(params.x + BallUtilsKt.roundToInt(dx), 0, maxX);
                params.y = BallUtilsKt.coerceInInt(params.y + BallUtilsKt.roundToInt(dy), 0, maxY);

                // Any Throwable from updateViewLayout is discarded, and the capture regions are
                // still updated from the new params.
                try {
                    ViewManager windowManager = service.windowManager;
                    windowManager.updateViewLayout(panel, params);
                } catch (Throwable ignored) {
                }

                service.updateCaptureRegions();
                return true;
            }
            // Other actions, such as extra pointers, are left unhandled.
            default:
                return false;
        }
    }
}
