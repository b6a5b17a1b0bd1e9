/*
 * One selection listener serves three settings spinners, and selectorKind picks which. Kind 0
 * handles cue power validation profiles, kind 1 handles cue power source models, and any other
 * value handles the detector model. Each branch first returns early when the matching ignore flag
 * on the activity is set. It then turns the position into an item, falling back to a default when
 * the position is out of range. In kinds 0 and 1, a choice that differs from the stored value is
 * saved, sent to OverlayService as an intent with an action and one extra, and announced in a
 * toast. The detector branch stores and sends only when the resolved model is not YOLO_V4.
 */
package app.lanbevex;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.ralriria.balltrajectoryoverlay.MainActivity;
import com.ralriria.balltrajectoryoverlay.overlay.OverlayService;

import app.detect.DetectorModel;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;

import java.io.Serializable;
import java.util.ArrayList;

public final class SettingsSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;
    /**
     * Its runtime type must match selectorKind: an ArrayList of profiles for 0, EnumEntries of
     * source models for 1, and a DetectorModel array otherwise; any other type fails with
     * ClassCastException.
     */
    public final Serializable items;
    public final int selectorKind;

    public SettingsSpinnerListener(MainActivity activity, Serializable items, int selectorKind)
    {
        this.selectorKind = selectorKind;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id)
    {
        switch (this.selectorKind) {
            case 0: {
                MainActivity mainActivity = this.activity;
                // While this flag is set the selection has no effect: nothing is saved, sent or
                // shown.
                if (mainActivity.ignoreCuePowerLevelSelection) {
                    return;
                }
                // getOrNull returns null for an out-of-range position such as -1, and the code
                // then uses the baseline.
                CuePowerValidationProfile profile = (CuePowerValidationProfile) CollectionsKt.getOrNull(
                        (ArrayList) this.items, position);
                if (profile == null) {
                    profile = CuePowerValidationStore.baselineProfile;
                }
                // Choosing the profile that is already stored does nothing, so no intent or toast
                // is produced.
                if (!profile.equals(CuePowerValidationStore.loadProfile(mainActivity))) {
                    // saveProfile runs first and throws for a profile outside the table, in which
                    // case no intent is sent.
                    CuePowerValidationStore.saveProfile(mainActivity, profile);
                    Intent intent = new Intent(mainActivity, OverlayService.class);
                    intent.setAction("com.ralriria.balltrajectoryoverlay.SET_CUE_POWER_LEVEL");
                    // The extra carries the key string, for example "LEVEL_7" or "BASELINE_800",
                    // not the profile object.
                    intent.putExtra("cue_power_level", profile.levelKey());
                    mainActivity.startService(intent);
                    Toast.makeText(mainActivity, "قوة المضرب: " + profile.describe(), Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            }
            case 1: {
                MainActivity mainActivity = this.activity;
                if (mainActivity.ignoreCuePowerSourceSelection) {
                    return;
                }
                // Same lookup as kind 0: an out-of-range position gives null, and the default
                // model is used.
                CuePowerSourceModel model = (CuePowerSourceModel) CollectionsKt.getOrNull((EnumEntries) this.items, position);
                if (model == null) {
                    model = CuePowerSourceStore.defaultSourceModel;
                }
                // An identity comparison is enough here because CuePowerSourceModel values are enum
                // constants.
                if (model != CuePowerSourceStore.loadSourceModel(mainActivity)) {
                    // Saved before the service is started, so the stored value and the value sent
                    // are the same.
                    CuePowerSourceStore.saveSourceModel(mainActivity, model);
                    Intent intent = new Intent(mainActivity, OverlayService.class);
                    intent.setAction("com.ralriria.balltrajectoryoverlay.SET_CUE_POWER_SOURCE_MODEL");
                    intent.putExtra("cue_power_source_model", model.key);
                    mainActivity.startService(intent);

                    // The label comes from the ordinal; any ordinal other than 0 or 1 throws
                    // NoWhenBranchMatchedException after the model has already been saved and
                    // sent.
                    String label = switch (model.ordinal())  {
                                case 0 -> "المعايرة الأساسية";
                                case 1 -> "المعايرة البديلة";
                                default -> throw new NoWhenBranchMatchedException();
                            };
                    Toast.makeText(mainActivity, "نموذج القوة: " + label, Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            }
            default: {
                MainActivity mainActivity = this.activity;
                if (mainActivity.ignoreVisionEngineSelection) {
                    return;
                }
                DetectorModel[] models = (DetectorModel[]) this.items;
                // The bounds check maps an out-of-range position to null, which then falls back to
                // YOLO_V4.
                DetectorModel detectorModel = position >= 0 && position < models.length
                        ? models[position] : null;
                DetectorModel selectedModel = detectorModel != null ? detectorModel : DetectorModel.YOLO_V4;
                mainActivity.getSharedPreferences("ball_trajectory_overlay", Context.MODE_PRIVATE)
                        .getString("vision_ball_proposal_mode", null);
                // A selection other than YOLO v4 stores and applies YOLO v4.
                if (selectedModel == DetectorModel.YOLO_V4) {
                    // Resolving to YOLO_V4, including through the out-of-range fallback, returns
                    // without writing or sending anything.
                    return;
                }
                mainActivity.getSharedPreferences("ball_trajectory_overlay", Context.MODE_PRIVATE)
                        .edit()
                        .putString("vision_ball_proposal_mode", "yolo_v4")
                        .apply();
                Intent intent = new Intent(mainActivity, OverlayService.class);
                intent.setAction("com.ralriria.balltrajectoryoverlay.SET_VISION_ENGINE");
                // The mode sent is the fixed string, matching what was just stored.
                intent.putExtra("vision_engine_mode", "yolo_v4");
                mainActivity.startService(intent);
                Toast.makeText(mainActivity, "تم تفعيل محرك الرؤية التلقائي", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clearing the selection changes no stored setting.
     */
    @Override
    public void onNothingSelected(AdapterView parent)
    {
    }
}
