/*
 * Stand-in for the host's screen capture, which Robolectric lacks: it has no MediaProjection, and its ImageReader
 * images carry no pixels. Robolectric shadows, registered by the run with
 * {@code @Config(shadows = {ScreenCapture.ProjectionManager.class, ScreenCapture.Projection.class, ScreenCapture.Reader.class})},
 * with only the members the capture code calls. A consent (RESULT_OK with data) gives a projection; its virtual
 * displays mirror a screen that shows the picture the run chooses (show) with the app's overlay windows over it, as a
 * device's display does: each frame() the screen draws that picture, then each visible overlay window the app added
 * through the WindowManager at its window position (the app's activity stays behind the game), and that screen,
 * scaled to the display, goes into the ImageReader behind each display's surface, whose images carry its RGBA_8888
 * pixels in one plane. endProjection() is the system ending the projection. stubs/screen-table.png is a picture for
 * it: a game table drawn at 1280x720 (rails, six pockets, four balls, the cue ball, its aim line and the game's ghost
 * ball).
 */
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.camera2.MultiResolutionImageReader;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ScreenCapture {
    private static Bitmap picture;
    private static final List<Projection> projections = new ArrayList<>();
    private static final Map<Surface, Reader> readers = new LinkedHashMap<>();

    private ScreenCapture() {
    }

    /** The picture the screen shows from now on. */
    public static void show(Bitmap bitmap) {
        picture = bitmap;
    }

    public static void show(File file) {
        show(BitmapFactory.decodeFile(file.getPath()));
    }

    /** The data a granted consent returns, with Activity.RESULT_OK. */
    public static Intent consent() {
        return new Intent().putExtra("standin.consent", true);
    }

    /** The screen shows one frame: every display of a running projection gets the screen on its surface. */
    public static synchronized void frame() {
        Bitmap screen = picture == null ? null : screen();
        for (Projection projection : projections) {
            for (VirtualDisplay display : projection.displays) {
                Reader reader = readers.get(display.getSurface());
                if (!projection.stopped && reader != null && !reader.closed && screen != null) {
                    reader.post(screen);
                }
            }
        }
    }

    /** The screen: the picture at the screen's size, then the app's visible overlay windows at their places, in the order added. */
    public static synchronized Bitmap screen() {
        Context context = RuntimeEnvironment.getApplication();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Bitmap screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawBitmap(picture, null, new Rect(0, 0, metrics.widthPixels, metrics.heightPixels), null);
        ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(WindowManager.class));
        for (View window : windows.getViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY && window.getVisibility() == View.VISIBLE
                    && window.isAttachedToWindow()) {
                canvas.save();
                canvas.translate(params.x, params.y);
                window.draw(canvas);
                canvas.restore();
            }
        }
        return screen;
    }

    /** The system ends every projection ("stop sharing"): each registered callback gets onStop. */
    public static synchronized void endProjection() {
        for (Projection projection : projections) {
            projection.stop();
        }
    }

    @Implements(MediaProjectionManager.class)
    public static class ProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            if (resultCode != Activity.RESULT_OK || resultData == null || !resultData.getBooleanExtra("standin.consent", false)) {
                return null;
            }
            Context context = RuntimeEnvironment.getApplication();
            return Shadow.newInstance(MediaProjection.class, new Class<?>[]{Context.class, IMediaProjection.class, DisplayManager.class},
                    new Object[]{context, null, context.getSystemService(DisplayManager.class)});
        }

        @Resetter
        public static void reset() {
            synchronized (ScreenCapture.class) {
                picture = null;
                projections.clear();
                readers.clear();
            }
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        final Map<MediaProjection.Callback, Handler> callbacks = new LinkedHashMap<>();
        final List<VirtualDisplay> displays = new ArrayList<>();
        DisplayManager displayManager;
        boolean stopped;

        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
            this.displayManager = displayManager;
            synchronized (ScreenCapture.class) {
                projections.add(this);
            }
        }

        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
            synchronized (ScreenCapture.class) {
                callbacks.put(callback, handler);
            }
        }

        @Implementation
        protected void unregisterCallback(MediaProjection.Callback callback) {
            synchronized (ScreenCapture.class) {
                callbacks.remove(callback);
            }
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface,
                VirtualDisplay.Callback callback, Handler handler) {
            VirtualDisplay display = displayManager.createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler);
            synchronized (ScreenCapture.class) {
                displays.add(display);
            }
            return display;
        }

        @Implementation
        protected void stop() {
            synchronized (ScreenCapture.class) {
                if (stopped) {
                    return;
                }
                stopped = true;
                for (Map.Entry<MediaProjection.Callback, Handler> entry : callbacks.entrySet()) {
                    MediaProjection.Callback callback = entry.getKey();
                    entry.getValue().post(callback::onStop);
                }
            }
        }
    }

    /** An ImageReader whose surface takes the screen's frames: the newest is kept until acquired. */
    @Implements(ImageReader.class)
    public static class Reader {
        final Surface surface = new Surface();
        int width;
        int height;
        ImageReader.OnImageAvailableListener listener;
        Handler handler;
        Frame latest;
        boolean closed;
        @RealObject ImageReader real;

        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected void __constructor__(int width, int height, int format, int maxImages, long usage, MultiResolutionImageReader parent) {
            this.width = width;
            this.height = height;
            synchronized (ScreenCapture.class) {
                readers.put(surface, this);
            }
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        @Implementation
        protected Surface getSurface() {
            return surface;
        }

        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
            synchronized (this) {
                this.listener = listener;
                this.handler = handler;
            }
        }

        @Implementation
        protected synchronized Image acquireLatestImage() {
            Frame frame = latest;
            latest = null;
            return frame;
        }

        @Implementation
        protected void close() {
            synchronized (this) {
                closed = true;
                listener = null;
                latest = null;
            }
        }

        /** The display draws the screen, scaled to this surface, then the listener hears of the new image. */
        void post(Bitmap screen) {
            Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            new Canvas(scaled).drawBitmap(screen, null, new Rect(0, 0, width, height), null);
            int[] pixels = new int[width * height];
            scaled.getPixels(pixels, 0, width, 0, 0, width, height);
            // Rows padded to 64 bytes, as a device's buffers often are.
            int rowStride = (width * 4 + 63) / 64 * 64;
            ByteBuffer buffer = ByteBuffer.allocateDirect(rowStride * height);
            for (int y = 0; y < height; y++) {
                buffer.position(y * rowStride);
                for (int x = 0; x < width; x++) {
                    int p = pixels[y * width + x];
                    buffer.putInt(p << 8 | p >>> 24);
                }
            }
            buffer.rewind();
            ImageReader.OnImageAvailableListener target;
            Handler on;
            synchronized (this) {
                if (closed) {
                    return;
                }
                latest = new Frame(width, height, rowStride, buffer);
                target = listener;
                on = handler;
            }
            if (target != null) {
                on.post(() -> target.onImageAvailable(real));
            }
        }
    }

    /** One RGBA_8888 image in a single plane. */
    static final class Frame extends Image {
        final int width;
        final int height;
        final Plane plane;

        Frame(int width, int height, int rowStride, ByteBuffer buffer) {
            this.width = width;
            this.height = height;
            this.plane = new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            };
        }

        @Override
        public int getFormat() {
            return 1;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return 0L;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{plane};
        }

        @Override
        public void close() {
        }
    }
}
