/*
 * Immutable value holding a cue position and radius, an aim point, several identifier and
 * generation counters, a launch list and a set of source indices. withAuthorityRevision derives a
 * copy that differs only in authorityRevision. equals and hashCode take every field in constructor
 * order. A Geometry's equality therefore also depends on NativeLaunch.equals for the launch list.
 */
package capture;

import app.benchmark.CommonUtils;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Set;

public final class Geometry {
    public final long authorityCaptureFrameId;
    public final long authorityOverlayGeneration;
    public final long authorityRevision;
    public final float cueRadius;
    public final int cueSourceIndex;
    public final float cueX;
    public final float cueY;
    public final float aimX;
    public final float aimY;
    public final boolean nativeObjectLaunchRequired;
    /**
     * Compared with List.equals, so the same launches in another order make two geometries
     * unequal. hashCode calls its hashCode directly, so it must not be null.
     */
    public final List<NativeLaunch> nativeObjectLaunches;
    /**
     * Compared with Set.equals, so only membership counts, not iteration order. Like the launch
     * list, it must be non-null for hashCode.
     */
    public final Set<Integer> physicsIncludedSourceIndices;
    public final long sceneCaptureFrameId;
    public final long sceneGeneration;
    public final long sceneOverlayGeneration;

    /**
     * Parameter order differs from field declaration order. The list and set are stored as passed,
     * not copied, so later changes made to them by the caller change this object's equals and
     * hashCode.
     */
    public Geometry(long authorityRevision, long authorityCaptureFrameId, long authorityOverlayGeneration, long sceneGeneration, long sceneCaptureFrameId, long sceneOverlayGeneration, int cueSourceIndex, float cueX, float cueY, float cueRadius, float aimX, float aimY, boolean nativeObjectLaunchRequired, List<NativeLaunch> nativeObjectLaunches, Set<Integer> physicsIncludedSourceIndices) {
        this.authorityRevision = authorityRevision;
        this.authorityCaptureFrameId = authorityCaptureFrameId;
        this.authorityOverlayGeneration = authorityOverlayGeneration;
        this.sceneGeneration = sceneGeneration;
        this.sceneCaptureFrameId = sceneCaptureFrameId;
        this.sceneOverlayGeneration = sceneOverlayGeneration;
        this.cueSourceIndex = cueSourceIndex;
        this.cueX = cueX;
        this.cueY = cueY;
        this.cueRadius = cueRadius;
        this.aimX = aimX;
        this.aimY = aimY;
        this.nativeObjectLaunchRequired = nativeObjectLaunchRequired;
        this.nativeObjectLaunches = nativeObjectLaunches;
        this.physicsIncludedSourceIndices = physicsIncludedSourceIndices;
    }

    /**
     * Every other field is carried over unchanged, including the other two authority values and
     * the shared list and set references; only authorityRevision takes the new value.
     */
    public static Geometry withAuthorityRevision(Geometry geometry, long authorityRevision) {
        return new Geometry(authorityRevision, geometry.authorityCaptureFrameId, geometry.authorityOverlayGeneration, geometry.sceneGeneration, geometry.sceneCaptureFrameId, geometry.sceneOverlayGeneration, geometry.cueSourceIndex, geometry.cueX, geometry.cueY, geometry.cueRadius, geometry.aimX, geometry.aimY, geometry.nativeObjectLaunchRequired, geometry.nativeObjectLaunches, geometry.physicsIncludedSourceIndices);
    }

    public final float getAimX() {
        return this.aimX;
    }

    public final float getAimY() {
        return this.aimY;
    }

    public final long getAuthorityCaptureFrameId() {
        return this.authorityCaptureFrameId;
    }

    public final long getAuthorityOverlayGeneration() {
        return this.authorityOverlayGeneration;
    }

