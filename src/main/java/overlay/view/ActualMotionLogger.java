/*
 * Each call to logFrame decides whether the scene and each cue are fresh and computes velocities
 * against the samples saved by the previous fresh call. It then prints every field as
 * space-separated key=value pairs. Only after printing does it save or drop samples for the next
 * call. That state lives in three static maps keyed by stream name, so streams never mix; reset
 * empties all three. logFrameWithDefaults swaps selected trailing arguments for fixed defaults and
 * forwards everything to logFrame on the shared instance.
 */
package overlay.view;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.benchmark.BenchmarkResultMapper;
import app.detect.BallSource;
import app.detect.DetectedBall;
import app.detect.DetectionProvenance;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;

/**
 * Writes one "EvveRiaActualMotion" log line per frame. It keeps the last fresh sample of each
 * stream so it can report cue and object velocities between consecutive fresh frames.
 */
public final class ActualMotionLogger {

    /**
     * Shared instance whose monitor guards logFrame and reset; logFrameWithDefaults always routes
     * through it.
     */
    public static final ActualMotionLogger INSTANCE = new ActualMotionLogger();

    /**
     * Last fresh authoritative cue sample per stream, holding its frame id, timestamp in
     * nanoseconds and a copied centre point; removed whenever a frame is not cue-fresh.
     */
    public static final LinkedHashMap<String, PreviousSample> shotStates = new LinkedHashMap<>();
    /**
     * Last fresh motion-cue sample per stream, kept and dropped by the same rules as shotStates
     * but driven by the motion-cue arguments.
     */
    public static final LinkedHashMap<String, PreviousSample> motionCueStates = new LinkedHashMap<>();
    /**
     * Per stream, the last sample of each physical object ball keyed by its source index;
     * collectSceneVelocities alone fills and trims the inner maps.
     */
    public static final LinkedHashMap<String, Map<Integer, PreviousObjectSample>> sceneStates = new LinkedHashMap<>();

