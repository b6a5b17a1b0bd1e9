package app.benchmark;

import app.galroria.BallUtilsKt;

import billiards.physics.WorldBall;

import scoring.ScoredCandidate;

import support.Checks;

import text.StringUtils;

import java.io.File;
import java.util.Comparator;

/**
 * The constructor argument picks the rule. 0 orders Files by the number in their name. 1 and 2
 * order ScoredCandidate values by their Float second. Any other value orders WorldBall values by
 * sourceIndex. Passing the wrong type throws ClassCastException.
 */
public final class OrderComparator implements Comparator {
    public final int kind;

    public OrderComparator(int i) {
        this.kind = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // Files are ordered by the number in their name; names without one go last.
                File file = (File) obj;
                String name = file.getName();
                Checks.checkValueNotNull(name, "getName(...)");
                Integer number = StringUtils.toIntOrNull(StringUtils.numericPart(name));
                // Every name without a number maps to Integer.MAX_VALUE. Such names compare equal
                // to each other and to a name numbered Integer.MAX_VALUE.
                int order = number != null ? number.intValue() : Integer.MAX_VALUE;
                String name2 = ((File) obj2).getName();
                Checks.checkValueNotNull(name2, "getName(...)");
                Integer number2 = StringUtils.toIntOrNull(StringUtils.numericPart(name2));
                return BallUtilsKt.compareNullable(order, number2 != null ? number2.intValue() : Integer.MAX_VALUE);
            case 1:
                return BallUtilsKt.compareNullable((Float) ((ScoredCandidate) obj).second, (Float) ((ScoredCandidate) obj2).second);
            case 2:
                return BallUtilsKt.compareNullable((Float) ((ScoredCandidate) obj).second, (Float) ((ScoredCandidate) obj2).second);
            default:
                return BallUtilsKt.compareNullable(((WorldBall) obj).sourceIndex, ((WorldBall) obj2).sourceIndex);
        }
    }
}
