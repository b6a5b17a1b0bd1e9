/*
 * Plans a cue ball path for a billiards shot, and in a second mode acts as a sorted sequence. In
 * mode 0, planShot maps normalized table coordinates into an engine frame and builds a launch
 * state from power and spin. It then advances that state in fixed 5 ms ticks, resolving up to
 * eight events per tick in time order: first ball contact, pocket entry and cushion bounce. Each
 * tick ends with a free drift and one cloth friction step. The first BallSystem handles launch
 * ratios, bounces and friction, and after the first ball contact the second system's simulateShot
 * produces the rest of the path. The position refs, the polyline builder, the segment start and
 * the cushion count all carry across ticks. In mode 1, iterator() collects the source sequence,
 * sorts it with the comparator and iterates the result.
 */
package billiards.physics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Ref.DoubleRef;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;

/**
 * One class serving two roles chosen by {@link #mode}: 0 plans cue ball paths with two ball systems,
 * 1 yields the elements of a sequence sorted by a comparator.
 */
public final class ShotPlanner implements Sequence {
    /**
     * Fixed at construction. iterator() sorts only for mode 1; mode 0 is not a sequence.
     */
    public final int mode;
    /**
     * Mode 0: the BallSystem that drives the launch, cushion bounces and cloth friction. Mode 1:
     * the source Sequence.
     */
    public final Object first;
    /**
     * Mode 0: the BallSystem that simulates everything after the first ball contact. Mode 1: the
     * Comparator.
     */
    public final Object second;

    /**
     * Builds a mode 0 planner that owns both ball systems, so every such planner starts from the
     * same fixed calibration values.
     */
    public ShotPlanner() {
        mode = 0;
        // planShot later reads maxCuePower, initialFollowSpinRatio and initialSideSpinRatio from
        // the first system's store, cast to this profile type.
        PhysicsCalibrationProfile config = new PhysicsCalibrationProfile(800.0, 0.00145772594752187, 196.0, 10.878, 9.8, 0.4, 0.54, 0.804, 1.0, 1.0, 1.0, 0.0);
        first = new BallSystem(config);
        // The post-contact system is built by passing the first system, so both are tied to one
        // configuration; only the second one's simulateShot is used.
        second = new BallSystem(first);
    }

    /**
     * Builds a mode 1 planner; the source is not read until iterator() is called.
     */
    public ShotPlanner(Sequence source, Comparator comparator) {
        mode = 1;
        this.first = source;
        this.second = comparator;
    }

    /**
     * Locale.US keeps the decimal point a dot whatever the default locale is, so log lines parse
     * the same everywhere; for example 0.5 becomes "0.50000000".
     */
    public static String formatDouble(double value) {
        return String.format(Locale.US, "%.8f", value);
    }

    public static final void advance(CueMotionState state, DoubleRef ex, DoubleRef ey, ObjectRef<PolylineBuilder> polylineBuilder, double duration) {
        // Skips durations at or below 1e-11 and balls that have stopped, so no duplicate or
        // degenerate points enter the polyline.
        if (duration <= 1e-11 || state.speed() < 1e-07) {
            return;
        }

        // Moves in a straight line at constant velocity: for example velocity (200, 0) over 0.005
        // s shifts x by 1.0 engine unit. Friction is not applied here; the tick loop applies it
        // separately after the drift.
        ex.element += state.velocityX * duration;
        ey.element += state.velocityY * duration;
        polylineBuilder.element.addPoint(ex.element, ey.element);
    }

    /**
     * Builds the one-line state dump used in every diagnostic log, with the motion regime taken
     * from CuePathUtils.classifyMotion.
     */
    public static String describe(CueMotionState state) {
        return "v=(" + formatDouble(state.velocityX) + "," + formatDouble(state.velocityY) + ")" +
                " speed=" + formatDouble(state.speed()) +
                " spin=(" + formatDouble(state.spinX) + "," + formatDouble(state.spinY) + "," + formatDouble(state.spinZ) + ")" +
                " regime=" + CuePathUtils.classifyMotion(state);
    }

