/*
 * Handles the overlay service's stop broadcast for MainActivity. It ignores other actions and acts
 * only while the activity's waitingForServiceStop flag is set. It then clears the flag, enables
 * the restart button again, shows a toast and asks for screen capture permission again.
 */
package app.lanbevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.ralriria.balltrajectoryoverlay.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ServiceStoppedReceiver extends BroadcastReceiver {
    /**
     * The receiver reads and writes this activity's fields directly, so it must be registered only
     * while the activity is alive.
     */
    public final MainActivity activity;

    public ServiceStoppedReceiver(MainActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A null intent, or an intent whose action is null, is treated like any other action and
        // ignored.
        if (!Intrinsics.areEqual(intent != null ? intent.getAction() : null,
                "com.ralriria.balltrajectoryoverlay.SERVICE_STOPPED")) {
            return;
        }
        MainActivity mainActivity = this.activity;
        // Acting only while waitingForServiceStop is set, and clearing it first, means repeated
        // SERVICE_STOPPED broadcasts re-enable the button and request capture only once.
        if (!mainActivity.waitingForServiceStop) {
            return;
        }
        mainActivity.waitingForServiceStop = false;
        // restartButton may be null; in that case the enable step is skipped and the rest still
        // runs.
        View view = mainActivity.restartButton;
        if (view != null) {
            view.setEnabled(true);
        }
        Toast.makeText(mainActivity, "تم إيقاف الخدمة بالكامل — اختر إذن التقاط الشاشة من جديد", Toast.LENGTH_SHORT).show();
        // Called last, after the flag is cleared.
        mainActivity.requestScreenCapture();
    }
}
