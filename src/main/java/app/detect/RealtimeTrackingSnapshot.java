/*
 * Snapshot type with no fields. Any two instances are equal, hashCode is a single fixed value, and
 * toString always reports null cue and aim, zero confidences and false flags.
 */
package app.detect;

import app.benchmark.CommonUtils;

// Empty snapshot: every component is fixed at its default value.
public final class RealtimeTrackingSnapshot {
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof RealtimeTrackingSnapshot) {
            if (Float.compare(0.0F, 0.0F) == 0 && Float.compare(0.0F, 0.0F) == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds two zero floats and two false flags in the order toString lists the confidences
        // and flags, so the result is the same constant for every instance.
        int hash = CommonUtils.hashBoolean(false, CommonUtils.hashFloat(0.0F, Float.hashCode(0.0F) * 31, 31), 31);
        return Boolean.hashCode(false) + hash;
    }

    @Override
    public final String toString() {
        return "RealtimeTrackingSnapshot(cue=null, aim=null, cueConfidence=0.0, aimConfidence=0.0, cueJumped=false, heldThroughMiss=false)";
    }
}
