/*
 * Immutable record of three values: an int count named different, a float maxAbs and a double
 * meanAbs. equals uses Float.compare and Double.compare, so NaN fields match each other while 0.0
 * and -0.0 do not. hashCode folds the three fields together, starting from different times 31.
 */
package app.benchmark;

public final class RawDiff {
    public final int different;
    public final float maxAbs;
    public final double meanAbs;

    public RawDiff(int different, float maxAbs, double meanAbs) {
        this.different = different;
        this.maxAbs = maxAbs;
        this.meanAbs = meanAbs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RawDiff)) {
            return false;
        }
        if (!(this.different == ((RawDiff) obj).different)) {
            return false;
        }
        if (!(Float.compare(this.maxAbs, ((RawDiff) obj).maxAbs) == 0)) {
            return false;
        }
        return Double.compare(this.meanAbs, ((RawDiff) obj).meanAbs) == 0;
    }

    @Override
    public final int hashCode() {
        int hash = Integer.hashCode(this.different) * 31;
        hash = CommonUtils.hashFloat(this.maxAbs, hash, 31);
        return Double.hashCode(this.meanAbs) + hash;
    }

    @Override
    public final String toString() {
        return "RawDiff(different=" + this.different + ", maxAbs=" + this.maxAbs + ", meanAbs=" + this.meanAbs + ")";
    }
}
