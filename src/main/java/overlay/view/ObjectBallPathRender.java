/*
 * Keeps one object ball's render data behind final fields. The segments list itself can still be
 * modified by whoever holds it. Equality and hashing read the list's contents, so changing it
 * after an instance is used as a map key or set element changes its hash.
 */
package overlay.view;

import android.graphics.PointF;

import app.benchmark.CommonUtils;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

/**
 * Render data for one object ball's path: its color, path segments, radius and the pocket it heads for
 * (null when there is none).
 */
public final class ObjectBallPathRender {
    public final int ballIndex;
    public final int color;
    /**
     * A raw ArrayList whose element type is not fixed here; equals and hashCode defer to the
     * list's own implementations.
     */
    public final ArrayList segments;
    public final float radius;
    public final PointF pocket;

    public ObjectBallPathRender(final int ballIndex,
                                final int color,
                                final ArrayList segments,
                                final float radius,
                                final PointF pocket) {
        this.ballIndex = ballIndex;
        this.color = color;
        this.segments = segments;
        this.radius = radius;
        this.pocket = pocket;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ObjectBallPathRender)) return false;
        ObjectBallPathRender other = (ObjectBallPathRender) o;
        // Float.compare treats NaN radii as equal, and Intrinsics.areEqual counts two null pockets
        // as equal.
        return ballIndex == other.ballIndex && color == other.color && segments.equals(other.segments)
                && Float.compare(radius, other.radius) == 0 && Intrinsics.areEqual(pocket, other.pocket);
    }

    @Override
    public final int hashCode() {
        // Starts from ballIndex * 31, then folds in color, the segments hash and radius through
        // the CommonUtils helpers; a null pocket adds 0.
        int hash = CommonUtils.hashInt(color, Integer.hashCode(ballIndex) * 31, 31);
        hash = CommonUtils.hashFloat(radius, (segments.hashCode() + hash) * 31, 31);
        return hash + (pocket == null ? 0 : pocket.hashCode());
    }

    @Override
    public final String toString() {
        return "ObjectBallPathRender(ballIndex=" + ballIndex + ", color=" + color + ", segments=" + segments
                + ", radius=" + radius + ", pocket=" + pocket + ")";
    }
}
