/*
 * Singleton JNI front for the native ncnn_benchmark library: create returns a long handle that
 * describe, run and close then take.
 */
package com.ralriria.balltrajectoryoverlay.ml;

import android.content.res.AssetManager;

import java.nio.ByteBuffer;

public final class NcnnBenchmarkBridge {
    public static final NcnnBenchmarkBridge INSTANCE = new NcnnBenchmarkBridge();

    static {
        // The library loads once, at class initialisation, and a missing library throws
        // UnsatisfiedLinkError at that point.
        System.loadLibrary("ncnn_benchmark");
    }

    private NcnnBenchmarkBridge() {
    }

    public final native long create(AssetManager assetManager, String paramAsset, String binAsset, int threads);

    public final native String describe(long handle);

    public final native int run(long handle, ByteBuffer inputNchw, ByteBuffer outGrid, ByteBuffer outScalars);

    public final native void close(long handle);
}