    /**
     * Logs one frame and advances the per-stream state, so calls for a stream must arrive in
     * capture order; a velocity appears only when both frame id and timestamp rise strictly over
     * the stored sample.
     */
    public final synchronized void logFrame(
            String stream,
            long frameId,
            long frameSequence,
            int captureWidth,
            int captureHeight,
            int canvasWidth,
            int canvasHeight,
            long captureMonotonicMs,
            RectF tableRectPx,
            PointF cuePxAuthoritative,
            float cueRadiusPxAuthoritative,
            Float powerPercentAuthoritative,
            boolean powerThrottleActive,
            float powerConfidence,
            float spinSidePx,
            float spinFollowPx,
            float spinConfidence,
            boolean shotGeometryReady,
            long sceneGeneration,
            boolean observedThisFrame,
            boolean trackingHeld,
            float cueAnchorPresenceConfidencePx,
            int cueObjectSourceIndex,
            List<DetectedBall> objectBalls,
            long objectSceneFrameId,
            long objectSceneOverlayGeneration,
            RectF rawTableRectPx,
            RectF markerSelectedTableRectPx,
            PointF actualMotionCuePxOptional,
            float actualMotionCueRadiusPxOptional,
            float actualMotionCueConfidenceOptional,
            float actualMotionCueGuideConfidenceOptional,
            boolean actualMotionCueObservedThisFrame,
            String motionCueSource,
            String motionCueTrackStatus,
            int actualMotionCueTrackSourceIndex,
            long actualMotionCueTrackSceneFrameId,
            long actualMotionCueTrackSceneOverlayGeneration,
            boolean actualMotionCueTrackAuthorityAvailable,
            long actualMotionCueTrackAuthorityAgeMs,
            int actualMotionCueTrackCandidateCount,
            float actualMotionCueTrackPositionErrorPx,
            long actualMotionCueTrackContinuityId,
            boolean actualMotionCueTrackEligible,
            PointF actualMotionCueTrackPredictedPx
    ) {
        // These three references are used without further checks, so a null here throws
        // immediately instead of failing partway through formatting.
        Intrinsics.checkNotNullParameter(objectBalls, "objectBalls");
        Intrinsics.checkNotNullParameter(motionCueSource, "motionCueSource");
        Intrinsics.checkNotNullParameter(motionCueTrackStatus, "motionCueTrackStatus");
        // Time of logging, printed as traceRecordTsNs; it plays no part in velocity, which uses
        // the capture time below.
        long traceNs = SystemClock.elapsedRealtimeNanos();
        long captureMonotonicMsSafe;
        // A non-positive capture time falls back to the current elapsed-realtime clock, and
        // sampleTimeSource later records which clock was used.
        Long safeCaptureMs = captureMonotonicMs > 0L ? Long.valueOf(captureMonotonicMs) : null;
        if (safeCaptureMs != null) {
            captureMonotonicMsSafe = safeCaptureMs.longValue();
        } else {
            captureMonotonicMsSafe = SystemClock.elapsedRealtime();
        }
        // Milliseconds to nanoseconds, so velocity deltas share one unit; for example 1500 ms
        // becomes 1_500_000_000 ns.
        long tsNs = captureMonotonicMsSafe * 1_000_000L;
        // A non-positive frame id falls back to frameSequence, and that value is the one logged as
        // frameId and stored with samples.
        Long frameIdSafe = frameId > 0L ? Long.valueOf(frameId) : null;
        long sceneFrameId = frameIdSafe != null ? frameIdSafe.longValue() : frameSequence;
        // The object frame comes from objectSceneFrameId when positive, otherwise from the first
        // ball's provenance capture frame id, and is 0 if neither gives a value.
        Long objectFrameCandidate = objectSceneFrameId > 0L ? Long.valueOf(objectSceneFrameId) : null;
        if (objectFrameCandidate == null) {
            DetectedBall firstObjectBall = (DetectedBall) CollectionsKt.firstOrNull(objectBalls);
            DetectionProvenance firstProvenance;
            if (firstObjectBall != null && (firstProvenance = firstObjectBall.getProvenance()) != null) {
                objectFrameCandidate = firstProvenance.getCaptureFrameId();
            }
        }
        long objectSceneFrameIdSafe = objectFrameCandidate != null ? objectFrameCandidate.longValue() : 0L;
        // All objects must come from the same capture frame (and overlay generation, when one is given).
        boolean objectsSameUpdate = true;
        // A negative objectSceneOverlayGeneration turns off the generation test, so only capture
        // frame ids are compared; an empty list leaves the flag true, but sceneFresh rejects that
        // case anyway.
        for (DetectedBall ball : objectBalls) {
            if (ball.getProvenance().getCaptureFrameId() != objectSceneFrameIdSafe
                    || (objectSceneOverlayGeneration >= 0L && ball.getProvenance().getOverlayGeneration() != objectSceneOverlayGeneration)) {
                objectsSameUpdate = false;
                break;
            }
        }
        // The scene counts as fresh only when this frame was observed, has a positive id and
        // nonempty objects, and those objects all belong to this very frame; for example, objects
        // from frame 41 on frame 42 make it stale.
        boolean sceneFresh = observedThisFrame && sceneFrameId > 0 && objectSceneFrameIdSafe == sceneFrameId && !objectBalls.isEmpty() && objectsSameUpdate;
        // For the FAST_AIM_CAPTURE stream a present cue point is enough; every other stream also
        // needs a fresh scene.
        boolean shotCueFresh = cuePxAuthoritative != null && (Intrinsics.areEqual(stream, "FAST_AIM_CAPTURE") || sceneFresh);
        PreviousSample shotCuePrevious = !shotCueFresh ? null : shotStates.get(stream);
        ObservedVelocity shotCueObserved = null;
        // The strict rise in frame id and timestamp keeps dtSec above zero, so the divisions below
        // never divide by zero or yield negative intervals.
        if (shotCueFresh && cuePxAuthoritative != null && shotCuePrevious != null && sceneFrameId > shotCuePrevious.frameId && tsNs > shotCuePrevious.timestampNs) {
            // dtSec holds seconds, so velocities are per second and the logged
            // dtMs is this times 1000. Example: samples 33_000_000 ns apart with dx 10 px give
            // 0.033 s, about 303 px/s, logged dtMs 33.00000.
            double dtSec = (tsNs - shotCuePrevious.timestampNs) / 1_000_000_000.0;
            double dxPx = cuePxAuthoritative.x - shotCuePrevious.center.x;
            double dyPx = cuePxAuthoritative.y - shotCuePrevious.center.y;
            double vxPxPerSec = dxPx / dtSec;
            double vyPxPerSec = dyPx / dtSec;
            // A table side of 1 px or less gives null, so the table-relative velocity is printed
            // as NA instead of dividing by a near-zero size.
            Double tableWidthPx = tableRectPx == null ? null : !(tableRectPx.width() > 1.0f) ? null : Double.valueOf(tableRectPx.width());
            Double tableHeightPx = tableRectPx == null ? null : !(tableRectPx.height() > 1.0f) ? null : Double.valueOf(tableRectPx.height());
            // The last two fields give velocity in table sizes per second; for example dx 10 px
            // over a 500 px wide table in 0.033 s is about 0.606 widths per second.
            shotCueObserved = new ObservedVelocity(
                    dtSec * 1000.0,
                    dxPx,
                    dyPx,
                    vxPxPerSec,
                    vyPxPerSec,
                    Math.hypot(vxPxPerSec, vyPxPerSec),
                    tableWidthPx == null ? null : Double.valueOf(dxPx / tableWidthPx.doubleValue() / dtSec),
                    tableHeightPx == null ? null : Double.valueOf(dyPx / tableHeightPx.doubleValue() / dtSec)
            );
        }
        // This call both reads and rewrites sceneStates, and it clears the stream's object memory
        // when the scene is not fresh, so it has to run on every frame.
        List objectVelocities = collectSceneVelocities(stream, sceneFrameId, tsNs, objectBalls, sceneFresh);
        // The motion cue counts only when it was seen this frame, has a point, and its track
        // status is exactly LOCKED; any other status, including NONE, leaves its velocity invalid.
        boolean actualCueFresh = actualMotionCueObservedThisFrame && actualMotionCuePxOptional != null && Intrinsics.areEqual(motionCueTrackStatus, "LOCKED");
        PreviousSample actualCuePrevious = !actualCueFresh ? null : motionCueStates.get(stream);
        ObservedVelocity actualCueObserved = null;
        // Same rules as the authoritative cue, applied to the motion-cue sample; the table size is
        // checked inline against the same 1 px limit.
        if (actualCueFresh && actualMotionCuePxOptional != null && actualCuePrevious != null && sceneFrameId > actualCuePrevious.frameId && tsNs > actualCuePrevious.timestampNs) {
            double actualDtSec = (tsNs - actualCuePrevious.timestampNs) / 1_000_000_000.0;
            double actualDxPx = actualMotionCuePxOptional.x - actualCuePrevious.center.x;
            double actualDyPx = actualMotionCuePxOptional.y - actualCuePrevious.center.y;
            double actualVxPxPerSec = actualDxPx / actualDtSec;
            double actualVyPxPerSec = actualDyPx / actualDtSec;
            actualCueObserved = new ObservedVelocity(
                    actualDtSec * 1000.0,
                    actualDxPx,
                    actualDyPx,
                    actualVxPxPerSec,
                    actualVyPxPerSec,
                    Math.hypot(actualVxPxPerSec, actualVyPxPerSec),
                    tableRectPx == null ? null : !(tableRectPx.width() > 1.0f) ? null : Double.valueOf(actualDxPx / tableRectPx.width() / actualDtSec),
                    tableRectPx == null ? null : !(tableRectPx.height() > 1.0f) ? null : Double.valueOf(actualDyPx / tableRectPx.height() / actualDtSec)
            );
        }
        // Every object ball is joined with ";" so the field contains no spaces; an empty result is
        // printed as NONE.
        String objectCsv = CollectionsKt.joinToString(objectBalls, ";", "", "", -1, "...", new BenchmarkResultMapper(2));
        if (objectCsv.length() == 0) {
            objectCsv = "NONE";
        }
        // Joined with ";" like objectCsv above, so the line stays space-separated.
        String nativeObjectCsvJoined = SequencesKt.joinToString(
                SequencesKt.filter(SequencesKt.filter(CollectionsKt.asSequence(objectBalls), new BenchmarkResultMapper(3)), new SourceIndexMismatchFilter(cueObjectSourceIndex)),
                ";", "", "", -1, "...", new BenchmarkResultMapper(4));
        // A sequence that passes neither filter gives an empty string, which is printed as NONE
        // like rawObjects.
        String nativeObjectCsv = nativeObjectCsvJoined.length() == 0 ? "NONE" : nativeObjectCsvJoined;
        String tableRectPxStr = formatRect(tableRectPx);
        String rawTableRectPxStr = formatRect(rawTableRectPx);
        String markerSelectedTableRectPxStr = formatRect(markerSelectedTableRectPx);
        String cuePxStr;
        if (cuePxAuthoritative == null) {
            cuePxStr = "NA";
        } else {
            cuePxStr = "(" + formatFloat(cuePxAuthoritative.x) + "," + formatFloat(cuePxAuthoritative.y) + ")";
        }
        String shotCueVelocityStr = formatShotVelocitySummary(shotCueObserved);
        String actualMotionCuePxStr;
        if (actualMotionCuePxOptional == null) {
            actualMotionCuePxStr = "NA";
        } else {
            actualMotionCuePxStr = "(" + formatFloat(actualMotionCuePxOptional.x) + "," + formatFloat(actualMotionCuePxOptional.y) + ")";
        }
        String actualMotionCueVelocityStr = formatActualVelocitySummary(actualCueObserved);
        // Tests the raw argument, not the fallback value, so it names the clock that captureAtMs
        // actually came from.
        String timeSource = captureMonotonicMs > 0 ? "CAPTURE_MONOTONIC_MS" : "TRACE_MONOTONIC_MS";
        String cueRadiusPxStr = formatFloat(cueRadiusPxAuthoritative);
        // The power value is widened to double only when present; null prints NA.
        String powerPercentStr = formatNullableDouble(powerPercentAuthoritative != null ? Double.valueOf(powerPercentAuthoritative.floatValue()) : null);
        String powerConfidenceStr = formatFloat(powerConfidence);
        String spinSidePxStr = formatFloat(spinSidePx);
        String spinFollowPxStr = formatFloat(spinFollowPx);
        String spinConfidenceStr = formatFloat(spinConfidence);
        String cueAnchorStr = formatFloat(cueAnchorPresenceConfidencePx);
        int objectCount = objectBalls.size();
        // An empty list is printed as NONE; a nonempty list is appended through its own string
        // form.
        Object objectVelocitiesCsv = objectVelocities.isEmpty() ? "NONE" : objectVelocities;
        String actualMotionCueRadiusPxStr = formatFloat(actualMotionCueRadiusPxOptional);
        String actualMotionCueConfidenceStr = formatFloat(actualMotionCueConfidenceOptional);
        String actualMotionCueGuideConfidenceStr = formatFloat(actualMotionCueGuideConfidenceOptional);
        String actualMotionCueTrackPositionErrorPxStr = formatFloat(actualMotionCueTrackPositionErrorPx);
        String actualMotionCueTrackPredictedPxStr = formatPoint(actualMotionCueTrackPredictedPx);
        // The two velocity summaries are spliced in without a key because they already supply
        // their own key=value pairs.
        Log.i(
                "EvveRiaActualMotion",
                "stream=" + stream
                        + " frameId=" + sceneFrameId
                        + " frameSequence=" + frameSequence
                        + " tsNs=" + tsNs
                        + " captureAtMs=" + captureMonotonicMsSafe
                        + " sampleTimeSource=" + timeSource
                        + " traceRecordTsNs=" + traceNs
                        + " capture=" + captureWidth + "x" + captureHeight
                        + " canvas=" + canvasWidth + "x" + canvasHeight
                        + " coordinateSpace=" + "CAPTURE_PX"
                        + " tablePx=" + tableRectPxStr
                        + " outerRailPx=" + rawTableRectPxStr
                        + " physicalCushionPx=" + markerSelectedTableRectPxStr
                        + " cuePx=" + cuePxStr
                        + " cueRadiusPx=" + cueRadiusPxStr
                        + " power=" + powerPercentStr
                        + " powerActive=" + powerThrottleActive
                        + " powerConfidence=" + powerConfidenceStr
                        + " spinSide=" + spinSidePxStr
                        + " spinFollow=" + spinFollowPxStr
                        + " spinConfidence=" + spinConfidenceStr
                        + " shotGeometryReady=" + shotGeometryReady
                        + " sceneGeneration=" + sceneGeneration
                        + " objectSceneFrameId=" + objectSceneFrameIdSafe
                        + " objectSceneOverlayGeneration=" + objectSceneOverlayGeneration
                        + " observedThisFrame=" + observedThisFrame
                        + " sceneFresh=" + sceneFresh
                        + " cueFresh=" + shotCueFresh
                        + " trackingHeld=" + trackingHeld
                        + " cueAnchorPresence=" + cueAnchorStr
                        + " cueSourceIndex=" + cueObjectSourceIndex
                        + " " + shotCueVelocityStr
                        + " objectCount=" + objectCount
                        + " rawObjects=" + objectCsv
                        + " objectVelocities=" + objectVelocitiesCsv
                        + " physicalObjects=" + nativeObjectCsv
                        + " motionCuePx=" + actualMotionCuePxStr
                        + " motionCueRadiusPx=" + actualMotionCueRadiusPxStr
                        + " motionCueConfidence=" + actualMotionCueConfidenceStr
                        + " motionCueGuideConfidence=" + actualMotionCueGuideConfidenceStr
                        + " motionCueObservedThisFrame=" + actualMotionCueObservedThisFrame
                        + " motionCueFresh=" + actualCueFresh
                        + " motionCueSource=" + motionCueSource
                        + " " + actualMotionCueVelocityStr
                        + " motionCueTrackStatus=" + motionCueTrackStatus
                        + " motionCueTrackSourceIndex=" + actualMotionCueTrackSourceIndex
                        + " motionCueTrackSceneFrameId=" + actualMotionCueTrackSceneFrameId
                        + " motionCueTrackSceneOverlayGeneration=" + actualMotionCueTrackSceneOverlayGeneration
                        + " motionCueTrackAuthorityAvailable=" + actualMotionCueTrackAuthorityAvailable
                        + " motionCueTrackAuthorityAgeMs=" + actualMotionCueTrackAuthorityAgeMs
                        + " motionCueTrackCandidateCount=" + actualMotionCueTrackCandidateCount
                        + " motionCueTrackPositionErrorPx=" + actualMotionCueTrackPositionErrorPxStr
                        + " motionCueTrackContinuityId=" + actualMotionCueTrackContinuityId
                        + " motionCueTrackEligible=" + actualMotionCueTrackEligible
                        + " motionCueTrackPredictedPx=" + actualMotionCueTrackPredictedPxStr
        );
        // State is saved only after the line is printed, so this frame's velocity was measured
        // against the previous sample and not against itself.
        if (shotCueFresh && cuePxAuthoritative != null && sceneFrameId > 0) {
            PreviousSample nextShot = new PreviousSample(sceneFrameId, tsNs, new PointF(cuePxAuthoritative.x, cuePxAuthoritative.y));
            shotStates.put(stream, nextShot);
        } else {
            // Dropping the sample on a stale frame means a gap breaks the chain: fresh at frame
            // 10, stale at 11 and fresh at 12 gives no velocity at 12.
            shotStates.remove(stream);
        }
        // Same save-or-drop rule for the motion cue; the point is copied into a new PointF, so
        // later changes to the caller's object leave the stored sample unchanged.
        if (actualCueFresh && actualMotionCuePxOptional != null && sceneFrameId > 0) {
            PreviousSample nextActual = new PreviousSample(sceneFrameId, tsNs, new PointF(actualMotionCuePxOptional.x, actualMotionCuePxOptional.y));
            motionCueStates.put(stream, nextActual);
        } else {
            motionCueStates.remove(stream);
        }
    }

