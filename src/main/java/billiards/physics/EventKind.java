/*
 * Tags a world event as a ball contact, a pocket entry or a cushion hit.
 */
package billiards.physics;

public enum EventKind {
    BALL,
    POCKET,
    CUSHION;

    private EventKind() {
    }
}
