package overlay.view;

import android.view.MotionEvent;
import android.view.View;

import com.ralriria.balltrajectoryoverlay.overlay.OverlayService;

/**
 * Touch listener for the overlay handles. Mode 0 forwards touches as [DragPhase.START], any other mode as
 * [DragPhase.AIM]; both go to [OverlayService.onHandleTouch], whose result is returned.
 */
public final class AimTouchListener implements View.OnTouchListener {
    public final int mode;
    public final OverlayService service;

    public AimTouchListener(OverlayService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override public final boolean onTouch(View view, MotionEvent motionEvent) {
        OverlayService service = this.service;
        switch (mode) {
            case 0:
                return service.onHandleTouch(DragPhase.START, motionEvent);
            default:
                return service.onHandleTouch(DragPhase.AIM, motionEvent);
        }
    }
}
