/*
 * Tags a detection with the scene, capture frame and overlay generation it came from, plus its
 * index in the source list. isValid checks the ranges. equals and hashCode use all four numbers,
 * so two detections with different capture frame ids never compare equal.
 */
package billiards.physics;

import app.benchmark.CommonUtils;

public final class SolverBallIdentity {
    public final long sceneGeneration;
    public final long captureFrameId;
    public final long overlayGeneration;
    public final int sourceIndex;

    public SolverBallIdentity(long sceneGeneration, long captureFrameId, long overlayGeneration, int sourceIndex) {
        this.sceneGeneration = sceneGeneration;
        this.captureFrameId = captureFrameId;
        this.overlayGeneration = overlayGeneration;
        this.sourceIndex = sourceIndex;
    }

    public final boolean isValid() {
        // Scene and capture ids must be strictly positive, while overlay generation and source
        // index may be zero. For example, (1, 1, 0, 0) passes and (0, 5, 0, 0) fails on the scene
        // id.
        return this.sceneGeneration > 0 && this.captureFrameId > 0 && this.overlayGeneration >= 0 && this.sourceIndex >= 0;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SolverBallIdentity)) {
            return false;
        }
        SolverBallIdentity solverBallIdentity = (SolverBallIdentity) other;
        return this.sceneGeneration == solverBallIdentity.sceneGeneration && this.captureFrameId == solverBallIdentity.captureFrameId && this.overlayGeneration == solverBallIdentity.overlayGeneration && this.sourceIndex == solverBallIdentity.sourceIndex;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.sourceIndex) + CommonUtils.hashLong(this.overlayGeneration, CommonUtils.hashLong(this.captureFrameId, Long.hashCode(this.sceneGeneration) * 31, 31), 31);
    }

    @Override
    public final String toString() {
        return "SolverBallIdentity(sceneGeneration=" + this.sceneGeneration + ", captureFrameId=" + this.captureFrameId + ", overlayGeneration=" + this.overlayGeneration + ", sourceIndex=" + this.sourceIndex + ")";
    }
}
