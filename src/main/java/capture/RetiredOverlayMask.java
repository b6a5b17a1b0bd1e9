/*
 * An immutable record of an overlay mask generation that has been replaced. It holds the
 * generation id, the segments, the draw records and a count of captures remaining. Value-based
 * equals and hashCode cover all four fields.
 */
package capture;

import app.detect.NormalizedSegment;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class RetiredOverlayMask {
    public final long generationId;
    public final List<NormalizedSegment> segments;
    public final List<OverlayVisualKey> drawRecords;
    /**
     * Nothing here decrements this count. A changed count needs a new instance.
     */
    public final int capturesRemaining;

    /**
     * Only drawRecords is null-checked. segments may be null, and both equals and hashCode accept
     * that.
     */
    public RetiredOverlayMask(long generationId, List<NormalizedSegment> segments, List<OverlayVisualKey> drawRecords, int capturesRemaining) {
        Intrinsics.checkNotNullParameter(drawRecords, "drawRecords");
        this.generationId = generationId;
        this.segments = segments;
        this.drawRecords = drawRecords;
        this.capturesRemaining = capturesRemaining;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RetiredOverlayMask)) {
            return false;
        }
        RetiredOverlayMask retiredOverlayMask = (RetiredOverlayMask) obj;
        if (this.generationId != retiredOverlayMask.generationId) {
            return false;
        }
        if (!Intrinsics.areEqual(this.segments, retiredOverlayMask.segments)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.drawRecords, retiredOverlayMask.drawRecords)) {
            return false;
        }
        if (this.capturesRemaining == retiredOverlayMask.capturesRemaining) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Null segments contribute 0. For example, generationId 3, null segments, empty
        // drawRecords (hash 1) and capturesRemaining 2 give 31*(1 + 31*(0 + 31*3)) + 2 = 89406.
        return Integer.hashCode(this.capturesRemaining) + ((this.drawRecords.hashCode() + (((this.segments == null ? 0 : this.segments.hashCode()) + (Long.hashCode(this.generationId) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb2 = new StringBuilder("RetiredOverlayMask(generationId=");
        sb2.append(this.generationId);
        sb2.append(", segments=");
        sb2.append(this.segments);
        sb2.append(", drawRecords=");
        sb2.append(this.drawRecords);
        sb2.append(", capturesRemaining=");
        sb2.append(this.capturesRemaining);
        sb2.append(")");
        return sb2.toString();
    }
}
