/*
 * Converts segments given in normalized 0..1 frame coordinates into pixel-space PixelSegments,
 * drops those shorter than half a pixel, records the widest stroke, and buckets segment indices
 * into a row-major grid of 32px bins with a two-pass count-then-fill. blendPixel asks binAt for
 * the candidate indices under a pixel and walks them from the highest index down. It treats runs
 * of adjacent candidates sharing a paintLayerId as one group, keeps each group's best-covering
 * paint, and un-blends that paint from the pixel colour. All fields are final, so the index is
 * fully built before any lookup.
 */
package app.detect;

import app.galroria.BallUtilsKt;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Pre-baked acceleration index for the per-pixel arc blend. Materializes each segment into a PixelSegment
// (precomputed per-pixel inputs) and buckets them into a coarse 32px grid over the frame, so a per-pixel
// caller only walks the few segments that could cover that pixel.
public final class ArcIndex {
    /**
     * Shared zero-length result for empty bins and for lookups outside the frame or with no
     * segments, so none of these cases allocates.
     */
    public static final int[] EMPTY = new int[0];
    public final int width;
    public final int height;
    public final ArrayList<PixelSegment> arcs;
    /**
     * Largest stroke half-width in pixels over the kept segments, or 0 when none were kept.
     */
    public final float maxRadius;

    public final int binColumns;
    public final int binRows;
    /**
     * Indexed as binColumns * row + col; each entry lists indices into arcs in ascending order,
     * and the outer array has length zero when arcs is empty.
     */
    public final int[][] bins;

