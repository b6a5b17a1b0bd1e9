/*
 * Holds a DialTracker.readDial result: level in 0–1, confidence, and controlActive, which readDial
 * sets false when too few rows look coloured. All fields are final.
 */
package app.detect;

import app.benchmark.CommonUtils;

public final class PowerMeterReading {
    public final float level;
    public final float confidence;
    public final boolean controlActive;

    public PowerMeterReading(float level, float confidence, boolean controlActive) {
        this.level = level;
        this.confidence = confidence;
        this.controlActive = controlActive;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PowerMeterReading)) {
            return false;
        }
        PowerMeterReading other = (PowerMeterReading) o;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        return Float.compare(level, other.level) == 0
                && Float.compare(confidence, other.confidence) == 0
                && controlActive == other.controlActive;
    }

    @Override
    public int hashCode() {
        // Mixes the level hash with confidence through CommonUtils.hashFloat, then adds the
        // boolean's hash.
        int result = Float.hashCode(level) * 31;
        int combined = CommonUtils.hashFloat(confidence, result, 31);
        return Boolean.hashCode(controlActive) + combined;
    }

    @Override
    public String toString() {
        return "PowerMeterReading(level=" + level + ", confidence=" + confidence
                + ", controlActive=" + controlActive + ")";
    }
}
