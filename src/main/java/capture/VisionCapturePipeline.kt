/*
 * Captures the screen through a MediaProjection and hands frames and results between four worker
 * threads (capture, vision, aim, motion) and the main thread. Frames reach the aim thread through
 * submitFrame or submitGuideFrame, and the motion thread through queueCapture; each uses a
 * one-slot mailbox that keeps only the newest item and posts its task only when none is already
 * scheduled. Prediction and detection results reach the main thread through the same mailbox
 * pattern. Direct ByteBuffers are reused through three small pools, each with its own lock, and a
 * buffer always returns to the pool its flag names. Overlay masks are versioned, and retired masks
 * are counted down by captures. stopCapture and restartCapture reset the shared tracking state and
 * post cleanup work to each thread.
 */
package capture

import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.graphics.RectF
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.util.Log
import app.galroria.BallUtilsKt.matchesSnapshot
import app.detect.*
import evveria.OnnxBallDetector
import com.ralriria.balltrajectoryoverlay.overlay.OverlayService
import overlay.view.FrameUpdateCallback
import overlay.view.AuthorityAnchor
import overlay.view.OverlayResetTask
import overlay.view.TrackState
import overlay.view.Tracker
import java.nio.ByteBuffer
import java.util.ArrayDeque

internal class VisionCapturePipeline(
    service: OverlayService,
    resultCode: Int,
    resultData: Intent,
    @JvmField val disabled: Boolean,
    frameUpdateCallback: FrameUpdateCallback,
    extraFrameUpdateCallback: FrameUpdateCallback,
    @JvmField val endSessionTask: OverlayResetTask,
    val overlayListener: FrameUpdateCallback,
    @JvmField val clearShotGeometryTask: OverlayResetTask,
    val outputListener: FrameUpdateCallback,
) {
    /**
     * The projection comes from the result code and intent of a granted projection request. It is
     * built before the init block registers projectionCallback on it. Because the property type is
     * non-null, a null return from getMediaProjection makes construction throw a
     * NullPointerException.
     */
    @JvmField val mediaProjection: MediaProjection = run {
        val appContext = service.applicationContext
        val manager =
            appContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        manager.getMediaProjection(resultCode, resultData)
    }

    /**
     * Set outside the code shown here; releaseDisplay detaches its listener, closes it and nulls
     * it.
     */
    @JvmField var imageReader: ImageReader? = null
    @JvmField var virtualDisplay: VirtualDisplay? = null
    private var captureWidth = 0
    private var captureHeight = 0
    private var captureDpi = 0
    /**
     * Set once by stopCapture, which returns early once it is true. Every submit, queue and post
     * helper checks it, so work arriving after a stop is dropped.
     */
    @JvmField var stopped = false
    @JvmField var lastImageAtMs = 0L

    @Volatile @JvmField var deviceReady = false
    @JvmField var lastFrameSequence = 0L

    /**
     * queueCapture accepts only frames captured before this time, and submitFrame's motion window
     * needs the same. Resetting it to 0 therefore shuts both out for any non-negative timestamp.
     */
    @Volatile @JvmField var frameTimeCutoff = 0L
    /**
     * queueCapture needs a non-null region and a finite radius above 2. Without both, no
     * MotionFrame is built.
     */
    @Volatile @JvmField var captureRegion: RectF? = null
    @Volatile @JvmField var motionRadius = 0f
    @JvmField var overlayEnabled = false

    // The stored proposal mode is read, but YOLO v4 is always used.
    @Volatile
    private var detectorModel: DetectorModel = run {
        service.applicationContext
            .getSharedPreferences("ball_trajectory_overlay", Context.MODE_PRIVATE)
            .getString("vision_ball_proposal_mode", null)
        DetectorModel.YOLO_V4
    }
    /**
     * The shared detector is built at construction. The aim and motion threads instead create
     * their own detectors lazily, through aimDetector and motionDetector.
     */
    @JvmField val detector =
        TableDetector(Holder(OnnxBallDetector(service.applicationContext)))
    @JvmField val proposalHolder =
        Holder<OnnxBallDetector?>(null)
    private val appContext: Context = service.applicationContext
    @JvmField val tracker = DialTracker()
    @JvmField var detectionActive = false
    private val spinDetector = CueDetector()

    /**
     * Starts unseeded, with -1 markers. queueCapture does nothing until seedState.isTracking is
     * true.
     */
    @JvmField val seedState = Tracker().apply {
        state = TrackState.UNSEEDED
        sourceIndex = -1
        sceneOverlayGeneration = -1L
    }
    @JvmField val seedHolder = Holder<OnnxBallDetector?>(null)

    /** The aim thread's own ball detector, made there on first use; DeferredAction 5 closes it. */
    fun aimDetector(): OnnxBallDetector =
        proposalHolder.detector ?: OnnxBallDetector(appContext).also { proposalHolder.detector = it }

    /** The motion thread's own ball detector, made there on first use; DeferredAction 6 closes it. */
    fun motionDetector(): OnnxBallDetector =
        seedHolder.detector ?: OnnxBallDetector(appContext).also { seedHolder.detector = it }

    /** The aim thread's last result with the power control held: the scene, power and spin of the shot let go. */
    @Volatile @JvmField var shotAtRelease: DetectionResult? = null
    /**
     * Every submit and post checks isSettled(epoch) against it. restartCapture advances it with
     * nextSequence and passes the new value to the vision thread.
     */
    @JvmField val frameGate = SequenceTracker()
    /**
     * These four are reset together by stopCapture and restartCapture. lockState starts in ACQUIRE
     * and returns to it through startAcquire.
     */
    @JvmField val snapshotStore = TableSnapshotStore()
    @JvmField val trackCache = AimCache()
    @JvmField val ballTracker = BallTracker()
    @JvmField val lockState = ShotStateMachine().apply { phase = ShotPhase.ACQUIRE }

    /**
     * All four threads start during construction, and each gets a Handler bound to its own looper.
     * Posting to a handler serialises that work on its thread.
     */
    @JvmField val captureThread = HandlerThread("BallCaptureV352").apply { start() }
    @JvmField val visionThread =
        HandlerThread("BallVisionV352", Process.THREAD_PRIORITY_BACKGROUND).apply { start() }
    @JvmField val aimThread =
        HandlerThread("BallAimFastV452").apply { start() }
    @JvmField val motionThread =
        HandlerThread("BallActualMotionV463", Process.THREAD_PRIORITY_BACKGROUND).apply { start() }
    @JvmField val captureHandler = Handler(captureThread.looper)
    @JvmField val visionHandler = Handler(visionThread.looper)
    @JvmField val aimHandler = Handler(aimThread.looper)
    @JvmField val motionHandler = Handler(motionThread.looper)
    @JvmField val mainHandler = Handler(service.applicationContext.mainLooper)

    @Volatile @JvmField var currentDetections: List<DetectedBall> = emptyList()
    @Volatile @JvmField var lastDetections: List<DetectedBall> = emptyList()
    /**
     * The synchronized mask methods replace this object as a whole rather than editing it in
     * place, so a reader that loads it once sees one consistent state.
     */
    @Volatile @JvmField var maskState = OverlayMaskState()

    @Volatile @JvmField var enabled = true

    // Pools of reusable direct buffers, each guarded by its own lock.
    @JvmField val imageLock = Any()
    /**
     * Holds up to 3 buffers for obtainDirectBuffer and recycleBuffer. pendingFrame below is
     * guarded by the same lock.
     */
    @JvmField val imageBuffers = ArrayDeque<ByteBuffer>(3)

    @JvmField var pendingFrame: CapturedFrame? = null
    @JvmField var frameReady = false

    @JvmField val motionLock = Any()
    /**
     * Holds up to 2 buffers, used for frame copies published to the aim thread. latestFrame and
     * postScheduled share this lock.
     */
    @JvmField val motionBuffers = ArrayDeque<ByteBuffer>(2)

    /**
     * A one-slot mailbox for the aim thread. publishLatest posts aimTask only when postScheduled
     * was false, so many publishes in a row cost one post.
     */
    @JvmField var latestFrame: CapturedFrame? = null
    @JvmField var postScheduled = false

    @JvmField val seedLock = Any()
    /**
     * Holds up to 2 buffers for MotionFrame copies. pendingCapture and captureScheduled share this
     * lock.
     */
    @JvmField val seedBuffers = ArrayDeque<ByteBuffer>(2)

    /**
     * The motion thread's mailbox. It follows the same newest-wins, post-once pattern as
     * latestFrame.
     */
    @JvmField var pendingCapture: MotionFrame? = null
    @JvmField var captureScheduled = false

    @JvmField val predictionLock = Any()
    /**
     * Overwritten by each postPredictionIfUnscheduled call. stopCapture clears it and removes
     * predictionTask from the main handler.
     */
    @JvmField var pendingPrediction: PendingFastAimPresentation? = null
    @JvmField var predictionScheduled = false

    @JvmField val predictionTask = PipelineTask(this, 0)

    @JvmField val detectionLock = Any()
    @JvmField var pendingDetection: PendingDetection? = null
    @JvmField var detectionScheduled = false
    /**
     * The highest scene generation that clearProcessed has marked done. It only rises, until
     * resetProcessed sets it back to 0.
     */
    @Volatile private var processedUpTo = 0L

    @JvmField val detectionTask = PipelineTask(this, 1)

    private val motionTask = PipelineTask(this, 2)

    /**
     * Property initialisers and init blocks run in the order they appear, so this must be assigned
     * before the init block below registers it.
     */
    @JvmField val projectionCallback = ProjectionCallback(this)

    init {
        // Registered with captureHandler, so projection callbacks run on the capture thread.
        mediaProjection.registerCallback(projectionCallback, captureHandler)
    }

    @JvmField val visionTask = PipelineTask(this, 4)

    private val aimTask = PipelineTask(this, 3)

    val maskSnapshot: OverlayMaskSnapshot
        /**
         * Retired segments and records come first, oldest first, and the current ones follow; the
         * segments in that order within each paint layer, so that one layer's strokes of every mask
         * stand together and blendPixel removes that layer from a pixel once. The generation ids
         * tell the consumer which masks to pass to releaseRetiredMasks.
         */
        @Synchronized get() {
            // The state is read once so that segments, records, ids and version all come from the
            // same object.
            val state = maskState
            // With no segments, the ids array is empty, but the current draw records are still
            // returned.
            if (state.currentSegments.isEmpty() && state.retired.isEmpty()) {
                return OverlayMaskSnapshot(
                    emptyList<NormalizedSegment>(),
                    state.drawRecords,
                    LongArray(0),
                    state.version
                )
            }
            val segments = ArrayList<NormalizedSegment>(
                state.currentSegments.size + state.retired.sumOf { it.segments.size }
            )
            val records = ArrayList<OverlayVisualKey>(
                state.drawRecords.size + state.retired.size
            )
            // Retired entries are appended in updateOverlayMasks, so this loop walks them oldest
            // first. For example, retired A on layer 1 plus current B on layer 0 and C on layer 1
            // gives [A, B, C], which the sort turns into [B, A, C].
            state.retired.forEach { segments.addAll(it.segments) }
            state.retired.forEach { records.addAll(it.drawRecords) }
            segments.addAll(state.currentSegments)
            records.addAll(state.drawRecords)
            // Stable: the masks keep their order within a layer.
            segments.sortBy { it.paintLayerId }
            return OverlayMaskSnapshot(
                segments,
                records,
                LongArray(state.retired.size) { state.retired[it].generationId },
                state.version
            )
        }

    // Retired masks stay for 4 captures; at most 12 are kept.
    @Synchronized
    fun updateOverlayMasks(
        segments: List<NormalizedSegment>,
        records: List<OverlayVisualKey>
    ) {
        // When disabled, every mask is dropped, retired ones included, and the version returns to
        // that of a fresh state.
        if (disabled) {
            maskState = OverlayMaskState()
            return
        }
        // Segments with a usable paint (layer ≥ 0, rgb ≥ 0, alpha > 0 and half width > 0) are
        // copied through copyForGeometry. All other segments are stored as the same instance the
        // caller passed.
        val owned = segments.mapTo(ArrayList(segments.size)) { src ->
            if (src.paintLayerId >= 0 && src.paintRgb >= 0 && src.paintAlpha > 0f && src.paintHalfWidth > 0f) NormalizedSegment.copyForGeometry(src) else src
        }
        // A new list, so later changes to the caller's list do not change the stored state.
        val ownedRecords = records.map { it }
        val previous = maskState
        // Lists are compared by element equality. An unchanged update keeps the version, so a
        // consumer can skip repainting.
        if (owned == previous.currentSegments && ownedRecords == previous.drawRecords) return
        val version = previous.version + 1L
        // Worked example: at version 5 with segments [S1, S2], an update to [S2, S3] produces
        // version 6 and retires a copy of S1. A matching S2 stays active.
        val retiredGeometry = retiredSegments(previous.currentSegments, owned)
        // Draw records retire as a whole list whenever the new list differs from the old one.
        val retiredRecords = if (ownedRecords == previous.drawRecords) emptyList() else previous.drawRecords
        // If nothing retired (for example, an update that only adds segments), the old retired
        // list is kept. Otherwise a mask with generation id equal to the new version and 4
        // captures is appended, and takeLast(12) evicts the oldest entry when a 13th arrives.
        val retired = if (retiredGeometry.isEmpty() && retiredRecords.isEmpty()) previous.retired else {
            (previous.retired + RetiredOverlayMask(version, retiredGeometry, retiredRecords, 4)).takeLast(12)
        }
        maskState = OverlayMaskState(owned, ownedRecords, retired, version)
    }

    // Counts one capture against each listed retired mask and drops used-up ones.
    @Synchronized
    fun releaseRetiredMasks(generationIds: LongArray) {
        if (generationIds.isEmpty()) return
        val state = maskState
        if (state.retired.isEmpty()) return
        val remaining = ArrayList<RetiredOverlayMask>(state.retired.size)
        for (mask in state.retired) {
            // Each listed id takes one capture off its mask. A mask that starts at 4 and is listed
            // in four calls reaches 0 and is dropped. Masks not listed keep their count.
            val captures =
                if (mask.generationId in generationIds) mask.capturesRemaining - 1 else mask.capturesRemaining
            if (captures > 0) {
                remaining.add(RetiredOverlayMask(mask.generationId, mask.segments, mask.drawRecords, captures))
            }
        }
        // The version is not bumped here, because only the retired list changes.
        maskState = OverlayMaskState(state.currentSegments, state.drawRecords, remaining, state.version)
    }

    @Synchronized
    fun stopCapture() {
        // Repeat calls do nothing. Setting the flag first makes concurrent submits, which check
        // stopped, drop new work while the reset runs.
        if (stopped) return
        stopped = true
        snapshotStore.clear()
        trackCache.clear()
        ballTracker.reset()
        lockState.startAcquire()
        resetProcessed()
        frameTimeCutoff = 0L
        captureRegion = null
        motionRadius = 0f
        // Each pending slot is cleared under its own lock, and the posted task is removed from the
        // main handler, so no stale result reaches the main thread after the stop.
        synchronized(predictionLock) {
            pendingPrediction = null
            predictionScheduled = false
        }
        mainHandler.removeCallbacks(predictionTask)
        synchronized(detectionLock) {
            pendingDetection = null
            detectionScheduled = false
        }
        mainHandler.removeCallbacks(detectionTask)
        // Pending frames are first returned to their pools, and the pools are then emptied, so
        // those buffers are dropped along with the rest.
        flushPendingFrame()
        flushPendingAnalysis()
        flushPendingCapture()
        synchronized(imageLock) { imageBuffers.clear() }
        synchronized(motionLock) { motionBuffers.clear() }
        synchronized(seedLock) { seedBuffers.clear() }
        // Each cleanup action is queued behind work already posted to that thread, so it runs
        // after that thread's in-flight task.
        captureHandler.post(DeferredAction(3, this))
        visionHandler.post(DeferredAction(4, this))
        aimHandler.post(DeferredAction(5, this))
        motionHandler.post(DeferredAction(6, this))
    }

    fun releaseDisplay() {
        // runCatching keeps one failing release or close from skipping the steps after it. The
        // listener is detached before the reader is closed.
        virtualDisplay?.runCatching { release() }
        virtualDisplay = null
        imageReader?.runCatching { setOnImageAvailableListener(null, null) }
        imageReader?.runCatching { close() }
        imageReader = null
    }

    // ---- internals ----

    fun obtainDirectBuffer(standardCapacity: Int): ByteBuffer {
        // The scan removes every buffer it passes, keeping only the first one large enough. With a
        // pool of [1 MB, 4 MB] and a 2 MB request, the 1 MB buffer is discarded and the 4 MB
        // buffer is returned. If nothing fits, the pool ends empty and a new buffer is allocated
        // outside the lock.
        synchronized(imageLock) {
            val iterator = imageBuffers.iterator()
            while (iterator.hasNext()) {
                val buffer = iterator.next()
                if (buffer.capacity() >= standardCapacity) {
                    iterator.remove()
                    buffer.clear()
                    return buffer
                }
                iterator.remove()
            }
        }
        return ByteBuffer.allocateDirect(standardCapacity)
    }

    fun recycleFrame(frame: CapturedFrame) {
        val buffer = frame.buffer
        // The flag set when the buffer was taken from the motion pool decides which pool the
        // buffer returns to.
        if (frame.bufferFromAimPool) {
            synchronized(motionLock) {
                buffer.clear()
                // When the pool is full, the incoming buffer replaces the smallest entry only if
                // it is larger; otherwise it is left for the garbage collector. For example, a
                // pool of [2 MB, 3 MB] receiving 4 MB evicts the 2 MB buffer.
                if (motionBuffers.size >= 2) {
                    val smallest = motionBuffers.minByOrNull { it.capacity() } ?: return
                    if (smallest.capacity() < buffer.capacity()) {
                        motionBuffers.removeInstance(smallest)
                        motionBuffers.addLast(buffer)
                    }
                } else {
                    motionBuffers.addLast(buffer)
                }
            }
        } else {
            recycleBuffer(buffer)
        }
    }

    fun recycleCapture(frame: MotionFrame) {
        val buffer = frame.buffer
        synchronized(seedLock) {
            buffer.clear()
            // This follows the same keep-the-larger rule, with 2 slots in the seed pool.
            if (seedBuffers.size >= 2) {
                val smallest = seedBuffers.minByOrNull { it.capacity() } ?: return
                if (smallest.capacity() < buffer.capacity()) {
                    seedBuffers.removeInstance(smallest)
                    seedBuffers.addLast(buffer)
                }
            } else seedBuffers.addLast(buffer)
        }
    }

    fun recycleBuffer(buffer: ByteBuffer) {
        synchronized(imageLock) {
            buffer.clear()
            // This follows the same keep-the-larger rule, with 3 slots in the image pool.
            if (imageBuffers.size >= 3) {
                val smallest =
                    imageBuffers.minByOrNull { it.capacity() } ?: return@synchronized
                if (smallest.capacity() < buffer.capacity()) {
                    imageBuffers.removeInstance(smallest)
                    imageBuffers.addLast(buffer)
                }
            } else {
                imageBuffers.addLast(buffer)
            }
        }
    }

    fun flushPendingFrame() {
        // The slot is emptied under the lock, and the buffer is recycled afterwards. recycleBuffer
        // takes imageLock again by itself.
        val frame = synchronized(imageLock) {
            val next = pendingFrame
            pendingFrame = null
            next
        } ?: return
        recycleBuffer(frame.buffer)
    }

    fun flushPendingAnalysis() {
        val frame = synchronized(motionLock) {
            val next = latestFrame
            latestFrame = null
            next
        } ?: return
        // recycleFrame is used so that the buffer returns to whichever pool its flag names.
        recycleFrame(frame)
    }

    fun flushPendingCapture() {
        val frame = synchronized(seedLock) {
            val next = pendingCapture
            pendingCapture = null
            next
        } ?: return
        recycleCapture(frame)
    }

    // Only runs with verbose actual-motion logging enabled.
    fun queueCapture(frame: CapturedFrame) {
        if (!isDebugLoggable(this)) return
        // A frame is queued only while running, settled, captured before the cutoff and with a
        // tracking seed.
        if (stopped || !enabled || !frameGate.isSettled(frame.epoch)) return
        if (frame.capturedAtMs >= frameTimeCutoff || !seedState.isTracking) return
        val region = captureRegion ?: return
        val radius = motionRadius.takeIf { it.finiteOver2() } ?: return
        val capacity = frame.buffer.capacity()
        // Every pooled buffer examined is removed, including the one that fits. Smaller buffers
        // are discarded, just as in obtainDirectBuffer.
        val buffer = synchronized(seedLock) {
            var reused: ByteBuffer? = null
            val iterator = seedBuffers.iterator()
            while (iterator.hasNext()) {
                val candidate = iterator.next()
                iterator.remove()
                if (candidate.capacity() >= capacity) {
                    candidate.clear()
                    reused = candidate
                    break
                }
            }
            reused
        } ?: ByteBuffer.allocateDirect(capacity)
        // Copies the source from position 0 to its limit. The target is sized by the source's
        // capacity, so the bytes always fit.
        frame.buffer.copyInto(buffer)
        // MotionFrame is Java, so its arguments are positional; region and radius fill table and radiusHint.
        val motionFrame = MotionFrame(
            frame.epoch, frame.sequence,
            frame.capturedAtMs, frame.width, frame.height,
            frame.rowStride, frame.pixelStride, buffer,
            frame.excludedNormalized,
            frame.excludedOverlaySegments,
            frame.overlayMaskVersion,
            RectF(region), radius)
        val previous: MotionFrame?
        val shouldPost: Boolean
        // The newest frame replaces any queued one, and the replaced frame is recycled outside the
        // lock. motionTask is posted only when not already scheduled.
        synchronized(seedLock) {
            previous = pendingCapture
            pendingCapture = motionFrame
            shouldPost = !captureScheduled
            captureScheduled = true
        }
        previous?.let(::recycleCapture)
        if (shouldPost) motionHandler.post(motionTask)
    }

    // Keeps only the newest frame for the aim thread; a replaced frame is recycled.
    private fun publishLatest(frame: CapturedFrame) {
        val previous: CapturedFrame?
        val shouldPost: Boolean
        // postScheduled stays true after posting, so later publishes before it is cleared only
        // swap the frame.
        synchronized(motionLock) {
            previous = latestFrame
            latestFrame = frame
            shouldPost = !postScheduled
            postScheduled = true
        }
        previous?.let(::recycleFrame)
        if (shouldPost) aimHandler.post(aimTask)
    }

    fun submitFrame(frame: CapturedFrame, result: DetectionResult, handOverBuffer: Boolean): Boolean {
        if (stopped || !enabled || !frameGate.isSettled(frame.epoch)) return false
        // A frame passes if matchesSnapshot accepts it, or if it falls in the motion window:
        // captured before the cutoff, with a result from this very frame and overlay version, and
        // with a known table rect. A false return means nothing was published.
        val promotable = matchesSnapshot(frame.sequence, frame.overlayMaskVersion, result)
        val inMotionWindow = frame.capturedAtMs < frameTimeCutoff &&
            result.captureFrameId == frame.sequence &&
            result.overlayGeneration == frame.overlayMaskVersion &&
            result.tableRect != null
        if (!promotable && !inMotionWindow) return false
        // With handOverBuffer, the frame's own buffer travels on. Otherwise the bytes are copied
        // into a motion-pool buffer and flagged, so recycleFrame returns it to that pool.
        // CapturedFrame is Java: copyWith keeps the frame's buffer with mask bit 0x100 and its
        // guide geometry with bit 0x8000.
        val queued = if (handOverBuffer) CapturedFrame.copyWith(frame, null, frame.bufferFromAimPool, null, result, 0x8100) else {
            // The copy path leaves the caller's buffer untouched. The caller keeps ownership of
            // it.
            val owned = obtainMotionBuffer(frame.buffer.capacity())
            frame.buffer.copyInto(owned)
            CapturedFrame.copyWith(frame, owned, true, null, result, 0x8000)
        }
        publishLatest(queued)
        return true
    }

    fun submitGuideFrame(frame: CapturedFrame, guide: GuideGeometry, handOverBuffer: Boolean): Boolean {
        if (stopped || !enabled || !frameGate.isSettled(frame.epoch)) return false
        val queued = if (handOverBuffer) {
            // The guide's rect is copied, so changes to the caller's RectF do not reach the queued
            // frame.
            CapturedFrame.copyWith(frame, null, frame.bufferFromAimPool, GuideGeometry(RectF(guide.table), guide.radius), null, 0x100)
        } else {
            val owned = obtainMotionBuffer(frame.buffer.capacity())
            frame.buffer.copyInto(owned)
            CapturedFrame.copyWith(
                frame,
                owned,
                true,
                GuideGeometry(RectF(guide.table), guide.radius),
                null,
                0
            )
        }
        publishLatest(queued)
        return true
    }

    fun obtainMotionBuffer(capacity: Int): ByteBuffer {
        // Same scan as obtainDirectBuffer, but on the motion pool. Undersized buffers are
        // discarded, and a new direct buffer is allocated when nothing fits.
        synchronized(motionLock) {
            val iterator = motionBuffers.iterator()
            while (iterator.hasNext()) {
                val buffer = iterator.next()
                if (buffer.capacity() >= capacity) { iterator.remove(); buffer.clear(); return buffer }
                iterator.remove()
            }
        }
        return ByteBuffer.allocateDirect(capacity)
    }

    /**
     * Zero and negative generations count as already processed, so postDetectionIfUnscheduled drops
     * results whose scene generation is 0 or below.
     */
    fun hasProcessed(generation: Long): Boolean =
        generation <= 0L || generation <= processedUpTo

    @Synchronized
    fun resetProcessed() {
        processedUpTo = 0L
    }

    fun restartCapture() {
        // A new sequence is taken before the reset. It is passed to the vision thread's
        // DeferredCall, while frames still carrying an older epoch are left to
        // frameGate.isSettled. Unlike stopCapture, this method leaves stopped and the buffer pools
        // unchanged.
        val generation = frameGate.nextSequence()
        snapshotStore.clear()
        trackCache.clear()
        ballTracker.reset()
        lockState.startAcquire()
        resetProcessed()
        frameTimeCutoff = 0L
        captureRegion = null
        motionRadius = 0f
        motionHandler.post(DeferredAction(11, this))
        aimHandler.post(DeferredAction(12, this))
        visionHandler.post(DeferredCall(this, generation, 3))
    }

    companion object {
        /**
         * NaN and infinite values fail isFinite, so only real values above 2 pass.
         */
        private fun Float.finiteOver2() = isFinite() && this > 2f

        private fun ByteBuffer.copyInto(target: ByteBuffer): ByteBuffer {
            // duplicate leaves the source's position and limit unchanged. After the flip, the
            // target reads from 0 to the number of bytes copied; a 1000-byte limit gives a target
            // limit of 1000.
            val copy = duplicate()
            copy.position(0)
            copy.limit(limit())
            target.clear()
            target.put(copy)
            target.flip()
            return target
        }

        // Removes by identity; ByteBuffer.equals compares contents.
        private fun ArrayDeque<ByteBuffer>.removeInstance(buffer: ByteBuffer) {
            val iterator = iterator()
            while (iterator.hasNext()) {
                if (iterator.next() === buffer) {
                    iterator.remove()
                    return
                }
            }
        }

        @JvmStatic
        fun retiredSegments(
            previous: List<NormalizedSegment>,
            current: ArrayList<NormalizedSegment>
        ): List<NormalizedSegment> {
            // With an empty current list, every previous segment retires as a copy. Otherwise,
            // only those whose geometry-and-paint key is missing from the current set retire.
            if (previous.isEmpty()) return emptyList()
            if (current.isEmpty()) return previous.map { NormalizedSegment.copyForGeometry(it) }
            // Segments are matched by value through OverlayVisualKey, so an equal segment held in
            // a different instance still counts as active.
            val active = HashSet<OverlayVisualKey>(current.size * 2).apply {
                current.forEach { add(OverlayVisualKey(it.startX, it.startY, it.endX, it.endY, it.halfWidth, it.paintRgb, it.paintAlpha, it.paintHalfWidth, it.paintPresenceConditional)) }
            }
            val retired = ArrayList<NormalizedSegment>()
            previous.forEach { old ->
                val geometry = OverlayVisualKey(old.startX, old.startY, old.endX, old.endY, old.halfWidth, old.paintRgb, old.paintAlpha, old.paintHalfWidth, old.paintPresenceConditional)
                if (geometry !in active) retired.add(NormalizedSegment.copyForGeometry(old))
            }
            return retired
        }

        @JvmStatic
        fun flushPendingCaptureOf(pipeline: VisionCapturePipeline) {
            pipeline.flushPendingCapture()
        }

        @JvmStatic
        fun flushPendingFrameOf(pipeline: VisionCapturePipeline) {
            pipeline.flushPendingFrame()
        }

        // Seed from the tracked cue ball, matched to a physical ball of the composite result.
        @JvmStatic
        fun findTrackedBallSeed(
            pipeline: VisionCapturePipeline,
            frame: CapturedFrame,
            tracked: DetectionResult?,
            composite: DetectionResult
        ): AuthorityAnchor? {
            // A presentation-only result, or one from another frame or overlay version, gives no
            // seed.
            if (tracked == null || tracked.presentationOnly ||
                tracked.captureFrameId != frame.sequence ||
                tracked.overlayGeneration != frame.overlayMaskVersion
            ) return null
            val center = tracked.cueBallCenter ?: return null
            val sourceIndex = tracked.cueBallSourceIndex
            // The ball is matched by the tracked cue ball's source index, among composite balls
            // with the physical-ball role.
            val ball = (composite.objectBalls as List<DetectedBall>).firstOrNull {
                it.sourceIndex == sourceIndex && it.provenance.role == BallSource.PHYSICAL_BALL
            } ?: return null
            // The radius falls back in order: the tracked radius, then the ball's radius, then the
            // composite estimate, which is checked at the next step. For example, a NaN tracked
            // radius and a ball radius of 1.5 with an estimate of 9 gives 9.
            val radius = tracked.cueBallRadius.takeIf { it.finiteOver2() }
                ?: ball.radius.takeIf { it.finiteOver2() }
                ?: composite.estimatedBallRadius
            if (sourceIndex < 0 || !center.x.isFinite() || !center.y.isFinite() || !radius.finiteOver2()) {
                return null
            }
            val provenance = ball.provenance
            // The anchor pairs the ball's provenance ids with the current frame's sequence,
            // version and capture time.
            return AuthorityAnchor(
                sourceIndex,
                provenance.captureFrameId,
                provenance.overlayGeneration,
                frame.sequence,
                frame.overlayMaskVersion,
                frame.capturedAtMs,
                PointF(center.x, center.y),
                radius
            )
        }

        // Seed only from a physical ball observed in this very frame.
        @JvmStatic
        fun findPhysicalBallSeed(
            pipeline: VisionCapturePipeline,
            frame: CapturedFrame,
            result: DetectionResult
        ): AuthorityAnchor? {
            // Stricter than findTrackedBallSeed: the result ids, the object-scene ids and the
            // ball's provenance ids must all match this frame.
            if (!result.objectSceneObservedThisFrame) return null
            val sequence = frame.sequence
            val overlayVersion = frame.overlayMaskVersion
            if (result.captureFrameId != sequence || result.overlayGeneration != overlayVersion ||
                result.objectSceneCaptureFrameId != sequence ||
                result.objectSceneOverlayGeneration != overlayVersion
            ) return null
            val sourceIndex = result.cueBallSourceIndex
            if (sourceIndex < 0) return null
            val ball = (result.objectBalls as List<DetectedBall>).firstOrNull {
                it.sourceIndex == sourceIndex &&
                    it.provenance.role == BallSource.PHYSICAL_BALL &&
                    it.provenance.captureFrameId == sequence &&
                    it.provenance.overlayGeneration == overlayVersion
            } ?: return null
            // The ball's own radius is used when it is finite and above 2; otherwise the result's
            // estimate is used.
            val radius = ball.radius.takeIf { it.finiteOver2() } ?: result.estimatedBallRadius
            val center = ball.center
            if (!center.x.isFinite() || !center.y.isFinite() || !radius.finiteOver2()) return null
            return AuthorityAnchor(
                sourceIndex,
                result.objectSceneCaptureFrameId,
                result.objectSceneOverlayGeneration,
                result.captureFrameId,
                result.overlayGeneration,
                frame.capturedAtMs,
                PointF(center.x, center.y),
                radius
            )
        }

        @JvmStatic
        fun isDebugLoggable(pipeline: VisionCapturePipeline): Boolean =
            Log.isLoggable("EvveRiaActualMotion", Log.VERBOSE)

        @JvmStatic
        fun postPredictionIfUnscheduled(
            pipeline: VisionCapturePipeline,
            epoch: Long,
            result: DetectionResult
        ) {
            if (pipeline.stopped || !pipeline.enabled || !pipeline.frameGate.isSettled(epoch)) return
            // The newest result always replaces the pending one. The task is posted only when not
            // already scheduled, so the main thread sees the latest result once.
            synchronized(pipeline.predictionLock) {
                pipeline.pendingPrediction = PendingFastAimPresentation(epoch, result)
                if (!pipeline.predictionScheduled) {
                    pipeline.predictionScheduled = true
                    pipeline.mainHandler.post(pipeline.predictionTask)
                }
            }
        }

        @JvmStatic
        fun postDetectionIfUnscheduled(
            pipeline: VisionCapturePipeline,
            epoch: Long,
            result: DetectionResult
        ) {
            // Results whose scene generation is already processed are dropped before they reach
            // the slot.
            if (pipeline.stopped || !pipeline.enabled || !pipeline.frameGate.isSettled(epoch) ||
                pipeline.hasProcessed(result.objectSceneGeneration)
            ) return
            synchronized(pipeline.detectionLock) {
                pipeline.pendingDetection = PendingDetection(epoch, result)
                if (!pipeline.detectionScheduled) {
                    pipeline.detectionScheduled = true
                    pipeline.mainHandler.post(pipeline.detectionTask)
                }
            }
        }

        @JvmStatic
        fun seedStateOf(pipeline: VisionCapturePipeline): Tracker = pipeline.seedState

        @JvmStatic
        fun overlayEnabledOf(pipeline: VisionCapturePipeline): Boolean = pipeline.overlayEnabled

        @JvmStatic
        fun motionRadiusOf(pipeline: VisionCapturePipeline): Float = pipeline.motionRadius

        @JvmStatic
        fun aimHandlerOf(pipeline: VisionCapturePipeline): Handler = pipeline.aimHandler

        @JvmStatic
        fun ballTrackerOf(pipeline: VisionCapturePipeline): BallTracker = pipeline.ballTracker

        @JvmStatic
        fun snapshotStoreOf(pipeline: VisionCapturePipeline): TableSnapshotStore = pipeline.snapshotStore

        @JvmStatic
        fun detectionActiveOf(pipeline: VisionCapturePipeline): Boolean = pipeline.detectionActive

        @JvmStatic
        fun spinDetectorOf(pipeline: VisionCapturePipeline): CueDetector = pipeline.spinDetector

        @JvmStatic
        fun lockStateOf(pipeline: VisionCapturePipeline): ShotStateMachine = pipeline.lockState

        @JvmStatic
        fun mainHandlerOf(pipeline: VisionCapturePipeline): Handler = pipeline.mainHandler

        @JvmStatic
        fun visionHandlerOf(pipeline: VisionCapturePipeline): Handler = pipeline.visionHandler

        @JvmStatic
        fun hasProcessedOf(pipeline: VisionCapturePipeline, generation: Long): Boolean =
            pipeline.hasProcessed(generation)

        @JvmStatic
        fun clearProcessed(pipeline: VisionCapturePipeline, generation: Long) {
            // Non-positive generations already count as processed, so they are ignored.
            if (generation <= 0L) return
            val cache = pipeline.trackCache
            // Each shared object is cleared under its own monitor, one after another. A cached
            // binding or last track belonging to this generation is dropped.
            synchronized(cache) {
                val key = cache.sceneKey
                if (key != null && key.generation == generation) {
                    cache.sceneKey = null
                    cache.binding = null
                }
            }
            val ballTracker = pipeline.ballTracker
            synchronized(ballTracker) {
                val last = ballTracker.last
                if (last != null && last.sceneGeneration == generation) {
                    ballTracker.last = null
                }
            }
            // This locks the same monitor as the @Synchronized methods. processedUpTo only rises:
            // at 7, clearProcessed(9) sets it to 9, and a later clearProcessed(8) leaves it at 9.
            synchronized(pipeline) {
                if (generation > pipeline.processedUpTo) pipeline.processedUpTo = generation
            }
            synchronized(pipeline.detectionLock) {
                val pending = pipeline.pendingDetection
                // A pending detection whose generation is now processed is discarded.
                // detectionScheduled is left unchanged.
                if (pending != null && pipeline.hasProcessed(pending.result.objectSceneGeneration)) {
                    pipeline.pendingDetection = null
                }
            }
        }

        @JvmStatic
        fun setOverlayEnabled(pipeline: VisionCapturePipeline, enabled: Boolean) {
            pipeline.overlayEnabled = enabled
        }

        @JvmStatic
        fun setMotionRadius(pipeline: VisionCapturePipeline, value: Float) {
            pipeline.motionRadius = value
        }

        @JvmStatic
        fun setCaptureRegion(pipeline: VisionCapturePipeline, region: RectF?) {
            pipeline.captureRegion = region
        }

        @JvmStatic
        fun setFrameTimeCutoff(pipeline: VisionCapturePipeline, cutoff: Long) {
            pipeline.frameTimeCutoff = cutoff
        }

        @JvmStatic
        fun clearLatestFrame(pipeline: VisionCapturePipeline) {
            // Recycles the aim thread's queued frame into the pool its flag names.
            pipeline.flushPendingAnalysis()
        }
    }
}
