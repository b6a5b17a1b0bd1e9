/*
 * Holds a rectangle as four float edges with value equality. Nothing here orders the edges, so
 * left may exceed right, or top exceed bottom, if the caller passes them that way.
 */
package app.detect;

import app.benchmark.CommonUtils;

public final class NormalizedRect {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;

    public NormalizedRect(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NormalizedRect)) {
            return false;
        }
        NormalizedRect x = (NormalizedRect) other;
        return Float.compare(this.left, x.left) == 0 && Float.compare(this.top, x.top) == 0 && Float.compare(this.right, x.right) == 0 && Float.compare(this.bottom, x.bottom) == 0;
    }

    public int hashCode() {
        // Hashes left, top, right, then bottom, multiplying by 31 at each step, so swapping two
        // edges usually gives a different hash.
        return Float.hashCode(this.bottom) + CommonUtils.hashFloat(this.right, CommonUtils.hashFloat(this.top, Float.hashCode(this.left) * 31, 31), 31);
    }

    public String toString() {
        return "NormalizedRect(left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ")";
    }
}
