package overlay.view;

import com.ralriria.balltrajectoryoverlay.overlay.OverlayService;

/**
 * Holds a reference to the overlay service.
 */
public final class OverlayServiceRef implements kotlin.Function {
    public final OverlayService service;

    public OverlayServiceRef(OverlayService overlayService) {
        this.service = overlayService;
    }
}
