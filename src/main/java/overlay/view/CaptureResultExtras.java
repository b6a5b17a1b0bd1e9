package overlay.view;

import android.content.Intent;

/**
 * Reads the Intent extra stored under "capture_result_data" through the class-typed
 * getParcelableExtra overload.
 */
public abstract class CaptureResultExtras {
    public static Object getCaptureResultData(Intent intent) {
        return intent.getParcelableExtra("capture_result_data", Intent.class);
    }
}
