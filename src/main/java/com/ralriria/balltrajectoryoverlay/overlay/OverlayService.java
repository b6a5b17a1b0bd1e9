package com.ralriria.balltrajectoryoverlay.overlay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.detect.BallSource;
import app.detect.DetectedBall;
import app.detect.DetectedPocket;
import app.detect.NativeObjectLaunchObservation;
import app.detect.NormalizedRect;
import app.detect.NormalizedSegment;
import app.galroria.BallUtilsKt;
import app.lanbevex.CuePowerSourceModel;
import app.lanbevex.CuePowerSourceStore;
import app.lanbevex.CuePowerValidationProfile;
import app.lanbevex.CuePowerValidationStore;
import billiards.physics.CuePathSegment;
import billiards.physics.CuePathSolution;
import billiards.physics.CuePhysicsProfile;
import billiards.physics.FirstContactSolution;
import billiards.physics.ObjectBallPath;
import billiards.physics.ObservedObjectLaunch;
import billiards.physics.PhysicsCollisionFrame;
import billiards.physics.ShotControlInput;
import billiards.physics.ShotPlanner;
import billiards.physics.ShotSpin;
import billiards.physics.SolverBall;
import billiards.physics.SolverBallIdentity;
import billiards.physics.SolverPocket;
import billiards.physics.SolverPoint;
import capture.DeferredAction;
import capture.DisplayReconfigTask;
import capture.OverlayVisualKey;
import capture.VisionCapturePipeline;
import kotlin.collections.EmptyList;
import overlay.view.AimTouchListener;
import overlay.view.CaptureResultExtras;
import overlay.view.CueAimView;
import overlay.view.CuePathRenderSegment;
import overlay.view.DragPhase;
import overlay.view.DragState;
import overlay.view.ForegroundStarter;
import overlay.view.FrameUpdateCallback;
import overlay.view.ObjectBallPathRender;
import overlay.view.OverlayResetTask;
import overlay.view.OverlayServiceRef;
import overlay.view.ServiceEventCallback;
import overlay.view.TrajectoryControlView;
import overlay.view.TrajectoryOverlayView;
import overlay.view.WindowCutoutHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The overlay service. MainActivity starts it in the foreground with the capture consent (a start with no
 * action), and sends it the three settings with startService, also while nothing is being captured: then the
 * value is applied and the service stops itself again. A full stop broadcasts SERVICE_STOPPED to this package.
 * A session puts three kinds of overlay window on the screen (the drawing over the whole screen, the control
 * panel and the two aim handles) and runs VisionCapturePipeline, which hands each detected scene back on the
 * main thread through the FrameUpdateCallbacks. The fields are public: the views and callbacks read and write
 * them directly. The scene fields are in overlay pixels.
 */
public final class OverlayService extends Service {
    private static final String TAG        = "OverlayService";
    private static final String CHANNEL_ID = "ball_trajectory_overlay";

    public static final String ACTION_SERVICE_STOPPED  = "com.ralriria.balltrajectoryoverlay.SERVICE_STOPPED";
    public static final String ACTION_SET_LEVEL        = "com.ralriria.balltrajectoryoverlay.SET_CUE_POWER_LEVEL";
    public static final String ACTION_SET_SOURCE_MODEL = "com.ralriria.balltrajectoryoverlay.SET_CUE_POWER_SOURCE_MODEL";
    public static final String ACTION_SET_VISION       = "com.ralriria.balltrajectoryoverlay.SET_VISION_ENGINE";
    /** The consent's result code; the consent's data Intent travels under "capture_result_data". */
    public static final String EXTRA_RESULT_CODE       = "capture_result_code";

    /** Set once the service has stopped fully. */
    public boolean stopped;
    /** True while a capture session, started with a consent, is running. */
    public boolean sessionActive;
    public CuePowerValidationProfile cuePowerProfile;
    public CuePowerSourceModel cuePowerSourceModel;

    // The panel's switches.
    public boolean analysisEnabled = true;
    public boolean autoCueEnabled = true;
    public boolean diagnosticsVisible;
    public boolean expanded;

    public WindowManager windowManager;
    public TrajectoryOverlayView trajectoryView;
    public TrajectoryControlView controlPanel;
    public WindowManager.LayoutParams controlPanelLayoutParams;
    public CueAimView cueHandle;
    public CueAimView aimHandle;
    public WindowManager.LayoutParams cueHandleLayoutParams;
    public WindowManager.LayoutParams aimHandleLayoutParams;
    public VisionCapturePipeline visionSession;
    /** The overlay's size, which is the screen's and the capture's. */
    public int surfaceWidth;
    public int surfaceHeight;