    public ArcIndex(int width, int height, List normalized) {
        PixelSegment arc;
        Float radiusBoxed;
        float maxRadius;
        // Sizes below 1 become 1, so the bin counts stay positive and the clamp range 0..width-1
        // used below is never inverted.
        this.width = width < 1 ? 1 : width;
        this.height = height < 1 ? 1 : height;
        // Ceiling division: a width of 100 gives (100 + 31) / 32 = 4 columns covering x 0..127.
        this.binColumns = ((this.width + 32) - 1) / 32;
        this.binRows = ((this.height + 32) - 1) / 32;
        int frameWidth = this.width;
        int frameHeight = this.height;
        // Stroke widths are fractions of the shorter frame side, so the same fraction yields the
        // same pixel width in portrait and landscape.
        float minSide = Math.min((float) frameWidth, (float) frameHeight);
        ArrayList pixelSegments = new ArrayList();
        for (Iterator it = normalized.iterator(); it.hasNext(); ) {
            NormalizedSegment seg = (NormalizedSegment) it.next();
            // Endpoints are clamped to [0, 1] before scaling, so every segment starts and ends
            // inside the frame; startX 0.5 on width 640 lands at 320.
            float startX = BallUtilsKt.coerceInFloat(seg.startX, 0.0f, 1.0f) * this.width;
            float startY = BallUtilsKt.coerceInFloat(seg.startY, 0.0f, 1.0f) * this.height;
            float endX = BallUtilsKt.coerceInFloat(seg.endX, 0.0f, 1.0f) * this.width;
            float endY = BallUtilsKt.coerceInFloat(seg.endY, 0.0f, 1.0f) * this.height;
            float dy = endY - startY;
            float dx = endX - startX;
            float lengthSquared = (dx * dx) + (dy * dy);
            // Segments shorter than half a pixel (squared length under 0.25) are discarded and
            // never reach arcs or the bins.
            if (lengthSquared < 0.25f) {
                arc = null;
            } else {
                // Half-width is clamped to 0..0.05 of minSide with a 0.75px floor: at minSide 480
                // a fraction of 0.01 gives 4.8px and 0 gives 0.75px. The paint radius uses the
                // same scale without the floor and is capped at halfWidth below, so paint never
                // reaches past the stroke. The bounding box is the endpoint box grown by halfWidth
                // on each side.
                float halfWidth = Math.max(0.75f, BallUtilsKt.coerceInFloat(seg.halfWidth, 0.0f, 0.05f) * minSide);
                float paintRadius = BallUtilsKt.coerceInFloat(seg.paintHalfWidth, 0.0f, 0.05f) * minSide;
                arc = new PixelSegment(
                        startX, startY, dx, dy, lengthSquared,
                        halfWidth * halfWidth,
                        paintRadius > halfWidth ? halfWidth : paintRadius, seg.paintRgb,
                        BallUtilsKt.coerceInFloat(seg.paintAlpha, 0.0f, 1.0f),
                        seg.paintLayerId, seg.paintPresenceConditional,
                        Math.min(startX, endX) - halfWidth,
                        Math.min(startY, endY) - halfWidth,
                        Math.max(startX, endX) + halfWidth,
                        Math.max(startY, endY) + halfWidth);
            }
            if (arc != null) {
                pixelSegments.add(arc);
            }
        }
        this.arcs = pixelSegments;
        Iterator radiusIt = pixelSegments.iterator();
        // With no kept segments the boxed value stays null and maxRadius falls through as 0.
        if (!radiusIt.hasNext()) {
            radiusBoxed = null;
            maxRadius = 0.0f;
        } else {
            // radiusSquared is halfWidth squared, so its square root recovers each segment's pixel
            // half-width.
            float largest = (float) Math.sqrt(((PixelSegment) radiusIt.next()).radiusSquared);
            while (radiusIt.hasNext()) {
                largest = Math.max(largest, (float) Math.sqrt(((PixelSegment) radiusIt.next()).radiusSquared));
            }
            Float largestBoxed = Float.valueOf(largest);
            radiusBoxed = largestBoxed;
            maxRadius = 0.0f;
        }
        if (radiusBoxed != null) {
            maxRadius = radiusBoxed.floatValue();
        }
        this.maxRadius = maxRadius;
        // binAt tests arcs.isEmpty() before indexing, so this empty bin table is never read.
        if (this.arcs.isEmpty()) {
            this.bins = new int[0][];
            return;
        }
        // First pass counts the segments per bin, second pass fills each bin with segment indices.
        int columns = this.binColumns;
        int rows = this.binRows;
        int[] counts = new int[columns * rows];
        int n = this.arcs.size();
        for (int idx = 0; idx < n; idx++) {
            // Box corners are truncated to int and clamped into the frame before dividing by 32,
            // so a box reaching past an edge, such as minX -4.8, maps to column 0. The segment is
            // counted in every bin its box touches, including bins the stroke itself may miss.
            int col0 = BallUtilsKt.coerceInInt((int) this.arcs.get(idx).minX, 0, this.width - 1) / 32;
            int col1 = BallUtilsKt.coerceInInt((int) this.arcs.get(idx).maxX, 0, this.width - 1) / 32;
            int row0 = BallUtilsKt.coerceInInt((int) this.arcs.get(idx).minY, 0, this.height - 1) / 32;
            int row1 = BallUtilsKt.coerceInInt((int) this.arcs.get(idx).maxY, 0, this.height - 1) / 32;
            // Both loops include their last row and column, so a box inside a single bin still
            // counts once.
            if (row0 <= row1) {
                while (true) {
                    int rowBase = this.binColumns * row0;
                    if (col0 <= col1) {
                        int col = col0;
                        while (true) {
                            counts[rowBase + col] = counts[rowBase + col] + 1;
                            if (col == col1) {
                                break;
                            } else {
                                col++;
                            }
                        }
                    }
                    if (row0 == row1) {
                        break;
                    } else {
                        row0++;
                    }
                }
            }
        }
        int[][] bins = new int[rows * columns][];
        int binCount = bins.length;
        int i = 0;
        while (i < binCount) {
            // Each bin is sized exactly to its count; empty bins share EMPTY.
            bins[i] = counts[i] == 0 ? EMPTY : new int[counts[i]];
            i++;
        }
        this.bins = bins;
        // Per-bin write cursor. The second pass recomputes the same bin ranges as the first, so
        // each cursor ends exactly at its count; if the two passes ever disagree, a bin would
        // overflow or keep unwritten zero entries.
        int[] fill = new int[columns * this.binRows];
        int arcCount = this.arcs.size();
        // Indices are visited in ascending order, so each bin lists its segments in input order,
        // which is the order blendPixel's layer grouping depends on.
        for (int idx = 0; idx < arcCount; idx++) {
            int col0 = BallUtilsKt.coerceInInt((int) this.arcs.get(idx).minX, 0, this.width - 1) / 32;
            int col1 = BallUtilsKt.coerceInInt((int) this.arcs.get(idx).maxX, 0, this.width - 1) / 32;
            int row0 = BallUtilsKt.coerceInInt((int) this.arcs.get(idx).minY, 0, this.height - 1) / 32;
            int row1 = BallUtilsKt.coerceInInt((int) this.arcs.get(idx).maxY, 0, this.height - 1) / 32;
            if (row0 <= row1) {
                while (true) {
                    int rowBase = this.binColumns * row0;
                    if (col0 <= col1) {
                        int col = col0;
                        while (true) {
                            int bin = rowBase + col;
                            int[] binEntries = this.bins[bin];
                            binEntries[fill[bin]] = idx;
                            fill[bin] = fill[bin] + 1;
                            if (col == col1) {
                                break;
                            } else {
                                col++;
                            }
                        }
                    }
                    if (row0 == row1) {
                        break;
                    } else {
                        row0++;
                    }
                }
            }
        }
    }

