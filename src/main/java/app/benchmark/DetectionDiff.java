/*
 * Immutable value holding two comparison flags and three maximum deltas, with value-based equals,
 * hashCode and toString. The three float fields are compared and hashed so that equal objects
 * always produce equal hashes.
 */
package app.benchmark;

public final class DetectionDiff {
    public final boolean countSame;
    public final boolean indexBitExact;
    public final float maxCenterDelta;
    public final float maxSizeDelta;
    public final float maxConfidenceDelta;

    public DetectionDiff(
            boolean countSame,
            boolean indexBitExact,
            float maxCenterDelta,
            float maxSizeDelta,
            float maxConfidenceDelta) {
        this.countSame = countSame;
        this.indexBitExact = indexBitExact;
        this.maxCenterDelta = maxCenterDelta;
        this.maxSizeDelta = maxSizeDelta;
        this.maxConfidenceDelta = maxConfidenceDelta;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DetectionDiff)) return false;
        DetectionDiff that = (DetectionDiff) o;
        if (this.countSame != that.countSame) return false;
        if (this.indexBitExact != that.indexBitExact) return false;
        // Float.compare treats NaN as equal to NaN and tells 0.0 apart from -0.0, which matches
        // Float.hashCode; == does neither.
        if (Float.compare(this.maxCenterDelta, that.maxCenterDelta) != 0) return false;
        if (Float.compare(this.maxSizeDelta, that.maxSizeDelta) != 0) return false;
        return Float.compare(this.maxConfidenceDelta, that.maxConfidenceDelta) == 0;
    }

    @Override
    public int hashCode() {
        // Combines the fields with multiplier 31 in declaration order. With both flags true the
        // first two steps give 1231 * 31 + 1231 = 39392.
        int h = Boolean.hashCode(this.countSame);
        h = h * 31 + Boolean.hashCode(this.indexBitExact);
        h = h * 31 + Float.hashCode(this.maxCenterDelta);
        h = h * 31 + Float.hashCode(this.maxSizeDelta);
        h = h * 31 + Float.hashCode(this.maxConfidenceDelta);
        return h;
    }

    @Override
    public String toString() {
        // Lists the fields in declaration order.
        return "DetectionDiff(" +
                "countSame=" + this.countSame + ", " +
                "indexBitExact=" + this.indexBitExact + ", " +
                "maxCenterDelta=" + this.maxCenterDelta + ", " +
                "maxSizeDelta=" + this.maxSizeDelta + ", " +
                "maxConfidenceDelta=" + this.maxConfidenceDelta + ")";
    }
}
