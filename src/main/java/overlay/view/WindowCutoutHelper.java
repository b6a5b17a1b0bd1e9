package overlay.view;

import android.view.WindowManager;

/**
 * Lets the overlay window extend into the short-edge display cutout area.
 */
public abstract class WindowCutoutHelper {
    public static void allowCutoutOverlap(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
