/*
 * Five phases a shot passes through, driven by ShotStateMachine.
 */
package app.detect;

public enum ShotPhase {
    ACQUIRE,
    STEADY,
    RELEASE_ARMED,
    WAIT_GUIDE_RETURN,
    FINAL_ACQUIRE
}
