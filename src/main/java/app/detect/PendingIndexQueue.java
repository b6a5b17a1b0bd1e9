/*
 * Appends candidate indices to a growable int array, ignoring any index outside flags or whose
 * flag byte is nonzero.
 */
package app.detect;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class PendingIndexQueue {

    public byte[] flags;
    public int[] indices;
    public int count;

    public final void markIndex(int candidateIndex) {
        if (candidateIndex < 0 || candidateIndex >= flags.length || flags[candidateIndex] != 0) {
            return;
        }

        int neededCapacity = count + 1;
        if (neededCapacity > indices.length) {
            // Doubling alone would leave a zero-length array at zero, so taking the max with count
            // + 1 grows it to at least one slot.
            int newSize = indices.length * 2;
            int capacityToUse = Integer.max(newSize, neededCapacity);
            indices = Arrays.copyOf(indices, capacityToUse);
            Intrinsics.checkNotNullExpressionValue(indices, "copyOf(...)");
        }

        indices[count++] = candidateIndex;
    }
}
