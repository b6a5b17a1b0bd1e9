/*
 * Simulates where the cue ball and the object balls travel after the cue's first contact, working
 * in engine coordinates and recording each ball's path as typed segments in solver coordinates.
 * simulateShot places the balls, applies the opening ball-to-ball impulse, then runs fixed steps
 * of 0.005. Within each step, findNextEvent and keepEarliestEvent pick the earliest ball, pocket
 * or cushion event, advanceBalls moves every active ball up to it, and the matching handler
 * changes velocities and spin. After each step applyRollingFriction slows the moving balls, and
 * the run ends when nothing moves or after 8000 steps. The store field is shared state whose type
 * each method assumes: the friction and cushion methods read it as a PhysicsCalibrationProfile,
 * collideBalls and simulateShot as a BallSystem wrapping one, and iterator as a List.
 */
package billiards.physics;

import app.galroria.BallUtilsKt;
import app.benchmark.BenchmarkResultMapper;
import app.benchmark.OrderComparator;
import app.detect.DetectionUtils;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class BallSystem implements Sequence {

  /**
   * Moves each active ball in a straight line by its velocity times pDtSiStep, with no friction or
   * collision checks; a step of zero or less leaves every ball where it is. Example: velocityX 2
   * and a step of 0.005 move x by 0.01. simulateShot mostly calls it with the step already cut at
   * the next event found by findNextEvent.
   */
  public static void advanceBalls(ArrayList<WorldBall> pActives, double pDtSiStep) {
    if (pDtSiStep <= 0.0) {
      return;
    }
    for (WorldBall lActive : pActives) {
      if (lActive.active) {
        lActive.x = lActive.x + (lActive.state.velocityX * pDtSiStep);
        lActive.y = lActive.y + (lActive.state.velocityY * pDtSiStep);
      }
    }
  }

  /**
   * Pulls the ball's center back inside the center bounds for its radius, one axis at a time,
   * through coerceInDouble; when boundsAt returns null the ball is left unchanged.
   */
  public static void clampToCushions(WorldBall pBall, PhysicsFrameTransform pContext) {
    EngineBallCenterBounds lBounds = pContext.boundsAt(pBall.radiusEngine);
    if (lBounds == null) {
      return;
    }
    pBall.x = BallUtilsKt.coerceInDouble(pBall.x, lBounds.left, lBounds.right);
    pBall.y = BallUtilsKt.coerceInDouble(pBall.y, lBounds.top, lBounds.bottom);
  }

  /**
   * Locale.US keeps the decimal separator a dot whatever the default locale is, so debug lines
   * read the same everywhere; 0.5 gives 0.50000000.
   */
  public static String formatValue(double v) {
    return String.format(Locale.US, "%.8f", v);
  }

  /**
   * Holds whatever the constructor received; no method checks its type, so each cast below throws
   * ClassCastException when the store holds something other than what that method expects.
   */
  public final Object store;

  /**
   * Keeps the given object as the store unchanged; simulateShot and collideBalls need it to be a
   * BallSystem that was built from a calibration profile.
   */
  public BallSystem(Object store) {
    this.store = store;
  }

  /**
   * Builds the calibration profile read by the friction and cushion methods, passing each setting
   * through coerceInDouble with the bounds shown before storing a new profile. The new profile's
   * arguments follow the order of the locals here.
   */
  public BallSystem(PhysicsCalibrationProfile v) {
    double maxSpeed = BallUtilsKt.coerceInDouble(v.maxCuePower, 1.0, 5000.0);
    double slipTimeFactor = BallUtilsKt.coerceInDouble(v.slidingTimeFactor, 1.0E-6, 0.1);
    double slideFriction = BallUtilsKt.coerceInDouble(v.slidingFriction, 0.0, 1000.0);
    double rollFriction = BallUtilsKt.coerceInDouble(v.rollingFriction, 0.0, 100.0);
    double spinDecay = BallUtilsKt.coerceInDouble(v.spinDecay, 0.0, 100.0);
    double cushionFriction = BallUtilsKt.coerceInDouble(v.cushionFrictionLimit, 0.0, 2.0);
    double cushionSpinLoss = BallUtilsKt.coerceInDouble(v.cushionContactHeightRatio, 0.0, 0.95);
    double cushionRestitution = BallUtilsKt.coerceInDouble(v.cushionRestitution, 0.0, 1.2);
    double followSpinRatio = BallUtilsKt.coerceInDouble(v.initialFollowSpinRatio, 0.0, 3.0);
    double sideSpinRatio = BallUtilsKt.coerceInDouble(v.initialSideSpinRatio, 0.0, 3.0);
    double ballRestitution = BallUtilsKt.coerceInDouble(v.ballRestitution, 0.0, 1.2);
    double ballFriction = BallUtilsKt.coerceInDouble(v.ballTangentialFriction, 0.0, 0.5);
    this.store = new PhysicsCalibrationProfile(maxSpeed, slipTimeFactor, slideFriction, rollFriction, spinDecay, cushionFriction,
            cushionSpinLoss, cushionRestitution, followSpinRatio, sideSpinRatio, ballRestitution, ballFriction);
  }

  public BallSystem() {
    this.store = new DetectionUtils();
  }

  /**
   * A ball counts as moving while its speed or any one of its three spin components is at least
   * 1e-7 in size, so a ball that no longer travels but still spins about the vertical keeps the
   * run going until spinZ decays.
   */
  public static boolean isMoving(CueMotionState pState) {
    if (pState.speed() >= 1.0E-7) {
      return true;
    }
    if (Math.abs(pState.spinX) >= 1.0E-7) {
      return true;
    }
    if (Math.abs(pState.spinY) >= 1.0E-7) {
      return true;
    }
    return Math.abs(pState.spinZ) >= 1.0E-7;
  }

  /**
   * Returns the earliest event within pDtSiStep, or null when none falls in that window. Ball
   * pairs are checked first, then each moving ball's pocket or cushion; the best pair time found
   * so far narrows the window given to the cushion search.
   */
  public static WorldEvent findNextEvent(ArrayList<WorldBall> pWorldActives, PhysicsFrameTransform pContext, ArrayList<SolverPocket> pPockets, double pDtSiStep) {
    ObjectRef<WorldEvent> lBest = new ObjectRef<>();
    // Exactly six pockets selects pocket steering and the bounded cushion-contact search; any
    // other count uses firstRailHit and a wider pocket acceptance test.
    boolean lSixPockets = pPockets.size() == 6;
    int lLastIndex = CollectionsKt.getLastIndex(pWorldActives);
    for (int lFirst = 0; lFirst < lLastIndex; lFirst++) {
      WorldBall lBallA = pWorldActives.get(lFirst);
      if (lBallA.active) {
        int lCount = pWorldActives.size();
        for (int lSecond = lFirst + 1; lSecond < lCount; lSecond++) {
          WorldBall lBallB = pWorldActives.get(lSecond);
          if (lBallB.active) {
            // A pair in which both balls are below 1e-7 speed cannot meet, so it is skipped; one
            // moving ball is enough to test the pair.
            if (lBallA.state.speed() < 1.0E-7) {
              if (lBallB.state.speed() < 1.0E-7) {
                continue;
              }
            }
            // Solves |d + dv t| = contact distance for t, with d the center offset and dv the
            // relative velocity; lApproach is d·dv and lGapSq is |d|² minus the contact distance
            // squared.
            double lContactDistance = lBallA.radiusEngine + lBallB.radiusEngine;
            double lDx = lBallA.x - lBallB.x;
            double lDy = lBallA.y - lBallB.y;
            double lDvx = lBallA.state.velocityX - lBallB.state.velocityX;
            double lDvy = lBallA.state.velocityY - lBallB.state.velocityY;

            double lRelSpeedSq = (lDvx * lDvx) + (lDvy * lDvy);

            Double lHitTime = null;
            // 9.999999999999998E-15 is 1e-7 squared, so pairs whose relative speed is under 1e-7
            // never get a hit time.
            if (lRelSpeedSq >= 9.999999999999998E-15) {
              double lApproach = (lDvx * lDx) + (lDvy * lDy);
              double lGapSq = ((lDx * lDx) + (lDy * lDy)) - (lContactDistance * lContactDistance);
              // Balls already touching or overlapping (gap at most 1e-6) and closing faster than
              // the threshold get a hit at 1e-8 straight away, since the quadratic's earlier root
              // would lie at or before zero.
              if (lGapSq <= 1.0E-6 && lApproach < -1.0E-7) {
                lHitTime = 1.0E-8;
              } else {
                double lDiscriminant = (lApproach * lApproach) - (lRelSpeedSq * lGapSq);
                // Needs real roots and a closing pair (lApproach below zero). Example: d = (0.1,
                // 0), dv = (-1, 0), contact distance 0.06 give approach -0.1, gap 0.0064,
                // discriminant 0.01 - 0.0064 = 0.0036 and a root of (0.1 - 0.06) / 1 = 0.04.
                if (!(lDiscriminant < 0.0) && !(lApproach >= 0.0)) {
                  // earlier root of the quadratic: the moment the balls first touch
                  lHitTime = (-lApproach - Math.sqrt(lDiscriminant)) / lRelSpeedSq;
                  // Roots at or below 1e-11 are dropped, so a pair never yields a zero-length
                  // event.
                  if (!(lHitTime > 1.0E-11)) {
                    lHitTime = null;
                  }
                }
              }
            }
            if (lHitTime != null) {
              // The event is marked authoritative only when both balls have a center confidence
              // above zero; otherwise simulateShot retires both balls instead of colliding them.
              boolean geometryAuthoritative = (lBallA.centerGeometryConfidence > 0.0f && lBallB.centerGeometryConfidence > 0.0f);
              keepEarliestEvent(pDtSiStep, lBest, new WorldEvent(lHitTime, EventKind.BALL, lFirst, lSecond, null, null, 0.0d, 0.0d, false, geometryAuthoritative, 496));
            }
          }
        }
      }
    }
    int lCount2 = pWorldActives.size();
    for (int lIndex = 0; lIndex < lCount2; lIndex++) {
      WorldBall lBall = pWorldActives.get(lIndex);
      if (lBall.active && !(lBall.state.speed() < 1.0E-7)) {
        // The window for this ball's cushion search is the step, cut to the best event time so far
        // when that time is finite and above 1e-11.
        double lPocketEventTime = pDtSiStep;
        WorldEvent lCCurrent = lBest.element;
        if (lCCurrent != null) {
          double lBestTime = lCCurrent.time;

          Double lPathDt = (Double.isInfinite(lBestTime) || Double.isNaN(lBestTime) || !(lBestTime > 1.0E-11)) ? null : lBestTime;
          if (lPathDt != null) {
            lPocketEventTime = lPathDt;
          }
        }
        double lMin = Math.min(pDtSiStep, lPocketEventTime);
        if (lSixPockets) {
          CuePathUtils.steerIntoPocket(pContext, lBall.x, lBall.y, lBall.state, lBall.radiusEngine, pPockets, lMin);
        }
        // With six pockets the cushion search is bounded by lMin; firstRailHit gets no time limit,
        // and a hit beyond the step is later dropped by keepEarliestEvent.
        EngineCushionHit lCushionHit = lSixPockets
                ? CuePathUtils.findNextCushionContact(pContext, lBall.x, lBall.y, lBall.state.velocityX, lBall.state.velocityY, lBall.radiusEngine, lMin)
                : CuePathUtils.firstRailHit(pContext, lBall.x, lBall.y, lBall.state.velocityX, lBall.state.velocityY, lBall.radiusEngine);
        double lCushionTime = lCushionHit != null ? lCushionHit.time : Double.POSITIVE_INFINITY;
        // Pocket geometry works in solver units, so the velocity is divided by engineScale and the
        // solver x is multiplied by tableAspect; lSpeed is the solver-space speed that turns a
        // travel distance into a time.
        double ux = lBall.state.velocityX / pContext.engineScale;
        double uy = lBall.state.velocityY / pContext.engineScale;
        double lSpeed = Math.hypot(ux, uy);
        if (!Double.isInfinite(lSpeed) && !Double.isNaN(lSpeed) && !(lSpeed < 1.0E-7)) {
          Hit lPocketHit = null;
          SolverPoint lPoint = pContext.toSolverPoint(lBall.x, lBall.y);
          Hit lHit = CuePathUtils.firstPocketHit(lPoint.x * pContext.tableAspect, lPoint.y, (float) (ux / lSpeed), (float) (uy / lSpeed), pPockets, pContext.tableAspect, lBall.radiusY);
          // Travel distance over speed gives the pocket time; for example, 0.2 at speed 2 is 0.1.
          // No hit leaves the time infinite.
          double lPocketTime = lHit != null ? lHit.travelDistanceMetric / lSpeed : Double.POSITIVE_INFINITY;
          if (lHit != null) {
            // With six pockets the pocket wins only when it is reached no later than the cushion,
            // give or take 1e-11; otherwise it may come up to influenceRadiusMetric / lSpeed after
            // the cushion.
            if (lSixPockets) {
              if (lPocketTime <= 1.0E-11 + lCushionTime) {
                lPocketHit = lHit;
              }
            } else if (lPocketTime <= (lHit.influenceRadiusMetric / lSpeed) + lCushionTime) {
              lPocketHit = lHit;
            }
          }
          // Each ball adds at most one event here: its pocket if accepted, otherwise its cushion
          // hit.
          if (lPocketHit != null) {
            keepEarliestEvent(pDtSiStep, lBest, new WorldEvent(lPocketTime, EventKind.POCKET, lIndex, 0, null, lPocketHit.pocket, 0.0d, 0.0d, false, false, 984));
          } else if (lCushionHit != null) {
            keepEarliestEvent(pDtSiStep, lBest, new WorldEvent(lCushionTime, EventKind.CUSHION, lIndex, 0, lCushionHit.side, null, lCushionHit.inwardNormalX, lCushionHit.inwardNormalY, lCushionHit.straightGreenRail, false, 552));
          }
        }
      }
    }
    return lBest.element;
  }

  /**
   * Keeps in pBestReference the earliest event in [0, pDtSiStep + 1e-11]; non-finite, negative and
   * later times are ignored. A new event replaces the held one when it is earlier by more than
   * 1e-8, and within 1e-8 the ranking below decides. Example: a cushion held at 0.0020 and a ball
   * event at 0.002000005 tie, so the ball event replaces it.
   */
  public static final void keepEarliestEvent(double pDtSiStep, ObjectRef<WorldEvent> pBestReference, WorldEvent pEvent) {
    double lTime = pEvent.time;
    if (Double.isInfinite(lTime) || Double.isNaN(lTime) || lTime < 0.0 || lTime > pDtSiStep + 1.0E-11) {
      return;
    }
    WorldEvent lCCurrent = pBestReference.element;
    if (lCCurrent != null) {
      double lTime2 = lCCurrent.time;
      if (!(lTime < lTime2 - 1.0E-8)) {
        if (!(Math.abs(lTime - lTime2) <= 1.0E-8)) {
          return;
        }
        // on a tie, ball events win over pocket events, pocket events over cushion events
        int lRank = switch (pEvent.kind) {
          case BALL -> 0;
          case POCKET -> 1;
          case CUSHION -> 2;
        };
        int lBestRank = switch (lCCurrent.kind) {
          case BALL -> 0;
          case POCKET -> 1;
          case CUSHION -> 2;
        };
        // Equal rank keeps the event already held, so among tied events of one kind the first one
        // found stays.
        if (lRank >= lBestRank) {
          return;
        }
      }
    }
    pBestReference.element = pEvent;
  }

  /**
   * Extends the cue trace from the point in pTraceStart to pP. x differences are scaled by
   * pMetersPerSolverX, y differences are used as they are. Steps of 0.0012 or less are dropped
   * unless the kind is CUSHION, POCKET or LIMIT, so those points are always kept. A dropped step
   * leaves the start point in place, so short steps add up until one exceeds the threshold.
   */
  public static final void appendCueSegment(ObjectRef<SolverPoint> pTraceStart, float pMetersPerSolverX, ArrayList<CuePathSegment> pSegments, SolverPoint pP, PathSegmentType pValue, CushionSide pSide) {
    float lMetersDx = (pP.x - pTraceStart.element.x) * pMetersPerSolverX;
    float lMetersDy = (pP.y - pTraceStart.element.y);
    double lMetersStepLength = Math.hypot(lMetersDx, lMetersDy);
    if (!(lMetersStepLength > 0.0012d) && pValue != PathSegmentType.CUSHION && pValue != PathSegmentType.POCKET && pValue != PathSegmentType.LIMIT) {
      return;
    }
    pSegments.add(new CuePathSegment(pTraceStart.element, pP, pValue, pSide, null, 16));
    pTraceStart.element = pP;
  }

  /**
   * Adds a segment to an object ball's own trail, starting from its pathStart, the way
   * appendCueSegment does for the cue. The cue, created with a negative source index, and finished
   * trails are ignored. With no pathStart the step length is zero, so only a CUSHION, POCKET or
   * LIMIT kind adds a zero-length segment and sets pathStart; other kinds leave it null.
   */
  public static final void appendBallSegment(float pMetersPerSolverX, WorldBall pOri, SolverPoint pP, PathSegmentType pValue, CushionSide pSide) {
    if (pOri.sourceIndex < 0 || pOri.pathFinished) {
      return;
    }
    SolverPoint lFrameFrom = pOri.pathStart != null ? pOri.pathStart : pP;
    float lMetersDx = (pP.x - lFrameFrom.x) * pMetersPerSolverX;
    float lMetersDy = (pP.y - lFrameFrom.y);
    double lMetersStepLength = Math.hypot(lMetersDx, lMetersDy);
    if (lMetersStepLength > 0.0012d || pValue == PathSegmentType.CUSHION || pValue == PathSegmentType.POCKET || pValue == PathSegmentType.LIMIT) {
      CuePathSegment lFrameTo = new CuePathSegment(lFrameFrom, pP, pValue, pSide, null, 16);
      pOri.pathSegments.add(lFrameTo);
      pOri.pathStart = pP;
    }
  }

  /**
   * Takes a ball out of the simulation at its current point. For the cue (world index 0) an open
   * cue trace is closed with a LIMIT segment and the ball is stopped; an object ball is stopped
   * and its trail closed with LIMIT only if it has moved or is moving, so an untouched ball at
   * rest stays active where it is.
   */
  public static final void retireBall(PhysicsFrameTransform pContext, BooleanRef pCueTraceOpen, BallSystem pSystem, ObjectRef<SolverPoint> pCueTraceStart, float pMetersPerSolverX, ArrayList<CuePathSegment> pSegments, int pIndex, WorldBall pBall) {
    SolverPoint lPoint = pContext.toSolverPoint(pBall.x, pBall.y);
    if (pIndex == 0) {
      if (pCueTraceOpen.element) {
        appendCueSegment(pCueTraceStart, pMetersPerSolverX, pSegments, lPoint, PathSegmentType.LIMIT, null);
        pCueTraceOpen.element = false;
      }
      pBall.active = false;
      pBall.state.velocityX = 0.0d;
      pBall.state.velocityY = 0.0d;
      pBall.state.spinX = 0.0d;
      pBall.state.spinY = 0.0d;
      pBall.state.spinZ = 0.0d;
    } else if (pBall.everMoved || pBall.state.speed() >= 1.0E-7) {
      appendBallSegment(pMetersPerSolverX, pBall, lPoint, PathSegmentType.LIMIT, null);
      pBall.pathFinished = true;
      pBall.active = false;

      pBall.state.velocityX = 0.0f;
      pBall.state.velocityY = 0.0f;
      pBall.state.spinX = 0.0f;
      pBall.state.spinY = 0.0f;
      pBall.state.spinZ = 0.0f;
    }
  }

  /**
   * When pRaw is true, closes with a STOP segment at its current point the trail of every object
   * ball that moved and is not yet finished. The returned list comes from pWorldBalls through a
   * filter with BenchmarkResultMapper(5), a ShotPlanner with OrderComparator(3) and a map with
   * BenchmarkResultMapper(6).
   */
  public static final List finishTrails(ArrayList<WorldBall> pWorldBalls, PhysicsFrameTransform pContext, float pMetersPerSolverX, boolean pRaw) {
    // simulateShot passes true only when the 8000-step limit ends the run, because balls that came
    // to rest earlier already got STOP segments in the friction pass.
    if (pRaw) {
      for (WorldBall lBall : pWorldBalls) {
        if (lBall.sourceIndex >= 0 && lBall.everMoved && !lBall.pathFinished) {
          SolverPoint lPoint = pContext.toSolverPoint(lBall.x, lBall.y);
          appendBallSegment(pMetersPerSolverX, lBall, lPoint, PathSegmentType.STOP, null);
          lBall.pathFinished = true;
        }
      }
    }
    return SequencesKt.toList(SequencesKt.map(new ShotPlanner(SequencesKt.filter(CollectionsKt.asSequence(pWorldBalls), new BenchmarkResultMapper(5)), new OrderComparator(3)), new BenchmarkResultMapper(6)));
  }

  /**
   * Builds a one-line debug description of velocity, speed, spin and the regime from
   * CuePathUtils.classifyMotion, with each number formatted by formatValue.
   */
  public static String describeState(CueMotionState pState) {
    StringBuilder lFrameFrom = new StringBuilder();
    lFrameFrom.append("v=(");
    lFrameFrom.append(formatValue(pState.velocityX));
    lFrameFrom.append(",");
    lFrameFrom.append(formatValue(pState.velocityY));
    lFrameFrom.append(") speed=");
    lFrameFrom.append(formatValue(pState.speed()));
    lFrameFrom.append(" spin=(");
    lFrameFrom.append(formatValue(pState.spinX));
    lFrameFrom.append(",");
    lFrameFrom.append(formatValue(pState.spinY));
    lFrameFrom.append(",");
    lFrameFrom.append(formatValue(pState.spinZ));
    lFrameFrom.append(") regime=");
    lFrameFrom.append(CuePathUtils.classifyMotion(pState));
    return lFrameFrom.toString();
  }

  /**
   * Runs one cloth tick of length g = 0.005, the same length as a simulateShot step, on a moving
   * ball: a sliding phase, a rolling phase for the rest of the tick, then decay of spinZ. Radii
   * below 1e-7 are raised to 1e-7 so the spin updates never divide by zero.
   */
  public void applyRollingFriction(CueMotionState pState) {
    if (isMoving(pState)) {
      double g = 0.005d;
      double r = pState.radius;
      if (r < 1.0E-7d) {
        r = 1.0E-7d;
      }
      // rx and ry give the contact-point slip built from velocity and spin; rolling without slip
      // makes both zero.
      double rx = pState.spinX * r - pState.velocityY;
      double ry = -pState.velocityX - pState.spinY * r;
      double rMag = Math.hypot(ry, rx);
      // tauSign is how long sliding lasts at this slip, slidingTimeFactor times its size; sliding
      // takes at most the tick, and any time left goes to rolling.
      double tauSign = ((PhysicsCalibrationProfile) this.store).slidingTimeFactor * rMag;
      if (tauSign > 1.0E-11d && rMag > 1.0E-7d) {
        double tau = Math.min(g, tauSign);
        // Velocity changes along (ry, rx) by tau times slidingFriction in total, and the spins
        // change by 2.5 times that change over r. Example: rMag 1, slidingTimeFactor 0.001 and
        // slidingFriction 50 give tau 0.001, z 0.05 and a velocity change of size 0.05.
        double z = tau * ((PhysicsCalibrationProfile) this.store).slidingFriction / rMag;
        double dvx = ry * z;
        double dvy = rx * z;
        pState.velocityX = pState.velocityX + dvx;
        pState.velocityY = pState.velocityY + dvy;
        pState.spinY = pState.spinY + ((dvx * 2.5d) / r);
        pState.spinX = pState.spinX - ((dvy * 2.5d) / r);
      }
      // Rolling for the rest of the tick lowers speed by (g - tauSign) times rollingFriction, not
      // below zero, then sets spinX to vy/r and spinY to -vx/r, which make rx and ry zero.
      // Example: tauSign 0, rollingFriction 20 and speed 1 give g2 0.1, so the velocity is scaled
      // by 0.9.
      if (tauSign < g) {
        double speed = pState.speed();
        double g2 = (g - tauSign) * ((PhysicsCalibrationProfile) this.store).rollingFriction;
        double v = speed > 1.0E-7d ? Math.max(0.0d, 1.0d - (g2 / speed)) : 0.0d;
        double vy = pState.velocityY * v;
        double vx = pState.velocityX * v;
        pState.spinY = -vx / r;
        pState.spinX = vy / r;
        pState.velocityY = vy;
        pState.velocityX = vx;
      }
      double sz = pState.spinZ;
      // spinZ moves toward zero by spinDecay times the tick and stops at zero instead of changing
      // sign.
      pState.spinZ = sz < 0.0d ? Math.min(0.0d, sz + ((PhysicsCalibrationProfile) this.store).spinDecay * g) : sz > 0.0d ? Math.max(0.0d, sz - ((PhysicsCalibrationProfile) this.store).spinDecay * g) : 0.0d;
      // Speeds under 1e-7 are set to zero, so the ball counts as stopped once its spins are also
      // small.
      if (pState.speed() < 1.0E-7d) {
        pState.velocityX = 0.0d;
        pState.velocityY = 0.0d;
      }
    }
  }

  /**
   * Applies a straight-rail bounce and returns whether the ball leaves moving. It also returns
   * false when the ball is too slow, is not moving into the rail, or ends with a non-finite state,
   * and in that last case the state has already been written. The side's ordinal sets the inward
   * normal (nx, hx): ordinals 0 and 1 give plus and minus x, 2 and 3 give plus and minus y, any
   * other leaves a zero normal and no bounce; the tangent is (hx, -nx).
   */
  public boolean applyCushionBounce(CueMotionState pState, CushionSide pSide) {
    if (pState.speed() < 1.0E-7d) {
      return false;
    }
    double hx = 0.0d;
    double nx = 0.0d;
    switch (pSide.ordinal()) {
      case 0 -> nx = 1.0d;
      case 1 -> nx = -1.0d;
      case 2 -> hx = 1.0d;
      case 3 -> hx = -1.0d;
    }
    double r = pState.radius;
    if (r < 1.0E-7d) {
      r = 1.0E-7d;
    }
    double vx = pState.velocityX;
    double vy = pState.velocityY;
    double wx = pState.spinX;
    double wy = pState.spinY;
    double omega = pState.spinZ;
    double tangentialVelocity = (hx * vx) - (nx * vy);
    double normalVelocity = (vy * hx) + (vx * nx);
    // Only a ball whose normalVelocity is below -1e-7 is bounced. That component is reversed
    // and scaled by cushionRestitution, so -2 with restitution 0.8 leaves as 1.6.
    if (normalVelocity >= -1.0E-7d) {
      return false;
    }
    // The friction impulse j takes the sign of the slip between tangential velocity and r times
    // spinZ, and its size is the smaller of |slip| / 2.5 and cushionFrictionLimit times the normal
    // speed. Example: tangential 1, spinZ 0, r 0.03, limit 0.2 and normal -2 give j = min(0.4,
    // 0.4) = 0.4, tangential speed after 0.84 and spinZ after about 33.3.
    double slip = tangentialVelocity - (r * omega);
    double tau = Math.abs(slip);
    double j = Math.min(tau / 2.5d, ((PhysicsCalibrationProfile) this.store).cushionFrictionLimit * Math.abs(normalVelocity));
    if (slip < 0.0d) {
      j = -j;
    } else if (!(slip > 0.0d)) {
      j = 0.0d;
    }
    double vTangent = tangentialVelocity - (j / 2.5d);
    double vNormal = -(((PhysicsCalibrationProfile) this.store).cushionRestitution * normalVelocity);
    double vxAfter = (hx * vTangent) + (nx * vNormal);
    double vyAfter = (vNormal * hx) - (vTangent * nx);
    // The spin is split into normal and tangent parts; the tangent part gains
    // cushionContactHeightRatio times the normal speed over r, so a harder hit adds more spin.
    double wnTemp = (hx * wy) + (nx * wx);
    double wtTemp = (hx * wx) - (nx * wy);
    double wtAfter = wtTemp - (((PhysicsCalibrationProfile) this.store).cushionContactHeightRatio * normalVelocity) / r;
    pState.velocityX = vxAfter;
    pState.velocityY = vyAfter;
    pState.spinX = (hx * wtAfter) + (nx * wnTemp);
    pState.spinY = (hx * wnTemp) - (wtAfter * nx);
    pState.spinZ = (j * 2.5d) / r + omega;
    boolean computeResultInfOrNaN = Double.isInfinite(pState.velocityX) || Double.isNaN(pState.velocityX);
    if (computeResultInfOrNaN || Double.isInfinite(pState.velocityY) || Double.isNaN(pState.velocityY)) {
      return false;
    } else if (Double.isInfinite(pState.spinX) || Double.isNaN(pState.spinX) || Double.isInfinite(pState.spinY) || Double.isNaN(pState.spinY) || Double.isInfinite(pState.spinZ) || Double.isNaN(pState.spinZ)) {
      return false;
    }
    return pState.speed() >= 1.0E-7d;
  }

  /**
   * Same bounce as applyCushionBounce, but along an arbitrary inward direction (pDirX, pDirY) that
   * is normalised first; simulateShot uses it for contacts that are not straight rails. A
   * direction that is not finite or is no longer than 1e-7 returns false with no change. The
   * normal speed is velocity dotted with the unit direction, so only a ball moving against the
   * inward direction bounces.
   */
  public boolean applyImpulseAlong(CueMotionState pState, double pDirX, double pDirY) {
    if (pState.speed() < 1.0E-7d) {
      return false;
    }
    double dm = Math.hypot(pDirX, pDirY);
    if (Double.isInfinite(dm) || Double.isNaN(dm) || dm <= 1.0E-7d) {
      return false;
    }
    double hx = pDirY / dm;
    double nx = pDirX / dm;
    double r = pState.radius;
    if (r < 1.0E-7d) {
      r = 1.0E-7d;
    }
    double vx = pState.velocityX;
    double vy = pState.velocityY;
    double wx = pState.spinX;
    double wy = pState.spinY;
    double omega = pState.spinZ;
    double tangentialVelocity = (hx * vx) - (nx * vy);
    double normalVelocity = (vy * hx) + (vx * nx);
    if (normalVelocity >= -1.0E-7d) {
      return false;
    }
    double slip = tangentialVelocity - (r * omega);
    double tau = Math.abs(slip);
    double j = Math.min(tau / 2.5d, ((PhysicsCalibrationProfile) this.store).cushionFrictionLimit * Math.abs(normalVelocity));
    if (slip < 0.0d) {
      j = -j;
    } else if (!(slip > 0.0d)) {
      j = 0.0d;
    }
    double vTangent = tangentialVelocity - (j / 2.5d);
    double vNormal = -(((PhysicsCalibrationProfile) this.store).cushionRestitution * normalVelocity);
    double vxAfter = (hx * vTangent) + (nx * vNormal);
    double vyAfter = (vNormal * hx) - (vTangent * nx);
    double wnTemp = (hx * wy) + (nx * wx);
    double wtTemp = (hx * wx) - (nx * wy);
    double wtAfter = wtTemp - (normalVelocity * ((PhysicsCalibrationProfile) this.store).cushionContactHeightRatio) / r;
    pState.velocityX = vxAfter;
    pState.velocityY = vyAfter;
    pState.spinX = (hx * wtAfter) + (nx * wnTemp);
    pState.spinY = (hx * wnTemp) - (wtAfter * nx);
    pState.spinZ = (j * 2.5d) / r + omega;
    boolean computeResultInfOrNaN = Double.isInfinite(pState.velocityX) || Double.isNaN(pState.velocityX);
    if (computeResultInfOrNaN || Double.isInfinite(pState.velocityY) || Double.isNaN(pState.velocityY)) {
      return false;
    } else if (Double.isInfinite(pState.spinX) || Double.isNaN(pState.spinX) || Double.isInfinite(pState.spinY) || Double.isNaN(pState.spinY) || Double.isInfinite(pState.spinZ) || Double.isNaN(pState.spinZ)) {
      return false;
    }
    return pState.speed() >= 1.0E-7d;
  }

  /**
   * Iterates the store as a List, so this Sequence yields the store's elements only when the store
   * is a List.
   */
  @Override
  public Iterator<WorldBall> iterator() {
    return ((List) this.store).iterator();
  }

  /**
   * Resolves a contact along the unit normal (pNx, pNy), taken from ball 1 toward ball 2, for
   * equal masses; it returns false and changes nothing unless ball 1 closes on ball 2 faster than
   * 1e-7. Each ball gets an equal and opposite impulse j = (1 + e) / 2 times the closing speed.
   * Example: closing speed 2 with restitution 0.9 gives j = 1.9, so ball 1 loses 1.9 along the
   * normal and ball 2 gains it.
   */
  public boolean collideBalls(WorldBall pBall1, WorldBall pBall2, double pNx, double pNy) {
    CueMotionState b1 = pBall1.state;
    CueMotionState b2 = pBall2.state;
    double closing = (b1.velocityX - b2.velocityX) * pNx + (b1.velocityY - b2.velocityY) * pNy;
    if (closing <= 1.0E-7d) {
      return false;
    }
    // Restitution is read through two levels: this store must be a BallSystem whose own store is
    // the calibration profile.
    double e = ((PhysicsCalibrationProfile) ((BallSystem) this.store).store).ballRestitution;
    double j = 0.5d * (1.0d + e) * closing;
    b1.velocityX = b1.velocityX - j * pNx;
    b1.velocityY = b1.velocityY - j * pNy;
    b2.velocityX = b2.velocityX + j * pNx;
    b2.velocityY = b2.velocityY + j * pNy;
    double mu = ((PhysicsCalibrationProfile) ((BallSystem) this.store).store).ballTangentialFriction;
    // Tangential friction acts only when ballTangentialFriction and j are both positive. gRel is
    // the relative tangential speed along (-pNy, pNx) plus the mean radius times the sum of both
    // spinZ values. The impulse u is gRel / 7, held within plus or minus mu times j, and it also
    // lowers both spinZ values by 2.5u over the mean radius.
    if (mu > 0.0d && j > 0.0d) {
      double gRel = (b1.velocityX - b2.velocityX) * (-pNy) + (b1.velocityY - b2.velocityY) * pNx + (((pBall1.radiusEngine + pBall2.radiusEngine) * 0.5d) * (b1.spinZ + b2.spinZ));
      double u = BallUtilsKt.coerceInDouble(gRel / 7.0d, -mu * j, mu * j);
      b1.velocityX = b1.velocityX - u * (-pNy);
      b1.velocityY = b1.velocityY - u * pNx;
      b2.velocityX = b2.velocityX + u * (-pNy);
      b2.velocityY = b2.velocityY + u * pNx;
      double r = (pBall1.radiusEngine + pBall2.radiusEngine) * 0.5d;
      if (r > 1.0E-7d) {
        double aOmega = u * 2.5d / r;
        b1.spinZ = b1.spinZ - aOmega;
        b2.spinZ = b2.spinZ - aOmega;
      }
    }
    return true;
  }

  /**
   * Runs the post-contact simulation for one shot and returns the cue's trace, the pocket the cue
   * fell into if any, the updated cushion count and the object balls' trails from finishTrails.
   * Each early failure (bad radius, missing bounds, no target found, no usable normal) returns new
   * CuePostContactResult(pCushionCount). this.store must be a BallSystem that holds a calibration
   * profile; that inner object handles friction and cushions.
   */
  public CuePostContactResult simulateShot(PhysicsFrameTransform pContext, double pCueX, double pCueY, CueMotionState pState, FirstContactSolution pInitialContact, ArrayList<SolverBall> pObjectBalls, ArrayList<SolverPocket> pPockets, int pCushionCount, double pDtSiStep) {
    Double lInitialX;
    Double lInitialY;
    int lSourceIndex = 0;
    boolean lDebugOn = SolverLog.isEnabled();
    // Every ball gets the same radius, 0.029925 times engineScale; a radius that is not finite or
    // is at most 1e-7 ends the run at once.
    double lRadiusX = 0.029925f * pContext.engineScale;
    if (Double.isInfinite(lRadiusX) || Double.isNaN(lRadiusX) || lRadiusX <= 1.0E-7d) {
      return new CuePostContactResult(pCushionCount);
    }
    ArrayList<WorldBall> lWorldBalls = new ArrayList<>(pObjectBalls.size() + 1);
    EngineBallCenterBounds lBounds = pContext.boundsAt(lRadiusX);
    if (lBounds == null) {
      return new CuePostContactResult(pCushionCount);
    }
    // lSpot, the ghost center, is both where the cue starts in the world and where its trace
    // begins.
    SolverPoint lSpot = pInitialContact.ghostCenter;

    double lGhostX = pContext.toEngineX(lSpot);
    double lGhostY = pContext.toEngineY(lSpot);
    // A non-finite ghost coordinate falls back to pCueX for x and pCueY
    // for y, taken as engine coordinates. Either way the cue is clamped inside the bounds.
    Double lDouble = (Double.isInfinite(lGhostX) || Double.isNaN(lGhostX)) ? null : lGhostX;
    if (lDouble == null) {
      lInitialX = pCueX;
    } else {
      lInitialX = lDouble;
    }
    Double lDouble2 = (Double.isInfinite(lGhostY) || Double.isNaN(lGhostY)) ? null : lGhostY;
    if (lDouble2 == null) {
      lInitialY = pCueY;
    } else {
      lInitialY = lDouble2;
    }
    double x = lInitialX;
    double y = lInitialY;
    double lCueX = BallUtilsKt.coerceInDouble(x, lBounds.left, lBounds.right);
    double lCueY = BallUtilsKt.coerceInDouble(y, lBounds.top, lBounds.bottom);
    // A fresh CueMotionState keeps the simulation from changing pState.
    CueMotionState cueState = new CueMotionState(pState.velocityX, pState.velocityY, pState.spinX, pState.spinY, pState.spinZ, pState.radius);
    // The cue is built with -1 where object balls get their list position, and with 1.0f where
    // they get their clamped confidence.
    SolverBallIdentity cueIdentity = new SolverBallIdentity(0L, 0L, 0L, -1);
    float kf = 0.029925f;
    WorldBall cueBall = new WorldBall(lCueX, lCueY, cueState, lRadiusX, kf, -1, cueIdentity, 1.0f, null, 16128);
    // The cue is always world index 0; the event handlers and retireBall treat index 0 as the cue.
    lWorldBalls.add(cueBall);
    for (SolverBall lSource : pObjectBalls) {
      // sourceIndex is the ball's position in pObjectBalls even when an earlier ball was skipped for
      // null bounds, so world index minus one need not equal sourceIndex.
      int lI = lSourceIndex + 1;
      // Each object ball uses the same scale as the cue, so its radius and bounds match the cue's.
      float lIRadiusScale = kf;
      double lRadiusX2 = lIRadiusScale * pContext.engineScale;
      EngineBallCenterBounds lBounds2 = pContext.boundsAt(lRadiusX2);
      if (lBounds2 != null) {
        SolverPoint lIPoint = lSource.center;
        double px = BallUtilsKt.coerceInDouble(pContext.toEngineX(lIPoint), lBounds2.left, lBounds2.right);
        double py = BallUtilsKt.coerceInDouble(pContext.toEngineY(lIPoint), lBounds2.top, lBounds2.bottom);
        CueMotionState lIState = new CueMotionState(lRadiusX2);
        // The source confidence is kept within [0, 1] before it is stored on the world ball.
        float conf = BallUtilsKt.coerceInFloat(lSource.centerGeometryConfidence, 0.0f, 1.0f);
        WorldBall lPlusI = new WorldBall(px, py, lIState, lRadiusX2, lIRadiusScale, lSourceIndex, lSource.identity, conf, lSource.center, 15616);
        lWorldBalls.add(lPlusI);
      }
      lSourceIndex = lI;
    }
    SolverPoint lInitialTargetCenter = pInitialContact.targetCenter;
    double lInitialTargetEngineX = pContext.toEngineX(lInitialTargetCenter);
    double lInitialTargetEngineY = pContext.toEngineY(lInitialTargetCenter);
    Integer lTargetIndex = null;
    // With a valid target identity, the target is the first world ball from index 1 up whose
    // identity is equal; when none matches, lTargetIndex stays null and the run ends with no
    // paths.
    if (pInitialContact.targetIdentity.isValid()) {
      Iterator it = RangesKt.until(1, lWorldBalls.size()).iterator();
      while (true) {
        if (!it.hasNext()) {
          break;
        }
        Object lNext = it.next();
        if (Objects.equals(lWorldBalls.get(((Number) lNext).intValue()).identity, pInitialContact.targetIdentity)) {
          lTargetIndex = (Integer) lNext;
          break;
        }
      }
    } else {
      // no identity to match: take the ball nearest to the expected target center
      Iterator it2 = RangesKt.until(1, lWorldBalls.size()).iterator();
      if (!it2.hasNext()) {
        lTargetIndex = null;
      } else {
        Object lNext2 = it2.next();
        if (!it2.hasNext()) {
          lTargetIndex = (Integer) lNext2;
        } else {
          int lIntValue = ((Number) lNext2).intValue();
          double lDx = lWorldBalls.get(lIntValue).x - lInitialTargetEngineX;
          double lDy = lWorldBalls.get(lIntValue).y - lInitialTargetEngineY;
          double lDsq = (lDx * lDx) + (lDy * lDy);
          do {
            Object lNext3 = it2.next();
            int lIntValue2 = ((Number) lNext3).intValue();
            double lDx2 = lWorldBalls.get(lIntValue2).x - lInitialTargetEngineX;
            double lDy2 = lWorldBalls.get(lIntValue2).y - lInitialTargetEngineY;
            double lDsq2 = (lDx2 * lDx2) + (lDy2 * lDy2);
            // Only a strictly smaller squared distance replaces the best, so on equal distances
            // the lower index wins; a lone object ball is taken with no distance test.
            if (Double.compare(lDsq, lDsq2) > 0) {
              lDsq = lDsq2;
              lNext2 = lNext3;
            }
          } while (it2.hasNext());
          lTargetIndex = (Integer) lNext2;
        }
      }
    }
    if (lTargetIndex != null) {
      int targetIndex = lTargetIndex;
      WorldBall lWorldBall0 = lWorldBalls.get(0);
      WorldBall lWorldBallI = lWorldBalls.get(targetIndex);
      EngineBallCenterBounds lBounds3 = pContext.boundsAt(lWorldBallI.radiusEngine);
      if (lBounds3 == null) {
        return new CuePostContactResult(pCushionCount);
      }
      double lInitialTargetEngineX2 = pContext.toEngineX(lInitialTargetCenter);
      double lInitialTargetEngineY2 = pContext.toEngineY(lInitialTargetCenter);
      // The target is moved to the expected target center from the contact solution, kept inside
      // its bounds, and its trail starts there.
      lWorldBallI.x = BallUtilsKt.coerceInDouble(lInitialTargetEngineX2, lBounds3.left, lBounds3.right);
      lWorldBallI.y = BallUtilsKt.coerceInDouble(lInitialTargetEngineY2, lBounds3.top, lBounds3.bottom);
      lWorldBallI.pathStart = pContext.toSolverPoint(lWorldBallI.x, lWorldBallI.y);
      // Confidence is raised to the contact's own confidence when that is higher and is never
      // lowered, which can make later ball events that involve the target authoritative.
      lWorldBallI.centerGeometryConfidence = Math.max(lWorldBallI.centerGeometryConfidence, BallUtilsKt.coerceInFloat(pInitialContact.targetCenterGeometryConfidence, 0.0f, 1.0f));
      float lAspect = pContext.tableAspect;
      // The contact direction has its x multiplied by tableAspect; when it is too short or not
      // finite, the line from the cue's center to the target's center is used instead.
      double lX = (double) pInitialContact.targetDirection.x * lAspect;
      double lY = pInitialContact.targetDirection.y;
      double lDirScale = Math.hypot(lX, lY);
      if (Double.isInfinite(lDirScale) || Double.isNaN(lDirScale) || lDirScale <= 1.0E-7d) {
        lX = lWorldBallI.x - lWorldBall0.x;
        lY = lWorldBallI.y - lWorldBall0.y;
      }
      double lNx = lX;
      double lNy = lY;
      double lNormalDist = Math.hypot(lNx, lNy);
      if (Double.isInfinite(lNormalDist) || Double.isNaN(lNormalDist) || lNormalDist <= 1.0E-7d) {
        return new CuePostContactResult(pCushionCount);
      }
      double lNx2 = lNx / lNormalDist;
      double lNy2 = lNy / lNormalDist;
      double lContactDistInitial = lWorldBall0.radiusEngine + lWorldBallI.radiusEngine;
      double lDistGap = Math.hypot(lWorldBallI.x - lWorldBall0.x, lWorldBallI.y - lWorldBall0.y);
      // lTargetInital is the target's state object itself, not a copy, so the speed read after
      // collideBalls is the speed after the impulse.
      CueMotionState lTargetInital = lWorldBallI.state;
      int lTargetInitalIndex = lWorldBallI.sourceIndex;

      if (lDebugOn) {
        String lDistGap_log = formatValue(lDistGap);
        String lContactDistInitial_log = formatValue(lContactDistInitial);
        String lGap_log = formatValue(lDistGap - lContactDistInitial);
        String lNx_log = formatValue(lNx2);
        String lNy_log = formatValue(lNy2);
        String lCueInital_log = describeState(lWorldBall0.state);
        String lTargetInital_log = describeState(lWorldBallI.state);
        StringBuilder lLog = new StringBuilder();
        lLog.append("BALL_INITIAL_PRE");
        lLog.append(" targetSourceIndex=");
        lLog.append(lTargetInitalIndex);
        lLog.append(" separation=");
        lLog.append(lDistGap_log);
        lLog.append(" contactDistance=");
        lLog.append(lContactDistInitial_log);
        lLog.append(" separationError=");
        lLog.append(lGap_log);
        lLog.append(" normal=(");
        lLog.append(lNx_log);
        lLog.append(",");
        lLog.append(lNy_log);
        lLog.append(") cue=");
        lLog.append(lCueInital_log);
        lLog.append(" target=");
        lLog.append(lTargetInital_log);
        SolverLog.log(lLog.toString());
      }
      boolean lSolve = collideBalls(lWorldBall0, lWorldBallI, lNx2, lNy2);
      if (lDebugOn) {
        StringBuilder lLog2 = new StringBuilder();
        lLog2.append("BALL_INITIAL_POST");
        lLog2.append(" targetSourceIndex=");
        lLog2.append(lTargetInitalIndex);
        lLog2.append(" impulseApplied=");
        lLog2.append(lSolve);
        lLog2.append(" cue=");
        lLog2.append(describeState(lWorldBall0.state));
        lLog2.append(" target=");
        lLog2.append(describeState(lWorldBallI.state));
        SolverLog.log(lLog2.toString());
      }
      lWorldBallI.everMoved = lTargetInital.speed() >= 1.0E-7d;
      double lDistGap2 = Math.hypot(lWorldBallI.x - lWorldBall0.x, lWorldBallI.y - lWorldBall0.y);
      // The centers are pushed apart along the normal by the overlap plus 1e-7, half each, so the
      // pair starts just out of contact; clampToCushions may then pull a ball back inside.
      // Example: contact distance 0.06 and separation 0.058 give a depth of 0.0020001, so each
      // ball moves 0.00100005.
      double lPenetrationDepth = Math.max(0.0d, lContactDistInitial - lDistGap2) + 1.0E-7d;
      lWorldBall0.x = lWorldBall0.x - ((lNx2 * lPenetrationDepth) * 0.5d);
      lWorldBall0.y = lWorldBall0.y - ((lNy2 * lPenetrationDepth) * 0.5d);
      lWorldBallI.x = lWorldBallI.x + ((lNx2 * lPenetrationDepth) * 0.5d);
      lWorldBallI.y = lWorldBallI.y + ((lNy2 * lPenetrationDepth) * 0.5d);
      clampToCushions(lWorldBall0, pContext);
      clampToCushions(lWorldBallI, pContext);
      if (lDebugOn) {
        StringBuilder lLog3 = new StringBuilder();
        lLog3.append("BALL_INITIAL_MANIFOLD_AFTER");
        lLog3.append(" targetSourceIndex=");
        lLog3.append(lTargetInitalIndex);
        lLog3.append(" separation=");
        lLog3.append(formatValue(Math.hypot(lWorldBallI.x - lWorldBall0.x, lWorldBallI.y - lWorldBall0.y)));
        lLog3.append(" contactDistance=");
        lLog3.append(formatValue(lContactDistInitial));
        SolverLog.log(lLog3.toString());
      }
      // This only sets the initial capacity: 9 minus the cushions already counted, and at least 2.
      int lCapacity = Math.max(2, 9 - pCushionCount);
      ArrayList<CuePathSegment> arraySegment = new ArrayList<>(lCapacity);
      ObjectRef<SolverPoint> lRef = new ObjectRef<>();
      lRef.element = lSpot;
      // The cue trace starts open; it goes false once LIMIT, POCKET or STOP closes it, and after
      // that no cue segments are added.
      BooleanRef lBoolRef = new BooleanRef();
      lBoolRef.element = true;
      int lFirstStep = 1;
      SolverPocket lCuePocket = null;
      int lS = 0;
      stepLoop:
      while (true) {
        // Runs at most 8000 steps; the else branch at the end handles reaching that limit while
        // balls still move.
        if (lS < 8000) {
          int lNextFirstStep;
          double lMetersStep;
          // The first step lasts pDtSiStep held within [0, 0.005]; every later step lasts 0.005.
          if (lFirstStep != 0) {
            lMetersStep = BallUtilsKt.coerceInDouble(pDtSiStep, 0.0d, 0.005d);
            lNextFirstStep = 0;
          } else {
            lMetersStep = 0.005d;
            lNextFirstStep = lFirstStep;
          }
          // On the first step only: if no event lies within the first min(step, 0.001), all balls
          // advance that far outside the event loop and BALL-kind points are recorded for the cue
          // and for moving object balls that have moved before, then the rest of the step goes to
          // the event loop. If an event lies in that window, the whole step goes to the event
          // loop.
          if (lFirstStep != 0) {
            double lMinStepSx = Math.min(lMetersStep, 0.001d);
            if (lMinStepSx > 1.0E-11d) {
              if (findNextEvent(lWorldBalls, pContext, pPockets, lMinStepSx) == null) {
                advanceBalls(lWorldBalls, lMinStepSx);
                PathSegmentType lBall = PathSegmentType.BALL;
                appendCueSegment(lRef, lAspect, arraySegment, pContext.toSolverPoint(lWorldBall0.x, lWorldBall0.y), lBall, null);
                int lCount = lWorldBalls.size();
                for (int lIndex = 1; lIndex < lCount; lIndex++) {
                  WorldBall lMoving = lWorldBalls.get(lIndex);
                  if (lMoving.everMoved && lMoving.state.speed() >= 1.0E-7d) {
                    appendBallSegment(lAspect, lMoving, pContext.toSolverPoint(lMoving.x, lMoving.y), lBall, null);
                  }
                }
                lMetersStep -= lMinStepSx;
              }
            }
          }
          // The inner BallSystem in the store carries the calibration profile used by the friction
          // and cushion methods.
          BallSystem lPhysics = (BallSystem) this.store;
          int lE = 0;
          // Handles up to 64 events per step, each time moving every ball to the next event and
          // resolving it; the loop ends early once the remaining time is used up or no event is
          // left.
          while (lMetersStep > 1.0E-11d && lE < 64) {
            WorldEvent lEv = findNextEvent(lWorldBalls, pContext, pPockets, lMetersStep);
            if (lEv == null) {
              advanceBalls(lWorldBalls, lMetersStep);
              lMetersStep = 0.0d;
              break;
            }
            // The event time is held within [0, remaining] before the balls move to it, so the
            // remaining time does not go below zero.
            double lEventTime = BallUtilsKt.coerceInDouble(lEv.time, 0.0d, lMetersStep);
            advanceBalls(lWorldBalls, lEventTime);
            lMetersStep -= lEventTime;
            double lRemaining = lMetersStep < 0.0 ? 0.0 : lMetersStep;
            EventKind lKind = lEv.kind;
            int lIndexA = lEv.firstBall;
            if (lKind == EventKind.BALL) {
              WorldBall lBallA = lWorldBalls.get(lIndexA);
              int lIndexB = lEv.secondBall;
              WorldBall lBallB = lWorldBalls.get(lIndexB);
              if (lBallA.active && lBallB.active) {
                // A ball event between balls whose centers are not both confident is not resolved:
                // both balls are retired at the contact point instead, which for the cue closes
                // its trace with LIMIT.
                if (!lEv.ballGeometryAuthoritative) {
                  if (lDebugOn) {
                    StringBuilder lLog4 = new StringBuilder();
                    lLog4.append("BALL_EVENT_SUPPRESSED");
                    lLog4.append(" reason=");
                    lLog4.append("UNPROVEN_CENTER");
                    lLog4.append(" a=");
                    lLog4.append(lIndexA);
                    lLog4.append(":");
                    lLog4.append(lBallA.sourceIndex);
                    lLog4.append(":conf=");
                    lLog4.append(formatValue(lBallA.centerGeometryConfidence));
                    lLog4.append(" b=");
                    lLog4.append(lIndexB);
                    lLog4.append(":");
                    lLog4.append(lBallB.sourceIndex);
                    lLog4.append(":conf=");
                    lLog4.append(formatValue(lBallB.centerGeometryConfidence));
                    SolverLog.log(lLog4.toString());
                  }
                  retireBall(pContext, lBoolRef, this, lRef, lAspect, arraySegment, lEv.firstBall, lBallA);
                  retireBall(pContext, lBoolRef, this, lRef, lAspect, arraySegment, lEv.secondBall, lBallB);
                } else {
                  double lCenterDx = lBallB.x - lBallA.x;
                  double lCenterDy = lBallB.y - lBallA.y;
                  double lSeparation = Math.hypot(lCenterDx, lCenterDy);
                  // Centers closer than 1e-7 give no usable normal, so such an event changes
                  // nothing.
                  if (!(Double.isInfinite(lSeparation) || Double.isNaN(lSeparation) || lSeparation <= 1.0E-7d)) {
                    double lNx3 = lCenterDx / lSeparation;
                    double lNy3 = lCenterDy / lSeparation;
                    double lContactDistance = lBallA.radiusEngine + lBallB.radiusEngine;
                    // lBeforeA and lBeforeB are the balls' state objects, not copies, so the POST
                    // log and the everMoved checks below read the velocities after collideBalls.
                    CueMotionState lBeforeA = lBallA.state;
                    CueMotionState lBeforeB = lBallB.state;
                    if (lDebugOn) {
                      StringBuilder lLog5 = new StringBuilder();
                      lLog5.append("BALL_EVENT_PRE");
                      lLog5.append(" a=");
                      lLog5.append(lIndexA);
                      lLog5.append(":");
                      lLog5.append(lBallA.sourceIndex);
                      lLog5.append(" b=");
                      lLog5.append(lIndexB);
                      lLog5.append(":");
                      lLog5.append(lBallB.sourceIndex);
                      lLog5.append(" separation=");
                      lLog5.append(formatValue(lSeparation));
                      lLog5.append(" contactDistance=");
                      lLog5.append(formatValue(lContactDistance));
                      lLog5.append(" intervalBeforeEventMs=");
                      lLog5.append(formatValue(lEventTime * 1000.0));
                      lLog5.append(" remainingAfterEventMs=");
                      lLog5.append(formatValue(lRemaining * 1000.0));
                      lLog5.append(" normal=(");
                      lLog5.append(formatValue(lNx3));
                      lLog5.append(",");
                      lLog5.append(formatValue(lNy3));
                      lLog5.append(") aState=");
                      lLog5.append(describeState(lBeforeA));
                      lLog5.append(" bState=");
                      lLog5.append(describeState(lBeforeB));
                      SolverLog.log(lLog5.toString());
                    }
                    // Trails are recorded up to the contact point before the impulse: only for
                    // balls that were moving, and for the cue only while its trace is open.
                    if (lIndexA == 0) {
                      if (lBoolRef.element && lBeforeA.speed() >= 1.0E-7d) {
                        appendCueSegment(lRef, lAspect, arraySegment, pContext.toSolverPoint(lBallA.x, lBallA.y), PathSegmentType.BALL, null);
                      }
                    } else if (lBeforeA.speed() >= 1.0E-7d) {
                      appendBallSegment(lAspect, lBallA, pContext.toSolverPoint(lBallA.x, lBallA.y), PathSegmentType.BALL, null);
                    }
                    if (lIndexB == 0) {
                      if (lBoolRef.element && lBeforeB.speed() >= 1.0E-7d) {
                        appendCueSegment(lRef, lAspect, arraySegment, pContext.toSolverPoint(lBallB.x, lBallB.y), PathSegmentType.BALL, null);
                      }
                    } else if (lBeforeB.speed() >= 1.0E-7d) {
                      appendBallSegment(lAspect, lBallB, pContext.toSolverPoint(lBallB.x, lBallB.y), PathSegmentType.BALL, null);
                    }
                    boolean lSolve2 = collideBalls(lBallA, lBallB, lNx3, lNy3);
                    if (lDebugOn) {
                      StringBuilder lLog6 = new StringBuilder();
                      lLog6.append("BALL_EVENT_POST");
                      lLog6.append(" a=");
                      lLog6.append(lIndexA);
                      lLog6.append(":");
                      lLog6.append(lBallA.sourceIndex);
                      lLog6.append(" b=");
                      lLog6.append(lIndexB);
                      lLog6.append(":");
                      lLog6.append(lBallB.sourceIndex);
                      lLog6.append(" impulseApplied=");
                      lLog6.append(lSolve2);
                      lLog6.append(" separation=");
                      lLog6.append(formatValue(Math.hypot(lBallB.x - lBallA.x, lBallB.y - lBallA.y)));
                      lLog6.append(" contactDistance=");
                      lLog6.append(formatValue(lBallB.radiusEngine + lBallA.radiusEngine));
                      lLog6.append(" aState=");
                      lLog6.append(describeState(lBeforeA));
                      lLog6.append(" bState=");
                      lLog6.append(describeState(lBeforeB));
                      SolverLog.log(lLog6.toString());
                    }
                    // The cue never gets everMoved here; an object ball gets it when its state
                    // shows speed after the collision.
                    if (lIndexA != 0 && lBeforeA.speed() >= 1.0E-7d) {
                      lBallA.everMoved = true;
                    }
                    if (lIndexB != 0 && lBeforeB.speed() >= 1.0E-7d) {
                      lBallB.everMoved = true;
                    }
                  }
                }
              }
            } else if (lKind == EventKind.CUSHION) {
              WorldBall lCushionBall = lWorldBalls.get(lIndexA);
              boolean isStraightRail = lEv.straightGreenRail;
              // A straight rail re-clamps the ball into its bounds before the hit point is
              // recorded; with no bounds the event is skipped by continue, which also skips lE++,
              // so it does not count toward the 64.
              if (isStraightRail) {
                EngineBallCenterBounds lBounds5 = pContext.boundsAt(lCushionBall.radiusEngine);
                if (lBounds5 == null) continue;
                lCushionBall.x = BallUtilsKt.coerceInDouble(lCushionBall.x, lBounds5.left, lBounds5.right);
                lCushionBall.y = BallUtilsKt.coerceInDouble(lCushionBall.y, lBounds5.top, lBounds5.bottom);
              }
              SolverPoint lHitPoint = pContext.toSolverPoint(lCushionBall.x, lCushionBall.y);
              CushionSide sd = lEv.side;
              if (lIndexA == 0) {
                if (lBoolRef.element) {
                  // After six counted rails, the next cue cushion ends the trace with LIMIT.
                  // pCushionCount counts the cue's rails and is returned. Example: starting at 4,
                  // two more rails are recorded as CUSHION and the third ends the trace.
                  if (pCushionCount >= 6) {
                    appendCueSegment(lRef, lAspect, arraySegment, lHitPoint, PathSegmentType.LIMIT, lEv.side);
                    lBoolRef.element = false;
                  } else {
                    appendCueSegment(lRef, lAspect, arraySegment, lHitPoint, PathSegmentType.CUSHION, lEv.side);
                    pCushionCount++;
                  }
                }
              } else {
                // Object balls record every cushion with its side; only the cue's rails are
                // counted.
                appendBallSegment(lAspect, lCushionBall, lHitPoint, PathSegmentType.CUSHION, sd);
              }
              // A missing side falls back to TOP for the bounce and the logs.
              CushionSide lTarget = sd != null ? sd : CushionSide.TOP;
              if (lDebugOn) {
                if (isStraightRail) {
                  StringBuilder lLog7 = new StringBuilder();
                  lLog7.append("CUSHION_PRE");
                  lLog7.append(" ball=");
                  lLog7.append(lIndexA);
                  lLog7.append(":");
                  lLog7.append(lCushionBall.sourceIndex);
                  lLog7.append(" side=");
                  lLog7.append(lTarget);
                  lLog7.append(" point=(");
                  lLog7.append(formatValue(lCushionBall.x));
                  lLog7.append(",");
                  lLog7.append(formatValue(lCushionBall.y));
                  lLog7.append(") intervalBeforeEventMs=");
                  lLog7.append(formatValue(lEventTime * 1000.0));
                  lLog7.append(" remainingAfterEventMs=");
                  lLog7.append(formatValue(lRemaining * 1000.0));
                  lLog7.append(" state=");
                  lLog7.append(describeState(lCushionBall.state));
                  SolverLog.log(lLog7.toString());
                } else {
                  StringBuilder lLogJaw = new StringBuilder();
                  lLogJaw.append("JAW_PRE");
                  lLogJaw.append(" ball=");
                  lLogJaw.append(lIndexA);
                  lLogJaw.append(":");
                  lLogJaw.append(lCushionBall.sourceIndex);
                  lLogJaw.append(" side=");
                  lLogJaw.append(lTarget);
                  lLogJaw.append(" normal=(");
                  lLogJaw.append(formatValue(lEv.inwardNormalX));
                  lLogJaw.append(",");
                  lLogJaw.append(formatValue(lEv.inwardNormalY));
                  lLogJaw.append(") point=(");
                  lLogJaw.append(formatValue(lCushionBall.x));
                  lLogJaw.append(",");
                  lLogJaw.append(formatValue(lCushionBall.y));
                  lLogJaw.append(") intervalBeforeEventMs=");
                  lLogJaw.append(formatValue(lEventTime * 1000.0));
                  lLogJaw.append(" remainingAfterEventMs=");
                  lLogJaw.append(formatValue(lRemaining * 1000.0));
                  lLogJaw.append(" state=");
                  lLogJaw.append(describeState(lCushionBall.state));
                  SolverLog.log(lLogJaw.toString());
                }
              }
              // Straight rails bounce by side; other contacts, which the logs call jaws, bounce
              // along the event's inward normal. The returned flag is only logged.
              boolean lBounced = isStraightRail ? lPhysics.applyCushionBounce(lCushionBall.state, lTarget) : lPhysics.applyImpulseAlong(lCushionBall.state, lEv.inwardNormalX, lEv.inwardNormalY);
              if (lDebugOn) {
                if (isStraightRail) {
                  StringBuilder lLog8 = new StringBuilder();
                  lLog8.append("CUSHION_POST");
                  lLog8.append(" ball=");
                  lLog8.append(lIndexA);
                  lLog8.append(":");
                  lLog8.append(lCushionBall.sourceIndex);
                  lLog8.append(" side=");
                  lLog8.append(lTarget);
                  lLog8.append(" bounceApplied=");
                  lLog8.append(lBounced);
                  lLog8.append(" state=");
                  lLog8.append(describeState(lCushionBall.state));
                  SolverLog.log(lLog8.toString());
                } else {
                  StringBuilder lLog9 = new StringBuilder();
                  lLog9.append("JAW_POST");
                  lLog9.append(" ball=");
                  lLog9.append(lIndexA);
                  lLog9.append(":");
                  lLog9.append(lCushionBall.sourceIndex);
                  lLog9.append(" side=");
                  lLog9.append(lTarget);
                  lLog9.append(" bounceApplied=");
                  lLog9.append(lBounced);
                  lLog9.append(" state=");
                  lLog9.append(describeState(lCushionBall.state));
                  SolverLog.log(lLog9.toString());
                }
              }
              // After the bounce the ball is set 1e-7 inside: along the inward normal for other
              // contacts, or 1e-7 inside the bound of the side hit for a straight rail.
              if (!lEv.straightGreenRail) {
                lCushionBall.x = lCushionBall.x + (lEv.inwardNormalX * 1.0E-7d);
                lCushionBall.y = lCushionBall.y + (lEv.inwardNormalY * 1.0E-7d);
              } else {
                EngineBallCenterBounds lBounds6 = pContext.boundsAt(lCushionBall.radiusEngine);
                if (lBounds6 != null) {
                  // push the ball just inside the rail it hit
                  if (sd != null) switch (sd) {
                    case LEFT -> lCushionBall.x = lBounds6.left + 1.0E-7d;
                    case RIGHT -> lCushionBall.x = lBounds6.right - 1.0E-7d;
                    case TOP -> lCushionBall.y = lBounds6.top + 1.0E-7d;
                    case BOTTOM -> lCushionBall.y = lBounds6.bottom - 1.0E-7d;
                  }
                }
              }
            } else if (lKind == EventKind.POCKET) {
              WorldBall lBall4 = lWorldBalls.get(lIndexA);
              SolverPocket lOutcome = lEv.pocket;
              // An event with no pocket is skipped, and it too does not count toward the 64.
              if (lOutcome == null) continue;
              SolverPoint lPocketPoint = pContext.toSolverPoint(lBall4.x, lBall4.y);
              // A pocketed cue closes its trace with POCKET if it is still open and keeps the
              // pocket for the result; an object ball records POCKET, its terminal pocket and a
              // finished trail. Either way the ball leaves play with all motion set to zero.
              if (lIndexA == 0) {
                if (lBoolRef.element) {
                  appendCueSegment(lRef, lAspect, arraySegment, lPocketPoint, PathSegmentType.POCKET, null);
                }
                lBoolRef.element = false;
                lCuePocket = lOutcome;
              } else {
                appendBallSegment(lAspect, lBall4, lPocketPoint, PathSegmentType.POCKET, null);
                lBall4.terminalPocket = lOutcome;
                lBall4.pathFinished = true;
              }
              lBall4.active = false;
              CueMotionState lCurrent = lBall4.state;
              lCurrent.velocityX = 0.0f;
              lCurrent.velocityY = 0.0f;
              lCurrent.spinX = 0.0f;
              lCurrent.spinY = 0.0f;
              lCurrent.spinZ = 0.0f;
            }
            lE++;
          }
          // Time left after 64 events is spent moving the balls in straight lines with no event
          // checks.
          if (lMetersStep > 1.0E-11d) {
            advanceBalls(lWorldBalls, lMetersStep);
          }
          // Each active moving ball gets one friction tick per step. A ball that stops during the
          // tick gets a STOP point: the cue only while its trace is open, an object ball only if
          // it has moved and its trail is still open.
          int lBallIndex = 0;
          for (WorldBall lBall9 : lWorldBalls) {
            int lNextBallIndex = lBallIndex + 1;
            if (lBall9.active) {
              CueMotionState lCue = lBall9.state;
              boolean lMask = isMoving(lCue);
              if (lMask) {
                String lBefore = lDebugOn ? describeState(lCue) : "";
                lPhysics.applyRollingFriction(lCue);
                if (lDebugOn) {
                  StringBuilder lLog10 = new StringBuilder();
                  lLog10.append("SOURCE_TICK_CLOTH");
                  lLog10.append(" ball=");
                  lLog10.append(lBallIndex);
                  lLog10.append(":");
                  lLog10.append(lBall9.sourceIndex);
                  lLog10.append(" dtMs=");
                  lLog10.append(formatValue(5.0d));
                  lLog10.append(" before=");
                  lLog10.append(lBefore);
                  lLog10.append(" after=");
                  lLog10.append(describeState(lCue));
                  SolverLog.log(lLog10.toString());
                }
                boolean lStillMoving = isMoving(lCue);
                if (lMask && !lStillMoving) {
                  SolverPoint lBallSub = pContext.toSolverPoint(lBall9.x, lBall9.y);
                  if (lBallIndex == 0) {
                    if (lBoolRef.element) {
                      appendCueSegment(lRef, lAspect, arraySegment, lBallSub, PathSegmentType.STOP, null);
                    }
                  } else if (lBall9.everMoved && !lBall9.pathFinished) {
                    appendBallSegment(lAspect, lBall9, lBallSub, PathSegmentType.STOP, null);
                  }
                }
              }
            }
            lBallIndex = lNextBallIndex;
          }
          // Any active ball that is still moving or spinning starts the next step; otherwise the
          // run finishes here.
          if (!lWorldBalls.isEmpty()) {
            for (WorldBall lStillActive : lWorldBalls) {
              if (lStillActive.active && isMoving(lStillActive.state)) {
                lS++;
                lFirstStep = lNextFirstStep;
                continue stepLoop;
              }
            }
          }
          // All balls are at rest: the cue trace, if open, ends with STOP at the cue's position,
          // and finishTrails gets false because object balls already got STOP points when they
          // stopped.
          if (lBoolRef.element) {
            appendCueSegment(lRef, lAspect, arraySegment, pContext.toSolverPoint(lWorldBall0.x, lWorldBall0.y), PathSegmentType.STOP, null);
            lBoolRef.element = false;
          }
          List outPaths = finishTrails(lWorldBalls, pContext, lAspect, false);
          return new CuePostContactResult(arraySegment, lCuePocket, pCushionCount, outPaths);
        } else {
          // The 8000-step limit was reached with balls still moving: the cue trace ends with STOP
          // where the cue is, and finishTrails gets true so the open object-ball trails are closed
          // the same way.
          if (lBoolRef.element) {
            appendCueSegment(lRef, lAspect, arraySegment, pContext.toSolverPoint(lWorldBall0.x, lWorldBall0.y), PathSegmentType.STOP, null);
          }
          List outPathsStop = finishTrails(lWorldBalls, pContext, lAspect, true);
          return new CuePostContactResult(arraySegment, lCuePocket, pCushionCount, outPathsStop);
        }
      }
    } else {
      // No target ball could be chosen, so no simulation runs.
      return new CuePostContactResult(pCushionCount);
    }
  }
}
