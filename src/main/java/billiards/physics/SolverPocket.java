/*
 * Describes a pocket as an immutable value made of a drawn center, a radius and a separate physics
 * center, with solver points for both centers. Equality and hashing include both points, so two
 * pockets that share a center but have different physics centers are distinct keys.
 */
package billiards.physics;

import app.benchmark.CommonUtils;
import kotlin.jvm.internal.Intrinsics;

public final class SolverPocket {
    public final SolverPoint center;
    public final float radiusY;
    public final SolverPoint physicsCenter;

    public SolverPocket(SolverPoint center, float radiusY, SolverPoint physicsCenter) {
        this.center = center;
        this.radiusY = radiusY;
        this.physicsCenter = physicsCenter;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SolverPocket)) {
            return false;
        }
        SolverPocket solverPocket = (SolverPocket) other;
        // Intrinsics.areEqual is used for the points, but hashCode calls hashCode on both, so both
        // must be non-null for hashing.
        return Intrinsics.areEqual(this.center, solverPocket.center) && Float.compare(this.radiusY, solverPocket.radiusY) == 0 && Intrinsics.areEqual(this.physicsCenter, solverPocket.physicsCenter);
    }

    @Override
    public final int hashCode() {
        // Starts from center, mixes in radiusY, then adds physicsCenter, mirroring the three
        // fields that equals checks.
        return this.physicsCenter.hashCode() + CommonUtils.hashFloat(this.radiusY, this.center.hashCode() * 31, 31);
    }

    @Override
    public final String toString() {
        return "SolverPocket(center=" + this.center + ", radiusY=" + this.radiusY + ", physicsCenter=" + this.physicsCenter + ")";
    }
}
