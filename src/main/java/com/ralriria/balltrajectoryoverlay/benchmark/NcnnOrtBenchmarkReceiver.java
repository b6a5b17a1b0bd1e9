/*
 * Turns a broadcast intent into a command for the shared benchmark controller: only the ACTION
 * intent is handled, its "mode" extra is matched case-insensitively, and each known mode makes one
 * controller call and returns.
 */
package com.ralriria.balltrajectoryoverlay.benchmark;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Locale;
import java.util.Objects;

public final class NcnnOrtBenchmarkReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.ralriria.balltrajectoryoverlay.NCNN_ORT_BENCH";
    private static final String TAG = "NcnnOrtBenchV4650";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Objects.equals tolerates a null action, and any other action is dropped without logging
        // anything.
        if (!Objects.equals(intent.getAction(), ACTION)) {
            return;
        }

        String requestedMode = intent.getStringExtra("mode");
        // Locale.US keeps lowercasing stable on devices with locales such as Turkish, so "STATUS"
        // still matches "status".
        String mode = requestedMode == null ? null : requestedMode.toLowerCase(Locale.US);
        if (mode != null) {
            switch (mode) {
                case "compare":
                    // Arming passes the application context rather than the receiver's own
                    // context.
                    NcnnOrtBenchmarkController.INSTANCE.arm(context.getApplicationContext());
                    return;
                // "off" and "stop" are synonyms and make the same stop call.
                case "off":
                    NcnnOrtBenchmarkController.INSTANCE.stop("adb");
                    return;
                case "stop":
                    NcnnOrtBenchmarkController.INSTANCE.stop("adb");
                    return;
                case "status":
                    NcnnOrtBenchmarkController.INSTANCE.logStatus();
                    return;
                default:
                    break;
            }
        }
        // Missing or unknown mode
        Log.e(TAG, "NCNN_BENCH_COMMAND_REJECTED mode=" + intent.getStringExtra("mode"));
    }
}
