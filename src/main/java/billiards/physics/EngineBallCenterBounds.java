/*
 * Immutable rectangle given by four double edges. It is compared field by field with
 * Double.compare and hashed in the order left, right, top, bottom.
 */
package billiards.physics;

public final class EngineBallCenterBounds {

    public final double left;
    public final double right;
    public final double top;
    public final double bottom;

    /**
     * No order between the edges is checked, so left may be greater than right, or top greater
     * than bottom, if callers pass them that way.
     */
    public EngineBallCenterBounds(double left, double right, double top, double bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }

    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof EngineBallCenterBounds)) return false;
        EngineBallCenterBounds engineBallCenterBounds = (EngineBallCenterBounds) object;
        // Double.compare makes two NaN edges equal and tells 0.0 from -0.0, which matches the
        // behaviour of Double.hashCode.
        if (Double.compare(left, engineBallCenterBounds.left) != 0) return false;
        if (Double.compare(right, engineBallCenterBounds.right) != 0) return false;
        if (Double.compare(top, engineBallCenterBounds.top) != 0) return false;
        if (Double.compare(bottom, engineBallCenterBounds.bottom) != 0) return false;
        return true;
    }

    public int hashCode() {
        // Each edge is folded in with a factor of 31, so two rectangles whose edges are swapped
        // usually hash differently.
        return (((((Double.hashCode(left) * 31) + Double.hashCode(right)) * 31) + Double.hashCode(top)) * 31) + Double.hashCode(bottom);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("EngineBallCenterBounds(left=");
        sb.append(left);
        sb.append(", right=");
        sb.append(right);
        sb.append(", top=");
        sb.append(top);
        sb.append(", bottom=");
        sb.append(bottom);
        sb.append(")");
        return sb.toString();
    }
}
