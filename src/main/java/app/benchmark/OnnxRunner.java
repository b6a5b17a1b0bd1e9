/*
 * Runs one ONNX model on fixed direct buffers so that inference can be timed apart from data
 * preparation. The constructor copies the caller's input into a direct buffer once, memory-maps
 * the model asset, opens a session with fixed threading options, and wraps the input and output
 * buffers in tensors. Each run feeds the same input tensor into the pre-bound output tensor and
 * times the call. On request it also copies the output into a new array.
 */
package app.benchmark;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import app.galroria.BallUtilsKt;

import com.ralriria.balltrajectoryoverlay.benchmark.NcnnOrtBenchmarkController;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public final class OnnxRunner implements AutoCloseable {
    public final OrtSession.SessionOptions options;
    /**
     * Float view of the direct output memory that the output tensor is built on, so it holds the
     * newest results after each run.
     */
    public final FloatBuffer outputBuffer;
    public final OrtSession session;
    /**
     * Names of the model's single input and single output, used as the map keys in run.
     */
    public final String inputName;
    public final String outputName;
    public final OnnxTensor inputTensor;
    public final OnnxTensor outputTensor;

    public OnnxRunner(Context context, float[] input) throws OrtException, IOException, IllegalAccessException,
            InvocationTargetException {
        Intrinsics.checkNotNullParameter(context, "context");
        OrtEnvironment env = OrtEnvironment.getEnvironment();
        OrtSession.SessionOptions sessionOptions = new OrtSession.SessionOptions();
        sessionOptions.setExecutionMode(OrtSession.SessionOptions.ExecutionMode.SEQUENTIAL);
        sessionOptions.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
        sessionOptions.setIntraOpNumThreads(3);
        sessionOptions.setInterOpNumThreads(1);
        sessionOptions.setMemoryPatternOptimization(true);
        // With spinning off, idle intra-op threads wait for work instead of busy-looping.
        sessionOptions.addConfigEntry("session.intra_op.allow_spinning", "0");
        this.options = sessionOptions;
        // 4915200 bytes hold 1,228,800 four-byte floats. allocateDirect zero-fills, so a shorter
        // input leaves zeros after it, while a longer one makes put throw BufferOverflowException.
        ByteBuffer inputNative = ByteBuffer.allocateDirect(4915200).order(ByteOrder.nativeOrder());
        FloatBuffer inputBuffer = inputNative.asFloatBuffer();
        // 168000 bytes hold 42000 floats, the same count that run copies out.
        ByteBuffer outputNative = ByteBuffer.allocateDirect(168000).order(ByteOrder.nativeOrder());
        this.outputBuffer = outputNative.asFloatBuffer();
        inputBuffer.put(input);
        // put leaves the position after the last value written; resetting it lets the tensor see
        // the buffer from its start.
        inputBuffer.position(0);
        AssetFileDescriptor modelDescriptor = context.getAssets().openFd("ball_yolo11s_v13_640.onnx");
        MappedByteBuffer modelBuffer;
        // The model is memory-mapped straight from the asset; both the channel and the descriptor are closed afterwards.
        try {
            FileChannel channel = new FileInputStream(modelDescriptor.getFileDescriptor()).getChannel();
            try {
                // An asset descriptor can point into a larger file, so the map starts at the
                // asset's offset and spans only its declared length.
                modelBuffer = channel.map(FileChannel.MapMode.READ_ONLY, modelDescriptor.getStartOffset(), modelDescriptor.getDeclaredLength());
            } catch (Throwable mapError) {
                try {
                    throw mapError;
                } finally {
                    BallUtilsKt.closeSafely(channel, mapError);
                }
            }
            channel.close();
        } catch (Throwable readError) {
            try {
                throw readError;
            } finally {
                BallUtilsKt.closeSafely(modelDescriptor, readError);
            }
        }
        // A mapping does not depend on its channel, so closing the channel and descriptor leaves
        // modelBuffer usable by createSession.
        modelDescriptor.close();
        this.session = env.createSession(modelBuffer, this.options);
        // run binds exactly one input name and one output name, so any other count is refused
        // here.
        if (this.session.getInputNames().size() != 1) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (this.session.getOutputNames().size() != 1) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        this.inputName = (String) CollectionsKt.first(this.session.getInputNames());
        this.outputName = (String) CollectionsKt.first(this.session.getOutputNames());
        this.outputBuffer.position(0);
        this.inputTensor = OnnxTensor.createTensor(env, inputBuffer, NcnnOrtBenchmarkController.INPUT_SHAPE);
        this.outputTensor = OnnxTensor.createTensor(env, this.outputBuffer, NcnnOrtBenchmarkController.OUTPUT_SHAPE);
    }

    /**
     * computeMs covers session.run plus closing the result, and wallMs is given the same value.
     * The four-argument RunResult constructor leaves both CPU-time fields at zero. Without
     * checkpoint, output is null and copyMs is 0.
     */
    public final RunResult run(boolean checkpoint) throws Exception {
        long computeStart = System.nanoTime();
        // The output tensor is pre-bound, so results land directly in outputBuffer.
        OrtSession.Result result = this.session.run(BallUtilsKt.toSingletonMap(new Pair(this.inputName, this.inputTensor)), BallUtilsKt.toSingletonMap(new Pair(this.outputName, this.outputTensor)));
        try {
            if (result.size() != 1) {
                throw new IllegalArgumentException("Failed requirement.");
            }
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                BallUtilsKt.useResource(result, th);
            }
        }
        // The result is closed before the clock stops, so closing it counts toward computeMs.
        BallUtilsKt.useResource(result, null);
        double computeMs = NcnnOrtBenchmarkController.INSTANCE.elapsedMs(computeStart);
        float[] outputCopy = null;
        double copyMs = 0.0d;
        if (checkpoint) {
            long copyStart = System.nanoTime();
            outputCopy = new float[42000];
            // duplicate shares the data but keeps its own position, so reading leaves
            // outputBuffer's position at 0 for later runs.
            FloatBuffer copy = this.outputBuffer.duplicate();
            copy.position(0);
            copy.get(outputCopy);
            copyMs = NcnnOrtBenchmarkController.INSTANCE.elapsedMs(copyStart);
        }
        return new RunResult(computeMs, computeMs, copyMs, outputCopy);
    }

    @Override // java.lang.AutoCloseable
    public final void close() throws OrtException {
        this.inputTensor.close();
        this.outputTensor.close();
        this.session.close();
        this.options.close();
    }
}
