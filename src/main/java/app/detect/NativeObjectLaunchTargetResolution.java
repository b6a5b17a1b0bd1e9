/*
 * Couples a boolean flag with a NativeObjectLaunchTarget that may be null, with equals, hashCode
 * and toString over both fields.
 */
package app.detect;

import kotlin.jvm.internal.Intrinsics;

public final class NativeObjectLaunchTargetResolution {

    public final boolean required;

    public final NativeObjectLaunchTarget target;

    /**
     * There is no null check, so target may be null whether required is true or false.
     */
    public NativeObjectLaunchTargetResolution(boolean required, NativeObjectLaunchTarget target) {
        this.required = required;
        this.target = target;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NativeObjectLaunchTargetResolution)) return false;
        NativeObjectLaunchTargetResolution other = (NativeObjectLaunchTargetResolution) o;
        if (this.required != other.required) return false;
        if (!Intrinsics.areEqual(this.target, other.target)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false. That value is multiplied by 31
        // and the target's hash, or 0 for null, is added, so true with a null target gives 38161.
        int result = Boolean.hashCode(this.required);
        int targetHash = this.target == null ? 0 : this.target.hashCode();
        return (result * 31) + targetHash;
    }

    @Override
    public final String toString() {
        return "NativeObjectLaunchTargetResolution(required=" + this.required + ", target=" + this.target + ")";
    }
}
