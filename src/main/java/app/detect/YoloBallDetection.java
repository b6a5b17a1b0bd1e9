/*
 * One detected box, given by its center, width and height with a confidence, kept as an immutable
 * value. The class index is always 0 and is not stored.
 */
package app.detect;

import app.benchmark.CommonUtils;

public final class YoloBallDetection {
    public final float centerX;
    public final float centerY;
    public final float width;
    public final float height;
    public final float confidence;

    public YoloBallDetection(float centerX, float centerY, float width, float height, float confidence) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.width = width;
        this.height = height;
        this.confidence = confidence;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof YoloBallDetection) {
            YoloBallDetection t = (YoloBallDetection) other;
            // All five floats must match under Float.compare, so NaN values compare equal and 0.0f
            // differs from -0.0f.
            return Float.compare(this.centerX, t.centerX) == 0 && Float.compare(this.centerY, t.centerY) == 0 && Float.compare(this.width, t.width) == 0 && Float.compare(this.height, t.height) == 0 && Float.compare(this.confidence, t.confidence) == 0;
        }
        return false;
    }

    public int hashCode() {
        // Hashes the five fields in order from centerX, then adds the hash of the constant class
        // index 0, which changes no comparison.
        return Integer.hashCode(0) + CommonUtils.hashFloat(this.confidence, CommonUtils.hashFloat(this.height, CommonUtils.hashFloat(this.width, CommonUtils.hashFloat(this.centerY, Float.hashCode(this.centerX) * 31, 31), 31), 31), 31);
    }

    public String toString() {
        return "YoloBallDetection(centerX=" + this.centerX + ", centerY=" + this.centerY + ", width=" + this.width + ", height=" + this.height + ", confidence=" + this.confidence + ", classIndex=0)";
    }
}
