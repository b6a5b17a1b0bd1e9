/*
 * Finds a ball's circular edge by local grid search on a ClothMap. fitRing runs searchCandidates
 * three times, each pass centred on the previous winner with smaller steps, then rejects fits that
 * drifted, resized or lack edge evidence. Each circle is scored by sampling colour deltas at 40
 * angles just inside and outside its rim, and by counting angles where the inside is non-cloth and
 * the outside is cloth. The per-instance scratch buffer is reused for every candidate, so
 * concurrent calls on one instance would overwrite each other's samples.
 */
package app.detect;

import app.galroria.BallUtilsKt;
import java.util.Arrays;

public final class RingFitter {
    private static final int ANGLE_SAMPLE_COUNT = 40;
    public static final float[] COS_TABLE = new float[ANGLE_SAMPLE_COUNT];
    public static final float[] SIN_TABLE = new float[ANGLE_SAMPLE_COUNT];
    /**
     * Holds the current candidate's sampled deltas; only the first validSamples entries are
     * meaningful, and they get sorted in place.
     */
    public final float[] scratch = new float[ANGLE_SAMPLE_COUNT];

    static {
        for (int index = 0; index < ANGLE_SAMPLE_COUNT; index++) {
            // step of 2 * PI / ANGLE_SAMPLE_COUNT radians
            double angle = index * 0.15707963267948966;
            COS_TABLE[index] = (float) Math.cos(angle);
            SIN_TABLE[index] = (float) Math.sin(angle);
        }
    }

    /**
     * Reads a nearest-rank quantile from values sorted ascending in their first count slots. q is
     * clamped to 0..1 and scaled by count-1, then rounded and clamped to a valid index. With count
     * 30 and q 0.20, 5.8 rounds to index 6.
     */
    public static float percentile(float[] values, int count, float q) {
        // Empty input yields 0 instead of indexing an empty range.
        if (count <= 0) {
            return 0f;
        }
        int index = BallUtilsKt.coerceInInt(BallUtilsKt.roundToInt(BallUtilsKt.coerceInFloat(q, 0f, 1f) * (count - 1)), 0, count - 1);
        return values[index];
    }

    /**
     * Returns null when expectedRadius is under 3, the start lies outside 1..width by 1..height,
     * or the final fit fails the checks below.
     */
    public FittedBallCircle fitRing(ClothMap map, float centerX, float centerY, float expectedRadius) {
        if (expectedRadius < 3f
                || !(1f <= centerX && centerX <= map.width && 1f <= centerY && centerY <= map.height)) {
            return null;
        }
        // The coarse first pass scales its steps with the radius. For expectedRadius 20 that is a
        // 4.8 translation step (floor 1.15) and a 2.4 radius step.
        Candidate best = searchCandidates(
                map,
                centerX,
                centerY,
                expectedRadius,
                Math.max(1.15f, expectedRadius * 0.24f),
                expectedRadius * 0.12f,
                expectedRadius,
                null
        );
        if (best == null) {
            return null;
        }
        // Refine around the best candidate with progressively smaller steps.
        Candidate refined = searchCandidates(
                map,
                best.centerX,
                best.centerY,
                best.radius,
                Math.max(0.65f, expectedRadius * 0.085f),
                Math.max(0.5f, expectedRadius * 0.055f),
                expectedRadius,
                best
        );
        // Because best was passed as currentBest, a pass returns either a strictly higher-scoring
        // circle or best itself.
        if (refined != null) {
            best = refined;
        }
        // The last pass uses fixed sub-unit steps, independent of radius.
        refined = searchCandidates(
                map,
                best.centerX,
                best.centerY,
                best.radius,
                0.42f,
                0.32f,
                expectedRadius,
                best
        );
        if (refined != null) {
            best = refined;
        }
        // Rejects fits whose centre moved more than half the expected radius from the start, for
        // example more than 10 for radius 20.
        if ((float) Math.hypot(best.centerX - centerX, best.centerY - centerY) > expectedRadius * 0.50f) {
            return null;
        }
        // Accepts 77% to 125% of the expected radius, a little tighter than the 76% to 126% the
        // search admits.
        if (!(expectedRadius * 0.77f <= best.radius && best.radius <= expectedRadius * 1.25f)) {
            return null;
        }
        // Both the edge support and the blended confidence must clear their minimums.
        if (best.support < 0.72f || best.confidence < 0.54f) {
            return null;
        }
        return new FittedBallCircle(best.centerX, best.centerY, best.radius, best.confidence, best.support);
    }

