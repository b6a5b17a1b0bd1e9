package billiards.physics;

import billiards.physics.logging.LogSink;

/** Per-thread diagnostics sink for the solver; logging is active only while a sink is installed. */
public abstract class SolverLog {
    /**
     * Each thread sees only its own sink, so installing one enables logging on that thread alone.
     */
    public static final ThreadLocal<LogSink> current = new ThreadLocal<>();

    public static final ThreadLocal<LogSink> getCurrent() {
        return current;
    }

    public static void log(String message) {
        LogSink sink = current.get();
        if (sink != null) {
            sink.onMessage(message);
        }
    }

    public static boolean isEnabled() {
        return current.get() != null;
    }
}
