/*
 * Immutable record of one timed world event of kind BALL, POCKET or CUSHION. It carries two ball
 * indices, an optional cushion side and pocket, an inward normal and two flags. The constructor
 * takes a defaults bit mask. Bits 8 through 512 each swap one of the last seven arguments for a
 * fixed default, while time, kind and firstBall are always taken as passed.
 */
package billiards.physics;

import kotlin.jvm.internal.Intrinsics;

public final class WorldEvent {

    public final double time;
    /**
     * Must be non-null, because hashCode calls kind.hashCode() directly.
     */
    public final EventKind kind;
    public final int firstBall;
    /**
     * Holds -1 whenever bit 8 of defaults is set.
     */
    public final int secondBall;
    public final CushionSide side;
    public final SolverPocket pocket;
    public final double inwardNormalX;
    public final double inwardNormalY;
    public final boolean straightGreenRail;
    public final boolean ballGeometryAuthoritative;

    public WorldEvent(double time, EventKind kind, int firstBall, int secondBall, CushionSide side, SolverPocket pocket, double inwardNormalX, double inwardNormalY, boolean straightGreenRail, boolean ballGeometryAuthoritative, int defaults) {
        // each set bit of defaults replaces the matching argument with its default value
        secondBall = (defaults & 8) != 0 ? -1 : secondBall;
        // Setting bits together defaults several arguments at once. For example, defaults = 24 (8
        // + 16) gives secondBall -1 and side null and keeps every other argument.
        side = (defaults & 16) != 0 ? null : side;
        pocket = (defaults & 32) != 0 ? null : pocket;
        inwardNormalX = (defaults & 64) != 0 ? 0.0 : inwardNormalX;
        inwardNormalY = (defaults & 128) != 0 ? 0.0 : inwardNormalY;
        // For the two flags a set bit forces true rather than false. With defaults = 768 (256 +
        // 512), both straightGreenRail and ballGeometryAuthoritative end up true whatever was
        // passed.
        straightGreenRail = (defaults & 256) != 0 || straightGreenRail;
        ballGeometryAuthoritative = (defaults & 512) != 0 || ballGeometryAuthoritative;
        this.time = time;
        this.kind = kind;
        this.firstBall = firstBall;
        this.secondBall = secondBall;
        this.side = side;
        this.pocket = pocket;
        this.inwardNormalX = inwardNormalX;
        this.inwardNormalY = inwardNormalY;
        this.straightGreenRail = straightGreenRail;
        this.ballGeometryAuthoritative = ballGeometryAuthoritative;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof WorldEvent)) {
            return false;
        }
        WorldEvent worldEvent = (WorldEvent) object;
        if (Double.compare(time, worldEvent.time) != 0) {
            return false;
        }
        if (kind != worldEvent.kind) {
            return false;
        }
        if (firstBall != worldEvent.firstBall) {
            return false;
        }
        if (secondBall != worldEvent.secondBall) {
            return false;
        }
        // Reference comparison works for enums and is null-safe, so two events with a null side
        // compare equal on this field.
        if (side != worldEvent.side) {
            return false;
        }
        if (!Intrinsics.areEqual(pocket, worldEvent.pocket)) {
            return false;
        }
        if (Double.compare(inwardNormalX, worldEvent.inwardNormalX) != 0) {
            return false;
        }
        if (Double.compare(inwardNormalY, worldEvent.inwardNormalY) != 0) {
            return false;
        }
        if (straightGreenRail != worldEvent.straightGreenRail) {
            return false;
        }
        if (ballGeometryAuthoritative != worldEvent.ballGeometryAuthoritative) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // A null side or pocket adds 0 to the hash, matching the null-safe comparisons in equals.
        return (((((((((((((((((Double.hashCode(time) * 31) + kind.hashCode()) * 31) + Integer.hashCode(firstBall)) * 31) + Integer.hashCode(secondBall)) * 31) + (side == null ? 0 : side.hashCode())) * 31) + (pocket == null ? 0 : pocket.hashCode())) * 31) + Double.hashCode(inwardNormalX)) * 31) + Double.hashCode(inwardNormalY)) * 31) + Boolean.hashCode(straightGreenRail)) * 31) + Boolean.hashCode(ballGeometryAuthoritative);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("WorldEvent(time=");
        sb.append(time);
        sb.append(", kind=");
        sb.append(kind);
        // firstBall and secondBall are labelled a and b in the output, not by their field names.
        sb.append(", a=");
        sb.append(firstBall);
        sb.append(", b=");
        sb.append(secondBall);
        sb.append(", side=");
        sb.append(side);
        sb.append(", pocket=");
        sb.append(pocket);
        sb.append(", inwardNormalX=");
        sb.append(inwardNormalX);
        sb.append(", inwardNormalY=");
        sb.append(inwardNormalY);
        sb.append(", straightGreenRail=");
        sb.append(straightGreenRail);
        sb.append(", ballGeometryAuthoritative=");
        sb.append(ballGeometryAuthoritative);
        sb.append(")");
        return sb.toString();
    }
}
