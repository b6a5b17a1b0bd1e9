/*
 * Immutable timing record for one benchmark run, with an optional copy of the model output. The
 * four-argument constructor leaves processCpuMs at 0 and callerCpuMs at 0.0. withCpuTimes derives
 * a copy with those two fields filled in. equals and hashCode cover every field and compare the
 * doubles with Double.compare.
 */
package app.benchmark;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class RunResult {
    public final double callerCpuMs;
    public final double computeMs;
    public final double copyMs;
    /**
     * May be null. equals compares it through Intrinsics.areEqual, which for arrays is reference
     * identity, while hashCode hashes the contents with Arrays.hashCode. Two results holding
     * separate but identical arrays are therefore unequal.
     */
    public final float[] output;
    public final long processCpuMs;
    public final double wallMs;

    public RunResult(double wallMs, double computeMs, double copyMs, float[] output) {
        this(wallMs, computeMs, copyMs, output, 0L, 0.0d);
    }

    public RunResult(double wallMs, double computeMs, double copyMs, float[] output, long processCpuMs, double callerCpuMs) {
        this.wallMs = wallMs;
        this.computeMs = computeMs;
        this.copyMs = copyMs;
        this.output = output;
        this.processCpuMs = processCpuMs;
        this.callerCpuMs = callerCpuMs;
    }

    /**
     * Keeps the same output array reference rather than cloning it, and leaves the passed result
     * unchanged.
     */
    public static RunResult withCpuTimes(RunResult result, long processCpuMs, double callerCpuMs) {
        return new RunResult(result.wallMs, result.computeMs, result.copyMs, result.output, processCpuMs, callerCpuMs);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RunResult)) {
            return false;
        }
        if (!(Double.compare(this.wallMs, ((RunResult) obj).wallMs) == 0)) {
            return false;
        }
        if (!(Double.compare(this.computeMs, ((RunResult) obj).computeMs) == 0)) {
            return false;
        }
        if (!(Double.compare(this.copyMs, ((RunResult) obj).copyMs) == 0)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.output, ((RunResult) obj).output)) {
            return false;
        }
        if (!(this.processCpuMs == ((RunResult) obj).processCpuMs)) {
            return false;
        }
        return Double.compare(this.callerCpuMs, ((RunResult) obj).callerCpuMs) == 0;
    }

    @Override
    public final int hashCode() {
        int hash = Double.hashCode(this.wallMs) * 31;
        hash = CommonUtils.hashDouble(this.computeMs, hash, 31);
        hash = CommonUtils.hashDouble(this.copyMs, hash, 31);
        float[] values = this.output;
        // A null output contributes 0 before the next multiplication by 31.
        hash = (hash + (values == null ? 0 : Arrays.hashCode(values))) * 31;
        hash = CommonUtils.hashLong(this.processCpuMs, hash, 31);
        return Double.hashCode(this.callerCpuMs) + hash;
    }

    @Override
    public final String toString() {
        double wall = this.wallMs;
        double compute = this.computeMs;
        double copy = this.copyMs;
        // Arrays.toString prints every element, so a 42000-value output makes a very long string;
        // a null output prints as null.
        String outputText = Arrays.toString(this.output);
        long processCpu = this.processCpuMs;
        double callerCpu = this.callerCpuMs;
        StringBuilder sb = new StringBuilder();
        sb.append("RunResult(wallMs=");
        sb.append(wall);
        sb.append(", computeMs=");
        sb.append(compute);
        sb.append(", copyMs=");
        sb.append(copy);
        sb.append(", output=");
        sb.append(outputText);
        sb.append(", processCpuMs=");
        sb.append(processCpu);
        sb.append(", callerCpuMs=");
        sb.append(callerCpu);
        sb.append(")");
        return sb.toString();
    }
}
