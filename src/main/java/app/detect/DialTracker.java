/*
 * Finds a column left of a table rectangle whose horizontal colour gradient stays strong down most
 * of a row band. It then scores every row along that column and turns the best row's position into
 * a 0–1 level. The column search runs only when the frame size changes or a table edge moves more
 * than 1.5 px. Its result lives in the public last* and baseOffset fields until reset() clears
 * them. The float arrays are instance state, overwritten by fillSamples and sorted by prefixMedian
 * on each call.
 */
package app.detect;

import android.graphics.RectF;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import app.galroria.BallUtilsKt;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class DialTracker {

    public final float[] profile = new float[24];
    public float[] rowScores = new float[0];
    public float[] redValues = new float[0];
    public float[] greenValues = new float[0];
    public float[] blueValues = new float[0];
    public float[] saturations = new float[0];

    public int lastWidth = -1;
    public int lastHeight = -1;
    public float lastLeft = Float.NaN;
    public float lastTop = Float.NaN;
    public float lastRight = Float.NaN;
    public float lastBottom = Float.NaN;
    public float baseOffset = Float.NaN;
    public float bestContrast;

    @Nullable
    public PowerMeterReading readDial(
            @NotNull ByteBuffer buffer,
            int width,
            int height,
            int rowStride,
            int pixelStride,
            @NotNull RectF table) {
        // pixelStride must be at least 3 because PixelBuffer reads three consecutive bytes per
        // pixel.
        if (width <= 0 || height <= 0 || rowStride <= 0 || pixelStride < 3) {
            return null;
        }

        if (table.width() < 120f || table.height() < 60f) {
            return null;
        }
        PixelBuffer pixels = new PixelBuffer(buffer, width, height, rowStride, pixelStride, 0);

        float tableHeight = table.height();
        // The row band runs from 13% below the table top to 16% above its bottom. It stays 2 px
        // inside the image, with maxY at least 8 rows below minY.
        int minY = BallUtilsKt.coerceInInt(BallUtilsKt.roundToInt(table.top + tableHeight * 0.13f), 2, height - 3);
        int maxY = BallUtilsKt.coerceInInt(BallUtilsKt.roundToInt(table.bottom - tableHeight * 0.16f), minY + 8, height - 3);
        if (Float.isFinite(baseOffset)
                && width == lastWidth && height == lastHeight
                && Math.abs(table.left - lastLeft) <= 1.5f
                && Math.abs(table.top - lastTop) <= 1.5f
                && Math.abs(table.right - lastRight) <= 1.5f
                && Math.abs(table.bottom - lastBottom) <= 1.5f) {
            // Reuse the exact calibration dial center for equivalent frames.
        } else {
            // Example: table left 400, width 600, height 300 gives a center of 269.2 and candidate
            // columns 279–293.
            float searchCenter = table.left - table.width() * 0.218f;
            int startX = BallUtilsKt.coerceInInt(BallUtilsKt.roundToInt(searchCenter + tableHeight * 0.032f), 2, width - 3);
            int endX = BallUtilsKt.coerceInInt(BallUtilsKt.roundToInt(searchCenter + tableHeight * 0.078f), startX, width - 3);

            float bestGradient = 0f;
            int bestX = -1;
            for (int cx = startX; cx <= endX; cx++) {
                int q = 0;
                // 24 rows from minY (i = 0) to maxY (i = 23); each entry is the RGB distance
                // between the pixels one column left and right.
                for (int i = 0; i < profile.length; i++, q++) {
                    int y = minY + ((maxY - minY) * i / 23);
                    int left = pixels.pixelAt(cx - 1, y);
                    int right = pixels.pixelAt(cx + 1, y);
                    int dr = ((right >>> 16) & 255) - ((left >>> 16) & 255);
                    int dg = ((right >>> 8) & 255) - ((left >>> 8) & 255);
                    int db = (right & 255) - (left & 255);
                    float gradient = (float) Math.sqrt(dr * dr + dg * dg + db * db);
                    profile[q] = gradient;
                }
                java.util.Arrays.sort(profile);
                // Sixth smallest gradient of the column profile.
                float lowerGradient = profile[5];
                // The sixth smallest reaches X only if at least 19 of the 24 rows do, so a few
                // strong rows cannot win.
                if (lowerGradient > bestGradient) {
                    bestGradient = lowerGradient;
                    bestX = cx;
                }
            }
            // Below 82 no reading is made and nothing is cached.
            if (bestX < 0 || bestGradient < 82f) {
                return null;
            }

            lastWidth = width;
            lastHeight = height;
            lastLeft = table.left;
            lastTop = table.top;
            lastRight = table.right;
            lastBottom = table.bottom;
            // The cached offset sits 5% of the table height left of the winning column;
            // bestContrast feeds contrastConfidence later.
            baseOffset = bestX - tableHeight * 0.05f;
            bestContrast = bestGradient;
        }
        float offset = baseOffset;
        // Radii stay strictly increasing, e.g. height 300 gives 3, 5 and 8 px. Ring samples then
        // cover distances 5–8 on both sides, so samplesPerRow = 8.
        int innerRadius = Math.max(1, BallUtilsKt.roundToInt(tableHeight * 0.0108f));
        int middleRadius = Math.max(innerRadius + 1, BallUtilsKt.roundToInt(tableHeight * 0.016f));
        int outerRadius = Math.max(middleRadius + 1, BallUtilsKt.roundToInt(tableHeight * 0.027f));
        if (offset - outerRadius < 0f || offset + outerRadius >= width) {
            return null;
        }

        int samplesPerRow = (outerRadius - middleRadius + 1) * 2;
        // Scratch arrays only grow; entries past the needed length are never read.
        if (rowScores.length < maxY - minY + 1) {
            rowScores = new float[maxY - minY + 1];
        }
        if (redValues.length < samplesPerRow) {
            redValues = new float[samplesPerRow];
            greenValues = new float[samplesPerRow];
            blueValues = new float[samplesPerRow];
            saturations = new float[samplesPerRow];
        }

        int coloredRows = 0;
        int consistencyRows = 18;
        // A row votes coloured when the median channel spread of its ring samples is ≥ 60. Below
        // 70% (13 of 18 passes, 12 fails), an inactive reading at level 0 is returned instead of
        // null.
        for (int vote = 0; vote < consistencyRows; vote++) {
            int y = minY + (maxY - minY) * vote / (consistencyRows - 1);
            fillSamples(pixels, offset, y, middleRadius, outerRadius);
            if (prefixMedian(saturations, samplesPerRow) >= 60f) {
                coloredRows++;
            }
        }
        // Maps cached contrast 82–232 onto 0–1.
        float contrastConfidence = BallUtilsKt.coerceInFloat((bestContrast - 82f) / 150f, 0f, 1f);
        if ((float) coloredRows / consistencyRows < 0.70f) {
            return new PowerMeterReading(0f, Math.max(0.10f, contrastConfidence), false);
        }

        float bestScore = 0f;
        int bestRow = -1;
        // Score is half the ring's median saturation, plus up to 80 for the share of inner pixels
        // with channel spread under 28, plus a quarter of their mean RGB distance from the ring's
        // per-channel medians.
        for (int y = minY; y <= maxY; y++) {
            fillSamples(pixels, offset, y, middleRadius, outerRadius);
            float saturation = prefixMedian(saturations, samplesPerRow);
            float medianRed = prefixMedian(redValues, samplesPerRow);
            float medianGreen = prefixMedian(greenValues, samplesPerRow);
            float medianBlue = prefixMedian(blueValues, samplesPerRow);
            float colored = 0f;
            float cleanColor = 0f;
            int radialSamples = innerRadius * 2 + 1;
            for (int dx = -innerRadius; dx <= innerRadius; dx++) {
                int rgb = pixels.pixelAt(BallUtilsKt.roundToInt(offset + dx), y);
                float r = (rgb >>> 16) & 255;
                float g = (rgb >>> 8) & 255;
                float b = rgb & 255;
                float channelSpread = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
                if (channelSpread < 28f) cleanColor++;
                float dr = r - medianRed;
                float dg = g - medianGreen;
                float db = b - medianBlue;
                colored += (float) Math.sqrt(dr * dr + dg * dg + db * db);
            }
            float latchedColor = cleanColor / radialSamples * 80f;
            float colorContrast = colored / radialSamples * 0.25f;
            float score = saturation * 0.50f + latchedColor + colorContrast;
            rowScores[y - minY] = score;
            if (score > bestScore) {
                bestScore = score;
                bestRow = y - minY;
            }
        }
        if (bestRow < 0 || bestScore < 108f) {
            return null;
        }

        // Sub-row centroid of rows within ±5 of the best, each weighted by its excess over 72% of
        // the best score. Example: best 150 weighs 42 and a neighbour at 120 weighs 12; rows at
        // 108 or less add nothing.
        int windowStart = Math.max(0, bestRow - 5);
        int windowEnd = Math.min(maxY - minY, bestRow + 5);
        float weightedRows = 0f;
        float totalWeight = 0f;
        for (int i = windowStart; i <= windowEnd; i++) {
            float weight = Math.max(0f, rowScores[i] - bestScore * 0.72f);
            weightedRows += (minY + i) * weight;
            totalWeight += weight;
        }
        float estimatedRow = totalWeight > 0.0001f ? weightedRows / totalWeight : minY + bestRow;
        // Travel ends sit max(2, 1.82% of height) inside the band; level is 0 at the top end and 1
        // at the bottom, clamped.
        float travelTop = minY + Math.max(2f, tableHeight * 0.0182f);
        float travelBottom = maxY - Math.max(2f, tableHeight * 0.0182f);
        if (travelBottom <= travelTop + 1f) {
            return null;
        }

        float level = BallUtilsKt.coerceInFloat((estimatedRow - travelTop) / (travelBottom - travelTop), 0f, 1f);
        float matchConfidence = BallUtilsKt.coerceInFloat((bestScore - 108f) / 105f, 0f, 1f);
        // A geometric mean, so either factor at 0 yields 0 and a null result. Example: contrast
        // 157 gives 0.5 and best score 160.5 gives 0.5, so confidence is 0.5.
        float confidence = BallUtilsKt.coerceInFloat((float) Math.sqrt(contrastConfidence * matchConfidence), 0f, 1f);
        if (confidence < 0.10f) {
            return null;
        }
        return new PowerMeterReading(level, confidence, true);
    }

    /**
     * Sorts the first count entries in place, changing the caller's array; count must not exceed
     * its length. Returns 0 for count ≤ 0 and the middle-pair mean for even counts.
     */
    public static float prefixMedian(float[] values, int count) {
        if (count <= 0) return 0f;
        java.util.Arrays.sort(values, 0, count);
        int middle = count / 2;
        return count % 2 == 1
                ? values[middle]
                : (values[middle - 1] + values[middle]) * 0.5f;
    }

    // Samples pixels on both sides of the offset for every distance in [start, end].
    public void fillSamples(PixelBuffer pixels, float offset, int y, int start, int end) {
        // Even q holds the pixel left of offset at each distance and odd q the one on the right,
        // so arrays need 2 × (end − start + 1) slots. Channel spread (max − min) is stored as
        // saturation.
        int q = 0;
        for (int distance = start; distance <= end; distance++, q++) {
            int rgb = pixels.pixelAt(BallUtilsKt.roundToInt(offset - distance), y);
            float r = (rgb >>> 16) & 255;
            float g = (rgb >>> 8) & 255;
            float b = rgb & 255;
            redValues[q] = r;
            greenValues[q] = g;
            blueValues[q] = b;
            saturations[q] = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
            q++;
            rgb = pixels.pixelAt(BallUtilsKt.roundToInt(offset + distance), y);
            r = (rgb >>> 16) & 255;
            g = (rgb >>> 8) & 255;
            b = rgb & 255;
            redValues[q] = r;
            greenValues[q] = g;
            blueValues[q] = b;
            saturations[q] = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
        }
    }

    /**
     * Clears only the cached column, so the next readDial searches again; scratch arrays are kept.
     */
    public void reset() {
        lastWidth = -1;
        lastHeight = -1;
        lastLeft = Float.NaN;
        lastTop = Float.NaN;
        lastRight = Float.NaN;
        lastBottom = Float.NaN;
        baseOffset = Float.NaN;
        bestContrast = 0f;
    }
}
