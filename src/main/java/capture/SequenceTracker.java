/*
 * A counter that hands out increasing sequence numbers and tracks the highest value raised to it.
 * Every method synchronizes on the instance.
 */
package capture;

public final class SequenceTracker {
    public long current;
    public long highWater;

    public final synchronized void raiseHighWater(long value) {
        if (value > this.highWater) {
            this.highWater = value;
        }
    }

    public final synchronized boolean isSettled(long sequence) {
        boolean settled;
        // For example, with current 5 and highWater 5, isSettled(5) is true and isSettled(4) is
        // false. After raiseHighWater(6), isSettled(5) is false.
        if (this.current == this.highWater && sequence == this.highWater) {
            settled = true;
        } else {
            settled = false;
        }
        return settled;
    }

    /**
     * current starts at 0, so the first call returns 1.
     */
    public final synchronized long nextSequence() {
        long next;
        next = this.current + 1;
        this.current = next;
        return next;
    }
}
