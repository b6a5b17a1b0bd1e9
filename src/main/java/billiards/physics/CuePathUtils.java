package billiards.physics;

import java.util.ArrayList;

/**
 * Table geometry for the two integrators (ShotPlanner.planShot and BallSystem.findNextEvent), in
 * engine units (table height 127, x already scaled by the aspect, y down) unless a name says
 * metric. A rail is the line the ball centre reaches, one radius inside the cloth edge
 * (PhysicsFrameTransform.boundsAt). Inward normals: LEFT (1,0), RIGHT (-1,0), TOP (0,1), BOTTOM
 * (0,-1). Only a ball moving into a rail or jaw hits it, so a ball just bounced and set 1e-7 back
 * inside never hits the same contact again at t = 0; a ball already past a rail and moving in hits
 * at t = 0.
 */
public final class CuePathUtils {
    /** Corner pocket: its jaw tips lie this many ball radii from the corner along both rails. */
    public static final double CORNER_JAW_RADII = 2.9;
    /** Middle pocket of a long rail: its jaw tips lie this many ball radii either side of the middle. */
    public static final double MIDDLE_JAW_RADII = 2.3;

    /**
     * The first of the four straight rails the centre reaches, with no pockets and no time limit;
     * null with no bounds or when the ball moves into no rail.
     */
    public static EngineCushionHit firstRailHit(PhysicsFrameTransform ctx, double x, double y, double vx, double vy, double radiusEngine) {
        EngineBallCenterBounds bounds = ctx.boundsAt(radiusEngine);
        if (bounds == null) {
            return null;
        }
        EngineCushionHit best = null;
        for (CushionSide side : CushionSide.values()) {
            double time = railTime(bounds, side, x, y, vx, vy);
            if (time < timeOf(best)) {
                best = new EngineCushionHit(time, side, normalX(side), normalY(side), true);
            }
        }
        return best;
    }

    /**
     * The first contact within maxTime on a table with six pockets: four in the corners and one in
     * the middle of each long rail. Each rail's cushion runs between the jaw tips of its pockets; a
     * tip is a point on the cloth edge, so the centre touches it one radius away (a jaw contact,
     * straightGreenRail false, its normal from the tip to the centre, side the rail of the jaw).
     * Between the tips lie the pocket mouths, where the ball can leave the cloth. Null when nothing
     * is hit within maxTime.
     */
    public static EngineCushionHit findNextCushionContact(PhysicsFrameTransform ctx, double x, double y, double vx, double vy, double radiusEngine, double maxTime) {
        EngineBallCenterBounds bounds = ctx.boundsAt(radiusEngine);
        if (bounds == null) {
            return null;
        }
        EngineCushionHit best = null;
        for (CushionSide side : CushionSide.values()) {
            boolean horizontal = side == CushionSide.TOP || side == CushionSide.BOTTOM;
            double[] tips = jawTips(ctx, horizontal, radiusEngine);
            double time = railTime(bounds, side, x, y, vx, vy);
            double along = horizontal ? x + vx * time : y + vy * time;
            for (int i = 0; i + 1 < tips.length; i += 2) {
                if (along >= tips[i] && along <= tips[i + 1] && time < timeOf(best)) {
                    best = new EngineCushionHit(time, side, normalX(side), normalY(side), true);
                }
            }
            for (double tip : tips) {
                double tipX = horizontal ? tip : (side == CushionSide.LEFT ? 0.0 : ctx.engineWidth);
                double tipY = horizontal ? (side == CushionSide.TOP ? 0.0 : 127.0) : tip;
                double jawTime = circleTime(x - tipX, y - tipY, vx, vy, radiusEngine);
                if (jawTime < timeOf(best)) {
                    double nx = x + vx * jawTime - tipX;
                    double ny = y + vy * jawTime - tipY;
                    double length = Math.hypot(nx, ny);
                    best = new EngineCushionHit(jawTime, side, nx / length, ny / length, false);
                }
            }
        }
        return best != null && best.time <= maxTime ? best : null;
    }

    /**
     * The first pocket the ray enters, in aspect-scaled metric space (table
     * height 1) from (xScaled, y) along the unit (dirX, dirY): the centre commits to a pocket when
     * it comes within radiusY of the pocket's physicsCenter (the ball then stands over the hole),
     * and the pocket reaches radiusY plus the ball radius, where the ball starts to overhang it.
     * Null when the ray enters no pocket.
     */
    public static Hit firstPocketHit(float xScaled, float y, float dirX, float dirY, ArrayList<SolverPocket> pockets, float tableAspect, float ballRadiusMetric) {
        Hit best = null;
        for (SolverPocket pocket : pockets) {
            SolverPoint center = pocket.physicsCenter;
            double travel = circleTime(xScaled - center.x * tableAspect, y - center.y, dirX, dirY, pocket.radiusY);
            if (travel < (best == null ? Double.POSITIVE_INFINITY : best.travelDistanceMetric)) {
                best = new Hit((float) travel, pocket, pocket.radiusY, pocket.radiusY + ballRadiusMetric);
            }
        }
        return best;
    }

