/*
 * Tracker lifecycle; within Tracker, only reset() leaves LOST or AMBIGUOUS.
 */
package overlay.view;

public enum TrackState {
    UNSEEDED,

    SEEDED,

    LOCKED,

    LOST,

    AMBIGUOUS;

    TrackState() {
    }
}
