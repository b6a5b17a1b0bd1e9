/*
 * Immutable description of a first contact. It holds six SolverPoint values for the cue, target
 * and ghost centres, the contact point and the shot and target directions. It also holds several
 * float measures and confidences, a ghost-observed flag, the target's SolverBallIdentity and a
 * nativeLaunchAuthoritative flag. equals, hashCode and toString each cover every field and also
 * include one fixed float constant that is not stored in any field. The constructor stores the
 * arguments as given and checks none of them.
 */
package billiards.physics;

public final class FirstContactSolution {

    /**
     * All six SolverPoint fields are dereferenced directly in equals and hashCode, so each one
     * must be non-null.
     */
    public final SolverPoint cueCenter;
    public final SolverPoint targetCenter;
    public final SolverPoint ghostCenter;
    public final SolverPoint contactPoint;
    public final SolverPoint shotDirection;
    public final SolverPoint targetDirection;
    public final float targetRadiusY;
    public final float targetConfidence;
    public final float geometryConfidence;
    public final float travelDistanceY;
    /**
     * ghostObserved and ghostObservationConfidence are stored independently; nothing here ties the
     * confidence value to the flag.
     */
    public final boolean ghostObserved;
    public final float ghostObservationConfidence;
    /**
     * Also dereferenced directly in equals and hashCode, so it must be non-null.
     */
    public final SolverBallIdentity targetIdentity;
    public final float targetCenterGeometryConfidence;
    public final boolean nativeLaunchAuthoritative;

    public FirstContactSolution(SolverPoint cueCenter, SolverPoint targetCenter, SolverPoint ghostCenter, SolverPoint contactPoint, SolverPoint shotDirection, SolverPoint targetDirection, float targetRadiusY, float targetConfidence, float geometryConfidence, float travelDistanceY, boolean ghostObserved, float ghostObservationConfidence, SolverBallIdentity targetIdentity, float targetCenterGeometryConfidence, boolean nativeLaunchAuthoritative) {
        this.cueCenter = cueCenter;
        this.targetCenter = targetCenter;
        this.ghostCenter = ghostCenter;
        this.contactPoint = contactPoint;
        this.shotDirection = shotDirection;
        this.targetDirection = targetDirection;
        this.targetRadiusY = targetRadiusY;
        this.targetConfidence = targetConfidence;
        this.geometryConfidence = geometryConfidence;
        this.travelDistanceY = travelDistanceY;
        this.ghostObserved = ghostObserved;
        this.ghostObservationConfidence = ghostObservationConfidence;
        this.targetIdentity = targetIdentity;
        this.targetCenterGeometryConfidence = targetCenterGeometryConfidence;
        this.nativeLaunchAuthoritative = nativeLaunchAuthoritative;
    }

    /**
     * Only five fields have getters. The rest, including nativeLaunchAuthoritative, are read
     * through the public final fields.
     */
    public final float getGhostObservationConfidence() {
        return this.ghostObservationConfidence;
    }

    public final float getTargetCenterGeometryConfidence() {
        return this.targetCenterGeometryConfidence;
    }

    public final boolean isGhostObserved() {
        return this.ghostObserved;
    }

    public final float getTargetRadiusY() {
        return this.targetRadiusY;
    }

    public final float getTravelDistanceY() {
        return this.travelDistanceY;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof FirstContactSolution)) {
            return false;
        }
        FirstContactSolution firstContactSolution = (FirstContactSolution) object;
        // The point fields are compared with their own equals and in field order. A mismatch on
        // any one of them returns false before any float is looked at.
        if (!cueCenter.equals(firstContactSolution.cueCenter)) {
            return false;
        }
        if (!targetCenter.equals(firstContactSolution.targetCenter)) {
            return false;
        }
        if (!ghostCenter.equals(firstContactSolution.ghostCenter)) {
            return false;
        }
        if (!contactPoint.equals(firstContactSolution.contactPoint)) {
            return false;
        }
        if (!shotDirection.equals(firstContactSolution.shotDirection)) {
            return false;
        }
        if (!targetDirection.equals(firstContactSolution.targetDirection)) {
            return false;
        }
        // the ball radius is fixed, so this comparison always matches
        if (Float.compare(0.029925F, 0.029925F) != 0) {
            return false;
        }
        // Float fields are compared with Float.compare, so NaN matches NaN and 0.0f does not match
        // -0.0f. This is consistent with Float.hashCode below.
        if (Float.compare(targetRadiusY, firstContactSolution.targetRadiusY) != 0) {
            return false;
        }
        if (Float.compare(targetConfidence, firstContactSolution.targetConfidence) != 0) {
            return false;
        }
        if (Float.compare(geometryConfidence, firstContactSolution.geometryConfidence) != 0) {
            return false;
        }
        if (Float.compare(travelDistanceY, firstContactSolution.travelDistanceY) != 0) {
            return false;
        }
        if (ghostObserved != firstContactSolution.ghostObserved) {
            return false;
        }
        if (Float.compare(ghostObservationConfidence, firstContactSolution.ghostObservationConfidence) != 0) {
            return false;
        }
        // The receiver's targetIdentity is called directly, so a null identity on this side throws
        // here instead of returning false.
        if (!targetIdentity.equals(firstContactSolution.targetIdentity)) {
            return false;
        }
        if (Float.compare(targetCenterGeometryConfidence, firstContactSolution.targetCenterGeometryConfidence) != 0) {
            return false;
        }
        if (nativeLaunchAuthoritative != firstContactSolution.nativeLaunchAuthoritative) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // The fixed constant adds the same term to every hash, so it never tells two instances
        // apart. Every other field is folded in declaration order with the usual factor of 31.
        return (((((((((((((((((((((((((((((cueCenter.hashCode() * 31) + targetCenter.hashCode()) * 31) + ghostCenter.hashCode()) * 31) + contactPoint.hashCode()) * 31) + shotDirection.hashCode()) * 31) + targetDirection.hashCode()) * 31) + Float.hashCode(0.029925F)) * 31) + Float.hashCode(targetRadiusY)) * 31) + Float.hashCode(targetConfidence)) * 31) + Float.hashCode(geometryConfidence)) * 31) + Float.hashCode(travelDistanceY)) * 31) + Boolean.hashCode(ghostObserved)) * 31) + Float.hashCode(ghostObservationConfidence)) * 31) + targetIdentity.hashCode()) * 31) + Float.hashCode(targetCenterGeometryConfidence)) * 31) + Boolean.hashCode(nativeLaunchAuthoritative);
    }

    public String toString() {
        // ballRadiusY is written as literal text with a fixed value, while every other entry
        // prints the current field value.
        return "FirstContactSolution(cueCenter=" + cueCenter + ", targetCenter=" + targetCenter + ", ghostCenter=" + ghostCenter + ", contactPoint=" + contactPoint + ", shotDirection=" + shotDirection + ", targetDirection=" + targetDirection + ", ballRadiusY=0.029925, targetRadiusY=" + targetRadiusY + ", targetConfidence=" + targetConfidence + ", geometryConfidence=" + geometryConfidence + ", travelDistanceY=" + travelDistanceY + ", ghostObserved=" + ghostObserved + ", ghostObservationConfidence=" + ghostObservationConfidence + ", targetIdentity=" + targetIdentity + ", targetCenterGeometryConfidence=" + targetCenterGeometryConfidence + ", nativeLaunchAuthoritative=" + nativeLaunchAuthoritative + ")";
    }
}
