/*
 * Names two kinds of point, CORNER and SIDE.
 */
package app.detect;

public enum PointKind {
    CORNER,
    SIDE
}
