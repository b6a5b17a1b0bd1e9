/*
 * Saves a level-3 profile with the value 715.0, then checks that 716.0 for the same level throws
 * with the table message and leaves the stored level unchanged.
 */
package app.lanbevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CuePowerValidationStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("ball_trajectory_overlay", Context.MODE_PRIVATE);

    @Test
    public void profileOutsideTheTableIsRefused() {
        CuePowerValidationStore.saveProfile(app, new CuePowerValidationProfile(3, 715.0));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> CuePowerValidationStore.saveProfile(app, new CuePowerValidationProfile(3, 716.0)));
        assertEquals("Cue power validation profile must come from the calibrated profile table.", e.getMessage());
        // The stored level is still the one from the first, accepted save.
        assertEquals("LEVEL_3", prefs.getString("cue_power_validation_level", null));
    }
}
