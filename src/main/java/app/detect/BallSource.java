/*
 * Names four possible sources of a ball-like object in a detection.
 */
package app.detect;

public enum BallSource {
    APP_RENDERED_GHOST,
    NATIVE_GAME_GHOST,
    PHYSICAL_BALL,
    AMBIGUOUS_UI_OBJECT
}
