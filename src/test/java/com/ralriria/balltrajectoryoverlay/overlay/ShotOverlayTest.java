/*
 * Checks the predicted shot and the panel controls on a running overlay session. Each test shows
 * the picture or DrawnTable drawings through ScreenCapture and feeds frames at set clock steps. A
 * fresh service is started for each test by the field initializer, and scene() gives it the two
 * frames that confirm a layout. Assertions read the cue path segments, object-ball paths, handles,
 * panel state and foreground notification straight from the service. Touches are dispatched as
 * MotionEvents with the main looper idled after each, and panel buttons are hit by their x
 * position on the expanded 400x40 panel.
 */
package com.ralriria.balltrajectoryoverlay.overlay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import app.detect.DetectedBall;
import app.detect.DrawnTable;
import app.detect.ShotPhase;
import billiards.physics.PathSegmentType;
import overlay.view.CuePathRenderSegment;
import overlay.view.ObjectBallPathRender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import standin.ScreenCapture;

/** The predicted shot and the overlay's controls, on the stand-in screen showing stubs/screen-table.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi",
        shadows = {ScreenCapture.ProjectionManager.class, ScreenCapture.Projection.class, ScreenCapture.Reader.class})
public class ShotOverlayTest {
    // JUnit builds a new instance for each test method, so every test gets its own started service
    // and session.
    private final OverlayService service = OverlaySessionTest.start(new File("stubs/screen-table.png"));

    /** Two frames: the second confirms the scene. */
    private void scene() {
        // 40 ms then 300 ms, the same two steps OverlaySessionTest uses to confirm a layout.
        OverlaySessionTest.frame(service, 40);
        OverlaySessionTest.frame(service, 300);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and position vary
        // between calls.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycled after dispatch; idling then runs anything the view posted while handling it.
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    private static CuePathRenderSegment segment(List<?> segments, int index) {
        return (CuePathRenderSegment) segments.get(index);
    }

    private ObjectBallPathRender redPath() {
        // The first object-ball path; assertShotAt expects it to start at the target ball.
        return (ObjectBallPathRender) service.trajectoryView.paths.get(0);
    }

    @Test
    public void drawnSceneGivesThePredictedShotOnTheOverlay() {
        scene();
        // The cue ball runs to the ghost ball, where the game draws its ring beside the red ball.
        List<?> cuePath = service.trajectoryView.segments;
        assertEquals(PathSegmentType.BALL, segment(cuePath, 0).event);
        assertTrue(OverlaySessionTest.near(segment(cuePath, 0).start, OverlaySessionTest.CUE.x, OverlaySessionTest.CUE.y));
        // 775.4,305.2 lies about 25 px from the red ball at 800,300, back along the line from the
        // cue ball at 400,385 (direction 400,-85), which is where the ghost ball touches red.
        assertTrue(String.valueOf(segment(cuePath, 0).end), OverlaySessionTest.near(segment(cuePath, 0).end, 775.4f, 305.2f));
        // The hit point must be the same point the first cue segment ends at.
        assertEquals(segment(cuePath, 0).end, service.trajectoryView.hitPoint);
        // The red ball goes on from where it lies, in its own colour, off the right rail.
        ObjectBallPathRender red = redPath();
        assertTrue(OverlaySessionTest.near(segment(red.segments, 0).start, 800, 300));
        assertEquals(PathSegmentType.CUSHION, segment(red.segments, 1).event);
        // x 1074 is about a ball radius inside the cloth's right edge at 1085, within 3 px.
        assertEquals(1074, segment(red.segments, 1).end.x, 3);
        // A red colour is required: red channel over 150, green under 80.
        assertTrue(Color.red(red.color) > 150 && Color.green(red.color) < 80);
        service.stopService();
    }

    /** The cue ball's first segment ends at the ghost ball touching target, and target's path starts where it lies. */
    private void assertShotAt(float[] cue, float[] target, float r) {
        List<?> cuePath = service.trajectoryView.segments;
        // The expected end of the cue ball's first segment comes from DrawnTable.ghost for ball
        // radius r.
        float[] ghost = DrawnTable.ghost(cue, target, r);
        assertEquals(PathSegmentType.BALL, segment(cuePath, 0).event);
        assertTrue(String.valueOf(segment(cuePath, 0).start), OverlaySessionTest.near(segment(cuePath, 0).start, cue[0], cue[1]));
        assertTrue(String.valueOf(segment(cuePath, 0).end), OverlaySessionTest.near(segment(cuePath, 0).end, ghost[0], ghost[1]));
        assertTrue(OverlaySessionTest.near(segment(redPath().segments, 0).start, target[0], target[1]));
    }

    @Test
    public void aimTurnedOntoAnotherBallGivesItsShotWithinTwoFrames() {
        scene();
        float[] blue = DrawnTable.BALLS[2];
        // The new picture aims the cue at blue instead of the first ball, and only 80 ms pass over
        // the two frames that follow.
        ScreenCapture.show(new DrawnTable().table(false).aim(DrawnTable.CUE, blue).bitmap);
        OverlaySessionTest.frame(service, 40);
        OverlaySessionTest.frame(service, 40);
        assertShotAt(DrawnTable.CUE, blue, DrawnTable.R);
        service.stopService();
    }

    /** Power meter pulled, then let go; the balls come to rest elsewhere and the game shows the aim again. */
    @Test
    public void shotThenBallsAtRestElsewhereGiveTheNewLayoutsShot() {
        // A table with its own cloth rectangle, a blue ball, a red target and an aim line from the
        // cue to red.
        DrawnTable before = new DrawnTable(new RectF(400, 150, 1200, 550)).table();
        float[] cue = {600, 400}, red = {900, 300};
        before.ball(750, 250, Color.rgb(30, 60, 200)).ball(red[0], red[1], Color.rgb(200, 30, 30)).aim(cue, red);
        ScreenCapture.show(before.bitmap);
        scene();
        assertShotAt(cue, red, before.r);
        // Copied before the meter is drawn, so the plain aiming picture can be shown again after
        // the meter frame.
        Bitmap aiming = before.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        ScreenCapture.show(before.meter(300).bitmap);
        OverlaySessionTest.frame(service, 40);
        // The meter drawn at 300 must mark the power as active.
        assertTrue(service.powerActive);
        // The meter disappears, as when it is let go.
        ScreenCapture.show(aiming);
        OverlaySessionTest.frame(service, 40);
        // While the cue ball is out of sight the shot goes on; once it shows again, the next frames are detected.
        ScreenCapture.show(new DrawnTable(before.cloth).table().ball(750, 250, Color.rgb(30, 60, 200)).bitmap);
        OverlaySessionTest.frame(service, 40);
        // Only the blue ball is drawn in this frame, and the lock must be waiting for the game's
        // guide to return.
        assertEquals(ShotPhase.WAIT_GUIDE_RETURN, service.visionSession.lockState.phase);

        DrawnTable after = new DrawnTable(before.cloth).table();
        float[] cueAfter = {880, 330}, redAfter = {1100, 480};
        after.ball(750, 250, Color.rgb(30, 60, 200)).ball(redAfter[0], redAfter[1], Color.rgb(200, 30, 30)).aim(cueAfter, redAfter);
        ScreenCapture.show(after.bitmap);
        // Three frames, 40 then 300 and 300 ms, let the new layout be detected and confirmed
        // before the shot is checked.
        OverlaySessionTest.frame(service, 40);
        OverlaySessionTest.frame(service, 300);
        OverlaySessionTest.frame(service, 300);
        assertShotAt(cueAfter, redAfter, after.r);
        service.stopService();
    }

    @Test
    public void screenWithoutTheTableClearsTheOverlayUntilTheTableShowsAgain() {
        scene();
        // A screen of the same size in one flat colour, with no table on it.
        Bitmap menu = Bitmap.createBitmap(DrawnTable.W, DrawnTable.H, Bitmap.Config.ARGB_8888);
        menu.eraseColor(Color.rgb(30, 30, 40));
        ScreenCapture.show(menu);
        OverlaySessionTest.frame(service, 40);
        OverlaySessionTest.frame(service, 300);
        // After two frames without a table, the table rectangle is dropped and both cue segments
        // and rings are cleared.
        assertNull(service.tableRect);
        assertTrue(service.trajectoryView.segments.isEmpty() && service.trajectoryView.balls.isEmpty());
        assertTrue(notificationText(), notificationText().startsWith("يبحث عن الطاولة"));

        ScreenCapture.show(new File("stubs/screen-table.png"));
        OverlaySessionTest.frame(service, 300);
        OverlaySessionTest.frame(service, 300);
        // The shot at DrawnTable.CUE and BALLS[0] returns once the picture shows again.
        assertShotAt(DrawnTable.CUE, DrawnTable.BALLS[0], DrawnTable.R);
        service.stopService();
    }

    /** The display mirrors the overlay into the frames; the aim thread and the reset's detections see the game under it. */
    @Test
    public void overlayInTheFramesLeavesTheDetectedSceneAsItWas() {
        scene();
        // The balls, aim point and ghost of the confirmed scene are recorded before the reset.
        List<DetectedBall> balls = service.findPhysicalBallsForFrame();
        PointF aim = service.aimPoint;
        PointF ghost = service.trajectoryView.hitPoint;
        // One more frame, now carrying the drawn overlay, must still give the same shot.
        OverlaySessionTest.frame(service, 40);
        assertShotAt(DrawnTable.CUE, DrawnTable.BALLS[0], DrawnTable.R);
        // Button 185 resets, and sceneReady drops at once.
        tap(expandPanel(), 185, 20);
        assertFalse(service.sceneReady);
        OverlaySessionTest.frame(service, 300);
        OverlaySessionTest.frame(service, 300);

        assertTrue(service.sceneReady);
        // Same ball count, and each earlier ball within 1.5 px of a new one.
        assertEquals(balls.size(), service.findPhysicalBallsForFrame().size());
        for (DetectedBall ball : balls) {
            assertTrue(ball.center.toString(), service.findPhysicalBallsForFrame().stream()
                    .anyMatch(b -> Math.hypot(b.center.x - ball.center.x, b.center.y - ball.center.y) < 1.5));
        }
        assertTrue(String.valueOf(service.aimPoint), Math.hypot(service.aimPoint.x - aim.x, service.aimPoint.y - aim.y) < 2);
        assertShotAt(DrawnTable.CUE, DrawnTable.BALLS[0], DrawnTable.R);
        // The ghost point must return to within 1 px on each axis.
        assertEquals(ghost.x, service.trajectoryView.hitPoint.x, 1);
        assertEquals(ghost.y, service.trajectoryView.hitPoint.y, 1);
        service.stopService();
    }

    /**
     * A still screen whose game aim line lies under the overlay's cue path: the overlay redraws its shot a pixel or
     * two apart, so the frames carry the current strokes and retired ones along that line; the yellow ball's cut
     * into the bottom right pocket stays on every frame.
     */
    @Test
    public void stillScreenKeepsItsShotOverTheOverlaysRedraws() {
        // A blue cloth from 360,230 to 1080,590 with four coloured balls.
        DrawnTable blue = new DrawnTable(new RectF(360, 230, 1080, 590), Color.rgb(30, 80, 170)).table();
        blue.ball(620, 330, Color.rgb(40, 170, 60)).ball(700, 290, Color.rgb(120, 40, 150))
                .ball(900, 300, Color.rgb(200, 30, 30)).ball(900, 540, Color.rgb(20, 20, 20));
        float[] yellow = {780, 420};
        // The launch toward the bottom right corner is atan2(170, 300), about 29.5 degrees.
        double launch = Math.atan2(590 - yellow[1], 1080 - yellow[0]);
        // The ghost sits 2r back from yellow along the launch line, where the cue ball must touch
        // it to send it that way.
        float[] ghost = {yellow[0] - 2 * blue.r * (float) Math.cos(launch), yellow[1] - 2 * blue.r * (float) Math.sin(launch)};
        // The aim is drawn from 560,500 through the ghost to the yellow ball.
        blue.ball(yellow[0], yellow[1], Color.rgb(230, 200, 30)).aim(new float[]{560, 500}, ghost, yellow);
        ScreenCapture.show(blue.bitmap);
        scene();
        // Eight frames 300 ms apart, 2.4 s in all, and every one must keep the yellow ball's cut.
        for (int i = 0; i < 8; i++) {
            OverlaySessionTest.frame(service, 300);
            // The path is chosen by its first segment starting within 4 px of yellow, not by its
            // position in the list.
            ObjectBallPathRender path = (ObjectBallPathRender) service.trajectoryView.paths.stream()
                    .filter(p -> OverlaySessionTest.near(segment(((ObjectBallPathRender) p).segments, 0).start, yellow[0], yellow[1]))
                    .findFirst().orElseThrow();
            CuePathRenderSegment first = segment(path.segments, 0);
            double angle = Math.atan2(first.end.y - first.start.y, first.end.x - first.start.x);
            // The first segment's direction must stay within 1.5 degrees of the launch, and the
            // pocket within 4 px of the corner.
            assertEquals("frame " + i, Math.toDegrees(launch), Math.toDegrees(angle), 1.5);
            assertTrue("frame " + i + ": " + path.pocket, OverlaySessionTest.near(path.pocket, 1080, 590));
        }
        service.stopService();
    }

    @Test
    public void draggingTheAimHandleAimsTheShotAnew() {
        scene();
        service.enableAutoMode();
        // These checks fix the state this call leaves: auto cue off and the aim handle shown.
        assertFalse(service.autoCueEnabled);
        assertEquals(View.VISIBLE, service.aimHandle.getVisibility());
        // Manual aim: the handles start at the detected cue ball and aim; dragged, the aim handle cuts the red ball
        // into the top right pocket.
        float x = service.aimHandleLayoutParams.x, y = service.aimHandleLayoutParams.y;
        PointF before = segment(service.trajectoryView.segments, 0).end;
        touch(service.aimHandle, MotionEvent.ACTION_DOWN, 10, 10);
        // Touch coordinates are relative to the handle, so the move adds the screen delta; for a
        // handle at x 400 the move goes to 10 + 777 - 400 - 32 = 355, a delta of 345, putting
        // params.x at 745 = 777 - 32.
        touch(service.aimHandle, MotionEvent.ACTION_MOVE, 10 + 777 - x - 32, 10 + 309 - y - 32);
        touch(service.aimHandle, MotionEvent.ACTION_UP, 10 + 777 - x - 32, 10 + 309 - y - 32);
        assertEquals(777 - 32, service.aimHandleLayoutParams.x);
        assertEquals(309 - 32, service.aimHandleLayoutParams.y);
        assertNotEquals(before, segment(service.trajectoryView.segments, 0).end);
        // 1085,175 is the top right corner of the cloth.
        assertTrue(String.valueOf(redPath().pocket), OverlaySessionTest.near(redPath().pocket, 1085, 175));
        assertTrue(service.trajectoryView.aiming);
        // The touch point is read back 32 px right of and below the handle's layout position, at
        // 777,309.
        assertTrue(OverlaySessionTest.near(service.trajectoryView.touchPoint, 777, 309));
        service.stopService();
    }

    /** Taps the collapsed panel open; its buttons then lie at x 63, 124, 185, 246, 307 and 368 (400x40 px). */
    private View expandPanel() {
        // 20,20 lies on the collapsed panel.
        tap(service.controlPanel, 20, 20);
        assertTrue(service.expanded && service.controlPanel.expanded);
        assertEquals(400, service.controlPanel.getWidth());
        return service.controlPanel;
    }

    private String notificationText() {
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        // Reads the text of foreground notification 8101.
        return shadowOf(manager).getNotification(8101).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void panelButtonsShowDetectionsCycleCuePowerSwitchAutoAndReset() {
        scene();
        View panel = expandPanel();
        // Button 124 turns the detections display on in both the service and the view.
        tap(panel, 124, 20);
        assertTrue(service.diagnosticsVisible && service.trajectoryView.diagnosticsVisible);
        // Button 246 cycles the cue power; from the starting level the next one is LEVEL_0, which
        // is saved to shared preferences and shown on the label and at the end of the
        // notification.
        tap(panel, 246, 20);
        assertEquals("LEVEL_0", service.cuePowerProfile.levelKey());
        assertEquals("Cue L0", service.controlPanel.cuePowerLabel);
        assertEquals("LEVEL_0", service.getSharedPreferences("ball_trajectory_overlay", Context.MODE_PRIVATE)
                .getString("cue_power_validation_level", null));
        assertTrue(notificationText(), notificationText().endsWith("Cue L0"));
        // Button 63 switches auto cue off and shows the cue handle; a second tap turns it back on.
        tap(panel, 63, 20);
        assertFalse(service.autoCueEnabled);
        assertEquals(View.VISIBLE, service.cueHandle.getVisibility());
        tap(panel, 63, 20);
        assertTrue(service.autoCueEnabled);
        // Reset with a table keeps the table and drops the shot's state; without one it clears the scene too.
        tap(panel, 185, 20);
        assertNotNull(service.tableRect);
        assertFalse(service.sceneReady);
        // Clearing the table by hand sends the second reset down the path with no table.
        service.tableRect = null;
        tap(panel, 185, 20);
        assertNull(service.cuePoint);
        assertTrue(service.trajectoryView.balls.isEmpty());
        service.stopService();
    }

    @Test
    public void analysisOffPausesAndClearsThenOnResumes() {
        scene();
        View panel = expandPanel();
        // Button 307 pauses analysis; the pipeline is disabled and the overlay cleared straight
        // away.
        tap(panel, 307, 20);
        assertFalse(service.visionSession.enabled);
        assertTrue(service.trajectoryView.segments.isEmpty() && service.trajectoryView.balls.isEmpty());
        assertEquals("التحليل متوقف · تلقائي · Cue 800", notificationText());
        // A frame while paused does not bring the table back.
        OverlaySessionTest.frame(service, 300);
        assertNull(service.tableRect);
        // A second tap resumes, and scene() confirms a layout again.
        tap(panel, 307, 20);
        assertTrue(service.visionSession.enabled);
        scene();
        assertFalse(service.trajectoryView.segments.isEmpty());
        assertTrue(notificationText(), notificationText().startsWith("يعرض مسار الضربة"));
        service.stopService();
    }

    @Test
    public void closeStopsTheServiceAndSendsServiceStoppedOnce() {
        // No scene is needed before closing.
        View panel = expandPanel();
        // Button 368 closes the overlay.
        tap(panel, 368, 20);
        // stopService and onDestroy run again after the close, yet only one stopped broadcast may
        // be counted.
        service.stopService();
        service.onDestroy();
        assertTrue(service.stopped);
        assertNull(service.visionSession);
        // Both overlay windows must be detached.
        assertFalse(service.trajectoryView.isAttachedToWindow() || service.controlPanel.isAttachedToWindow());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        long sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> OverlayService.ACTION_SERVICE_STOPPED.equals(intent.getAction())).count();
        assertEquals(1, sent);
    }
}