    /**
     * Tries all 27 combinations of -1, 0 or +1 step on x, y and radius, and returns the top
     * scorer. currentBest is returned when nothing beats it or when every combination is skipped.
     */
    public Candidate searchCandidates(
            ClothMap map,
            float centerX,
            float centerY,
            float radius,
            float translationStep,
            float radiusStep,
            float expectedRadius,
            Candidate currentBest
    ) {
        Candidate best = currentBest;
        float originX = centerX;
        float originY = centerY;
        float originRadius = radius;
        for (int dy = -1; dy <= 1; dy++) {
            float candidateY = originY + translationStep * dy;
            for (int dx = -1; dx <= 1; dx++) {
                float candidateX = originX + translationStep * dx;
                for (int dr = -1; dr <= 1; dr++) {
                    float candidateRadius = originRadius + radiusStep * dr;
                    if (!(candidateRadius <= expectedRadius * 1.26f && expectedRadius * 0.76f <= candidateRadius)) {
                        continue;
                    }
                    // Skips circles whose bounding box comes within one unit of the map border.
                    if (candidateX - candidateRadius < 1f || candidateY - candidateRadius < 1f
                            || candidateX + candidateRadius >= map.width - 1f
                            || candidateY + candidateRadius >= map.height - 1f) {
                        continue;
                    }
                    // Samples sit ringBand inside and outside the rim: 2.1 each way for
                    // expectedRadius 20, with a floor of 1.
                    float ringBand = Math.max(1f, expectedRadius * 0.105f);
                    int validSamples = 0;
                    int separated = 0;
                    // Sample the colour difference across the ring edge, inside versus outside.
                    for (int angleIndex = 0; angleIndex < ANGLE_SAMPLE_COUNT; angleIndex++) {
                        float cosAngle = COS_TABLE[angleIndex];
                        float sinAngle = SIN_TABLE[angleIndex];
                        float innerX = candidateX + (candidateRadius - ringBand) * cosAngle;
                        float innerY = candidateY + (candidateRadius - ringBand) * sinAngle;
                        float outerX = candidateX + (candidateRadius + ringBand) * cosAngle;
                        float outerY = candidateY + (candidateRadius + ringBand) * sinAngle;
                        int innerPixelX = BallUtilsKt.roundToInt(innerX);
                        int innerPixelY = BallUtilsKt.roundToInt(innerY);
                        int outerPixelX = BallUtilsKt.roundToInt(outerX);
                        int outerPixelY = BallUtilsKt.roundToInt(outerY);
                        // Angles with an impassable sample are dropped and are not counted in
                        // validSamples.
                        if (!map.isPassable(innerPixelX, innerPixelY) || !map.isPassable(outerPixelX, outerPixelY)) {
                            continue;
                        }
                        scratch[validSamples++] = map.bilinearColorDelta(innerX, innerY, outerX, outerY);
                        // Counts angles where a non-cloth disc sits on cloth, meaning the rim lies
                        // on the ball's edge.
                        if (!map.isCloth(innerPixelX, innerPixelY) && map.isCloth(outerPixelX, outerPixelY)) {
                            separated++;
                        }
                    }
                    // At least 28 of the 40 angles must be usable.
                    if (validSamples < ANGLE_SAMPLE_COUNT * 0.70f) {
                        continue;
                    }
                    Arrays.sort(scratch, 0, validSamples);
                    float p20 = percentile(scratch, validSamples, 0.20f);
                    float p50 = percentile(scratch, validSamples, 0.50f);
                    float p75 = percentile(scratch, validSamples, 0.75f);
                    // The threshold is about a third of the median delta, with a floor of 10. A
                    // median of 60 gives 20.4.
                    float threshold = Math.max(10f, p50 * 0.34f);
                    int separatedCount = 0;
                    for (int i = 0; i < validSamples; i++) {
                        if (scratch[i] >= threshold) {
                            separatedCount++;
                        }
                    }
                    float support = separatedCount / (float) validSamples;
                    float separation = separated / (float) validSamples;
                    // Scale consistency is 1 at the expected radius and falls to 0 at 32% off.
                    // Radius 22 against 20 gives 1 - 2/6.4 = 0.6875.
                    float scaleConsistency = BallUtilsKt.coerceInFloat(
                            1f - Math.abs(candidateRadius - expectedRadius) / (expectedRadius * 0.32f),
                            0f,
                            1f
                    );
                    // Contrast maps a p20 of 6 to 0 and 48 to 1; a p20 of 27 gives 0.5.
                    float contrast = BallUtilsKt.coerceInFloat((p20 - 6f) / 42f, 0f, 1f);
                    float confidence = BallUtilsKt.coerceInFloat(
                            contrast * 0.48f + support * 0.30f + separation * 0.12f + scaleConsistency * 0.10f,
                            0f,
                            1f
                    );
                    // The weak 20th-percentile delta dominates the score, so a circle must show
                    // contrast around most of its rim to win.
                    float score = 0.58f * p20 + 0.27f * p50 + 0.08f * p75
                            + 18f * separation + 4f * scaleConsistency;
                    // The comparison is strict, so on a tie the earlier candidate or the incoming
                    // best stays.
                    if (best == null || score > best.score) {
                        best = new Candidate(candidateX, candidateY, candidateRadius, score, confidence, support);
                    }
                }
            }
        }
        return best;
    }
}
