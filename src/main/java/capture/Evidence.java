/*
 * Three states that a Decision can carry in its evidence field.
 */
package capture;

public enum Evidence {
    CURRENT,
    UNKNOWN,
    CONTRADICTED
}
