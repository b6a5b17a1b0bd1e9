/*
 * Holds one frame's detection output in 48 final fields: frame size, table, rail and cushion
 * rectangles, cue ball geometry, aim and guide points, lists of balls, pockets and detections,
 * confidences, shot power and spin, readiness flags, and long counters that tie the result to
 * capture frames and overlay generations. The full constructor stores the arguments it is given.
 * The masked constructor and copy$default both feed it, the first filling defaults and the second
 * reusing values from an existing result. In both, mask1's bits 0 to 31 follow the first 32
 * declared fields in order and mask2's bits 0 to 15 follow the remaining 16. equals, hashCode and
 * toString cover every field in that same order.
 */
package app.detect;

import android.graphics.PointF;
import android.graphics.RectF;

import app.benchmark.CommonUtils;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

/**
 * The list fields are raw List types, so nothing here checks what objectBalls, pockets,
 * rawYoloDetections, detectionProvenance or nativeObjectLaunches contain. Callers decide the
 * element types.
 */
public final class DetectionResult {

    /**
     * Stored, compared and hashed as given, with no range check, so zero or negative widths pass
     * through. It is mask1 bit 1 in copy$default.
     */
    public final int frameWidth;

    /**
     * Copied without a check, like frameWidth. mask1 bit 2 selects its source in copy$default.
     */
    public final int frameHeight;

    /**
     * May be null, which hashCode counts as 0. RectF is mutable and is held by reference, so
     * editing the same RectF after construction changes this result's equals and hashCode.
     */
    public final RectF tableRect;

    /**
     * A nullable PointF held by reference, so the mutation caveat on tableRect applies. The masked
     * constructor passes it through whatever the mask holds.
     */
    public final PointF cueBallCenter;

    /**
     * Set to 0.0f when mask1 bit 16 is set in the masked constructor. equals uses Float.compare,
     * so NaN matches NaN while 0.0f and -0.0f differ.
     */
    public final float cueBallRadius;

    /**
     * The masked constructor supplies -1 when mask1 bit 32 is set, so -1 is what the default path
     * produces.
     */
    public final int cueBallSourceIndex;

    /**
     * Gets the same default as cueBallSourceIndex, -1, when mask1 bit 64 is set.
     */
    public final int nativeGhostSourceIndex;

    /**
     * May be null. The masked constructor tests no bit for it, so the argument is always stored
     * there.
     */
    public final PointF cueAimPoint;

    /**
     * May be null. getGuideEndCenter returns this same PointF instance, so callers share the
     * stored object.
     */
    public final PointF guideEndCenter;

    /**
     * Must not be null. The masked constructor passes it unchanged, so unlike the last three lists
     * it has no empty-list default.
     */
    public final List objectBalls;

    /**
     * Must not be null and is stored by reference. Like objectBalls, it has no default in the
     * masked constructor.
     */
    public final List pockets;

    /**
     * Compared with Float.compare in equals. copy$default keeps the old value when mask1 bit 2048
     * is set.
     */
    public final float estimatedBallRadius;

    /**
     * copy$default has no argument for this field. It keeps $this.tableConfidence when mask1 bit
     * 4096 is set and otherwise becomes 1.0f.
     */
    public final float tableConfidence;

    /**
     * A plain float, also read through getCueConfidence. mask1 bit 8192 chooses its source in
     * copy$default.
     */
    public final float cueConfidence;

    /**
     * Also read through getCueAimConfidence. mask1 bit 16384 chooses its source in copy$default.
     */
    public final float cueAimConfidence;

    /**
     * Also read through getGuideEndConfidence. mask1 bit 32768 chooses its source in copy$default.
     */
    public final float guideEndConfidence;

    /**
     * May be null, and hashCode counts null as 0. The masked constructor sets it to null when
     * mask1 bit 65536 is set.
     */
    public final RectF outerRailRect;

    /**
     * May be null. The masked constructor sets it to null when mask1 bit 131072 is set.
     */
    public final RectF physicalCushionRect;

    /**
     * Boxed so that it can be null, which is the masked-constructor default under mask1 bit
     * 262144. Equality goes through Float.equals via Intrinsics.areEqual, which, like
     * Float.compare, treats NaN as equal to itself.
     */
    public final Float shotPower;

    /**
     * The masked constructor sets it to 0.0f when mask1 bit 524288 is set.
     */
    public final float shotPowerConfidence;

    /**
     * The masked constructor sets it to false when mask1 bit 1048576 is set.
     */
    public final boolean shotPowerControlActive;

    /**
     * The masked constructor sets it to 0.0f when mask1 bit 2097152 is set. Its sign and range are
     * never checked.
     */
    public final float shotSpinSide;

    /**
     * The masked constructor sets it to 0.0f when mask1 bit 4194304 is set.
     */
    public final float shotSpinFollow;

    /**
     * The masked constructor sets it to 0.0f when mask1 bit 8388608 is set.
     */
    public final float shotSpinConfidence;

    /**
     * The masked constructor takes no argument for it and always passes false. copy$default keeps
     * the old value only when mask1 bit 16777216 is set.
     */
    public final boolean trackingHeldThroughMiss;

    /**
     * copy$default has no argument for it. mask1 bit 33554432 keeps the old value; otherwise it
     * resets to 0.0f.
     */
    public final float cueAnchorPresence;

    /**
     * copy$default always carries this value over from $this, so only the two constructors can set
     * a new one.
     */
    public final float cueAnchorFeltReplacement;

    /**
     * copy$default carries it over from $this, like cueAnchorFeltReplacement. The masked
     * constructor sets it to 0.0f under mask1 bit 134217728.
     */
    public final float cueAnchorSemanticNotBall;

    /**
     * Defaults to true under mask1 bit 268435456 in the masked constructor. It is the only boolean
     * there whose default is true.
     */
    public final boolean objectSceneReady;

    /**
     * The masked constructor sets it to false when mask1 bit 536870912 is set.
     */
    public final boolean objectSceneAcquiring;

    /**
     * Set to false by mask1 bit 1073741824 in the masked constructor. copy$default tests no bit
     * for it and always stores the shotGeometryReady argument.
     */
    public final boolean shotGeometryReady;

