/*
 * Reads RGB pixels from a ByteBuffer laid out by row and pixel strides. Pixel (x, y) starts at y ×
 * rowStride + x × pixelStride, and its first three bytes are packed as 0xRRGGBB. Coordinates
 * outside width × height, or offsets whose three bytes pass the buffer limit, give 0.
 */
package app.detect;

import java.nio.ByteBuffer;

public final class PixelBuffer {
    public final ByteBuffer buffer;
    public final int width;
    public final int height;
    public final int rowStride;
    public final int pixelStride;
    public final int limit;

    // variant does not change how the buffer is initialised.
    public PixelBuffer(ByteBuffer source, int width, int height, int rowStride, int pixelStride, int variant) {
        // duplicate() shares the bytes but keeps its own position and limit; absolute get leaves
        // positions untouched.
        this.buffer = source.duplicate();
        this.width = width;
        this.height = height;
        this.rowStride = rowStride;
        this.pixelStride = pixelStride;
        this.limit = buffer.limit();
    }

    public int pixelAt(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            return 0;
        }
        int offset = y * rowStride + x * pixelStride;
        if (offset < 0 || offset + 2 >= limit) {
            return 0;
        }
        int r = buffer.get(offset) & 0xFF;
        int g = buffer.get(offset + 1) & 0xFF;
        int b = buffer.get(offset + 2) & 0xFF;
        return (r << 16) | (g << 8) | b;
    }

    public int colorAt(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            return 0;
        }
        int offset = y * rowStride + x * pixelStride;
        if (offset < 0 || offset + 2 >= limit) {
            return 0;
        }
        int r = buffer.get(offset) & 0xFF;
        int g = buffer.get(offset + 1) & 0xFF;
        int b = buffer.get(offset + 2) & 0xFF;
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Mean of the three channels; 0 for out-of-range coordinates.
     */
    public float averageBrightness(int x, int y) {
        int rgb = colorAt(x, y);
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        return (r + g + b) / 3f;
    }
}
