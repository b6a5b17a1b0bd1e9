/*
 * Mutable box for one int, so it can be updated through a shared reference.
 */
package app.detect;

public final class IntHolder {
    public int value;
}
