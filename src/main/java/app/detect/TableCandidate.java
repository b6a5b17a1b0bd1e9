/*
 * Holds one candidate table: its rectangle and confidence, the detected pockets, the outer rail
 * and physical cushion rectangles, and an estimated ball radius. equals, hashCode and toString all
 * cover the six fields.
 */
package app.detect;

import android.graphics.RectF;

import app.benchmark.CommonUtils;

import java.util.ArrayList;

public final class TableCandidate {

    public final RectF rect;
    public final float confidence;
    public final ArrayList<DetectedPocket> pockets;
    public final RectF outerRailRect;
    public final RectF physicalCushionRect;
    public final float ballRadius;

    public TableCandidate(
            RectF rect,
            float confidence,
            ArrayList<DetectedPocket> pockets,
            RectF outerRailRect,
            RectF physicalCushionRect,
            float ballRadius
    ) {
        // References are stored as given, with no copy. Later changes to these RectF objects or to
        // the pockets list therefore change what equals, hashCode and toString see.
        this.rect = rect;
        this.confidence = confidence;
        this.pockets = pockets;
        this.outerRailRect = outerRailRect;
        this.physicalCushionRect = physicalCushionRect;
        this.ballRadius = ballRadius;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TableCandidate)) return false;

        TableCandidate that = (TableCandidate) other;
        // Every reference field must be non-null, because equals and hashCode call methods on each
        // one directly. RectF and list equality compare contents, and the floats use
        // Float.compare.
        if (!this.rect.equals(that.rect)) return false;
        if (Float.compare(this.confidence, that.confidence) != 0) return false;
        if (!this.pockets.equals(that.pockets)) return false;
        if (!this.outerRailRect.equals(that.outerRailRect)) return false;
        if (!this.physicalCushionRect.equals(that.physicalCushionRect)) return false;

        return Float.compare(this.ballRadius, that.ballRadius) == 0;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in the same order that equals checks them, with a factor of 31 between
        // steps, so equal candidates hash alike.
        int hash = this.rect.hashCode() * 31;
        hash = CommonUtils.hashFloat(this.confidence, hash, 31);
        hash = (this.pockets.hashCode() + hash) * 31;
        hash = (this.outerRailRect.hashCode() + hash) * 31;
        hash = (this.physicalCushionRect.hashCode() + hash) * 31;

        return Float.hashCode(this.ballRadius) + hash;
    }

    @Override
    public final String toString() {
        return "TableCandidate(rect=" + this.rect +
                ", confidence=" + this.confidence +
                ", pockets=" + this.pockets +
                ", outerRailRect=" + this.outerRailRect +
                ", physicalCushionRect=" + this.physicalCushionRect +
                ", ballRadius=" + this.ballRadius + ")";
    }
}
