package app.detect;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;

import app.galroria.BallUtilsKt;
import capture.CapturedFrame;
import evveria.OnnxBallDetector;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The vision thread's scene detector: a captured frame in, a DetectionResult out. The table (rails,
 * cloth, pockets) and the cloth colour are found once and kept while the frames show that cloth, until
 * reset() or redetect.pending; the balls, the cue ball, its aim line and the game's ghost ball are found
 * on every frame (readAim does the same for the aim thread). The
 * object scene (the physical balls) is confirmed by a second frame that sees the same layout, and
 * held over frames that see no cue ball.
 */
public final class TableDetector {
    /** Set by the pipeline to force a fresh table search on the next frame. */
    public static final class Redetect {
        public boolean pending;
    }

    /** A full detection is due again this long after the last one ended. */
    public static final long REFRESH_MS = 250L;
    /** Ball radius as a share of the cloth's height, the planner's (billiards.physics) ball. */
    public static final float BALL_RADIUS_PER_CLOTH_HEIGHT = 0.029925f;
    /** Robust z-score an edge must reach in the row and column profiles. */
    public static final float MIN_EDGE_Z = 6f;

    public final Holder<OnnxBallDetector> holder;
    public final Redetect redetect = new Redetect();
    public volatile long cacheExpireMs;
    public final RingFitter ringFitter = new RingFitter();
    public final ObservationBuffer scene = new ObservationBuffer();
    public TableCandidate table;
    public FeltModel felt;
    public long sceneGeneration;
    public long geometryRevision;
    // Per-pixel caches of ClothMap, reused frame after frame; dirty lists the entries a frame set.
    public byte[] flags = new byte[0];
    public byte[] clothCache;
    public int[] colorCache;
    public PendingIndexQueue dirty;

    public TableDetector(Holder<OnnxBallDetector> holder) {
        this.holder = holder;
        reset();
    }

    /** Ready once the table and the cloth colour are known. */
    public final boolean isReady() {
        return table != null && felt != null;
    }

    public final synchronized void reset() {
        table = null;
        felt = null;
        scene.reset();
        redetect.pending = false;
        cacheExpireMs = 0L;
    }

    public final synchronized DetectionResult detect(CapturedFrame frame) {
        long now = SystemClock.elapsedRealtime();
        long frameId = frame.sequence;
        long overlayGeneration = frame.overlayMaskVersion;
        ClothMap image = imageOf(frame);
        if (table == null || redetect.pending || (felt != null && !holdsTable(image))) {
            redetect.pending = false;
            RailCandidate candidate = findTable(image, (List<NormalizedRect>) frame.excludedNormalized);
            table = candidate == null ? null : geometryOf(candidate, image);
            felt = null;
            if (table == null) {
                scene.reset();
            }
        }

        float radius = 0f;
        FrameReading reading = new FrameReading();
        if (table != null) {
            if (felt == null) {
                felt = image.fitClothColor(table.rect);
            }
            radius = table.ballRadius;
            reading = read(image, frame, holder.detector, null);
        }
        ArrayList<DetectedBall> physical = reading.physical;
        YoloCueRole cue = reading.cue;
        NativeGhostPairEvidence ghost = reading.ghost;
        NativeObjectLaunchTargetResolution launch = reading.launch;
        ArrayList<NativeObjectLaunchObservation> launches = reading.launches;

        // The object scene: a new layout starts a new generation, the same layout seen again makes
        // it ready, and a frame without a cue ball keeps the last one.
        boolean observed = cue != null;
        if (observed) {
            if (!sameLayout((List<DetectedBall>) scene.observations, physical, radius)) {
                scene.reset();
                scene.firstTimestamp = now;
                sceneGeneration++;
            } else {
                scene.ready = true;
            }
            scene.observations = physical;
            scene.lastFrameId = frameId;
            scene.lastGeneration = overlayGeneration;
        }
        boolean held = !((List<?>) scene.observations).isEmpty();
        List<DetectedBall> objectBalls = observed ? reading.balls : held ? scene.copyObservations() : EmptyList.INSTANCE;
        boolean geometryReady = observed && cue.aim != null && ghost.recoveredCenter != null && (!launch.required || !launches.isEmpty());
        if (geometryReady) {
            geometryRevision++;
        }
        PointF aimEnd = cue == null || cue.aim == null ? null : cue.aim.point;
        DetectionResult result = new DetectionResult(frame.width, frame.height,
                table == null ? null : table.rect,
                cue == null ? null : cue.cue.center, cue == null ? 0f : cue.cue.radius, cue == null ? -1 : cue.sourceIndex,
                ghost.uiCandidateSourceIndices.isEmpty() ? -1 : ghost.uiCandidateSourceIndices.iterator().next(),
                aimEnd, ghost.recoveredCenter, objectBalls,
                table == null ? EmptyList.INSTANCE : table.pockets, radius,
                table == null ? 0f : table.confidence,
                cue == null ? 0f : cue.cue.confidence, aimEnd == null ? 0f : cue.aim.confidence, ghost.recoveredConfidence,
                table == null ? null : table.outerRailRect, table == null ? null : table.physicalCushionRect,
                null, 0f, false, 0f, 0f, 0f, false, 0f, 0f, 0f,
                held && scene.ready, held && !scene.ready, geometryReady,
                geometryReady ? geometryRevision : 0L, geometryReady ? frameId : 0L, geometryReady ? overlayGeneration : 0L,
                // A frame without the table still names the last scene, which the overlay then clears.
                frameId, held || table == null ? sceneGeneration : 0L, observed, frameId, overlayGeneration,
                held ? scene.lastFrameId : 0L, held ? scene.lastGeneration : 0L,
                held ? scene.lastFrameId : 0L, held ? scene.lastGeneration : 0L,
                false, reading.raw, reading.provenances, launch.required, launches);
        cacheExpireMs = SystemClock.elapsedRealtime() + REFRESH_MS;
        return result;
    }

