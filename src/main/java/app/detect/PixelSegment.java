/*
 * Holds one segment with its paint attributes and an axis-aligned bounding box, and gives the
 * squared distance from a point to that segment. The segment starts at (x1, y1) and runs along
 * (dx, dy), so it ends at (x1 + dx, y1 + dy). equals covers all fifteen fields, while hashCode and
 * toString also include a restoreForGeometry flag that is always true.
 */
package app.detect;

import app.galroria.BallUtilsKt;
import app.benchmark.CommonUtils;

public final class PixelSegment {
    public final float x1;
    public final float y1;
    public final float dx;
    public final float dy;
    /**
     * Denominator of the projection in distanceSquaredToSegment; the constructor does not derive
     * it, so it must equal dx * dx + dy * dy for the result to be a true distance.
     */
    public final float lengthSquared;
    public final float radiusSquared;
    public final float paintRadius;
    public final int paintRgb;
    public final float paintAlpha;
    public final int paintLayerId;
    public final boolean paintPresenceConditional;
    /**
     * minX, minY, maxX and maxY are stored exactly as passed; nothing here checks them against the
     * segment.
     */
    public final float minX;
    public final float minY;
    public final float maxX;
    public final float maxY;

    public PixelSegment(
            float x1,
            float y1,
            float dx,
            float dy,
            float lengthSquared,
            float radiusSquared,
            float paintRadius,
            int paintRgb,
            float paintAlpha,
            int paintLayerId,
            boolean paintPresenceConditional,
            float minX,
            float minY,
            float maxX,
            float maxY
    ) {
        this.x1 = x1;
        this.y1 = y1;
        this.dx = dx;
        this.dy = dy;
        this.lengthSquared = lengthSquared;
        this.radiusSquared = radiusSquared;
        this.paintRadius = paintRadius;
        this.paintRgb = paintRgb;
        this.paintAlpha = paintAlpha;
        this.paintLayerId = paintLayerId;
        this.paintPresenceConditional = paintPresenceConditional;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    /**
     * Squared distance from a point to the segment. There is no intermediate normalisation
     * here: the projection is clamped straight to [0, 1].
     */
    public final float distanceSquaredToSegment(float px, float py) {
        // A zero lengthSquared makes t non-finite, so degenerate segments need a nonzero length.
        float t = ((px - x1) * dx + (py - y1) * dy) / lengthSquared;
        // Clamping t to [0, 1] snaps points beyond either end to that endpoint. For a segment from
        // (0, 0) with dx = 10, dy = 0 and point (15, 3), t = 1.5 becomes 1, the projection is (10,
        // 0), and the result is 25 + 9 = 34.
        float clamped = BallUtilsKt.coerceInFloat(t, 0f, 1f);
        float projectedX = x1 + dx * clamped;
        float projectedY = y1 + dy * clamped;
        float ddx = px - projectedX;
        float ddy = py - projectedY;
        return ddx * ddx + ddy * ddy;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PixelSegment)) {
            return false;
        }
        PixelSegment other = (PixelSegment) o;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, which matches
        // Float.hashCode, so equal objects hash alike.
        return Float.compare(x1, other.x1) == 0
                && Float.compare(y1, other.y1) == 0
                && Float.compare(dx, other.dx) == 0
                && Float.compare(dy, other.dy) == 0
                && Float.compare(lengthSquared, other.lengthSquared) == 0
                && Float.compare(radiusSquared, other.radiusSquared) == 0
                && Float.compare(paintRadius, other.paintRadius) == 0
                && paintRgb == other.paintRgb
                && Float.compare(paintAlpha, other.paintAlpha) == 0
                && paintLayerId == other.paintLayerId
                && paintPresenceConditional == other.paintPresenceConditional
                && Float.compare(minX, other.minX) == 0
                && Float.compare(minY, other.minY) == 0
                && Float.compare(maxX, other.maxX) == 0
                && Float.compare(maxY, other.maxY) == 0;
    }

    @Override
    public final int hashCode() {
        // Each field is folded into the running hash in declaration order with multiplier 31,
        // followed by the constant flag, so the result matches field-wise equals.
        int result = Float.hashCode(x1) * 31;
        result = CommonUtils.hashFloat(y1, result, 31);
        result = CommonUtils.hashFloat(dx, result, 31);
        result = CommonUtils.hashFloat(dy, result, 31);
        result = CommonUtils.hashFloat(lengthSquared, result, 31);
        result = CommonUtils.hashFloat(radiusSquared, result, 31);
        result = CommonUtils.hashFloat(paintRadius, result, 31);
        result = CommonUtils.hashInt(paintRgb, result, 31);
        result = CommonUtils.hashFloat(paintAlpha, result, 31);
        result = CommonUtils.hashInt(paintLayerId, result, 31);
        // restoreForGeometry is always true
        result = CommonUtils.hashBoolean(true, CommonUtils.hashBoolean(paintPresenceConditional, result, 31), 31);
        result = CommonUtils.hashFloat(minX, result, 31);
        result = CommonUtils.hashFloat(minY, result, 31);
        result = CommonUtils.hashFloat(maxX, result, 31);
        return Float.hashCode(maxY) + result;
    }

    @Override
    public final String toString() {
        return "PixelSegment(x1=" + x1 + ", y1=" + y1 + ", dx=" + dx + ", dy=" + dy + ", lengthSquared=" + lengthSquared
                + ", radiusSquared=" + radiusSquared + ", paintRadius=" + paintRadius + ", paintRgb=" + paintRgb
                + ", paintAlpha=" + paintAlpha + ", paintLayerId=" + paintLayerId + ", paintPresenceConditional="
                + paintPresenceConditional + ", restoreForGeometry=true, minX=" + minX + ", minY=" + minY
                + ", maxX=" + maxX + ", maxY=" + maxY + ")";
    }
}
