/*
 * Two orders for a detection tensor: channels first or predictions first.
 */
package app.detect;

public enum TensorLayout {
    CHANNEL_FIRST,
    PREDICTION_FIRST
}
