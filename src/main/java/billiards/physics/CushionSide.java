/*
 * Enumerates the four sides, LEFT, RIGHT, TOP and BOTTOM, that a cushion hit is tagged with.
 */
package billiards.physics;

public enum CushionSide {
    LEFT,
    RIGHT,
    TOP,
    BOTTOM;

    private CushionSide() {
    }
}
