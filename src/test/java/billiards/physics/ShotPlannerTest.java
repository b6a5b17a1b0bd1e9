/*
 * Drives ShotPlanner.planShot with aspect 2, where a solver x becomes a table x by doubling and y
 * stays as it is, as the angle and pocket checks below do by hand. plan turns each row of balls
 * into a SolverBall whose identity carries its index and passes fixed collision and control
 * inputs, with null, zero, empty or false for the remaining arguments. The tests cover a cut shot,
 * a bank with and without pockets, a pocket drop, zero power, rejected aspects and the effect of
 * spin.
 */
package billiards.physics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Shots on a 2:1 table (solver coordinates, height 1, ball radius 0.029925) through ShotPlanner.planShot. */
public class ShotPlannerTest {
    /**
     * One object ball 0.02 below the cue ball's line at y = 0.5, so the contact is a thin cut.
     */
    private static final float[][] TARGET = {{0.5f, 0.52f}};
    /**
     * A ball touches a cushion when its centre is one radius from the edge, so expected rail
     * contacts sit at this distance.
     */
    private static final float RAIL = 0.029925f;

    /** Four corner pockets and the middles of the long rails. */
    private static ArrayList<SolverPocket> sixPockets() {
        ArrayList<SolverPocket> pockets = new ArrayList<>();
        for (float[] c : new float[][]{{0, 0}, {0.5f, 0}, {1, 0}, {0, 1}, {0.5f, 1}, {1, 1}}) {
            // Each pocket has radius 0.06, and its second point sits at the same place as its
            // centre.
            pockets.add(new SolverPocket(new SolverPoint(c[0], c[1]), 0.06f, new SolverPoint(c[0], c[1])));
        }
        return pockets;
    }

    /**
     * aimX and aimY are a direction in solver units, not a target point. The cue ball in the cut
     * moves along y = 0.5 when aimed at (1, 0).
     */
    private static CuePathSolution plan(float aspect, float x, float y, float aimX, float aimY, float[][] balls, ArrayList<SolverPocket> pockets, float power, ShotSpin spin) {
        ArrayList<SolverBall> objectBalls = new ArrayList<>();
        for (int i = 0; i < balls.length; i++) {
            objectBalls.add(new SolverBall(new SolverPoint(balls[i][0], balls[i][1]), 1f, new SolverBallIdentity(1, 1, 0, i), 1f));
        }
        return new ShotPlanner().planShot(aspect, new SolverPoint(x, y), new SolverPoint(aimX, aimY), objectBalls, pockets,
                new PhysicsCollisionFrame(aspect), new ShotControlInput(power, spin, new CuePhysicsProfile(1f, 1f)),
                null, 0f, new ArrayList<>(), false, null, 0f);
    }

    private static CuePathSolution cut(ShotSpin spin) {
        // Cue ball at (0.25, 0.5), shot along +x at power 0.6 toward TARGET.
        return plan(2f, 0.25f, 0.5f, 1f, 0f, TARGET, sixPockets(), 0.6f, spin);
    }

    private static CuePathSegment segment(List<?> segments, int index) {
        return (CuePathSegment) segments.get(index);
    }

    @Test
    public void predictsCutShot() {
        CuePathSolution shot = cut(ShotSpin.ZERO);
        // The ghost ball sits on the aim line, one diameter from the target centre.
        SolverPoint ghost = shot.firstContact.ghostCenter;
        // Worked example: the diameter is 0.05985 and the target lies 0.02 off the line, so the
        // ghost is sqrt(0.05985² − 0.02²) ≈ 0.05641 before the target's table x of 1.0. That gives
        // 0.94359 on the table, or about 0.47180 in solver x.
        assertEquals((1.0 - Math.sqrt(0.05985 * 0.05985 - 0.02 * 0.02)) / 2.0, ghost.x, 1e-5);
        assertEquals(0.5f, ghost.y, 1e-6f);
        assertEquals(new SolverPoint(0.5f, 0.52f), shot.firstContact.targetCenter);
        CuePathSegment approach = segment(shot.segments, 0);
        assertEquals(PathSegmentType.BALL, approach.event);
        assertEquals(new SolverPoint(0.25f, 0.5f), approach.start);
        assertEquals(ghost, approach.end);
        // The cue ball leaves away from the object ball and, rolling, bends forward into the top rail.
        CuePathSegment after = segment(shot.segments, 1);
        assertEquals(PathSegmentType.CUSHION, after.event);
        assertEquals(CushionSide.TOP, after.cushionSide);
        // The first cushion contact is at the top rail, one radius from the edge.
        assertEquals(RAIL, after.end.y, 1e-5f);
        assertTrue(after.end.x > ghost.x);
        assertEquals(PathSegmentType.STOP, segment(shot.segments, shot.segments.size() - 1).event);
        assertEquals(1, shot.cushionCount);
        // The object ball leaves along the line of centres, ghost to target, into the right rail.
        assertEquals(1, shot.objectBallPaths.size());
        ObjectBallPath object = shot.objectBallPaths.get(0);
        assertEquals(0, object.ballIndex);
        // The object ball's path starts from the target centre, not from the ghost.
        assertEquals(new SolverPoint(0.5f, 0.52f), segment(object.segments, 0).start);
        CuePathSegment firstRail = segment(object.segments, 1);
        assertEquals(CushionSide.RIGHT, firstRail.cushionSide);
        // Both angles use table units, with x doubled. The object ball's first leg must follow the
        // ghost-to-target direction within 1e-3 rad.
        double lineOfCentres = Math.atan2(0.52 - ghost.y, (0.5 - ghost.x) * 2.0);
        assertEquals(lineOfCentres, Math.atan2(firstRail.end.y - 0.52, (firstRail.end.x - 0.5) * 2.0), 1e-3);
    }

