/*
 * Fills a model output by hand and checks that decoding maps boxes from the 640x360 letterboxed
 * input back to 1280x720 screen pixels, drops low scores and suppresses overlaps.
 */
package app.detect;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DetectionUtilsTest {
    /**
     * Channel-major output: 5 channels (cx, cy, w, h, score) for each of 8400 anchors, so 5 × 8400
     * = 42000.
     */
    private final float[] output = new float[42000];

    private void box(int anchor, float cx, float cy, float size, float score) {
        float[] values = {cx, cy, size, size, score};
        for (int c = 0; c < 5; c++) output[c * 8400 + anchor] = values[c];
    }

    @Test
    public void decodingUndoesTheLetterboxDropsWeakBoxesAndSuppressesOverlaps() {
        // 1280x720 shown at 640x360 with 140 rows of padding above.
        Letterbox letterbox = new Letterbox(1280, 720, 640, 360, 0, 140);
        box(0, 320, 320, 20, 0.9f);
        box(1, 321, 320, 20, 0.8f);   // IoU 0.9 with the first: suppressed
        box(2, 100, 200, 20, 0.1f);   // under the 0.15 floor
        box(3, 500, 400, 10, 0.5f);

        DecodedFrame decoded = DetectionUtils.decodeDetections(output, letterbox, new TensorContract());

        assertEquals(2, decoded.detections.size());
        YoloBallDetection first = decoded.detections.get(0);
        // Undoing the letterbox: x = 320 × 1280/640 = 640, y = (320 − 140) × 2 = 360, width 20 × 2
        // = 40.
        assertEquals(640, first.centerX, 0.01f);
        assertEquals(360, first.centerY, 0.01f);
        assertEquals(40, first.width, 0.01f);
        assertEquals(0.9f, first.confidence, 0f);
        YoloBallDetection second = decoded.detections.get(1);
        // Likewise (500 × 2, (400 − 140) × 2) = (1000, 520).
        assertEquals(1000, second.centerX, 0.01f);
        assertEquals(520, second.centerY, 0.01f);
        assertEquals(3, decoded.stats.aboveConfidenceFloor);
    }
}
