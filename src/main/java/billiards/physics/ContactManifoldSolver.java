/*
 * Finds where a cue ball moving along an aim direction first touches an object ball, and returns
 * that contact geometry as a FirstContactSolution or null. A launch branch runs when exactly one
 * observed launch is given and its target matches a single ball: it takes the contact normal from
 * the launch and projects the ghost position onto the aim line. If that branch rejects its inputs,
 * or launches has any other size, a search over all balls picks the nearest one the cue would
 * strike. Each computed point and vector has its x divided by aspectRatio again before it is
 * returned. Diagnostics reach SolverLog only while it reports itself enabled.
 */
package billiards.physics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import kotlin.ranges.RangesKt;

/**
 * Holds no fields; every member is static.
 */
public final class ContactManifoldSolver {
    /**
     * Uses Locale.US so log lines always use a period as the decimal separator, with eight
     * fractional digits; for example, 0.5f gives 0.50000000.
     */
    public static String formatFloat(float value) {
        return String.format(Locale.US, "%.8f", value);
    }

    /**
     * False for NaN, both infinities, zero (including negative zero) and negatives; used below to
     * accept travel distances.
     */
    public static final boolean isFinitePositive(float value) {
        return Float.isFinite(value) && value > 0.0f;
    }

    // Horizontal coordinates are multiplied by the aspect ratio so that distances are measured isotropically.
    // 0.05985f is the ball diameter and 0.029925f its radius in those units.
    public static final FirstContactSolution findContactManifold(float aspectRatio, SolverPoint cueCenter, SolverPoint aimDirection, ArrayList<SolverBall> balls, SolverPoint nativeGhost, float nativeGhostConfidence, List<ObservedObjectLaunch> launches) {
        if (!(aspectRatio <= 0.5f) && !balls.isEmpty()) {
            float originX = cueCenter.x * aspectRatio;
            float aimX = aimDirection.x * aspectRatio;
            float aimY = aimDirection.y;
            float aimLength = (float) Math.hypot(aimX, aimY);
            // A near-zero aim vector has no direction to normalise, so the whole call yields null.
            if (!(aimLength < 1e-05f)) {
                float unitX = aimX / aimLength;
                float unitY = aimY / aimLength;
                int launchCount = launches.size();
                float originY = cueCenter.y;
                // Any failed check inside this branch falls through to the nearest-ball search
                // below rather than returning null.
                if (launchCount == 1) {
                    // A single observed launch fixes the contact normal along the launch axis.
                    ObservedObjectLaunch launch = launches.get(0);
                    if (launch.targetIdentity.isValid()) {
                        float launchConfidence = launch.confidence;
                        if (!Float.isInfinite(launchConfidence) && !Float.isNaN(launchConfidence) && !(launchConfidence <= 0.0f)) {
                            // The target must match exactly one ball.
                            int ballCount = balls.size();
                            SolverBall target = null;
                            boolean found = false;
                            for (int i = 0; i < ballCount; i++) {
                                SolverBall ball = balls.get(i);
                                if (ball.identity.equals(launch.targetIdentity)) {
                                    // A second ball with the same identity clears the match and
                                    // stops the loop, so with identities A, B, A the launch branch
                                    // is skipped.
                                    if (found) {
                                        target = null;
                                        break;
                                    }
                                    target = ball;
                                    found = true;
                                }
                            }
                            if (target != null) {
                                SolverPoint launchDirection = launch.direction;
                                float launchX = launchDirection.x * aspectRatio;
                                float launchY = launchDirection.y;
                                float launchLength = (float) Math.hypot(launchX, launchY);
                                // The launch direction, scaled like the aim, becomes the unit
                                // contact normal pointing from the ghost toward the target.
                                if (!Float.isInfinite(launchLength) && !Float.isNaN(launchLength) && !(launchLength <= 1e-05f)) {
                                    float normalX = launchX / launchLength;
                                    float normalY = launchY / launchLength;
                                    // Cosine between the incoming unit vector and the normal; the
                                    // check below requires the launch to point forward along the
                                    // aim by more than 1e-5.
                                    float closingDot = unitY * normalY + unitX * normalX;
                                    SolverBallIdentity targetIdentity = target.identity;
                                    int targetSource = targetIdentity.sourceIndex;
                                    // A perpendicular or backward launch is logged here and left
                                    // to the nearest-ball search.
                                    if (Float.isInfinite(closingDot) || Float.isNaN(closingDot) || closingDot <= 1e-05f) {
                                        if (SolverLog.isEnabled()) {
                                            SolverLog.log("CONNECTED_NATIVE_AXIS_REJECT reason=NON_CLOSING_NORMAL targetSource=" + targetSource + " closingDot=" + formatFloat(closingDot) + " incoming=(" + formatFloat(unitX) + "," + formatFloat(unitY) + ") normal=(" + formatFloat(normalX) + "," + formatFloat(normalY) + ")");
                                        }
                                    } else if (!Float.isInfinite(0.05985f) && !Float.isNaN(0.05985f)) {
                                        SolverPoint targetCenter = launch.targetCenter;
                                        float targetX = targetCenter.x * aspectRatio;
                                        SolverPoint axisPoint = launch.axisPoint;
                                        float axisX = axisPoint.x * aspectRatio;
                                        if (!Float.isInfinite(targetX) && !Float.isNaN(targetX)) {
                                            float targetY = targetCenter.y;
                                            if (!Float.isInfinite(targetY) && !Float.isNaN(targetY) && !Float.isInfinite(axisX) && !Float.isNaN(axisX)) {
                                                float axisY = axisPoint.y;
                                                if (!Float.isInfinite(axisY) && !Float.isNaN(axisY)) {
                                                    float offsetX = normalX * 0.05985f;
                                                    float offsetY = normalY * 0.05985f;
                                                    // Projects the point one diameter behind the target
                                                    // along the normal onto the aim line. Example in
                                                    // scaled units: origin (0,0), unit (0,1), target
                                                    // (0.01,0.5) and normal (0,1) give offset
                                                    // (0,0.05985) and travel 0.44015, so the ghost sits
                                                    // at (0,0.44015).
                                                    float travel = (targetY - offsetY - originY) * unitY + (targetX - offsetX - originX) * unitX;
                                                    if (isFinitePositive(travel)) {
                                                        float ghostX = unitX * travel + originX;
                                                        float ghostY = unitY * travel + originY;
                                                        // The projected target lies exactly one diameter
                                                        // from the ghost along the normal. In the example
                                                        // above it is (0,0.5), which is 0.01 from the
                                                        // observed centre; that gap is what centreResidual
                                                        // logs.
                                                        float projectedX = ghostX + offsetX;
                                                        float projectedY = ghostY + offsetY;
                                                        SolverPoint ghost = new SolverPoint(ghostX / aspectRatio, ghostY);
                                                        SolverPoint projectedTarget = new SolverPoint(projectedX / aspectRatio, projectedY);
                                                        // The contact point sits one radius from the ghost
                                                        // along the normal, midway between the two centres.
                                                        SolverPoint contactPoint = new SolverPoint((normalX * 0.029925f + ghostX) / aspectRatio, normalY * 0.029925f + ghostY);
                                                        // Dividing x by aspectRatio returns to input
                                                        // coordinates, so these vectors have unit length
                                                        // only when aspectRatio is 1.
                                                        SolverPoint incoming = new SolverPoint(unitX / aspectRatio, unitY);
                                                        SolverPoint normal = new SolverPoint(normalX / aspectRatio, normalY);
                                                        if (SolverLog.isEnabled()) {
                                                            double centreResidual = Math.hypot(projectedX - targetX, projectedY - targetY);
                                                            // Perpendicular distance of the target centre from
                                                            // the line through axisPoint along the normal; it is
                                                            // only logged and never gates the result.
                                                            float axisResidual = Math.abs((targetX - axisX) * normalY - (targetY - axisY) * normalX);
                                                            SolverLog.log("CONTACT_MANIFOLD source=CONNECTED_NATIVE_AXIS targetSource=" + targetSource + " centreResidual=" + formatFloat((float) centreResidual) + " axisEvidenceResidual=" + formatFloat(axisResidual) + " travelY=" + formatFloat(travel) + " normal=(" + formatFloat(normalX) + "," + formatFloat(normalY) + ") manifoldSource=CONSTRAINED_TARGET_PROJECTION axisPoint=(" + formatFloat(axisX) + "," + formatFloat(axisY) + ")");
                                                        }
                                                        // Confidence was already checked to be positive, so
                                                        // clamping only caps values above 1.
                                                        float clampedLaunchConfidence = RangesKt.coerceIn(launchConfidence, 0.0f, 1.0f);
                                                        float targetConfidence = target.confidence;
                                                        // Compared with the analytical return below, the
                                                        // ghost fills the slot that gets cueCenter there and
                                                        // projectedTarget the slot that gets the ball
                                                        // centre. The launch confidence takes the cutFactor
                                                        // slot, 1.0 the geometry-confidence slot, and the
                                                        // last flag is true instead of false.
                                                        return new FirstContactSolution(ghost, projectedTarget, ghost, contactPoint, incoming, normal, 0.029925f, targetConfidence, clampedLaunchConfidence, travel, false, 0.0f, targetIdentity, 1.0f, true);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (launches.size() > 1 && SolverLog.isEnabled()) {
                    // Two or more launches give no constrained solution, and execution still
                    // continues into the nearest-ball search; an empty list logs nothing.
                    SolverLog.log("CONNECTED_NATIVE_STROKE_AMBIGUOUS count=" + launches.size() + " action=FAIL_CLOSED");
                }
                // Nearest ball whose centre passes within one diameter of the aim line.
                float bestTravel = Float.POSITIVE_INFINITY;
                SolverBall best = null;
                float bestOffset = 0.0f;
                for (SolverBall ball : balls) {
                    // Balls with zero or negative confidence are never candidates.
                    if (!(ball.confidence <= 0.0f)) {
                        SolverPoint center = ball.center;
                        float dx = center.x * aspectRatio - originX;
                        float dy = center.y - originY;
                        float along = dy * unitY + dx * unitX;
                        // Centres behind the cue, or less than a tenth of a diameter (0.005985)
                        // ahead of it, are ignored.
                        if (!(along <= 0.005985f)) {
                            // Squared perpendicular distance from the centre to the aim line; the
                            // max with zero absorbs rounding that could make it slightly negative.
                            float offsetSquared = Math.max(0.0f, dy * dy + dx * dx - along * along);
                            // 0.0035820224 is the diameter squared, so only centres within one
                            // diameter of the line can be struck.
                            if (!(offsetSquared > 0.0035820224f)) {
                                // Distance along the aim at which the cue centre is exactly one
                                // diameter from this ball. Example: along 0.5 and offset 0.03 give
                                // sqrt(0.0035820224 - 0.0009) ≈ 0.05179, so travel ≈ 0.44821.
                                float travel = along - (float) Math.sqrt(Math.max(0.0f, 0.0035820224f - offsetSquared));
                                if (isFinitePositive(travel) && travel < bestTravel) {
                                    bestOffset = (float) Math.sqrt(offsetSquared);
                                    best = ball;
                                    bestTravel = travel;
                                }
                            }
                        }
                    }
                }
                if (best != null) {
                    // Ghost position, meaning the cue centre at first contact, still in scaled
                    // coordinates.
                    float ghostX = unitX * bestTravel + originX;
                    float ghostY = unitY * bestTravel + originY;
                    SolverPoint targetCenter = best.center;
                    float targetY = targetCenter.y;
                    float targetRawX = targetCenter.x;
                    // Score how well the natively detected ghost ball agrees with the analytical contact.
                    float nativeGhostScore = 0.0f;
                    if (nativeGhost != null) {
                        float hintRawX = nativeGhost.x;
                        if (!Float.isInfinite(hintRawX) && !Float.isNaN(hintRawX)) {
                            float hintY = nativeGhost.y;
                            if (!Float.isInfinite(hintY) && !Float.isNaN(hintY) && !Float.isInfinite(nativeGhostConfidence)
                                    && !Float.isNaN(nativeGhostConfidence) && !(nativeGhostConfidence <= 0.0f)) {
                                float hintX = hintRawX * aspectRatio;
                                // Distance of the hint's projection along the aim line; a hint at
                                // or behind the cue origin contributes no evidence.
                                float hintTravel = (hintY - originY) * unitY + (hintX - originX) * unitX;
                                if (isFinitePositive(hintTravel)) {
                                    float projectedX = unitX * hintTravel + originX;
                                    float projectedY = hintTravel * unitY + originY;
                                    float lateral = (float) Math.hypot(hintX - projectedX, hintY - projectedY);
                                    // 0.020349 is 0.34 diameters; a hint farther than that from
                                    // the aim line scores zero.
                                    if (!Float.isInfinite(lateral) && !Float.isNaN(lateral) && !(lateral > 0.020349f)) {
                                        float targetX = targetRawX * aspectRatio;
                                        if (!Float.isInfinite(0.05985f) && !Float.isNaN(0.05985f)) {
                                            float toTargetX = targetX - projectedX;
                                            float toTargetY = targetY - projectedY;
                                            float toTargetLength = (float) Math.hypot(toTargetX, toTargetY);
                                            if (!Float.isInfinite(toTargetLength) && !Float.isNaN(toTargetLength) && !(toTargetLength <= 1e-05f)) {
                                                float distanceError = Math.abs(toTargetLength - 0.05985f) / 0.05985f;
                                                // Accepts a projected hint only if its distance to
                                                // the target centre is within 28% of one diameter.
                                                // It also must not lie more than 0.0047880 (0.08
                                                // diameters) past the target along the aim.
                                                if (!(distanceError > 0.28f) && !(toTargetY * unitY + toTargetX * unitX < -0.0047879997f)) {
                                                    float distanceScore = RangesKt.coerceIn(1.0f - distanceError / 0.28f, 0.0f, 1.0f);
                                                    // Any accepted hint earns a 0.65 base, plus up to
                                                    // 0.2 for distance fit and 0.15 for lateral fit, all
                                                    // scaled by confidence. Example: lateral 0.010 gives
                                                    // about 0.509 and distance error 0.14 gives 0.5, so
                                                    // 0.076 + 0.1 + 0.65 ≈ 0.826, and times confidence
                                                    // 0.8 ≈ 0.661.
                                                    nativeGhostScore = RangesKt.coerceIn((RangesKt.coerceIn(1.0f - lateral / 0.020349f, 0.0f, 1.0f)
                                                            * 0.15f + (distanceScore * 0.2f + 0.65f)) * RangesKt.coerceIn(nativeGhostConfidence, 0.0f, 1.0f),
                                                            0.0f, 1.0f);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Evidence is reported only for a positive score, so a rejected test or zero
                    // confidence leaves it false.
                    boolean hasNativeGhostEvidence = nativeGhostScore > 0.0f;
                    // Normal from the ghost toward the chosen ball centre; because of how travel
                    // was computed, its length is about one diameter.
                    float normalDx = targetRawX * aspectRatio - ghostX;
                    float normalDy = targetY - ghostY;
                    float normalLength = (float) Math.hypot(normalDx, normalDy);
                    SolverBallIdentity identity = best.identity;
                    float centerGeometryConfidence = best.centerGeometryConfidence;
                    // 0.044887498 is three quarters of a diameter; a shorter normal makes the
                    // method return null, with no other fallback.
                    if (!(normalLength < 0.044887498f)) {
                        float normalX = normalDx / normalLength;
                        float normalY = normalDy / normalLength;
                        SolverPoint incoming = new SolverPoint(unitX / aspectRatio, unitY);
                        SolverPoint normal = new SolverPoint(normalX / aspectRatio, normalY);
                        float offsetRatio = RangesKt.coerceIn(bestOffset / 0.05985f, 0.0f, 1.0f);
                        // Thinner hits lower the factor: offset 0 gives 1.0, half a diameter gives
                        // 1 - 0.34 * 0.25 = 0.915, and a full diameter gives 0.66.
                        float cutFactor = RangesKt.coerceIn(1.0f - offsetRatio * offsetRatio * 0.34f, 0.62f, 1.0f);
                        SolverPoint ghost = new SolverPoint(ghostX / aspectRatio, ghostY);
                        SolverPoint contactPoint = new SolverPoint((normalX * 0.029925f + ghostX) / aspectRatio, normalY * 0.029925f + ghostY);
                        float clampedConfidence = RangesKt.coerceIn(best.confidence, 0.0f, 1.0f);
                        float clampedGeometryConfidence = RangesKt.coerceIn(centerGeometryConfidence, 0.0f, 1.0f);
                        // Unlike the launch branch, this passes the cue and target centres on
                        // exactly as received.
                        FirstContactSolution solution = new FirstContactSolution(cueCenter, targetCenter, ghost, contactPoint, incoming, normal, 0.029925f, clampedConfidence, cutFactor, bestTravel, hasNativeGhostEvidence, nativeGhostScore, identity, clampedGeometryConfidence, false);
                        if (SolverLog.isEnabled()) {
                            SolverLog.log("CONTACT_MANIFOLD source=ANALYTICAL_PHYSICAL targetSource=" + identity.sourceIndex + " travelY=" + formatFloat(bestTravel) + " ghost=(" + formatFloat(ghostX) + "," + formatFloat(ghostY) + ") centerGeometryConfidence=" + formatFloat(centerGeometryConfidence) + " nativeGhostEvidence=" + hasNativeGhostEvidence);
                        }
                        return solution;
                    }
                }
            }
        }
        // Reached on any rejected precondition, or when no candidate ball survives the search.
        return null;
    }
}