    /**
     * Checks whether pixel could be paint blended at weight blend over some base in 0..255: such
     * results span paint*blend to paint*blend + (1 - blend)*255, widened by half a unit for
     * rounding. With paint 200 and blend 0.5 the span is 100..227.5, so a pixel of 90 fails.
     */
    public static boolean withinBlendRange(float pixel, float paint, float blend) {
        float scaled = paint * blend;
        return pixel + 0.5f >= scaled && pixel - 0.5f <= scaled + ((1.0f - blend) * 255.0f);
    }

    /**
     * Maps a pixel to its bin; at (70, 40) with 4 columns the bin is 4 * 1 + 2 = 6.
     */
    public final int[] binAt(int x, int y) {
        if (this.arcs.isEmpty() || x < 0 || x >= this.width || y < 0 || y >= this.height) {
            return EMPTY;
        }
        return this.bins[(this.binColumns * (y / 32)) + (x / 32)];
    }

    // Removes painted arc layers from the pixel; returns null when only unpainted segments cover it
    // and the input colour when nothing was removed.
    public final Integer blendPixel(int x, int y, int rgb) {
        int[] candidates = binAt(x, y);
        if (candidates.length == 0) {
            return Integer.valueOf(rgb);
        }
        float centerX = x;
        float centerY = y;
        // Channels stay as floats so successive group un-blends compound without rounding until
        // the final repack.
        float outputR = (rgb >>> 16) & 255;
        float outputG = (rgb >>> 8) & 255;
        float outputB = rgb & 255;
        // covered: some stroke contains the pixel; alpha: at least one paint was removed;
        // literalHit: the pixel lies in an unpainted stroke or in a painted stroke with no usable
        // paint.
        boolean covered = false;
        boolean alpha = false;
        boolean literalHit = false;
        // Candidates are walked from the highest segment index down, so later segments are seen
        // first.
        int i = candidates.length - 1;
        while (i >= 0) {
            PixelSegment arc = this.arcs.get(candidates[i]);
            // A negative layer id marks an unpainted segment: a cheap box test, then the exact
            // squared distance against halfWidth squared, and it is consumed on its own.
            if (arc.paintLayerId < 0) {
                if (centerX >= arc.minX && centerX <= arc.maxX && centerY >= arc.minY && centerY <= arc.maxY) {
                    float distance = arc.distanceSquaredToSegment(centerX, centerY);
                    if (distance <= arc.radiusSquared) {
                        covered = true;
                        literalHit = true;
                    }
                }
                i--;
                continue;
            }
            // Group state is seeded from the first member. The inner loop consumes this member and
            // every following candidate with the same layer id, stopping at a different id without
            // consuming it so the outer loop starts the next group there. Same-layer segments that
            // are not adjacent in the input therefore form separate groups.
            int paintRgb = arc.paintRgb;
            float paintAlpha = arc.paintAlpha;
            boolean paintPresenceConditional = arc.paintPresenceConditional;
            float paintCoverage = 0.0f;
            boolean groupHit = false;
            while (i >= 0) {
                PixelSegment member = this.arcs.get(candidates[i]);
                if (member.paintLayerId != arc.paintLayerId) {
                    break;
                }
                if (centerX >= member.minX && centerX <= member.maxX && centerY >= member.minY && centerY <= member.maxY) {
                    float memberDistance = member.distanceSquaredToSegment(centerX, centerY);
                    if (memberDistance <= member.radiusSquared) {
                        int memberRgb = member.paintRgb;
                        float memberAlpha = member.paintAlpha;
                        // A member with no colour (negative rgb), no alpha or zero paint radius
                        // still covers the pixel, but it counts as a literal hit rather than
                        // paint.
                        if (memberRgb >= 0 && !(memberAlpha <= 0.0f) && !(member.paintRadius <= 0.0f)) {
                            // Antialiased edge ramp of width one pixel: with paintRadius 3 a
                            // distance of 3.2 gives 0.3, and any distance up to 2.5 gives 1.
                            float coverageValue = BallUtilsKt.coerceInFloat(
                                    member.paintRadius + 0.5f - (float) Math.sqrt(memberDistance), 0.0f, 1.0f);
                            // Only a strictly higher coverage replaces the choice, so on ties the
                            // member met first (higher index) wins; the conditional flag
                            // accumulates only from members that win.
                            if (coverageValue > paintCoverage) {
                                paintPresenceConditional = paintPresenceConditional || member.paintPresenceConditional;
                                paintCoverage = coverageValue;
                                paintAlpha = memberAlpha;
                                paintRgb = memberRgb;
                            }
                            covered = true;
                        } else {
                            covered = true;
                            literalHit = true;
                        }
                        groupHit = true;
                    }
                }
                i--;
            }
            if (groupHit && paintCoverage > 0.0f && paintRgb >= 0 && paintAlpha > 0.0f) {
                // Strength is capped at 0.985, so the divisor 1 - strength below stays at least
                // 0.015; alpha 0.8 at coverage 0.5 gives 0.4.
                float strength = BallUtilsKt.coerceInFloat(paintAlpha * paintCoverage, 0.0f, 0.985f);
                if (strength > 0.001f) {
                    if (!paintPresenceConditional) {
                        // Inverts out = base * (1 - s) + paint * s: with out 150, paint 200 and s
                        // 0.4 the base is (150 - 80) / 0.6 ≈ 116.7, clamped to 0..255.
                        outputR = BallUtilsKt.coerceInFloat((outputR - (((paintRgb >>> 16) & 255) * strength)) / (1.0f - strength), 0.0f, 255.0f);
                        outputG = BallUtilsKt.coerceInFloat((outputG - (((paintRgb >>> 8) & 255) * strength)) / (1.0f - strength), 0.0f, 255.0f);
                        outputB = BallUtilsKt.coerceInFloat((outputB - ((paintRgb & 255) * strength)) / (1.0f - strength), 0.0f, 255.0f);
                        alpha = true;
                    } else if (strength > 0.0f && strength < 1.0f && paintRgb >= 0 && withinBlendRange(outputR, (paintRgb >>> 16) & 255, strength) && withinBlendRange(outputG, (paintRgb >>> 8) & 255, strength) && withinBlendRange(outputB, paintRgb & 255, strength)) {
                        outputR = BallUtilsKt.coerceInFloat((outputR - (((paintRgb >>> 16) & 255) * strength)) / (1.0f - strength), 0.0f, 255.0f);
                        outputG = BallUtilsKt.coerceInFloat((outputG - (((paintRgb >>> 8) & 255) * strength)) / (1.0f - strength), 0.0f, 255.0f);
                        outputB = BallUtilsKt.coerceInFloat((outputB - ((paintRgb & 255) * strength)) / (1.0f - strength), 0.0f, 255.0f);
                        alpha = true;
                    }
                }
            }
        }
        if (!covered) {
            return Integer.valueOf(rgb);
        }
        if (!alpha) {
            // null is returned only when a literal hit covered the pixel and no paint was removed.
            return literalHit ? null : Integer.valueOf(rgb);
        }
        // Channels round half up and are clamped, then repacked as 0xRRGGBB with the top byte
        // zero.
        int resultR = BallUtilsKt.coerceInInt((int) (0.5f + outputR), 0, 255);
        return Integer.valueOf((resultR << 16) | (BallUtilsKt.coerceInInt((int) (0.5f + outputG), 0, 255) << 8) | BallUtilsKt.coerceInInt((int) (0.5f + outputB), 0, 255));
    }
}
