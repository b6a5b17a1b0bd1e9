/*
 * Records how a source frame was fitted into a fixed 640 by 640 input: the source size, the size
 * after resizing, and the left and top padding. The 640 input size is not stored. It appears only
 * as constants in the hash and the text form, so every instance shares it.
 */
package app.detect;

import app.benchmark.CommonUtils;

public final class Letterbox {
    public final int sourceWidth;
    public final int sourceHeight;
    public final int resizedWidth;
    public final int resizedHeight;
    public final int padLeft;
    public final int padTop;

    public Letterbox(int sourceWidth, int sourceHeight, int resizedWidth, int resizedHeight, int padLeft, int padTop) {
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.resizedWidth = resizedWidth;
        this.resizedHeight = resizedHeight;
        this.padLeft = padLeft;
        this.padTop = padTop;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof Letterbox) {
            Letterbox x = (Letterbox)other;
            // All six stored fields must match. The fixed input size needs no check because it is
            // the same for every instance.
            if (this.sourceWidth == x.sourceWidth && this.sourceHeight == x.sourceHeight && this.resizedWidth == x.resizedWidth && this.resizedHeight == x.resizedHeight && this.padLeft == x.padLeft) {
                return this.padTop == x.padTop;
            }
        }
        return false;
    }

    public int hashCode() {
        // The two 640 constants are folded in between the source and resized sizes, in the same
        // order that toString lists the fields.
        return Integer.hashCode(this.padTop) + CommonUtils.hashInt(this.padLeft, CommonUtils.hashInt(this.resizedHeight, CommonUtils.hashInt(this.resizedWidth, CommonUtils.hashInt(640, CommonUtils.hashInt(640, CommonUtils.hashInt(this.sourceHeight, Integer.hashCode(this.sourceWidth) * 31, 31), 31), 31), 31), 31), 31);
    }

    public String toString() {
        return "Letterbox(sourceWidth=" + this.sourceWidth + ", sourceHeight=" + this.sourceHeight + ", inputWidth=640, inputHeight=640, resizedWidth=" + this.resizedWidth + ", resizedHeight=" + this.resizedHeight + ", padLeft=" + this.padLeft + ", padTop=" + this.padTop + ")";
    }
}
