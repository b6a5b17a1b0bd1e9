package com.ralriria.balltrajectoryoverlay;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The start command, not a test (surefire's default name patterns skip it): MainActivity as the launcher starts
 * it; prints the texts on its screen and saves its window as a PNG under target/. With -Dstart.controls=true it
 * begins behind the licence gate, as the tests do, by calling showControls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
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
        File png = new File("target", controls ? "app-start-controls.png" : "app-start.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved to " + png);
    }
}
