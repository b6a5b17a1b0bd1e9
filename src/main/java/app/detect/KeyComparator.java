/*
 * Each case compares o2 against o1, which reverses the natural float order so higher scores sort
 * first.
 */
package app.detect;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

/** Sorts in descending order of score; the mode selects which candidate type is compared. */
public final class KeyComparator implements Comparator {
    public final int mode;

    @Override
    public final int compare(Object o1, Object o2) {
        switch (this.mode) {
            case 0:
                return ComparisonsKt.compareValues(((Peak) o2).normalized, ((Peak) o1).normalized);
            case 1:
                // Mode 1 sorts Pairs by their Float second value.
                return ComparisonsKt.compareValues((Float) ((Pair) o2).getSecond(), (Float) ((Pair) o1).getSecond());
            case 2: {
                DetectedBall ball = (DetectedBall) o2;
                // Mode 2 scores a ball as confidence + 0.2 × circleConfidence: confidence 0.6 with
                // circle 0.5 scores 0.7 and sorts ahead of confidence 0.65 with circle 0.1, which
                // scores 0.67.
                Float score = ball.circleConfidence * 0.2f + ball.confidence;
                DetectedBall other = (DetectedBall) o1;
                return ComparisonsKt.compareValues(score, other.circleConfidence * 0.2f + other.confidence);
            }
            default:
                // Any mode outside 0 to 2 casts to YoloBallDetection.
                return ComparisonsKt.compareValues(((YoloBallDetection) o2).confidence, ((YoloBallDetection) o1).confidence);
        }
    }

    public KeyComparator(int mode) {
        this.mode = mode;
    }
}
