package com.ralriria.balltrajectoryoverlay.overlay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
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
import app.detect.NormalizedRect;
import app.lanbevex.LanbeVexModel;
import app.lanbevex.LanbeVexSourceStore;
import app.lanbevex.LanbeVexValidationProfile;
import app.lanbevex.LanbeVexValidationStore;
import capture.DisplayReconfigTask;
import capture.VisionCapturePipeline;
import kotlin.collections.EmptyList;
import overlay.view.AimTouchListener;
import overlay.view.CaptureResultExtras;
import overlay.view.CueAimView;
import overlay.view.DragPhase;
import overlay.view.ForegroundStarter;
import overlay.view.FrameUpdateCallback;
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

    /** Read by the handle and event callbacks into locals they never use. */
    public static int DEFAULT_INDEX;

    /** Set once the service has stopped fully. */
    public boolean stopped;
    /** True while a capture session, started with a consent, is running. */
    public boolean sessionActive;
    public LanbeVexValidationProfile lanbeVexProfile;
    public LanbeVexModel cuePowerSourceModel;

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

    // Frame ids of the committed scene: timestampS is the newest frame seen, timestampT the newest committed.
    public long timestampS;
    public long timestampT;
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

    @Override
    public void onCreate()
    {
        super.onCreate();
        lanbeVexProfile = LanbeVexValidationStore.loadProfile(this);
        cuePowerSourceModel = LanbeVexSourceStore.loadSourceModel(this);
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
                lanbeVexProfile = LanbeVexValidationStore.findProfile(intent.getStringExtra("cue_power_level"));
                Log.i(TAG, "Cue power level " + lanbeVexProfile.levelKey());
                break;
            case ACTION_SET_SOURCE_MODEL:
                cuePowerSourceModel = LanbeVexSourceStore.findSourceModel(intent.getStringExtra("cue_power_source_model"));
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
        ForegroundStarter.startForegroundNotification(this, buildNotification());
        sessionActive = true;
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
        controlPanel.setLanbeVexLabel(lanbeVexLabel(lanbeVexProfile));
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

    // Issue 7 continues here: the shot predicted with ShotPlanner and drawn with renderFrame, the notification
    // kept current, full auto and the handle drags. For now the held scene is drawn.
    public void processFrame()
    {
        if (trajectoryView != null) {
            trajectoryView.setScene(tableRect, cuePoint, autoCueEnabled, findPhysicalBallsForFrame(), pocketContacts, ballRadius, cushionRect);
        }
    }

    public void updateNotification()
    {
    }

    public void enableAutoMode()
    {
        autoCueEnabled = true;
    }

    public boolean onHandleTouch(DragPhase phase, MotionEvent event)
    {
        return false;
    }

    /** Takes the scene and the shot off the overlay; clearAim also drops a manual aim. */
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
    }

    /** The shot drawing: cue path segments, hit and ghost points in overlay pixels; an empty list clears it. */
    public void renderFrame(List segments, PointF hitPoint, PointF ghostPoint, float ghostScale, PointF snapPoint, List paths, boolean aiming)
    {
        if (trajectoryView != null) {
            trajectoryView.setShot(new ArrayList(segments), null, hitPoint, ghostPoint, ghostScale, 0f, snapPoint, paths, null);
        }
    }

    public void logTrace(String line)
    {
        if (Log.isLoggable("EvveRiaPath", Log.VERBOSE)) {
            Log.i("EvveRiaPath", line);
        }
    }

    public static String lanbeVexLabel(LanbeVexValidationProfile profile)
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

    public void syncHandleOverlay()
    {
        updateCaptureRegions();
    }

    private Notification buildNotification()
    {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "تراكب مسار الكرة", NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_view)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText("التقاط الشاشة يعمل")
                .setOngoing(true)
                .build();
    }

    /** Full stop: MainActivity waits for the broadcast before it asks for a new consent. */
    public void stopService()
    {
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
