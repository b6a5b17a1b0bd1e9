/*
 * Checks TableDetector end to end on table frames drawn by DrawnTable, with the ONNX ball model
 * loaded through a Holder. Each test builds a CapturedFrame, passes it to detect and compares the
 * DetectionResult with the drawn geometry, within pixel tolerances, through the helpers physical,
 * near and assertRect. The detector keeps its state between calls within one test, so the
 * object-scene test relies on the order of its four frames. close clears the holder after every
 * test.
 */
package app.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import capture.CapturedFrame;
import capture.OverlayVisualKey;
import evveria.OnnxBallDetector;
import kotlin.collections.EmptyList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TableDetectorTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own detector and
     * its own model, loaded from the Robolectric application.
     */
    private final TableDetector detector = new TableDetector(new Holder<>(new OnnxBallDetector(RuntimeEnvironment.getApplication())));

    @After
    public void close() throws Exception {
        // Clears what the holder keeps so that this test's model does not reach the next test.
        detector.holder.clear();
    }

    @Test
    public void findsTableRailsPocketsBallsCueBallAndGhostThroughTheModel() {
        // Frame id 1 with no overlay keys, so no drawn ball is marked as the app's own.
        DetectionResult result = detector.detect(new DrawnTable().table(true).frame(1, EmptyList.INSTANCE));

        assertRect(DrawnTable.CLOTH, result.tableRect);
        assertRect(DrawnTable.RAIL, result.outerRailRect);
        assertEquals(6, result.pockets.size());
        for (Object o : result.pockets) {
            PointF p = ((DetectedPocket) o).center;
            // A pocket passes if it lies within 3 px of the cloth's left edge, horizontal centre
            // or right edge. near is given the point's own y, so each call tests one axis only;
            // the next line does the same for top and bottom.
            assertTrue(p.toString(), near(p, DrawnTable.CLOTH.left, p.y) || near(p, DrawnTable.CLOTH.centerX(), p.y) || near(p, DrawnTable.CLOTH.right, p.y));
            assertTrue(p.toString(), near(p, p.x, DrawnTable.CLOTH.top) || near(p, p.x, DrawnTable.CLOTH.bottom));
        }
        // Only PHYSICAL_BALL detections count here; the cue ball is among the five, and ghost or
        // app-drawn entries are not.
        List<DetectedBall> physical = physical(result);
        assertEquals(5, physical.size());
        for (float[] b : DrawnTable.BALLS) {
            assertTrue(b[0] + "," + b[1], physical.stream().anyMatch(ball -> near(ball.center, b[0], b[1])));
        }
        assertTrue(near(result.cueBallCenter, DrawnTable.CUE[0], DrawnTable.CUE[1]));
        assertEquals(DrawnTable.R, result.cueBallRadius, 1.5f);
        // The cue ball must be one of the model's physical detections, matched through its source
        // index.
        assertTrue(physical.stream().anyMatch(ball -> ball.sourceIndex == result.cueBallSourceIndex));
        float[] ghost = DrawnTable.ghost();
        assertTrue(String.valueOf(result.guideEndCenter), near(result.guideEndCenter, ghost[0], ghost[1]));
        assertTrue(result.nativeGhostSourceIndex >= 0);
        // The aim point lies on the line from the cue ball to the ghost ball.
        float cross = (result.cueAimPoint.x - DrawnTable.CUE[0]) * ghost[3] - (result.cueAimPoint.y - DrawnTable.CUE[1]) * ghost[2];
        // The cross product above uses ghost[2] and ghost[3] as a direction. It is zero when
        // cue-to-aim runs parallel to that direction, and the 3 leaves room for a small offset.
        assertEquals(0f, cross, 3f);
        assertTrue(result.nativeObjectLaunchRequired);
        // The first launch observation must be the struck object ball, BALLS[0], leaving along the
        // ghost direction.
        NativeObjectLaunchObservation launch = (NativeObjectLaunchObservation) result.nativeObjectLaunches.get(0);
        assertTrue(near(launch.targetCenter, DrawnTable.BALLS[0][0], DrawnTable.BALLS[0][1]));
        assertEquals(ghost[2], launch.direction.x, 0.03f);
        assertTrue(result.shotGeometryReady);
        assertTrue(detector.isReady());
    }

    @Test
    public void closingTheModelWaitsForTheRunningInference() throws Exception {
        // The holder's model, taken so the main thread can close it while the worker is inside
        // detect.
        OnnxBallDetector model = detector.holder.detector;
        CapturedFrame frame = new DrawnTable().table(true).frame(1, EmptyList.INSTANCE);
        DetectionResult[] result = new DetectionResult[1];
        Thread worker = new Thread(() -> result[0] = detector.detect(frame));
        worker.start();
        // Spins until the model has a session, so close is called after the worker has reached the
        // model and not before.
        while (model.session == null) {
            Thread.sleep(1);
        }
        model.close();
        worker.join();

        // Closing mid-inference must not spoil the run already going: the worker still returns all
        // five physical balls.
        assertEquals(5, physical(result[0]).size());
    }

    @Test
    public void leavesTheAppsOwnDrawnGhostBallOutOfTheObjectBalls() {
        // Adds a ball at (560, 520) in the colour that the record below also carries.
        DrawnTable drawn = new DrawnTable().table(true).ball(560, 520, Color.rgb(120, 200, 255));
        // The record gives the position divided by the frame width and height and the radius
        // divided by the height, which is how the detector can match the drawn ball to it.
        OverlayVisualKey record = new OverlayVisualKey(560f / DrawnTable.W, 520f / DrawnTable.H, 560f / DrawnTable.W, 520f / DrawnTable.H,
                DrawnTable.R / DrawnTable.H, Color.rgb(120, 200, 255), 1f, DrawnTable.R / DrawnTable.H, false);
        DetectionResult result = detector.detect(drawn.frame(1, Collections.singletonList(record)));

        assertTrue(((List<DetectionProvenance>) result.detectionProvenance).stream().anyMatch(p -> p.role == BallSource.APP_RENDERED_GHOST));
        assertFalse(((List<DetectedBall>) result.objectBalls).stream().anyMatch(ball -> near(ball.center, 560, 520)));
        assertEquals(5, physical(result).size());
    }

    @Test
    public void objectSceneIsConfirmedHeldAndRenewedOverFrames() {
        // A scene seen once is still being acquired. Seeing the same scene in the next frame
        // confirms it and keeps the same generation.
        DetectionResult first = detector.detect(new DrawnTable().table(true).frame(1, EmptyList.INSTANCE));
        assertTrue(first.objectSceneAcquiring);
        assertFalse(first.objectSceneReady);

        DetectionResult second = detector.detect(new DrawnTable().table(true).frame(2, EmptyList.INSTANCE));
        assertTrue(second.objectSceneReady);
        assertEquals(first.objectSceneGeneration, second.objectSceneGeneration);
        assertEquals(2, second.objectSceneCaptureFrameId);
        // A fresh store accepts the confirmed result.
        assertTrue(new TableSnapshotStore().tryPublish(second));

        // No cue ball in view: the confirmed scene is held.
        DetectionResult third = detector.detect(new DrawnTable().table(false).frame(3, EmptyList.INSTANCE));
        assertFalse(third.objectSceneObservedThisFrame);
        assertTrue(third.objectSceneReady);
        assertEquals(2, third.objectSceneCaptureFrameId);
        assertEquals(5, third.objectBalls.size());

        // An extra ball at (300, 520) changes the scene. The generation goes up by one and the
        // scene is acquired again from frame 4.
        DetectionResult moved = detector.detect(new DrawnTable().table(true).ball(300, 520, Color.rgb(230, 120, 20)).frame(4, EmptyList.INSTANCE));
        assertEquals(second.objectSceneGeneration + 1, moved.objectSceneGeneration);
        assertTrue(moved.objectSceneAcquiring);
        assertEquals(4, moved.objectSceneCaptureFrameId);
    }

    /**
     * objectBalls is read as raw objects, hence the casts; only PHYSICAL_BALL entries are kept.
     */
    static List<DetectedBall> physical(DetectionResult result) {
        List<DetectedBall> balls = new ArrayList<>();
        for (Object o : result.objectBalls) {
            if (((DetectedBall) o).provenance.role == BallSource.PHYSICAL_BALL) balls.add((DetectedBall) o);
        }
        return balls;
    }

    /**
     * A null point never matches. The distance check is Euclidean, so an offset of (3, 0) passes
     * and (3, 1), about 3.16, fails.
     */
    static boolean near(PointF p, float x, float y) {
        return p != null && Math.hypot(p.x - x, p.y - y) <= 3;
    }

    /**
     * Each edge of the rectangle may differ by up to 2 px.
     */
    static void assertRect(RectF expected, RectF actual) {
        assertNotNull(actual);
        assertEquals(expected.left, actual.left, 2);
        assertEquals(expected.top, actual.top, 2);
        assertEquals(expected.right, actual.right, 2);
        assertEquals(expected.bottom, actual.bottom, 2);
    }
}