    /**
     * The masked constructor always passes 0L for all three shotGeometryAuthority counters. In
     * copy$default they follow mask1 bit 31 (Integer.MIN_VALUE) and mask2 bits 1 and 2.
     */
    public final long shotGeometryAuthorityRevision;
    public final long shotGeometryAuthorityCaptureFrameId;
    public final long shotGeometryAuthorityOverlayGeneration;

    /**
     * The masked constructor sets it to 0L when mask2 bit 4 is set. copy$default always stores the
     * argument.
     */
    public final long frameSequence;

    /**
     * Set to 0L by mask2 bit 8 in the masked constructor. In copy$default the same bit keeps the
     * old value.
     */
    public final long objectSceneGeneration;

    /**
     * Always false from the masked constructor, and always taken from the argument in
     * copy$default.
     */
    public final boolean objectSceneObservedThisFrame;

    /**
     * captureFrameId and overlayGeneration become 0L under mask2 bits 32 and 64 in the masked
     * constructor, and copy$default always takes them from its arguments. The objectScene pair
     * below uses mask2 bits 128 and 256 in both routines.
     */
    public final long captureFrameId;
    public final long overlayGeneration;
    public final long objectSceneCaptureFrameId;
    public final long objectSceneOverlayGeneration;
    /**
     * The masked constructor always passes 0L for both physicsInput counters, and copy$default
     * always takes them from its arguments.
     */
    public final long physicsInputCaptureFrameId;
    public final long physicsInputOverlayGeneration;

    /**
     * Always false from the masked constructor. copy$default keeps the old value only under mask2
     * bit 2048 and otherwise sets true.
     */
    public final boolean presentationOnly;

    /**
     * Defaults to EmptyList.INSTANCE under mask2 bit 4096. copy$default has no argument for it and
     * always reuses $this's list.
     */
    public final List rawYoloDetections;

    /**
     * Defaults to EmptyList.INSTANCE under mask2 bit 8192 in the masked constructor.
     */
    public final List detectionProvenance;

    /**
     * The masked constructor sets it to false when mask2 bit 16384 is set.
     */
    public final boolean nativeObjectLaunchRequired;

    /**
     * Defaults to EmptyList.INSTANCE under mask2 bit 32768. It is stored by reference, and
     * getNativeObjectLaunches returns it as is.
     */
    public final List nativeObjectLaunches;

    // Arguments whose bit is set in mask1/mask2 are replaced by their default values.
    public DetectionResult(int frameWidth, int frameHeight, RectF tableRect, PointF cueBallCenter, float cueBallRadius, int cueBallSourceIndex, int nativeGhostSourceIndex, PointF cueAimPoint, PointF guideEndCenter, List objectBalls, List pockets, float estimatedBallRadius, float tableConfidence, float cueConfidence, float cueAimConfidence, float guideEndConfidence, RectF outerRailRect, RectF physicalCushionRect, Float shotPower, float shotPowerConfidence, boolean shotPowerControlActive, float shotSpinSide, float shotSpinFollow, float shotSpinConfidence, float cueAnchorPresence, float cueAnchorFeltReplacement, float cueAnchorSemanticNotBall, boolean objectSceneReady, boolean objectSceneAcquiring, boolean shotGeometryReady, long frameSequence, long objectSceneGeneration, long captureFrameId, long overlayGeneration, long objectSceneCaptureFrameId, long objectSceneOverlayGeneration, ArrayList rawYoloDetections, ArrayList detectionProvenance, boolean nativeObjectLaunchRequired, List nativeObjectLaunches, int mask1, int mask2) {
        // Each bit is tested for one field only. mask1 = 48 (16 | 32) makes cueBallRadius 0.0f and
        // cueBallSourceIndex -1, and every other argument is used as passed. Arguments whose bits
        // are never tested here, such as frameWidth or cueAimPoint, are always stored. The fields
        // this constructor has no parameter for get false or 0L.
        this(frameWidth, frameHeight, tableRect, cueBallCenter,
                (mask1 & 16) != 0 ? 0.0f : cueBallRadius,
                (mask1 & 32) != 0 ? -1 : cueBallSourceIndex,
                (mask1 & 64) != 0 ? -1 : nativeGhostSourceIndex,
                cueAimPoint, guideEndCenter, objectBalls, pockets,
                estimatedBallRadius, tableConfidence, cueConfidence, cueAimConfidence, guideEndConfidence,
                (mask1 & 65536) != 0 ? null : outerRailRect,
                (mask1 & 131072) != 0 ? null : physicalCushionRect,
                (mask1 & 262144) != 0 ? null : shotPower,
                (mask1 & 524288) != 0 ? 0.0f : shotPowerConfidence,
                (mask1 & 1048576) != 0 ? false : shotPowerControlActive,
                (mask1 & 2097152) != 0 ? 0.0f : shotSpinSide,
                (mask1 & 4194304) != 0 ? 0.0f : shotSpinFollow,
                (mask1 & 8388608) != 0 ? 0.0f : shotSpinConfidence,
                false,
                (mask1 & 33554432) != 0 ? 0.0f : cueAnchorPresence,
                (mask1 & 67108864) != 0 ? 0.0f : cueAnchorFeltReplacement,
                (mask1 & 134217728) != 0 ? 0.0f : cueAnchorSemanticNotBall,
                (mask1 & 268435456) != 0 ? true : objectSceneReady,
                (mask1 & 536870912) != 0 ? false : objectSceneAcquiring,
                (mask1 & 1073741824) != 0 ? false : shotGeometryReady,
                0L, 0L, 0L,
                (mask2 & 4) != 0 ? 0L : frameSequence,
                (mask2 & 8) != 0 ? 0L : objectSceneGeneration,
                false,
                (mask2 & 32) != 0 ? 0L : captureFrameId,
                (mask2 & 64) != 0 ? 0L : overlayGeneration,
                (mask2 & 128) != 0 ? 0L : objectSceneCaptureFrameId,
                (mask2 & 256) != 0 ? 0L : objectSceneOverlayGeneration,
                0L, 0L, false,
                (mask2 & 4096) != 0 ? EmptyList.INSTANCE : rawYoloDetections,
                (mask2 & 8192) != 0 ? EmptyList.INSTANCE : detectionProvenance,
                (mask2 & 16384) != 0 ? false : nativeObjectLaunchRequired,
                (mask2 & 32768) != 0 ? EmptyList.INSTANCE : nativeObjectLaunches);
    }

