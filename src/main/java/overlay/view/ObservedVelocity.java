/*
 * Immutable record of one measured motion step. It holds the elapsed time in milliseconds, the
 * pixel displacement, the per-second pixel velocity components and speed, and optional per-second
 * components in table units that may be null. The class only stores and compares these values and
 * derives none from another, so whoever builds it must keep them consistent.
 */
package overlay.view;

import app.benchmark.CommonUtils;
import kotlin.jvm.internal.Intrinsics;

public final class ObservedVelocity {
    public final double dtMs;
    public final double dxPx;
    public final double dyPx;
    public final double vxPxPerSec;
    public final double vyPxPerSec;
    public final double speedPxPerSec;
    /**
     * Boxed so that null can mark a missing table-space value. equals and hashCode treat null
     * apart from any number.
     */
    public final Double vxTablePerSec;
    public final Double vyTablePerSec;

    public ObservedVelocity(double dtMs, double dxPx, double dyPx, double vxPxPerSec, double vyPxPerSec, double speedPxPerSec, Double vxTablePerSec, Double vyTablePerSec) {
        this.dtMs = dtMs;
        this.dxPx = dxPx;
        this.dyPx = dyPx;
        this.vxPxPerSec = vxPxPerSec;
        this.vyPxPerSec = vyPxPerSec;
        this.speedPxPerSec = speedPxPerSec;
        this.vxTablePerSec = vxTablePerSec;
        this.vyTablePerSec = vyTablePerSec;
    }

    /**
     * Uses Double.compare for the primitive fields, so NaN equals NaN and 0.0 differs from -0.0.
     * The boxed fields go through Double.equals, which behaves the same way.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ObservedVelocity)) {
            return false;
        }
        ObservedVelocity velocity = (ObservedVelocity) other;
        if (Double.compare(dtMs, velocity.dtMs) != 0) {
            return false;
        }
        if (Double.compare(dxPx, velocity.dxPx) != 0) {
            return false;
        }
        if (Double.compare(dyPx, velocity.dyPx) != 0) {
            return false;
        }
        if (Double.compare(vxPxPerSec, velocity.vxPxPerSec) != 0) {
            return false;
        }
        if (Double.compare(vyPxPerSec, velocity.vyPxPerSec) != 0) {
            return false;
        }
        if (Double.compare(speedPxPerSec, velocity.speedPxPerSec) != 0) {
            return false;
        }
        if (!Intrinsics.areEqual(vxTablePerSec, velocity.vxTablePerSec)) {
            return false;
        }
        if (!Intrinsics.areEqual(vyTablePerSec, velocity.vyTablePerSec)) {
            return false;
        }
        return true;
    }

    /**
     * Hashes the fields in equals order. A null table component adds 0 before the next multiply by
     * 31.
     */
    @Override
    public final int hashCode() {
        int result = Double.hashCode(dtMs) * 31;
        result = CommonUtils.hashDouble(dxPx, result, 31);
        result = CommonUtils.hashDouble(dyPx, result, 31);
        result = CommonUtils.hashDouble(vxPxPerSec, result, 31);
        result = CommonUtils.hashDouble(vyPxPerSec, result, 31);
        result = CommonUtils.hashDouble(speedPxPerSec, result, 31);
        Double vxTable = this.vxTablePerSec;
        result = (result + (vxTable == null ? 0 : vxTable.hashCode())) * 31;
        Double vyTable = this.vyTablePerSec;
        return result + (vyTable != null ? vyTable.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "ObservedVelocity(dtMs=" + dtMs + ", dxPx=" + dxPx + ", dyPx=" + dyPx + ", vxPxPerSec=" + vxPxPerSec + ", vyPxPerSec="
                + vyPxPerSec + ", speedPxPerSec=" + speedPxPerSec + ", vxTablePerSec=" + vxTablePerSec + ", vyTablePerSec=" + vyTablePerSec + ")";
    }
}
