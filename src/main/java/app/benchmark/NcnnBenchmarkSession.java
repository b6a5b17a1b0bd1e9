/*
 * Runs one NCNN model through a native bridge on a fixed input and times each run. The constructor
 * allocates direct buffers in native byte order, copies the input in once, and creates a native
 * handle from two asset files; a zero handle aborts construction. Each runBenchmark call reuses
 * the same buffers: it times the native call, reads three doubles the native side writes to the
 * scalar buffer, checks the output count and can copy the output out. close releases the handle.
 */
package app.benchmark;

import android.content.Context;

import com.ralriria.balltrajectoryoverlay.benchmark.NcnnOrtBenchmarkController;
import com.ralriria.balltrajectoryoverlay.ml.NcnnBenchmarkBridge;

import kotlin.jvm.internal.Intrinsics;

public final class NcnnBenchmarkSession implements AutoCloseable {

    public final long handle;

    public final java.nio.ByteBuffer inputBuffer;

    public final java.nio.ByteBuffer outputBuffer;

    public final java.nio.ByteBuffer scalarBuffer;

    public final String description;

    public NcnnBenchmarkSession(Context context, float[] input) {
        // Sized for 640 * 640 * 3 = 1,228,800 floats, or 4,915,200 bytes; a longer input makes the
        // put below overflow the buffer.
        this.inputBuffer = java.nio.ByteBuffer.allocateDirect(640 * 640 * 3 * Float.BYTES)
                .order(java.nio.ByteOrder.nativeOrder());
        // 42,000 floats, or 168,000 bytes, the count that runBenchmark requires the native side to
        // report.
        this.outputBuffer = java.nio.ByteBuffer.allocateDirect(42_000 * Float.BYTES)
                .order(java.nio.ByteOrder.nativeOrder());
        // Three doubles, read back as compute milliseconds, copy milliseconds and the reported
        // output count.
        this.scalarBuffer = java.nio.ByteBuffer.allocateDirect(3 * Double.BYTES)
                .order(java.nio.ByteOrder.nativeOrder());
        // Written only once; every later run reads the same input bytes.
        this.inputBuffer.asFloatBuffer().put(input);
        NcnnBenchmarkBridge bridge = NcnnBenchmarkBridge.INSTANCE;
        android.content.res.AssetManager assetManager = context.getAssets();
        Intrinsics.checkNotNullExpressionValue(assetManager, "getAssets(...)");
        this.handle = bridge.create(assetManager, "bench/ball_yolo11s_v13_640.ncnn.param",
                "bench/ball_yolo11s_v13_640.ncnn.bin", 3);
        // A zero handle means creation failed, so no object is returned that close could later act
        // on.
        if (this.handle == 0L) {
            throw new IllegalArgumentException("NCNN benchmark create returned null handle");
        }
        this.description = bridge.describe(this.handle);
    }

    /**
     * Passing false skips allocating and copying the 42,000-float output, so only the timings are
     * returned and the output is null.
     */
    public final RunResult runBenchmark(boolean wantOutput) {
        java.nio.ByteBuffer scalars = this.scalarBuffer;
        // Resets position and limit before the native call; the buffer's contents are not zeroed.
        scalars.clear();

        long startNs = System.nanoTime();
        NcnnBenchmarkBridge bridge = NcnnBenchmarkBridge.INSTANCE;
        java.nio.ByteBuffer inB = this.inputBuffer;
        Intrinsics.checkNotNullExpressionValue(inB, "inputBytes");
        java.nio.ByteBuffer outB = this.outputBuffer;
        Intrinsics.checkNotNullExpressionValue(outB, "outputBytes");

        int rc = bridge.run(this.handle, inB, outB, scalars);

        // totalMs covers the whole bridge call from startNs, so it includes any overhead on top of
        // the compute and copy times the native side reports.
        double totalMs = NcnnOrtBenchmarkController.INSTANCE.elapsedMs(startNs);
        if (rc != 0) {
            StringBuilder sb = new StringBuilder("NCNN run failed rc=");
            sb.append(rc);
            String msg = sb.toString();
            throw new IllegalArgumentException(msg);
        }

        java.nio.DoubleBuffer dbl = scalars.asDoubleBuffer();
        double computeMs = dbl.get(0);
        double copyMs = dbl.get(1);
        // The count comes back as a double and is truncated to int before the check.
        int reported = (int) dbl.get(2);
        if (reported != 42_000) {
            StringBuilder sb = new StringBuilder("NCNN output scalar count=");
            sb.append(reported);
            sb.append(" expected=");
            sb.append(42_000);
            String msg = sb.toString();
            throw new IllegalArgumentException(msg);
        }
        float[] out = null;
        if (wantOutput) {
            out = new float[42_000];
            // duplicate gives a separate position, so reading leaves outputBuffer's own position
            // alone; the byte order is set again so the floats are read in native order.
            java.nio.FloatBuffer fb = outB.duplicate().order(java.nio.ByteOrder.nativeOrder()).asFloatBuffer();
            fb.position(0);
            fb.get(out);
        }

        return new RunResult(totalMs, computeMs, copyMs, out);
    }

    @Override
    public void close() {
        // Only a non-zero handle is passed to the bridge's close.
        long h = this.handle;
        if (h != 0L) {
            NcnnBenchmarkBridge.INSTANCE.close(h);
        }
    }
}
