/*
 * Three presence values, ordered PRESENT, UNKNOWN, DEPARTED by ordinal.
 */
package app.detect;

public enum PresenceState {
    PRESENT,
    UNKNOWN,
    DEPARTED
}
