/*
 * Bundles a table rectangle with a radius as one value, with accessors and field-by-field
 * equality.
 */
package app.detect;

import android.graphics.RectF;
import kotlin.jvm.internal.Intrinsics;

/**
 * Guide table rectangle and radius.
 */
public final class GuideGeometry {
    public final RectF table;
    public final float radius;

    public GuideGeometry(RectF table, float radius) {
        this.table = table;
        this.radius = radius;
    }

    public final float getRadius() {
        return this.radius;
    }

    public final RectF getTable() {
        return this.table;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GuideGeometry)) {
            return false;
        }
        GuideGeometry t = (GuideGeometry) other;
        // Intrinsics.areEqual accepts a null table on either side. RectF equality compares the
        // four edges, and the constructor keeps the caller's RectF, so changing that RectF later
        // changes both equals and hashCode.
        if (!Intrinsics.areEqual(this.table, t.table)) {
            return false;
        }
        return Float.compare(this.radius, t.radius) == 0;
    }

    public int hashCode() {
        return Float.hashCode(this.radius) + (this.table.hashCode() * 31);
    }

    public String toString() {
        return "GuideLifecycleGeometry(table=" + this.table + ", radius=" + this.radius + ")";
    }
}
