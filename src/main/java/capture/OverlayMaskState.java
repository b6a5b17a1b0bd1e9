package capture;

import j.o;
import s.d_2;

import java.util.List;

public final class OverlayMaskState {
    public final List currentSegments;
    public final List drawRecords;
    public final List retired;
    public final long version;

    public OverlayMaskState() {
        this(o.a, o.a, o.a, 0L);
    }

    public OverlayMaskState(List current, List drawRecords, List retired, long version) {
        d_2.e(current, "current");
        d_2.e(drawRecords, "drawRecords");
        d_2.e(retired, "retired");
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
        if (!d_2.a(this.currentSegments, overlayMaskState.currentSegments)) {
            return false;
        }
        if (!d_2.a(this.drawRecords, overlayMaskState.drawRecords)) {
            return false;
        }
        if (!d_2.a(this.retired, overlayMaskState.retired)) {
            return false;
        }
        if (this.version != overlayMaskState.version) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.version) + ((this.retired.hashCode() + ((this.drawRecords.hashCode() + (this.currentSegments.hashCode() * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "OverlayMaskState(current=" + this.currentSegments + ", drawRecords=" + this.drawRecords + ", retired=" + this.retired + ", version=" + this.version + ")";
    }
}