    /**
     * The aim thread's reading of a frame against the held table, with the launch target taken from objectScene
     * (the published scene's balls); null when the held table is no longer on the frame.
     */
    public final synchronized FrameReading readAim(OnnxBallDetector model, CapturedFrame frame, List<DetectedBall> objectScene) {
        ClothMap image = imageOf(frame);
        if (table == null || felt == null || !holdsTable(image)) {
            return null;
        }
        return read(image, frame, model, objectScene);
    }

    /** The balls, the cue ball with its aim line, the game's ghost ball and the launch line one frame shows. */
    public static final class FrameReading {
        public final ArrayList<RawYoloDetection> raw = new ArrayList<>();
        public final ArrayList<DetectionProvenance> provenances = new ArrayList<>();
        public final ArrayList<DetectedBall> balls = new ArrayList<>();
        public final ArrayList<DetectedBall> physical = new ArrayList<>();
        public final ArrayList<NativeObjectLaunchObservation> launches = new ArrayList<>();
        public YoloCueRole cue;
        public NativeGhostPairEvidence ghost = new NativeGhostPairEvidence();
        public NativeObjectLaunchTargetResolution launch = new NativeObjectLaunchTargetResolution(false, null);
    }

    /**
     * The per-frame steps on the held table: the model's boxes and their roles, the cue ball, its aim line, the
     * game's ghost ball, and the launch line of the ball the ghost ball touches among objectScene (this frame's
     * physical balls when null).
     */
    private FrameReading read(ClothMap image, CapturedFrame frame, OnnxBallDetector model, List<DetectedBall> objectScene) {
        long frameId = frame.sequence;
        long overlayGeneration = frame.overlayMaskVersion;
        float radius = table.ballRadius;
        FrameReading reading = new FrameReading();
        ArrayList<RawYoloDetection> raw = reading.raw;
        List<YoloBallDetection> boxes = model == null ? EmptyList.INSTANCE : model.detect(image).detections;
        for (int i = 0; i < boxes.size(); i++) {
            YoloBallDetection box = boxes.get(i);
            raw.add(new RawYoloDetection(i, box.centerX, box.centerY, box.width, box.height, box.confidence, frameId, overlayGeneration));
        }
        // Roles: the app's own drawn balls, physical balls (a ring fits), and the rest; a hollow
        // spot on the cloth (cloth at its centre) is a drawn ring, such as the game's ghost ball.
        Set<Integer> appDrawn = BallUtilsKt.collectIndices(raw, frame.width, frame.height, frame.overlayDrawRecords);
        BallSource[] roles = new BallSource[raw.size()];
        FittedBallCircle[] fits = new FittedBallCircle[raw.size()];
        for (RawYoloDetection d : raw) {
            int i = d.sourceIndex;
            roles[i] = BallSource.AMBIGUOUS_UI_OBJECT;
            if (appDrawn.contains(i)) {
                roles[i] = BallSource.APP_RENDERED_GHOST;
            } else {
                fits[i] = fitBall(image, ringFitter, table.physicalCushionRect, d.centerX, d.centerY, radius);
                if (fits[i] != null) {
                    roles[i] = BallSource.PHYSICAL_BALL;
                }
            }
        }
        YoloCueRole cue = reading.cue = findCue(image, raw, roles, fits);
        if (cue != null) {
            reading.ghost = findGhost(image, raw, roles, cue, radius);
            for (int i : reading.ghost.uiCandidateSourceIndices) {
                roles[i] = BallSource.NATIVE_GAME_GHOST;
            }
        }
        for (RawYoloDetection d : raw) {
            int i = d.sourceIndex;
            FittedBallCircle fit = roles[i] == BallSource.PHYSICAL_BALL ? fits[i] : null;
            PointF center = fit == null ? new PointF(d.centerX, d.centerY) : new PointF(fit.centerX, fit.centerY);
            float evidence = fit == null ? 0f : fit.edgeSupport;
            DetectionProvenance provenance = new DetectionProvenance(frameId, overlayGeneration, i, roles[i],
                    roles[i] == BallSource.NATIVE_GAME_GHOST, fit != null, evidence, overlayGeneration);
            reading.provenances.add(provenance);
            if (roles[i] == BallSource.APP_RENDERED_GHOST || !table.physicalCushionRect.contains(center.x, center.y)) {
                continue;
            }
            // Each ball's path is drawn in its own colour.
            int color = 0xFF000000 | image.smoothedColor(BallUtilsKt.roundToInt(center.x), BallUtilsKt.roundToInt(center.y));
            DetectedBall ball = new DetectedBall(center, d.confidence, fit == null ? (d.width + d.height) / 4f : fit.radius,
                    fit == null ? 0f : fit.confidence, color, i, evidence, provenance);
            reading.balls.add(ball);
            if (fit != null) {
                reading.physical.add(ball);
            }
        }
        PointF ghostCenter = reading.ghost.recoveredCenter;
        if (cue != null && ghostCenter != null) {
            reading.launch = launchTarget(objectScene == null ? reading.physical : objectScene, cue.cue.center, ghostCenter, radius);
            if (reading.launch.target != null) {
                DetectedBall target = reading.launch.target.ball;
                PointF away = unit(target.center.x - ghostCenter.x, target.center.y - ghostCenter.y);
                LineCandidate line = strokeFrom(image, target.center, target.radius, away);
                if (line != null) {
                    reading.launches.add(new NativeObjectLaunchObservation(target.sourceIndex, target.center, line.direction,
                            Math.min(1f, line.span / (radius * 4f)), line.axisPoint, line.support, 1, frameId, overlayGeneration));
                }
            }
        }
        return reading;
    }

