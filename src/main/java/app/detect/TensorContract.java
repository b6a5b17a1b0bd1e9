/*
 * A field-free value that stands for one fixed tensor shape, so every instance equals every other.
 */
package app.detect;

import app.benchmark.CommonUtils;

/**
 * Fixed tensor contract: channel-first layout, 5 channels, 8400 predictions.
 */
public final class TensorContract {

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TensorContract)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Built only from constants, so all instances share one hash, as equals requires.
        return Integer.hashCode(8400) + CommonUtils.hashInt(5, TensorLayout.CHANNEL_FIRST.hashCode() * 31, 31);
    }

    public String toString() {
        return "TensorContract(layout=" + TensorLayout.CHANNEL_FIRST + ", channels=5, predictionCount=8400)";
    }
}
