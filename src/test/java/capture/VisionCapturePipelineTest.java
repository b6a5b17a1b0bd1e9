/*
 * Runs the capture pipeline of a started OverlayService on a 1280×720 landscape screen that is fed
 * with captured frames, stepping the capture and vision threads by hand. Tests block the vision
 * handler with hold, push frames through the capture looper, and resize the capture to see how the
 * frame gate and the detector's cache expiry respond. The last test replays one whole shot frame
 * by frame and checks each line logged under the motion tag. frame and flow come from
 * OverlaySessionTest.
 */
package capture;

import static com.ralriria.balltrajectoryoverlay.overlay.OverlaySessionTest.flow;
import static com.ralriria.balltrajectoryoverlay.overlay.OverlaySessionTest.frame;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;

import app.detect.DrawnTable;
import app.detect.ShotPhase;
import com.ralriria.balltrajectoryoverlay.overlay.OverlayService;
import com.ralriria.balltrajectoryoverlay.overlay.OverlaySessionTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.ScreenCapture;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi",
        shadows = {ScreenCapture.ProjectionManager.class, ScreenCapture.Projection.class, ScreenCapture.Reader.class})
public class VisionCapturePipelineTest {
    // Each test instance starts its own service on the screen picture; stop ends it.
    private final OverlayService service = OverlaySessionTest.start(new File("stubs/screen-table.png"));
    private final VisionCapturePipeline pipeline = service.visionSession;

    @After
    public void stop() {
        service.stopService();
    }

