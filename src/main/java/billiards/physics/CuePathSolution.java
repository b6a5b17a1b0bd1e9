package billiards.physics;

import app.benchmark.CommonUtils;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * What ShotPlanner.planShot predicts: the cue ball's path, the first contact (set only when the cue
 * ball reaches a ball), the pocket the cue ball drops into, the cue ball's cushion count and the
 * paths of the object balls it set moving.
 */
public final class CuePathSolution {
    public final List<CuePathSegment> segments;
    public final FirstContactSolution firstContact;
    public final SolverPocket pocket;
    public final int cushionCount;
    public final List<ObjectBallPath> objectBallPaths;

    public CuePathSolution(List<CuePathSegment> segments, FirstContactSolution firstContact, SolverPocket pocket, int cushionCount, List<ObjectBallPath> objectBallPaths) {
        this.segments = segments;
        this.firstContact = firstContact;
        this.pocket = pocket;
        this.cushionCount = cushionCount;
        this.objectBallPaths = objectBallPaths;
    }

    /**
     * Kotlin default-argument form: bits 2, 4 and 8 of defaults give firstContact null, pocket null
     * and cushionCount 0; objectBallPaths, which this form does not take, is always empty.
     */
    public CuePathSolution(List<CuePathSegment> segments, FirstContactSolution firstContact, SolverPocket pocket, int cushionCount, int defaults) {
        this(segments, (defaults & 2) != 0 ? null : firstContact, (defaults & 4) != 0 ? null : pocket, (defaults & 8) != 0 ? 0 : cushionCount, CollectionsKt.emptyList());
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CuePathSolution)) {
            return false;
        }
        CuePathSolution solution = (CuePathSolution) other;
        return Intrinsics.areEqual(segments, solution.segments) && Intrinsics.areEqual(firstContact, solution.firstContact) && Intrinsics.areEqual(pocket, solution.pocket) && cushionCount == solution.cushionCount && Intrinsics.areEqual(objectBallPaths, solution.objectBallPaths);
    }

    @Override
    public final int hashCode() {
        int seed = ((pocket == null ? 0 : pocket.hashCode()) + (((firstContact == null ? 0 : firstContact.hashCode()) + (segments.hashCode() * 31)) * 31)) * 31;
        return objectBallPaths.hashCode() + CommonUtils.hashInt(cushionCount, seed, 31);
    }

    @Override
    public final String toString() {
        return "CuePathSolution(segments=" + segments + ", firstContact=" + firstContact + ", pocket=" + pocket + ", cushionCount=" + cushionCount + ", objectBallPaths=" + objectBallPaths + ")";
    }
}
