/*
 * Immutable value pairing an optional recovered center and its confidence with a set of UI
 * candidate source indices; the no-argument constructor gives the empty case.
 */
package app.detect;

import android.graphics.PointF;

import kotlin.collections.EmptySet;
import app.benchmark.CommonUtils;
import kotlin.jvm.internal.Intrinsics;

import java.util.Set;

public final class NativeGhostPairEvidence {
    public final Set<Integer> uiCandidateSourceIndices;
    /**
     * May be null; equals and hashCode treat null as an ordinary value.
     */
    public final PointF recoveredCenter;
    public final float recoveredConfidence;

    public NativeGhostPairEvidence() {
        // Empty case: no center, confidence 0 and Kotlin's shared empty set.
        this(null, 0.0f, EmptySet.INSTANCE);
    }

    public NativeGhostPairEvidence(PointF recoveredCenter, float recoveredConfidence, Set<Integer> uiCandidateSourceIndices) {
        this.recoveredCenter = recoveredCenter;
        this.recoveredConfidence = recoveredConfidence;
        this.uiCandidateSourceIndices = uiCandidateSourceIndices;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeGhostPairEvidence)) {
            return false;
        }
        NativeGhostPairEvidence nativeGhostPairEvidence = (NativeGhostPairEvidence) other;
        // The sets compare with Set.equals, so order is ignored and only contents count.
        return Intrinsics.areEqual(this.recoveredCenter, nativeGhostPairEvidence.recoveredCenter) && Float.compare(this.recoveredConfidence, nativeGhostPairEvidence.recoveredConfidence) == 0 && Intrinsics.areEqual(this.uiCandidateSourceIndices, nativeGhostPairEvidence.uiCandidateSourceIndices);
    }

    public int hashCode() {
        PointF recoveredCenter = this.recoveredCenter;
        // A null center adds 0; the set's hash depends on its contents, and the set must be
        // non-null, which the three-argument constructor does not check.
        return this.uiCandidateSourceIndices.hashCode() + CommonUtils.hashFloat(this.recoveredConfidence, (recoveredCenter == null ? 0 : recoveredCenter.hashCode()) * 31, 31);
    }

    public String toString() {
        return "NativeGhostPairEvidence(recoveredCenter=" + this.recoveredCenter + ", recoveredConfidence=" + this.recoveredConfidence + ", uiCandidateSourceIndices=" + this.uiCandidateSourceIndices + ")";
    }
}
