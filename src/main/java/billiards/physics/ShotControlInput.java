/*
 * Carries one shot's power, spin and cue profile as an immutable value. clamped produces a bounded
 * copy instead of changing the receiver. Equality uses Float.compare for power and the spin and
 * cue equals methods. spin and cue must be non-null because hashCode calls their hashCode.
 */
package billiards.physics;

import app.galroria.BallUtilsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ShotControlInput {
    public final float power;
    public final ShotSpin spin;
    public final CuePhysicsProfile cue;

    public ShotControlInput(float power, ShotSpin spin, CuePhysicsProfile cue) {
        this.power = power;
        this.spin = spin;
        this.cue = cue;
    }

    public final ShotControlInput clamped() {
        // The bounds passed to coerceInFloat are power 0 to 1, both spin axes -1 to 1, cue
        // forceScale 0.25 to 2 and spinScale 0 to 2.5. Fresh spin and cue objects are built as
        // well.
        return new ShotControlInput(BallUtilsKt.coerceInFloat(this.power, 0.0f, 1.0f), new ShotSpin(BallUtilsKt.coerceInFloat(this.spin.side, -1.0f, 1.0f), BallUtilsKt.coerceInFloat(this.spin.follow, -1.0f, 1.0f)), new CuePhysicsProfile(BallUtilsKt.coerceInFloat(this.cue.forceScale, 0.25f, 2.0f), BallUtilsKt.coerceInFloat(this.cue.spinScale, 0.0f, 2.5f)));
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ShotControlInput)) {
            return false;
        }
        ShotControlInput shotControlInput = (ShotControlInput) other;
        return Float.compare(this.power, shotControlInput.power) == 0 && Intrinsics.areEqual(this.spin, shotControlInput.spin) && Intrinsics.areEqual(this.cue, shotControlInput.cue);
    }

    @Override
    public final int hashCode() {
        return this.cue.hashCode() + ((this.spin.hashCode() + (Float.hashCode(this.power) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "ShotControlInput(power=" + this.power + ", spin=" + this.spin + ", cue=" + this.cue + ")";
    }
}