    /**
     * Stores every argument as given, with no copying or clamping. The five lists are null-checked
     * before any field is assigned. The points, the three rects and shotPower may be null, and
     * equals, hashCode and toString all allow for that.
     */
    public DetectionResult(int frameWidth, int frameHeight, RectF tableRect, PointF cueBallCenter, float cueBallRadius, int cueBallSourceIndex, int nativeGhostSourceIndex, PointF cueAimPoint, PointF guideEndCenter, List objectBalls, List pockets, float estimatedBallRadius, float tableConfidence, float cueConfidence, float cueAimConfidence, float guideEndConfidence, RectF outerRailRect, RectF physicalCushionRect, Float shotPower, float shotPowerConfidence, boolean shotPowerControlActive, float shotSpinSide, float shotSpinFollow, float shotSpinConfidence, boolean trackingHeldThroughMiss, float cueAnchorPresence, float cueAnchorFeltReplacement, float cueAnchorSemanticNotBall, boolean objectSceneReady, boolean objectSceneAcquiring, boolean shotGeometryReady, long shotGeometryAuthorityRevision, long shotGeometryAuthorityCaptureFrameId, long shotGeometryAuthorityOverlayGeneration, long frameSequence, long objectSceneGeneration, boolean objectSceneObservedThisFrame, long captureFrameId, long overlayGeneration, long objectSceneCaptureFrameId, long objectSceneOverlayGeneration, long physicsInputCaptureFrameId, long physicsInputOverlayGeneration, boolean presentationOnly, List rawYoloDetections, List detectionProvenance, boolean nativeObjectLaunchRequired, List nativeObjectLaunches) {
        // Intrinsics.checkNotNullParameter throws with the parameter name in its message, so the
        // first null list in this order is the one reported.
        Intrinsics.checkNotNullParameter(objectBalls, "objectBalls");
        Intrinsics.checkNotNullParameter(pockets, "pockets");
        Intrinsics.checkNotNullParameter(rawYoloDetections, "rawYoloDetections");
        Intrinsics.checkNotNullParameter(detectionProvenance, "detectionProvenance");
        Intrinsics.checkNotNullParameter(nativeObjectLaunches, "nativeObjectLaunches");
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.tableRect = tableRect;
        this.cueBallCenter = cueBallCenter;
        this.cueBallRadius = cueBallRadius;
        this.cueBallSourceIndex = cueBallSourceIndex;
        this.nativeGhostSourceIndex = nativeGhostSourceIndex;
        this.cueAimPoint = cueAimPoint;
        this.guideEndCenter = guideEndCenter;
        this.objectBalls = objectBalls;
        this.pockets = pockets;
        this.estimatedBallRadius = estimatedBallRadius;
        this.tableConfidence = tableConfidence;
        this.cueConfidence = cueConfidence;
        this.cueAimConfidence = cueAimConfidence;
        this.guideEndConfidence = guideEndConfidence;
        this.outerRailRect = outerRailRect;
        this.physicalCushionRect = physicalCushionRect;
        this.shotPower = shotPower;
        this.shotPowerConfidence = shotPowerConfidence;
        this.shotPowerControlActive = shotPowerControlActive;
        this.shotSpinSide = shotSpinSide;
        this.shotSpinFollow = shotSpinFollow;
        this.shotSpinConfidence = shotSpinConfidence;
        this.trackingHeldThroughMiss = trackingHeldThroughMiss;
        this.cueAnchorPresence = cueAnchorPresence;
        this.cueAnchorFeltReplacement = cueAnchorFeltReplacement;
        this.cueAnchorSemanticNotBall = cueAnchorSemanticNotBall;
        this.objectSceneReady = objectSceneReady;
        this.objectSceneAcquiring = objectSceneAcquiring;
        this.shotGeometryReady = shotGeometryReady;
        this.shotGeometryAuthorityRevision = shotGeometryAuthorityRevision;
        this.shotGeometryAuthorityCaptureFrameId = shotGeometryAuthorityCaptureFrameId;
        this.shotGeometryAuthorityOverlayGeneration = shotGeometryAuthorityOverlayGeneration;
        this.frameSequence = frameSequence;
        this.objectSceneGeneration = objectSceneGeneration;
        this.objectSceneObservedThisFrame = objectSceneObservedThisFrame;
        this.captureFrameId = captureFrameId;
        this.overlayGeneration = overlayGeneration;
        this.objectSceneCaptureFrameId = objectSceneCaptureFrameId;
        this.objectSceneOverlayGeneration = objectSceneOverlayGeneration;
        this.physicsInputCaptureFrameId = physicsInputCaptureFrameId;
        this.physicsInputOverlayGeneration = physicsInputOverlayGeneration;
        this.presentationOnly = presentationOnly;
        this.rawYoloDetections = rawYoloDetections;
        this.detectionProvenance = detectionProvenance;
        this.nativeObjectLaunchRequired = nativeObjectLaunchRequired;
        this.nativeObjectLaunches = nativeObjectLaunches;
    }

