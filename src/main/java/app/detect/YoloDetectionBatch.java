/*
 * Carries the detections from one run together with the time spent preprocessing, running
 * inference and decoding, in milliseconds. The short constructor builds an empty batch that keeps
 * at most a preprocess time.
 */
package app.detect;

import java.util.List;

import app.benchmark.CommonUtils;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

public final class YoloDetectionBatch {
    public final List<YoloBallDetection> detections;
    public final double preprocessMs;
    public final double inferenceMs;
    public final double decodeMs;

    /** Empty batch; bit 2 of the mask replaces the preprocess time with 0. */
    public YoloDetectionBatch(double preprocessMs, int defaultsMask) {
        // The mask is tested with & 2, so a mask of 2 or 3 gives a preprocess time of 0.0, while 0
        // or 1 keeps the argument. Inference and decode times are always 0.0 here.
        this(EmptyList.INSTANCE, (defaultsMask & 2) != 0 ? 0.0 : preprocessMs, 0.0, 0.0);
    }

    public YoloDetectionBatch(List detections, double preprocessMs, double inferenceMs, double decodeMs) {
        this.detections = detections;
        this.preprocessMs = preprocessMs;
        this.inferenceMs = inferenceMs;
        this.decodeMs = decodeMs;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof YoloDetectionBatch)) {
            return false;
        }
        YoloDetectionBatch u = (YoloDetectionBatch) other;
        // Double.compare counts NaN timings as equal to each other, so a batch holding NaN times
        // still equals a copy of itself.
        return Intrinsics.areEqual(this.detections, u.detections) && Double.compare(this.preprocessMs, u.preprocessMs) == 0 && Double.compare(this.inferenceMs, u.inferenceMs) == 0 && Double.compare(this.decodeMs, u.decodeMs) == 0;
    }

    public int hashCode() {
        return Double.hashCode(this.decodeMs) + CommonUtils.hashDouble(this.inferenceMs, CommonUtils.hashDouble(this.preprocessMs, this.detections.hashCode() * 31, 31), 31);
    }

    public String toString() {
        return "YoloDetectionBatch(detections=" + this.detections + ", preprocessMs=" + this.preprocessMs + ", inferenceMs=" + this.inferenceMs + ", decodeMs=" + this.decodeMs + ")";
    }
}
