/*
 * Tears down the owning pipeline once when the media projection stops. onStop sets the stopped
 * flag under the pipeline's monitor, clears the frame time cutoff, capture region and motion
 * radius, and then posts shutdown work to the capture, vision, aim, motion and main handlers.
 */
package capture;

import android.media.projection.MediaProjection;

public final class ProjectionCallback extends MediaProjection.Callback {
    public final VisionCapturePipeline owner;

    public ProjectionCallback(VisionCapturePipeline visionCapturePipeline) {
        this.owner = visionCapturePipeline;
    }

    @Override
    public final void onStop() {
        VisionCapturePipeline pipeline = this.owner;
        // The check and the set happen under the pipeline's monitor. If onStop is called again, it
        // finds stopped already true and returns before posting anything.
        synchronized (pipeline) {
            if (pipeline.stopped) {
                return;
            }
            pipeline.stopped = true;
        }
        this.owner.frameTimeCutoff = 0L;
        this.owner.captureRegion = null;
        this.owner.motionRadius = 0.0f;
        this.owner.captureHandler.post(new DeferredAction(18, this.owner));
        this.owner.visionHandler.post(new DeferredAction(this.owner, this, 19));
        this.owner.aimHandler.post(new DeferredAction(this.owner, this, 20));
        this.owner.motionHandler.post(new DeferredAction(this.owner, this, 21));
        this.owner.mainHandler.post(new DeferredAction(22, this.owner.endSessionTask));
    }
}
