/*
 * Holds one ball position, a center and radius, together with its source index, the scene and
 * capture frame ids and overlay generations it belongs to, and its capture time in milliseconds.
 * Tracker.seedAnchor reads these fields and seeds only when the scene and capture frame ids match
 * and are positive, the two generations match, the capture time is positive, the source index is
 * non-negative and the radius is finite and above 2. Instances are immutable apart from the PointF
 * they hold. equals, hashCode and toString cover all eight fields.
 */
package overlay.view;

import android.graphics.PointF;

import app.benchmark.CommonUtils;
import kotlin.jvm.internal.Intrinsics;

public final class AuthorityAnchor {
    public final int sourceIndex;
    public final long sceneFrameId;
    public final long sceneOverlayGeneration;
    public final long captureFrameId;
    public final long captureOverlayGeneration;
    public final long capturedAtMs;
    /**
     * Stored by reference, so later changes to this PointF show through here; Tracker copies its
     * coordinates when seeding.
     */
    public final PointF center;
    public final float radius;

    public AuthorityAnchor(int sourceIndex, long sceneFrameId, long sceneOverlayGeneration, long captureFrameId, long captureOverlayGeneration, long capturedAtMs, PointF center, float radius) {
        this.sourceIndex = sourceIndex;
        this.sceneFrameId = sceneFrameId;
        this.sceneOverlayGeneration = sceneOverlayGeneration;
        this.captureFrameId = captureFrameId;
        this.captureOverlayGeneration = captureOverlayGeneration;
        this.capturedAtMs = capturedAtMs;
        this.center = center;
        this.radius = radius;
    }

    public final long getCaptureFrameId() {
        return captureFrameId;
    }

    public final long getCapturedAtMs() {
        return capturedAtMs;
    }

    public final PointF getCenter() {
        return center;
    }

    public final float getRadius() {
        return radius;
    }

    public final long getSceneFrameId() {
        return sceneFrameId;
    }

    /**
     * Compares every field. Radius uses Float.compare, so two NaN radii count as equal while 0.0
     * and -0.0 do not.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AuthorityAnchor)) {
            return false;
        }
        AuthorityAnchor other = (AuthorityAnchor) o;
        if (sourceIndex != other.sourceIndex) {
            return false;
        }
        if (sceneFrameId != other.sceneFrameId) {
            return false;
        }
        if (sceneOverlayGeneration != other.sceneOverlayGeneration) {
            return false;
        }
        if (captureFrameId != other.captureFrameId) {
            return false;
        }
        if (captureOverlayGeneration != other.captureOverlayGeneration) {
            return false;
        }
        if (capturedAtMs != other.capturedAtMs) {
            return false;
        }
        if (!Intrinsics.areEqual(center, other.center)) {
            return false;
        }
        return Float.compare(radius, other.radius) == 0;
    }

    public final long getSceneOverlayGeneration() {
        return sceneOverlayGeneration;
    }

    public final int getSourceIndex() {
        return sourceIndex;
    }

    /**
     * Folds the fields in the same order equals checks them, passing 31 as the multiplier at each
     * step, so equal anchors produce equal hashes.
     */
    @Override
    public final int hashCode() {
        int result = Integer.hashCode(sourceIndex) * 31;
        result = CommonUtils.hashLong(sceneFrameId, result, 31);
        result = CommonUtils.hashLong(sceneOverlayGeneration, result, 31);
        result = CommonUtils.hashLong(captureFrameId, result, 31);
        result = CommonUtils.hashLong(captureOverlayGeneration, result, 31);
        result = CommonUtils.hashLong(capturedAtMs, result, 31);
        result = (center.hashCode() + result) * 31;
        return Float.hashCode(radius) + result;
    }

    @Override
    public final String toString() {
        return "AuthorityAnchor(sourceIndex=" + sourceIndex + ", sceneFrameId=" + sceneFrameId + ", sceneOverlayGeneration=" + sceneOverlayGeneration
                + ", captureFrameId=" + captureFrameId + ", captureOverlayGeneration=" + captureOverlayGeneration + ", capturedAtMs=" + capturedAtMs + ", center=" + center
                + ", radius=" + radius + ")";
    }
}
