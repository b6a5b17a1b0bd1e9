/*
 * Describes a segment from a start point to an end point with a half width, plus paint settings:
 * color, alpha, a paint half width, a layer id and a conditional-presence flag. Instances are
 * immutable. copyForGeometry builds a new instance that keeps every value but forces the flag on.
 * A constant restoreForGeometry value of true appears in the hash and the text form but is not
 * stored, so it never affects equality.
 */
package app.detect;

import app.benchmark.CommonUtils;

public final class NormalizedSegment {
    public final float startX;
    public final float startY;
    public final float endX;
    public final float endY;
    public final float halfWidth;
    public final int paintRgb;
    public final float paintAlpha;
    public final float paintHalfWidth;
    public final int paintLayerId;
    public final boolean paintPresenceConditional;

    public NormalizedSegment(float startX, float startY, float endX, float endY, float halfWidth, int paintRgb, float paintAlpha, float paintHalfWidth, int paintLayerId, boolean paintPresenceConditional) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.halfWidth = halfWidth;
        this.paintRgb = paintRgb;
        this.paintAlpha = paintAlpha;
        this.paintHalfWidth = paintHalfWidth;
        this.paintLayerId = paintLayerId;
        this.paintPresenceConditional = paintPresenceConditional;
    }

    /** Copy of the segment with paintPresenceConditional set to true. */
    public static NormalizedSegment copyForGeometry(NormalizedSegment x) {
        // Every field except paintPresenceConditional is read from the source. The copy therefore
        // equals the original exactly when the original's flag was already true.
        float startX = x.startX;
        float startY = x.startY;
        float endX = x.endX;
        float endY = x.endY;
        float halfWidth = x.halfWidth;
        int paintRgb = x.paintRgb;
        float paintAlpha = x.paintAlpha;
        float paintHalfWidth = x.paintHalfWidth;
        int paintLayerId = x.paintLayerId;
        return new NormalizedSegment(startX, startY, endX, endY, halfWidth, paintRgb, paintAlpha, paintHalfWidth, paintLayerId, true);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof NormalizedSegment) {
            NormalizedSegment y = (NormalizedSegment)other;
            // All ten stored fields take part. The floats use Float.compare, so NaN coordinates
            // compare equal and 0.0f differs from -0.0f.
            return Float.compare(this.startX, y.startX) == 0 && Float.compare(this.startY, y.startY) == 0 && Float.compare(this.endX, y.endX) == 0 && Float.compare(this.endY, y.endY) == 0 && Float.compare(this.halfWidth, y.halfWidth) == 0 && this.paintRgb == y.paintRgb && Float.compare(this.paintAlpha, y.paintAlpha) == 0 && Float.compare(this.paintHalfWidth, y.paintHalfWidth) == 0 && this.paintLayerId == y.paintLayerId && this.paintPresenceConditional == y.paintPresenceConditional;
        }
        return false;
    }

    public int hashCode() {
        // Starts from startX and folds every field in declaration order through the CommonUtils
        // helpers. It then adds a constant for the unstored true value, which shifts every hash by
        // the same amount and leaves the equals contract intact.
        return Boolean.hashCode(true) + CommonUtils.hashBoolean(this.paintPresenceConditional, CommonUtils.hashInt(this.paintLayerId, CommonUtils.hashFloat(this.paintHalfWidth, CommonUtils.hashFloat(this.paintAlpha, CommonUtils.hashInt(this.paintRgb, CommonUtils.hashFloat(this.halfWidth, CommonUtils.hashFloat(this.endY, CommonUtils.hashFloat(this.endX, CommonUtils.hashFloat(this.startY, Float.hashCode(this.startX) * 31, 31), 31), 31), 31), 31), 31), 31), 31), 31);
    }

    public String toString() {
        return "NormalizedSegment(startX=" + this.startX + ", startY=" + this.startY + ", endX=" + this.endX + ", endY=" + this.endY + ", halfWidth=" + this.halfWidth + ", paintRgb=" + this.paintRgb + ", paintAlpha=" + this.paintAlpha + ", paintHalfWidth=" + this.paintHalfWidth + ", paintLayerId=" + this.paintLayerId + ", paintPresenceConditional=" + this.paintPresenceConditional + ", restoreForGeometry=true)";
    }
}
