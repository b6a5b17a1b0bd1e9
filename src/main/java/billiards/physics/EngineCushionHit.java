/*
 * Immutable record of one cushion contact: a double time, the CushionSide that was hit, a
 * two-component inward normal and a straightGreenRail flag. All five values take part in equality,
 * hashing and the string form.
 */
package billiards.physics;

import kotlin.jvm.internal.Intrinsics;

public final class EngineCushionHit {

    public final double time;
    public final CushionSide side;
    /**
     * The normal components are stored as given; nothing here scales them to unit length or checks
     * them against side.
     */
    public final double inwardNormalX;
    public final double inwardNormalY;
    public final boolean straightGreenRail;

    public EngineCushionHit(double time, CushionSide side, double inwardNormalX, double inwardNormalY, boolean straightGreenRail) {
        // side is the only argument checked, and a null side fails fast with an exception. This
        // lets hashCode call side.hashCode() without a null test.
        Intrinsics.checkNotNullParameter(side, "side");
        this.time = time;
        this.side = side;
        this.inwardNormalX = inwardNormalX;
        this.inwardNormalY = inwardNormalY;
        this.straightGreenRail = straightGreenRail;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof EngineCushionHit)) {
            return false;
        }
        EngineCushionHit engineCushionHit = (EngineCushionHit) object;
        if (Double.compare(time, engineCushionHit.time) != 0) {
            return false;
        }
        // Enum constants are singletons, so reference comparison gives exact equality for side.
        if (side != engineCushionHit.side) {
            return false;
        }
        if (Double.compare(inwardNormalX, engineCushionHit.inwardNormalX) != 0) {
            return false;
        }
        if (Double.compare(inwardNormalY, engineCushionHit.inwardNormalY) != 0) {
            return false;
        }
        if (straightGreenRail != engineCushionHit.straightGreenRail) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // The boolean term comes last, so two hits that differ only in straightGreenRail still get
        // different hashes.
        return (((((((Double.hashCode(time) * 31) + side.hashCode()) * 31) + Double.hashCode(inwardNormalX)) * 31) + Double.hashCode(inwardNormalY)) * 31) + Boolean.hashCode(straightGreenRail);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("EngineCushionHit(time=");
        sb.append(time);
        sb.append(", side=");
        sb.append(side);
        sb.append(", inwardNormalX=");
        sb.append(inwardNormalX);
        sb.append(", inwardNormalY=");
        sb.append(inwardNormalY);
        sb.append(", straightGreenRail=");
        sb.append(straightGreenRail);
        sb.append(")");
        return sb.toString();
    }
}
