/*
 * Signal and detection helpers built around one percentile routine, which supplies the median and
 * MAD in robustNormalize and the 60th-percentile score in edgeStrength. findPeaks collects local
 * maxima of a correlation trace, and pickBestPeak chooses among them by strength and by distance
 * from a target spacing. decodeDetections reads a flat model output of five channels by 8400
 * anchors through valueAt. It maps each box back through the letterbox into source pixels and
 * thins the boxes with greedy non-maximum suppression. All methods are static and keep no state
 * between calls.
 */
package app.detect;

import app.galroria.BallUtilsKt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class DetectionUtils {

    /**
     * Percentile of the input: the element at index (length - 1) * q of the sorted copy.
     * Returns 0 for an empty input.
     */
    public static float percentile(float[] values, float q) {
        if (values.length == 0) {
            return 0f;
        }
        // The sort works on a copy, so the caller's array keeps its order.
        float[] sorted = Arrays.copyOf(values, values.length);
        if (sorted.length > 1) {
            Arrays.sort(sorted);
        }
        // The index is truncated, not rounded, and then coerced into range: with 5 values and q =
        // 0.6, (4 * 0.6) = 2.4 gives index 2, the third smallest; for an even length the median is
        // the lower middle element.
        int idx = BallUtilsKt.coerceInInt((int) ((sorted.length - 1) * q), 0, sorted.length - 1);
        return sorted[idx];
    }

    /**
     * Clamps each value into [0, 1.5] and returns sqrt(mean * min) of the clamped values. For
     * {0.5, 2.0} the clamped values are {0.5, 1.5}, the mean is 1.0, the min is 0.5, and the
     * result is about 0.707.
     */
    public static float sqrtMeanTimesMin(float[] values) {
        ArrayList<Float> clamped = new ArrayList<>(values.length);
        for (float v : values) clamped.add(BallUtilsKt.coerceInFloat(v, 0f, 1.5f));
        double sum = 0.0;
        int count = 0;
        for (Float v : clamped) {
            sum += (double) v.floatValue();
            count++;
        }
        // With an empty input the mean is NaN and min stays null, so the product is NaN;
        // Math.max(0f, NaN) is NaN, so the method returns NaN, not 0.
        float mean = (float) (count == 0 ? Double.NaN : sum / count);
        Float min = null;
        Iterator<Float> iterator = clamped.iterator();
        if (iterator.hasNext()) {
            float smallest = iterator.next();
            while (iterator.hasNext()) {
                smallest = Math.min(smallest, iterator.next());
            }
            min = smallest;
        }
        return (float) Math.sqrt(Math.max(0f, mean * (min != null ? min.floatValue() : 0f)));
    }

    /**
     * Centres on the median and divides by a MAD-based scale, which outliers barely move. For {10,
     * 12, 14} the median is 12, the deviations {2, 0, 2} have median 2, sigma is max(3, 2.965) =
     * 3, and the output is about {-0.667, 0, 0.667}.
     */
    public static float[] robustNormalize(float[] values) {
        float median = percentile(values, 0.5f);
        float[] deviations = new float[values.length];
        for (int i = 0; i < values.length; i++) deviations[i] = Math.abs(values[i] - median);
        float mad = percentile(deviations, 0.5f);
        // 1.4826 is the usual factor that scales MAD to a standard deviation for normal data; the
        // floor of 3 stops near-constant inputs from being inflated into large normalized values.
        float sigma = Math.max(3f, mad * 1.4826f);
        float[] out = new float[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (values[i] - median) / sigma;
        return out;
    }

    /**
     * Local maxima in [fromIndex, toIndex), ranked and kept at least 3 samples apart,
     * at most 34 of them.
     */
    public static ArrayList<Peak> findPeaks(
        float[] corr, float[] smoothed, int fromIndex, int toIndex
    ) {
        ArrayList<Peak> peaks = new ArrayList<>();
        int end = Math.min(toIndex, corr.length - 1);
        // Starting at 1 and stopping before corr.length - 1 keeps both neighbours i - 1 and i + 1
        // inside the array.
        for (int i = Math.max(1, fromIndex); i < end; i++) {
            float value = corr[i];
            // Equal neighbours still qualify, so a flat top yields several adjacent candidates;
            // the 3-sample spacing rule below keeps only the first one in sorted order.
            if (!(value < corr[i - 1]) && !(value < corr[i + 1])) {
                peaks.add(new Peak(i, value, smoothed[i]));
            }
        }
        ArrayList<Peak> filtered = new ArrayList<>();
        // Candidates are taken in KeyComparator(0) order, so an earlier candidate wins any spacing
        // conflict with a later one.
        outer:
        for (Peak p : (List<Peak>) CollectionsKt.sortedWith(peaks, new KeyComparator(0))) {
            for (Peak kept : filtered) {
                if (Math.abs(kept.position - p.position) < 3) continue outer;
            }
            filtered.add(p);
            // Stops after 34 survivors, so any candidates further down the sorted order are never
            // examined.
            if (filtered.size() >= 34) break;
        }
        return filtered;
    }

    /**
     * Edge strength along a line of the image. With {@code vertical} the line is the
     * column {@code line} and the color difference between the left and right
     * neighbours is used; otherwise the line is the row {@code line}. Samples that fall
     * inside one of the excluded regions are skipped.
     */
    public static float edgeStrength(
        int[] samples,
        int line,
        boolean vertical,
        ClothMap image,
        List<NormalizedRect> excludedRegions
    ) {
        // The line must lie in [1, dimension - 2], so the x - 1 and x + 1 reads in the vertical
        // case stay inside the image; any other line returns 0.
        if (1 <= line) {
            int height = image.height;
            int width = image.width;
            if (line < (vertical ? width - 1 : height - 1)) {
                float[] values = new float[samples.length];
                int count = 0;
                outer:
                for (int sample : samples) {
                    int x = vertical ? line : sample;
                    int y = vertical ? sample : line;
                    // Sample coordinates are scaled to [0, 1] to compare them with the normalized
                    // rectangles; max(1, ...) guards against a zero dimension.
                    float nx = (float) x / Math.max(1, width);
                    float ny = (float) y / Math.max(1, height);
                    for (NormalizedRect r : excludedRegions) {
                        // The bounds are inclusive, so a sample lying exactly on a rectangle edge
                        // is also skipped.
                        if (nx >= r.left && nx <= r.right && ny >= r.top && ny <= r.bottom) continue outer;
                    }
                    float val;
                    if (vertical) {
                        int leftPixel = image.smoothedColor(x - 1, y);
                        int rightPixel = image.smoothedColor(x + 1, y);
                        // The RGB channels come from bits 16-23, 8-15 and 0-7, and val is their
                        // Euclidean distance. Left (10, 20, 30) and right (13, 24, 30) give dr =
                        // 3, dg = 4, db = 0 and a strength of 5.
                        int dr = (rightPixel >>> 16 & 0xff) - (leftPixel >>> 16 & 0xff);
                        int dg = (rightPixel >>> 8 & 0xff) - (leftPixel >>> 8 & 0xff);
                        int db = (rightPixel & 0xff) - (leftPixel & 0xff);
                        val = (float) Math.sqrt((float) (db * db + (dg * dg + dr * dr)));
                    } else {
                        val = image.gradientMagnitude(x, y);
                    }
                    values[count] = val;
                    count++;
                }
                // Enough samples must survive the exclusions: 100 samples need 25 and 20 samples
                // need 12. Otherwise the line scores 0.
                if (count >= Math.max(12, samples.length / 4)) {
                    // Only the first count entries were filled, so the unused tail is cut off
                    // before taking the percentile.
                    float[] arr = Arrays.copyOf(values, count);
                    return percentile(arr, 0.60f);
                }
            }
        }
        return 0f;
    }

    /**
     * Returns count indices evenly spaced from start to end inclusive, truncated and coerced into
     * [0, maxExclusive - 1]; start 0, end 10, count 3 gives {0, 5, 10}. A count of 0 or 1 still
     * yields one index taken from start.
     */
    public static int[] linspaceIndices(float start, float end, int count, int maxExclusive) {
        if (count <= 1) return new int[]{ BallUtilsKt.coerceInInt((int) start, 0, maxExclusive - 1) };
        int[] out = new int[count];
        for (int i = 0; i < count; i++) {
            out[i] = BallUtilsKt.coerceInInt((int) ((end - start) * i / (count - 1) + start), 0, maxExclusive - 1);
        }
        return out;
    }

    /**
     * The output is channel-major: channel c of anchor a sits at c * 8400 + a, with channels 0-3
     * as cx, cy, w, h and 4 as score.
     */
    public static float valueAt(float[] output, TensorContract tensor, int channel, int anchor) {
        return output[channel * 8400 + anchor];
    }

    public static DecodedFrame decodeDetections(
        float[] output,
        Letterbox lb,
        TensorContract tensor
    ) {
        // 42000 is 5 channels times 8400 anchors, the last index valueAt reads.
        if (output.length < 42000) {
            throw new IllegalArgumentException("Expected at least 42000 floats, got " + output.length);
        }

        // Box values are treated as normalized when every valid box stays within 4 in magnitude
        float maxAbsBox = 0f;
        int validBoxCount = 0;
        for (int i = 0; i < 8400; i++) {
            float bw = valueAt(output, tensor, 2, i);
            float bh = valueAt(output, tensor, 3, i);
            if (!Float.isInfinite(bw) && !Float.isNaN(bw)
                && !Float.isInfinite(bh) && !Float.isNaN(bh) && bw > 0f && bh > 0f) {
                float cx = valueAt(output, tensor, 0, i);
                float cy = valueAt(output, tensor, 1, i);
                if (!Float.isInfinite(cx) && !Float.isNaN(cx)
                    && !Float.isInfinite(cy) && !Float.isNaN(cy)) {
                    maxAbsBox = Math.max(maxAbsBox, Math.max(Math.max(Math.abs(cx), Math.abs(cy)),
                        Math.max(Math.abs(bw), Math.abs(bh))));
                    validBoxCount++;
                    // Once one box exceeds 4 the format is already decided as not normalized, so
                    // the rest of the scan is skipped.
                    if (maxAbsBox > 4f) break;
                }
            }
        }
        // With no valid box at all, the coordinates are taken as already in model pixels.
        boolean useYoloFormat = validBoxCount > 0 && maxAbsBox <= 4f;

        ArrayList<YoloBallDetection> decoded = new ArrayList<>(128);
        int validAnchors = 0;
        int passedScore = 0;
        float maxScore = Float.NEGATIVE_INFINITY;

        for (int anchor = 0; anchor < 8400; anchor++) {
            float cx = valueAt(output, tensor, 0, anchor);
            float cy = valueAt(output, tensor, 1, anchor);
            float bw = valueAt(output, tensor, 2, anchor);
            float bh = valueAt(output, tensor, 3, anchor);
            if (Float.isInfinite(cx) || Float.isNaN(cx)
                || Float.isInfinite(cy) || Float.isNaN(cy)
                || Float.isInfinite(bw) || Float.isNaN(bw)
                || Float.isInfinite(bh) || Float.isNaN(bh)
                || bw <= 0f || bh <= 0f) {
                continue;
            }

            // validAnchors counts every finite box with positive size, whatever its score.
            validAnchors++;

            float score = valueAt(output, tensor, 4, anchor);
            // maxScore is tracked before the 0.15 threshold, so the stats show the top score even
            // when nothing passes; it stays negative infinity if no valid anchor has a finite
            // score.
            if (!Float.isInfinite(score) && !Float.isNaN(score) && score > maxScore) {
                maxScore = score;
            }
            if (Float.isInfinite(score) || Float.isNaN(score) || score < 0.15f) {
                continue;
            }
            passedScore++;

            // Normalized boxes are scaled to the 640 px model input
            if (useYoloFormat) {
                cx *= 640f;
                cy *= 640f;
                bw *= 640f;
                bh *= 640f;
            }

            float halfW = bw * 0.5f;
            float halfH = bh * 0.5f;
            // Removing the padding and dividing by the resize scale maps model pixels back to
            // source pixels. For a 1280x720 source resized to 640x360 with padTop 140, a 20 px box
            // at (320, 320) becomes left 620, right 660, top 340, bottom 380.
            float scaleX = (float) lb.resizedWidth / lb.sourceWidth;
            float scaleY = (float) lb.resizedHeight / lb.sourceHeight;
            float left = BallUtilsKt.coerceInFloat((cx - halfW - lb.padLeft) / scaleX, 0f, lb.sourceWidth);
            float top = BallUtilsKt.coerceInFloat((cy - halfH - lb.padTop) / scaleY, 0f, lb.sourceHeight);
            float right = BallUtilsKt.coerceInFloat((cx + halfW - lb.padLeft) / scaleX, 0f, lb.sourceWidth);
            float bottom = BallUtilsKt.coerceInFloat((cy + halfH - lb.padTop) / scaleY, 0f, lb.sourceHeight);
            float width = right - left;
            float height = bottom - top;
            // A box is dropped when it is 1 px or less wide or tall after being coerced into the
            // source frame, which removes boxes lying almost entirely in the padding.
            if (!(width <= 1f) && !(height <= 1f)) {
                decoded.add(new YoloBallDetection(
                    (left + right) * 0.5f,
                    (top + bottom) * 0.5f,
                    width,
                    height,
                    BallUtilsKt.coerceInFloat(score, 0f, 1f)
                ));
            }
        }

        if (decoded.isEmpty()) {
            return new DecodedFrame(
                EmptyList.INSTANCE,
                new DecodeStats(validAnchors, passedScore, 0, 0, maxScore, useYoloFormat)
            );
        }

        // Suppression keeps the first of any overlapping pair, so the KeyComparator(3) order
        // decides which box survives.
        List sorted = CollectionsKt.sortedWith(decoded, new KeyComparator(3));

        // Non-maximum suppression: a box overlapping a kept one with IoU above 0.7 is dropped
        ArrayList<YoloBallDetection> kept = new ArrayList<>(Math.min(300, sorted.size()));
        outer:
        for (YoloBallDetection candidate : (List<YoloBallDetection>) sorted) {
            // At most 300 boxes are kept; later candidates are never compared.
            if (kept.size() >= 300) break;
            for (YoloBallDetection other : kept) {
                float otherHalfW = other.width * 0.5f;
                float otherHalfH = other.height * 0.5f;
                float candidateHalfW = candidate.width * 0.5f;
                float candidateHalfH = candidate.height * 0.5f;
                float overlapX = Math.max(0f, Math.min(otherHalfW + other.centerX, candidateHalfW + candidate.centerX)
                    - Math.max(other.centerX - otherHalfW, candidate.centerX - candidateHalfW));
                float intersection = Math.max(0f, Math.min(otherHalfH + other.centerY, candidateHalfH + candidate.centerY)
                    - Math.max(other.centerY - otherHalfH, candidate.centerY - candidateHalfH)) * overlapX;
                float union;
                float iou;
                if (!(intersection <= 0f)
                    && (union = candidate.width * candidate.height + other.width * other.height - intersection) > 0f) {
                    iou = intersection / union;
                } else {
                    iou = 0f;
                }
                if (iou > 0.7f) continue outer;
            }
            kept.add(candidate);
        }

        // The stats report valid anchors, score passes, boxes that survived the size check, boxes
        // kept after suppression, the top score and the detected format.
        return new DecodedFrame(
            kept,
            new DecodeStats(validAnchors, passedScore, sorted.size(), kept.size(), maxScore, useYoloFormat)
        );
    }

    public static Peak pickBestPeak(
        ArrayList<Peak> peaks,
        int startSample,
        int stepSamples,
        int scale,
        float bestNormalizer
    ) {
        // Limits are in samples. At scale 240, minPeriod is max(7, 4) = 7, maxPeriod is max(9, 20) =
        // 20, and the target spacing is 10.32.
        int minPeriod = Math.max(7, (int) (0.02f * scale));
        int maxPeriod = Math.max(minPeriod + 2, (int) (0.085f * scale));

        float targetSpacingSamples = scale * 0.043f;

        Sequence sequence = CollectionsKt.asSequence(peaks);
        // PeakRangeFilter receives the start, step and period limits, and only peaks it accepts
        // are scored.
        PeakRangeFilter filter = new PeakRangeFilter(startSample, stepSamples, minPeriod, maxPeriod);
        Sequence filtered = SequencesKt.filter(sequence, filter);
        Iterator iterator = filtered.iterator();

        Peak best = null;
        if (iterator.hasNext()) {
            best = (Peak) iterator.next();
            // A single surviving peak is returned without scoring; with none the method returns
            // null.
            if (iterator.hasNext()) {
                // The spacing term is the negative distance between the peak's offset from
                // startSample, times the step, and the target spacing, scaled by the target. With
                // target 10.32, step 1 and an offset of 10, it is -0.32 / 10.32 ≈ -0.031.
                float spacingScore = -Math.abs((startSample - best.position) * stepSamples - targetSpacingSamples)
                    / Math.max(2f, targetSpacingSamples);
                // Strength adds at most 0.27, since raw over the normalizer is capped at 1.5 and
                // weighted 0.18; raw 50 with normalizer 100 adds 0.09.
                float bestScore = Math.min(1.5f, best.raw / Math.max(1f, bestNormalizer)) * 0.18f + spacingScore;
                do {
                    Peak peak = (Peak) iterator.next();
                    float peakSpacingScore = -Math.abs((startSample - peak.position) * stepSamples - targetSpacingSamples)
                        / Math.max(2f, targetSpacingSamples);
                    float score = Math.min(1.5f, peak.raw / Math.max(1f, bestNormalizer)) * 0.18f + peakSpacingScore;
                    // Only a strictly higher score replaces best, so on ties the earlier peak in
                    // list order is kept.
                    if (Float.compare(bestScore, score) < 0) {
                        best = peak;
                        bestScore = score;
                    }
                } while (iterator.hasNext());
            }
        }
        return best;
    }
}
