/*
 * Immutable record that ties a cue ball's source index, anchor center and radius to one scene,
 * named by generation, capture frame id and overlay generation, and records where the binding came
 * from. AimCache creates these, checks isUsable and the three scene ids before trusting one, and
 * hands out copies. Equality covers all seven fields.
 */
package app.detect;

import android.graphics.PointF;

import app.benchmark.CommonUtils;
import kotlin.jvm.internal.Intrinsics;

public final class CueIdentityBinding {
    /**
     * Mutable PointF; AimCache stores and returns its own copies rather than sharing one instance.
     */
    public final PointF anchorCenter;
    public final AimOrigin origin;
    public final float radius;
    public final long sceneCaptureFrameId;
    /**
     * Matches SceneKey.generation; zero or less makes the binding unusable.
     */
    public final long sceneGeneration;
    /**
     * Zero is valid here, unlike the other two scene ids.
     */
    public final long sceneOverlayGeneration;
    public final int sourceIndex;

    public CueIdentityBinding(long sceneGeneration, long sceneCaptureFrameId, long sceneOverlayGeneration, int sourceIndex, PointF anchorCenter, float radius, AimOrigin origin) {
        this.sceneGeneration = sceneGeneration;
        this.sceneCaptureFrameId = sceneCaptureFrameId;
        this.sceneOverlayGeneration = sceneOverlayGeneration;
        this.sourceIndex = sourceIndex;
        this.anchorCenter = anchorCenter;
        this.radius = radius;
        this.origin = origin;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CueIdentityBinding)) {
            return false;
        }
        CueIdentityBinding cueIdentityBinding = (CueIdentityBinding) obj;
        // radius compares with Float.compare and anchorCenter with null-safe areEqual, matching
        // the fields that hashCode folds in.
        return this.sceneGeneration == cueIdentityBinding.sceneGeneration && this.sceneCaptureFrameId == cueIdentityBinding.sceneCaptureFrameId && this.sceneOverlayGeneration == cueIdentityBinding.sceneOverlayGeneration && this.sourceIndex == cueIdentityBinding.sourceIndex && Intrinsics.areEqual(this.anchorCenter, cueIdentityBinding.anchorCenter) && Float.compare(this.radius, cueIdentityBinding.radius) == 0 && this.origin == cueIdentityBinding.origin;
    }

    public final int hashCode() {
        // hashCode dereferences anchorCenter and origin, so both must be non-null.
        int hashCode = Long.hashCode(this.sceneGeneration) * 31;
        long sceneCaptureFrameId = this.sceneCaptureFrameId;
        int partial = CommonUtils.hashLong(this.sceneOverlayGeneration, CommonUtils.hashLong(sceneCaptureFrameId, hashCode, 31), 31);
        int withAnchor = (this.anchorCenter.hashCode() + CommonUtils.hashInt(this.sourceIndex, partial, 31)) * 31;
        // An enum's hashCode is identity-based, so this hash can differ between processes.
        return this.origin.hashCode() + CommonUtils.hashFloat(this.radius, withAnchor, 31);
    }

    public final String toString() {
        long sceneGeneration = this.sceneGeneration;
        long sceneCaptureFrameId = this.sceneCaptureFrameId;
        long sceneOverlayGeneration = this.sceneOverlayGeneration;
        int sourceIndex = this.sourceIndex;
        PointF anchorCenter = this.anchorCenter;
        float radius = this.radius;
        AimOrigin aimOrigin = this.origin;
        StringBuilder sb = new StringBuilder();
        sb.append("CueIdentityBinding(sceneGeneration=");
        sb.append(sceneGeneration);
        sb.append(", sceneCaptureFrameId=");
        sb.append(sceneCaptureFrameId);
        sb.append(", sceneOverlayGeneration=");
        sb.append(sceneOverlayGeneration);
        sb.append(", sourceIndex=");
        sb.append(sourceIndex);
        sb.append(", anchorCenter=");
        sb.append(anchorCenter);
        sb.append(", radius=");
        sb.append(radius);
        sb.append(", origin=");
        sb.append(aimOrigin);
        sb.append(")");
        return sb.toString();
    }

    // Usable once every scene id is set and the radius is finite and above 2.
    public final boolean isUsable() {
        // sourceIndex must also be non-negative. Example: ids (3, 7, 0), index 2 and radius 9.5
        // are usable; the same with radius 2.0 or NaN are not.
        if (this.sceneGeneration > 0 && this.sceneCaptureFrameId > 0 && this.sceneOverlayGeneration >= 0 && this.sourceIndex >= 0) {
            float radius = this.radius;
            return !Float.isInfinite(radius) && !Float.isNaN(radius) && radius > 2.0f;
        }
        return false;
    }
}
