/*
 * Draws a marker at the centre of its own bounds, either as a filled disc with a halo and a
 * centred label, or with ringOnly set as four tick marks with the label above them. Every size is
 * in density-independent units scaled by the display density. Calling setRingOnly switches the
 * mode and asks for a redraw.
 */
package overlay.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.ralriria.balltrajectoryoverlay.overlay.OverlayService;

import kotlin.jvm.internal.Intrinsics;

public final class CueAimView extends View {

    /**
     * Text drawn in both modes, centred on the marker or above the ticks.
     */
    public final String label;
    public boolean ringOnly;
    public final float density;

    public final Paint fillPaint;
    public final Paint outlinePaint;
    public final Paint haloPaint;
    public final Paint textPaint;
    public final Paint ringPaint;
    public final Paint ringLabelPaint;

    /**
     * The given colour is used for the disc fill, the tick strokes and the tick label; darkText
     * picks dark or white text for readability on that fill.
     */
    public CueAimView(OverlayService context, String label, int color, boolean darkText) {
        super(context);
        this.label = label;
        float density = getResources().getDisplayMetrics().density;
        this.density = density;

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(color);
        fill.setStyle(Paint.Style.FILL);
        this.fillPaint = fill;

        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setColor(color);
        ring.setStrokeWidth(3.0f * density);
        ring.setStyle(Paint.Style.STROKE);
        this.ringPaint = ring;

        Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A fixed dark outline, separate from the passed colour, is drawn around the filled disc.
        outline.setColor(Color.argb(235, 15, 28, 42));
        outline.setStrokeWidth(2.0f * density);
        outline.setStyle(Paint.Style.STROKE);
        this.outlinePaint = outline;

        Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A mostly transparent white wash drawn behind the disc.
        halo.setColor(Color.argb(60, 255, 255, 255));
        halo.setStyle(Paint.Style.FILL);
        this.haloPaint = halo;

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(11.0f * density);
        text.setColor(darkText ? Color.rgb(15, 28, 42) : Color.WHITE);
        this.textPaint = text;

        Paint ringText = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringText.setTextAlign(Paint.Align.CENTER);
        ringText.setTextSize(9.0f * density);
        ringText.setColor(color);
        ringText.setStyle(Paint.Style.FILL);
        this.ringLabelPaint = ringText;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        // Everything is placed around the view centre, so the view's size and position decide
        // where the marker appears.
        float cx = getWidth() / 2.0f;
        float cy = getHeight() / 2.0f;
        float density = this.density;
        if (this.ringOnly) {
            // Four short ticks around the center instead of a filled marker.
            float gap = 7.0f * density;
            // Ticks sit 25 dp from the centre and run 14 dp long, from minus gap to plus gap.
            float tick = 25.0f * density;
            canvas.drawLine(cx - gap, cy - tick, cx + gap, cy - tick, this.ringPaint);
            canvas.drawLine(cx - gap, tick + cy, cx + gap, tick + cy, this.ringPaint);
            canvas.drawLine(cx - tick, cy - gap, cx - tick, cy + gap, this.ringPaint);
            canvas.drawLine(cx + tick, cy - gap, cx + tick, cy + gap, this.ringPaint);
            // The label baseline sits 4 dp above the top tick.
            canvas.drawText(this.label, cx, (cy - tick) - (4.0f * density), this.ringLabelPaint);
            return;
        }
        float radius = 14.0f * density;
        // The 22 dp halo is drawn first so the 14 dp disc and its outline cover its middle.
        canvas.drawCircle(cx, cy, 22.0f * density, this.haloPaint);
        canvas.drawCircle(cx, cy, radius, this.fillPaint);
        canvas.drawCircle(cx, cy, radius, this.outlinePaint);
        // Since ascent is negative, this puts the baseline so the text's midpoint lands on cy; for
        // example ascent -10 and descent 3 put the baseline at cy + 3.5.
        float textY = cy - ((this.textPaint.descent() + this.textPaint.ascent()) / 2.0f);
        canvas.drawText(this.label, cx, textY, this.textPaint);
    }

    public final void setRingOnly(boolean ringOnly) {
        this.ringOnly = ringOnly;
        // invalidate schedules onDraw, so the new mode shows on the next frame without any other
        // call.
        invalidate();
    }
}
