/*
 * Exercises MainActivity under Robolectric: the inactive licence screen, a refused activation
 * code, the three spinners behind the licence gate, the consent flow that starts OverlayService,
 * and the restart button's response to stop broadcasts. The static helpers are shared, and
 * AppStart uses launch, views and consent. Views are found by walking the tree in preorder, so the
 * spinner index passed to choose depends on layout order.
 */
package com.ralriria.balltrajectoryoverlay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralriria.balltrajectoryoverlay.overlay.OverlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import overlay.view.CaptureResultExtras;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** MainActivity as the launcher starts it: the package's launch intent, resolved from the manifest. */
    static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** MainActivity behind the licence gate: launched, then the method that shows the controls. */
    static MainActivity controls() {
        MainActivity activity = launch();
        activity.showControls();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        // Preorder: a parent is added before its children, all into the found list that the caller
        // passes in.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) views(group.getChildAt(i), type, found);
        return found;
    }

    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // Starts from the content view, so only the activity's own layout is read.
        for (TextView view : views(activity.findViewById(android.R.id.content), TextView.class, new ArrayList<>()))
            texts.add(view.getText().toString());
        return texts;
    }

    static String pref(String file, String key) {
        // Returns null when the key has never been stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void inactiveScreenShowsReasonAndDeviceCode() {
        MainActivity activity = launch();
        List<String> texts = texts(activity);
        assertTrue(texts.contains("غير مفعل"));
        // A device code: BTD1 followed by five groups of four uppercase hex digits, each after a
        // dash.
        assertTrue(texts.stream().anyMatch(t -> t.matches("BTD1(-[0-9A-F]{4}){5}")));
        // No restart button is built while the licence is inactive.
        assertNull(activity.restartButton);
    }

    @Test
    public void refusedCodeShowsReasonAndStoresNothing() {
        MainActivity activity = launch();
        View root = activity.findViewById(android.R.id.content);
        // A malformed code, padded with spaces, in the first text field.
        views(root, EditText.class, new ArrayList<>()).get(0).setText(" BTA1.x.y ");
        views(root, TextView.class, new ArrayList<>()).stream()
                .filter(v -> v.getText().toString().equals("تفعيل")).findFirst().get().performClick();
        assertTrue(texts(activity).contains("كود التفعيل غير صالح"));
        // The refused code must not be written to the licence preferences.
        assertNull(pref("ball_license_v1", "activation_token"));
        assertNull(activity.restartButton);
    }

    /** Selects position on the index-th spinner as a user would, then returns the service intent it sent. */
    static Intent choose(MainActivity activity, int index, int position) {
        Spinner spinner = views(activity.findViewById(android.R.id.content), Spinner.class, new ArrayList<>()).get(index);
        spinner.setSelection(position);
        // Runs what the selection posted to the main looper before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedService();
    }

    @Test
    public void choosingCuePowerLevelStoresSendsAndToasts() {
        // Position 4 on the first spinner is LEVEL_3, the level the store accepts with 715 in
        // CuePowerValidationStoreTest.
        Intent sent = choose(controls(), 0, 4);
        assertEquals("LEVEL_3", pref("ball_trajectory_overlay", "cue_power_validation_level"));
        assertEquals("com.ralriria.balltrajectoryoverlay.SET_CUE_POWER_LEVEL", sent.getAction());
        assertEquals("LEVEL_3", sent.getStringExtra("cue_power_level"));
        assertEquals("قوة المضرب: L3 — 715", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosingPowerSourceModelStoresSendsAndToasts() {
        Intent sent = choose(controls(), 1, 1);
        assertEquals("alternate_table_b", pref("ball_trajectory_overlay", "cue_power_source_model_v4636"));
        assertEquals("com.ralriria.balltrajectoryoverlay.SET_CUE_POWER_SOURCE_MODEL", sent.getAction());
        assertEquals("alternate_table_b", sent.getStringExtra("cue_power_source_model"));
        assertEquals("نموذج القوة: المعايرة البديلة", ShadowToast.getTextOfLatestToast());
    }

    /** The stored selections set at start are not choices; YOLO v4, the only engine, is already in force. */
    @Test
    public void visionEngineAndStartSelectionsSendNothing() {
        MainActivity activity = controls();
        Spinner engine = views(activity.findViewById(android.R.id.content), Spinner.class, new ArrayList<>()).get(2);
        // Calls the listener directly with position 0, as the stored selection does at start.
        engine.getOnItemSelectedListener().onItemSelected(engine, null, 0, 0);
        assertNull(shadowOf(activity).getNextStartedService());
        assertNull(pref("ball_trajectory_overlay", "vision_ball_proposal_mode"));
        assertNull(ShadowToast.getLatestToast());
    }

    /** Clicks start and consents; returns the service start intent, left recorded as running. */
    static Intent consent(MainActivity activity, Intent data) {
        // Overlay and notification permissions are granted first, so the click goes straight to
        // asking for capture consent.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.restartButton.performClick();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        // Answers the consent request with RESULT_OK and the given data.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, data);
        return shadowOf(activity).peekNextStartedService();
    }

    @Test
    public void consentStartsOverlayServiceWithCaptureData() {
        Intent data = new Intent("consent");
        Intent start = consent(controls(), data);
        assertEquals(OverlayService.class.getName(), start.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, start.getIntExtra(OverlayService.EXTRA_RESULT_CODE, 0));
        assertEquals("consent", ((Intent) CaptureResultExtras.getCaptureResultData(start)).getAction());
    }

    @Test
    public void serviceStoppedReenablesTheButtonOnce() {
        MainActivity activity = controls();
        consent(activity, new Intent());
        // A click while the service runs disables the button.
        activity.restartButton.performClick();
        assertFalse(activity.restartButton.isEnabled());
        for (int i = 0; i < 2; i++)
            activity.sendBroadcast(new Intent(OverlayService.ACTION_SERVICE_STOPPED).setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.restartButton.isEnabled());
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        // Exactly one consent request is recorded across the click and the two broadcasts.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
