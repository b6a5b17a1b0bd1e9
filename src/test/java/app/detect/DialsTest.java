/*
 * Reads two on-screen dials from drawn frames: the power meter's level as the white marker's place
 * along the orange bar left of the table rectangle, and the spin selector's side and follow as the
 * red marker's offset from the grey disc's centre.
 */
package app.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.RectF;

import capture.CapturedFrame;
import kotlin.collections.EmptyList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialsTest {
    private final DrawnTable drawn = new DrawnTable();

    @Test
    public void powerMeterLevelIsTheMarkersPlaceOnTheBar() {
        RectF table = new RectF(400, 150, 1200, 550);
        drawn.canvas.drawColor(Color.rgb(20, 20, 30));
        // The marker rectangle spans y 274 to 280 around 277.
        CapturedFrame f = drawn.meter(277).frame(1, EmptyList.INSTANCE);

        PowerMeterReading reading = new DialTracker().readDial(f.buffer, f.width, f.height, f.rowStride, f.pixelStride, table);

        assertTrue(reading.controlActive);
        // The expected level is the distance from the travel's top at 209.28 over its length
        // 269.44, which ends at 478.72: 67.22 / 269.44 ≈ 0.25.
        assertEquals((276.5f - 209.28f) / 269.44f, reading.level, 0.02f);
    }

    @Test
    public void spinSelectorReadsTheRedMarkersOffsetFromTheDiscCentre() {
        drawn.canvas.drawColor(Color.rgb(20, 20, 30));
        drawn.fill(Color.rgb(225, 225, 225));
        drawn.canvas.drawCircle(1230, 56, 30, drawn.paint);
        // Reach is 0.62 of the radius: half a reach right, a third of a reach up.
        drawn.fill(Color.rgb(230, 30, 30));
        drawn.canvas.drawCircle(1230 + 9.3f, 56 - 6.2f, 5, drawn.paint);
        CapturedFrame f = drawn.frame(1, EmptyList.INSTANCE);

        SpinReading reading = new CueDetector().detect(f.buffer, f.width, f.height, f.rowStride, f.pixelStride);

        // Side is positive to the right and follow is positive upward, against screen y.
        assertEquals(0.5f, reading.side, 0.08f);
        assertEquals(0.33f, reading.follow, 0.08f);
        assertTrue(reading.confidence > 0.9f);
    }
}
