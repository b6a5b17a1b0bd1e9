/*
 * Bundles a travel distance, a pocket and two radii into an immutable value with field-by-field
 * equality. Floats are compared with Float.compare, so NaN matches NaN and 0.0 differs from -0.0.
 * The pocket is compared through its own equals. Instances carry no behaviour beyond equality,
 * hashing and a readable toString.
 */
package billiards.physics;

import app.benchmark.CommonUtils;
import kotlin.jvm.internal.Intrinsics;

public final class Hit {
    public final float travelDistanceMetric;
    public final SolverPocket pocket;
    public final float commitRadiusMetric;
    public final float influenceRadiusMetric;

    public Hit(float travelDistanceMetric, SolverPocket pocket, float commitRadiusMetric, float influenceRadiusMetric) {
        this.travelDistanceMetric = travelDistanceMetric;
        this.pocket = pocket;
        this.commitRadiusMetric = commitRadiusMetric;
        this.influenceRadiusMetric = influenceRadiusMetric;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Hit)) {
            return false;
        }
        Hit hit = (Hit) obj;
        // Two hits are equal only when all four fields match, so a hit with the same pocket but a
        // different distance is a different key in any hashed collection.
        return Float.compare(this.travelDistanceMetric, hit.travelDistanceMetric) == 0 && Intrinsics.areEqual(this.pocket, hit.pocket) && Float.compare(this.commitRadiusMetric, hit.commitRadiusMetric) == 0 && Float.compare(this.influenceRadiusMetric, hit.influenceRadiusMetric) == 0;
    }

    @Override
    public final int hashCode() {
        // pocket must be non-null here, although equals accepts null pockets through
        // Intrinsics.areEqual.
        return Float.hashCode(this.influenceRadiusMetric) + CommonUtils.hashFloat(this.commitRadiusMetric, (this.pocket.hashCode() + (Float.hashCode(this.travelDistanceMetric) * 31)) * 31, 31);
    }

    @Override
    public final String toString() {
        return "Hit(travelDistanceMetric=" + this.travelDistanceMetric + ", pocket=" + this.pocket + ", commitRadiusMetric=" + this.commitRadiusMetric + ", influenceRadiusMetric=" + this.influenceRadiusMetric + ")";
    }
}
