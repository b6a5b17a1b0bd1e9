/*
 * Provides the session helpers the overlay tests share, and checks a session end to end on a
 * captured screen image. start shows an image through the ScreenCapture shadows and starts the
 * service with a granted result; frame advances the clock and emits a frame; flow then drains the
 * vision pipeline's four handler threads and the main looper so posted work has run. Tests read
 * the service's and trajectory view's fields directly. The CLOTH, BALLS and CUE constants are the
 * expected screen positions in that picture, compared within 4 px.
 */
package com.ralriria.balltrajectoryoverlay.overlay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.HandlerThread;
import android.os.Looper;

import app.detect.DetectedBall;
import app.detect.DetectedPocket;
import capture.VisionCapturePipeline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.List;

import standin.ScreenCapture;

/** A session on the stand-in screen showing stubs/screen-table.png (1280x720, the overlay's size here). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi",
        shadows = {ScreenCapture.ProjectionManager.class, ScreenCapture.Projection.class, ScreenCapture.Reader.class})
public class OverlaySessionTest {
    public static final RectF CLOTH = new RectF(195, 175, 1085, 595);
    public static final float[][] BALLS = {{800, 300}, {900, 480}, {700, 470}, {560, 250}};
    public static final PointF CUE = new PointF(400, 385);

    /** Starts the service with a granted capture as MainActivity does, on the screen showing the picture. */
    public static OverlayService start(File picture) {
        ScreenCapture.show(picture);
        // The consent from ScreenCapture rides in the capture_result_data extra together with
        // RESULT_OK, as a granted projection.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), OverlayService.class)
                .putExtra(OverlayService.EXTRA_RESULT_CODE, Activity.RESULT_OK)
                .putExtra("capture_result_data", ScreenCapture.consent());
        // startCommand(0, 1) gives start id 1; flow then runs the session's startup work.
        OverlayService service = Robolectric.buildService(OverlayService.class, start).create().startCommand(0, 1).get();
        flow(service);
        return service;
    }

    /** Lets every posted step run: the pipeline's four threads, then the main thread, a few rounds. */
    public static void flow(OverlayService service) {
        // Three rounds let work posted back and forth between the pipeline threads and the main
        // thread settle.
        for (int round = 0; round < 3; round++) {
            // Read again each round, since the session may be created or cleared while the main
            // looper runs.
            VisionCapturePipeline pipeline = service.visionSession;
            if (pipeline != null && !pipeline.stopped) {
                for (HandlerThread thread : new HandlerThread[]{pipeline.captureThread, pipeline.visionThread, pipeline.aimThread, pipeline.motionThread}) {
                    // HandlerThread.getLooper returns null once a thread has died, so only live
                    // threads are idled.
                    if (thread.isAlive()) {
                        shadowOf(thread.getLooper()).idle();
                    }
                }
            }
            // The main looper goes last, so results the pipeline threads posted to it reach the
            // service in the same round.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The screen shows a frame after ms milliseconds. */
    public static void frame(OverlayService service, long ms) {
        // The clock advances before the frame arrives, so time-gated pipeline steps are due when
        // it is handled.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        ScreenCapture.frame();
        flow(service);
    }

    @Test
    public void capturedScreenShowingATableGivesTheSceneOnTheOverlay() {
        OverlayService service = start(new File("stubs/screen-table.png"));
        // 8101 is the id of the service's foreground notification.
        assertEquals(8101, shadowOf(service).getLastForegroundNotificationId());
        // The 1280 px width follows from the w1280dp mdpi qualifier, which gives one pixel per dp.
        assertEquals(1280, service.surfaceWidth);
        // A new layout is confirmed by the next full detection, which is due 250 ms after the first.
        frame(service, 40);
        // After this frame the clock stands at 340 ms from the first, past the 250 ms due point.
        frame(service, 300);

        assertTrue(service.sceneReady);
        assertRect(CLOTH, service.tableRect);
        // Six pockets are expected, each within 6 px of the cloth's top or bottom edge.
        assertEquals(6, service.pocketContacts.size());
        for (Object pocket : service.pocketContacts) {
            PointF p = ((DetectedPocket) pocket).center;
            assertTrue(p.toString(), Math.abs(p.y - CLOTH.top) < 6 || Math.abs(p.y - CLOTH.bottom) < 6);
        }
        List<?> rings = service.trajectoryView.balls;
        // Each expected ball needs a detected ring within 4 px; extra rings do not fail the test.
        for (float[] b : BALLS) {
            assertTrue(b[0] + "," + b[1], rings.stream().anyMatch(o -> near(((DetectedBall) o).center, b[0], b[1])));
        }
        assertTrue(near(service.trajectoryView.ballCenter, CUE.x, CUE.y));
        assertRect(CLOTH, service.trajectoryView.dashedRect);
        service.stopService();
    }

    @Test
    public void systemEndingTheProjectionEndsTheSession() throws InterruptedException {
        OverlayService service = start(new File("stubs/screen-table.png"));
        frame(service, 40);
        frame(service, 300);
        // Kept before the projection ends, so its threads and fields can still be checked after
        // the service drops it.
        VisionCapturePipeline pipeline = service.visionSession;
        assertNotNull(service.tableRect);

        // The callback runs on the capture thread; the four threads then quit.
        ScreenCapture.endProjection();
        for (HandlerThread thread : new HandlerThread[]{pipeline.captureThread, pipeline.visionThread, pipeline.aimThread, pipeline.motionThread}) {
            // Waits up to 5 s for each thread to quit.
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
        // Runs the cleanup that the capture thread posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(pipeline.stopped);
        assertFalse(service.sessionActive);
        assertNull(service.visionSession);
        assertNull(service.tableRect);
        assertTrue(service.trajectoryView.balls.isEmpty());
        assertNull(pipeline.imageReader);
        // Only the session ends; the service itself is not stopped.
        assertFalse(service.stopped);
    }

    static boolean near(PointF p, float x, float y) {
        // A null point never counts as near; the tolerance is under 4 px.
        return p != null && Math.hypot(p.x - x, p.y - y) < 4;
    }

    static void assertRect(RectF expected, RectF actual) {
        // Each edge must lie within 4 px of the expected one.
        assertNotNull(actual);
        assertEquals(expected.left, actual.left, 4);
        assertEquals(expected.top, actual.top, 4);
        assertEquals(expected.right, actual.right, 4);
        assertEquals(expected.bottom, actual.bottom, 4);
    }
}