    /** Keeps the thread of handler busy until the latch is counted down. */
    static CountDownLatch hold(Handler handler) {
        CountDownLatch latch = new CountDownLatch(1);
        // The posted task blocks the handler's thread, so anything posted after it waits until the
        // latch opens.
        handler.post(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that the looper thread still sees it.
                Thread.currentThread().interrupt();
            }
        });
        return latch;
    }

    @Test
    public void frameQueuedBeforeTheGateMovesOnIsDropped() {
        // With the vision thread blocked, the next frame stays pending instead of being detected.
        CountDownLatch vision = hold(pipeline.visionHandler);
        ShadowSystemClock.advanceBy(Duration.ofMillis(40));
        ScreenCapture.frame();
        shadowOf(pipeline.captureThread.getLooper()).idle();
        // The first frame is tagged with epoch 1.
        assertEquals(1L, pipeline.pendingFrame.epoch);

        // The resize moves the gate on to epoch 2, so the frame of epoch 1 that is still pending
        // must be dropped.
        service.resizeCapture(pipeline, 1280, 720);
        shadowOf(pipeline.captureThread.getLooper()).idle();
        vision.countDown();
        flow(service);
        // An expiry of 0 shows that no detection ran on the dropped frame.
        assertEquals(0L, pipeline.detector.cacheExpireMs);
        assertTrue(pipeline.frameGate.isSettled(2L));

        // A frame under the new epoch does run detection and sets an expiry.
        frame(service, 40);
        assertTrue(pipeline.detector.cacheExpireMs > 0L);
    }

    @Test
    public void reconfiguredDisplayRestartsTheSequenceAtItsSize() {
        frame(service, 40);
        assertTrue(pipeline.detector.isReady());

        // The new reader is in place, but the gate waits for the vision thread's reset.
        CountDownLatch vision = hold(pipeline.visionHandler);
        // A smaller screen replaces the reader before the vision thread has reset.
        service.resizeCapture(pipeline, 640, 360);
        shadowOf(pipeline.captureThread.getLooper()).idle();
        assertEquals(640, pipeline.imageReader.getWidth());
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        ScreenCapture.frame();
        shadowOf(pipeline.captureThread.getLooper()).idle();
        // A frame captured while the gate waits for that reset is not queued at all.
        assertNull(pipeline.pendingFrame);
        vision.countDown();
        flow(service);
        assertFalse(pipeline.detector.isReady());

        frame(service, 300);
        // The detector's flags are resized to the new frame: 640 × 360 = 230 400 entries.
        assertEquals(640 * 360, pipeline.detector.flags.length);
        assertTrue(pipeline.detector.isReady());
    }

    @Test
    public void visionThreadDetectsOnlyWhenTheCacheHasExpiredWhileAcquiring() {
        frame(service, 40);
        long due = pipeline.detector.cacheExpireMs;
        // A frame 40 ms later leaves the expiry alone, so no new detection ran.
        frame(service, 40);
        assertEquals(due, pipeline.detector.cacheExpireMs);

        // After 300 ms the cache has expired and detection runs again, and the lock reaches
        // STEADY.
        frame(service, 300);
        assertTrue(pipeline.detector.cacheExpireMs > due);
        assertEquals(ShotPhase.STEADY, pipeline.lockState.phase);
        due = pipeline.detector.cacheExpireMs;
        frame(service, 300);
        // Once the lock is STEADY, a further 300 ms frame does not detect again.
        assertEquals(due, pipeline.detector.cacheExpireMs);
        // The published result must name the same cue ball the tracker holds.
        assertEquals(pipeline.ballTracker.last.cueSourceIndex, service.visionSession.snapshotStore.publishedResult.cueBallSourceIndex);
    }

    private static final RectF CLOTH = new RectF(400, 150, 1200, 550);

    /** The table with the blue ball at rest, the red ball and the cue ball where they are. */
    private static DrawnTable balls(float[] cue, float[] red) {
        // Balls are drawn blue, then red, then the white cue ball last.
        return new DrawnTable(CLOTH).table().ball(1000, 450, Color.rgb(30, 60, 200)).ball(red[0], red[1], Color.rgb(200, 30, 30))
                .ball(cue[0], cue[1], Color.rgb(245, 245, 245));
    }

    private static float[] along(float[] from, float dx, float dy, float distance) {
        // With a unit (dx, dy), distance is in pixels.
        return new float[]{from[0] + dx * distance, from[1] + dy * distance};
    }

    private static float number(String line, String pattern, int group) {
        // The test fails if the pattern is not found; the named group is then parsed as a float.
        Matcher m = Pattern.compile(pattern).matcher(line);
        assertTrue(line, m.find());
        return Float.parseFloat(m.group(group));
    }

    /**
     * One shot on a table with the power meter: the cue ball rolls at 480 px/s along the aim, cuts the red ball at
     * 45 degrees, and both leave at 340 px/s. The motion thread logs each frame while the log tag is on.
     */
    @Test
    public void shotIsLoggedFrameByFrameWhileTheMotionTagIsOn() {
        // c = sqrt(0.5), so (c, ±c) is a unit vector at 45 degrees.
        float r = new DrawnTable(CLOTH).r, c = (float) Math.sqrt(0.5);
        // The ghost is 100 px right of the cue ball, and the red ball is one diameter from the
        // ghost, up and to the right, since y grows downward.
        float[] cue = {700, 350}, ghost = {800, 350}, red = along(ghost, c, -c, 2 * r);
        // Aiming frames, then a frame with the power meter, then the still table without the aim
        // drawing, come before the balls move.
        ScreenCapture.show(balls(cue, red).aim(cue, ghost, red).bitmap);
        frame(service, 40);
        frame(service, 300);
        Bitmap aiming = balls(cue, red).aim(cue, ghost, red).meter(300).bitmap;
        ScreenCapture.show(aiming);
        frame(service, 40);
        ScreenCapture.show(balls(cue, red).bitmap);
        frame(service, 40);

        // Time to contact: 100 px at 480 px/s ≈ 0.2083 s.
        float contact = 100f / 480f;
        float[][] drawn = new float[12][];
        for (int k = 1; k < drawn.length; k++) {
            // t is capped at 0.36 s (k = 9), so frames 10 and 11 repeat frame 9 and show the balls
            // stopped.
            float t = Math.min(k, 9) * 0.04f;
            float after = 340 * (t - contact);
            // Before contact the cue ball moves along +x. After it, the cue ball leaves the ghost
            // along (c, c) and the red ball leaves along (c, −c), both at 340 px/s; at k = 6, t =
            // 0.24 and each has gone about 10.8 px.
            drawn[k] = t < contact ? along(cue, 1, 0, 480 * t) : along(ghost, c, c, after);
            ScreenCapture.show(balls(drawn[k], t < contact ? red : along(red, c, -c, after)).bitmap);
            // With the tag at INFO the first moving frame logs nothing; every later frame has it
            // at VERBOSE.
            ShadowLog.setLoggable("EvveRiaActualMotion", k == 1 ? Log.INFO : Log.VERBOSE);
            frame(service, 40);
            if (k == 1) {
                assertTrue(ShadowLog.getLogsForTag("EvveRiaActualMotion").isEmpty());
            }
        }

        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("EvveRiaActualMotion");
        // Of 12 slots, index 0 is never drawn and k = 1 is not logged, so 10 lines remain, and
        // line i belongs to drawn[i + 2].
        assertEquals(drawn.length - 2, lines.size());
        boolean redLeaving = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).msg;
            int k = i + 2;
            assertEquals(line, drawn[k][0], number(line, " cuePx=\\(([-0-9.]+),([-0-9.]+)\\)", 1), 2);
            assertEquals(line, drawn[k][1], number(line, " cuePx=\\(([-0-9.]+),([-0-9.]+)\\)", 2), 2);
            if (i > 0) {
                // The speed expected from two drawn frames 0.04 s apart. The tolerance is 15 % of
                // it, but never below 1 px/s.
                float speed = (float) Math.hypot(drawn[k][0] - drawn[k - 1][0], drawn[k][1] - drawn[k - 1][1]) / 0.04f;
                assertEquals(line, speed, number(line, " speedPx=([0-9.]+)", 1), Math.max(1, 0.15f * speed));
            }
            if (k >= 7 && k <= 9) {
                // The red ball's entry: source|dtMs|dx|dy|vx|vy|speed.
                float speed = number(line, "objectVelocities=\\[[^]]*?\\|([-0-9.]+)\\|([-0-9.]+)\\|[-0-9.]+\\|[-0-9.]+\\|[-0-9.]+\\|([1-9][0-9]+\\.[0-9]+)", 3);
                assertEquals(line, 340, speed, 0.15f * 340);
                redLeaving = true;
            }
        }
        assertTrue(redLeaving);
    }
}
