package billiards.physics;

import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * One piece of a ball's path in solver coordinates, the physics twin of
 * overlay.view.CuePathRenderSegment: its end points, why it ended, the rail hit (CUSHION and LIMIT)
 * and the curved polyline, empty when the piece is straight.
 */
public final class CuePathSegment {
    public final SolverPoint start;
    public final SolverPoint end;
    public final PathSegmentType event;
    public final CushionSide cushionSide;
    public final List<SolverPoint> trajectoryPoints;

    public CuePathSegment(SolverPoint start, SolverPoint end, PathSegmentType event, CushionSide cushionSide, List<SolverPoint> trajectoryPoints) {
        Intrinsics.checkNotNullParameter(event, "event");
        this.start = start;
        this.end = end;
        this.event = event;
        this.cushionSide = cushionSide;
        this.trajectoryPoints = trajectoryPoints;
    }

    /**
     * Kotlin default-argument form: bit 8 of defaults gives cushionSide null, bit 16 gives
     * trajectoryPoints the empty list.
     */
    public CuePathSegment(SolverPoint start, SolverPoint end, PathSegmentType event, CushionSide cushionSide, List<SolverPoint> trajectoryPoints, int defaults) {
        this(start, end, event, (defaults & 8) != 0 ? null : cushionSide, (defaults & 16) != 0 ? CollectionsKt.emptyList() : trajectoryPoints);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CuePathSegment)) {
            return false;
        }
        CuePathSegment segment = (CuePathSegment) other;
        return Intrinsics.areEqual(start, segment.start) && Intrinsics.areEqual(end, segment.end) && event == segment.event && cushionSide == segment.cushionSide && Intrinsics.areEqual(trajectoryPoints, segment.trajectoryPoints);
    }

    @Override
    public final int hashCode() {
        int result = ((start.hashCode() * 31) + end.hashCode()) * 31 + event.hashCode();
        return (result * 31 + (cushionSide == null ? 0 : cushionSide.hashCode())) * 31 + trajectoryPoints.hashCode();
    }

    @Override
    public final String toString() {
        return "CuePathSegment(start=" + start + ", end=" + end + ", event=" + event + ", cushionSide=" + cushionSide + ", trajectoryPoints=" + trajectoryPoints + ")";
    }
}