    /**
     * Clears every stream's samples at once, so the next fresh frame of any stream starts a new
     * chain and reports no velocity.
     */
    public final synchronized void reset() {
        shotStates.clear();
        motionCueStates.clear();
        sceneStates.clear();
    }

    /**
     * Returns one "index|dtMs|dx|dy|vx|vy|speed" string for each physical ball that has an earlier
     * sample, and stores each ball's current centre for the next frame.
     */
    public static List collectSceneVelocities(
            String stream,
            long sceneFrameId,
            long tsNs,
            List<DetectedBall> objectBalls,
            boolean sceneFresh
    ) {
        // A stale scene or non-positive frame id drops the whole stream entry, so after the next
        // fresh frame no object reports a velocity.
        if (!sceneFresh || sceneFrameId <= 0) {
            sceneStates.remove(stream);
            return EmptyList.INSTANCE;
        }
        Map<Integer, PreviousObjectSample> previousBySourceIndex = sceneStates.get(stream);
        if (previousBySourceIndex == null) {
            previousBySourceIndex = new LinkedHashMap<>();
            sceneStates.put(stream, previousBySourceIndex);
        }
        LinkedHashSet<Integer> seenSourceIndices = new LinkedHashSet<>();
        ArrayList<String> velocities = new ArrayList<>();
        for (DetectedBall ball : objectBalls) {
            // Balls of any other role, and balls with a negative source index, are neither
            // measured nor stored, and the retainAll below drops their old samples.
            if (ball.provenance.role != BallSource.PHYSICAL_BALL) {
                continue;
            }
            int sourceIndex = ball.sourceIndex;
            if (sourceIndex < 0) {
                continue;
            }
            seenSourceIndices.add(Integer.valueOf(sourceIndex));
            PreviousObjectSample previous = previousBySourceIndex.get(Integer.valueOf(sourceIndex));
            PointF center = ball.center;
            // If two balls share a source index in one frame, the second sees the first's sample
            // with an equal frame id, so it gets no velocity and simply replaces that sample.
            if (previous != null && sceneFrameId > previous.frameId && tsNs > previous.timestampNs) {
                double dtSec = (tsNs - previous.timestampNs) / 1_000_000_000.0;
                float dxPx = center.x - previous.center.x;
                float dyPx = center.y - previous.center.y;
                double vxPxPerSec = dxPx / dtSec;
                double vyPxPerSec = dyPx / dtSec;
                // Field order is source index, dt in ms, dx, dy, vx, vy and speed, all in capture
                // pixels and seconds; "|" keeps the entry apart from the ";" and space separators
                // used elsewhere.
                String[] fields = new String[7];
                fields[0] = String.valueOf(sourceIndex);
                fields[1] = formatDouble(dtSec * 1000.0);
                fields[2] = formatFloat(dxPx);
                fields[3] = formatFloat(dyPx);
                fields[4] = formatDouble(vxPxPerSec);
                fields[5] = formatDouble(vyPxPerSec);
                fields[6] = formatDouble(Math.hypot(vxPxPerSec, vyPxPerSec));
                velocities.add(CollectionsKt.joinToString(ArraysKt.asList(fields), "|", "", "", -1, "...", null));
            }
            // Stored even when no velocity was produced, so a ball seen for the first time gets a
            // velocity on the next fresh frame.
            previousBySourceIndex.put(Integer.valueOf(sourceIndex), new PreviousObjectSample(sceneFrameId, tsNs, new PointF(center.x, center.y)));
        }
        // Forget objects that were not seen in this frame.
        previousBySourceIndex.keySet().retainAll(seenSourceIndices);
        // The empty case returns the shared EmptyList, and logFrame turns that into NONE.
        return velocities;
    }