    // Arguments whose bit is set in mask1/mask2 keep the value of $this.
    public static DetectionResult copy$default(DetectionResult $this, int frameWidth, int frameHeight, RectF tableRect, PointF cueBallCenter, float cueBallRadius, int cueBallSourceIndex, int nativeGhostSourceIndex, PointF cueAimPoint, PointF guideEndCenter, List objectBalls, List pockets, float estimatedBallRadius, float cueConfidence, float cueAimConfidence, float guideEndConfidence, RectF outerRailRect, RectF physicalCushionRect, Float shotPower, float shotPowerConfidence, boolean shotPowerControlActive, float shotSpinSide, float shotSpinFollow, float shotSpinConfidence, boolean trackingHeldThroughMiss, boolean objectSceneReady, boolean objectSceneAcquiring, boolean shotGeometryReady, long shotGeometryAuthorityRevision, long shotGeometryAuthorityCaptureFrameId, long shotGeometryAuthorityOverlayGeneration, long frameSequence, long objectSceneGeneration, boolean objectSceneObservedThisFrame, long captureFrameId, long overlayGeneration, long objectSceneCaptureFrameId, long objectSceneOverlayGeneration, long physicsInputCaptureFrameId, long physicsInputOverlayGeneration, ArrayList detectionProvenance, boolean nativeObjectLaunchRequired, List nativeObjectLaunches, int mask1, int mask2) {
        // Each resolved value is $this's field when its bit is set and the argument otherwise. For
        // example, mask1 = 3 keeps $this.frameWidth and $this.frameHeight. A caller that wants to
        // change only tableRect must set every other tested bit.
        int resolvedFrameWidth = (mask1 & 1) != 0 ? $this.frameWidth : frameWidth;
        int resolvedFrameHeight = (mask1 & 2) != 0 ? $this.frameHeight : frameHeight;
        RectF resolvedTableRect = (mask1 & 4) != 0 ? $this.tableRect : tableRect;
        PointF resolvedCueBallCenter = (mask1 & 8) != 0 ? $this.cueBallCenter : cueBallCenter;
        float resolvedCueBallRadius = (mask1 & 16) != 0 ? $this.cueBallRadius : cueBallRadius;
        int resolvedCueBallSourceIndex = (mask1 & 32) != 0 ? $this.cueBallSourceIndex : cueBallSourceIndex;
        int resolvedNativeGhostSourceIndex = (mask1 & 64) != 0 ? $this.nativeGhostSourceIndex : nativeGhostSourceIndex;
        PointF resolvedCueAimPoint = (mask1 & 128) != 0 ? $this.cueAimPoint : cueAimPoint;
        PointF resolvedGuideEndCenter = (mask1 & 256) != 0 ? $this.guideEndCenter : guideEndCenter;
        // When bit 512 is set, the copy shares $this's list instance rather than a copy of it.
        List resolvedObjectBalls = (mask1 & 512) != 0 ? $this.objectBalls : objectBalls;
        List resolvedPockets = (mask1 & 1024) != 0 ? $this.pockets : pockets;
        float resolvedEstimatedBallRadius = (mask1 & 2048) != 0 ? $this.estimatedBallRadius : estimatedBallRadius;
        // There is no tableConfidence parameter, so with bit 4096 clear the copy gets 1.0f, not a
        // caller value.
        float resolvedTableConfidence = (mask1 & 4096) != 0 ? $this.tableConfidence : 1.0f;
        float resolvedCueConfidence = (mask1 & 8192) != 0 ? $this.cueConfidence : cueConfidence;
        float resolvedCueAimConfidence = (mask1 & 16384) != 0 ? $this.cueAimConfidence : cueAimConfidence;
        float resolvedGuideEndConfidence = (mask1 & 32768) != 0 ? $this.guideEndConfidence : guideEndConfidence;
        RectF resolvedOuterRailRect = (65536 & mask1) != 0 ? $this.outerRailRect : outerRailRect;
        RectF resolvedPhysicalCushionRect = (131072 & mask1) != 0 ? $this.physicalCushionRect : physicalCushionRect;
        Float resolvedShotPower = (262144 & mask1) != 0 ? $this.shotPower : shotPower;
        float resolvedShotPowerConfidence = (524288 & mask1) != 0 ? $this.shotPowerConfidence : shotPowerConfidence;
        boolean resolvedShotPowerControlActive = (1048576 & mask1) != 0 ? $this.shotPowerControlActive : shotPowerControlActive;
        float resolvedShotSpinSide = (2097152 & mask1) != 0 ? $this.shotSpinSide : shotSpinSide;
        float resolvedShotSpinFollow = (4194304 & mask1) != 0 ? $this.shotSpinFollow : shotSpinFollow;
        float resolvedShotSpinConfidence = (8388608 & mask1) != 0 ? $this.shotSpinConfidence : shotSpinConfidence;
        boolean resolvedTrackingHeldThroughMiss = (16777216 & mask1) != 0 ? $this.trackingHeldThroughMiss : trackingHeldThroughMiss;
        // The same pattern as tableConfidence: with bit 33554432 clear, the copy's
        // cueAnchorPresence is 0.0f.
        float resolvedCueAnchorPresence = (33554432 & mask1) != 0 ? $this.cueAnchorPresence : 0.0f;
        // These two are read from $this with no bit test, so a copy can never change them. Earlier
        // lines touch $this only when a bit is set, so with all mask bits clear this is the first
        // dereference, and a null $this throws here.
        float resolvedCueAnchorFeltReplacement = $this.cueAnchorFeltReplacement;
        float resolvedCueAnchorSemanticNotBall = $this.cueAnchorSemanticNotBall;
        boolean resolvedObjectSceneReady = (268435456 & mask1) != 0 ? $this.objectSceneReady : objectSceneReady;
        boolean resolvedObjectSceneAcquiring = (536870912 & mask1) != 0 ? $this.objectSceneAcquiring : objectSceneAcquiring;
        // Integer.MIN_VALUE is 0x80000000, bit 31 of mask1, which matches
        // shotGeometryAuthorityRevision as the 32nd declared field. The next two counters continue
        // in mask2 bits 1 and 2.
        long resolvedShotGeometryAuthorityRevision = (Integer.MIN_VALUE & mask1) != 0 ? $this.shotGeometryAuthorityRevision : shotGeometryAuthorityRevision;
        long resolvedShotGeometryAuthorityCaptureFrameId = (mask2 & 1) != 0 ? $this.shotGeometryAuthorityCaptureFrameId : shotGeometryAuthorityCaptureFrameId;
        long resolvedShotGeometryAuthorityOverlayGeneration = (mask2 & 2) != 0 ? $this.shotGeometryAuthorityOverlayGeneration : shotGeometryAuthorityOverlayGeneration;
        long resolvedObjectSceneGeneration = (mask2 & 8) != 0 ? $this.objectSceneGeneration : objectSceneGeneration;
        long resolvedObjectSceneCaptureFrameId = (mask2 & 128) != 0 ? $this.objectSceneCaptureFrameId : objectSceneCaptureFrameId;
        long resolvedObjectSceneOverlayGeneration = (mask2 & 256) != 0 ? $this.objectSceneOverlayGeneration : objectSceneOverlayGeneration;
        // With bit 2048 clear, the copy gets presentationOnly = true whatever $this holds.
        boolean resolvedPresentationOnly = (mask2 & 2048) != 0 ? $this.presentationOnly : true;
        // There is no argument or bit for this list, so the copy always shares $this's
        // rawYoloDetections instance.
        List resolvedRawYoloDetections = $this.rawYoloDetections;
        // This receives an ArrayList argument. A set bit 8192 replaces it with $this's list.
        List resolvedDetectionProvenance = (mask2 & 8192) != 0 ? $this.detectionProvenance : detectionProvenance;
        boolean resolvedNativeObjectLaunchRequired = (mask2 & 16384) != 0 ? $this.nativeObjectLaunchRequired : nativeObjectLaunchRequired;
        List resolvedNativeObjectLaunches = (mask2 & 32768) != 0 ? $this.nativeObjectLaunches : nativeObjectLaunches;
        $this.getClass();
        // The same five null checks the full constructor makes. Here they run on the resolved
        // lists, and the constructor runs them again.
        Intrinsics.checkNotNullParameter(resolvedObjectBalls, "objectBalls");
        Intrinsics.checkNotNullParameter(resolvedPockets, "pockets");
        Intrinsics.checkNotNullParameter(resolvedRawYoloDetections, "rawYoloDetections");
        Intrinsics.checkNotNullParameter(resolvedDetectionProvenance, "detectionProvenance");
        Intrinsics.checkNotNullParameter(resolvedNativeObjectLaunches, "nativeObjectLaunches");
        // Arguments not resolved above go straight to the constructor, so mask bits for them have
        // no effect in copies. They are shotGeometryReady, frameSequence,
        // objectSceneObservedThisFrame, captureFrameId, overlayGeneration and both physicsInput
        // counters.
        return new DetectionResult(resolvedFrameWidth, resolvedFrameHeight, resolvedTableRect, resolvedCueBallCenter, resolvedCueBallRadius, resolvedCueBallSourceIndex, resolvedNativeGhostSourceIndex, resolvedCueAimPoint, resolvedGuideEndCenter, resolvedObjectBalls, resolvedPockets, resolvedEstimatedBallRadius, resolvedTableConfidence, resolvedCueConfidence, resolvedCueAimConfidence, resolvedGuideEndConfidence, resolvedOuterRailRect, resolvedPhysicalCushionRect, resolvedShotPower, resolvedShotPowerConfidence, resolvedShotPowerControlActive, resolvedShotSpinSide, resolvedShotSpinFollow, resolvedShotSpinConfidence, resolvedTrackingHeldThroughMiss, resolvedCueAnchorPresence, resolvedCueAnchorFeltReplacement, resolvedCueAnchorSemanticNotBall, resolvedObjectSceneReady, resolvedObjectSceneAcquiring, shotGeometryReady, resolvedShotGeometryAuthorityRevision, resolvedShotGeometryAuthorityCaptureFrameId, resolvedShotGeometryAuthorityOverlayGeneration, frameSequence, resolvedObjectSceneGeneration, objectSceneObservedThisFrame, captureFrameId, overlayGeneration, resolvedObjectSceneCaptureFrameId, resolvedObjectSceneOverlayGeneration, physicsInputCaptureFrameId, physicsInputOverlayGeneration, resolvedPresentationOnly, resolvedRawYoloDetections, resolvedDetectionProvenance, resolvedNativeObjectLaunchRequired, resolvedNativeObjectLaunches);
    }