    /**
     * Checks the six longs, then the int, then the five floats with Float.compare, then the flag,
     * list and set. Floats must match exactly: NaN equals NaN, but 0.0f and -0.0f differ, so a
     * cueX of -0.0 against 0.0 makes two geometries unequal.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Geometry)) {
            return false;
        }
        Geometry geometry = (Geometry) other;
        if (!(this.authorityRevision == geometry.authorityRevision)) {
            return false;
        }
        if (!(this.authorityCaptureFrameId == geometry.authorityCaptureFrameId)) {
            return false;
        }
        if (!(this.authorityOverlayGeneration == geometry.authorityOverlayGeneration)) {
            return false;
        }
        if (!(this.sceneGeneration == geometry.sceneGeneration)) {
            return false;
        }
        if (!(this.sceneCaptureFrameId == geometry.sceneCaptureFrameId)) {
            return false;
        }
        if (!(this.sceneOverlayGeneration == geometry.sceneOverlayGeneration)) {
            return false;
        }
        if (!(this.cueSourceIndex == geometry.cueSourceIndex)) {
            return false;
        }
        if (!(Float.compare(this.cueX, geometry.cueX) == 0)) {
            return false;
        }
        if (!(Float.compare(this.cueY, geometry.cueY) == 0)) {
            return false;
        }
        if (!(Float.compare(this.cueRadius, geometry.cueRadius) == 0)) {
            return false;
        }
        if (!(Float.compare(this.aimX, geometry.aimX) == 0)) {
            return false;
        }
        if (!(Float.compare(this.aimY, geometry.aimY) == 0)) {
            return false;
        }
        if (!(this.nativeObjectLaunchRequired == geometry.nativeObjectLaunchRequired)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.nativeObjectLaunches, geometry.nativeObjectLaunches)) {
            return false;
        }
        return Intrinsics.areEqual(this.physicsIncludedSourceIndices, geometry.physicsIncludedSourceIndices);
    }

    public final float getCueRadius() {
        return this.cueRadius;
    }

    public final float getCueX() {
        return this.cueX;
    }

    public final float getCueY() {
        return this.cueY;
    }

    /**
     * Seeds with Long.hashCode(authorityRevision) times 31. For revision 5 that gives 155, since
     * Long.hashCode of a small non-negative value is the value itself. Each later field is mixed
     * in with the same multiplier, and the set's hash is added last without a final multiply.
     */
    @Override
    public final int hashCode() {
        int hash = Long.hashCode(this.authorityRevision) * 31;
        hash = CommonUtils.hashLong(this.authorityCaptureFrameId, hash, 31);
        hash = CommonUtils.hashLong(this.authorityOverlayGeneration, hash, 31);
        hash = CommonUtils.hashLong(this.sceneGeneration, hash, 31);
        hash = CommonUtils.hashLong(this.sceneCaptureFrameId, hash, 31);
        hash = CommonUtils.hashLong(this.sceneOverlayGeneration, hash, 31);
        hash = CommonUtils.hashInt(this.cueSourceIndex, hash, 31);
        hash = CommonUtils.hashFloat(this.cueX, hash, 31);
        hash = CommonUtils.hashFloat(this.cueY, hash, 31);
        hash = CommonUtils.hashFloat(this.cueRadius, hash, 31);
        hash = CommonUtils.hashFloat(this.aimX, hash, 31);
        hash = CommonUtils.hashFloat(this.aimY, hash, 31);
        hash = CommonUtils.hashBoolean(this.nativeObjectLaunchRequired, hash, 31);
        hash = (this.nativeObjectLaunches.hashCode() + hash) * 31;
        return this.physicsIncludedSourceIndices.hashCode() + hash;
    }

    public final Set<Integer> getPhysicsIncludedSourceIndices() {
        return this.physicsIncludedSourceIndices;
    }

    /**
     * The launch list and index set print through their own toString, so each NativeLaunch appears
     * with all twelve of its fields.
     */
    @Override
    public final String toString() {
        return "Geometry(authorityRevision=" + this.authorityRevision + ", authorityCaptureFrameId=" + this.authorityCaptureFrameId + ", authorityOverlayGeneration=" + this.authorityOverlayGeneration + ", sceneGeneration=" + this.sceneGeneration + ", sceneCaptureFrameId=" + this.sceneCaptureFrameId + ", sceneOverlayGeneration=" + this.sceneOverlayGeneration + ", cueSourceIndex=" + this.cueSourceIndex + ", cueX=" + this.cueX + ", cueY=" + this.cueY + ", cueRadius=" + this.cueRadius + ", aimX=" + this.aimX + ", aimY=" + this.aimY + ", nativeObjectLaunchRequired=" + this.nativeObjectLaunchRequired + ", nativeObjectLaunches=" + this.nativeObjectLaunches + ", physicsIncludedSourceIndices=" + this.physicsIncludedSourceIndices + ")";
    }
}
