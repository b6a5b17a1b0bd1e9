/*
 * Handles each image from an ImageReader. It takes the latest image, applies the frame gate and 30
 * ms spacing, and then decides whether any consumer needs it: a detection pass, a reissued
 * published detection, guide geometry while waiting for the guide to return, or verbose motion
 * capture. Only then is the first plane copied into a pooled direct buffer and wrapped in a
 * CapturedFrame for those consumers. Detection uses a single pendingFrame slot under imageLock,
 * and visionTask is posted only when that slot goes from empty to filled. The image is closed in
 * finally on every path, early returns included.
 */
package capture;

import android.graphics.RectF;
import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;
import android.util.Log;

import app.detect.DetectionResult;
import app.detect.GuideGeometry;
import app.detect.ShotPhase;
import app.detect.TableSnapshotStore;

import kotlin.collections.EmptyList;

import java.nio.ByteBuffer;
import java.util.List;

public final class ImageAvailableHandler implements ImageReader.OnImageAvailableListener {

    public final VisionCapturePipeline controller;

    public ImageAvailableHandler(final VisionCapturePipeline controller) {
        this.controller = controller;
    }

    @Override
    public final void onImageAvailable(final ImageReader imageReader) {
        final VisionCapturePipeline pipeline = this.controller;
        // acquireLatestImage discards older queued images, so a slow handler skips frames instead
        // of falling behind.
        final Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }
        try {
            if (!pipeline.enabled) {
                return;
            }
            final SequenceTracker frameGate = pipeline.frameGate;
            final Long gateValue;
            // Both gate values are read under its lock so they form one consistent pair.
            synchronized (frameGate) {
                final long current = frameGate.current;
                final long highWater = frameGate.highWater;
                if (current == highWater) {
                    gateValue = highWater;
                } else {
                    gateValue = null;
                }
            }
            // Frames are only processed while the gate is settled.
            if (gateValue == null) {
                return;
            }
            // The settled highWater value becomes the frame's epoch.
            final long epoch = gateValue;
            final long elapsedRealtime = SystemClock.elapsedRealtime();
            // For example, with the last image at 1000 ms, an image at 1025 ms is dropped and one
            // at 1030 ms passes.
            if (elapsedRealtime - pipeline.lastImageAtMs < 30L) {
                return;
            }
            final boolean acquiring = pipeline.lockState.isAcquiring();
            final boolean cacheExpired = elapsedRealtime >= pipeline.detector.cacheExpireMs;
            // Updated before the plane check, so an image without planes still uses up the 30 ms
            // slot.
            pipeline.lastImageAtMs = elapsedRealtime;
            final Image.Plane[] planes = image.getPlanes();
            final Image.Plane plane = (planes.length == 0) ? null : planes[0];
            if (plane == null) {
                return;
            }
            final OverlayMaskSnapshot snapshot;
            if (pipeline.disabled) {
                // While disabled, masks and detections are empty, but the snapshot keeps the
                // current mask version.
                snapshot = new OverlayMaskSnapshot(EmptyList.INSTANCE, EmptyList.INSTANCE, new long[0], pipeline.maskState.version);
            } else {
                snapshot = pipeline.getMaskSnapshot();
            }
            final List lastDetections = pipeline.disabled ? EmptyList.INSTANCE : pipeline.lastDetections;
            final List currentDetections = pipeline.disabled ? EmptyList.INSTANCE : pipeline.currentDetections;
            // Incremented for every image that passes the gate and spacing, including images that
            // are later not used.
            final long frameSequence = pipeline.lastFrameSequence + 1L;
            pipeline.lastFrameSequence = frameSequence;
            final TableSnapshotStore snapshotStore = pipeline.snapshotStore;
            final long version = snapshot.version;
            final int width = image.getWidth();
            final int height = image.getHeight();
            final DetectionResult latest = snapshotStore.publishedResult;
            final DetectionResult detection;
            if (latest == null) {
                detection = null;
            } else if (frameSequence > 0L && version >= 0L) {
                // Only a detection newer than expiredThrough is reissued with this image's size,
                // sequence and version.
                if (latest.captureFrameId > snapshotStore.expiredThrough) {
                    detection = DetectionResult.copy$default(latest, width, height, null, null, latest.estimatedBallRadius, -1, -1,
                            null, null, null, null, 0.0f, 0.0f, 0.0f, 0.0f, null, null, null, 0.0f, false, 0.0f, 0.0f,
                            0.0f, false, false, false, false, 0L, 0L, 0L, frameSequence, 0L, false, frameSequence,
                            version, 0L, 0L, 0L, 0L, null, false, EmptyList.INSTANCE, -1140646396, 12683);
                } else {
                    detection = null;
                }
            } else {
                detection = null;
            }
            final GuideGeometry guideGeometry;
            // Guide geometry is used only when no detection was reissued and the shot phase is
            // WAIT_GUIDE_RETURN. The table rectangle is copied into a new RectF.
            if (detection == null && pipeline.lockState.phase == ShotPhase.WAIT_GUIDE_RETURN) {
                final GuideGeometry guide = pipeline.snapshotStore.publishedGeometry;
                guideGeometry = guide != null ? new GuideGeometry(new RectF(guide.table), guide.radius) : null;
            } else {
                guideGeometry = null;
            }
            // Motion capture requires verbose logging for its tag, a time before frameTimeCutoff,
            // active seed tracking, a capture region and a finite motion radius above 2.
            final boolean captureMotion = Log.isLoggable("EvveRiaActualMotion", Log.VERBOSE)
                    && elapsedRealtime < pipeline.frameTimeCutoff
                    && pipeline.seedState.isTracking()
                    && pipeline.captureRegion != null
                    && Float.isFinite(pipeline.motionRadius)
                    && pipeline.motionRadius > 2.0f;
            final boolean deviceReady = pipeline.deviceReady;
            final boolean hasDetection = detection != null;
            final boolean hasGuide = guideGeometry != null;
            // Detection runs only while acquiring, after the detector cache has expired, and while
            // the device is not ready.
            final boolean detectionRequested = acquiring && cacheExpired && !deviceReady;
            final boolean guideOnly = !hasDetection && hasGuide;
            // When no consumer wants the frame, retired masks are still released, and the pixels
            // are never copied.
            if (!detectionRequested && !hasDetection && !guideOnly && !captureMotion) {
                if (!pipeline.disabled) {
                    pipeline.releaseRetiredMasks(snapshot.retiredGenerationIds);
                }
                return;
            }
            // Computed as a long and clamped to int. For example, a row stride of 4352 and a
            // height of 2000 give 8,704,000 bytes.
            final long byteCount = plane.getRowStride() * (long) image.getHeight();
            final int bufferSize = (int) ((byteCount > Integer.MAX_VALUE) ? Integer.MAX_VALUE : byteCount);
            if (bufferSize <= 0) {
                return;
            }
            final ByteBuffer buffer = pipeline.obtainDirectBuffer(bufferSize);
            // A duplicate reads the plane without moving the plane buffer's own position or limit.
            // At most its capacity is copied.
            final ByteBuffer duplicate = plane.getBuffer().duplicate();
            final int min = Math.min(bufferSize, duplicate.capacity());
            buffer.clear();
            duplicate.position(0);
            duplicate.limit(min);
            buffer.put(duplicate);
            // flip leaves the copied bytes readable from position 0.
            buffer.flip();
            final CapturedFrame capturedFrame = new CapturedFrame(epoch, frameSequence, elapsedRealtime,
                    image.getWidth(), image.getHeight(), plane.getRowStride(), plane.getPixelStride(), buffer,
                    lastDetections, currentDetections, snapshot.segments, snapshot.drawRecords, snapshot.version,
                    false, null, null);
            if (captureMotion) {
                pipeline.queueCapture(capturedFrame);
            }
            final boolean submitted;
            if (detection != null) {
                // When detection is requested, the frame goes to the detection slot instead of
                // being forwarded. It counts as submitted only if it was forwarded and accepted.
                final boolean forward = !detectionRequested && (hasDetection || guideOnly);
                final boolean accepted = pipeline.submitFrame(capturedFrame, detection, forward);
                submitted = forward && accepted;
            } else if (guideGeometry == null) {
                submitted = false;
            } else {
                final boolean forward = !detectionRequested && (hasDetection || guideOnly);
                final boolean accepted = pipeline.submitGuideFrame(capturedFrame, guideGeometry, forward);
                submitted = forward && accepted;
            }
            final boolean postDetection;
            // Detection keeps only the newest frame. A replaced frame has its buffer recycled,
            // and the vision task is posted only if no frame was already waiting.
            if (detectionRequested) {
                final CapturedFrame pendingFrame;
                synchronized (pipeline.imageLock) {
                    pendingFrame = pipeline.pendingFrame;
                    pipeline.pendingFrame = capturedFrame;
                    if (!pipeline.frameReady) {
                        pipeline.frameReady = true;
                        postDetection = true;
                    } else {
                        postDetection = false;
                    }
                }
                if (pendingFrame != null) {
                    pipeline.recycleBuffer(pendingFrame.buffer);
                }
            } else {
                // When neither the detection slot nor a forwarded submission kept the buffer, it
                // goes back to the pool.
                if (!submitted) {
                    pipeline.recycleBuffer(buffer);
                }
                postDetection = false;
            }
            if (!pipeline.disabled) {
                pipeline.releaseRetiredMasks(snapshot.retiredGenerationIds);
            }
            // Posted after imageLock is released.
            if (postDetection) {
                pipeline.visionHandler.post(pipeline.visionTask);
            }
        } finally {
            image.close();
        }
    }
}
