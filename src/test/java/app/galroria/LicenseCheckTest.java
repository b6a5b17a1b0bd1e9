/*
 * Checks that readLicense refuses a stored activation token that is malformed or wrongly signed,
 * gives the matching reason and still reports this device's code. Each case writes the token into
 * the ball_license_v1 preferences, reads the licence and checks that the refusal stored no clock
 * value.
 */
package app.galroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Base64;

import license.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {
    // The reasons as BallUtilsKt writes them.
    private static final String INVALID_CODE = "\u0643\u0648\u062f \u0627\u0644\u062a\u0641\u0639\u064a\u0644 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d";
    private static final String BAD_SIGNATURE = "\u062a\u0648\u0642\u064a\u0639 \u0643\u0648\u062f \u0627\u0644\u062a\u0641\u0639\u064a\u0644 \u063a\u064a\u0631 \u0635\u062d\u064a\u062d";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is Context.MODE_PRIVATE. These are the same preferences the checks write the token
     * into.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("ball_license_v1", 0);

    @Test
    public void storedTokensThatFailAreRefusedWithTheirReason() {
        // The payload names this device, so in the third case only the signature can be at fault.
        String payload = b64("{\"v\":1,\"device\":\"" + BallUtilsKt.deviceId(app)
                + "\",\"issued\":1,\"expires\":4102444800}");
        // A 256-byte value that is not a signature of the payload.
        byte[] notASignature = new byte[256];
        notASignature[255] = 1;
        assertRefused("BTA2." + payload + ".AAAA", INVALID_CODE);             // wrong form
        assertRefused("BTA1.A." + b64(notASignature), INVALID_CODE);         // one char: no whole byte
        assertRefused("BTA1." + payload + "." + b64(notASignature), BAD_SIGNATURE);
    }

    private void assertRefused(String token, String reason) {
        // commit writes synchronously, so the token is in place before readLicense runs.
        prefs.edit().putString("activation_token", token).commit();
        Status status = BallUtilsKt.readLicense(app);
        assertFalse(token, status.active);
        assertEquals(token, reason, status.reason);
        assertEquals(BallUtilsKt.deviceId(app), status.deviceCode);
        // Only the active path stores the last good clock.
        assertFalse(prefs.contains("last_good_wall_ms"));
    }

    private static String b64(String text) {
        return b64(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String b64(byte[] bytes) {
        // URL-safe Base64 without line wraps or padding. A single character, as in the second
        // case, therefore decodes to less than one byte.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
