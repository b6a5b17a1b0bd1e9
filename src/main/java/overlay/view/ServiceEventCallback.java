/*
 * A single callback whose behavior is fixed by kind. The service constructor takes the caller's
 * kind; the table constructor always sets kind 2. Kinds 0 and 1 cast the target to OverlayService,
 * so they work only with a service target. Every branch returns Unit.
 */
package overlay.view;

import app.detect.TableDetector;
import com.ralriria.balltrajectoryoverlay.overlay.OverlayService;

import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Callback by kind: 0 stores the given records as the service's guide segments, 1 logs a dynamics event with
 * the current frame id, 2 only checks the given name.
 */
public final class ServiceEventCallback implements Function1 {
    public final int kind;
    public final Object target;

    public ServiceEventCallback(OverlayService svc, int kind) {
        this.kind = kind;
        this.target = svc;
    }

    /**
     * nowMs is not stored; only the table becomes the target.
     */
    public ServiceEventCallback(TableDetector table, long nowMs) {
        this.kind = 2;
        this.target = table;
    }

    @Override public final Object invoke(Object o) {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        switch (kind) {
            case 0:
                List segments = (List) o;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(segments, "records");
                ((OverlayService) target).guideSegments = segments;
                return unit;
            case 1:
                String event = (String) o;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(event, "event");
                // frameId is read when the event arrives, so each line carries the service's
                // current frame.
                android.util.Log.i("EvveRiaDynamics", "frameId=" + ((OverlayService) target).frameId + " " + event);
                return unit;
            default:
                // Beyond the cast and null check nothing happens; a non-String argument throws
                // ClassCastException.
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter((String) o, "name");
                return unit;
        }
    }
}
