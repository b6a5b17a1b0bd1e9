/*
 * A Runnable that points screen capture at a new size and density for a given epoch. If the owning
 * pipeline is not stopped, it resets the frame time cutoff and empties the image, motion and seed
 * queues, each under its paired lock. It then makes a new RGBA reader that reports to the capture
 * handler, and either creates the virtual display or resizes and retargets the existing one. After
 * that it detaches and closes the previous reader. Finally it posts follow-up work to the aim
 * handler and passes the epoch to the vision handler.
 */
package capture;

import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import kotlin.jvm.internal.Intrinsics;

public final class DisplayReconfigTask implements Runnable {
    public final VisionCapturePipeline owner;
    public final int width;
    public final int height;
    public final int density;
    public final long epoch;

    public DisplayReconfigTask(VisionCapturePipeline owner, int width, int height, int density, long epoch) {
        this.owner = owner;
        this.width = width;
        this.height = height;
        this.density = density;
        this.epoch = epoch;
    }

    @Override
    public final void run() {
        VisionCapturePipeline pipeline = this.owner;
        boolean stopped = pipeline.stopped;
        if (!stopped) {
            if (!stopped) {
                pipeline.frameTimeCutoff = 0L;
                synchronized (pipeline.imageLock) {
                    pipeline.imageBuffers.clear();
                }
                synchronized (pipeline.motionLock) {
                    pipeline.motionBuffers.clear();
                }
                synchronized (pipeline.seedLock) {
                    pipeline.seedBuffers.clear();
                }
                // at most 3 images acquired at once
                ImageReader reader = ImageReader.newInstance(this.width, this.height, PixelFormat.RGBA_8888, 3);
                Intrinsics.checkNotNullExpressionValue(reader, "newInstance(...)");
                reader.setOnImageAvailableListener(new ImageAvailableHandler(pipeline), pipeline.captureHandler);
                VirtualDisplay display = pipeline.virtualDisplay;
                int density = this.density;
                if (display == null) {
                    pipeline.virtualDisplay = pipeline.mediaProjection.createVirtualDisplay("BallTrajectoryOverlay-V3.5.2", this.width, this.height, density, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, pipeline.captureHandler);
                } else {
                    // An existing display keeps its projection and only receives the new size and
                    // the new reader's surface. Frames therefore go to the new reader before the
                    // old one is closed below.
                    display.resize(this.width, this.height, density);
                    display.setSurface(reader.getSurface());
                }
                ImageReader oldReader = pipeline.imageReader;
                pipeline.imageReader = reader;
                // The listener is removed before the old reader is closed. Each step swallows any
                // Throwable, so a failure while closing cannot stop the two posts that follow.
                if (oldReader != reader) {
                    if (oldReader != null) {
                        try {
                            oldReader.setOnImageAvailableListener(null, null);
                        } catch (Throwable ignored) {
                        }
                    }
                    if (oldReader != null) {
                        try {
                            oldReader.close();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            pipeline.aimHandler.post(new DeferredAction(9, pipeline));
            pipeline.visionHandler.post(new DeferredCall(pipeline, this.epoch, 1));
        }
    }
}
