/*
 * Immutable value describing one drawn piece of a cue path: start and end points, the segment
 * type, an optional cushion side and the points along the curve. Equality and hashing cover all
 * five fields, so equal segments compare and hash alike.
 */
package overlay.view;

import android.graphics.PointF;

import java.util.List;

import billiards.physics.CushionSide;
import billiards.physics.PathSegmentType;
import kotlin.jvm.internal.Intrinsics;

public final class CuePathRenderSegment {

    public final PointF start;
    public final PointF end;
    public final PathSegmentType event;
    public final CushionSide cushionSide;
    public final List<PointF> trajectoryPoints;

    /**
     * Only event is checked for null; cushionSide is treated as optional both in equals and in
     * hashCode.
     */
    public CuePathRenderSegment(PointF start, PointF end, PathSegmentType event, CushionSide cushionSide, List<PointF> trajectoryPoints) {
        Intrinsics.checkNotNullParameter(event, "event");
        this.start = start;
        this.end = end;
        this.event = event;
        this.cushionSide = cushionSide;
        this.trajectoryPoints = trajectoryPoints;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CuePathRenderSegment)) return false;
        CuePathRenderSegment o = (CuePathRenderSegment) other;
        if (!Intrinsics.areEqual(start, o.start)) return false;
        if (!Intrinsics.areEqual(end, o.end)) return false;
        if (event != o.event) return false;
        if (cushionSide != o.cushionSide) return false;
        return Intrinsics.areEqual(trajectoryPoints, o.trajectoryPoints);
    }

    @Override
    public final int hashCode() {
        // Combines the five fields in declaration order with multiplier 31, treating a null
        // cushionSide as 0.
        int result = start.hashCode();
        result = result * 31 + end.hashCode();
        result = result * 31 + event.hashCode();
        result = result * 31 + (cushionSide == null ? 0 : cushionSide.hashCode());
        result = result * 31 + trajectoryPoints.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "CuePathRenderSegment(start=" + start + ", end=" + end + ", event=" + event + ", cushionSide=" + cushionSide + ", trajectoryPoints=" + trajectoryPoints + ")";
    }
}
