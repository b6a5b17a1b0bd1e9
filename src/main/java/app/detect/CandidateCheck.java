package app.detect;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;

public final class CandidateCheck implements Function1<RawYoloDetection, Boolean> {

    public final ArrayList<?> candidates;
    public final int lowerBound;
    public final int upperBound;

    public CandidateCheck(ArrayList<?> candidates, int lowerBound, int upperBound) {
        this.candidates = candidates;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    @Override
    public final Boolean invoke(RawYoloDetection detection) {
        Intrinsics.checkNotNullParameter(detection, "detection");

        if (!candidates.isEmpty()) {
            Iterator<?> iterator = candidates.iterator();
            if (iterator.hasNext()) {
                // Any element ends in an exception: null fails on access, anything else fails the cast.
                if (iterator.next() == null) {
                    Math.min(lowerBound, upperBound);
                    throw null;
                }
                throw new ClassCastException();
            }
        }

        return Boolean.FALSE;
    }
}
