/*
 * Three observation phases, with NONE first at ordinal zero.
 */
package app.detect;

public enum ObservationPhase {
    NONE,
    COMMIT_SHOT_BARRIER,
    REQUEST_FINAL_OBSERVATION;

    private ObservationPhase() {
    }
}