    /**
     * A null velocity gives only velocityValid=false; a valid one gives the dtMs, dPx, vPx,
     * speedPx and vTable keys with no validity flag.
     */
    private String formatShotVelocitySummary(ObservedVelocity v) {
        if (v == null) {
            return "velocityValid=false";
        }
        return "dtMs=" + formatDouble(v.dtMs) + " dPx=(" + formatDouble(v.dxPx) + "," + formatDouble(v.dyPx) + ")"
                + " vPx=(" + formatDouble(v.vxPxPerSec) + "," + formatDouble(v.vyPxPerSec) + ")"
                + " speedPx=" + formatDouble(v.speedPxPerSec)
                + " vTable=(" + formatNullableDouble(v.vxTablePerSec) + "," + formatNullableDouble(v.vyTablePerSec) + ")";
    }

    /**
     * Same layout as the shot summary but every key carries the actual prefix, so both summaries
     * fit on one line without key clashes, and an explicit actualVelocityValid=true is included.
     */
    private String formatActualVelocitySummary(ObservedVelocity v) {
        if (v == null) {
            return "actualVelocityValid=false";
        }
        return "actualVelocityValid=true"
                + " actualDtMs=" + formatDouble(v.dtMs)
                + " actualDPx=(" + formatDouble(v.dxPx) + "," + formatDouble(v.dyPx) + ")"
                + " actualVPx=(" + formatDouble(v.vxPxPerSec) + "," + formatDouble(v.vyPxPerSec) + ")"
                + " actualSpeedPx=" + formatDouble(v.speedPxPerSec)
                + " actualVTable=(" + formatNullableDouble(v.vxTablePerSec) + "," + formatNullableDouble(v.vyTablePerSec) + ")";
    }

