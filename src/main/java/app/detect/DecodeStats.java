/*
 * Holds the counts and peak class score gathered while decoding one frame, as an immutable value
 * with equality over all six fields. No field is checked or derived here. Each value is taken as
 * the constructor receives it, so any ordering between the counts is up to the caller.
 */
package app.detect;

import app.benchmark.CommonUtils;

public final class DecodeStats {
    public final int validBoxPredictions;
    public final int aboveConfidenceFloor;
    public final int preNmsCount;
    public final int keptCount;
    public final float maxClassScore;
    public final boolean normalizedBoxes;

    public DecodeStats(int validBoxPredictions, int aboveConfidenceFloor, int preNmsCount, int keptCount, float maxClassScore, boolean normalizedBoxes) {
        this.validBoxPredictions = validBoxPredictions;
        this.aboveConfidenceFloor = aboveConfidenceFloor;
        this.preNmsCount = preNmsCount;
        this.keptCount = keptCount;
        this.maxClassScore = maxClassScore;
        this.normalizedBoxes = normalizedBoxes;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DecodeStats)) {
            return false;
        }
        DecodeStats v = (DecodeStats) other;
        if (this.validBoxPredictions != v.validBoxPredictions) {
            return false;
        }
        if (this.aboveConfidenceFloor != v.aboveConfidenceFloor) {
            return false;
        }
        if (this.preNmsCount != v.preNmsCount) {
            return false;
        }
        if (this.keptCount != v.keptCount) {
            return false;
        }
        // Float.compare makes two NaN scores equal and keeps 0.0f and -0.0f apart, which matches
        // float-based hashing.
        if (Float.compare(this.maxClassScore, v.maxClassScore) != 0) {
            return false;
        }
        return this.normalizedBoxes == v.normalizedBoxes;
    }

    public int hashCode() {
        // Folds the fields in declaration order with multiplier 31 through the CommonUtils
        // helpers, starting from validBoxPredictions and adding the boolean last. Every field that
        // equals compares feeds in.
        return Boolean.hashCode(this.normalizedBoxes) + CommonUtils.hashFloat(this.maxClassScore, CommonUtils.hashInt(this.keptCount, CommonUtils.hashInt(this.preNmsCount, CommonUtils.hashInt(this.aboveConfidenceFloor, Integer.hashCode(this.validBoxPredictions) * 31, 31), 31), 31), 31);
    }

    public String toString() {
        return "DecodeStats(validBoxPredictions=" + this.validBoxPredictions + ", aboveConfidenceFloor=" + this.aboveConfidenceFloor + ", preNmsCount=" + this.preNmsCount + ", keptCount=" + this.keptCount + ", maxClassScore=" + this.maxClassScore + ", normalizedBoxes=" + this.normalizedBoxes + ")";
    }
}