    /**
     * Returns the field itself. Only a few fields have accessors here; the rest are read through
     * their public final fields.
     */
    public final float getCueAimConfidence() {
        return this.cueAimConfidence;
    }

    /**
     * Returns the value that copy$default always inherits from $this.
     */
    public final float getCueAnchorFeltReplacement() {
        return this.cueAnchorFeltReplacement;
    }

    /**
     * Returns the value that copy$default always inherits from $this.
     */
    public final float getCueAnchorSemanticNotBall() {
        return this.cueAnchorSemanticNotBall;
    }

    /**
     * Returns the stored float unchanged.
     */
    public final float getCueConfidence() {
        return this.cueConfidence;
    }

    @Override
    public final boolean equals(Object o) {
        // Identity returns true at once. instanceof also rejects null, so equals(null) is false.
        if (this == o) return true;
        if (!(o instanceof DetectionResult)) return false;
        DetectionResult other = (DetectionResult) o;
        // Fields are compared in declaration order, and the first mismatch returns false. Ints,
        // longs and booleans use !=, floats use Float.compare, and objects and lists use
        // Intrinsics.areEqual, which treats two nulls as equal.
        if (this.frameWidth != other.frameWidth) return false;
        if (this.frameHeight != other.frameHeight) return false;
        // RectF.equals compares the four edges, so two distinct RectF objects with the same
        // coordinates count as equal.
        if (!Intrinsics.areEqual(this.tableRect, other.tableRect)) return false;
        if (!Intrinsics.areEqual(this.cueBallCenter, other.cueBallCenter)) return false;
        // Float.compare counts NaN equal to NaN and 0.0f different from -0.0f, unlike the ==
        // operator.
        if (Float.compare(this.cueBallRadius, other.cueBallRadius) != 0) return false;
        if (this.cueBallSourceIndex != other.cueBallSourceIndex) return false;
        if (this.nativeGhostSourceIndex != other.nativeGhostSourceIndex) return false;
        if (!Intrinsics.areEqual(this.cueAimPoint, other.cueAimPoint)) return false;
        if (!Intrinsics.areEqual(this.guideEndCenter, other.guideEndCenter)) return false;
        // Goes through List.equals, so lists with equal elements in the same order match even if
        // they are different instances.
        if (!Intrinsics.areEqual(this.objectBalls, other.objectBalls)) return false;
        if (!Intrinsics.areEqual(this.pockets, other.pockets)) return false;
        if (Float.compare(this.estimatedBallRadius, other.estimatedBallRadius) != 0) return false;
        if (Float.compare(this.tableConfidence, other.tableConfidence) != 0) return false;
        if (Float.compare(this.cueConfidence, other.cueConfidence) != 0) return false;
        if (Float.compare(this.cueAimConfidence, other.cueAimConfidence) != 0) return false;
        if (Float.compare(this.guideEndConfidence, other.guideEndConfidence) != 0) return false;
        if (!Intrinsics.areEqual(this.outerRailRect, other.outerRailRect)) return false;
        if (!Intrinsics.areEqual(this.physicalCushionRect, other.physicalCushionRect)) return false;
        // shotPower is a boxed Float, so Float.equals applies. On NaN and signed zero it agrees
        // with Float.compare.
        if (!Intrinsics.areEqual(this.shotPower, other.shotPower)) return false;
        if (Float.compare(this.shotPowerConfidence, other.shotPowerConfidence) != 0) return false;
        if (this.shotPowerControlActive != other.shotPowerControlActive) return false;
        if (Float.compare(this.shotSpinSide, other.shotSpinSide) != 0) return false;
        if (Float.compare(this.shotSpinFollow, other.shotSpinFollow) != 0) return false;
        if (Float.compare(this.shotSpinConfidence, other.shotSpinConfidence) != 0) return false;
        if (this.trackingHeldThroughMiss != other.trackingHeldThroughMiss) return false;
        if (Float.compare(this.cueAnchorPresence, other.cueAnchorPresence) != 0) return false;
        if (Float.compare(this.cueAnchorFeltReplacement, other.cueAnchorFeltReplacement) != 0) return false;
        if (Float.compare(this.cueAnchorSemanticNotBall, other.cueAnchorSemanticNotBall) != 0) return false;
        if (this.objectSceneReady != other.objectSceneReady) return false;
        if (this.objectSceneAcquiring != other.objectSceneAcquiring) return false;
        if (this.shotGeometryReady != other.shotGeometryReady) return false;
        // The long counters must all match exactly, so two results that differ only in a frame id
        // or generation are not equal.
        if (this.shotGeometryAuthorityRevision != other.shotGeometryAuthorityRevision) return false;
        if (this.shotGeometryAuthorityCaptureFrameId != other.shotGeometryAuthorityCaptureFrameId) return false;
        if (this.shotGeometryAuthorityOverlayGeneration != other.shotGeometryAuthorityOverlayGeneration) return false;
        if (this.frameSequence != other.frameSequence) return false;
        if (this.objectSceneGeneration != other.objectSceneGeneration) return false;
        if (this.objectSceneObservedThisFrame != other.objectSceneObservedThisFrame) return false;
        if (this.captureFrameId != other.captureFrameId) return false;
        if (this.overlayGeneration != other.overlayGeneration) return false;
        if (this.objectSceneCaptureFrameId != other.objectSceneCaptureFrameId) return false;
        if (this.objectSceneOverlayGeneration != other.objectSceneOverlayGeneration) return false;
        if (this.physicsInputCaptureFrameId != other.physicsInputCaptureFrameId) return false;
        if (this.physicsInputOverlayGeneration != other.physicsInputOverlayGeneration) return false;
        if (this.presentationOnly != other.presentationOnly) return false;
        if (!Intrinsics.areEqual(this.rawYoloDetections, other.rawYoloDetections)) return false;
        if (!Intrinsics.areEqual(this.detectionProvenance, other.detectionProvenance)) return false;
        if (this.nativeObjectLaunchRequired != other.nativeObjectLaunchRequired) return false;
        if (!Intrinsics.areEqual(this.nativeObjectLaunches, other.nativeObjectLaunches)) return false;
        // All 48 fields matched.
        return true;
    }

