/*
 * Reads RGB pixels from a frame buffer and answers per-pixel questions for the table detector. A
 * pixel is blocked when it lies under an overlay arc; blocked pixels get their colour from
 * overlay.blendPixel or, failing that, from the nearest ring of unblocked neighbours. A pixel is
 * cloth when its smoothed colour lies inside a colour sphere, and it can also be white, bright or
 * dark grey. Answers are memoised in the optional per-pixel arrays, and dirtyIndices is told of
 * each index before its flags byte is written, so the owner can reset only the touched entries.
 * fitClothColor learns the sphere that isCloth tests against.
 */
package app.detect;

import android.graphics.RectF;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class ClothMap {

    /**
     * A duplicate of the source, so it shares the source's bytes but has its own position and
     * limit; rawColor reads it only with absolute get(offset).
     */
    public final ByteBuffer buffer;
    public final int bufferLength;
    public final int width;
    public final int height;
    public final int rowStride;
    public final int pixelStride;
    public final ArcIndex overlay;
    /**
     * Optional packed 0xRRGGBB colour for each pixel, indexed y*width+x; when it is set and the
     * index is in range, rawColor reads it instead of the buffer.
     */
    public final int[] pixelCache;
    /**
     * Memoises isBlocked for each pixel: 0 not yet computed, 1 unblocked, 2 blocked.
     */
    public final byte[] clothCache;
    /**
     * Memoises smoothedColor for blocked pixels. Bit 0x1000000 marks a filled entry, so a cached
     * black (0) is not mistaken for an empty slot.
     */
    public final int[] colorCache;
    /**
     * One byte per pixel shared by isBlocked, isCloth and classifyPixel. Each method has its own
     * "computed" bit, so the three caches fill independently within the same byte.
     */
    public final byte[] flags;
    public final PendingIndexQueue dirtyIndices;

    /**
     * The cloth model is a sphere in RGB space with centre (clothR, clothG, clothB) and squared
     * radius clothRadiusSq; isCloth answers false for every pixel while hasColorModel is false.
     */
    public boolean hasColorModel;
    public float clothR;
    public float clothG;
    public float clothB;
    public float clothRadiusSq;
    /**
     * Set by fitClothColor as soon as it runs, whether or not it finds a model; candidateCount is
     * the number of unblocked grid samples it took.
     */
    public boolean scanned;
    public int candidateCount;

    public ClothMap(
            ByteBuffer source,
            int width,
            int height,
            int rowStride,
            int pixelStride,
            FeltModel clothColor,
            ArcIndex overlay,
            int[] pixelCache,
            byte[] clothCache,
            int[] colorCache,
            byte[] flags,
            PendingIndexQueue dirtyIndices,
            int defaultsMask
    ) {
        Intrinsics.checkNotNullParameter(source, "source");
        this.width = width;
        this.height = height;
        this.rowStride = rowStride;
        this.pixelStride = pixelStride;
        this.overlay = overlay;
        // A set bit in defaultsMask leaves the matching optional cache unset.
        this.pixelCache = (defaultsMask & 0x80) != 0 ? null : pixelCache;
        this.clothCache = (defaultsMask & 0x100) != 0 ? null : clothCache;
        this.colorCache = (defaultsMask & 0x200) != 0 ? null : colorCache;
        this.flags = (defaultsMask & 0x400) != 0 ? null : flags;
        this.dirtyIndices = (defaultsMask & 0x800) != 0 ? null : dirtyIndices;
        this.buffer = source.duplicate();
        this.bufferLength = this.buffer.capacity();
        this.hasColorModel = clothColor != null;
        clothR = clothColor == null ? 0f : clothColor.red;
        clothG = clothColor == null ? 0f : clothColor.green;
        clothB = clothColor == null ? 0f : clothColor.blue;
        // Without a model the squared radius defaults to 72*72 = 5184, but isCloth does not read
        // it until a model exists.
        clothRadiusSq = clothColor == null ? 72f * 72f : clothColor.distanceSquared;
    }

    /**
     * Samples a 15-by-9 grid over the table rect, skipping blocked pixels. The model is set from
     * the per-channel median colour and a tolerance taken from how far the samples spread around
     * it.
     */
    public final FeltModel fitClothColor(RectF table) {
        Intrinsics.checkNotNullParameter(table, "table");
        scanned = true;
        int cols = 15;
        int rows = 9;
        ArrayList<Integer> samples = new ArrayList<>(180);

        for (int row = 0; row < rows; row++) {
            // Rows run from 10% to 90% of the table height: row 0 gives fy = 0.1, and row 8 gives
            // 0.1 + 8*0.8/8 = 0.9.
            float fy = 0.1f + row * 0.8f / (rows - 1);
            int y = (int) (table.top + table.height() * fy);
            // The clamp keeps each sample inside the frame when the table rect reaches past its
            // edge.
            y = RangesKt.coerceIn(y, 0, height - 1);

            for (int col = 0; col < cols; col++) {
                // Columns run from 6% to 94% of the width in steps of 0.88/14, about 0.063.
                float fx = 0.06f + col * 0.88f / (cols - 1);
                int x = (int) (table.left + table.width() * fx);
                x = RangesKt.coerceIn(x, 0, width - 1);

                if (!isBlocked(x, y)) {
                    samples.add(rawColor(x, y));
                }
            }
        }

        candidateCount = samples.size();

        // At most 135 samples exist. With fewer than 24 unblocked ones no model is returned,
        // although scanned and candidateCount have already been updated.
        if (samples.size() < 24) {
            return null;
        }

        // Median center
        float centerR = medianChannel(samples, 16);
        float centerG = medianChannel(samples, 8);
        float centerB = medianChannel(samples, 0);

        // Distances from center
        List<Float> distances = new ArrayList<>(samples.size());
        for (int c : samples) {
            int r = c >>> 16 & 0xFF;
            int g = c >>> 8 & 0xFF;
            int b = c & 0xFF;
            float dr = r - centerR;
            float dg = g - centerG;
            float db = b - centerB;
            distances.add((float) Math.sqrt((double) (dr * dr + dg * dg + db * db)));
        }

        distances = CollectionsKt.sorted(distances);
        // This is the third-quartile index: 135 distances give (134*3)/4 = 100. The size is at
        // least 24 here, so the clamp never bites.
        int q3Idx = RangesKt.coerceIn((distances.size() - 1) * 3 / 4, 0, CollectionsKt.getLastIndex(distances));
        float q3 = distances.get(q3Idx);
        // Tolerance is 18 + 2.25*q3, clamped to [48, 125]. For example, q3 = 20 gives 63; q3 = 10
        // gives 40.5, which is raised to 48; q3 = 60 gives 153, which is cut to 125.
        float tolerance = RangesKt.coerceIn(18f + q3 * 2.25f, 48f, 125f);

        clothR = centerR;
        clothG = centerG;
        clothB = centerB;
        // The radius is stored squared so isCloth can compare without taking a square root.
        clothRadiusSq = tolerance * tolerance;
        hasColorModel = true;

        return new FeltModel(clothR, clothG, clothB, clothRadiusSq);
    }

    /**
     * Unblocked pixels return their raw colour. Blocked ones return blendPixel's answer, which may
     * be null, and callers read null as no usable colour. A blocked pixel implies overlay is
     * non-null.
     */
    public final Integer colorAt(int x, int y) {
        int color = rawColor(x, y);
        if (!isBlocked(x, y)) {
            return color;
        }
        return overlay != null ? overlay.blendPixel(x, y, color) : null;
    }

    /**
     * Returns the Euclidean RGB distance between the bilinearly interpolated smoothed colours at
     * two sub-pixel points, each clamped into the frame first. For example, x = 10.25 takes 0.75
     * of column 10 and 0.25 of column 11.
     */
    public final float bilinearColorDelta(float firstX, float firstY, float secondX, float secondY) {
        float fx0 = RangesKt.coerceIn(firstX, 0f, width - 1);
        float fy0 = RangesKt.coerceIn(firstY, 0f, height - 1);
        float fx1 = RangesKt.coerceIn(secondX, 0f, width - 1);
        float fy1 = RangesKt.coerceIn(secondY, 0f, height - 1);

        int x0 = RangesKt.coerceIn((int) fx0, 0, width - 1);
        int y0 = RangesKt.coerceIn((int) fy0, 0, height - 1);
        // At the right or bottom edge x1 equals x0, so the edge pixel simply carries the full
        // weight.
        int x1 = Math.min(width - 1, x0 + 1);
        int y1 = Math.min(height - 1, y0 + 1);

        float dx0 = RangesKt.coerceIn(fx0 - x0, 0f, 1f);
        float dy0 = RangesKt.coerceIn(fy0 - y0, 0f, 1f);
        float dx1 = 1f - dx0;
        float dy1 = 1f - dy0;

        int c00 = smoothedColor(x0, y0);
        int c10 = smoothedColor(x1, y0);
        int c01 = smoothedColor(x0, y1);
        int c11 = smoothedColor(x1, y1);

        int cx0 = RangesKt.coerceIn((int) fx1, 0, width - 1);
        int cy0 = RangesKt.coerceIn((int) fy1, 0, height - 1);
        int cx1 = Math.min(width - 1, cx0 + 1);
        int cy1 = Math.min(height - 1, cy0 + 1);

        float cx0f = RangesKt.coerceIn(fx1 - cx0, 0f, 1f);
        float cy0f = RangesKt.coerceIn(fy1 - cy0, 0f, 1f);
        float cx1f = 1f - cx0f;
        float cy1f = 1f - cy0f;

        int d00 = smoothedColor(cx0, cy0);
        int d10 = smoothedColor(cx1, cy0);
        int d01 = smoothedColor(cx0, cy1);
        int d11 = smoothedColor(cx1, cy1);

        float r1 = ((c00 >>> 16 & 0xFF) * dx1 + (c10 >>> 16 & 0xFF) * dx0) * dy1
                + ((c01 >>> 16 & 0xFF) * dx1 + (c11 >>> 16 & 0xFF) * dx0) * dy0;
        float r2 = ((d00 >>> 16 & 0xFF) * cx1f + (d10 >>> 16 & 0xFF) * cx0f) * cy1f
                + ((d01 >>> 16 & 0xFF) * cx1f + (d11 >>> 16 & 0xFF) * cx0f) * cy0f;

        float g1 = ((c00 >>> 8 & 0xFF) * dx1 + (c10 >>> 8 & 0xFF) * dx0) * dy1
                + ((c01 >>> 8 & 0xFF) * dx1 + (c11 >>> 8 & 0xFF) * dx0) * dy0;
        float g2 = ((d00 >>> 8 & 0xFF) * cx1f + (d10 >>> 8 & 0xFF) * cx0f) * cy1f
                + ((d01 >>> 8 & 0xFF) * cx1f + (d11 >>> 8 & 0xFF) * cx0f) * cy0f;

        float b1 = ((c00 & 0xFF) * dx1 + (c10 & 0xFF) * dx0) * dy1
                + ((c01 & 0xFF) * dx1 + (c11 & 0xFF) * dx0) * dy0;
        float b2 = ((d00 & 0xFF) * cx1f + (d10 & 0xFF) * cx0f) * cy1f
                + ((d01 & 0xFF) * cx1f + (d11 & 0xFF) * cx0f) * cy0f;

        float rDiff = r1 - r2;
        float gDiff = g1 - g2;
        float bDiff = b1 - b2;
        return (float) Math.sqrt((double) (rDiff * rDiff + gDiff * gDiff + bDiff * bDiff));
    }

    /**
     * Only the vertical gradient is measured: the RGB distance between the smoothed pixels one row
     * above and one row below. Rows outside the frame read as black.
     */
    public final float gradientMagnitude(int x, int y) {
        int up = smoothedColor(x, y - 1);
        int down = smoothedColor(x, y + 1);

        int rGrad = (down >>> 16 & 0xFF) - (up >>> 16 & 0xFF);
        int gGrad = (down >>> 8 & 0xFF) - (up >>> 8 & 0xFF);
        int bGrad = (down & 0xFF) - (up & 0xFF);

        return (float) Math.sqrt((double) (rGrad * rGrad + gGrad * gGrad + bGrad * bGrad));
    }

    /**
     * A pixel is blocked when it lies within radiusSquared of the segment of an arc listed in its
     * overlay bin. Off-frame points, and any map without an overlay, are never blocked.
     */
    public final boolean isBlocked(int x, int y) {
        if (overlay == null || x < 0 || x >= width || y < 0 || y >= height) {
            return false;
        }

        int index = y * width + x;

        // Bit 0x40 marks a cached result, bit 0x80 holds it.
        if (flags != null && (flags[index] & 0x40) != 0) {
            return (flags[index] & 0x80) != 0;
        }

        byte cached = clothCache != null ? clothCache[index] : 0;
        // clothCache is checked after flags, so it still answers when flags is absent.
        if (cached == 1) return false;
        if (cached == 2) return true;

        // Only the arcs in this pixel's bin are tested, and each arc's bounding box is checked
        // before the exact segment distance.
        int[] neighbors = overlay.binAt(x, y);
        boolean result = false;

        for (int neighborIndex : neighbors) {
            PixelSegment arc = overlay.arcs.get(neighborIndex);
            if (x < arc.minX || x > arc.maxX || y < arc.minY || y > arc.maxY) {
                continue;
            }

            if (arc.distanceSquaredToSegment((float) x, (float) y) <= arc.radiusSquared) {
                result = true;
                break;
            }
        }

        if (clothCache != null) {
            clothCache[index] = (byte) (result ? 2 : 1);
        }

        if (flags != null) {
            if (dirtyIndices != null) {
                dirtyIndices.markIndex(index);
            }
            // The OR keeps any cloth and classification bits already set in this byte.
            flags[index] = (byte) ((flags[index] & 0xFF) | 0x40 | (result ? 0x80 : 0));
        }

        return result;
    }

    /**
     * Off-frame points are still tested, reading as black, but their answers are never cached.
     */
    public final boolean isCloth(int x, int y) {
        int index = (x >= 0 && x < width && y >= 0 && y < height) ? y * width + x : -1;

        // Bit 0x10 marks a cached result, bit 0x20 holds it.
        if (index >= 0 && flags != null && (flags[index] & 0x10) != 0) {
            return (flags[index] & 0x20) != 0;
        }

        // The smoothed colour is used, so pixels under overlay strokes are judged by their
        // reconstructed colour.
        int color = smoothedColor(x, y);
        int r = color >>> 16 & 0xFF;
        int g = color >>> 8 & 0xFF;
        int b = color & 0xFF;

        boolean result;
        // A false answer given while no model exists is cached like any other, and it stays until
        // the owner clears that entry.
        if (!hasColorModel) {
            result = false;
        } else {
            float dr = r - clothR;
            float dg = g - clothG;
            float db = b - clothB;
            // For example, with cloth (40,110,60) and radius² 48² = 2304, the pixel (60,120,70)
            // gives 400 + 100 + 100 = 600 ≤ 2304, so it is cloth.
            result = dr * dr + dg * dg + db * db <= clothRadiusSq;
        }

        if (index >= 0 && flags != null) {
            if (dirtyIndices != null) {
                dirtyIndices.markIndex(index);
            }
            flags[index] = (byte) ((flags[index] & 0xFF) | 0x10 | (result ? 0x20 : 0));
        }

        return result;
    }

    /**
     * With flags present the answer comes from classifyPixel's cached bit; otherwise the same test
     * runs directly on colorAt. For example, (200,180,160) has min 160 and spread 40, so it is
     * bright.
     */
    public final boolean isBright(int x, int y) {
        if (flags != null) {
            return (classifyPixel(x, y) & 0x08) != 0;
        }

        Integer colorInt = colorAt(x, y);
        if (colorInt != null) {
            int color = colorInt;
            int r = color >>> 16 & 0xFF;
            int g = color >>> 8 & 0xFF;
            int b = color & 0xFF;

            int minChannel = Math.min(r, Math.min(g, b));
            int maxChannel = Math.max(r, Math.max(g, b));

            return minChannel >= 150 && maxChannel - minChannel <= 68;
        }

        return false;
    }

    /**
     * The white test is stricter than the bright one: (200,180,160) passes with brightness 180,
     * min 160 and spread 40 ≤ 44, while (255,255,150) fails on its spread of 105.
     */
    public final boolean isWhite(int x, int y) {
        if (flags != null) {
            return (classifyPixel(x, y) & 0x02) != 0;
        }

        Integer colorInt = colorAt(x, y);
        if (colorInt != null) {
            int color = colorInt;
            int r = color >>> 16 & 0xFF;
            int g = color >>> 8 & 0xFF;
            int b = color & 0xFF;

            int minChannel = Math.min(r, Math.min(g, b));
            int maxChannel = Math.max(r, Math.max(g, b));
            int brightness = (r + g + b) / 3;

            return brightness >= 172 && minChannel >= 148 && maxChannel - minChannel <= 44;
        }

        return false;
    }

    /**
     * A pixel is passable when it is unblocked, or when it is blocked but the overlay can still
     * reconstruct its colour.
     */
    public final boolean isPassable(int x, int y) {
        if (!isBlocked(x, y)) {
            return true;
        }

        if (overlay == null) {
            return false;
        }

        int color = rawColor(x, y);
        Integer blendedColor = overlay.blendPixel(x, y, color);
        return blendedColor != null;
    }

    /**
     * Packs the three bytes at the pixel's offset into 0xRRGGBB; off-frame or out-of-buffer
     * positions read as 0. For example, pixelStride 4 and rowStride 4096 put (3,2) at offset 12 +
     * 8192 = 8204.
     */
    public final int rawColor(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            return 0;
        }

        if (pixelCache != null) {
            int index = y * width + x;
            if (index >= 0 && index < pixelCache.length) {
                return pixelCache[index];
            }
        }

        int offset = x * pixelStride + y * rowStride;
        // offset+2 must be below the buffer length, because three consecutive bytes are read.
        if (offset < 0 || offset + 2 >= bufferLength) {
            return 0;
        }

        int r = buffer.get(offset) & 0xFF;
        int g = buffer.get(offset + 1) & 0xFF;
        int b = buffer.get(offset + 2) & 0xFF;

        return (r << 16) | (g << 8) | b;
    }

    public final int smoothedColor(int x, int y) {
        int color = rawColor(x, y);
        if (!isBlocked(x, y)) {
            return color;
        }

        int index;
        if (x >= 0 && x < width && y >= 0 && y < height) {
            index = y * width + x;
        } else {
            index = -1;
        }

        // Bit 0x1000000 marks a cached color.
        if (index >= 0 && colorCache != null && (colorCache[index] & 0x1000000) != 0) {
            return colorCache[index] & 0xFFFFFF;
        }

        Integer blendedColor = overlay != null ? overlay.blendPixel(x, y, color) : null;

        if (blendedColor == null) {
            // How far the search reaches grows with the widest overlay arc: maxRadius 5 gives
            // ceil(1 + 8) = 9 rings, and the count is never below 2.
            int maxRadius = (int) Math.ceil(1f + (overlay != null ? overlay.maxRadius : 0f) * 1.6f);
            maxRadius = Math.max(2, maxRadius);

            // Average the unblocked pixels on growing square rings until a ring has any.
            for (int radius = 1; radius <= maxRadius; radius++) {
                Ref.IntRef sumR = new Ref.IntRef();
                Ref.IntRef sumG = new Ref.IntRef();
                Ref.IntRef sumB = new Ref.IntRef();
                Ref.IntRef count = new Ref.IntRef();

                // This loop covers the ring's top and bottom rows, corners included; the next loop
                // adds the side columns without their corners, so each ring pixel is counted once.
                for (int dx = -radius; dx <= radius; dx++) {
                    int px = x + dx;
                    accumulateNeighbor(this, sumR, sumG, sumB, count, px, y - radius);
                    accumulateNeighbor(this, sumR, sumG, sumB, count, px, y + radius);
                }

                for (int dy = -radius + 1; dy < radius; dy++) {
                    int py = y + dy;
                    accumulateNeighbor(this, sumR, sumG, sumB, count, x - radius, py);
                    accumulateNeighbor(this, sumR, sumG, sumB, count, x + radius, py);
                }

                if (count.element > 0) {
                    int avgR = sumR.element / count.element;
                    int avgG = sumG.element / count.element;
                    int avgB = sumB.element / count.element;

                    blendedColor = (avgR << 16) | (avgG << 8) | avgB;
                    break;
                }
            }
        }

        // When no ring within reach holds an unblocked pixel the colour falls back to 0, and that
        // 0 is cached as well.
        int result = blendedColor != null ? blendedColor : 0;
        if (index >= 0 && colorCache != null) {
            colorCache[index] = result | 0x1000000;
        }

        return result;
    }

    /**
     * A cached byte is returned whole once bit 0x01 is set. It may also carry cloth and blocked
     * bits, so callers mask out the bit they need.
     */
    public final int classifyPixel(int x, int y) {
        int index;
        if (x >= 0 && x < width && y >= 0 && y < height) {
            index = y * width + x;
        } else {
            index = -1;
        }

        if (index >= 0 && flags != null) {
            int cachedFlags = flags[index] & 0xFF;
            if ((cachedFlags & 0x01) != 0) {
                return cachedFlags;
            }
        }

        // Bit 0x01 marks a classified pixel; 0x02 white, 0x04 dark grey, 0x08 bright.
        int flags = 0x01;
        Integer colorInt = colorAt(x, y);

        // A null colour leaves only 0x01 set, so the pixel counts as classified but belongs to no
        // class.
        if (colorInt != null) {
            int color = colorInt;
            int r = color >>> 16 & 0xFF;
            int g = color >>> 8 & 0xFF;
            int b = color & 0xFF;

            int minChannel = Math.min(r, Math.min(g, b));
            int maxChannel = Math.max(r, Math.max(g, b));
            int brightness = (r + g + b) / 3;

            // The classes can overlap: (200,200,200) is both white and bright, and (100,110,120),
            // with brightness 110 and spread 20, is dark grey.
            if (brightness >= 172 && minChannel >= 148 && maxChannel - minChannel <= 44) {
                flags |= 0x02;
            }

            if (brightness <= 135 && maxChannel - minChannel <= 62) {
                flags |= 0x04;
            }

            if (minChannel >= 150 && maxChannel - minChannel <= 68) {
                flags |= 0x08;
            }
        }

        // The local int named flags hides the field here, so the cache write has to go through
        // this.flags.
        if (index >= 0 && this.flags != null) {
            if (dirtyIndices != null) {
                dirtyIndices.markIndex(index);
            }
            this.flags[index] = (byte) ((this.flags[index] & 0xFF) | flags);
        }

        return flags;
    }

    /**
     * Adds one in-frame, unblocked pixel's raw channels to running sums. The IntRef accumulators
     * let every call for a ring add to the same totals.
     */
    public static final void accumulateNeighbor(
            ClothMap image,
            Ref.IntRef sumR,
            Ref.IntRef sumG,
            Ref.IntRef sumB,
            Ref.IntRef count,
            int x,
            int y
    ) {
        if (x < 0 || x >= image.width || y < 0 || y >= image.height || image.isBlocked(x, y)) {
            return;
        }

        int color = image.rawColor(x, y);
        sumR.element += color >>> 16 & 0xFF;
        sumG.element += color >>> 8 & 0xFF;
        sumB.element += color & 0xFF;
        count.element++;
    }

    /**
     * Returns the upper median of one 8-bit channel chosen by shift (16 red, 8 green, 0 blue);
     * with 4 values it picks sorted index 2. The list must not be empty, and fitClothColor ensures
     * this by requiring at least 24 samples.
     */
    public static final float medianChannel(ArrayList<Integer> colors, int shift) {
        List<Integer> values = new ArrayList<>(colors.size());
        for (int color : colors) {
            values.add(color >>> shift & 0xFF);
        }
        List<Integer> sorted = CollectionsKt.sorted(values);
        return sorted.get(sorted.size() / 2);
    }
}