    /**
     * Locale.US forces a dot as decimal separator whatever the device locale, with five decimals;
     * for example 1.234567 gives "1.23457".
     */
    public static String formatDouble(double value) {
        return String.format(Locale.US, "%.5f", Double.valueOf(value));
    }

    /**
     * The float is widened to double before formatting; 0.1f prints as "0.10000".
     */
    public static String formatFloat(float value) {
        return String.format(Locale.US, "%.5f", Double.valueOf(value));
    }

    /**
     * A null value prints the NA marker that the other optional fields use too.
     */
    public static String formatNullableDouble(Double value) {
        if (value == null) {
            return "NA";
        }
        return formatDouble(value.doubleValue());
    }

    /**
     * Prints left, top, right and bottom in that order, each with five decimals, or NA for a null
     * rectangle.
     */
    public static String formatRect(RectF rect) {
        if (rect == null) {
            return "NA";
        }
        return "(" + formatFloat(rect.left) + "," + formatFloat(rect.top) + "," + formatFloat(rect.right) + "," + formatFloat(rect.bottom) + ")";
    }

    /**
     * Prints a point as (x,y) with five decimals, or NA when it is null.
     */
    public static String formatPoint(PointF p) {
        if (p == null) {
            return "NA";
        }
        return "(" + formatFloat(p.x) + "," + formatFloat(p.y) + ")";
    }