    /**
     * Returns the stored radius unchanged.
     */
    public final float getEstimatedBallRadius() {
        return this.estimatedBallRadius;
    }

    /**
     * Returns the stored PointF itself, so a caller that mutates it alters this result's equality
     * and hash.
     */
    public final PointF getGuideEndCenter() {
        return this.guideEndCenter;
    }

    /**
     * Returns the stored confidence unchanged.
     */
    public final float getGuideEndConfidence() {
        return this.guideEndConfidence;
    }

    /**
     * Returns the stored flag.
     */
    public final boolean isNativeObjectLaunchRequired() {
        return this.nativeObjectLaunchRequired;
    }

    /**
     * Returns the stored list, not a copy.
     */
    public final List getNativeObjectLaunches() {
        return this.nativeObjectLaunches;
    }

    /**
     * Returns the stored list, not a copy, so changes made through it show up in equals and
     * hashCode.
     */
    public final List getObjectBalls() {
        return this.objectBalls;
    }

    /**
     * Returns the flag, which is false for every result built by the masked constructor.
     */
    public final boolean isObjectSceneObservedThisFrame() {
        return this.objectSceneObservedThisFrame;
    }

    /**
     * May return null.
     */
    public final RectF getOuterRailRect() {
        return this.outerRailRect;
    }

