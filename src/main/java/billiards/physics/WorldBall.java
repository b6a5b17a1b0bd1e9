/*
 * Mutable state for one ball in a simulated world. Its position x and y can change, its radii,
 * source index and identity are fixed, and it carries bookkeeping fields and a list of path
 * segments that starts empty. The constructor reads bit 512 of a defaults mask and drops the
 * passed pathStart when that bit is set. equals and hashCode cover every field, including the
 * mutable ones and the segment list. A ball placed in a hash-based collection and then moved or
 * updated therefore no longer matches its stored hash.
 */
package billiards.physics;

import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class WorldBall {

    /**
     * x and y are the only writable coordinates, and changing either one changes equality and the
     * hash.
     */
    public double x;
    public double y;
    public final CueMotionState state;
    /**
     * Two radii are kept side by side; this class never converts one into the other.
     */
    public final double radiusEngine;
    public final float radiusY;
    public final int sourceIndex;
    public final SolverBallIdentity identity;
    public float centerGeometryConfidence;
    /**
     * active starts true whatever the arguments are, while everMoved and pathFinished start false
     * and terminalPocket starts null.
     */
    public boolean active;
    /**
     * May be null, either when passed as null or when bit 512 of defaults is set; equals and
     * hashCode both handle null.
     */
    public SolverPoint pathStart;
    /**
     * The reference is final but the ArrayList is created here and is mutable, so segments are
     * appended in place and change this ball's hash as they grow.
     */
    public final List<CuePathSegment> pathSegments;
    public boolean everMoved;
    public SolverPocket terminalPocket;
    public boolean pathFinished;

    /**
     * state and identity are dereferenced in hashCode, so they must be non-null. With defaults 0
     * the passed pathStart is kept, with 512 it is replaced by null, and no other bit of defaults
     * is read.
     */
    public WorldBall(double x, double y, CueMotionState state, double radiusEngine, float radiusY, int sourceIndex, SolverBallIdentity identity, float centerGeometryConfidence, SolverPoint pathStart, int defaults) {
        // bit 9 of defaults leaves pathStart unset
        if ((512 & defaults) != 0) {
            pathStart = null;
        }
        this.x = x;
        this.y = y;
        this.state = state;
        this.radiusEngine = radiusEngine;
        this.radiusY = radiusY;
        this.sourceIndex = sourceIndex;
        this.identity = identity;
        this.centerGeometryConfidence = centerGeometryConfidence;
        this.active = true;
        this.pathStart = pathStart;
        this.pathSegments = new ArrayList<CuePathSegment>();
        this.everMoved = false;
        this.terminalPocket = null;
        this.pathFinished = false;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof WorldBall)) {
            return false;
        }
        WorldBall worldBall = (WorldBall) object;
        if (Double.compare(x, worldBall.x) != 0) {
            return false;
        }
        if (Double.compare(y, worldBall.y) != 0) {
            return false;
        }
        if (!Intrinsics.areEqual(state, worldBall.state)) {
            return false;
        }
        if (Double.compare(radiusEngine, worldBall.radiusEngine) != 0) {
            return false;
        }
        if (Float.compare(radiusY, worldBall.radiusY) != 0) {
            return false;
        }
        if (sourceIndex != worldBall.sourceIndex) {
            return false;
        }
        if (!Intrinsics.areEqual(identity, worldBall.identity)) {
            return false;
        }
        if (Float.compare(centerGeometryConfidence, worldBall.centerGeometryConfidence) != 0) {
            return false;
        }
        if (active != worldBall.active) {
            return false;
        }
        if (!Intrinsics.areEqual(pathStart, worldBall.pathStart)) {
            return false;
        }
        // List equality is element by element in order, so two balls with the same segments in a
        // different order are unequal.
        if (!Intrinsics.areEqual(pathSegments, worldBall.pathSegments)) {
            return false;
        }
        if (everMoved != worldBall.everMoved) {
            return false;
        }
        if (!Intrinsics.areEqual(terminalPocket, worldBall.terminalPocket)) {
            return false;
        }
        if (pathFinished != worldBall.pathFinished) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Every field is folded in declaration order with a factor of 31. A null pathStart or
        // terminalPocket adds 0 instead of its hash.
        return (((((((((((((((((((((((((Double.hashCode(x) * 31) + Double.hashCode(y)) * 31) + state.hashCode()) * 31) + Double.hashCode(radiusEngine)) * 31) + Float.hashCode(radiusY)) * 31) + Integer.hashCode(sourceIndex)) * 31) + identity.hashCode()) * 31) + Float.hashCode(centerGeometryConfidence)) * 31) + Boolean.hashCode(active)) * 31) + (pathStart == null ? 0 : pathStart.hashCode())) * 31) + pathSegments.hashCode()) * 31) + Boolean.hashCode(everMoved)) * 31) + (terminalPocket == null ? 0 : terminalPocket.hashCode())) * 31) + Boolean.hashCode(pathFinished);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("WorldBall(x=");
        sb.append(x);
        sb.append(", y=");
        sb.append(y);
        sb.append(", state=");
        sb.append(state);
        sb.append(", radiusEngine=");
        sb.append(radiusEngine);
        sb.append(", radiusY=");
        sb.append(radiusY);
        sb.append(", sourceIndex=");
        sb.append(sourceIndex);
        sb.append(", identity=");
        sb.append(identity);
        sb.append(", centerGeometryConfidence=");
        sb.append(centerGeometryConfidence);
        sb.append(", active=");
        sb.append(active);
        sb.append(", pathStart=");
        sb.append(pathStart);
        sb.append(", pathSegments=");
        sb.append(pathSegments);
        sb.append(", everMoved=");
        sb.append(everMoved);
        sb.append(", terminalPocket=");
        sb.append(terminalPocket);
        sb.append(", pathFinished=");
        sb.append(pathFinished);
        sb.append(")");
        return sb.toString();
    }
}
