/*
 * Starts the overlay service with only a set-level intent and no capture session. It checks that
 * the level from the extra is applied, that the service stops itself with the start id it was
 * given, and that destroying it broadcasts the stopped action to its own package.
 */
package com.ralriria.balltrajectoryoverlay.overlay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {
    @Test
    public void settingSentWhileIdleIsAppliedThenTheServiceStops() {
        Intent intent = new Intent(OverlayService.ACTION_SET_LEVEL).putExtra("cue_power_level", "LEVEL_3");
        ServiceController<OverlayService> controller = Robolectric.buildService(OverlayService.class, intent);
        // Start id 7 is what stopSelf must report back.
        OverlayService service = controller.create().startCommand(0, 7).get();
        assertEquals("LEVEL_3", service.cuePowerProfile.levelKey());
        assertEquals(7, shadowOf(service).getStopSelfId());
        controller.destroy();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The stopped notice is expected to be the last broadcast sent.
        Intent stopped = sent.get(sent.size() - 1);
        assertEquals(OverlayService.ACTION_SERVICE_STOPPED, stopped.getAction());
        assertEquals(service.getPackageName(), stopped.getPackage());
    }
}
