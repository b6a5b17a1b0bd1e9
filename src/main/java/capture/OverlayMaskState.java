/*
 * An immutable holder of overlay mask state: the current normalized segments, their draw records,
 * the retired masks and a version counter. The no-argument constructor gives the empty state, with
 * all three lists empty and version 0. The main constructor rejects null for each of the three
 * lists.
 */
package capture;

import app.detect.NormalizedSegment;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class OverlayMaskState {
    public final List<NormalizedSegment> currentSegments;
    public final List<OverlayVisualKey> drawRecords;
    public final List<RetiredOverlayMask> retired;
    public final long version;

    public OverlayMaskState() {
        // All three fields point at Kotlin's shared empty-list singleton. Two default states are
        // therefore equal, and each has the same hash.
        this(EmptyList.INSTANCE, EmptyList.INSTANCE, EmptyList.INSTANCE, 0L);
    }

    public OverlayMaskState(List<NormalizedSegment> current, List<OverlayVisualKey> drawRecords, List<RetiredOverlayMask> retired, long version) {
        Intrinsics.checkNotNullParameter(current, "current");
        Intrinsics.checkNotNullParameter(drawRecords, "drawRecords");
        Intrinsics.checkNotNullParameter(retired, "retired");
        this.currentSegments = current;
        this.drawRecords = drawRecords;
        this.retired = retired;
        this.version = version;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OverlayMaskState)) {
            return false;
        }
        OverlayMaskState overlayMaskState = (OverlayMaskState) obj;
        if (!Intrinsics.areEqual(this.currentSegments, overlayMaskState.currentSegments)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.drawRecords, overlayMaskState.drawRecords)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.retired, overlayMaskState.retired)) {
            return false;
        }
        if (this.version != overlayMaskState.version) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is version + 31*(retired + 31*(drawRecords + 31*current)). For the default
        // state each empty list hashes to 1, giving 0 + 31*(1 + 31*(1 + 31*1)) = 30783.
        return Long.hashCode(this.version) + ((this.retired.hashCode() + ((this.drawRecords.hashCode() + (this.currentSegments.hashCode() * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // The segments field is printed under the label current, which is the constructor's
        // parameter name.
        return "OverlayMaskState(current=" + this.currentSegments + ", drawRecords=" + this.drawRecords + ", retired=" + this.retired + ", version=" + this.version + ")";
    }
}
