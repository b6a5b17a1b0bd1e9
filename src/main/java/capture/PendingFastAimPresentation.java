/*
 * Pairs a detection result with an epoch for a pending fast aim presentation, as an immutable
 * value. It has the same shape as PendingDetection, but equals checks only for this class, so a
 * PendingDetection with identical fields never compares equal to it.
 */
package capture;

import app.detect.DetectionResult;
import kotlin.jvm.internal.Intrinsics;

public final class PendingFastAimPresentation {
    public final long epoch;
    public final DetectionResult result;

    public PendingFastAimPresentation(long epoch, DetectionResult result) {
        this.epoch = epoch;
        this.result = result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingFastAimPresentation)) {
            return false;
        }
        PendingFastAimPresentation pendingFastAimPresentation = (PendingFastAimPresentation) obj;
        if (this.epoch == pendingFastAimPresentation.epoch && Intrinsics.areEqual(this.result, pendingFastAimPresentation.result)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode XORs the high and low 32 bits, so an epoch below 2^32 hashes to itself.
        // For example, epoch 5 adds 155 to the result's hash.
        return this.result.hashCode() + (Long.hashCode(this.epoch) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb2 = new StringBuilder("PendingFastAimPresentation(epoch=");
        sb2.append(this.epoch);
        sb2.append(", result=");
        sb2.append(this.result);
        sb2.append(")");
        return sb2.toString();
    }
}
