/*
 * Builds a polyline in engine coordinates from a start point, merging nearly collinear points as
 * they arrive. At the end it maps the kept points to solver coordinates through a
 * PhysicsFrameTransform. addPoint can be called any number of times. projectPoints appends the end
 * point through addPoint and returns the mapped list, so it belongs after the last addPoint.
 */
package billiards.physics;

import java.util.ArrayList;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

public final class PolylineBuilder {

    public final PhysicsFrameTransform coordinateMapper;
    public final double tolerance;
    public final ArrayList<EnginePoint> points;

    public PolylineBuilder(PhysicsFrameTransform coordinateMapper, double startX, double startY) {
        this.coordinateMapper = coordinateMapper;
        // This is the largest perpendicular distance a tail point may sit from the line between
        // its neighbours and still be dropped as collinear.
        this.tolerance = 0.0155029296875;
        // Seeding the start point keeps the list non-empty, which CollectionsKt.last in addPoint
        // relies on. addPoint only appends or replaces and never removes.
        ArrayList<EnginePoint> list = new ArrayList<EnginePoint>(16);
        list.add(new EnginePoint(startX, startY));
        this.points = list;
    }

    public final void addPoint(double x, double y) {
        double distance;
        // Non-finite coordinates are dropped without notice, so NaN or infinity never enters the
        // polyline.
        if (Double.isInfinite(x) || Double.isNaN(x) || Double.isInfinite(y) || Double.isNaN(y)) {
            return;
        }
        EnginePoint point = new EnginePoint(x, y);
        ArrayList<EnginePoint> points = this.points;
        EnginePoint last = CollectionsKt.last(points);
        // Only exact duplicates of the tail are skipped here; points that are merely close go on
        // to the collinearity test.
        if (x == last.x && y == last.y) {
            return;
        }
        // With only the start point there is no segment to test against, so the first new point is
        // always appended.
        if (points.size() >= 2) {
            EnginePoint previous = points.get(CollectionsKt.getLastIndex(points) - 1);
            Intrinsics.checkNotNullExpressionValue(previous, "get(...)");
            EnginePoint tail = CollectionsKt.last(points);
            double dx = x - previous.x;
            double dy = y - previous.y;
            double length = Math.hypot(dx, dy);
            // distance of the current tail from the line running from the point before it to the new point
            if (length > 1.0E-11d) {
                // The cross product of (tail minus previous) and (new minus previous), divided by
                // the base length, gives the tail's perpendicular distance. For example, previous
                // (0,0), tail (1,0.01) and new (2,0) give |0 - 0.01*2| / 2 = 0.01, which is within
                // tolerance.
                distance = Math.abs(((tail.x - previous.x) * dy) - ((tail.y - previous.y) * dx)) / length;
            } else {
                // If the new point falls almost on the previous point, the distance counts as 0,
                // so the tail is replaced and a back-and-forth move folds away.
                distance = 0.0d;
            }
            if (distance <= this.tolerance) {
                // The tail is overwritten instead of appended. Each later test uses only the point
                // before it, so merged points are not checked again.
                points.set(CollectionsKt.getLastIndex(points), point);
                return;
            }
        }
        points.add(point);
    }

    public final List<SolverPoint> projectPoints(double endX, double endY) {
        // The end point goes through the same filters, so a non-finite end is dropped and a
        // collinear one replaces the tail.
        addPoint(endX, endY);
        ArrayList<EnginePoint> points = this.points;
        // Two or fewer points are not projected, and EmptyList.INSTANCE is returned instead. The start point is
        // always present, so this covers any path that kept at most one further point.
        if (points.size() <= 2) {
            return EmptyList.INSTANCE;
        }
        // Points are mapped one by one in path order, so the result keeps the start first and the
        // end last.
        ArrayList projected = new ArrayList(CollectionsKt.collectionSizeOrDefault(points, 10));
        for (EnginePoint point : points) {
            projected.add(this.coordinateMapper.toSolverPoint(point.x, point.y));
        }
        return projected;
    }
}
