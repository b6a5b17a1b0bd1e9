package billiards.physics.logging;

/**
 * Receives the solver's diagnostic lines. SolverLog holds one per thread, so a caller turns logging
 * on for its own thread with {@code SolverLog.current.set(message -> ...)}.
 */
@FunctionalInterface
public interface LogSink {
    void onMessage(String message);
}
