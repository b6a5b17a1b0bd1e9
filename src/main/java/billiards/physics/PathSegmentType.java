/*
 * Five segment kinds, with no behaviour beyond the constants.
 */
package billiards.physics;

public enum PathSegmentType {
    BALL,
    CUSHION,
    POCKET,
    STOP,
    LIMIT
}
