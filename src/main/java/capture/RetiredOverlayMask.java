package capture;

import s.d_2;

import java.util.List;

public final class RetiredOverlayMask {
    public final long generationId;
    public final List segments;
    public final List drawRecords;
    public final int capturesRemaining;

    public RetiredOverlayMask(long generationId, List segments, List drawRecords, int capturesRemaining) {
        d_2.e(drawRecords, "drawRecords");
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
        if (!d_2.a(this.segments, retiredOverlayMask.segments)) {
            return false;
        }
        if (!d_2.a(this.drawRecords, retiredOverlayMask.drawRecords)) {
            return false;
        }
        if (this.capturesRemaining == retiredOverlayMask.capturesRemaining) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.capturesRemaining) + ((this.drawRecords.hashCode() + ((this.segments.hashCode() + (Long.hashCode(this.generationId) * 31)) * 31)) * 31);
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
