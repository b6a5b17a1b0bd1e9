/*
 * Immutable value object tying a ball index and an owner identity to a list of segments and an
 * optional pocket, with value equality over all four fields. equals compares each field through
 * Intrinsics.areEqual, which accepts nulls. hashCode calls ownerIdentity and segments directly, so
 * those two must be non-null, while a null pocket hashes as 0.
 */
package billiards.physics;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class ObjectBallPath {
    public final int ballIndex;
    public final SolverPocket pocket;
    public final SolverBallIdentity ownerIdentity;
    public final List segments;

    /**
     * Arguments come in a different order from the field declarations, with owner identity and
     * segments before pocket.
     */
    public ObjectBallPath(int ballIndex, SolverBallIdentity ownerIdentity, List segments, SolverPocket pocket) {
        this.ballIndex = ballIndex;
        this.ownerIdentity = ownerIdentity;
        this.segments = segments;
        this.pocket = pocket;
    }

    public final SolverPocket getPocket() {
        return this.pocket;
    }

    /**
     * Returns the same list reference that was passed to the constructor.
     */
    public final List getSegments() {
        return this.segments;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ObjectBallPath)) {
            return false;
        }
        ObjectBallPath objectBallPath = (ObjectBallPath) other;
        if (this.ballIndex != objectBallPath.ballIndex || !Intrinsics.areEqual(this.ownerIdentity, objectBallPath.ownerIdentity) || !Intrinsics.areEqual(this.segments, objectBallPath.segments) || !Intrinsics.areEqual(this.pocket, objectBallPath.pocket)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int seed = ((((Integer.hashCode(this.ballIndex) * 31) + this.ownerIdentity.hashCode()) * 31) + this.segments.hashCode()) * 31;
        return seed + (this.pocket == null ? 0 : this.pocket.hashCode());
    }

    @Override
    public String toString() {
        return "ObjectBallPath(ballIndex=" + this.ballIndex + ", ownerIdentity=" + this.ownerIdentity + ", segments=" + this.segments + ", pocket=" + this.pocket + ")";
    }
}