    @Test
    public void banksOffBottomRailWithOrWithoutPocketModel() {
        // The straight leg to the bottom rail passes no pocket, so adding or removing pockets must
        // not change it.
        for (ArrayList<SolverPocket> pockets : List.of(sixPockets(), new ArrayList<SolverPocket>())) {
            CuePathSolution shot = plan(2f, 0.3f, 0.5f, 1f, 1f, new float[0][], pockets, 0.3f, ShotSpin.ZERO);
            CuePathSegment bank = segment(shot.segments, 0);
            assertEquals(PathSegmentType.CUSHION, bank.event);
            assertEquals(CushionSide.BOTTOM, bank.cushionSide);
            // Aimed at (1, 1) in solver units, that is (2, 1) on the table: 0.470075 down, 0.94015 across.
            assertEquals(1f - RAIL, bank.end.y, 1e-5f);
            assertEquals(0.3f + 0.470075f, bank.end.x, 1e-4f);
            CuePathSegment rebound = segment(shot.segments, 1);
            // After the bank the ball heads back up and keeps moving right.
            assertTrue(rebound.end.y < bank.end.y && rebound.end.x > bank.end.x);
        }
    }

    @Test
    public void dropsIntoCornerPocket() {
        ArrayList<SolverPocket> pockets = sixPockets();
        // From (0.25, 0.25) along (−1, −1), the ball runs straight into the corner pocket at the
        // origin, pockets.get(0).
        CuePathSolution shot = plan(2f, 0.25f, 0.25f, -1f, -1f, new float[0][], pockets, 0.6f, ShotSpin.ZERO);
        assertSame(pockets.get(0), shot.pocket);
        // A single POCKET segment: no cushion before the drop.
        assertEquals(1, shot.segments.size());
        CuePathSegment drop = segment(shot.segments, 0);
        assertEquals(PathSegmentType.POCKET, drop.event);
        // It drops where its centre reaches the pocket's radius.
        assertEquals(0.06, Math.hypot(drop.end.x * 2.0, drop.end.y), 1e-4);
        assertEquals(0, shot.cushionCount);
    }

    @Test
    public void zeroPowerStopsWhereTheCueBallIs() {
        // With power 0 the shot is a single STOP segment whose start and end are equal, and no
        // ball is reached.
        CuePathSolution shot = plan(2f, 0.25f, 0.5f, 1f, 0f, TARGET, sixPockets(), 0f, ShotSpin.ZERO);
        assertEquals(1, shot.segments.size());
        CuePathSegment stop = segment(shot.segments, 0);
        assertEquals(PathSegmentType.STOP, stop.event);
        assertEquals(stop.start, stop.end);
        assertNull(shot.firstContact);
        assertTrue(shot.objectBallPaths.isEmpty());
    }

    @Test
    public void tableAspectAtMostHalfGivesNoSolution() {
        // Aspects of 0.5 and below give null, while the 2:1 table above gives a solution.
        assertNull(plan(0.5f, 0.25f, 0.5f, 1f, 0f, TARGET, sixPockets(), 0.6f, ShotSpin.ZERO));
        assertNull(plan(0.3f, 0.25f, 0.5f, 1f, 0f, TARGET, sixPockets(), 0.6f, ShotSpin.ZERO));
    }

    @Test
    public void spinChangesOnlyThePathAfterContact() {
        CuePathSolution plain = cut(ShotSpin.ZERO);
        CuePathSolution follow = cut(new ShotSpin(0f, 1f));
        CuePathSolution draw = cut(new ShotSpin(0f, -1f));
        CuePathSolution side = cut(new ShotSpin(1f, 0f));
        for (CuePathSolution shot : List.of(follow, draw, side)) {
            // Spin must not move the contact point.
            assertEquals(plain.firstContact.ghostCenter, shot.firstContact.ghostCenter);
        }
        // Follow carries the cue ball on toward the object ball's side, draw pulls it back.
        float plainRail = segment(plain.segments, 1).end.x;
        // Follow and draw each shift the cue ball's first rail contact by more than 0.05 in solver
        // x, in opposite directions.
        assertTrue(segment(follow.segments, 1).end.x > plainRail + 0.05f);
        assertTrue(segment(draw.segments, 1).end.x < plainRail - 0.05f);
        // Side spin leaves the way to the first rail alone and turns the ball off it.
        assertEquals(segment(plain.segments, 1).end, segment(side.segments, 1).end);
        // The leg after the first rail must differ with side spin.
        assertNotEquals(segment(plain.segments, 2).end, segment(side.segments, 2).end);
    }
}
