/*
 * Immutable value for a detected pocket: a center point, a PointKind and a radius, with equality
 * over all three.
 */
package app.detect;

import android.graphics.PointF;

import kotlin.jvm.internal.Intrinsics;

public final class DetectedPocket {
    public final PointF center;
    public final PointKind kind;
    public final float radius;

    public DetectedPocket(PointF center, PointKind kind, float radius) {
        this.center = center;
        this.kind = kind;
        this.radius = radius;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DetectedPocket)) {
            return false;
        }
        DetectedPocket detectedPocket = (DetectedPocket) obj;
        // kind compares by reference with ==, radius by Float.compare and center null-safely.
        return Intrinsics.areEqual(this.center, detectedPocket.center) && this.kind == detectedPocket.kind && Float.compare(this.radius, detectedPocket.radius) == 0;
    }

    public final int hashCode() {
        // Dereferences center and kind, so hashCode needs both non-null, though the constructor
        // does not check them.
        return Float.hashCode(this.radius) + ((this.kind.hashCode() + (this.center.hashCode() * 31)) * 31);
    }

    public final String toString() {
        return "DetectedPocket(center=" + this.center + ", kind=" + this.kind + ", radius=" + this.radius + ")";
    }
}
