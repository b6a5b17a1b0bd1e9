/*
 * Pairs an optional level with a maximum power, where a null level marks the baseline. It derives
 * a storage key, a source name and display text from these values. equals and hashCode compare
 * both fields, so two separately built profiles with the same values are equal.
 */
package app.lanbevex;

import kotlin.jvm.internal.Intrinsics;

public final class CuePowerValidationProfile {
    public final Integer level;
    public final double maxPower;

    public CuePowerValidationProfile(Integer level, double maxPower)
    {
        this.level = level;
        this.maxPower = maxPower;
    }

    public Integer getLevel()
    {
        return level;
    }

    public String levelKey()
    {
        // Level 3 gives "LEVEL_3"; a null level gives "BASELINE_800", whatever maxPower is.
        return level != null ? ("LEVEL_" + level) : "BASELINE_800";
    }

    public String validationSourceName()
    {
        return level == null
                ? "BASELINE_UNWIRED"
                : "SOURCE_CUE_POWER_LEVEL_VALIDATION";
    }

    public String describe()
    {
        if (level == null) {
            // Baseline text is fixed and ignores maxPower.
            return "Default — 800";
        }
        int    whole  = (int) maxPower;
        // Drops a zero fraction: 715.0 shows as "715", while 828.85 stays "828.85".
        String number = maxPower == whole ? String.valueOf(whole) : String.valueOf(maxPower);
        return "L" + level + " — " + number;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CuePowerValidationProfile)) {
            return false;
        }
        CuePowerValidationProfile that = (CuePowerValidationProfile) o;
        // Double.compare makes NaN equal to itself, which matches Double.hashCode.
        return Intrinsics.areEqual(level, that.level) && Double.compare(maxPower, that.maxPower) == 0;
    }

    @Override
    public int hashCode()
    {
        return (level == null ? 0 : level.hashCode()) * 31 + Double.hashCode(maxPower);
    }

    @Override
    public String toString()
    {
        return "CuePowerValidationProfile(level=" + level + ", maxPower=" + maxPower + ")";
    }
}
