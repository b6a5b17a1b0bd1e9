/*
 * Immutable circle given by centre and radius, compared by value. equals checks all three fields
 * with Float.compare. hashCode seeds from centerX and chains centerY through CommonUtils.hashFloat
 * with factor 31, then adds radius's hash, so equal discs hash alike and differently ordered
 * fields usually hash apart.
 */
package app.detect;

import app.benchmark.CommonUtils;

public final class SelectorDisc {
    public final float centerX;
    public final float centerY;
    public final float radius;

    public SelectorDisc(float centerX, float centerY, float radius) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SelectorDisc)) {
            return false;
        }
        SelectorDisc other = (SelectorDisc) o;
        return Float.compare(centerX, other.centerX) == 0
                && Float.compare(centerY, other.centerY) == 0
                && Float.compare(radius, other.radius) == 0;
    }

    @Override
    public final int hashCode() {
        int hash = Float.hashCode(centerX) * 31;
        hash = CommonUtils.hashFloat(centerY, hash, 31);
        return Float.hashCode(radius) + hash;
    }

    @Override
    public final String toString() {
        return "SelectorDisc(cx=" + centerX + ", cy=" + centerY + ", radius=" + radius + ")";
    }
}
