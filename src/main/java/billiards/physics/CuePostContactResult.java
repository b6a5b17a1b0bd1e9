package billiards.physics;

import j.o;
import java.util.List;
import s.d_2;

/**
 * Outcome after cue contact: path segments, pocket, cushion count and object ball paths. hashCode
 * dereferences both lists, so they must be non-null. Only pocket may be null.
 */
public final class CuePostContactResult {

    public final List<BallSegment> segments;
    public final SolverPocket pocket;
    public final int cushionCount;
    public final List<List<SolverPoint>> objectBallPaths;

    public CuePostContactResult(List<BallSegment> segments, SolverPocket pocket, int cushionCount, List<List<SolverPoint>> objectBallPaths) {
        this.segments = segments;
        this.pocket = pocket;
        this.cushionCount = cushionCount;
        this.objectBallPaths = objectBallPaths;
    }

    public CuePostContactResult(int cushionCount) {
        // Count-only result: both lists are set to o.a and no pocket is recorded.
        this((List<BallSegment>) o.a, (SolverPocket) null, cushionCount, (List<List<SolverPoint>>) o.a);
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof CuePostContactResult)) {
            return false;
        }
        CuePostContactResult cuePostContactResult = (CuePostContactResult) object;
        if (!d_2.a(segments, cuePostContactResult.segments)) {
            return false;
        }
        if (!d_2.a(pocket, cuePostContactResult.pocket)) {
            return false;
        }
        if (cushionCount != cuePostContactResult.cushionCount) {
            return false;
        }
        return d_2.a(objectBallPaths, cuePostContactResult.objectBallPaths);
    }

    public int hashCode() {
        return (((((segments.hashCode() * 31) + (pocket == null ? 0 : pocket.hashCode())) * 31) + Integer.hashCode(cushionCount)) * 31) + objectBallPaths.hashCode();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CuePostContactResult(segments=");
        sb.append(segments);
        sb.append(", pocket=");
        sb.append(pocket);
        sb.append(", cushionCount=");
        sb.append(cushionCount);
        sb.append(", objectBallPaths=");
        sb.append(objectBallPaths);
        sb.append(")");
        return sb.toString();
    }
}
