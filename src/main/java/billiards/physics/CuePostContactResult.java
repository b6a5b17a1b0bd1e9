/*
 * Immutable result bundling a list of CuePathSegment, an optional SolverPocket, a cushion count
 * and a list of ObjectBallPath, with equality and hashing over all four values. The lists are
 * stored as passed, not copied. A caller that later changes a list it passed in therefore changes
 * this result's equality and hash.
 */
package billiards.physics;

import kotlin.collections.EmptyList;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class CuePostContactResult {

    public final List<CuePathSegment> segments;
    /**
     * May be null: equals compares it null-safely and hashCode counts a null pocket as 0.
     */
    public final SolverPocket pocket;
    public final int cushionCount;
    /**
     * Both lists must be non-null, because hashCode calls their hashCode directly and the
     * constructor does not check.
     */
    public final List<ObjectBallPath> objectBallPaths;

    public CuePostContactResult(List<CuePathSegment> segments, SolverPocket pocket, int cushionCount, List<ObjectBallPath> objectBallPaths) {
        this.segments = segments;
        this.pocket = pocket;
        this.cushionCount = cushionCount;
        this.objectBallPaths = objectBallPaths;
    }

    public CuePostContactResult(int cushionCount) {
        // Count-only result: both lists are set to EmptyList.INSTANCE and no pocket is recorded.
        this(EmptyList.INSTANCE, null, cushionCount, EmptyList.INSTANCE);
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof CuePostContactResult)) {
            return false;
        }
        CuePostContactResult cuePostContactResult = (CuePostContactResult) object;
        // Intrinsics.areEqual is Kotlin's null-safe equals, and List equality is element by
        // element in order. Two results with the same segments in a different order are therefore
        // unequal.
        if (!Intrinsics.areEqual(segments, cuePostContactResult.segments)) {
            return false;
        }
        if (!Intrinsics.areEqual(pocket, cuePostContactResult.pocket)) {
            return false;
        }
        // The count is compared as a plain int and takes no part in any list comparison.
        if (cushionCount != cuePostContactResult.cushionCount) {
            return false;
        }
        return Intrinsics.areEqual(objectBallPaths, cuePostContactResult.objectBallPaths);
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
