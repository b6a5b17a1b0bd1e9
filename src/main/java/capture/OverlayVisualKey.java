/*
 * An immutable value describing one drawn overlay stroke: its line endpoints, its half width, and
 * the paint's RGB, alpha and half width, plus a conditional-presence flag. equals compares every
 * field, using Float.compare for floats. hashCode folds the fields in the same order and adds a
 * constant. toString ends with a fixed restoreForGeometry=true entry that no field holds.
 */
package capture;

import app.benchmark.CommonUtils;

public final class OverlayVisualKey {
    public final float startX;
    public final float startY;
    public final float endX;
    public final float endY;
    public final float halfWidth;
    /**
     * Colour compared as an exact int, so any difference in a channel makes two keys unequal.
     */
    public final int paintRgb;
    public final float paintAlpha;
    public final float paintHalfWidth;
    public final boolean paintPresenceConditional;

    public OverlayVisualKey(float startX, float startY, float endX, float endY, float halfWidth, int paintRgb, float paintAlpha, float paintHalfWidth, boolean paintPresenceConditional) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.halfWidth = halfWidth;
        this.paintRgb = paintRgb;
        this.paintAlpha = paintAlpha;
        this.paintHalfWidth = paintHalfWidth;
        this.paintPresenceConditional = paintPresenceConditional;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OverlayVisualKey)) {
            return false;
        }
        OverlayVisualKey overlayVisualKey = (OverlayVisualKey) obj;
        // Float.compare makes NaN equal to NaN and separates 0.0f from -0.0f. An endpoint at -0.0f
        // therefore produces a different key from one at 0.0f.
        if (Float.compare(this.startX, overlayVisualKey.startX) != 0) {
            return false;
        }
        if (Float.compare(this.startY, overlayVisualKey.startY) != 0) {
            return false;
        }
        if (Float.compare(this.endX, overlayVisualKey.endX) != 0) {
            return false;
        }
        if (Float.compare(this.endY, overlayVisualKey.endY) != 0) {
            return false;
        }
        if (Float.compare(this.halfWidth, overlayVisualKey.halfWidth) != 0) {
            return false;
        }
        if (this.paintRgb != overlayVisualKey.paintRgb) {
            return false;
        }
        if (Float.compare(this.paintAlpha, overlayVisualKey.paintAlpha) != 0) {
            return false;
        }
        if (Float.compare(this.paintHalfWidth, overlayVisualKey.paintHalfWidth) != 0) {
            return false;
        }
        if (this.paintPresenceConditional != overlayVisualKey.paintPresenceConditional) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Boolean.hashCode(true) is 1231, which is added to every key's hash. It shifts all hashes
        // by the same amount and does not distinguish keys.
        return Boolean.hashCode(true) + CommonUtils.hashBoolean(this.paintPresenceConditional, CommonUtils.hashFloat(this.paintHalfWidth, CommonUtils.hashFloat(this.paintAlpha, CommonUtils.hashInt(this.paintRgb, CommonUtils.hashFloat(this.halfWidth, CommonUtils.hashFloat(this.endY, CommonUtils.hashFloat(this.endX, CommonUtils.hashFloat(this.startY, Float.hashCode(this.startX) * 31, 31), 31), 31), 31), 31), 31), 31), 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb2 = new StringBuilder("OverlayVisualKey(startX=");
        sb2.append(this.startX);
        sb2.append(", startY=");
        sb2.append(this.startY);
        sb2.append(", endX=");
        sb2.append(this.endX);
        sb2.append(", endY=");
        sb2.append(this.endY);
        sb2.append(", halfWidth=");
        sb2.append(this.halfWidth);
        sb2.append(", paintRgb=");
        sb2.append(this.paintRgb);
        sb2.append(", paintAlpha=");
        sb2.append(this.paintAlpha);
        sb2.append(", paintHalfWidth=");
        sb2.append(this.paintHalfWidth);
        sb2.append(", paintPresenceConditional=");
        sb2.append(this.paintPresenceConditional);
        // This entry is written as literal text and reflects no field.
        sb2.append(", restoreForGeometry=true)");
        return sb2.toString();
    }
}
