/*
 * An immutable value pairing a source index with a cue candidate and an aim candidate. Equality
 * and hashing cover all three fields, and toString prints each one by name.
 */
package app.detect;

import kotlin.jvm.internal.Intrinsics;

public final class YoloCueRole {

    public final int sourceIndex;
    public final CueCandidate cue;
    public final CueAimCandidate aim;

    public YoloCueRole(int sourceIndex, CueCandidate cue, CueAimCandidate aim) {
        this.sourceIndex = sourceIndex;
        this.cue = cue;
        this.aim = aim;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;

        if (!(other instanceof YoloCueRole)) return false;

        YoloCueRole that = (YoloCueRole) other;
        if (this.sourceIndex != that.sourceIndex) return false;

        // Intrinsics.areEqual treats two nulls as equal and calls equals otherwise.
        if (!Intrinsics.areEqual(this.cue, that.cue)) return false;

        return Intrinsics.areEqual(this.aim, that.aim);
    }

    @Override
    public final int hashCode() {
        // The hash is built as (sourceIndex * 31 + cue hash) * 31 + aim hash, so field order
        // affects the result.
        int hash = Integer.hashCode(this.sourceIndex) * 31;
        hash = (this.cue.hashCode() + hash) * 31;
        return hash + this.aim.hashCode();
    }

    @Override
    public final String toString() {
        return "YoloCueRole(sourceIndex=" + this.sourceIndex +
                ", cue=" + this.cue +
                ", aim=" + this.aim + ")";
    }
}