    /**
     * May return null.
     */
    public final RectF getPhysicalCushionRect() {
        return this.physicalCushionRect;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the int itself, so frameWidth 1080 starts result at 1080 * 31 =
        // 33480.
        int result = Integer.hashCode(this.frameWidth) * 31;
        // Each CommonUtils helper receives the field, the running result and the multiplier 31.
        // Fields are folded in the same order that equals compares them.
        result = CommonUtils.hashInt(this.frameHeight, result, 31);
        // A nullable object adds 0 when null before the sum is multiplied by 31. Int overflow
        // simply wraps.
        result = (result + (this.tableRect == null ? 0 : this.tableRect.hashCode())) * 31;
        result = (result + (this.cueBallCenter == null ? 0 : this.cueBallCenter.hashCode())) * 31;
        result = CommonUtils.hashFloat(this.cueBallRadius, result, 31);
        result = CommonUtils.hashInt(this.cueBallSourceIndex, result, 31);
        result = CommonUtils.hashInt(this.nativeGhostSourceIndex, result, 31);
        result = (result + (this.cueAimPoint == null ? 0 : this.cueAimPoint.hashCode())) * 31;
        result = (result + (this.guideEndCenter == null ? 0 : this.guideEndCenter.hashCode())) * 31;
        // The lists are never null, so their hashCode is called directly. List.hashCode depends on
        // the elements, so changing a list after construction changes this hash.
        result = (this.objectBalls.hashCode() + result) * 31;
        result = (this.pockets.hashCode() + result) * 31;
        result = CommonUtils.hashFloat(this.estimatedBallRadius, result, 31);
        result = CommonUtils.hashFloat(this.tableConfidence, result, 31);
        result = CommonUtils.hashFloat(this.cueConfidence, result, 31);
        result = CommonUtils.hashFloat(this.cueAimConfidence, result, 31);
        result = CommonUtils.hashFloat(this.guideEndConfidence, result, 31);
        result = (result + (this.outerRailRect == null ? 0 : this.outerRailRect.hashCode())) * 31;
        result = (result + (this.physicalCushionRect == null ? 0 : this.physicalCushionRect.hashCode())) * 31;
        // A boxed shotPower hashes through Float.hashCode, or counts as 0 when null.
        int shotPowerHash = 0;
        if (this.shotPower != null) {
            shotPowerHash = this.shotPower.hashCode();
        }
        result = (result + shotPowerHash) * 31;
        result = CommonUtils.hashFloat(this.shotPowerConfidence, result, 31);
        result = CommonUtils.hashBoolean(this.shotPowerControlActive, result, 31);
        result = CommonUtils.hashFloat(this.shotSpinSide, result, 31);
        result = CommonUtils.hashFloat(this.shotSpinFollow, result, 31);
        result = CommonUtils.hashFloat(this.shotSpinConfidence, result, 31);
        result = CommonUtils.hashBoolean(this.trackingHeldThroughMiss, result, 31);
        result = CommonUtils.hashFloat(this.cueAnchorPresence, result, 31);
        result = CommonUtils.hashFloat(this.cueAnchorFeltReplacement, result, 31);
        result = CommonUtils.hashFloat(this.cueAnchorSemanticNotBall, result, 31);
        result = CommonUtils.hashBoolean(this.objectSceneReady, result, 31);
        result = CommonUtils.hashBoolean(this.objectSceneAcquiring, result, 31);
        result = CommonUtils.hashBoolean(this.shotGeometryReady, result, 31);
        // Long counters go through hashLong, so each frame id and generation contributes to the
        // hash.
        result = CommonUtils.hashLong(this.shotGeometryAuthorityRevision, result, 31);
        result = CommonUtils.hashLong(this.shotGeometryAuthorityCaptureFrameId, result, 31);
        result = CommonUtils.hashLong(this.shotGeometryAuthorityOverlayGeneration, result, 31);
        result = CommonUtils.hashLong(this.frameSequence, result, 31);
        result = CommonUtils.hashLong(this.objectSceneGeneration, result, 31);
        result = CommonUtils.hashBoolean(this.objectSceneObservedThisFrame, result, 31);
        result = CommonUtils.hashLong(this.captureFrameId, result, 31);
        result = CommonUtils.hashLong(this.overlayGeneration, result, 31);
        result = CommonUtils.hashLong(this.objectSceneCaptureFrameId, result, 31);
        result = CommonUtils.hashLong(this.objectSceneOverlayGeneration, result, 31);
        result = CommonUtils.hashLong(this.physicsInputCaptureFrameId, result, 31);
        result = CommonUtils.hashLong(this.physicsInputOverlayGeneration, result, 31);
        result = CommonUtils.hashBoolean(this.presentationOnly, result, 31);
        result = (this.rawYoloDetections.hashCode() + result) * 31;
        result = (this.detectionProvenance.hashCode() + result) * 31;
        result = CommonUtils.hashBoolean(this.nativeObjectLaunchRequired, result, 31);
        // The last field is added with no trailing multiply by 31.
        return this.nativeObjectLaunches.hashCode() + result;
    }

