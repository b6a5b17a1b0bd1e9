package app.detect;

import capture.OverlayVisualKey;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class CandidateCheck implements Function1<RawYoloDetection, Boolean> {

    public final ArrayList<?> candidates;
    public final int lowerBound;
    public final int upperBound;

    public CandidateCheck(ArrayList<?> candidates, int lowerBound, int upperBound) {
        this.candidates = candidates;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    /**
     * True when the detection's centre lies on one of the app's own draw records. A record is a
     * stroke from start to end in coordinates normalised to the frame (lowerBound x upperBound
     * pixels), halfWidth a fraction of the shorter side as in ArcIndex; a drawn ghost ball is a
     * record whose start and end are its centre and whose halfWidth is its radius.
     */
    @Override
    public final Boolean invoke(RawYoloDetection detection) {
        Intrinsics.checkNotNullParameter(detection, "detection");
        float minSide = Math.min(lowerBound, upperBound);
        for (Object candidate : candidates) {
            OverlayVisualKey record = (OverlayVisualKey) candidate;
            float startX = record.startX * lowerBound;
            float startY = record.startY * upperBound;
            float dx = record.endX * lowerBound - startX;
            float dy = record.endY * upperBound - startY;
            float lengthSquared = dx * dx + dy * dy;
            float t = lengthSquared <= 0f ? 0f : Math.max(0f, Math.min(1f,
                    ((detection.centerX - startX) * dx + (detection.centerY - startY) * dy) / lengthSquared));
            float distance = (float) Math.hypot(detection.centerX - (startX + t * dx), detection.centerY - (startY + t * dy));
            if (distance <= record.halfWidth * minSide) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
