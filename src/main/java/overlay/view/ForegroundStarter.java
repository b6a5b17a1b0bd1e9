package overlay.view;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import com.ralriria.balltrajectoryoverlay.overlay.OverlayService;

/**
 * Runs the overlay service in the foreground as a media-projection service, with notification id 8101.
 */
public abstract class ForegroundStarter {
    public static void startForegroundNotification(OverlayService service, Notification notification) {
        service.startForeground(8101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }
}
