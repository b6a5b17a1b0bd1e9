/*
 * Maps points between a solver frame and an engine frame whose table height is fixed at 127 units.
 * Going to the solver frame divides both axes by engineScale and then divides x alone by
 * tableAspect. toEngineX and toEngineY multiply back in the reverse order, so a round trip returns
 * the start apart from float rounding. boundsAt uses engineWidth and the fixed height to give the
 * area where a ball center may sit.
 */
package billiards.physics;

import app.benchmark.CommonUtils;

public final class PhysicsFrameTransform {
    public final float tableAspect;
    public final double widthMetric;
    public final double heightMetric;
    public final double engineScale;
    public final double engineWidth;

    public PhysicsFrameTransform(float tableAspect, double widthMetric, double heightMetric, double engineScale, double engineWidth) {
        this.tableAspect = tableAspect;
        this.widthMetric = widthMetric;
        this.heightMetric = heightMetric;
        this.engineScale = engineScale;
        this.engineWidth = engineWidth;
    }

    /**
     * Ball-center bounds in engine units, keeping the given margin from every edge
     * (the engine table height is fixed at 127). Returns null when the margin is not
     * a positive finite value or leaves no room.
     */
    public final EngineBallCenterBounds boundsAt(double margin) {
        // NaN needs its own test because NaN <= 0 is false. Without it, a NaN margin would reach
        // the bound arithmetic.
        if (Double.isInfinite(margin) || Double.isNaN(margin) || margin <= 0.0d) {
            return null;
        }
        double right = this.engineWidth - margin;
        double bottom = 127.0d - margin;
        // Returns null when an upper edge does not exceed the margin. For example, margin 63.5
        // makes bottom 63.5.
        if (!(right <= margin) && !(bottom <= margin)) {
            return new EngineBallCenterBounds(margin, right, margin, bottom);
        }
        return null;
    }

    public final SolverPoint toSolverPoint(double x, double y) {
        // With engineScale 50 and tableAspect 2, engine point (200, 100) becomes solver point
        // (2.0, 2.0). The cast to float drops double precision.
        return new SolverPoint((float) (((x / this.engineScale) + 0.0d) / this.tableAspect), (float) ((y / this.engineScale) + 0.0d));
    }

    public final double toEngineX(SolverPoint solverPoint) {
        // Undoes the x mapping: solver x 2.0 with tableAspect 2 and engineScale 50 gives engine x
        // 200.
        return ((solverPoint.getX() * this.tableAspect) - 0.0f) * this.engineScale;
    }

    public final double toEngineY(SolverPoint solverPoint) {
        return (solverPoint.getY() - 0.0f) * this.engineScale;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PhysicsFrameTransform)) {
            return false;
        }
        PhysicsFrameTransform physicsFrameTransform = (PhysicsFrameTransform) obj;
        // The zero offsets and the 127 height are constants compared against themselves. Equality
        // therefore depends only on tableAspect, the two metric sizes, engineScale and
        // engineWidth, and hashCode folds in the same constants.
        return Float.compare(this.tableAspect, physicsFrameTransform.tableAspect) == 0 && Float.compare(0.0f, 0.0f) == 0 && Float.compare(0.0f, 0.0f) == 0 && Double.compare(this.widthMetric, physicsFrameTransform.widthMetric) == 0 && Double.compare(this.heightMetric, physicsFrameTransform.heightMetric) == 0 && Double.compare(this.engineScale, physicsFrameTransform.engineScale) == 0 && Double.compare(this.engineWidth, physicsFrameTransform.engineWidth) == 0 && Double.compare(127.0d, 127.0d) == 0;
    }

    @Override
    public final int hashCode() {
        int seed = CommonUtils.hashFloat(0.0f, CommonUtils.hashFloat(0.0f, Float.hashCode(this.tableAspect) * 31, 31), 31);
        return Double.hashCode(127.0d) + CommonUtils.hashDouble(this.engineWidth, CommonUtils.hashDouble(this.engineScale, CommonUtils.hashDouble(this.heightMetric, CommonUtils.hashDouble(this.widthMetric, seed, 31), 31), 31), 31);
    }

    @Override
    public final String toString() {
        return "PhysicsFrameTransform(tableAspect=" + this.tableAspect + ", leftMetric=0.0, top=0.0, widthMetric=" + this.widthMetric + ", heightMetric=" + this.heightMetric + ", engineScale=" + this.engineScale + ", engineWidth=" + this.engineWidth + ", engineHeight=127.0)";
    }
}
