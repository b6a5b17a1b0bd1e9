/*
 * Holds the starting point of a handle drag as four mutable fields, all zero until a caller fills
 * them in. Equality, hashing and text form each cover all four fields, so two states match only
 * when every coordinate matches.
 */
package overlay.view;

import app.benchmark.CommonUtils;

/** Touch-down state of a handle drag: the raw pointer position and the window position at touch-down. */
public final class DragState {
    public float downRawX;
    public float downRawY;
    public int downWindowX;
    public int downWindowY;

    public DragState() { this.downRawX = 0.0f; this.downRawY = 0.0f; this.downWindowX = 0; this.downWindowY = 0; }

    @Override public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DragState)) return false;
        DragState dragstate = (DragState) obj;
        // Float.compare is used instead of == so that NaN equals NaN and 0.0f differs from -0.0f,
        // which keeps equals consistent with Float.hashCode.
        if (Float.compare(downRawX, dragstate.downRawX) != 0) return false;
        if (Float.compare(downRawY, dragstate.downRawY) != 0) return false;
        if (downWindowX != dragstate.downWindowX) return false;
        return downWindowY == dragstate.downWindowY;
    }

    @Override
    public final int hashCode() {
        // Starts from Float.hashCode(downRawX) * 31 and passes it through the CommonUtils helpers
        // for downRawY and then downWindowX, adding downWindowY's hash last; reordering these
        // steps changes every hash value.
        return Integer.hashCode(downWindowY) +
                CommonUtils.hashInt(downWindowX, CommonUtils.hashFloat(downRawY, Float.hashCode(downRawX) * 31, 31), 31);
    }

    @Override
    public final String toString() {
        return "DragState(downRawX=" + Float.toString(downRawX) + ", downRawY=" + Float.toString(downRawY) +", downWindowX=" + Integer.toString(downWindowX) + ", downWindowY=" + Integer.toString(downWindowY) + ")" ;
    }
}
