package app.benchmark;

import app.galroria.BallUtilsKt;

import billiards.physics.WorldBall;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The constructor argument picks the rule. 0 orders Files by the number in their name. 1 and 2
 * order Pair values by their Float second. Any other value orders WorldBall values by
 * sourceIndex. Passing the wrong type throws ClassCastException.
 */
public final class OrderComparator implements Comparator {
    public final int kind;

    public OrderComparator(int kind) {
        this.kind = kind;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // Files are ordered by the number in their name; names without one go last.
                File file = (File) obj;
                String name = file.getName();
                Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                Integer number = StringsKt.toIntOrNull(numericPart(name));
                // Every name without a number maps to Integer.MAX_VALUE. Such names compare equal
                // to each other and to a name numbered Integer.MAX_VALUE.
                int order = number != null ? number.intValue() : Integer.MAX_VALUE;
                String otherName = ((File) obj2).getName();
                Intrinsics.checkNotNullExpressionValue(otherName, "getName(...)");
                Integer otherNumber = StringsKt.toIntOrNull(numericPart(otherName));
                return BallUtilsKt.compareNullable(order, otherNumber != null ? otherNumber.intValue() : Integer.MAX_VALUE);
            case 1:
                return BallUtilsKt.compareNullable((Float) ((Pair) obj).getSecond(), (Float) ((Pair) obj2).getSecond());
            case 2:
                return BallUtilsKt.compareNullable((Float) ((Pair) obj).getSecond(), (Float) ((Pair) obj2).getSecond());
            default:
                return BallUtilsKt.compareNullable(((WorldBall) obj).sourceIndex, ((WorldBall) obj2).sourceIndex);
        }
    }

    // The number part of a file name is its first run of digits ("run_12.txt" gives "12"); a name
    // without digits gives "", which toIntOrNull turns into null.
    private static String numericPart(String name) {
        Matcher digits = Pattern.compile("[0-9]+").matcher(name);
        return digits.find() ? digits.group() : "";
    }
}