    @Override
    public final String toString() {
        // Fields are read into locals first and then appended in declaration order, the same order
        // that equals and hashCode use.
        int frameWidth = this.frameWidth;
        int frameHeight = this.frameHeight;
        RectF tableRect = this.tableRect;
        PointF cueBallCenter = this.cueBallCenter;
        float cueBallRadius = this.cueBallRadius;
        int cueBallSourceIndex = this.cueBallSourceIndex;
        int nativeGhostSourceIndex = this.nativeGhostSourceIndex;
        PointF cueAimPoint = this.cueAimPoint;
        PointF guideEndCenter = this.guideEndCenter;
        List objectBalls = this.objectBalls;
        List pockets = this.pockets;
        float estimatedBallRadius = this.estimatedBallRadius;
        float tableConfidence = this.tableConfidence;
        float cueConfidence = this.cueConfidence;
        float cueAimConfidence = this.cueAimConfidence;
        float guideEndConfidence = this.guideEndConfidence;
        RectF outerRailRect = this.outerRailRect;
        RectF physicalCushionRect = this.physicalCushionRect;
        Float shotPower = this.shotPower;
        float shotPowerConfidence = this.shotPowerConfidence;
        boolean shotPowerControlActive = this.shotPowerControlActive;
        float shotSpinSide = this.shotSpinSide;
        float shotSpinFollow = this.shotSpinFollow;
        float shotSpinConfidence = this.shotSpinConfidence;
        boolean trackingHeldThroughMiss = this.trackingHeldThroughMiss;
        float cueAnchorPresence = this.cueAnchorPresence;
        float cueAnchorFeltReplacement = this.cueAnchorFeltReplacement;
        float cueAnchorSemanticNotBall = this.cueAnchorSemanticNotBall;
        boolean objectSceneReady = this.objectSceneReady;
        boolean objectSceneAcquiring = this.objectSceneAcquiring;
        boolean shotGeometryReady = this.shotGeometryReady;
        long shotGeometryAuthorityRevision = this.shotGeometryAuthorityRevision;
        long shotGeometryAuthorityCaptureFrameId = this.shotGeometryAuthorityCaptureFrameId;
        long shotGeometryAuthorityOverlayGeneration = this.shotGeometryAuthorityOverlayGeneration;
        long frameSequence = this.frameSequence;
        long objectSceneGeneration = this.objectSceneGeneration;
        boolean objectSceneObservedThisFrame = this.objectSceneObservedThisFrame;
        long captureFrameId = this.captureFrameId;
        long overlayGeneration = this.overlayGeneration;
        long objectSceneCaptureFrameId = this.objectSceneCaptureFrameId;
        long objectSceneOverlayGeneration = this.objectSceneOverlayGeneration;
        long physicsInputCaptureFrameId = this.physicsInputCaptureFrameId;
        long physicsInputOverlayGeneration = this.physicsInputOverlayGeneration;
        boolean presentationOnly = this.presentationOnly;
        List rawYoloDetections = this.rawYoloDetections;
        List detectionProvenance = this.detectionProvenance;
        boolean nativeObjectLaunchRequired = this.nativeObjectLaunchRequired;
        List nativeObjectLaunches = this.nativeObjectLaunches;
        // Produces text such as DetectionResult(frameWidth=1080, frameHeight=1920, tableRect=null,
        // ...). StringBuilder.append prints null references as null, and PointF, RectF and lists
        // use their own toString.
        StringBuilder sb = new StringBuilder("DetectionResult(frameWidth=");
        sb.append(frameWidth);
        sb.append(", frameHeight=");
        sb.append(frameHeight);
        sb.append(", tableRect=");
        sb.append(tableRect);
        sb.append(", cueBallCenter=");
        sb.append(cueBallCenter);
        sb.append(", cueBallRadius=");
        sb.append(cueBallRadius);
        sb.append(", cueBallSourceIndex=");
        sb.append(cueBallSourceIndex);
        sb.append(", nativeGhostSourceIndex=");
        sb.append(nativeGhostSourceIndex);
        sb.append(", cueAimPoint=");
        sb.append(cueAimPoint);
        sb.append(", guideEndCenter=");
        sb.append(guideEndCenter);
        sb.append(", objectBalls=");
        sb.append(objectBalls);
        sb.append(", pockets=");
        sb.append(pockets);
        sb.append(", estimatedBallRadius=");
        sb.append(estimatedBallRadius);
        sb.append(", tableConfidence=");
        sb.append(tableConfidence);
        sb.append(", cueConfidence=");
        sb.append(cueConfidence);
        sb.append(", cueAimConfidence=");
        sb.append(cueAimConfidence);
        sb.append(", guideEndConfidence=");
        sb.append(guideEndConfidence);
        sb.append(", outerRailRect=");
        sb.append(outerRailRect);
        sb.append(", physicalCushionRect=");
        sb.append(physicalCushionRect);
        sb.append(", shotPower=");
        // A null shotPower prints as null; otherwise the Float's value is printed.
        sb.append(shotPower);
        sb.append(", shotPowerConfidence=");
        sb.append(shotPowerConfidence);
        sb.append(", shotPowerControlActive=");
        sb.append(shotPowerControlActive);
        sb.append(", shotSpinSide=");
        sb.append(shotSpinSide);
        sb.append(", shotSpinFollow=");
        sb.append(shotSpinFollow);
        sb.append(", shotSpinConfidence=");
        sb.append(shotSpinConfidence);
        sb.append(", trackingHeldThroughMiss=");
        sb.append(trackingHeldThroughMiss);
        sb.append(", cueAnchorPresence=");
        sb.append(cueAnchorPresence);
        sb.append(", cueAnchorFeltReplacement=");
        sb.append(cueAnchorFeltReplacement);
        sb.append(", cueAnchorSemanticNotBall=");
        sb.append(cueAnchorSemanticNotBall);
        sb.append(", objectSceneReady=");
        sb.append(objectSceneReady);
        sb.append(", objectSceneAcquiring=");
        sb.append(objectSceneAcquiring);
        sb.append(", shotGeometryReady=");
        sb.append(shotGeometryReady);
        sb.append(", shotGeometryAuthorityRevision=");
        sb.append(shotGeometryAuthorityRevision);
        sb.append(", shotGeometryAuthorityCaptureFrameId=");
        sb.append(shotGeometryAuthorityCaptureFrameId);
        sb.append(", shotGeometryAuthorityOverlayGeneration=");
        sb.append(shotGeometryAuthorityOverlayGeneration);
        sb.append(", frameSequence=");
        sb.append(frameSequence);
        sb.append(", objectSceneGeneration=");
        sb.append(objectSceneGeneration);
        sb.append(", objectSceneObservedThisFrame=");
        sb.append(objectSceneObservedThisFrame);
        sb.append(", captureFrameId=");
        sb.append(captureFrameId);
        sb.append(", overlayGeneration=");
        sb.append(overlayGeneration);
        sb.append(", objectSceneCaptureFrameId=");
        sb.append(objectSceneCaptureFrameId);
        sb.append(", objectSceneOverlayGeneration=");
        sb.append(objectSceneOverlayGeneration);
        sb.append(", physicsInputCaptureFrameId=");
        sb.append(physicsInputCaptureFrameId);
        sb.append(", physicsInputOverlayGeneration=");
        sb.append(physicsInputOverlayGeneration);
        sb.append(", presentationOnly=");
        sb.append(presentationOnly);
        sb.append(", rawYoloDetections=");
        sb.append(rawYoloDetections);
        sb.append(", detectionProvenance=");
        sb.append(detectionProvenance);
        sb.append(", nativeObjectLaunchRequired=");
        sb.append(nativeObjectLaunchRequired);
        sb.append(", nativeObjectLaunches=");
        sb.append(nativeObjectLaunches);
        // Closes the text after the last field, with no trailing separator.
        sb.append(")");
        return sb.toString();
    }
}
