package com.ralriria.balltrajectoryoverlay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.detect.DetectedBall;
import com.ralriria.balltrajectoryoverlay.overlay.OverlayService;
import com.ralriria.balltrajectoryoverlay.overlay.OverlaySessionTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import standin.ScreenCapture;

/**
 * The start command, not a test (surefire's default name patterns skip it): MainActivity as the launcher starts
 * it; prints the texts on its screen and saves its window as a PNG under target/. With -Dstart.controls=true it
 * begins behind the licence gate, as the tests do, by calling showControls; then it also starts the overlay as
 * MainActivity does, on the stand-in screen turned to landscape and showing the picture -Dstart.picture (default
 * stubs/screen-table.png), lets frames flow, prints the detected scene and saves the overlay windows drawn over the
 * picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ScreenCapture.ProjectionManager.class, ScreenCapture.Projection.class, ScreenCapture.Reader.class})
public class AppStart {
    @Test
    public void start() throws IOException {
        boolean controls = Boolean.getBoolean("start.controls");
        MainActivity activity = MainActivityTest.launch();
        if (controls) {
            activity.showControls();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View window = activity.getWindow().getDecorView();
        for (TextView view : MainActivityTest.views(window, TextView.class, new ArrayList<>())) {
            System.out.println(view.getText().length() > 0 ? view.getText() : "[" + view.getHint() + "]");
        }
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        save(bitmap, controls ? "app-start-controls.png" : "app-start.png", "Window");
        if (controls) {
            overlay(activity, new File(System.getProperty("start.picture", "stubs/screen-table.png")));
        }
    }

    static void overlay(MainActivity activity, File picture) throws IOException {
        RuntimeEnvironment.setQualifiers("+land");
        ScreenCapture.show(picture);
        Intent start = MainActivityTest.consent(activity, ScreenCapture.consent());
        OverlayService service = Robolectric.buildService(OverlayService.class, start).create().startCommand(0, 1).get();
        OverlaySessionTest.flow(service);
        for (int i = 0; i < 4; i++) {
            OverlaySessionTest.frame(service, 300);
        }
        System.out.println("Screen " + service.surfaceWidth + "x" + service.surfaceHeight + " showing " + picture);
        System.out.println("Table: " + service.tableRect);
        System.out.println("Pockets: " + service.pocketContacts);
        System.out.println("Cue ball: " + service.cuePoint + " radius " + service.radiusOverride);
        for (DetectedBall ball : service.findPhysicalBallsForFrame()) {
            System.out.println("Ball: " + ball.center + " radius " + ball.radius);
        }
        // The predicted shot, as drawn: the cue ball's segments, the ghost ball, each object ball's path.
        for (Object segment : service.trajectoryView.segments) {
            System.out.println("Cue ball path: " + segment);
        }
        System.out.println("Ghost ball: " + service.trajectoryView.hitPoint + ", cue ball's pocket: " + service.trajectoryView.snapPoint);
        for (Object path : service.trajectoryView.paths) {
            System.out.println("Object ball path: " + path);
        }
        System.out.println("Notification: " + service.notificationText);
        save(ScreenCapture.screen(), "app-start-overlay.png", "Overlay over the picture");
        service.stopService();
    }

    static void save(Bitmap bitmap, String name, String what) throws IOException {
        File png = new File("target", name).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(what + " saved to " + png);
    }
}
