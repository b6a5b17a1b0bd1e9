/*
 * Immutable value pairing an Evidence state with an optional Geometry and a reusedPrevious flag.
 * Evidence is compared by identity, which suits enum constants, and geometry through
 * Intrinsics.areEqual, so two null geometries match. hashCode maps a null geometry to 0 but calls
 * evidence.hashCode directly, so evidence must not be null.
 */
package capture;

import kotlin.jvm.internal.Intrinsics;

public final class Decision {
    public final Evidence evidence;
    public final Geometry geometry;
    public final boolean reusedPrevious;

    public Decision(Evidence evidence, Geometry geometry, boolean reusedPrevious) {
        this.evidence = evidence;
        this.geometry = geometry;
        this.reusedPrevious = reusedPrevious;
    }

    public final Geometry getGeometry() {
        return this.geometry;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Decision)) {
            return false;
        }
        Decision decision = (Decision) other;
        if (!(this.evidence == decision.evidence)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.geometry, decision.geometry)) {
            return false;
        }
        return this.reusedPrevious == decision.reusedPrevious;
    }

    @Override
    public final int hashCode() {
        int hash = (this.evidence.hashCode() * 31) + (this.geometry == null ? 0 : this.geometry.hashCode());
        return (hash * 31) + Boolean.hashCode(this.reusedPrevious);
    }

    @Override
    public final String toString() {
        return "Decision(evidence=" + this.evidence + ", geometry=" + this.geometry + ", reusedPrevious=" + this.reusedPrevious + ")";
    }
}
