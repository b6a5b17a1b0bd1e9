package app.detect;

/**
 * Shot state machine. All transition methods are synchronized, so each
 * check of the current phase and the following change happen atomically.
 */
public final class ShotStateMachine {
    /**
     * phase has no initializer, so it is null until startAcquire runs. Before that call, every
     * other transition is a no-op.
     */
    public volatile ShotPhase phase;
    public volatile long armedAtMillis = 0L;

    /**
     * Arm the release threshold. Atomically transitions
     * STEADY → RELEASE_ARMED and records the timestamp (negative
     * values are stored as 0). No-op from any other phase.
     */
    public synchronized void armRelease(long timestampMillis) {
        if (phase != ShotPhase.STEADY) {
            return;
        }
        phase = ShotPhase.RELEASE_ARMED;
        // Example: armRelease(-5) stores 0, so any later commit with a timestamp above 0 passes
        // the armed check.
        armedAtMillis = timestampMillis < 0 ? 0 : timestampMillis;
    }

    /**
     * Disarm the release threshold. Reverts RELEASE_ARMED to STEADY.
     * No-op from any other phase.
     */
    public synchronized void disarmRelease() {
        if (phase == ShotPhase.RELEASE_ARMED) {
            phase = ShotPhase.STEADY;
            armedAtMillis = 0L;
        }
    }

    /**
     * Try to commit a shot. Atomically transitions
     * STEADY → WAIT_GUIDE_RETURN or RELEASE_ARMED → WAIT_GUIDE_RETURN.
     * Returns NONE without a ball, from any other phase, or when an armed
     * release has not yet passed its armed timestamp.
     */
    public synchronized ObservationPhase tryCommitShot(long sensorTimestampMillis,
                                                       boolean hasBall) {
        // The ball check comes first, so a call without a ball never changes the phase.
        if (!hasBall) return ObservationPhase.NONE;
        if (phase != ShotPhase.STEADY && phase != ShotPhase.RELEASE_ARMED) {
            return ObservationPhase.NONE;
        }
        // The check is strict. If the release was armed at 1000, a commit at 1000 is refused and
        // one at 1001 is accepted. STEADY skips this check.
        if (phase == ShotPhase.RELEASE_ARMED && sensorTimestampMillis <= armedAtMillis) {
            return ObservationPhase.NONE;
        }
        phase = ShotPhase.WAIT_GUIDE_RETURN;
        armedAtMillis = 0L;
        return ObservationPhase.COMMIT_SHOT_BARRIER;
    }

    /**
     * Notify that the guide has returned. Atomically transitions
     * WAIT_GUIDE_RETURN → FINAL_ACQUIRE.
     */
    public synchronized ObservationPhase onGuideReturned(boolean hasBall) {
        // Without a ball the phase stays WAIT_GUIDE_RETURN, and the call can be repeated later.
        if (phase == ShotPhase.WAIT_GUIDE_RETURN && hasBall) {
            phase = ShotPhase.FINAL_ACQUIRE;
            return ObservationPhase.REQUEST_FINAL_OBSERVATION;
        }
        return ObservationPhase.NONE;
    }

    /**
     * Complete the acquisition pipeline. Transitions
     * ACQUIRE or FINAL_ACQUIRE → STEADY.
     * Returns true if the phase was accepted (was in an acquisition phase).
     */
    public synchronized boolean completeAcquire() {
        if (phase == ShotPhase.ACQUIRE || phase == ShotPhase.FINAL_ACQUIRE) {
            phase = ShotPhase.STEADY;
            armedAtMillis = 0L;
            return true;
        }
        return false;
    }

    /**
     * Restart acquisition. Sets phase to ACQUIRE from any state.
     */
    public synchronized void startAcquire() {
        phase = ShotPhase.ACQUIRE;
        armedAtMillis = 0L;
    }

    /**
     * This reads the volatile field without taking the lock, so the answer can be stale by the
     * time the caller acts on it.
     */
    public boolean isAcquiring() {
        return phase == ShotPhase.ACQUIRE || phase == ShotPhase.FINAL_ACQUIRE;
    }
}
