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

/** A game frame drawn for the tests: 1280x720, rails, cloth, six pockets, balls, aim line, ghost ball. */
final class DrawnTable {
    static final int W = 1280, H = 720;
    static final RectF RAIL = new RectF(150, 130, 1130, 640);
    static final RectF CLOTH = new RectF(195, 175, 1085, 595);
    static final float R = 11f;
    static final int CLOTH_RGB = Color.rgb(30, 120, 60);
    static final float[] CUE = {400, 385};
    // Red, yellow, blue, black; the cue ball aims at the red one.
    static final float[][] BALLS = {{800, 300}, {900, 480}, {700, 470}, {560, 250}};
    static final int[] COLORS = {Color.rgb(200, 30, 30), Color.rgb(230, 200, 30), Color.rgb(30, 60, 200), Color.rgb(20, 20, 20)};

    final Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(bitmap);
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** The ghost ball's centre: touching the red ball on the cue ball's side. */
    static float[] ghost() {
        float dx = BALLS[0][0] - CUE[0], dy = BALLS[0][1] - CUE[1], d = (float) Math.hypot(dx, dy);
        return new float[]{BALLS[0][0] - 2 * R * dx / d, BALLS[0][1] - 2 * R * dy / d, dx / d, dy / d};
    }

    DrawnTable table(boolean withCue) {
        canvas.drawColor(Color.rgb(30, 30, 40));
        fill(Color.rgb(110, 62, 25));
        canvas.drawRect(RAIL, paint);
        fill(CLOTH_RGB);
        canvas.drawRect(CLOTH, paint);
        fill(Color.BLACK);
        for (float x : new float[]{CLOTH.left, CLOTH.centerX(), CLOTH.right}) {
            canvas.drawCircle(x, CLOTH.top, 2 * R, paint);
            canvas.drawCircle(x, CLOTH.bottom, 2 * R, paint);
        }
        for (int i = 0; i < BALLS.length; i++) {
            ball(BALLS[i][0], BALLS[i][1], COLORS[i]);
        }
        if (withCue) {
            ball(CUE[0], CUE[1], Color.rgb(245, 245, 245));
            float[] g = ghost();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(Color.WHITE);
            canvas.drawLine(CUE[0] + R * g[2], CUE[1] + R * g[3], g[0] - R * g[2], g[1] - R * g[3], paint);
            canvas.drawCircle(g[0], g[1], R - 1, paint);
            // The game's line for the red ball's way after contact.
            canvas.drawLine(BALLS[0][0] + R * g[2], BALLS[0][1] + R * g[3], BALLS[0][0] + 7 * R * g[2], BALLS[0][1] + 7 * R * g[3], paint);
        }
        return this;
    }

    DrawnTable ball(float x, float y, int color) {
        fill(color);
        canvas.drawCircle(x, y, R, paint);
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
