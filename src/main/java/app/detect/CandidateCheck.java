package app.detect;

import capture.OverlayVisualKey;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class CandidateCheck implements Function1<RawYoloDetection, Boolean> {

    public final ArrayList<?> candidates;
    public final int width;
    public final int height;

    public CandidateCheck(ArrayList<?> candidates, int width, int height) {
        this.candidates = candidates;
        this.width = width;
        this.height = height;
    }

    /**
     * True when the detection's centre lies on one of the app's own draw records. A record is a
     * stroke from start to end in coordinates normalised to the frame (width x height
     * pixels), halfWidth a fraction of the shorter side as in ArcIndex; a drawn ghost ball is a
     * record whose start and end are its centre and whose halfWidth is its radius.
     */
    @Override
    public final Boolean invoke(RawYoloDetection detection) {
        Intrinsics.checkNotNullParameter(detection, "detection");
        float minSide = Math.min(width, height);
        for (Object candidate : candidates) {
            OverlayVisualKey record = (OverlayVisualKey) candidate;
            float startX = record.startX * width;
            float startY = record.startY * height;
            float dx = record.endX * width - startX;
            float dy = record.endY * height - startY;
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
