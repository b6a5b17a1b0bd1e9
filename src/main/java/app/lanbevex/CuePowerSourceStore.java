/*
 * Stores the chosen cue power source model in the "ball_trajectory_overlay" preferences under one
 * key, saved as the model's key string. Loading maps the stored string back to a model by scanning
 * sourceModels and uses defaultSourceModel when nothing matches. Saving rejects any model not in
 * sourceModels.
 */
package app.lanbevex;

import android.content.Context;

import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

public abstract class CuePowerSourceStore {
    private static final String KEY_CUE_POWER_SOURCE_MODEL = "cue_power_source_model_v4636";

    public static final EnumEntries                          sourceModels       = CuePowerSourceModel.sourceOptions;
    public static final CuePowerSourceModel                  defaultSourceModel = CuePowerSourceModel.CURRENT_TABLE_A;

    public static CuePowerSourceModel loadSourceModel(Context context)
    {
        String saved = context.getSharedPreferences("ball_trajectory_overlay", Context.MODE_PRIVATE)
                .getString(KEY_CUE_POWER_SOURCE_MODEL, null);
        // Nothing stored gives null; findSourceModel then returns the default, because no key
        // equals null.
        return findSourceModel(saved);
    }

    public static void saveSourceModel(Context context, CuePowerSourceModel model)
    {
        Intrinsics.checkNotNullParameter(model, "model");
        if (!sourceModels.contains(model)) {
            throw new IllegalArgumentException("Cue power source model must be an A/B source-validation option.");
        }
        // apply commits the edit asynchronously, so a read made right after this call already sees
        // the new value in memory.
        context.getSharedPreferences("ball_trajectory_overlay", Context.MODE_PRIVATE).edit()
                .putString(KEY_CUE_POWER_SOURCE_MODEL, model.key)
                .apply();
    }

    public static CuePowerSourceModel findSourceModel(String key)
    {
        for (Object entry : sourceModels) {
            CuePowerSourceModel model = (CuePowerSourceModel) entry;
            if (model.key.equals(key)) {
                return model;
            }
        }
        // Reached for a null key, a key that is no longer in use, or a key that was never valid.
        return defaultSourceModel;
    }

}
