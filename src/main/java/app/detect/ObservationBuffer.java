/*
 * Keeps a list of ball observations alongside tracking state, and hands out copies of each ball
 * with a fresh center point. reset restores every field to its starting value. observations must
 * hold an Iterable of DetectedBall before copyObservations runs, and reset ensures this by storing
 * an empty list.
 */
package app.detect;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

public final class ObservationBuffer {
    public Object observations;
    public long firstTimestamp;
    public int minIndex;
    public boolean active;
    public boolean ready;
    public long lastFrameId;
    public long lastGeneration;

    /** Copies a ball with its own center point and a provenance copy. */
    public static DetectedBall copyBall(DetectedBall d) {
        int sourceIndex = d.sourceIndex;
        float physicalEvidence = d.physicalEvidence;
        // Provenance is rebuilt through DetectionProvenance.copy with fixed arguments.
        DetectionProvenance provenance = DetectionProvenance.copy(d.provenance, false, 0L, 255);
        PointF pointF = d.center;
        float confidence = d.confidence;
        float radius = d.radius;
        float circleConfidence = d.circleConfidence;
        int trajectoryColor = d.trajectoryColor;
        // A new PointF is created for the center, so moving the copy's center leaves the stored
        // ball unchanged.
        return new DetectedBall(new PointF(pointF.x, pointF.y), confidence, radius, circleConfidence, trajectoryColor, sourceIndex, physicalEvidence, provenance);
    }

    public final void reset() {
        this.observations = EmptyList.INSTANCE;
        this.firstTimestamp = 0L;
        this.minIndex = Integer.MAX_VALUE;
        this.active = true;
        this.ready = false;
        this.lastFrameId = 0L;
        this.lastGeneration = 0L;
    }

    public final ArrayList copyObservations() {
        Iterable observationBall = (Iterable) this.observations;
        // collectionSizeOrDefault presizes the list to the source's size when the source is a
        // Collection, and otherwise to 10.
        ArrayList<DetectedBall> arrayList = new ArrayList<DetectedBall>(CollectionsKt.collectionSizeOrDefault(observationBall, 10));
        Iterator it = observationBall.iterator();
        while (it.hasNext()) {
            DetectedBall detectedBall = (DetectedBall)it.next();
            arrayList.add(copyBall(detectedBall));
        }
        return arrayList;
    }
}
