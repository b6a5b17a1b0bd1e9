/*
 * Immutable value pairing an optional YoloCueRole with a non-null set of UI candidate source
 * indices.
 */
package app.detect;

import kotlin.jvm.internal.Intrinsics;

import java.util.Set;

/**
 * role may be null. Set equality compares contents, not order.
 */
public final class NativeGhostReconciliation {
    public final YoloCueRole role;
    public final Set<Integer> uiCandidateSourceIndices;

    public NativeGhostReconciliation(YoloCueRole role, Set<Integer> uiCandidateSourceIndices) {
        // Only the set is checked, so a null set fails here rather than later in hashCode.
        Intrinsics.checkNotNullParameter(uiCandidateSourceIndices, "uiCandidateSourceIndices");
        this.role = role;
        this.uiCandidateSourceIndices = uiCandidateSourceIndices;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeGhostReconciliation)) {
            return false;
        }
        NativeGhostReconciliation nativeGhostReconciliation = (NativeGhostReconciliation) other;
        // areEqual handles a null role on either side; two instances with null roles and equal
        // sets are equal.
        return Intrinsics.areEqual(this.role, nativeGhostReconciliation.role) && Intrinsics.areEqual(this.uiCandidateSourceIndices, nativeGhostReconciliation.uiCandidateSourceIndices);
    }

    public int hashCode() {
        // A null role adds 0; Set.hashCode sums element hashes, so insertion order does not affect
        // it.
        return this.uiCandidateSourceIndices.hashCode() + ((this.role == null ? 0 : this.role.hashCode()) * 31);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("NativeGhostGuideReconciliation(role=");
        sb.append(this.role);
        sb.append(", uiCandidateSourceIndices=");
        sb.append(this.uiCandidateSourceIndices);
        sb.append(")");
        return sb.toString();
    }
}
