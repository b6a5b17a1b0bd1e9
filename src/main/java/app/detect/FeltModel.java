/*
 * Immutable value holding three float color channels and a distanceSquared value, with equality
 * over all four by Float.compare.
 */
package app.detect;

import app.benchmark.CommonUtils;

public final class FeltModel {
    public final float blue;
    public final float distanceSquared;
    public final float green;
    public final float red;

    public FeltModel(float red, float green, float blue, float distanceSquared) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.distanceSquared = distanceSquared;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FeltModel)) {
            return false;
        }
        FeltModel feltModel = (FeltModel) other;
        // Float.compare makes NaN channels equal each other and tells 0.0 from -0.0, consistent
        // with the Float.hashCode calls in hashCode.
        if (Float.compare(this.red, feltModel.red) == 0 && Float.compare(this.green, feltModel.green) == 0 && Float.compare(this.blue, feltModel.blue) == 0) {
            return Float.compare(this.distanceSquared, feltModel.distanceSquared) == 0;
        }
        return false;
    }

    public int hashCode() {
        // Folds red, green, blue and then distanceSquared with multiplier 31; toString labels the
        // channels r, g and b.
        return Float.hashCode(this.distanceSquared) + CommonUtils.hashFloat(this.blue, CommonUtils.hashFloat(this.green, Float.hashCode(this.red) * 31, 31), 31);
    }

    public String toString() {
        return "FeltModel(r=" + this.red + ", g=" + this.green + ", b=" + this.blue + ", distanceSquared=" + this.distanceSquared + ")";
    }
}
