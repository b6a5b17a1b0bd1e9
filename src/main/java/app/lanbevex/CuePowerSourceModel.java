package app.lanbevex;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * The cue power source models the user can switch between. key is what is stored under
 * cue_power_source_model_v4636 and sent as cue_power_source_model; renaming one loses saved choices.
 */
public enum CuePowerSourceModel {
    CURRENT_TABLE_A("current_table_a"),
    ALTERNATE_TABLE_B("alternate_table_b");

    /** Every model, in ordinal order: the spinner shows this list and the store accepts only its members. */
    public static final EnumEntries<CuePowerSourceModel> sourceOptions = EnumEntriesKt.enumEntries(values());

    public final String key;

    CuePowerSourceModel(String key)
    {
        this.key = key;
    }
}
