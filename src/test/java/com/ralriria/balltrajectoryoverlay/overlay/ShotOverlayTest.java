package com.ralriria.balltrajectoryoverlay.overlay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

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
    private final OverlayService service = OverlaySessionTest.start(new File("stubs/screen-table.png"));

    /** Two frames: the second confirms the scene. */
    private void scene() {
        OverlaySessionTest.frame(service, 40);
        OverlaySessionTest.frame(service, 300);
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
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
        return (ObjectBallPathRender) service.trajectoryView.paths.get(0);
    }

    @Test
    public void drawnSceneGivesThePredictedShotOnTheOverlay() {
        scene();
        // The cue ball runs to the ghost ball, where the game draws its ring beside the red ball.
        List<?> cuePath = service.trajectoryView.segments;
        assertEquals(PathSegmentType.BALL, segment(cuePath, 0).event);
        assertTrue(OverlaySessionTest.near(segment(cuePath, 0).start, OverlaySessionTest.CUE.x, OverlaySessionTest.CUE.y));
        assertTrue(String.valueOf(segment(cuePath, 0).end), OverlaySessionTest.near(segment(cuePath, 0).end, 778.5f, 304.7f));
        assertEquals(segment(cuePath, 0).end, service.trajectoryView.hitPoint);
        // The red ball goes on from where it lies, in its own colour, off the right rail.
        ObjectBallPathRender red = redPath();
        assertTrue(OverlaySessionTest.near(segment(red.segments, 0).start, 800, 300));
        assertEquals(PathSegmentType.CUSHION, segment(red.segments, 1).event);
        assertEquals(1074, segment(red.segments, 1).end.x, 3);
        assertTrue(Color.red(red.color) > 150 && Color.green(red.color) < 80);
        service.stopService();
    }

    @Test
    public void draggingTheAimHandleAimsTheShotAnew() {
        scene();
        service.enableAutoMode();
        assertFalse(service.autoCueEnabled);
        assertEquals(View.VISIBLE, service.aimHandle.getVisibility());
        // Manual aim: the handles start at the detected cue ball and aim; dragged, the aim handle cuts the red ball
        // into the top right pocket.
        float x = service.aimHandleLayoutParams.x, y = service.aimHandleLayoutParams.y;
        PointF before = segment(service.trajectoryView.segments, 0).end;
        touch(service.aimHandle, MotionEvent.ACTION_DOWN, 10, 10);
        touch(service.aimHandle, MotionEvent.ACTION_MOVE, 10 + 777 - x - 32, 10 + 309 - y - 32);
        touch(service.aimHandle, MotionEvent.ACTION_UP, 10 + 777 - x - 32, 10 + 309 - y - 32);
        assertEquals(777 - 32, service.aimHandleLayoutParams.x);
        assertEquals(309 - 32, service.aimHandleLayoutParams.y);
        assertNotEquals(before, segment(service.trajectoryView.segments, 0).end);
        assertTrue(String.valueOf(redPath().pocket), OverlaySessionTest.near(redPath().pocket, 1085, 175));
        assertTrue(service.trajectoryView.aiming);
        assertTrue(OverlaySessionTest.near(service.trajectoryView.touchPoint, 777, 309));
        service.stopService();
    }

    /** Taps the collapsed panel open; its buttons then lie at x 63, 124, 185, 246, 307 and 368 (400x40 px). */
    private View expandPanel() {
        tap(service.controlPanel, 20, 20);
        assertTrue(service.expanded && service.controlPanel.expanded);
        assertEquals(400, service.controlPanel.getWidth());
        return service.controlPanel;
    }

    private String notificationText() {
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(8101).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void panelButtonsShowDetectionsCycleCuePowerSwitchAutoAndReset() {
        scene();
        View panel = expandPanel();
        tap(panel, 124, 20);
        assertTrue(service.diagnosticsVisible && service.trajectoryView.diagnosticsVisible);
        tap(panel, 246, 20);
        assertEquals("LEVEL_0", service.lanbeVexProfile.levelKey());
        assertEquals("Cue L0", service.controlPanel.lanbeVexLabel);
        assertEquals("LEVEL_0", service.getSharedPreferences("ball_trajectory_overlay", Context.MODE_PRIVATE)
                .getString("cue_power_validation_level", null));
        assertTrue(notificationText(), notificationText().endsWith("Cue L0"));
        tap(panel, 63, 20);
        assertFalse(service.autoCueEnabled);
        assertEquals(View.VISIBLE, service.cueHandle.getVisibility());
        tap(panel, 63, 20);
        assertTrue(service.autoCueEnabled);
        // Reset with a table keeps the table and drops the shot's state; without one it clears the scene too.
        tap(panel, 185, 20);
        assertNotNull(service.tableRect);
        assertFalse(service.sceneReady);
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
        tap(panel, 307, 20);
        assertFalse(service.visionSession.enabled);
        assertTrue(service.trajectoryView.segments.isEmpty() && service.trajectoryView.balls.isEmpty());
        assertEquals("التحليل متوقف · تلقائي · Cue 800", notificationText());
        OverlaySessionTest.frame(service, 300);
        assertNull(service.tableRect);
        tap(panel, 307, 20);
        assertTrue(service.visionSession.enabled);
        scene();
        assertFalse(service.trajectoryView.segments.isEmpty());
        assertTrue(notificationText(), notificationText().startsWith("يعرض مسار الضربة"));
        service.stopService();
    }

    @Test
    public void closeStopsTheServiceAndSendsServiceStoppedOnce() {
        View panel = expandPanel();
        tap(panel, 368, 20);
        service.stopService();
        service.onDestroy();
        assertTrue(service.stopped);
        assertNull(service.visionSession);
        assertFalse(service.trajectoryView.isAttachedToWindow() || service.controlPanel.isAttachedToWindow());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        long sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> OverlayService.ACTION_SERVICE_STOPPED.equals(intent.getAction())).count();
        assertEquals(1, sent);
    }
}