    /**
     * Returns null when the table geometry, ball radius or aim direction is unusable. Otherwise it
     * returns a CuePathSolution whose segments end in exactly one way: a BALL contact handed to
     * the second system, a POCKET, a STOP, a cushion LIMIT, or a failed bounce. Positions are
     * engine coordinates held in ex and ey, velocities are engine units per second, and solver
     * points are normalized table coordinates.
     */
    public CuePathSolution planShot(
            float tableAspect,
            SolverPoint cueCenter,
            SolverPoint aimDirection,
            ArrayList<SolverBall> objectBalls,
            ArrayList<SolverPocket> pockets,
            PhysicsCollisionFrame metricFrame,
            ShotControlInput shotControl,
            SolverPoint nativeGhost,
            float nativeGhostConfidence,
            ArrayList<ObservedObjectLaunch> observedLaunches,
            boolean selectedObjectConnected,
            SolverPoint observedFirstCushionPoint,
            float observedFirstCushionConfidence) {
        // A NaN aspect passes this test because the comparison is false, but the isFinite check
        // below catches both NaN and infinity.
        if (tableAspect <= 0.5f) {
            return null;
        }

        PhysicsFrameTransform frameTransform = null;
        // The height is fixed at 1.0 metric unit and the width comes from the metric frame, so
        // with a rightMetric of 2.0 the engine scale is 127 / 1.0 = 127 and the engine width is
        // 254.
        if (Float.isFinite(tableAspect)) {
            double widthMetric = metricFrame.rightMetric;
            double heightMetric = 1.0;
            if (Double.isFinite(widthMetric) && Double.isFinite(heightMetric)
                    && widthMetric > 1e-07 && heightMetric > 1e-07) {
                double engineScale = 127.0 / heightMetric;
                frameTransform = new PhysicsFrameTransform(
                        tableAspect,
                        widthMetric,
                        heightMetric,
                        engineScale,
                        widthMetric * engineScale);
            }
        }
        if (frameTransform == null) {
            return null;
        }

        // Clamped once here. The launch block clamps again and logs the clamped values, so
        // out-of-range power or spin never reaches the physics.
        ShotControlInput effectiveControl = shotControl.clamped();
        // Read once so that every diagnostic in this run is either logged or skipped as a whole.
        boolean liftedDiagnosticsEnabled = SolverLog.isEnabled();
        double ballRadiusMetric = 0.029925F;
        // 0.029925 × 127 comes to about 3.8005 engine units, and a non-finite or tiny product ends
        // planning before any bounds are built.
        double ballRadius = ballRadiusMetric * frameTransform.engineScale;
        if (!Double.isFinite(ballRadius) || ballRadius <= 1e-07) {
            return null;
        }

        // These are the limits for the ball center, which is the table inset by the radius; a null
        // result means the ball does not fit.
        EngineBallCenterBounds bounds = frameTransform.boundsAt(ballRadius);
        if (bounds == null) {
            return null;
        }

        DoubleRef ex = new DoubleRef();
        // x is normalized per table height, so it is first scaled by the aspect into metric width,
        // clamped to the table, converted to engine units and finally clamped into the center
        // bounds. For example, aspect 2 and x 0.5 give 1.0 metric, which is 127 engine units.
        ex.element = RangesKt.coerceIn(
                RangesKt.coerceIn(cueCenter.x * frameTransform.tableAspect, 0f, (float) frameTransform.widthMetric)
                        * frameTransform.engineScale,
                bounds.left,
                bounds.right);
        DoubleRef ey = new DoubleRef();
        // y is already in metric height units, so only the metric clamp, the scale and the clamp
        // to the center bounds apply.
        ey.element = RangesKt.coerceIn(
                RangesKt.coerceIn(cueCenter.y, 0f, (float) frameTransform.heightMetric) * frameTransform.engineScale,
                bounds.top,
                bounds.bottom);

        // The aim x is stretched by the aspect so the direction is measured in equal units on both
        // axes. With aspect 2, the aim (1, 0) becomes (254, 0) and normalizes to (1, 0).
        double dx = (double) frameTransform.tableAspect * aimDirection.x * frameTransform.engineScale;
        double dy = aimDirection.y * frameTransform.engineScale;
        double length = Math.hypot(dx, dy);
        // A zero or non-finite aim leaves no direction to launch along, so planning ends with
        // null.
        if (!Double.isFinite(length) || length < 1e-11) {
            return null;
        }

        double launchX = dx / length;
        double launchY = dy / length;
        BallSystem authoritativeSystem = (BallSystem) first;
        Double validRadius = ballRadius;
        if (!Double.isFinite(ballRadius) || !(ballRadius > 1e-07)) {
            validRadius = null;
        }
        // The fallback 3.800475 is 0.029925 × 127, the same radius the checked ballRadius gives
        // for this frame.
        double launchRadius = validRadius != null ? validRadius.doubleValue() : 3.800475;
        double launchLength = Math.hypot(launchX, launchY);
        CueMotionState launchState;
        if (Double.isFinite(launchLength) && !(launchLength < 1e-07)) {
            ShotControlInput launchControl = effectiveControl.clamped();
            double unitX = launchX / launchLength;
            double unitY = launchY / launchLength;
            // Power response curve: 1 - sqrt(1 - power)
            double powerCurve = 1.0 - Math.sqrt(Math.max(0.0, 1.0 - launchControl.power));
            PhysicsCalibrationProfile config = (PhysicsCalibrationProfile) authoritativeSystem.store;
            CuePhysicsProfile cue = launchControl.cue;
            // The power curve grows fastest near full power: power 0.75 gives 1 − √0.25 = 0.5,
            // power 1 gives 1, and power 0 gives 0, which takes the stationary branch below.
            double launchSpeed = cue.forceScale * config.maxCuePower * powerCurve;
            if (launchSpeed < 1e-07) {
                // A launch this weak is treated as no shot, and the ball keeps only its radius.
                launchState = new CueMotionState(launchRadius);
            } else {
                ShotSpin spin = launchControl.spin;
                double spinScale = cue.spinScale;
                double followSpin = spin.follow * spinScale;
                // Speed divided by radius is the spin rate at which the ball would roll without
                // slipping. Follow spin and side spin are both scaled from this rate.
                double spinPerSpeed = launchSpeed / launchRadius;
                double followFactor = config.initialFollowSpinRatio;
                // Side spin is stored as the z component, the vertical axis, independent of the
                // travel direction.
                double sideSpin = spin.side * spinScale * spinPerSpeed * config.initialSideSpinRatio;
                // The follow spin axis is (unitY, −unitX), which is horizontal and perpendicular
                // to travel. For aim (1, 0) this gives spinX 0 and spinY equal to −spinPerSpeed ×
                // followSpin × followFactor.
                launchState = new CueMotionState(
                        unitX * launchSpeed,
                        unitY * launchSpeed,
                        unitY * spinPerSpeed * followSpin * followFactor,
                        -unitX * spinPerSpeed * followSpin * followFactor,
                        sideSpin,
                        launchRadius);
            }
        } else {
            launchState = new CueMotionState(launchRadius);
        }
        // The log shows the clamped controls, which are the ones the launch state was built from.
        if (liftedDiagnosticsEnabled) {
            SolverLog.log(
                    "LAUNCH power=" + formatDouble(effectiveControl.power) +
                    " spinSide=" + formatDouble(effectiveControl.spin.side) +
                    " spinFollow=" + formatDouble(effectiveControl.spin.follow) +
                    " cueForceScale=" + formatDouble(effectiveControl.cue.forceScale) +
                    " cueSpinScale=" + formatDouble(effectiveControl.cue.spinScale) +
                    " state=" + describe(launchState));
        }
        // start marks the beginning of the current segment and is replaced after each cushion
        // bounce.
        SolverPoint start = frameTransform.toSolverPoint(ex.element, ey.element);
        ObjectRef<PolylineBuilder> polylineBuilder = new ObjectRef<PolylineBuilder>();
        // The builder is held in a ref so advance can append points, and it is replaced with a
        // fresh builder at each cushion so every segment has its own polyline.
        polylineBuilder.element = new PolylineBuilder(frameTransform, ex.element, ey.element);
        ArrayList<CuePathSegment> segments = new ArrayList<CuePathSegment>(8);
        // Exactly six pockets select the sampled cushion model, with pocket steering and stepped
        // cushion search. Any other count uses the plain straight-rail search.
        boolean hasSixPockets = pockets.size() == 6;

        // A shot with no launch speed yields one STOP segment from the cue center to itself, with
        // no contact or pocket.
        if (launchState.speed() < 1e-07) {
            // The last constructor argument marks which parameters take their defaults.
            segments.add(new CuePathSegment(start, start, PathSegmentType.STOP, null, null, 24));
            return new CuePathSolution(segments, null, null, 0, 30);
        }
        // Each tick simulates 0.005 s, the same 5 ms reported by the cloth log. At most 8000
        // ticks, or 40 s of motion, are simulated before the path ends as a STOP.
        double stepDt = 0.005;
        int cushionCount = 0;

        int tickCount = 0;

        final double PHYSICS_EPSILON = 1e-11;
        final double MAXIMUM_EVENTS_PER_TICK = 8;
        final double MAXIMUM_TICKS = 8000;

        // Each pass is one tick. The inner loop handles events within the tick and then applies
        // drift and friction.
        while (tickCount < MAXIMUM_TICKS) {
            double remaining = stepDt;
            int substepCount = 0;
            // A break out of the labeled block goes to the end-of-tick drift and friction. A
            // continue restarts this loop to look for the next event in the same tick.
            while (true) {
                // Events are searched only while tick time remains, fewer than eight cushion
                // events have been handled in this tick, and the ball still moves.
                substep:
                if (remaining > PHYSICS_EPSILON && substepCount < MAXIMUM_EVENTS_PER_TICK && !(launchState.speed() < 1e-07)) {
                    // The event searches work in normalized and metric units, so the engine
                    // velocity is divided by the engine scale and the direction's x is divided by
                    // the aspect, which reverses the stretch made at launch.
                    SolverPoint current = frameTransform.toSolverPoint(ex.element, ey.element);
                    double velocityX = launchState.velocityX / frameTransform.engineScale;
                    double velocityY = launchState.velocityY / frameTransform.engineScale;
                    double speed = Math.hypot(velocityX, velocityY);
                    if (!Double.isFinite(speed) || speed < 1e-7) {
                        break substep;
                    }

                    SolverPoint vector = new SolverPoint(
                            (float) (velocityX / speed / frameTransform.tableAspect),
                            (float) (velocityY / speed));

                    // The native ghost and the observed launches are considered only before the first
                    // cushion. After that, the search sees objectBalls with an empty launch list.
                    FirstContactSolution manifold = ContactManifoldSolver.findContactManifold(
                            frameTransform.tableAspect,
                            current,
                            vector,
                            objectBalls,
                            cushionCount == 0 ? nativeGhost : null,
                            cushionCount == 0 ? nativeGhostConfidence : 0f,
                            cushionCount == 0 ? observedLaunches : EmptyList.INSTANCE);
                    // The manifold's travelDistanceY is divided by the metric speed to give
                    // seconds. When no contact is found the time is infinite.
                    double manifoldTime = manifold != null
                            ? manifold.travelDistanceY / speed
                            : Double.POSITIVE_INFINITY;
                    Double validManifoldTime = manifoldTime;
                    // A non-positive or non-finite contact time is dropped here, so the search
                    // horizon falls back to the remaining tick time.
                    if (!Double.isFinite(manifoldTime) || manifoldTime <= PHYSICS_EPSILON) {
                        validManifoldTime = null;
                    }

                    // maximumStep limits both the pocket steering and the stepped cushion search
                    // to the next contact or the end of the tick, whichever comes first.
                    double maximumTime = validManifoldTime != null ? validManifoldTime.doubleValue() : remaining;
                    double maximumStep = Math.min(remaining, maximumTime);
                    if (hasSixPockets) {
                        CuePathUtils.steerIntoPocket(
                                frameTransform,
                                ex.element,
                                ey.element,
                                launchState,
                                ballRadius,
                                pockets,
                                maximumStep);
                    }

                    // Velocity is read again after steering, so the cushion and pocket searches
                    // use whatever state the steering left.
                    double nextVelocityX = launchState.velocityX / frameTransform.engineScale;
                    double nextVelocityY = launchState.velocityY / frameTransform.engineScale;
                    double nextSpeed = Math.hypot(nextVelocityX, nextVelocityY);
                    if (!Double.isFinite(nextSpeed) || nextSpeed < 1e-7) {
                        break substep;
                    }

                    double directionX = nextVelocityX / nextSpeed;
                    double directionY = nextVelocityY / nextSpeed;
                    // The stepped search only looks ahead maximumStep seconds, while the
                    // straight-rail search has no horizon; in both cases a null result gives an
                    // infinite cushion time.
                    EngineCushionHit cushionHit = hasSixPockets
                            ? CuePathUtils.findNextCushionContact(frameTransform, ex.element, ey.element, launchState.velocityX, launchState.velocityY, ballRadius, maximumStep)
                            : CuePathUtils.firstRailHit(frameTransform, ex.element, ey.element, launchState.velocityX, launchState.velocityY, ballRadius);
                    double cushionTime = cushionHit != null ? cushionHit.time : Double.POSITIVE_INFINITY;

                    // The pocket search takes the metric position, the post-steering direction and
                    // the metric ball radius.
                    Hit hit = CuePathUtils.firstPocketHit(
                            current.x * frameTransform.tableAspect,
                            current.y,
                            (float) directionX,
                            (float) directionY,
                            pockets,
                            frameTransform.tableAspect,
                            0.029925F);
                    double pocketTime = hit != null
                            ? hit.travelDistanceMetric / nextSpeed
                            : Double.POSITIVE_INFINITY;
                    // The tie tolerance is max(1e-5, 0.025 × 0.029925 ≈ 0.000748) metres divided
                    // by the speed. At 2 m/s this is about 0.000374 s, so a ball contact that far
                    // behind a cushion or pocket still wins.
                    double simultaneityEpsilon = Math.max(1e-5, 0.025 * ballRadiusMetric) / speed;
                    // Ball contact takes priority: it wins whenever it is no later than both other
                    // events, within the tolerance.
                    boolean contactWins = manifold != null &&
                            manifoldTime <= cushionTime + simultaneityEpsilon &&
                            manifoldTime <= pocketTime + simultaneityEpsilon;
                    // With six pockets, a pocket must come no later than the cushion, to within
                    // 1e-11 s. With any other count, the pocket may trail the cushion by the time
                    // it takes to cross its influence radius.
                    boolean pocketWins = !contactWins &&
                            hit != null &&
                            (hasSixPockets
                                    ? pocketTime <= cushionTime + PHYSICS_EPSILON
                                    : pocketTime <= cushionTime + hit.influenceRadiusMetric / nextSpeed);
                    boolean contactBeforeCushion = contactWins || pocketWins;
                    ObservedFirstCushionEvent adopted = null;
                    // Adoption applies only when the first event of the path is a straight-rail
                    // cushion and an observed point exists. Contacts, pockets and later cushions
                    // always use the analytic hit.
                    if (!contactBeforeCushion && cushionCount == 0 && cushionHit != null && cushionHit.straightGreenRail && observedFirstCushionPoint != null) {
                        double startX = ex.element;
                        double startY = ey.element;
                        double rayVelocityX = launchState.velocityX;
                        double rayVelocityY = launchState.velocityY;
                        // Anchors the first rail hit to the observed point when it lies on the rail and on the launch ray.
                        adoption:
                        if (Float.isFinite(observedFirstCushionConfidence) && !(observedFirstCushionConfidence <= 0f)) {
                            // The bounds are fetched again at the same radius for the rail lines,
                            // and a null result simply skips adoption.
                            EngineBallCenterBounds railBounds = frameTransform.boundsAt(ballRadius);
                            if (railBounds == null) {
                                break adoption;
                            }
                            // A non-finite observed point skips adoption, which also covers a
                            // confidence check passing on a point that could not be converted.
                            double observedX = frameTransform.toEngineX(observedFirstCushionPoint);
                            double observedY = frameTransform.toEngineY(observedFirstCushionPoint);
                            if (!Double.isFinite(observedX) || !Double.isFinite(observedY)) {
                                break adoption;
                            }
                            CushionSide side = cushionHit.side;
                            double boundaryResidual;
                            // The residual is the observed point's distance from the rail line on
                            // the side that was hit. With a radius of about 3.8, anything over
                            // about 3.23 engine units (0.85 × radius) is rejected.
                            switch (side) {
                                case LEFT: boundaryResidual = Math.abs(observedX - railBounds.left); break;
                                case RIGHT: boundaryResidual = Math.abs(observedX - railBounds.right); break;
                                case TOP: boundaryResidual = Math.abs(observedY - railBounds.top); break;
                                case BOTTOM: boundaryResidual = Math.abs(observedY - railBounds.bottom); break;
                                default: throw new NoWhenBranchMatchedException();
                            }
                            // On rejection the analytic cushion hit is kept unchanged.
                            if (boundaryResidual > 0.85 * ballRadius) {
                                if (SolverLog.isEnabled()) {
                                    SolverLog.log(
                                            "FIRST_CUSHION_ANCHOR_REJECT reason=BOUNDARY side=" + side +
                                                " confidence=" + formatDouble(observedFirstCushionConfidence) +
                                                " boundaryResidual=" + formatDouble(boundaryResidual));
                                }
                                break adoption;
                            }
                            // The anchor lies exactly on the rail line of the side that was hit,
                            // and its coordinate along the rail is the observed one clamped into
                            // the bounds.
                            double anchorX;
                            switch (side) {
                                case LEFT: anchorX = railBounds.left; break;
                                case RIGHT: anchorX = railBounds.right; break;
                                case TOP:
                                case BOTTOM: anchorX = RangesKt.coerceIn(observedX, railBounds.left, railBounds.right); break;
                                default: throw new NoWhenBranchMatchedException();
                            }
                            double anchorY;
                            switch (side) {
                                case LEFT:
                                case RIGHT: anchorY = RangesKt.coerceIn(observedY, railBounds.top, railBounds.bottom); break;
                                case TOP: anchorY = railBounds.top; break;
                                case BOTTOM: anchorY = railBounds.bottom; break;
                                default: throw new NoWhenBranchMatchedException();
                            }
                            // Below 1e-7 squared, the ray has no direction to project onto, so
                            // adoption is skipped.
                            double speedSquared = rayVelocityY * rayVelocityY + rayVelocityX * rayVelocityX;
                            if (!Double.isFinite(speedSquared) || speedSquared <= 9.999999999999998e-15) {
                                break adoption;
                            }
                            double offsetX = anchorX - startX;
                            double offsetY = anchorY - startY;
                            // Projecting the offset onto the velocity gives the time at which the
                            // ray passes closest to the anchor. For example, start (0, 0),
                            // velocity (100, 0) and anchor (50, 1) give t = 0.5 s and a miss of 1
                            // unit.
                            double anchorTime = (offsetY * rayVelocityY + offsetX * rayVelocityX) / speedSquared;
                            if (!Double.isFinite(anchorTime) || anchorTime <= PHYSICS_EPSILON) {
                                break adoption;
                            }
                            double crossTrackResidual = Math.hypot(
                                    offsetX - rayVelocityX * anchorTime,
                                    offsetY - rayVelocityY * anchorTime);
                            // An anchor more than 0.55 radii off the launch ray is rejected,
                            // because the ball could not reach it on its current heading.
                            if (crossTrackResidual > 0.55 * ballRadius) {
                                if (SolverLog.isEnabled()) {
                                    SolverLog.log(
                                            "FIRST_CUSHION_ANCHOR_REJECT reason=RAY side=" + side +
                                                " confidence=" + formatDouble(observedFirstCushionConfidence) +
                                                " crossTrackResidual=" + formatDouble(crossTrackResidual));
                                }
                                break adoption;
                            }
                            // Engine y grows toward BOTTOM and x toward RIGHT, so the ball must
                            // move toward the rail it is said to hit; a ray moving away rejects
                            // the anchor.
                            boolean movingIntoRail;
                            switch (side) {
                                case LEFT: movingIntoRail = rayVelocityX < -1e-07; break;
                                case RIGHT: movingIntoRail = rayVelocityX > 1e-07; break;
                                case TOP: movingIntoRail = rayVelocityY < -1e-07; break;
                                case BOTTOM: movingIntoRail = rayVelocityY > 1e-07; break;
                                default: throw new NoWhenBranchMatchedException();
                            }
                            if (!movingIntoRail) {
                                break adoption;
                            }
                            // The anchored hit keeps the analytic side and normal and replaces
                            // only the time, marked as straight-rail geometry.
                            EngineCushionHit anchoredHit = new EngineCushionHit(
                                    anchorTime,
                                    cushionHit.side,
                                    cushionHit.inwardNormalX,
                                    cushionHit.inwardNormalY,
                                    true);
                            // The analytic time is kept alongside the anchored one so the applied
                            // log can show both.
                            adopted = new ObservedFirstCushionEvent(
                                    anchoredHit,
                                    anchorX,
                                    anchorY,
                                    RangesKt.coerceIn(observedFirstCushionConfidence, 0f, 1f),
                                    boundaryResidual,
                                    crossTrackResidual,
                                    cushionHit.time);
                        }
                    }
                    // Once adopted, the anchor's time decides how far the ball moves, in place of
                    // the analytic cushion time.
                    EngineCushionHit effectiveCushionHit = adopted != null ? adopted.hit : cushionHit;
                    double effectiveCushionTime = effectiveCushionHit != null
                            ? effectiveCushionHit.time
                            : cushionTime;
                    // movement is the time to the winning event. When no event exists it is
                    // infinite, which sends the ball into the drift below.
                    double movement = contactWins
                            ? manifoldTime
                            : (pocketWins ? pocketTime : effectiveCushionTime);
                    // An event beyond this tick is left for a later tick. The ball drifts for the
                    // rest of the tick and the loop moves on to friction.
                    if (!Double.isFinite(movement) || movement > remaining + PHYSICS_EPSILON) {
                        advance(launchState, ex, ey, polylineBuilder, remaining);
                        remaining = 0.0;
                        break substep;
                    }

                    // A slightly negative event time is clamped to zero, so the ball never moves
                    // backward along its path.
                    if (movement < 0.0) {
                        movement = 0.0;
                    }

                    // The ball moves to the event point first. Each branch below may then snap it
                    // to an exact position.
                    ex.element += launchState.velocityX * movement;
                    ey.element += launchState.velocityY * movement;
                    remaining -= movement;

                    // A ball contact ends this planner's own stepping, and the rest of the shot is
                    // delegated.
                    if (contactWins) {
                        if (manifold == null) {
                            return null;
                        }

                        // The cue ball center is snapped to the ghost center, the cue position at
                        // contact, so the BALL segment ends exactly where the contact solver
                        // placed it.
                        SolverPoint ghostCenter = manifold.ghostCenter;
                        ex.element = frameTransform.toEngineX(ghostCenter);
                        ey.element = frameTransform.toEngineY(ghostCenter);
                        polylineBuilder.element.addPoint(ex.element, ey.element);
                        segments.add(new CuePathSegment(
                                start,
                                ghostCenter,
                                PathSegmentType.BALL,
                                null,
                                polylineBuilder.element.projectPoints(ex.element, ey.element),
                                8));
                        // Separation is compared with the sum of both radii only for the handoff
                        // log; neither value changes the path.
                        SolverPoint actualTargetCenter = manifold.targetCenter;
                        double targetX = frameTransform.toEngineX(actualTargetCenter);
                        double targetY = frameTransform.toEngineY(actualTargetCenter);
                        double centerDistance = Math.hypot(targetX - ex.element, targetY - ey.element);
                        double exactDistance =
                                (0.029925F + manifold.targetRadiusY) * frameTransform.engineScale;
                        float targetGeometryConfidence = manifold.targetCenterGeometryConfidence;
                        boolean nativeAuthorized = manifold.nativeLaunchAuthoritative;
                        if (liftedDiagnosticsEnabled) {
                            SolverLog.log(
                                    "FIRST_CONTACT_HANDOFF ghostObserved=" + manifold.ghostObserved +
                                        " nativeLaunchAuthoritative=" + nativeAuthorized +
                                        " targetCenterGeometryConfidence=" + formatDouble(targetGeometryConfidence) +
                                        " separation=" + formatDouble(centerDistance) +
                                        " contactDistance=" + formatDouble(exactDistance) +
                                        " separationError=" + formatDouble(centerDistance - exactDistance) +
                                        " state=" + describe(launchState));
                        }
                        int objectBallSource = manifold.targetIdentity.sourceIndex;
                        // After a cushion, a contact whose target has neither native authority nor
                        // positive geometry confidence ends the path with the BALL segment and the
                        // manifold, and no post-contact simulation runs.
                        if (cushionCount > 0 && !nativeAuthorized && targetGeometryConfidence <= 0f) {
                            if (liftedDiagnosticsEnabled) {
                                SolverLog.log(
                                        "POST_CUSHION_CONTACT_SUPPRESSED reason=UNPROVEN_TARGET_CENTER" +
                                        " targetSource=" + objectBallSource +
                                        " cushions=" + cushionCount);
                            }
                            return new CuePathSolution(segments, manifold, null, cushionCount, 4);
                        }
                        // A connected selected object without native authority keeps the cue
                        // continuation but returns an empty object path list.
                        boolean suppressObjectPath = selectedObjectConnected && !nativeAuthorized;
                        if (suppressObjectPath && liftedDiagnosticsEnabled) {
                            SolverLog.log(
                                    "OBJECT_PATH_SUPPRESSED reason=NO_UNIQUE_CONNECTED_NATIVE_STROKE" +
                                        " targetSource=" + objectBallSource +
                                        " cueContinuation=KEEP_CONTACT_MANIFOLD");
                        }
                        // The second system continues from the contact with the current state, the
                        // cushion count so far and the unused time of this tick.
                        BallSystem previewSystem = (BallSystem) second;
                        CuePostContactResult postContact = previewSystem.simulateShot(
                                frameTransform,
                                ex.element,
                                ey.element,
                                launchState,
                                manifold,
                                objectBalls,
                                pockets,
                                cushionCount,
                                remaining);
                        // Post-contact segments follow the BALL segment, and the solution reports
                        // the second system's pocket and cushion count.
                        segments.addAll(postContact.segments);
                        return new CuePathSolution(
                                segments,
                                manifold,
                                postContact.pocket,
                                postContact.cushionCount,
                                suppressObjectPath
                                        ? EmptyList.INSTANCE
                                        : postContact.objectBallPaths);
                    }

                    // A pocket entry closes the path with a POCKET segment ending at the moved
                    // position.
                    if (pocketWins) {
                        if (hit == null) {
                            return null;
                        }

                        polylineBuilder.element.addPoint(ex.element, ey.element);
                        SolverPoint end = frameTransform.toSolverPoint(ex.element, ey.element);
                        segments.add(new CuePathSegment(
                                start,
                                end,
                                PathSegmentType.POCKET,
                                null,
                                polylineBuilder.element.projectPoints(ex.element, ey.element),
                                8));
                        return new CuePathSolution(segments, null, hit.pocket, cushionCount, 18);
                    }

                    // From here only cushion or jaw events remain. A null contact means no event
                    // was found, and the loop falls through to drift.
                    EngineCushionHit contact = effectiveCushionHit;
                    if (contact != null) {
                        boolean straightRailGeometry = contact.straightGreenRail;
                        // An adopted anchor replaces the moved position. For a straight rail
                        // without one, the position is clamped so that any overshoot from the time
                        // step stays inside the bounds.
                        if (adopted != null) {
                            ex.element = adopted.anchorX;
                            ey.element = adopted.anchorY;
                            if (liftedDiagnosticsEnabled) {
                                SolverLog.log(
                                        "FIRST_CUSHION_ANCHOR_APPLIED side=" + contact.side +
                                            " confidence=" + formatDouble(adopted.confidence) +
                                            " boundaryResidual=" + formatDouble(adopted.boundaryResidual) +
                                            " crossTrackResidual=" + formatDouble(adopted.crossTrackResidual) +
                                            " analyticTimeMs=" + formatDouble(adopted.analyticTime * 1000.0) +
                                            " observedTimeMs=" + formatDouble(contact.time * 1000.0) +
                                            " point=(" + formatDouble(ex.element) + "," + formatDouble(ey.element) + ")");
                            }
                        } else if (straightRailGeometry) {
                            ex.element = RangesKt.coerceIn(ex.element, bounds.left, bounds.right);
                            ey.element = RangesKt.coerceIn(ey.element, bounds.top, bounds.bottom);
                        }
                        polylineBuilder.element.addPoint(ex.element, ey.element);
                        SolverPoint hitPoint =
                                frameTransform.toSolverPoint(ex.element, ey.element);
                        // cushionCount already holds the cushions hit so far. At most six CUSHION
                        // segments are emitted, and the next rail hit ends the path as LIMIT.
                        if (cushionCount >= 6) {
                            segments.add(new CuePathSegment(
                                    start,
                                    hitPoint,
                                    PathSegmentType.LIMIT,
                                    contact.side,
                                    polylineBuilder.element.projectPoints(ex.element, ey.element)));
                            return new CuePathSolution(segments, null, null, cushionCount, 22);
                        }
                        segments.add(new CuePathSegment(
                                start,
                                hitPoint,
                                PathSegmentType.CUSHION,
                                contact.side,
                                polylineBuilder.element.projectPoints(ex.element, ey.element)));
                        // The count rises only after the segment is added, so the limit check
                        // above sees the cushions completed before this hit.
                        cushionCount += 1;
                        double impactNormalY = contact.inwardNormalY;
                        double impactNormalX = contact.inwardNormalX;
                        if (liftedDiagnosticsEnabled) {
                            SolverLog.log(straightRailGeometry
                                    ? "PRECONTACT_CUSHION_PRE side=" + contact.side +
                                            " point=(" + formatDouble(ex.element) + "," + formatDouble(ey.element) + ")" +
                                            " intervalBeforeEventMs=" + formatDouble(movement * 1000.0) +
                                            " state=" + describe(launchState)
                                    : "PRECONTACT_JAW_PRE side=" + contact.side +
                                            " normal=(" + formatDouble(contact.inwardNormalX) + "," + formatDouble(contact.inwardNormalY) + ")" +
                                            " point=(" + formatDouble(ex.element) + "," + formatDouble(ey.element) + ")" +
                                            " intervalBeforeEventMs=" + formatDouble(movement * 1000.0) +
                                            " state=" + describe(launchState));
                        }
                        // A straight rail bounces by side, while a jaw applies an impulse along
                        // the inward normal. When false is returned the path ends here with the
                        // segments so far.
                        boolean bounced = straightRailGeometry
                                ? authoritativeSystem.applyCushionBounce(launchState, contact.side)
                                : authoritativeSystem.applyImpulseAlong(launchState, contact.inwardNormalX, contact.inwardNormalY);
                        if (liftedDiagnosticsEnabled) {
                            SolverLog.log(straightRailGeometry
                                    ? "PRECONTACT_CUSHION_POST side=" + contact.side +
                                            " bounceApplied=" + bounced +
                                            " state=" + describe(launchState)
                                    : "PRECONTACT_JAW_POST side=" + contact.side +
                                            " bounceApplied=" + bounced +
                                            " state=" + describe(launchState));
                        }
                        if (!bounced) {
                            return new CuePathSolution(segments, null, null, cushionCount, 22);
                        }

                        // The ball is nudged 1e-7 inside the rail, or along the jaw normal, so the
                        // next search starts just off the contact instead of on it.
                        if (straightRailGeometry) {
                            switch (contact.side) {
                                case LEFT: ex.element = bounds.left + 1e-07; break;
                                case RIGHT: ex.element = bounds.right - 1e-07; break;
                                case TOP: ey.element = bounds.top + 1e-07; break;
                                case BOTTOM: ey.element = bounds.bottom - 1e-07; break;
                                default: throw new NoWhenBranchMatchedException();
                            }
                        } else {
                            ex.element += impactNormalX * 1e-07;
                            ey.element += impactNormalY * 1e-07;
                        }
                        // A new segment and polyline begin at the hit point. The builder starts
                        // from the hit point converted back, not from the nudged position.
                        start = hitPoint;
                        polylineBuilder.element = new PolylineBuilder(
                                frameTransform,
                                frameTransform.toEngineX(hitPoint),
                                frameTransform.toEngineY(hitPoint));
                        // Only cushion and jaw events count toward the eight per tick. After
                        // eight, the rest of the tick is drifted without further event checks.
                        substepCount += 1;
                        continue;
                    }
                }

                // Covers exits from the event loop that leave tick time unused: a stopped
                // velocity, the event cap, or no event at all.
                if (remaining > PHYSICS_EPSILON && launchState.speed() >= 1e-07) {
                    advance(launchState, ex, ey, polylineBuilder, remaining);
                }

                // Cloth friction runs once per tick, after all motion in that tick, so a 5 ms tick
                // with several bounces still loses speed only once.
                if (BallSystem.isMoving(launchState)) {
                    String preRollState = liftedDiagnosticsEnabled ? describe(launchState) : "";
                    authoritativeSystem.applyRollingFriction(launchState);
                    if (liftedDiagnosticsEnabled) {
                        SolverLog.log("SOURCE_TICK_CLOTH dtMs=" + formatDouble(5.0) +
                                " before=" + preRollState +
                                " after=" + describe(launchState));
                    }
                }

                // A ball still moving starts the next tick, and one that has stopped ends the path
                // with a STOP segment at its resting point.
                if (BallSystem.isMoving(launchState) && !(launchState.speed() < 1e-07)) {
                    tickCount += 1;
                    break;
                }

                SolverPoint end = frameTransform.toSolverPoint(ex.element, ey.element);
                segments.add(new CuePathSegment(
                        start,
                        end,
                        PathSegmentType.STOP,
                        null,
                        polylineBuilder.element.projectPoints(ex.element, ey.element),
                        8));
                return new CuePathSolution(segments, null, null, cushionCount, 22);
            }
        }

        // Reached only when 8000 ticks pass without the ball stopping or meeting an event that
        // ends the path.
        SolverPoint end = frameTransform.toSolverPoint(ex.element, ey.element);
        segments.add(new CuePathSegment(
                start,
                end,
                PathSegmentType.STOP,
                null,
                polylineBuilder.element.projectPoints(ex.element, ey.element),
                8));
        return new CuePathSolution(segments, null, null, cushionCount, 22);
    }

    @Override
    public Iterator iterator() {
        // Mode 1 is the only sequence mode. Any other mode throws, so a mode 0 planner cannot be
        // iterated.
        switch (mode) {
            case 1:
                {
                    Sequence source = (Sequence) this.first;
                    ArrayList list = new ArrayList<>();
                    // Each call reads the whole source again, so every iterator returns a new
                    // sorted snapshot.
                    Iterator elements = source.iterator();
                    while (elements.hasNext()) {
                        list.add(elements.next());
                    }
                    Comparator comparator = (Comparator) this.second;
                    // Lists of zero or one element are returned as read. Larger ones go through
                    // Collections.sort, which is stable, so equal elements keep their source
                    // order.
                    if (list.size() > 1) {
                        Collections.sort(list, comparator);
                    }
                    return list.iterator();
                }
            default:
                throw new UnsupportedOperationException("mode " + mode + " is not a sequence");
        }
    }
}