    // The scene, as the last committed frame gave it.
    public RectF tableRect;
    public RectF cushionRect;
    public PointF cuePoint;
    public PointF aimPoint;
    public PointF ghostPoint;
    public float radiusOverride;
    public float ballRadius;
    public float ghostConfidence;
    public boolean sceneReady;
    public boolean shotGeometryReady;
    public boolean objectLaunchRequired;
    /** The game's own object-ball launch lines (NativeObjectLaunchObservation). */
    public List trajectoryPaths = EmptyList.INSTANCE;
    public List<DetectedBall> ballObservations = EmptyList.INSTANCE;
    public List pocketContacts = EmptyList.INSTANCE;
    /** The overlay's own drawn segments, set by ServiceEventCallback kind 0. */
    public List guideSegments = EmptyList.INSTANCE;
    public Float powerValue;
    public float powerConfidence;
    public boolean powerActive;
    public float spinSide;
    public float spinFollow;
    public float spinConfidence;

    // The newest frame seen and the newest committed, then the frame ids of the committed scene.
    public long newestSeenFrame;
    public long newestCommittedFrame;
    public long frameId;
    public long overlayGeneration;
    public long sceneGeneration;
    public long targetFrame;
    public long targetSource;
    public long physicsFrame;
    public long physicsOverlayGeneration;
    public long authorityRevision;
    public long authorityFrame;
    public long heldAuthorityGeneration;
    public long startTimestamp;
    public long endTimestamp;
    public long processedUpTo;

    /** The handles' places as shares of the overlay's size: A the cue ball (START), B the aim point (AIM). */
    public float handleANormX = 0.35f;
    public float handleANormY = 0.5f;
    public float handleBNormX = 0.65f;
    public float handleBNormY = 0.5f;
    /** The notification's text as last posted. */
    public String notificationText;
    /** Where the handle being dragged was when the finger went down. */
    public final DragState dragState = new DragState();

    /** Cue power while the game's power meter has not been read: a medium shot. */
    public static final float DEFAULT_POWER = 0.5f;
    public final ShotPlanner shotPlanner = new ShotPlanner();

    @Override
    public void onCreate()
    {
        super.onCreate();
        cuePowerProfile = CuePowerValidationStore.loadProfile(this);
        cuePowerSourceModel = CuePowerSourceStore.loadSourceModel(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            startSession(intent);
            return START_NOT_STICKY;
        }
        switch (action) {
            case ACTION_SET_LEVEL:
                cuePowerProfile = CuePowerValidationStore.findProfile(intent.getStringExtra("cue_power_level"));
                Log.i(TAG, "Cue power level " + cuePowerProfile.levelKey());
                break;
            case ACTION_SET_SOURCE_MODEL:
                cuePowerSourceModel = CuePowerSourceStore.findSourceModel(intent.getStringExtra("cue_power_source_model"));
                Log.i(TAG, "Cue power source model " + cuePowerSourceModel.key);
                break;
            case ACTION_SET_VISION:
                // YOLO v4 is the only engine, so there is nothing to switch.
                Log.i(TAG, "Vision engine " + intent.getStringExtra("vision_engine_mode"));
                break;
            default:
                break;
        }
        // The stores already hold the value for the next session; an idle service has nothing more to do.
        if (!sessionActive) {
            stopSelf(startId);
        } else {
            // A running session shows the new setting and predicts with it.
            controlPanel.setCuePowerLabel(cuePowerLabel(cuePowerProfile));
            processFrame();
        }
        return START_NOT_STICKY;
    }

