/*
 * Draws a table with four coloured balls, the cue ball and its aim line, fits the cloth colour
 * from a ClothMap with no felt model, then seeds a second ClothMap with that fit and checks which
 * pixels it counts as cloth.
 */
package app.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import capture.CapturedFrame;
import kotlin.collections.EmptyList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClothMapTest {
    @Test
    public void clothColourIsFittedPastTheBallsAndCarriedToTheNextFrame() {
        CapturedFrame f = new DrawnTable().table(true).frame(1, EmptyList.INSTANCE);
        ClothMap image = image(f, null);

        FeltModel felt = image.fitClothColor(DrawnTable.CLOTH);

        assertEquals(Color.red(DrawnTable.CLOTH_RGB), felt.red, 2f);
        assertEquals(Color.green(DrawnTable.CLOTH_RGB), felt.green, 2f);
        assertEquals(Color.blue(DrawnTable.CLOTH_RGB), felt.blue, 2f);
        ClothMap next = image(f, felt);
        assertTrue(next.isCloth(300, 300));
        assertFalse(next.isCloth((int) DrawnTable.BALLS[0][0], (int) DrawnTable.BALLS[0][1]));
        // x 170 is on the rail, which spans 45 px (420 × 45/420) left of the cloth edge at x 195.
        assertFalse(next.isCloth(170, 300));
    }

    /**
     * felt is null for the fitting map and the fitted model for the checked one.
     */
    private static ClothMap image(CapturedFrame f, FeltModel felt) {
        return new ClothMap(f.buffer, f.width, f.height, f.rowStride, f.pixelStride, felt,
                new ArcIndex(f.width, f.height, EmptyList.INSTANCE), null, null, null, null, null, 0xF80);
    }
}
