/*
 * Follows one ball from frame to frame. seed or seedAnchor sets a starting center, radius and
 * capture time, and setDirection may supply a heading. Each update call filters the frame's
 * candidates, predicts a position from the last center and velocity, and then either locks onto a
 * candidate or reports LOST or AMBIGUOUS. All mutable state lives in the instance fields, and
 * every public method except buildObservation is synchronized on the instance. Seeding works only
 * from UNSEEDED, and in this class only reset() returns there, so a LOST or AMBIGUOUS tracker
 * keeps coasting until it is reset and seeded again.
 */
package overlay.view;

import android.graphics.PointF;

import app.benchmark.OrderComparator;
import app.detect.ActualCuePixelCandidate;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Tracker {
    // Fields start as reset() leaves them, so a new Tracker can be seeded.
    public TrackState state = TrackState.UNSEEDED;
    /**
     * -1 until a seed succeeds and again after reset(). Every Observation copies it.
     */
    public int sourceIndex = -1;
    public long sceneFrameId;
    public long sceneOverlayGeneration = -1L;
    /**
     * Capture time of the seed in ms. A value of 0 makes update report an authority age of -1.
     */
    public long authorityCapturedAtMs;
    /**
     * Seed radius. update falls back to the first candidate's radius when this is not above 2.
     */
    public float radius;
    /**
     * Frame id and time of the last accepted position. Until the first lock, they hold the seed's
     * capture frame and time.
     */
    public long lastFrameId;
    public long lastTimestampMs;
    public PointF lastCenter;
    /**
     * Pixels per second, measured between consecutive locks. It is zeroed by seeding, by
     * buildObservation and by a lock with no positive elapsed time.
     */
    public float velocityX;
    public float velocityY;
    /**
     * Locks since the last seed. An Observation is eligible once this reaches 2.
     */
    public int lockCount;
    /**
     * Incremented by each successful seed and left alone by reset(), so observations from
     * different seedings carry different ids.
     */
    public long continuityId;
    /**
     * Unit heading from setDirection. (0,0) disables the directional search in update.
     */
    public float directionX;
    public float directionY;

    /**
     * LOST and AMBIGUOUS count as not tracking, even though update still reports a center for
     * them.
     */
    public final synchronized boolean isTracking() {
        TrackState current = this.state;
        return current == TrackState.SEEDED || current == TrackState.LOCKED;
    }

    /**
     * Builds a failed result: it clears velocity, stores the given state and copies predicted,
     * with a null candidate and eligible false. update calls it while holding the instance lock;
     * this method does not take the lock itself.
     */
    public final Observation buildObservation(TrackState state, int candidateCount, PointF predicted, float positionErrorPx, long authorityAgeMs) {
        velocityX = 0.0F;
        velocityY = 0.0F;
        this.state = state;
        PointF predictedCopy = new PointF(predicted.x, predicted.y);
        return new Observation(null, state, sourceIndex, sceneFrameId, sceneOverlayGeneration, authorityAgeMs, candidateCount, positionErrorPx, predictedCopy, continuityId, false);
    }

    /**
     * Every element must be an ActualCuePixelCandidate, or the cast throws. With no last center, or in
     * UNSEEDED, the result is UNSEEDED with a null prediction.
     */
    public final synchronized Observation update(long frameId, long timestampMs, List list) {
        // Keep only candidates with finite values and a usable radius.
        ArrayList candidates = new ArrayList<>();
        // A candidate whose radius is exactly 2.0 is dropped and one at 2.1 is kept. Confidence is
        // only checked for being finite and is never compared to a threshold.
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            ActualCuePixelCandidate candidate = (ActualCuePixelCandidate) next;
            float x = candidate.center.x;
            if (!Float.isInfinite(x) && !Float.isNaN(x)) {
                float y = candidate.center.y;
                if (!Float.isInfinite(y) && !Float.isNaN(y)) {
                    float candidateRadius = candidate.radius;
                    if (!Float.isInfinite(candidateRadius) && !Float.isNaN(candidateRadius) && candidate.radius > 2.0F) {
                        float score = candidate.confidence;
                        if (!Float.isInfinite(score) && !Float.isNaN(score)) {
                            candidates.add(next);
                        }
                    }
                }
            }
        }
        long capturedAt = this.authorityCapturedAtMs;
        long authorityAgeMs;
        // Example: capture at 1000 and timestamp 1250 gives 250. Timestamp 900 gives 0 after
        // clamping. A zero on either side gives -1.
        if (capturedAt > 0L && timestampMs > 0L) {
            authorityAgeMs = timestampMs - capturedAt;
            if (authorityAgeMs < 0L) {
                authorityAgeMs = 0L;
            }
        } else {
            authorityAgeMs = -1L;
        }
        PointF last = lastCenter;
        if (last != null) {
            TrackState current = this.state;
            if (current != TrackState.UNSEEDED) {
                // SEEDED and LOCKED predict and match here. LOST and AMBIGUOUS fall through to
                // coasting below.
                if (current != TrackState.LOST && current != TrackState.AMBIGUOUS) {
                    long previousTimestampMs = lastTimestampMs;
                    // Elapsed time never goes negative. A timestamp at or before the last one
                    // gives dtSec 0, so the prediction equals the last center. Example: last
                    // (100,200) and velocity (50,0) px/s, 200 ms later, predicts (110,200).
                    double dtSec = (timestampMs > previousTimestampMs ? timestampMs - previousTimestampMs : 0L) / 1000.0;
                    float predictedX = last.x + (float) (velocityX * dtSec);
                    float predictedY = last.y + (float) (velocityY * dtSec);
                    PointF predicted = new PointF(predictedX, predictedY);
                    float seededRadius = this.radius;
                    Float radiusValue = seededRadius;
                    // Written as !(r > 2) so that a NaN radius also takes the fallback.
                    if (!(seededRadius > 2.0F)) {
                        radiusValue = null;
                    }
                    // Fall back to the first candidate's radius when no usable seeded radius exists.
                    float gateRadius;
                    if (radiusValue == null) {
                        ActualCuePixelCandidate first = (ActualCuePixelCandidate) CollectionsKt.firstOrNull(candidates);
                        if (first != null) {
                            radiusValue = first.radius;
                        } else {
                            radiusValue = null;
                        }
                        // No seeded radius and no candidates gives 0. The empty candidate list
                        // then returns LOST before this radius is used.
                        if (radiusValue == null) {
                            gateRadius = 0.0F;
                        } else {
                            gateRadius = radiusValue;
                        }
                    } else {
                        gateRadius = radiusValue;
                    }
                    double travel = Math.hypot(velocityX, velocityY) * dtSec;
                    float doubleRadius = gateRadius * 2.0F;
                    // The search gate grows with the ball size and the predicted travel.
                    float gate = Math.max(3.0F * gateRadius, (float) travel * 2.0F + doubleRadius);
                    int capacity = CollectionsKt.collectionSizeOrDefault(candidates, 10);
                    ArrayList distances = new ArrayList<>(capacity);
                    int size = candidates.size();
                    int index = 0;
                    while (index < size) {
                        Object element = candidates.get(index);
                        index++;
                        ActualCuePixelCandidate candidate = (ActualCuePixelCandidate) element;
                        PointF center = candidate.center;
                        Float distance = (float) Math.hypot(center.x - predicted.x, center.y - predicted.y);
                        distances.add(new Pair(candidate, distance));
                    }
                    // Each pair holds a candidate and its distance from the predicted center.
                    // After this sort, the code treats the first element as the best match and the
                    // second as the runner-up.
                    List sorted = CollectionsKt.sortedWith(distances, new OrderComparator(1));
                    if (sorted.isEmpty()) {
                        // No usable candidate gives LOST with a zero count and no error distance.
                        return buildObservation(TrackState.LOST, 0, predicted, -1.0F, authorityAgeMs);
                    }
                    List ranked;
                    boolean directional;
                    // The directional search runs only when even the first-ranked candidate is
                    // outside the gate, the expected travel is at most one radius, and
                    // setDirection has stored a heading.
                    if (((Number) ((Pair) CollectionsKt.first(sorted)).getSecond()).floatValue() > gate && travel <= gateRadius
                            && (this.directionX != 0.0F || this.directionY != 0.0F)) {
                        // Nothing inside the gate: consider candidates ahead of the last center along the known direction.
                        ArrayList alongDirection = new ArrayList<>();
                        int candidateCount = candidates.size();
                        int position = 0;
                        while (position < candidateCount) {
                            Object element = candidates.get(position);
                            position++;
                            ActualCuePixelCandidate candidate = (ActualCuePixelCandidate) element;
                            PointF center = candidate.center;
                            float dx = center.x - last.x;
                            float dy = center.y - last.y;
                            float dirX = this.directionX;
                            float dirY = this.directionY;
                            // Perpendicular distance from the heading line, because the stored
                            // direction is a unit vector.
                            float lateral = Math.abs(dirY * dx - dirX * dy);
                            Pair entry;
                            // Keeps candidates no more than one radius behind the last center
                            // along the heading and within two radii of the line. Example with
                            // heading (1,0), last (100,100) and radius 10: (160,105) is kept at
                            // about 60.2. (85,100) is 15 behind and dropped. (130,125) is 25 off
                            // the line and dropped.
                            if (!(dy * dirY + dx * dirX < -gateRadius) && !(lateral > doubleRadius)) {
                                Float distance = (float) Math.hypot(dx, dy);
                                entry = new Pair(candidate, distance);
                            } else {
                                entry = null;
                            }
                            if (entry != null) {
                                alongDirection.add(entry);
                            }
                        }
                        // Distances here are measured from the last center, not the prediction.
                        // They become the reported position error if a directional match locks.
                        ranked = CollectionsKt.sortedWith(alongDirection, new OrderComparator(2));
                        if (!ranked.isEmpty()) {
                            directional = true;
                        } else {
                            // With no directional match, the plain ranking is used, and because
                            // its first distance already exceeds the gate, the result below is
                            // LOST.
                            ranked = sorted;
                            directional = false;
                        }
                    } else {
                        ranked = sorted;
                        directional = false;
                    }
                    Pair best = (Pair) CollectionsKt.first(ranked);
                    Pair second = (Pair) CollectionsKt.getOrNull(ranked, 1);
                    // Example: radius 10 and gate 40 give max(7.5, 3.2) = 7.5. A best of 12 and a
                    // runner-up of 18 differ by 6, so the result is AMBIGUOUS. A runner-up beyond
                    // the gate never causes ambiguity.
                    float ambiguityMargin = Math.max(0.75F * gateRadius, 0.08F * gate);
                    if (second != null && ((Number) second.getSecond()).floatValue() - ((Number) best.getSecond()).floatValue() <= ambiguityMargin
                            && ((Number) second.getSecond()).floatValue() <= gate) {
                        return buildObservation(TrackState.AMBIGUOUS, candidates.size(), predicted, ((Number) best.getSecond()).floatValue(), authorityAgeMs);
                    }
                    // A directional match may lie outside the gate and still lock. A plain match
                    // beyond the gate is LOST.
                    if (!directional && ((Number) best.getSecond()).floatValue() > gate) {
                        return buildObservation(TrackState.LOST, candidates.size(), predicted, ((Number) best.getSecond()).floatValue(), authorityAgeMs);
                    }
                    // Velocity is measured only across a positive time step to a newer frame.
                    // Example: last (100,200), chosen (112,203) and 200 ms elapsed give (60,15)
                    // px/s; otherwise velocity resets to 0.
                    if (dtSec > 0.0 && frameId > this.lastFrameId) {
                        ActualCuePixelCandidate chosen = (ActualCuePixelCandidate) best.getFirst();
                        float deltaX = chosen.center.x - last.x;
                        float dt = (float) dtSec;
                        velocityX = deltaX / dt;
                        velocityY = (chosen.center.y - last.y) / dt;
                    } else {
                        velocityX = 0.0F;
                        velocityY = 0.0F;
                    }
                    ActualCuePixelCandidate chosen = (ActualCuePixelCandidate) best.getFirst();
                    float chosenX = chosen.center.x;
                    float chosenY = chosen.center.y;
                    // Copied so the candidate's PointF is not shared with the tracker.
                    lastCenter = new PointF(chosenX, chosenY);
                    this.lastFrameId = frameId;
                    // These update even when velocity was zeroed, so the next elapsed time is
                    // measured from this frame.
                    lastTimestampMs = timestampMs;
                    this.lockCount++;
                    TrackState locked = this.state = TrackState.LOCKED;
                    int candidateCount = candidates.size();
                    float positionErrorPx = ((Number) best.getSecond()).floatValue();
                    // The first lock after a seed is never eligible; the second and later locks
                    // are.
                    boolean eligible = this.lockCount >= 2;
                    PointF predictedCopy = new PointF(predicted.x, predicted.y);
                    return new Observation(chosen, locked, sourceIndex, sceneFrameId, sceneOverlayGeneration, authorityAgeMs, candidateCount, positionErrorPx, predictedCopy, continuityId, eligible);
                }
                // Coasting in LOST or AMBIGUOUS: report the last known center.
                int candidateCount = candidates.size();
                // No field is updated here, so the tracker stays in this state until reset().
                PointF lastCopy = new PointF(last.x, last.y);
                return new Observation(null, current, sourceIndex, sceneFrameId, sceneOverlayGeneration, authorityAgeMs, candidateCount, -1.0F, lastCopy, continuityId, false);
            }
        }
        int candidateCount = candidates.size();
        // Reached with no last center or in UNSEEDED. No field is changed.
        return new Observation(null, TrackState.UNSEEDED, sourceIndex, sceneFrameId, sceneOverlayGeneration, authorityAgeMs, candidateCount, -1.0F, null, continuityId, false);
    }

    /**
     * Restores the constructed state except continuityId, which keeps counting so that the next
     * seed gets a new id.
     */
    public final synchronized void reset() {
        state = TrackState.UNSEEDED;
        sourceIndex = -1;
        sceneFrameId = 0L;
        sceneOverlayGeneration = -1L;
        authorityCapturedAtMs = 0L;
        radius = 0.0F;
        lastFrameId = 0L;
        lastTimestampMs = 0L;
        lastCenter = null;
        velocityX = 0.0F;
        velocityY = 0.0F;
        lockCount = 0;
        directionX = 0.0F;
        directionY = 0.0F;
    }

    // Seeds only from an anchor whose scene and capture sides describe the same frame and generation.
    public final synchronized void seedAnchor(AuthorityAnchor anchor) {
        // A tracker that is seeded, locked, lost or ambiguous ignores new anchors; call reset()
        // first.
        if (state != TrackState.UNSEEDED) {
            return;
        }
        if (anchor.sourceIndex >= 0) {
            long anchorCaptureFrameId = anchor.captureFrameId;
            if (anchorCaptureFrameId > 0L) {
                long anchorSceneFrameId = anchor.sceneFrameId;
                // The positive capture time required here later serves as the first update's time
                // base and as the start of the authority age.
                if (anchorSceneFrameId > 0L && anchorSceneFrameId == anchorCaptureFrameId && anchor.captureOverlayGeneration == anchor.sceneOverlayGeneration && anchor.capturedAtMs > 0L) {
                    float x = anchor.center.x;
                    if (!Float.isInfinite(x) && !Float.isNaN(x)) {
                        float y = anchor.center.y;
                        if (!Float.isInfinite(y) && !Float.isNaN(y)) {
                            float anchorRadius = anchor.radius;
                            if (!Float.isInfinite(anchorRadius) && !Float.isNaN(anchorRadius)) {
                                float seedRadius = anchor.radius;
                                // A radius of exactly 2 is refused. Any failed check returns
                                // without changing any field.
                                if (!(seedRadius <= 2.0F)) {
                                    sourceIndex = anchor.sourceIndex;
                                    sceneFrameId = anchor.sceneFrameId;
                                    this.sceneOverlayGeneration = anchor.sceneOverlayGeneration;
                                    long capturedAt = authorityCapturedAtMs = anchor.capturedAtMs;
                                    radius = seedRadius;
                                    this.lastFrameId = anchor.captureFrameId;
                                    lastTimestampMs = capturedAt;
                                    PointF center;
                                    lastCenter = new PointF((center = anchor.center).x, center.y);
                                    velocityX = 0.0F;
                                    velocityY = 0.0F;
                                    this.lockCount = 0;
                                    // Each successful seed starts a new continuity id. Setting
                                    // lockCount to 0 means two locks are needed before a result is
                                    // eligible.
                                    continuityId += 1L;
                                    state = TrackState.SEEDED;
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same acceptance rules as seedAnchor, except that no scene and capture frame or generation
     * matching is done. A null center throws before the state check.
     */
    public final synchronized void seed(int sourceIndex, long sceneFrameId, long sceneOverlayGeneration, long frameId, long capturedAtMs, PointF center, float radius) {
        Intrinsics.checkNotNullParameter(center, "center");
        if (state != TrackState.UNSEEDED) {
            return;
        }
        if (sourceIndex >= 0 && sceneFrameId > 0L && frameId > 0L && capturedAtMs > 0L) {
            float x = center.x;
            if (!Float.isInfinite(x) && !Float.isNaN(x)) {
                float y = center.y;
                if (!Float.isInfinite(y) && !Float.isNaN(y) && !Float.isInfinite(radius) && !Float.isNaN(radius)
                        && !(radius <= 2.0F)) {
                    this.sourceIndex = sourceIndex;
                    this.sceneFrameId = sceneFrameId;
                    this.sceneOverlayGeneration = sceneOverlayGeneration;
                    this.authorityCapturedAtMs = capturedAtMs;
                    this.radius = radius;
                    this.lastFrameId = frameId;
                    // The capture time doubles as the last timestamp, so the first update measures
                    // elapsed time from the capture.
                    lastTimestampMs = capturedAtMs;
                    lastCenter = new PointF(center.x, center.y);
                    velocityX = 0.0F;
                    velocityY = 0.0F;
                    lockCount = 0;
                    continuityId += 1L;
                    state = TrackState.SEEDED;
                    return;
                }
            }
        }
    }

    // Stores the normalized direction; non-finite or near-zero vectors are ignored.
    public final synchronized void setDirection(PointF direction) {
        float x = direction.x;
        float y = direction.y;
        if (!Float.isInfinite(x) && !Float.isNaN(x) && !Float.isInfinite(y) && !Float.isNaN(y)) {
            float length = (float) Math.sqrt(y * y + x * x);
            // Example: (3,4) has length 5 and becomes (0.6,0.8). A length at or under 0.0001
            // leaves the previous heading in place.
            if (!Float.isInfinite(length) && !Float.isNaN(length) && !(length <= 0.0001F)) {
                directionX = x / length;
                directionY = y / length;
            }
        }
    }
}
