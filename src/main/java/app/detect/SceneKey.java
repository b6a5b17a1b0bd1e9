/*
 * Immutable triple of generation, capture frame id and overlay generation that names one scene.
 * AimCache builds it with sceneKeyOf and compares it with equals to decide whether a result
 * belongs to the cached scene.
 */
package app.detect;

import app.benchmark.CommonUtils;

public final class SceneKey {
    public final long captureFrameId;
    public final long generation;
    public final long overlayGeneration;

    public SceneKey(long generation, long captureFrameId, long overlayGeneration) {
        this.generation = generation;
        this.captureFrameId = captureFrameId;
        this.overlayGeneration = overlayGeneration;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SceneKey)) {
            return false;
        }
        SceneKey sceneKey = (SceneKey) obj;
        // All three ids must match; a change in any one counts as a new scene for AimCache.
        return this.generation == sceneKey.generation && this.captureFrameId == sceneKey.captureFrameId && this.overlayGeneration == sceneKey.overlayGeneration;
    }

    public final int hashCode() {
        int hashCode = Long.hashCode(this.generation) * 31;
        long captureFrameId = this.captureFrameId;
        // Folds generation, capture frame id and overlay generation in that order with multiplier
        // 31.
        return Long.hashCode(this.overlayGeneration) + CommonUtils.hashLong(captureFrameId, hashCode, 31);
    }

    public final String toString() {
        return "SceneKey(generation=" + this.generation + ", captureFrameId=" + this.captureFrameId + ", overlayGeneration=" + this.overlayGeneration + ")";
    }
}
