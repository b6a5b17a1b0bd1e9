/*
 * Refines a rough circle guess (seed center and radius) into a measured circle. It casts up to 56
 * rays from the current center, takes the strongest colour edge on each, and fits a radius plus
 * center offset to those edge distances by weighted least squares. detectDial runs two passes of
 * castRays then fitLine, trims outliers up to twice per pass, and moves the center by the fitted
 * offset before the next, narrower pass. Null is returned unless radius, drift, angular coverage,
 * residual and a combined confidence all pass fixed thresholds.
 */
package app.detect;

import org.jetbrains.annotations.Nullable;
import app.galroria.BallUtilsKt;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DialDetector {
    /**
     * 56 × ANGLE_STEP ≈ 6.283 radians, so the sample angles cover one full turn; 28 below is half
     * of them and coverage is rays / 56.
     */
    private static final int ANGLE_SAMPLES = 56;
    private static final double ANGLE_STEP = 0.1121997376282069;

    public static final float[] COS_TABLE = new float[ANGLE_SAMPLES];
    public static final float[] SIN_TABLE = new float[ANGLE_SAMPLES];

    static {
        for (int i = 0; i < ANGLE_SAMPLES; i++) {
            double a = i * ANGLE_STEP;
            COS_TABLE[i] = (float) Math.cos(a);
            SIN_TABLE[i] = (float) Math.sin(a);
        }
    }

    @Nullable
    public static Measurement detectDial(
            ClothMap map,
            float seedX,
            float seedY,
            float seedRadiusPx,
            @Nullable Float direction,
            @Nullable Float orthogonal) {
        if (seedRadiusPx < 3.0f) {
            return null;
        }

        float cx = seedX;
        float cy = seedY;
        float radius = seedRadiusPx;
        Model model = null;

        // First pass searches ±18% of the seed radius around the current radius, the second ±9%,
        // both clamped to 0.84–1.14 × seed. Example: seed 20 px gives [16.8, 22.8] first; if the
        // fit gave 21, the second band is [19.2, 22.8].
        for (int iteration = 0; iteration < 2; iteration++) {
            float relativeSearch = iteration == 0 ? 0.18f : 0.09f;
            float searchRadius = relativeSearch * seedRadiusPx;
            float minRadius = Math.max(seedRadiusPx * 0.84f, radius - searchRadius);
            float maxRadius = Math.min(seedRadiusPx * 1.14f, radius + searchRadius);
            List<Ray> rays = castRays(map, cx, cy, minRadius, maxRadius, seedRadiusPx, direction, orthogonal);
            model = rays.size() >= 28 ? fitLine(rays) : null;
            if (model == null) {
                return null;
            }

            // Residual threshold is 2.6 × median residual, floored at 0.72 px and capped at
            // max(1.25, 0.12 × seed). Example: seed 20 px, median 0.5 gives 1.3 px, under the 2.4
            // cap.
            for (int trim = 0; trim < 2; trim++) {
                ArrayList<Float> residuals = new ArrayList<Float>(rays.size());
                for (int i = 0; i < rays.size(); i++) {
                    Ray ray = rays.get(i);
                    residuals.add(Math.abs(
                            ray.distance - (model.radius + model.dx * ray.cos + model.dy * ray.sin)));
                }
                float threshold = Math.max(0.72f, median(residuals) * 2.6f);
                threshold = Math.min(threshold, Math.max(1.25f, seedRadiusPx * 0.12f));
                ArrayList<Ray> inliers = new ArrayList<Ray>(rays.size());
                for (int i = 0; i < rays.size(); i++) {
                    if (residuals.get(i) <= threshold) {
                        inliers.add(rays.get(i));
                    }
                }
                // Stops when a refit would have fewer than 28 rays or nothing was dropped, keeping
                // the previous rays and model.
                if (inliers.size() < 28 || inliers.size() >= rays.size()) {
                    break;
                }
                Model refined = fitLine(inliers);
                if (refined == null) {
                    model = null;
                    break;
                }
                rays = inliers;
                model = refined;
            }
            if (model == null) {
                return null;
            }

            ArrayList<Float> residuals = new ArrayList<Float>(rays.size());
            for (int i = 0; i < rays.size(); i++) {
                Ray ray = rays.get(i);
                residuals.add(Math.abs(
                        ray.distance - (model.radius + model.dx * ray.cos + model.dy * ray.sin)));
            }
            float medianResidual = median(residuals);
            // Index 0–6 falls in sector 0 and 49–55 in sector 7, so rays bunched on one side show
            // few sectors even when coverage is high.
            boolean[] observedSectors = new boolean[8];
            for (Ray ray : rays) {
                observedSectors[(ray.angleIndex * 8) / ANGLE_SAMPLES] = true;
            }
            float coverage = rays.size() / (float) ANGLE_SAMPLES;

            ArrayList<Float> strengths = new ArrayList<Float>(rays.size());
            ArrayList<Float> alignments = new ArrayList<Float>(rays.size());
            for (int i = 0; i < rays.size(); i++) {
                Ray ray = rays.get(i);
                strengths.add(ray.strength);
                alignments.add(ray.alignment);
            }
            // fitLine leaves the quality fields zero; they are filled here from the surviving
            // rays.
            model = new Model(
                    model.radius, model.dx, model.dy, medianResidual, coverage,
                    countTrue(observedSectors), median(strengths), median(alignments)
            );

            // dx and dy are offsets from the center the rays were cast from. A shift over 22% of
            // the seed radius in one pass rejects; otherwise the center moves and the next pass
            // re-casts around it.
            float centerShift = (float) Math.hypot(model.dx, model.dy);
            if (centerShift > seedRadiusPx * 0.22f) {
                return null;
            }
            cx += model.dx;
            cy += model.dy;
            radius = model.radius;
        }

        if (model == null) {
            return null;
        }

        // Total drift from the seed is capped at 26%, even when each pass stayed within its own
        // 22%.
        float seedShift = (float) Math.hypot(cx - seedX, cy - seedY);
        if (seedShift > seedRadiusPx * 0.26f) {
            return null;
        }
        // Radius must lie in 0.84–1.10 × seed, narrower than the 1.14 search ceiling. At least 32
        // of 56 rays are needed (31/56 ≈ 0.554 fails), plus 7 of 8 sectors, residual ≤ max(0.95,
        // 0.085 × seed) and median alignment ≥ 0.50.
        float minimumRadius = seedRadiusPx * 0.84f;
        float maximumRadius = seedRadiusPx * 1.10f;
        if (!(minimumRadius <= model.radius && model.radius <= maximumRadius)) {
            return null;
        }
        if (model.coverage < 0.56f || model.sectors < 7) {
            return null;
        }
        float residualLimit = Math.max(0.95f, seedRadiusPx * 0.085f);
        if (model.residual > residualLimit || model.medianAlignment < 0.50f) {
            return null;
        }

        // Weights sum to 1.0. Example, seed 20 px (limit 1.7): 8 sectors 0.18, coverage 0.75 gives
        // 0.225, residual 0.5 gives ≈0.169, alignment 0.7 gives 0.126, strength 32.5 gives 0.05.
        // The total ≈ 0.75 passes the 0.56 cutoff.
        float residualScore = BallUtilsKt.coerceInFloat(1.0f - model.residual / residualLimit, 0f, 1f);
        float strengthScore = BallUtilsKt.coerceInFloat((model.medianStrength - 9.5f) / 46.0f, 0f, 1f) * 0.10f;
        float sectorScore = (model.sectors / 8.0f) * 0.18f;
        float confidence = BallUtilsKt.coerceInFloat(
                sectorScore
                        + model.coverage * 0.30f
                        + residualScore * 0.24f
                        + model.medianAlignment * 0.18f
                        + strengthScore,
                0f, 1f
        );
        if (confidence < 0.56f) {
            return null;
        }

        return new Measurement(
                cx,
                cy,
                model.radius,
                confidence,
                model.coverage,
                model.residual,
                model.sectors
        );
    }

    /**
     * Keeps at most one edge per angle: each direction is stepped from minRadius to maxRadius and
     * the best-scoring position wins. Returns an empty list for an empty band, and skips angles
     * along the given direction when both components are supplied.
     */
    private static List<Ray> castRays(
            ClothMap map,
            float cx,
            float cy,
            float minRadius,
            float maxRadius,
            float approximateRadius,
            @Nullable Float direction,
            @Nullable Float orthogonal) {
        if (maxRadius <= minRadius) {
            return Collections.emptyList();
        }
        ArrayList<Ray> rays = new ArrayList<Ray>(ANGLE_SAMPLES);
        // Spans scale with the expected radius but keep pixel floors. Example: radius 20 gives
        // step 0.68 px, transverse 1.5 px and tangent span 1.5 px.
        float step = Math.max(0.38f, approximateRadius * 0.034f);
        float transverse = Math.max(0.78f, approximateRadius * 0.075f);
        float tangentSpan = Math.max(0.72f, approximateRadius * 0.075f);

        for (int i = 0; i < ANGLE_SAMPLES; i++) {
            float cos = COS_TABLE[i];
            float sin = SIN_TABLE[i];
            if (direction != null && orthogonal != null) {
                float norm = (float) Math.hypot(direction, orthogonal);
                if (norm > 0.001f) {
                    // Skip angles that run nearly parallel to the given direction.
                    float alongDirection = direction / norm * cos + orthogonal / norm * sin;
                    // With unit direction d, |d · ray| ≥ 0.94 means the ray lies within about 20°
                    // of ±d.
                    if (Math.abs(alongDirection) >= 0.94f) {
                        continue;
                    }
                }
            }

            // beaded holds the best score so far. Starting at 0 means a ray where no sample scores
            // above 0 keeps bestStrength 0 and fails the 9.5 gate.
            float beaded = 0.0f;
            int valid = 0;
            float bestDistance = 0.0f;
            float bestStrength = 0.0f;
            float bestAlignment = 0.0f;
            for (float distance = minRadius; distance <= maxRadius + 0.001f; distance += step) {
                float innerX = cx + cos * (distance - transverse);
                float innerY = cy + sin * (distance - transverse);
                float outerX = cx + cos * (distance + transverse);
                float outerY = cy + sin * (distance + transverse);
                int innerPx = BallUtilsKt.roundToInt(innerX);
                int innerPy = BallUtilsKt.roundToInt(innerY);
                int outerPx = BallUtilsKt.roundToInt(outerX);
                int outerPy = BallUtilsKt.roundToInt(outerY);
                if (innerPx < 0 || innerPx >= map.width || innerPy < 0
                        || innerPy >= map.height || outerPx < 0
                        || outerPx >= map.width || outerPy < 0
                        || outerPy >= map.height || !map.isPassable(innerPx, innerPy)
                        || !map.isPassable(outerPx, outerPy)) {
                    continue;
                }

                valid++;
                // strength is the colour change across the ray; along is the change over a segment
                // perpendicular to it at the same point. alignment nears 1 when the edge crosses
                // the ray. Example: strength 30, along 10 gives 30/41 ≈ 0.73.
                float strength = map.bilinearColorDelta(innerX, innerY, outerX, outerY);
                float testX = cx + cos * distance;
                float testY = cy + sin * distance;
                float along = map.bilinearColorDelta(
                        testX - sin * tangentSpan, testY + cos * tangentSpan,
                        testX + sin * tangentSpan, testY - cos * tangentSpan
                );
                float alignment = BallUtilsKt.coerceInFloat(strength / (along + strength + 1.0f), 0f, 1f);
                // proximity is 1 at the expected radius and 0 beyond ±18% of it. With alignment it
                // only scales strength between 0.70× and 1.00×, while a non-cloth to cloth step
                // adds a flat 4.
                float proximity = BallUtilsKt.coerceInFloat(
                        1.0f - Math.abs(distance - approximateRadius) / (approximateRadius * 0.18f), 0f, 1f
                );
                float beadScore = (!map.isCloth(innerPx, innerPy) && map.isCloth(outerPx, outerPy))
                        ? 4.0f : 0.0f;
                float score = strength
                        * (0.70f + alignment * 0.22f + proximity * 0.08f)
                        + beadScore;

                if (score > beaded) {
                    beaded = score;
                    bestDistance = distance;
                    bestStrength = strength;
                    bestAlignment = alignment;
                }
            }

            // Needs at least 4 in-map samples, best strength ≥ 9.5 and alignment ≥ 0.40.
            if (valid >= 4 && bestStrength >= 9.5f && bestAlignment >= 0.40f) {
                rays.add(new Ray(i, cos, sin, bestDistance, bestStrength, bestAlignment));
            }
        }

        return rays;
    }

    // Weighted least squares fit of distance = radius + dx * cos + dy * sin.
    @Nullable
    public static Model fitLine(List<Ray> rays) {
        if (rays.size() < 3) {
            return null;
        }

        double sw = 0.0;
        double swx = 0.0;
        double swy = 0.0;
        double swxx = 0.0;
        double swxy = 0.0;
        double swyy = 0.0;
        double swz = 0.0;
        double swxz = 0.0;
        double swyz = 0.0;

        // For a circle centered (dx, dy) from the ray origin, distance along (cos, sin) ≈ radius +
        // dx·cos + dy·sin. The weight is (0.65 + 0.35·alignment) × clamp(strength/54, 0.45, 1.3).
        // Example: strength 27, alignment 0.6 gives 0.86 × 0.5 = 0.43.
        for (Ray ray : rays) {
            double x = ray.cos;
            double y = ray.sin;
            double z = ray.distance;
            float strength = BallUtilsKt.coerceInFloat(ray.strength / 54.0f, 0.45f, 1.3f);
            double weight = (0.65f + ray.alignment * 0.35f) * strength;
            sw += weight;
            swx += weight * x;
            swy += weight * y;
            swxx += weight * x * x;
            swxy += weight * x * y;
            swyy += weight * y * y;
            swz += weight * z;
            swxz += weight * x * z;
            swyz += weight * y * z;
        }

        // Normal equations for radius, dx and dy; after elimination the last column holds the
        // solution.
        double[][] a = {
                {sw, swx, swy, swz},
                {swx, swxx, swxy, swxz},
                {swy, swxy, swyy, swyz}
        };

        // Gauss-Jordan elimination with partial pivoting.
        for (int pivot = 0; pivot < 3; pivot++) {
            int best = pivot;
            for (int row = pivot + 1; row < 3; row++) {
                if (Math.abs(a[row][pivot]) > Math.abs(a[best][pivot])) {
                    best = row;
                }
            }
            // A near-zero pivot means the rays cannot separate the unknowns, for example when all
            // share one angle.
            if (Math.abs(a[best][pivot]) < 1.0e-8) {
                return null;
            }
            if (best != pivot) {
                double[] tmp = a[best];
                a[best] = a[pivot];
                a[pivot] = tmp;
            }
            double scale = a[pivot][pivot];
            for (int column = pivot; column < 4; column++) {
                a[pivot][column] /= scale;
            }
            for (int row = 0; row < 3; row++) {
                if (row == pivot) {
                    continue;
                }
                double factor = a[row][pivot];
                for (int column = pivot; column < 4; column++) {
                    a[row][column] -= factor * a[pivot][column];
                }
            }
        }

        return new Model((float) a[0][3], (float) a[1][3], (float) a[2][3], 0f, 0f, 0, 0f, 0f);
    }

    /**
     * Sorts a copy, so the caller's order is kept. Empty gives 0; an even size averages the middle
     * pair, e.g. [1, 3, 2, 4] gives 2.5.
     */
    public static float median(ArrayList<Float> values) {
        if (values.isEmpty()) {
            return 0f;
        }
        List<Float> copy = new ArrayList<Float>(values);
        Collections.sort(copy);
        int middle = copy.size() / 2;
        return copy.size() % 2 == 1 ? copy.get(middle) : (copy.get(middle - 1) + copy.get(middle)) * 0.5f;
    }

    private static int countTrue(boolean[] values) {
        int count = 0;
        for (boolean value : values) {
            if (value) {
                count++;
            }
        }
        return count;
    }
}
