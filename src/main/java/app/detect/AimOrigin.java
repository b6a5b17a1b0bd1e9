/*
 * Marks whether a cue binding came from AimCache.refresh or from updateFastAim.
 */
package app.detect;

public enum AimOrigin {
    FULL_SCENE,
    CURRENT_FAST_AIM
}