    /** The ring of a ball around a box's centre on the cloth, or null where that centre is cloth or off the cloth. */
    public static FittedBallCircle fitBall(ClothMap image, RingFitter fitter, RectF cloth, float x, float y, float radius) {
        return cloth.contains(x, y) && !image.isCloth(BallUtilsKt.roundToInt(x), BallUtilsKt.roundToInt(y))
                ? fitter.fitRing(image, x, y, radius) : null;
    }

    /** The held table is on the frame while at least half of the cloth samples fitClothColor takes are cloth. */
    private boolean holdsTable(ClothMap image) {
        RectF cloth = table.rect;
        int seen = 0;
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 15; col++) {
                if (image.isCloth((int) (cloth.left + cloth.width() * (0.06f + col * 0.88f / 14)),
                        (int) (cloth.top + cloth.height() * (0.1f + row * 0.8f / 8)))) {
                    seen++;
                }
            }
        }
        return seen * 2 >= 9 * 15;
    }

    /** The frame as a ClothMap that un-blends the app's own strokes, on this detector's caches. */
    private ClothMap imageOf(CapturedFrame frame) {
        int size = frame.width * frame.height;
        if (flags.length != size) {
            flags = new byte[size];
            clothCache = new byte[size];
            colorCache = new int[size];
            dirty = new PendingIndexQueue();
            // The queue shares flags: an index is queued the first time its flags are set.
            dirty.flags = flags;
            dirty.indices = new int[4096];
        }
        for (int i = 0; i < dirty.count; i++) {
            int index = dirty.indices[i];
            flags[index] = 0;
            clothCache[index] = 0;
            colorCache[index] = 0;
        }
        dirty.count = 0;
        ArcIndex arcs = new ArcIndex(frame.width, frame.height, frame.excludedOverlaySegments);
        // Mask 0x80: no pixel cache, pixels are read from the buffer.
        return new ClothMap(frame.buffer, frame.width, frame.height, frame.rowStride, frame.pixelStride, felt, arcs,
                null, clothCache, colorCache, flags, dirty, 0x80);
    }

    /**
     * Rails and cloth from the column and row edge profiles. On each side an outer rail edge pairs
     * with the cloth edge a rail's width inside it; the innermost such pair is taken, so edges
     * further out (the power meter, the screen's frame) are passed over.
     */
    private static RailCandidate findTable(ClothMap image, List<NormalizedRect> excluded) {
        int width = image.width;
        int height = image.height;
        float[] columns = new float[width];
        float[] rows = new float[height];
        int[] down = DetectionUtils.linspaceIndices(0.05f * height, 0.95f * height, 64, height);
        int[] across = DetectionUtils.linspaceIndices(0.05f * width, 0.95f * width, 64, width);
        for (int x = 0; x < width; x++) {
            columns[x] = DetectionUtils.edgeStrength(down, x, true, image, excluded);
        }
        for (int y = 0; y < height; y++) {
            rows[y] = DetectionUtils.edgeStrength(across, y, false, image, excluded);
        }
        ArrayList<Peak> columnPeaks = DetectionUtils.findPeaks(DetectionUtils.robustNormalize(columns), columns, 1, width - 1);
        ArrayList<Peak> rowPeaks = DetectionUtils.findPeaks(DetectionUtils.robustNormalize(rows), rows, 1, height - 1);
        // Rail widths are measured in the same pixels on both axes, so both use the frame width.
        float[] left = railPair(columnPeaks, 0, width / 2, -1, width);
        float[] right = railPair(columnPeaks, width / 2, width, 1, width);
        float[] top = railPair(rowPeaks, 0, height / 2, -1, width);
        float[] bottom = railPair(rowPeaks, height / 2, height, 1, width);
        if (left == null || right == null || top == null || bottom == null) {
            return null;
        }
        float band = (Math.abs(left[1] - left[0]) + Math.abs(right[1] - right[0]) + Math.abs(top[1] - top[0]) + Math.abs(bottom[1] - bottom[0])) / 4f;
        float score = Math.min(Math.min(left[2], right[2]), Math.min(top[2], bottom[2]));
        return new RailCandidate(new Rect(left[1], top[1], right[1], bottom[1]), new Rect(left[0], top[0], right[0], bottom[0]), band, score);
    }

    /**
     * {outer, inner, mean z} of the innermost rail edge pair whose outer edge lies in [from, to);
     * step -1 looks for the cloth edge after the rail edge, +1 before it.
     */
    private static float[] railPair(ArrayList<Peak> peaks, int from, int to, int step, int scale) {
        float[] best = null;
        for (Peak outer : peaks) {
            if (outer.position < from || outer.position >= to || outer.normalized < MIN_EDGE_Z) {
                continue;
            }
            Peak inner = DetectionUtils.pickBestPeak(peaks, outer.position, step, scale, outer.raw);
            if (inner == null || inner.normalized < MIN_EDGE_Z) {
                continue;
            }
            if (best == null || (outer.position - best[0]) * step < 0) {
                best = new float[]{outer.position, inner.position, (outer.normalized + inner.normalized) / 2f};
            }
        }
        return best;
    }

    /** Pockets at the cloth's corners and the middle of its long sides, each moved onto the dark hole there. */
    private static TableCandidate geometryOf(RailCandidate candidate, ClothMap image) {
        Rect cloth = candidate.visual;
        float midX = (cloth.left + cloth.right) / 2f;
        List<Vec2> points = Arrays.asList(new Vec2(cloth.left, cloth.top), new Vec2(midX, cloth.top), new Vec2(cloth.right, cloth.top),
                new Vec2(cloth.left, cloth.bottom), new Vec2(midX, cloth.bottom), new Vec2(cloth.right, cloth.bottom));
        float aspect = (cloth.right - cloth.left) / Math.max(1f, cloth.getHeight());
        // A pool table's cloth is twice as long as it is wide.
        float confidence = BallUtilsKt.coerceInFloat(candidate.score / 12f, 0f, 1f) * BallUtilsKt.coerceInFloat(1f - Math.abs(aspect / 2f - 1f), 0f, 1f);
        TableGeometry geometry = new TableGeometry(cloth, candidate.outer, cloth, points,
                cloth.getHeight() * BALL_RADIUS_PER_CLOTH_HEIGHT, confidence);
        float radius = geometry.estimatedBallRadius;
        ArrayList<DetectedPocket> pockets = new ArrayList<>(6);
        for (int i = 0; i < 6; i++) {
            Vec2 point = (Vec2) geometry.pocketCenters.get(i);
            pockets.add(new DetectedPocket(darkCentre(image, point, radius * 2.5f), i % 3 == 1 ? PointKind.SIDE : PointKind.CORNER, radius * 2f));
        }
        return new TableCandidate(rectOf(geometry.visualBoundary), geometry.confidence, pockets,
                rectOf(geometry.outerRailBoundary), rectOf(geometry.physicalCushionBoundary), radius);
    }

    /** Centroid of the dark pixels within reach of a point, or the point when there are few. */
    private static PointF darkCentre(ClothMap image, Vec2 point, float reach) {
        float sumX = 0f;
        float sumY = 0f;
        int count = 0;
        for (int y = (int) (point.y - reach); y <= point.y + reach; y++) {
            for (int x = (int) (point.x - reach); x <= point.x + reach; x++) {
                int color = image.smoothedColor(x, y);
                if (x >= 0 && y >= 0 && x < image.width && y < image.height
                        && ((color >>> 16 & 0xFF) + (color >>> 8 & 0xFF) + (color & 0xFF)) < 150) {
                    sumX += x + 0.5f;
                    sumY += y + 0.5f;
                    count++;
                }
            }
        }
        return count < reach * reach * 0.5f ? new PointF(point.x, point.y) : new PointF(sumX / count, sumY / count);
    }

    /** The cue ball is the physical ball whose middle is most white, with its aim line. */
    private static YoloCueRole findCue(ClothMap image, List<RawYoloDetection> raw, BallSource[] roles, FittedBallCircle[] fits) {
        int best = -1;
        float bestWhite = 0.6f;
        for (RawYoloDetection d : raw) {
            FittedBallCircle fit = fits[d.sourceIndex];
            if (roles[d.sourceIndex] != BallSource.PHYSICAL_BALL) {
                continue;
            }
            int white = 0;
            for (int dy = -2; dy <= 2; dy++) {
                for (int dx = -2; dx <= 2; dx++) {
                    if (image.isWhite(BallUtilsKt.roundToInt(fit.centerX + dx * fit.radius * 0.25f), BallUtilsKt.roundToInt(fit.centerY + dy * fit.radius * 0.25f))) {
                        white++;
                    }
                }
            }
            if (white / 25f >= bestWhite) {
                bestWhite = white / 25f;
                best = d.sourceIndex;
            }
        }
        if (best < 0) {
            return null;
        }
        FittedBallCircle fit = fits[best];
        PointF center = new PointF(fit.centerX, fit.centerY);
        LineCandidate line = strokeFrom(image, center, fit.radius, null);
        CueAimCandidate aim = line == null ? null : new CueAimCandidate(
                new PointF(line.axisPoint.x + line.direction.x * line.span, line.axisPoint.y + line.direction.y * line.span),
                null, Math.min(1f, line.span / (fit.radius * 6f)), 0f);
        return new YoloCueRole(best, new CueCandidate(center, fit.radius, bestWhite * fit.confidence), aim);
    }

    /**
     * The game's ghost ball: the ring at the far end of the aim line, refined by a ring-edge fit
     * that skips the rays along the line, and the detections that lie on its ring.
     */
    private static NativeGhostPairEvidence findGhost(ClothMap image, List<RawYoloDetection> raw, BallSource[] roles, YoloCueRole cue, float radius) {
        if (cue.aim == null) {
            return new NativeGhostPairEvidence();
        }
        PointF end = cue.aim.point;
        PointF direction = unit(end.x - cue.cue.center.x, end.y - cue.cue.center.y);
        // The line ends on the ring's near side; its centre lies a radius further on.
        float x = end.x + direction.x * radius * 0.9f;
        float y = end.y + direction.y * radius * 0.9f;
        Measurement ring = DialDetector.detectDial(image, x, y, radius, direction.x, direction.y);
        PointF center = ring == null ? new PointF(x, y) : new PointF(ring.centerX, ring.centerY);
        HashSet<Integer> onRing = new HashSet<>();
        for (RawYoloDetection d : raw) {
            if (roles[d.sourceIndex] == BallSource.AMBIGUOUS_UI_OBJECT && Math.hypot(d.centerX - center.x, d.centerY - center.y) <= radius * 1.5f) {
                onRing.add(d.sourceIndex);
            }
        }
        return new NativeGhostPairEvidence(center, ring == null ? 0.25f : ring.confidence, onRing);
    }

    /** The object ball the ghost ball touches, if any (not the ball under the cue ball): its launch line is then required. */
    private static NativeObjectLaunchTargetResolution launchTarget(List<DetectedBall> physical, PointF cue, PointF ghost, float radius) {
        DetectedBall target = null;
        float nearest = radius * 2.4f;
        for (DetectedBall ball : physical) {
            float distance = (float) Math.hypot(ball.center.x - ghost.x, ball.center.y - ghost.y);
            if (Math.hypot(ball.center.x - cue.x, ball.center.y - cue.y) > radius && distance <= nearest) {
                nearest = distance;
                target = ball;
            }
        }
        return new NativeObjectLaunchTargetResolution(target != null, target == null ? null : new NativeObjectLaunchTarget(target, ghost));
    }

    /**
     * The longest bright straight stroke that leaves a ball's edge, in half-degree steps (only
     * within 30 degrees of toward when given), or null when none is two radii long.
     */
    private static LineCandidate strokeFrom(ClothMap image, PointF center, float radius, PointF toward) {
        float start = radius * 1.15f;
        int bestSpan = 0;
        PointF best = null;
        for (int i = 0; i < 720; i++) {
            PointF direction = new PointF((float) Math.cos(i * Math.PI / 360.0), (float) Math.sin(i * Math.PI / 360.0));
            if (toward != null && direction.x * toward.x + direction.y * toward.y < 0.87f) {
                continue;
            }
            // The run goes on over gaps of up to two pixels.
            int span = 0;
            for (int t = 0, gap = 0; gap <= 2; t++) {
                int x = BallUtilsKt.roundToInt(center.x + direction.x * (start + t));
                int y = BallUtilsKt.roundToInt(center.y + direction.y * (start + t));
                if (x < 0 || y < 0 || x >= image.width || y >= image.height) {
                    break;
                }
                if (image.isBright(x, y)) {
                    span = t + 1;
                    gap = 0;
                } else {
                    gap++;
                }
            }
            if (span > bestSpan) {
                bestSpan = span;
                best = direction;
            }
        }
        if (best == null || bestSpan < radius * 2f) {
            return null;
        }
        return new LineCandidate(new PointF(center.x + best.x * start, center.y + best.y * start), best, bestSpan, bestSpan, 0f);
    }

    /** Same balls: as many, and each held ball has a ball of this frame within half a radius. */
    private static boolean sameLayout(List<DetectedBall> held, List<DetectedBall> current, float radius) {
        if (held.size() != current.size()) {
            return false;
        }
        for (DetectedBall ball : held) {
            if (CollectionsKt.all(current, new BallInRangePredicate(ball.center, radius * 0.5f, 0))) {
                return false;
            }
        }
        return true;
    }

    private static PointF unit(float x, float y) {
        float length = Math.max(1e-6f, (float) Math.hypot(x, y));
        return new PointF(x / length, y / length);
    }

    private static RectF rectOf(Rect rect) {
        return new RectF(rect.left, rect.top, rect.right, rect.bottom);
    }
}
