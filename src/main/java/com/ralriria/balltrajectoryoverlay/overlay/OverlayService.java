package com.ralriria.balltrajectoryoverlay.overlay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.lanbevex.LanbeVexModel;
import app.lanbevex.LanbeVexSourceStore;
import app.lanbevex.LanbeVexValidationProfile;
import app.lanbevex.LanbeVexValidationStore;
import overlay.view.ForegroundStarter;

/**
 * The overlay service. MainActivity starts it in the foreground with the capture consent (a start with no
 * action), and sends it the three settings with startService, also while nothing is being captured: then the
 * value is applied and the service stops itself again. A full stop broadcasts SERVICE_STOPPED to this package.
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
    public LanbeVexValidationProfile lanbeVexProfile;
    public LanbeVexModel cuePowerSourceModel;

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
     * windows and the capture pipeline are made from intent's consent after this (the capture issue).
     */
    private void startSession(Intent intent)
    {
        ForegroundStarter.startForegroundNotification(this, buildNotification());
        sessionActive = true;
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