    /**
     * A ball whose centre, within horizon, would pass the cloth edge in a pocket mouth (no rail or
     * jaw first) while its ray misses every pocket falls into the pocket nearest to where it leaves:
     * its velocity is turned toward that pocket's physicsCenter at the same speed, so the pocket
     * search then finds it. A ball already heading into a pocket, or not leaving, is left alone, so
     * calls over overlapping windows change nothing more.
     */
    public static void steerIntoPocket(PhysicsFrameTransform ctx, double x, double y, CueMotionState state, double radiusEngine, ArrayList<SolverPocket> pockets, double horizon) {
        double speed = state.speed();
        EngineBallCenterBounds bounds = ctx.boundsAt(radiusEngine);
        if (speed < 1e-7 || bounds == null) {
            return;
        }
        double vx = state.velocityX;
        double vy = state.velocityY;
        double scale = ctx.engineScale;
        if (firstPocketHit((float) (x / scale), (float) (y / scale), (float) (vx / speed), (float) (vy / speed), pockets, ctx.tableAspect, (float) (radiusEngine / scale)) != null) {
            return;
        }
        // Past the rail line a jaw can still be touched; past the cloth edge the ball is over the hole.
        EngineBallCenterBounds edge = new EngineBallCenterBounds(0.0, ctx.engineWidth, 0.0, 127.0);
        double exitTime = Double.POSITIVE_INFINITY;
        for (CushionSide side : CushionSide.values()) {
            exitTime = Math.min(exitTime, railTime(edge, side, x, y, vx, vy));
        }
        if (!(exitTime <= horizon) || findNextCushionContact(ctx, x, y, vx, vy, radiusEngine, exitTime) != null) {
            return;
        }
        double exitX = x + vx * exitTime;
        double exitY = y + vy * exitTime;
        double targetX = 0.0;
        double targetY = 0.0;
        double nearest = Double.POSITIVE_INFINITY;
        for (SolverPocket pocket : pockets) {
            double pocketX = ctx.toEngineX(pocket.physicsCenter);
            double pocketY = ctx.toEngineY(pocket.physicsCenter);
            double distance = Math.hypot(pocketX - exitX, pocketY - exitY);
            if (distance < nearest) {
                nearest = distance;
                targetX = pocketX;
                targetY = pocketY;
            }
        }
        double length = Math.hypot(targetX - x, targetY - y);
        if (nearest < Double.POSITIVE_INFINITY && length > 1e-7) {
            state.velocityX = (targetX - x) / length * speed;
            state.velocityY = (targetY - y) / length * speed;
        }
    }

    /**
     * The motion regime, for log lines: REST, SPINNING (spin without travel), SLIDING (the contact
     * point slips on the cloth, as in BallSystem.applyRollingFriction) or ROLLING.
     */
    public static String classifyMotion(CueMotionState state) {
        if (!BallSystem.isMoving(state)) {
            return "REST";
        }
        if (state.speed() < 1e-7) {
            return "SPINNING";
        }
        double r = Math.max(state.radius, 1e-7);
        double slip = Math.hypot(state.spinX * r - state.velocityY, -state.velocityX - state.spinY * r);
        return slip > 1e-7 ? "SLIDING" : "ROLLING";
    }

    /**
     * Time until the centre reaches the rail of side while moving into it, 0 for a centre already
     * on or past it; +Infinity when moving along or away from it.
     */
    static double railTime(EngineBallCenterBounds bounds, CushionSide side, double x, double y, double vx, double vy) {
        double closing = -(normalX(side) * vx + normalY(side) * vy);
        if (!(closing > 0.0)) {
            return Double.POSITIVE_INFINITY;
        }
        double inside = switch (side) {
            case LEFT -> x - bounds.left;
            case RIGHT -> bounds.right - x;
            case TOP -> y - bounds.top;
            case BOTTOM -> bounds.bottom - y;
        };
        return Math.max(0.0, inside / closing);
    }

    /**
     * First time t >= 0 at which |(dx, dy) + (vx, vy) t| = reach while closing in, 0 when already
     * within reach and closing in; +Infinity otherwise.
     */
    static double circleTime(double dx, double dy, double vx, double vy, double reach) {
        double approach = dx * vx + dy * vy;
        double speedSquared = vx * vx + vy * vy;
        if (!(approach < 0.0) || !(speedSquared > 0.0)) {
            return Double.POSITIVE_INFINITY;
        }
        double discriminant = approach * approach - speedSquared * (dx * dx + dy * dy - reach * reach);
        if (discriminant < 0.0) {
            return Double.POSITIVE_INFINITY;
        }
        return Math.max(0.0, (-approach - Math.sqrt(discriminant)) / speedSquared);
    }

    /**
     * Jaw tips along one rail, in pairs that bound its cushion: a corner pocket at each end, and
     * the middle pocket on a long rail.
     */
    static double[] jawTips(PhysicsFrameTransform ctx, boolean horizontal, double radiusEngine) {
        double length = horizontal ? ctx.engineWidth : 127.0;
        double corner = CORNER_JAW_RADII * radiusEngine;
        boolean longRail = horizontal == ctx.engineWidth >= 127.0;
        if (!longRail) {
            return new double[]{corner, length - corner};
        }
        double middle = MIDDLE_JAW_RADII * radiusEngine;
        return new double[]{corner, length / 2.0 - middle, length / 2.0 + middle, length - corner};
    }

    static double normalX(CushionSide side) {
        return side == CushionSide.LEFT ? 1.0 : side == CushionSide.RIGHT ? -1.0 : 0.0;
    }

    static double normalY(CushionSide side) {
        return side == CushionSide.TOP ? 1.0 : side == CushionSide.BOTTOM ? -1.0 : 0.0;
    }

    private static double timeOf(EngineCushionHit hit) {
        return hit == null ? Double.POSITIVE_INFINITY : hit.time;
    }
}
