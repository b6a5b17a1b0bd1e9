/*
 * Keeps the fixed table of cue power validation profiles and stores the chosen one in the
 * "ball_trajectory_overlay" preferences. The table is built once in the static block: the baseline
 * profile first, then levels 0 to 15. A profile is saved as its levelKey string. Loading finds the
 * table entry whose levelKey matches the stored string and returns the baseline when none does.
 * Saving rejects any profile not equal to a table entry.
 */
package app.lanbevex;

import android.content.Context;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;

public abstract class CuePowerValidationStore {
    private static final String KEY_CUE_POWER_VALIDATION_LEVEL = "cue_power_validation_level";

    /**
     * Level null with power 800, so its key is "BASELINE_800".
     */
    public static final CuePowerValidationProfile                  baselineProfile = new CuePowerValidationProfile(null, 800);
    public static final ArrayList<CuePowerValidationProfile>       profiles;

    static {
        // Levels 0 to 9 rise by 16 or 17 per step; the step from 9 to 10 is 15.85, and levels 10
        // to 15 rise by exactly 20.
        CuePowerValidationProfile[] levelProfiles = {
                new CuePowerValidationProfile(0, 666.0),
                new CuePowerValidationProfile(1, 682.0),
                new CuePowerValidationProfile(2, 699.0),
                new CuePowerValidationProfile(3, 715.0),
                new CuePowerValidationProfile(4, 731.0),
                new CuePowerValidationProfile(5, 747.0),
                new CuePowerValidationProfile(6, 764.0),
                new CuePowerValidationProfile(7, 780.0),
                new CuePowerValidationProfile(8, 796.0),
                new CuePowerValidationProfile(9, 813.0),
                new CuePowerValidationProfile(10, 828.85),
                new CuePowerValidationProfile(11, 848.85),
                new CuePowerValidationProfile(12, 868.85),
                new CuePowerValidationProfile(13, 888.85),
                new CuePowerValidationProfile(14, 908.85),
                new CuePowerValidationProfile(15, 928.85)};
        Collection calibrated = ArraysKt.asList(levelProfiles);
        Collection baseline = CollectionsKt.listOf(baselineProfile);
        // The baseline profile comes first, followed by the calibrated levels.
        ArrayList<CuePowerValidationProfile> list = new ArrayList<>(calibrated.size() + baseline.size());
        list.addAll(baseline);
        list.addAll(calibrated);
        // Index 0 is the baseline and index n + 1 is level n, 17 entries in all; any list shown by
        // position has to keep this order.
        profiles = list;
    }

    public static CuePowerValidationProfile loadProfile(Context context)
    {
        String saved = context.getSharedPreferences("ball_trajectory_overlay", Context.MODE_PRIVATE)
                .getString(KEY_CUE_POWER_VALIDATION_LEVEL, null);
        // A missing or unrecognized stored string gives the baseline profile.
        return findProfile(saved);
    }

    public static void saveProfile(Context context, CuePowerValidationProfile profile)
    {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(profile, "profile");
        // contains uses equals, so a newly built profile passes if its level and maxPower match a
        // table entry.
        if (!profiles.contains(profile)) {
            throw new IllegalArgumentException("Cue power validation profile must come from the calibrated profile table.");
        }
        context.getSharedPreferences("ball_trajectory_overlay", Context.MODE_PRIVATE).edit()
                .putString(KEY_CUE_POWER_VALIDATION_LEVEL, profile.levelKey())
                .apply();
    }

    public static CuePowerValidationProfile findProfile(String key)
    {
        for (CuePowerValidationProfile profile : profiles) {
            // Linear scan of the 17 entries; a null key matches none and falls through to the
            // baseline.
            if (profile.levelKey().equals(key)) {
                return profile;
            }
        }
        return baselineProfile;
    }

}
