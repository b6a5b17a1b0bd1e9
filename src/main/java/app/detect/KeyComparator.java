package app.detect;

import ordering.Comparisons;
import scoring.ScoredCandidate;

import java.util.Comparator;

/** Sorts in descending order of score; the mode selects which candidate type is compared. */
public final class KeyComparator implements Comparator {
    public final int mode;

    @Override
    public final int compare(Object o1, Object o2) {
        switch (this.mode) {
            case 0:
                // Arguments are swapped in every case, so higher values sort first.
                return Comparisons.compareNullable(((Peak) o2).normalized, ((Peak) o1).normalized);
            case 1:
                return Comparisons.compareNullable((Float) ((ScoredCandidate) o2).score, (Float) ((ScoredCandidate) o1).score);
            case 2: {
                DetectedBall ball = (DetectedBall) o2;
                float confidence = ball.confidence;
                // Ranking score is confidence plus a fifth of circle confidence; for example,
                // confidence 0.7 and circle confidence 0.5 give 0.8.
                Float score = ball.circleConfidence * 0.2f + confidence;
                DetectedBall ball2 = (DetectedBall) o1;
                float confidence2 = ball2.confidence;
                return Comparisons.compareNullable(score, ball2.circleConfidence * 0.2f + confidence2);
            }
            // Any mode other than 0, 1 or 2 compares YoloBallDetection confidence.
            default:
                return Comparisons.compareNullable(((YoloBallDetection) o2).confidence, ((YoloBallDetection) o1).confidence);
        }
    }

    public KeyComparator(int mode) {
        this.mode = mode;
    }
}
