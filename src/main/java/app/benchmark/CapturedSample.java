/*
 * Holds one captured detector sample: the input tensor, the production output and its decoded
 * frame, the letterbox, a detector sequence number and an input hash string. All fields are final
 * and set only in the constructor. equals, hashCode and toString are written field by field in
 * declaration order.
 */
package app.benchmark;

import app.detect.DecodedFrame;
import app.detect.Letterbox;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class CapturedSample {
    public final float[] input;
    public final float[] productionOutput;
    public final DecodedFrame productionDecoded;
    public final Letterbox letterbox;
    public final long detectorSequence;
    /**
     * Kept exactly as passed in and compared as a string in equals.
     */
    public final String inputSha256;

    public CapturedSample(
            float[] input,
            float[] productionOutput,
            DecodedFrame productionDecoded,
            Letterbox letterbox,
            long detectorSequence,
            String inputSha256) {
        this.input = input;
        this.productionOutput = productionOutput;
        this.productionDecoded = productionDecoded;
        this.letterbox = letterbox;
        this.detectorSequence = detectorSequence;
        this.inputSha256 = inputSha256;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CapturedSample)) return false;
        CapturedSample that = (CapturedSample) o;
        // Fields are checked in declaration order and the first mismatch returns false;
        // Intrinsics.areEqual counts two nulls as equal.
        if (!Intrinsics.areEqual(this.input, that.input)) return false;
        if (!Intrinsics.areEqual(this.productionOutput, that.productionOutput)) return false;
        if (!Intrinsics.areEqual(this.productionDecoded, that.productionDecoded)) return false;
        if (!Intrinsics.areEqual(this.letterbox, that.letterbox)) return false;
        if (this.detectorSequence != that.detectorSequence) return false;
        return Intrinsics.areEqual(this.inputSha256, that.inputSha256);
    }

    @Override
    public int hashCode() {
        // Hashes the arrays by content with Arrays.hashCode, which gives 0 for a null array.
        int h = java.util.Arrays.hashCode(this.input);
        h = h * 31 + java.util.Arrays.hashCode(this.productionOutput);
        // productionDecoded, letterbox and inputSha256 are dereferenced here, so hashCode needs
        // all three to be non-null.
        h = h * 31 + this.productionDecoded.hashCode();
        h = h * 31 + this.letterbox.hashCode();
        h = h * 31 + Long.hashCode(this.detectorSequence);
        h = h * 31 + this.inputSha256.hashCode();
        return h;
    }

    @Override
    public String toString() {
        // Prints every element of both arrays, so the string's length grows with the array sizes.
        return "CapturedSample(" +
                "input=" + Arrays.toString(this.input) + ", " +
                "productionOrtOutput=" + Arrays.toString(this.productionOutput) + ", " +
                "productionDecoded=" + this.productionDecoded + ", " +
                "letterbox=" + this.letterbox + ", " +
                "detectorSequence=" + this.detectorSequence + ", " +
                "inputSha256=" + this.inputSha256 + ")";
    }
}
