/*
 * Runs one deferred reset or shutdown step on a VisionCapturePipeline, chosen by kind. Kinds
 * outside 0–21 instead invoke the target as an OverlayResetTask. Most pipeline kinds first flush
 * the pending capture, frame or analysis work of one stage and then clear or close that stage's
 * holders and state. The shutdown kinds end by calling quitSafely on that stage's thread. Several
 * kinds share an identical body (0, 7, 11 and 13; 8, 10 and 12; 4 and 19; 6 and 21). Guarded calls
 * catch Throwable so that one failing clear or close does not skip the steps after it.
 */
package capture;

import android.media.projection.MediaProjection;

import app.detect.TableDetector;
import evveria.OnnxBallDetector;
import overlay.view.ActualMotionLogger;
import overlay.view.OverlayResetTask;

public final class DeferredAction implements Runnable {

    public final int kind;
    public final Object target;

    /**
     * target must be a VisionCapturePipeline for kinds 0–21 and an OverlayResetTask for any other
     * kind, or the cast in run throws ClassCastException.
     */
    public DeferredAction(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Stores owner as the target. Case 3 reads the projection callback from the pipeline's own
     * field.
     */
    public DeferredAction(
        final VisionCapturePipeline owner,
        final ProjectionCallback projectionCallback,
        final int kind
    ) {
        this.kind = kind;
        this.target = owner;
    }

    @Override
    public final void run() {
        final int kind = this.kind;
        final Object owner = this.target;

        switch (kind) {
            // Pending capture work is flushed before the seed holder is cleared. A throw from
            // clear is swallowed.
            case 0: {
                VisionCapturePipeline controller = (VisionCapturePipeline) owner;
                controller.flushPendingCapture();
                try {
                    controller.seedHolder.clear();
                } catch (Throwable ignored) {
                }
                return;
            }
            // Both branches return, so a throwing detector reset ends the task the same way a
            // successful one does.
            case 1: {
                VisionCapturePipeline controller = (VisionCapturePipeline) owner;
                controller.flushPendingFrame();
                try {
                    controller.detector.reset();
                    return;
                } catch (Throwable ignored) {
                    return;
                }
            }
            // Resets the analysis stage. A frameTimeCutoff of 0 makes ImageAvailableHandler's
            // elapsedRealtime < frameTimeCutoff test fail, which stops motion capture. Unlike
            // kinds 8, 10 and 12, this kind leaves detectionActive unchanged.
            case 2: {
                VisionCapturePipeline controller = (VisionCapturePipeline) owner;
                controller.flushPendingAnalysis();
                try {
                    controller.proposalHolder.clear();
                } catch (Throwable ignored) {
                }
                try {
                    controller.tracker.reset();
                } catch (Throwable ignored) {
                }
                controller.seedState.reset();
                controller.frameTimeCutoff = 0L;
                controller.overlayEnabled = false;
                ActualMotionLogger.INSTANCE.reset();
                return;
            }
            // The display is released first. Unregistering and stopping the projection are guarded
            // separately, so stop still runs if unregister throws. The capture thread is quit
            // last.
            case 3: {
                VisionCapturePipeline controller = (VisionCapturePipeline) owner;
                controller.releaseDisplay();
                MediaProjection mediaProjection = controller.mediaProjection;
                try {
                    mediaProjection.unregisterCallback(controller.projectionCallback);
                } catch (Throwable ignored) {
                }
                try {
                    mediaProjection.stop();
                } catch (Throwable ignored) {
                }
                controller.captureThread.quitSafely();
                return;
            }
            // Flushes the pending frame before closing the table detector's ONNX model, then quits
            // the vision thread.
            case 4: {
                VisionCapturePipeline controller = (VisionCapturePipeline) owner;
                controller.flushPendingFrame();
                try {
                    OnnxBallDetector detector = controller.detector.holder.detector;
                    if (detector != null) {
                        detector.close();
                    }
                } catch (Throwable ignored) {
                }
                controller.visionThread.quitSafely();
                return;
            }
            // Aim-stage shutdown: it closes the proposal model and clears the overlay and
            // detection flags. Unlike kind 20, it clears detectionActive and does not reset the
            // tracker.
            case 5: {
                VisionCapturePipeline controller = (VisionCapturePipeline) owner;
                controller.flushPendingAnalysis();
                try {
                    OnnxBallDetector detector = controller.proposalHolder.detector;
                    if (detector != null) {
                        detector.close();
                    }
                } catch (Throwable ignored) {
                }
                controller.seedState.reset();
                controller.overlayEnabled = false;
                controller.detectionActive = false;
                ActualMotionLogger.INSTANCE.reset();
                controller.aimThread.quitSafely();
                return;
            }
            // Motion-stage shutdown: it flushes the capture, closes the seed model and quits the
            // motion thread.
            case 6: {
                VisionCapturePipeline controller = (VisionCapturePipeline) owner;
                controller.flushPendingCapture();
                try {
                    OnnxBallDetector detector = controller.seedHolder.detector;
                    if (detector != null) {
                        detector.close();
                    }
                } catch (Throwable ignored) {
                }
                controller.motionThread.quitSafely();
                return;
            }
            case 7: {
                VisionCapturePipeline controller = (VisionCapturePipeline) owner;
                controller.flushPendingCapture();
                try {
                    controller.seedHolder.clear();
                } catch (Throwable ignored) {
                }
                return;
            }
            // The same resets as kind 2, but unguarded, so a throw from clear or reset propagates
            // and skips the later steps. It also clears detectionActive.
            case 8: {
                VisionCapturePipeline controller = (VisionCapturePipeline) owner;
                controller.flushPendingAnalysis();
                controller.proposalHolder.clear();
                controller.tracker.reset();
                controller.seedState.reset();
                controller.frameTimeCutoff = 0L;
                controller.overlayEnabled = false;
                controller.detectionActive = false;
                ActualMotionLogger.INSTANCE.reset();
                return;
            }
            // Skipped once the pipeline is stopped. detectionActive is left unchanged.
            case 9: {
                VisionCapturePipeline controller = (VisionCapturePipeline) owner;
                if (!controller.stopped) {
                    controller.flushPendingAnalysis();
                    controller.proposalHolder.clear();
                    controller.tracker.reset();
                    controller.seedState.reset();
                    controller.frameTimeCutoff = 0L;
                    controller.overlayEnabled = false;
                    ActualMotionLogger.INSTANCE.reset();
                }
                return;
            }
            case 10: {
                VisionCapturePipeline controller = (VisionCapturePipeline) owner;
                controller.flushPendingAnalysis();
                controller.proposalHolder.clear();
                controller.tracker.reset();
                controller.seedState.reset();
                controller.frameTimeCutoff = 0L;
                controller.overlayEnabled = false;
                controller.detectionActive = false;
                ActualMotionLogger.INSTANCE.reset();
                return;
            }
            case 11: {
                VisionCapturePipeline controller = (VisionCapturePipeline) owner;
                controller.flushPendingCapture();
                try {
                    controller.seedHolder.clear();
                } catch (Throwable ignored) {
                }
                return;
            }
            case 12: {
                VisionCapturePipeline controller = (VisionCapturePipeline) owner;
                controller.flushPendingAnalysis();
                controller.proposalHolder.clear();
                controller.tracker.reset();
                controller.seedState.reset();
                controller.frameTimeCutoff = 0L;
                controller.overlayEnabled = false;
                controller.detectionActive = false;
                ActualMotionLogger.INSTANCE.reset();
                return;
            }
            case 13: {
                VisionCapturePipeline controller = (VisionCapturePipeline) owner;
                controller.flushPendingCapture();
                try {
                    controller.seedHolder.clear();
                } catch (Throwable ignored) {
                }
                return;
            }
            // Clears the seed holder without flushing pending capture first.
            case 14: {
                VisionCapturePipeline controller = (VisionCapturePipeline) owner;
                try {
                    controller.seedHolder.clear();
                } catch (Throwable ignored) {
                }
                return;
            }
            // Zeroing lastImageAtMs lets the next image pass the 30 ms spacing check in
            // ImageAvailableHandler.
            case 15: {
                VisionCapturePipeline controller = (VisionCapturePipeline) owner;
                controller.lastImageAtMs = 0L;
                controller.flushPendingFrame();
                controller.flushPendingAnalysis();
                return;
            }
            case 16: {
                VisionCapturePipeline controller = (VisionCapturePipeline) owner;
                // Runs only on a pipeline that is running and enabled.
                if (!controller.stopped && controller.enabled) {
                    // Force a fresh detection on the next frame.
                    TableDetector detector = controller.detector;
                    detector.redetect.pending = true;
                    // A cacheExpireMs of 0 makes ImageAvailableHandler's cacheExpired test true
                    // for any time. That is one of the three conditions for requesting detection.
                    detector.cacheExpireMs = 0L;
                }
                return;
            }
            case 17: {
                VisionCapturePipeline controller = (VisionCapturePipeline) owner;
                if (!controller.stopped && controller.enabled) {
                    controller.clearShotGeometryTask.invoke();
                }
                return;
            }
            // Releases the display and quits the capture thread, but leaves the media projection
            // registered and running.
            case 18: {
                VisionCapturePipeline controller = (VisionCapturePipeline) owner;
                controller.releaseDisplay();
                controller.captureThread.quitSafely();
                return;
            }
            case 19: {
                VisionCapturePipeline controller = (VisionCapturePipeline) owner;
                controller.flushPendingFrame();
                try {
                    OnnxBallDetector detector = controller.detector.holder.detector;
                    if (detector != null) {
                        detector.close();
                    }
                } catch (Throwable ignored) {
                }
                controller.visionThread.quitSafely();
                return;
            }
            // Aim-stage shutdown that also resets the tracker and keeps detectionActive unchanged.
            case 20: {
                VisionCapturePipeline controller = (VisionCapturePipeline) owner;
                controller.flushPendingAnalysis();
                try {
                    controller.tracker.reset();
                } catch (Throwable ignored) {
                }
                try {
                    OnnxBallDetector detector = controller.proposalHolder.detector;
                    if (detector != null) {
                        detector.close();
                    }
                } catch (Throwable ignored) {
                }
                controller.seedState.reset();
                controller.overlayEnabled = false;
                ActualMotionLogger.INSTANCE.reset();
                controller.aimThread.quitSafely();
                return;
            }
            case 21: {
                VisionCapturePipeline controller = (VisionCapturePipeline) owner;
                controller.flushPendingCapture();
                try {
                    OnnxBallDetector detector = controller.seedHolder.detector;
                    if (detector != null) {
                        detector.close();
                    }
                } catch (Throwable ignored) {
                }
                controller.motionThread.quitSafely();
                return;
            }
            // Any kind not listed above is treated as an overlay reset.
            default:
                ((OverlayResetTask) owner).invoke();
        }
    }
}
