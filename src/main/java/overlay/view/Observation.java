/*
 * Immutable result of one Tracker.update or Tracker.buildObservation call. It carries the chosen
 * candidate and the track state after the call. It also holds the seed's source index, scene frame
 * id and overlay generation, and the age of the seeding capture. Further fields give how many
 * candidates survived filtering, the match distance, the predicted or coasted center, the
 * continuity id of the current seed, and whether the result is eligible. Tracker fills candidate
 * only for LOCKED results and sets eligible only from the second lock after a seed. The
 * constructor rejects a null status and does not check the other references.
 */
package overlay.view;

import android.graphics.PointF;

import app.benchmark.CommonUtils;
import app.detect.ActualCuePixelCandidate;
import kotlin.jvm.internal.Intrinsics;

public final class Observation {
    public final ActualCuePixelCandidate candidate;
    public final TrackState status;
    public final int sourceIndex;
    public final long sceneFrameId;
    public final long sceneOverlayGeneration;
    /**
     * Milliseconds since the seed's capture time, clamped at 0. Tracker passes -1 when either
     * timestamp is not positive.
     */
    public final long authorityAgeMs;
    public final int candidateCount;
    /**
     * Distance in pixels from the best candidate to the point it was measured against. Tracker
     * uses -1 when no distance was measured.
     */
    public final float positionErrorPx;
    /**
     * Null for UNSEEDED results from Tracker. Otherwise it is a copy Tracker made, so later
     * tracker changes do not alter it.
     */
    public final PointF predictedCenter;
    public final long continuityId;
    public final boolean eligible;

    public Observation(ActualCuePixelCandidate candidate, TrackState status, int sourceIndex, long sceneFrameId, long sceneOverlayGeneration, long authorityAgeMs, int candidateCount, float positionErrorPx, PointF predictedCenter, long continuityId, boolean eligible) {
        Intrinsics.checkNotNullParameter(status, "status");
        this.candidate = candidate;
        this.status = status;
        this.sourceIndex = sourceIndex;
        this.sceneFrameId = sceneFrameId;
        this.sceneOverlayGeneration = sceneOverlayGeneration;
        this.authorityAgeMs = authorityAgeMs;
        this.candidateCount = candidateCount;
        this.positionErrorPx = positionErrorPx;
        this.predictedCenter = predictedCenter;
        this.continuityId = continuityId;
        this.eligible = eligible;
    }

    /**
     * positionErrorPx goes through Float.compare, so a NaN error equals another NaN error.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Observation)) {
            return false;
        }
        Observation other = (Observation) o;
        if (!Intrinsics.areEqual(candidate, other.candidate)) {
            return false;
        }
        if (status != other.status) {
            return false;
        }
        if (sourceIndex != other.sourceIndex) {
            return false;
        }
        if (sceneFrameId != other.sceneFrameId) {
            return false;
        }
        if (sceneOverlayGeneration != other.sceneOverlayGeneration) {
            return false;
        }
        if (authorityAgeMs != other.authorityAgeMs) {
            return false;
        }
        if (candidateCount != other.candidateCount) {
            return false;
        }
        if (Float.compare(positionErrorPx, other.positionErrorPx) != 0) {
            return false;
        }
        if (!Intrinsics.areEqual(predictedCenter, other.predictedCenter)) {
            return false;
        }
        if (continuityId != other.continuityId) {
            return false;
        }
        return eligible == other.eligible;
    }

    @Override
    public final int hashCode() {
        ActualCuePixelCandidate candidateValue = candidate;
        // A null candidate or predictedCenter contributes 0, matching the null-safe comparisons in
        // equals.
        int result = (candidateValue == null ? 0 : candidateValue.hashCode()) * 31;
        result = (status.hashCode() + result) * 31;
        result = CommonUtils.hashInt(sourceIndex, result, 31);
        result = CommonUtils.hashLong(sceneFrameId, result, 31);
        result = CommonUtils.hashLong(sceneOverlayGeneration, result, 31);
        result = CommonUtils.hashLong(authorityAgeMs, result, 31);
        result = CommonUtils.hashInt(candidateCount, result, 31);
        result = CommonUtils.hashFloat(positionErrorPx, result, 31);
        PointF predicted = predictedCenter;
        result = (result + (predicted != null ? predicted.hashCode() : 0)) * 31;
        result = CommonUtils.hashLong(continuityId, result, 31);
        return Boolean.hashCode(eligible) + result;
    }

    @Override
    public final String toString() {
        return "Observation(candidate=" + candidate + ", status=" + status + ", sourceIndex=" + sourceIndex + ", sceneFrameId=" + sceneFrameId
                + ", sceneOverlayGeneration=" + sceneOverlayGeneration + ", authorityAgeMs=" + authorityAgeMs + ", candidateCount=" + candidateCount
                + ", positionErrorPx=" + positionErrorPx + ", predictedCenter=" + predictedCenter + ", continuityId=" + continuityId + ", eligible=" + eligible + ")";
    }
}