    // Each set bit in the two masks replaces the matching trailing argument with its default value.
    public static void logFrameWithDefaults(
            String stream,
            long frameId,
            long frameSequence,
            int captureWidth,
            int captureHeight,
            int canvasWidth,
            int canvasHeight,
            long captureMonotonicMs,
            RectF tableRectPx,
            PointF cuePxAuthoritative,
            float cueRadiusPxAuthoritative,
            Float powerPercentAuthoritative,
            boolean powerThrottleActive,
            float powerConfidence,
            float spinSidePx,
            float spinFollowPx,
            float spinConfidence,
            boolean shotGeometryReady,
            long sceneGeneration,
            boolean observedThisFrame,
            boolean trackingHeld,
            float cueAnchorPresenceConfidencePx,
            int cueObjectSourceIndex,
            List<DetectedBall> objectBalls,
            long objectSceneFrameId,
            long objectSceneOverlayGeneration,
            RectF rawTableRectPx,
            RectF markerSelectedTableRectPx,
            PointF actualMotionCuePxOptional,
            float actualMotionCueRadiusPxOptional,
            float actualMotionCueConfidenceOptional,
            float actualMotionCueGuideConfidenceOptional,
            boolean actualMotionCueObservedThisFrame,
            String motionCueSource,
            String motionCueTrackStatus,
            int actualMotionCueTrackSourceIndex,
            long actualMotionCueTrackSceneFrameId,
            long actualMotionCueTrackSceneOverlayGeneration,
            boolean actualMotionCueTrackAuthorityAvailable,
            long actualMotionCueTrackAuthorityAgeMs,
            int actualMotionCueTrackCandidateCount,
            float actualMotionCueTrackPositionErrorPx,
            long actualMotionCueTrackContinuityId,
            boolean actualMotionCueTrackEligible,
            PointF actualMotionCueTrackPredictedPx,
            int defaultMask0,
            int defaultMask1
    ) {
        // Only bits 0x4000000 and 0x10000000 to 0x80000000 of the first mask and bits 0x1 to
        // 0x1000 of the second are read; every other argument, including
        // markerSelectedTableRectPx, is forwarded unchanged.
        RectF rawTableRect = (defaultMask0 & 0x4000000) != 0 ? null : rawTableRectPx;
        PointF motionCuePx = (defaultMask0 & 0x10000000) != 0 ? null : actualMotionCuePxOptional;
        // The default motion-cue radius is the authoritative cue radius, not zero.
        float motionCueRadiusPx = (defaultMask0 & 0x20000000) != 0 ? cueRadiusPxAuthoritative : actualMotionCueRadiusPxOptional;
        float motionCueConfidence = (defaultMask0 & 0x40000000) != 0 ? 0.0f : actualMotionCueConfidenceOptional;
        // 0x80000000 is the int sign bit, so the test compares against zero rather than checking
        // for a positive value.
        float motionCueGuideConfidence = (defaultMask0 & 0x80000000) != 0 ? 0.0f : actualMotionCueGuideConfidenceOptional;
        boolean motionCueObservedThisFrame = (defaultMask1 & 1) != 0 ? false : actualMotionCueObservedThisFrame;
        String source = (defaultMask1 & 2) != 0 ? "NONE" : motionCueSource;
        // The default status NONE never equals LOCKED, so a defaulted status always leaves the
        // motion cue not fresh and its velocity invalid.
        String trackStatus = (defaultMask1 & 4) != 0 ? "NONE" : motionCueTrackStatus;
        // Absent indices, generations, ages and position errors default to -1, while counts and
        // ids default to 0.
        int trackSourceIndex = (defaultMask1 & 8) != 0 ? -1 : actualMotionCueTrackSourceIndex;
        long trackSceneFrameId = (defaultMask1 & 0x10) != 0 ? 0L : actualMotionCueTrackSceneFrameId;
        long trackSceneOverlayGeneration = (defaultMask1 & 0x20) != 0 ? -1L : actualMotionCueTrackSceneOverlayGeneration;
        boolean trackAuthorityAvailable = (defaultMask1 & 0x40) != 0 ? false : actualMotionCueTrackAuthorityAvailable;
        long trackAuthorityAgeMs = (defaultMask1 & 0x80) != 0 ? -1L : actualMotionCueTrackAuthorityAgeMs;
        int trackCandidateCount = (defaultMask1 & 0x100) != 0 ? 0 : actualMotionCueTrackCandidateCount;
        float trackPositionErrorPx = (defaultMask1 & 0x200) != 0 ? -1.0f : actualMotionCueTrackPositionErrorPx;
        long trackContinuityId = (defaultMask1 & 0x400) != 0 ? 0L : actualMotionCueTrackContinuityId;
        boolean trackEligible = (defaultMask1 & 0x800) != 0 ? false : actualMotionCueTrackEligible;
        PointF trackPredictedPx = (defaultMask1 & 0x1000) != 0 ? null : actualMotionCueTrackPredictedPx;
        // Runs on the shared instance, so this path takes the same lock and state as a direct
        // logFrame call.
        INSTANCE.logFrame(
                stream,
                frameId,
                frameSequence,
                captureWidth,
                captureHeight,
                canvasWidth,
                canvasHeight,
                captureMonotonicMs,
                tableRectPx,
                cuePxAuthoritative,
                cueRadiusPxAuthoritative,
                powerPercentAuthoritative,
                powerThrottleActive,
                powerConfidence,
                spinSidePx,
                spinFollowPx,
                spinConfidence,
                shotGeometryReady,
                sceneGeneration,
                observedThisFrame,
                trackingHeld,
                cueAnchorPresenceConfidencePx,
                cueObjectSourceIndex,
                objectBalls,
                objectSceneFrameId,
                objectSceneOverlayGeneration,
                rawTableRect,
                markerSelectedTableRectPx,
                motionCuePx,
                motionCueRadiusPx,
                motionCueConfidence,
                motionCueGuideConfidence,
                motionCueObservedThisFrame,
                source,
                trackStatus,
                trackSourceIndex,
                trackSceneFrameId,
                trackSceneOverlayGeneration,
                trackAuthorityAvailable,
                trackAuthorityAgeMs,
                trackCandidateCount,
                trackPositionErrorPx,
                trackContinuityId,
                trackEligible,
                trackPredictedPx
        );
    }
}
