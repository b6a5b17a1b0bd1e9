/*
 * Pairs a detection result with the epoch it belongs to, as an immutable value with field-wise
 * equals and hashCode.
 */
package capture;

import app.detect.DetectionResult;
import kotlin.jvm.internal.Intrinsics;

public final class PendingDetection {
    public final long epoch;
    public final DetectionResult result;

    public PendingDetection(long epoch, DetectionResult result) {
        this.epoch = epoch;
        this.result = result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingDetection)) {
            return false;
        }
        PendingDetection pendingDetection = (PendingDetection) obj;
        // Both fields must match. The result is compared through Intrinsics.areEqual, which
        // tolerates null.
        if (this.epoch == pendingDetection.epoch && Intrinsics.areEqual(this.result, pendingDetection.result)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The hash is result.hashCode() + 31*Long.hashCode(epoch). For example, epoch 2 adds 62 to
        // the result's hash.
        return this.result.hashCode() + (Long.hashCode(this.epoch) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb2 = new StringBuilder("PendingDetection(epoch=");
        sb2.append(this.epoch);
        sb2.append(", result=");
        sb2.append(this.result);
        sb2.append(")");
        return sb2.toString();
    }
}
