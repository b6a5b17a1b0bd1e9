/*
 * An immutable snapshot of overlay mask data: the segments, the draw records, the ids of retired
 * generations and a version number. equals and hashCode handle the id array by content through
 * Arrays, and toString prints it with Arrays.toString under the label OverlayMaskCaptureSnapshot.
 */
package capture;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.List;

public final class OverlayMaskSnapshot {
    public final List segments;
    public final List drawRecords;
    /**
     * The array is held by reference. Arrays.equals and Arrays.hashCode make snapshots with equal
     * ids compare equal even when they hold distinct arrays, but writing into the array later
     * changes this snapshot's hash.
     */
    public final long[] retiredGenerationIds;
    public final long version;

    /**
     * Only drawRecords is null-checked here. segments and the id array are stored as given.
     */
    public OverlayMaskSnapshot(List segments, List drawRecords, long[] retiredGenerationIds, long version) {
        Intrinsics.checkNotNullParameter(drawRecords, "drawRecords");
        this.segments = segments;
        this.drawRecords = drawRecords;
        this.retiredGenerationIds = retiredGenerationIds;
        this.version = version;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OverlayMaskSnapshot)) {
            return false;
        }
        OverlayMaskSnapshot overlayMaskSnapshot = (OverlayMaskSnapshot) obj;
        if (!this.segments.equals(overlayMaskSnapshot.segments)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.drawRecords, overlayMaskSnapshot.drawRecords)) {
            return false;
        }
        if (!Arrays.equals(this.retiredGenerationIds, overlayMaskSnapshot.retiredGenerationIds)) {
            return false;
        }
        if (this.version != overlayMaskSnapshot.version) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // hashCode is version + 31*(ids + 31*(drawRecords + 31*segments)), the same order that
        // equals compares the fields.
        return Long.hashCode(this.version) + ((Arrays.hashCode(this.retiredGenerationIds) + ((this.drawRecords.hashCode() + (this.segments.hashCode() * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        String arrays = Arrays.toString(this.retiredGenerationIds);
        StringBuilder sb2 = new StringBuilder("OverlayMaskCaptureSnapshot(segments=");
        sb2.append(this.segments);
        sb2.append(", drawRecords=");
        sb2.append(this.drawRecords);
        sb2.append(", retiredGenerationIds=");
        sb2.append(arrays);
        sb2.append(", version=");
        sb2.append(this.version);
        sb2.append(")");
        return sb2.toString();
    }
}
