package capture;

import static com.ralriria.balltrajectoryoverlay.overlay.OverlaySessionTest.flow;
import static com.ralriria.balltrajectoryoverlay.overlay.OverlaySessionTest.frame;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;

import app.detect.ShotPhase;
import com.ralriria.balltrajectoryoverlay.overlay.OverlayService;
import com.ralriria.balltrajectoryoverlay.overlay.OverlaySessionTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import standin.ScreenCapture;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi",
        shadows = {ScreenCapture.ProjectionManager.class, ScreenCapture.Projection.class, ScreenCapture.Reader.class})
public class VisionCapturePipelineTest {
    private final OverlayService service = OverlaySessionTest.start(new File("stubs/screen-table.png"));
    private final VisionCapturePipeline pipeline = service.visionSession;

    @After
    public void stop() {
        service.stopService();
    }

    /** Keeps the thread of handler busy until the latch is counted down. */
    static CountDownLatch hold(Handler handler) {
        CountDownLatch latch = new CountDownLatch(1);
        handler.post(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return latch;
    }

    @Test
    public void frameQueuedBeforeTheGateMovesOnIsDropped() {
        CountDownLatch vision = hold(pipeline.visionHandler);
        ShadowSystemClock.advanceBy(Duration.ofMillis(40));
        ScreenCapture.frame();
        shadowOf(pipeline.captureThread.getLooper()).idle();
        assertEquals(1L, pipeline.pendingFrame.epoch);

        service.resizeCapture(pipeline, 1280, 720);
        shadowOf(pipeline.captureThread.getLooper()).idle();
        vision.countDown();
        flow(service);
        assertEquals(0L, pipeline.detector.cacheExpireMs);
        assertTrue(pipeline.frameGate.isSettled(2L));

        frame(service, 40);
        assertTrue(pipeline.detector.cacheExpireMs > 0L);
    }

    @Test
    public void reconfiguredDisplayRestartsTheSequenceAtItsSize() {
        frame(service, 40);
        assertTrue(pipeline.detector.isReady());

        // The new reader is in place, but the gate waits for the vision thread's reset.
        CountDownLatch vision = hold(pipeline.visionHandler);
        service.resizeCapture(pipeline, 640, 360);
        shadowOf(pipeline.captureThread.getLooper()).idle();
        assertEquals(640, pipeline.imageReader.getWidth());
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        ScreenCapture.frame();
        shadowOf(pipeline.captureThread.getLooper()).idle();
        assertNull(pipeline.pendingFrame);
        vision.countDown();
        flow(service);
        assertFalse(pipeline.detector.isReady());

        frame(service, 300);
        assertEquals(640 * 360, pipeline.detector.flags.length);
        assertTrue(pipeline.detector.isReady());
    }

    @Test
    public void visionThreadDetectsOnlyWhenTheCacheHasExpiredWhileAcquiring() {
        frame(service, 40);
        long due = pipeline.detector.cacheExpireMs;
        frame(service, 40);
        assertEquals(due, pipeline.detector.cacheExpireMs);

        frame(service, 300);
        assertTrue(pipeline.detector.cacheExpireMs > due);
        assertEquals(ShotPhase.STEADY, pipeline.lockState.phase);
        due = pipeline.detector.cacheExpireMs;
        frame(service, 300);
        assertEquals(due, pipeline.detector.cacheExpireMs);
        assertEquals(pipeline.frameBuffer.last.cueSourceIndex, service.visionSession.scheduler.publishedResult.cueBallSourceIndex);
    }
}