    /**
     * Foreground first: a media-projection session needs a running mediaProjection-type foreground service. The
     * windows and the capture pipeline are made from intent's consent after this; the capture is sized when the
     * overlay gets its size (TrajectoryOverlayView.onSizeChanged calls resizeCapture).
     */
    private void startSession(Intent intent)
    {
        sessionActive = true;
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "تراكب مسار الكرة", NotificationManager.IMPORTANCE_LOW));
        ForegroundStarter.startForegroundNotification(this, buildNotification());
        windowManager = getSystemService(WindowManager.class);
        float density = getResources().getDisplayMetrics().density;
        trajectoryView = new TrajectoryOverlayView(this, new OverlayServiceRef(this), new ServiceEventCallback(this, 1));
        WindowManager.LayoutParams overlay = windowParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        WindowCutoutHelper.allowCutoutOverlap(overlay);
        windowManager.addView(trajectoryView, overlay);
        int handleSize = Math.round(64 * density);
        cueHandle = new CueAimView(this, "الكرة", Color.WHITE, true);
        cueHandle.setOnTouchListener(new AimTouchListener(this, 0));
        cueHandleLayoutParams = windowParams(handleSize, handleSize, 0);
        windowManager.addView(cueHandle, cueHandleLayoutParams);
        aimHandle = new CueAimView(this, "الهدف", Color.rgb(255, 168, 55), false);
        aimHandle.setOnTouchListener(new AimTouchListener(this, 1));
        aimHandleLayoutParams = windowParams(handleSize, handleSize, 0);
        windowManager.addView(aimHandle, aimHandleLayoutParams);
        // In full auto the detected cue ball and aim stand in for the handles.
        setHandlesVisible(!autoCueEnabled);
        controlPanel = new TrajectoryControlView(this, this);
        controlPanel.setCuePowerLabel(cuePowerLabel(cuePowerProfile));
        controlPanelLayoutParams = windowParams(0, 0, 0);
        updatePanelLayout();
        windowManager.addView(controlPanel, controlPanelLayoutParams);
        FrameUpdateCallback fastAim = new FrameUpdateCallback(1, this, "commitFastAim", "commitFastAim(Lapp/detect/DetectionResult;)V", 1);
        FrameUpdateCallback scene = new FrameUpdateCallback(1, this, "trackScene", "trackScene(Lapp/detect/DetectionResult;)V", 0);
        visionSession = new VisionCapturePipeline(this, intent.getIntExtra(EXTRA_RESULT_CODE, 0),
                (Intent) CaptureResultExtras.getCaptureResultData(intent), false, fastAim, scene,
                new OverlayResetTask(0, this, "endSession", "endSession()V", 2), fastAim,
                new OverlayResetTask(0, this, "clearShotGeometry", "clearShotGeometry()V", 1), scene);
    }

    /** An overlay window that never takes focus; touches pass through when flags say FLAG_NOT_TOUCHABLE. */
    private static WindowManager.LayoutParams windowParams(int width, int height, int flags)
    {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }

    /** A new capture size: the display is made or resized on the capture thread, under a new frame-gate epoch. */
    public void resizeCapture(VisionCapturePipeline pipeline, int width, int height)
    {
        long epoch = pipeline.frameGate.nextSequence();
        pipeline.captureHandler.post(new DisplayReconfigTask(pipeline, width, height,
                getResources().getDisplayMetrics().densityDpi, epoch));
    }

    /** The physical balls of the committed scene, ringed on the overlay. */
    public List<DetectedBall> findPhysicalBallsForFrame()
    {
        return ballsOf(BallSource.PHYSICAL_BALL);
    }

    /** The game's own ghost balls in the committed scene. */
    public List<DetectedBall> findNativeGhostBalls()
    {
        return ballsOf(BallSource.NATIVE_GAME_GHOST);
    }

    private List<DetectedBall> ballsOf(BallSource role)
    {
        ArrayList<DetectedBall> balls = new ArrayList<>();
        for (DetectedBall ball : ballObservations) {
            if (ball.provenance.role == role) {
                balls.add(ball);
            }
        }
        return balls;
    }

    /**
     * Draws the held scene and the shot predicted from it. The scene (overlay pixels) is normalised to the table
     * rectangle for planShot and its paths are mapped back. In manual mode the handles give the cue ball and the
     * aim point, and the game's own ghost ball and launches, which follow the game's aim, are left out. No table,
     * cue or aim clears the shot.
     */
    public void processFrame()
    {
        List<DetectedBall> physical = findPhysicalBallsForFrame();
        if (trajectoryView != null) {
            trajectoryView.setScene(tableRect, cuePoint, autoCueEnabled, physical, pocketContacts, ballRadius, cushionRect);
        }
        boolean manual = !autoCueEnabled;
        PointF cue = manual ? new PointF(handleANormX * surfaceWidth, handleANormY * surfaceHeight) : cuePoint;
        PointF aim = manual ? new PointF(handleBNormX * surfaceWidth, handleBNormY * surfaceHeight) : aimPoint;
        RectF table = tableRect;
        CuePathSolution shot = null;
        // Object balls: the physical balls but the one under the cue; ObjectBallPath.ballIndex indexes them.
        ArrayList<DetectedBall> balls = new ArrayList<>();
        if (analysisEnabled && table != null && table.height() >= 1f && cue != null && aim != null) {
            ArrayList<SolverBall> solverBalls = new ArrayList<>();
            for (DetectedBall ball : physical) {
                if (Math.hypot(ball.center.x - cue.x, ball.center.y - cue.y) > Math.max(ball.radius, ballRadius)) {
                    balls.add(ball);
                    solverBalls.add(new SolverBall(solver(table, ball.center), ball.confidence,
                            new SolverBallIdentity(sceneGeneration, targetFrame, targetSource, ball.sourceIndex), ball.circleConfidence));
                }
            }
            ArrayList<SolverPocket> pockets = new ArrayList<>();
            for (Object o : pocketContacts) {
                DetectedPocket pocket = (DetectedPocket) o;
                pockets.add(new SolverPocket(solver(table, pocket.center), pocket.radius / table.height(), solver(table, pocket.center)));
            }
            ArrayList<ObservedObjectLaunch> launches = new ArrayList<>();
            for (Object o : manual ? EmptyList.INSTANCE : trajectoryPaths) {
                NativeObjectLaunchObservation launch = (NativeObjectLaunchObservation) o;
                launches.add(new ObservedObjectLaunch(new SolverBallIdentity(sceneGeneration, targetFrame, targetSource, launch.targetSourceIndex),
                        solver(table, launch.targetCenter), new SolverPoint(launch.direction.x / table.width(), launch.direction.y / table.height()),
                        launch.confidence, solver(table, launch.axisPoint)));
            }
            // The level's top speed scales planShot's 800. Table A takes the meter's level as planShot's power (the
            // speed grows as 1 - sqrt(1 - level)); table B makes the speed linear in the level.
            float level = powerValue != null ? powerValue : DEFAULT_POWER;
            float power = cuePowerSourceModel == CuePowerSourceModel.ALTERNATE_TABLE_B ? 1f - (1f - level) * (1f - level) : level;
            float aspect = table.width() / table.height();
            shot = shotPlanner.planShot(aspect, solver(table, cue),
                    new SolverPoint((aim.x - cue.x) / table.width(), (aim.y - cue.y) / table.height()), solverBalls, pockets,
                    new PhysicsCollisionFrame(aspect), new ShotControlInput(power, new ShotSpin(spinSide, spinFollow),
                            new CuePhysicsProfile((float) (cuePowerProfile.maxPower / 800.0), 1f)),
                    manual || ghostPoint == null ? null : solver(table, ghostPoint), manual ? 0f : ghostConfidence, launches,
                    !manual && objectLaunchRequired, null, 0f);
        }
        if (shot == null) {
            renderFrame(EmptyList.INSTANCE, null, null, 0f, null, EmptyList.INSTANCE, manual);
            return;
        }
        ArrayList<ObjectBallPathRender> paths = new ArrayList<>();
        for (ObjectBallPath path : shot.objectBallPaths) {
            DetectedBall ball = balls.get(path.ballIndex);
            paths.add(new ObjectBallPathRender(path.ballIndex, ball.trajectoryColor, render(table, path.segments), ball.radius,
                    path.pocket == null ? null : overlay(table, path.pocket.center)));
        }
        FirstContactSolution contact = shot.firstContact;
        renderFrame(render(table, shot.segments), contact == null ? null : overlay(table, contact.ghostCenter),
                contact == null ? null : overlay(table, contact.contactPoint), radiusOverride > 1f ? radiusOverride : ballRadius,
                shot.pocket == null ? null : overlay(table, shot.pocket.center), paths, manual);
    }

    private static SolverPoint solver(RectF table, PointF p)
    {
        return new SolverPoint((p.x - table.left) / table.width(), (p.y - table.top) / table.height());
    }

    private static PointF overlay(RectF table, SolverPoint p)
    {
        return new PointF(table.left + p.x * table.width(), table.top + p.y * table.height());
    }

    /** Solver segments as overlay ones; setShot draws each from its start to its end. */
    private static ArrayList<CuePathRenderSegment> render(RectF table, List<?> segments)
    {
        ArrayList<CuePathRenderSegment> rendered = new ArrayList<>(segments.size());
        for (Object o : segments) {
            CuePathSegment segment = (CuePathSegment) o;
            rendered.add(new CuePathRenderSegment(overlay(table, segment.start), overlay(table, segment.end), segment.event,
                    segment.cushionSide, EmptyList.INSTANCE));
        }
        return rendered;
    }

    /** The foreground notification (8101) says what the overlay is doing; it is posted again when that changes. */
    public void updateNotification()
    {
        if (!stopped && !statusText().equals(notificationText)) {
            getSystemService(NotificationManager.class).notify(8101, buildNotification());
        }
    }

    private String statusText()
    {
        return (!sessionActive ? "التقاط الشاشة متوقف" : !analysisEnabled ? "التحليل متوقف" : tableRect == null ? "يبحث عن الطاولة"
                : trajectoryView != null && !trajectoryView.segments.isEmpty() ? "يعرض مسار الضربة" : "بانتظار التصويب")
                + " · " + (autoCueEnabled ? "تلقائي" : "يدوي") + " · " + cuePowerLabel(cuePowerProfile);
    }

    /**
     * The full-auto button: full auto on (the detected cue ball and aim drive the shot, the handles hide, the next
     * frame is detected afresh); pressed while on, the aim goes to the handles (manual mode), which start where
     * the cue ball and the aim were detected.
     */
    public void enableAutoMode()
    {
        autoCueEnabled = !autoCueEnabled;
        if (controlPanel != null) {
            controlPanel.setAutoCueEnabled(autoCueEnabled);
        }
        setHandlesVisible(!autoCueEnabled);
        updateHandlePosition(DragPhase.START);
        updateHandlePosition(DragPhase.AIM);
        syncHandleOverlay();
        if (autoCueEnabled && visionSession != null) {
            visionSession.visionHandler.post(new DeferredAction(16, visionSession));
        }
        processFrame();
    }

    /**
     * A handle drag (AimTouchListener): the handle's window follows the finger, its point becomes the cue ball
     * (START) or the aim point (AIM), and the shot is predicted again.
     */
    public boolean onHandleTouch(DragPhase phase, MotionEvent event)
    {
        WindowManager.LayoutParams params = phase == DragPhase.START ? cueHandleLayoutParams : aimHandleLayoutParams;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragState.downRawX = event.getRawX();
            dragState.downRawY = event.getRawY();
            dragState.downWindowX = params.x;
            dragState.downWindowY = params.y;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && surfaceWidth > 0 && surfaceHeight > 0) {
            float x = BallUtilsKt.coerceInFloat((dragState.downWindowX + params.width / 2f + event.getRawX() - dragState.downRawX) / surfaceWidth, 0f, 1f);
            float y = BallUtilsKt.coerceInFloat((dragState.downWindowY + params.height / 2f + event.getRawY() - dragState.downRawY) / surfaceHeight, 0f, 1f);
            if (phase == DragPhase.START) {
                handleANormX = x;
                handleANormY = y;
            } else {
                handleBNormX = x;
                handleBNormY = y;
            }
            updateHandlePosition(phase);
            syncHandleOverlay();
            processFrame();
        }
        return true;
    }

    /** Takes the scene and the shot off the overlay; clearAim also drops a manual aim. The notification follows. */
    public void renderScene(boolean clearAim)
    {
        TrajectoryOverlayView view = trajectoryView;
        if (view == null) {
            return;
        }
        view.clear();
        view.setScene(null, null, autoCueEnabled, EmptyList.INSTANCE, EmptyList.INSTANCE, 0f, null);
        if (clearAim && view.aiming) {
            view.aiming = false;
            view.invalidate();
        }
        updateDrawnTracks();
        updateNotification();
    }

    /**
     * The shot drawing, in overlay pixels: the cue ball's segments from where it lies, the ghost ball (hit point)
     * framed at ghostScale and the contact (ghost point), the cue ball's pocket (snap point), the object balls'
     * paths, and with aiming the manual aim ray. Empty segments clear it. The notification follows.
     */
    public void renderFrame(List segments, PointF hitPoint, PointF ghostPoint, float ghostScale, PointF snapPoint, List paths, boolean aiming)
    {
        TrajectoryOverlayView view = trajectoryView;
        if (view == null) {
            return;
        }
        view.aiming = aiming;
        view.invalidate();
        if (segments.isEmpty()) {
            view.clear();
        } else {
            PointF origin = ((CuePathRenderSegment) segments.get(0)).start;
            float ghostLength = hitPoint == null ? 0f : (float) Math.hypot(hitPoint.x - origin.x, hitPoint.y - origin.y);
            view.setShot(new ArrayList(segments), origin, hitPoint, ghostPoint, ghostScale, ghostLength, snapPoint, paths, null);
        }
        updateDrawnTracks();
        updateNotification();
    }

    /**
     * Hands the pipeline what the overlay now draws (the display mirrors it into every frame), in frame-normalised
     * coordinates, so that the detectors see the game under it: the strokes in draw order, each with its paint (the
     * object balls' paths, the cue ball's segments, the markers, the rings as arcs of short strokes, the manual aim
     * ray), kept as guideSegments; and the ghost ball as a drawn ball, start = end = its centre and halfWidth = its
     * radius / the shorter side.
     */
    private void updateDrawnTracks()
    {
        TrajectoryOverlayView view = trajectoryView;
        if (view == null || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return;
        }
        ArrayList<NormalizedSegment> strokes = new ArrayList<>();
        // The view draws itself onto a canvas that keeps its lines and stroked circles instead of pixels. Each paint
        // (colour and width) is one layer, numbered in the order of its first use, so that the layers come off in
        // the reverse of the draw order and a stroke keeps its layer when a redraw moves it: the pipeline then takes
        // a layer's strokes of the current and the retired drawings as one layer, and removes it from a pixel once.
        ArrayList<Long> paints = new ArrayList<>();
        view.draw(new Canvas() {
            private int layer(Paint paint)
            {
                Long key = (long) paint.getColor() << 32 | Float.floatToIntBits(paint.getStrokeWidth()) & 0xFFFFFFFFL;
                int layer = paints.indexOf(key);
                if (layer < 0) {
                    layer = paints.size();
                    paints.add(key);
                }
                return layer;
            }

            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint)
            {
                stroke(strokes, startX, startY, stopX, stopY, paint, layer(paint));
            }

            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint)
            {
                if (paint.getStyle() == Paint.Style.STROKE) {
                    int layer = layer(paint);
                    for (int i = 0; i < ARC_STEPS; i++) {
                        double a = 2 * Math.PI * i / ARC_STEPS;
                        double b = 2 * Math.PI * (i + 1) / ARC_STEPS;
                        stroke(strokes, cx + radius * (float) Math.cos(a), cy + radius * (float) Math.sin(a),
                                cx + radius * (float) Math.cos(b), cy + radius * (float) Math.sin(b), paint, layer);
                    }
                }
            }
        });
        ArrayList<OverlayVisualKey> records = new ArrayList<>();
        if (view.liveMode && view.hitPoint != null) {
            float x = view.hitPoint.x / surfaceWidth;
            float y = view.hitPoint.y / surfaceHeight;
            float side = Math.min(surfaceWidth, surfaceHeight);
            records.add(new OverlayVisualKey(x, y, x, y, view.ghostScale / side, view.arrowPaint.getColor() & 0xFFFFFF,
                    Color.alpha(view.arrowPaint.getColor()) / 255f, view.arrowPaint.getStrokeWidth() / 2f / side, false));
        }
        new ServiceEventCallback(this, 0).invoke(strokes);
        if (visionSession != null) {
            visionSession.updateOverlayMasks(guideSegments, records);
        }
    }

    /** Straight strokes a stroked circle is handed on as. */
    private static final int ARC_STEPS = 32;

    /**
     * A line as the paint drew it: half its width, one pixel more for the antialiased edge it covers. The frames
     * index a pixel by its corner, half a pixel before the centre a drawing's coordinates name.
     */
    private void stroke(List<NormalizedSegment> strokes, float startX, float startY, float stopX, float stopY, Paint paint, int layer)
    {
        float side = Math.min(surfaceWidth, surfaceHeight);
        float half = Math.max(1f, paint.getStrokeWidth()) / 2f;
        strokes.add(new NormalizedSegment((startX - 0.5f) / surfaceWidth, (startY - 0.5f) / surfaceHeight,
                (stopX - 0.5f) / surfaceWidth, (stopY - 0.5f) / surfaceHeight, (half + 1f) / side, paint.getColor() & 0xFFFFFF,
                Color.alpha(paint.getColor()) / 255f, half / side, layer, false));
    }

    public void logTrace(String line)
    {
        if (Log.isLoggable("EvveRiaPath", Log.VERBOSE)) {
            Log.i("EvveRiaPath", line);
        }
    }

    public static String cuePowerLabel(CuePowerValidationProfile profile)
    {
        return profile.level == null ? "Cue 800" : "Cue L" + profile.level;
    }

    /** The panel's window: a square handle when collapsed, the handle and six buttons in a row when expanded. */
    public void updatePanelLayout()
    {
        float density = getResources().getDisplayMetrics().density;
        WindowManager.LayoutParams params = controlPanelLayoutParams;
        params.width = Math.round((expanded ? 400 : 40) * density);
        params.height = Math.round(40 * density);
        if (windowManager != null && controlPanel != null && controlPanel.isAttachedToWindow()) {
            windowManager.updateViewLayout(controlPanel, params);
        }
    }

    /** Places a handle's window centred on its point, from the handle's shares of the overlay's size. */
    public void updateHandlePosition(DragPhase phase)
    {
        CueAimView handle = phase == DragPhase.START ? cueHandle : aimHandle;
        WindowManager.LayoutParams params = phase == DragPhase.START ? cueHandleLayoutParams : aimHandleLayoutParams;
        if (handle == null || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return;
        }
        float x = (phase == DragPhase.START ? handleANormX : handleBNormX) * surfaceWidth;
        float y = (phase == DragPhase.START ? handleANormY : handleBNormY) * surfaceHeight;
        params.x = Math.round(x - params.width / 2f);
        params.y = Math.round(y - params.height / 2f);
        if (handle.isAttachedToWindow()) {
            windowManager.updateViewLayout(handle, params);
        }
    }

    public void setHandlesVisible(boolean visible)
    {
        for (View handle : new View[]{cueHandle, aimHandle}) {
            if (handle != null) {
                handle.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * The overlay's own windows as shares of the screen, which the detectors leave out of the captured frames
     * (the display mirrors the screen, overlay included).
     */
    public void updateCaptureRegions()
    {
        VisionCapturePipeline pipeline = visionSession;
        if (pipeline == null || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return;
        }
        ArrayList<NormalizedRect> regions = new ArrayList<>();
        for (View window : new View[]{controlPanel, cueHandle, aimHandle}) {
            if (window != null && window.getVisibility() == View.VISIBLE && window.isAttachedToWindow()) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
                regions.add(new NormalizedRect((float) params.x / surfaceWidth, (float) params.y / surfaceHeight,
                        (float) (params.x + window.getWidth()) / surfaceWidth, (float) (params.y + window.getHeight()) / surfaceHeight));
            }
        }
        pipeline.lastDetections = (List) regions;
    }

    // Called on every change of the overlay's size; the windows follow the handles' shares and the panel.
    public void updateLayout()
    {
        updatePanelLayout();
    }

    public void refreshOverlay()
    {
        processFrame();
    }

    public void syncOverlayState()
    {
        syncHandleOverlay();
    }

    /** After the handles move: the manual aim ray runs from the cue ball handle through the aim handle. */
    public void syncHandleOverlay()
    {
        if (trajectoryView != null) {
            trajectoryView.origin.set(handleANormX * surfaceWidth, handleANormY * surfaceHeight);
            trajectoryView.touchPoint.set(handleBNormX * surfaceWidth, handleBNormY * surfaceHeight);
        }
        updateCaptureRegions();
    }

    /** The channel is made once, when the session starts. */
    private Notification buildNotification()
    {
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_view)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(notificationText = statusText())
                .setOngoing(true)
                .build();
    }

    /** Full stop, once: MainActivity waits for the broadcast before it asks for a new consent. */
    public void stopService()
    {
        if (stopped) {
            return;
        }
        stopped = true;
        sessionActive = false;
        if (visionSession != null) {
            visionSession.stopCapture();
            visionSession = null;
        }
        for (View window : new View[]{trajectoryView, controlPanel, cueHandle, aimHandle}) {
            if (window != null && window.isAttachedToWindow()) {
                windowManager.removeView(window);
            }
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        sendBroadcast(new Intent(ACTION_SERVICE_STOPPED).setPackage(getPackageName()));
    }

    @Override
    public void onDestroy()
    {
        if (!stopped) {
            stopService();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
