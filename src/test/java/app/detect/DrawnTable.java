package app.detect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import capture.CapturedFrame;
import kotlin.collections.EmptyList;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A game frame drawn for the tests: 1280x720, rails, cloth, six pockets, balls of the planner's size, aim line,
 * ghost ball, power meter. The static layout is stubs/screen-table.png's; other cloths draw other tables.
 */
public final class DrawnTable {
    public static final int W = 1280, H = 720;
    static final RectF RAIL = new RectF(150, 130, 1130, 640);
    public static final RectF CLOTH = new RectF(195, 175, 1085, 595);
    public static final float R = CLOTH.height() * TableDetector.BALL_RADIUS_PER_CLOTH_HEIGHT;
    static final int CLOTH_RGB = Color.rgb(30, 120, 60);
    public static final float[] CUE = {400, 385};
    // Red, yellow, blue, black; the cue ball aims at the red one.
    public static final float[][] BALLS = {{800, 300}, {900, 480}, {700, 470}, {560, 250}};
    public static final int[] COLORS = {Color.rgb(200, 30, 30), Color.rgb(230, 200, 30), Color.rgb(30, 60, 200), Color.rgb(20, 20, 20)};

    public final Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(bitmap);
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF cloth;
    public final float r;
    final int clothRgb;

    public DrawnTable() {
        this(CLOTH);
    }

    public DrawnTable(RectF cloth) {
        this(cloth, CLOTH_RGB);
    }

    public DrawnTable(RectF cloth, int clothRgb) {
        this.cloth = cloth;
        this.clothRgb = clothRgb;
        r = cloth.height() * TableDetector.BALL_RADIUS_PER_CLOTH_HEIGHT;
    }

    /** The ghost ball's centre, touching target on the cue ball's side, and the aim's direction. */
    public static float[] ghost(float[] cue, float[] target, float r) {
        float dx = target[0] - cue[0], dy = target[1] - cue[1], d = (float) Math.hypot(dx, dy);
        return new float[]{target[0] - 2 * r * dx / d, target[1] - 2 * r * dy / d, dx / d, dy / d};
    }

    static float[] ghost() {
        return ghost(CUE, BALLS[0], R);
    }

    public DrawnTable table(boolean withCue) {
        table();
        for (int i = 0; i < BALLS.length; i++) {
            ball(BALLS[i][0], BALLS[i][1], COLORS[i]);
        }
        return withCue ? aim(CUE, BALLS[0]) : this;
    }

    /** The table without balls: rails a cloth's tenth of its height wide, cloth, six pockets. */
    public DrawnTable table() {
        canvas.drawColor(Color.rgb(30, 30, 40));
        fill(Color.rgb(110, 62, 25));
        float rail = cloth.height() * 45 / 420;
        canvas.drawRect(cloth.left - rail, cloth.top - rail, cloth.right + rail, cloth.bottom + rail, paint);
        fill(clothRgb);
        canvas.drawRect(cloth, paint);
        fill(Color.BLACK);
        for (float x : new float[]{cloth.left, cloth.centerX(), cloth.right}) {
            canvas.drawCircle(x, cloth.top, 2 * r, paint);
            canvas.drawCircle(x, cloth.bottom, 2 * r, paint);
        }
        return this;
    }

    /** The cue ball at cue, the game's aim line to its ghost ball ring at target, and target's line after contact. */
    public DrawnTable aim(float[] cue, float[] target) {
        return aim(cue, ghost(cue, target, r), target);
    }

    /** The same with the ghost ball at ghost: a cut, target's line then leaving along the line of centres. */
    public DrawnTable aim(float[] cue, float[] ghost, float[] target) {
        ball(cue[0], cue[1], Color.rgb(245, 245, 245));
        float[] u = unit(cue, ghost), n = unit(ghost, target);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        canvas.drawLine(cue[0] + r * u[0], cue[1] + r * u[1], ghost[0] - r * u[0], ghost[1] - r * u[1], paint);
        canvas.drawCircle(ghost[0], ghost[1], r - 1, paint);
        canvas.drawLine(target[0] + r * n[0], target[1] + r * n[1], target[0] + 7 * r * n[0], target[1] + 7 * r * n[1], paint);
        return this;
    }

    private static float[] unit(float[] from, float[] to) {
        float dx = to[0] - from[0], dy = to[1] - from[1], d = (float) Math.hypot(dx, dy);
        return new float[]{dx / d, dy / d};
    }

    public DrawnTable ball(float x, float y, int color) {
        fill(color);
        canvas.drawCircle(x, y, r, paint);
        return this;
    }

    /**
     * The game's power meter pulled: an orange bar left of a cloth at (400, 150, 1200, 550), its white marker at
     * markerY; its axis is x 229 and its travel runs from y 209.3 to 478.7.
     */
    public DrawnTable meter(float markerY) {
        fill(Color.rgb(255, 140, 0));
        canvas.drawRect(215, 190, 250, 500, paint);
        fill(Color.WHITE);
        canvas.drawRect(224, markerY - 3, 235, markerY + 3, paint);
        return this;
    }

    void fill(int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    CapturedFrame frame(long sequence, List<?> drawRecords) {
        // RGBA bytes, as the screen capture's ImageReader gives them.
        int[] pixels = new int[W * H];
        bitmap.getPixels(pixels, 0, W, 0, 0, W, H);
        ByteBuffer buffer = ByteBuffer.allocateDirect(W * H * 4);
        for (int p : pixels) {
            buffer.putInt(p << 8 | p >>> 24);
        }
        buffer.rewind();
        return new CapturedFrame(1, sequence, sequence * 33, W, H, W * 4, 4, buffer, EmptyList.INSTANCE, EmptyList.INSTANCE,
                EmptyList.INSTANCE, drawRecords, 0L, false, null, null);
    }
}
