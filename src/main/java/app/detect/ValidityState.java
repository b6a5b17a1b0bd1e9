/*
 * Three-way status: VALID, GRACE or INVALIDATE.
 */
package app.detect;

public enum ValidityState {
    VALID,
    GRACE,
    INVALIDATE
}
