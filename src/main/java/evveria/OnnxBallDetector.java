/*
 * Detects balls in camera frames. Each detect call letterboxes a ClothMap source into a 640x640
 * planar RGB float buffer by bilinear sampling, runs the ONNX session into a preallocated output
 * buffer, decodes the 5x8400 output through DetectionUtils, and returns the detections with
 * per-stage timings. The session, tensors and names are created together on the first call; a
 * failed load sets loadFailed and later calls return empty batches. The sampling tables and the
 * gray padding persist between calls and are rebuilt only when the frame or resized size changes.
 * close() releases the native objects and clears the session fields, so a later detect loads the
 * model again unless an earlier load had failed.
 */
package evveria;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import app.galroria.BallUtilsKt;
import app.detect.ClothMap;
import app.detect.DecodeStats;
import app.detect.DecodedFrame;
import app.detect.DetectionUtils;
import app.detect.Letterbox;
import app.detect.TensorContract;
import app.detect.YoloBallDetection;
import app.detect.YoloDetectionBatch;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

import com.ralriria.balltrajectoryoverlay.benchmark.NcnnOrtBenchmarkController;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;
import java.util.Set;

/**
 * Runs one ONNX ball model on CPU. The session is created lazily on the first detect call. The
 * input and output tensors wrap the direct buffers below and are reused for every frame. A detect
 * call holds the lock throughout, so close() waits for a running inference to end.
 */
public final class OnnxBallDetector implements AutoCloseable {
    /**
     * Batch 1, three colour planes, 640x640 pixels; 1*3*640*640 = 1228800 floats, the capacity of
     * inputBuffer.
     */
    public static final long[] inputShape = new long[]{1L, 3L, 640L, 640L};
    /**
     * 1*5*8400 = 42000 floats, the capacity of outputBuffer and the length of outputValues.
     */
    public static final long[] outputShape = new long[]{1L, 5L, 8400L};
    public static final TensorContract tensorContract = new TensorContract();
    public final Context appContext;
    /**
     * Opened from the app assets by loadModel and named in every log message about loading or
     * inference.
     */
    public final String modelAsset = "ball_yolo11s_v13_640.onnx";
    public final OrtEnvironment ortEnvironment;
    /**
     * Native-order direct buffer written by absolute index: red plane at 0, green at 409600, blue
     * at 819200, each row-major 640 wide.
     */
    public final FloatBuffer inputBuffer = ByteBuffer.allocateDirect(1228800 * Float.BYTES)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
    /**
     * Passed to run as the output tensor's storage; detect reads the model output back from this
     * buffer, not from the run result.
     */
    public final FloatBuffer outputBuffer = ByteBuffer.allocateDirect(42000 * Float.BYTES)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
    /**
     * Heap copy of the output, handed to decodeDetections and to the benchmark capture.
     */
    public final float[] outputValues = new float[42000];
    public OrtSession.SessionOptions sessionOptions;
    public OrtSession session;
    public String inputName;
    public String outputName;
    public OnnxTensor inputTensor;
    public OnnxTensor outputTensor;
    /**
     * False means the whole input must be repainted gray before resampling; cleared on session
     * creation and whenever the sampling tables are rebuilt.
     */
    public boolean inputFilled;
    /**
     * Set once a load throws and never reset here, not even by close(), so a bad model is not
     * retried on every frame.
     */
    public boolean loadFailed;
    /**
     * Counts frames that got through inference; drives the log sequence number and the
     * every-20th-frame log.
     */
    public long frameCount;
    /**
     * -1 never equals a valid positive size, so the first call always builds the tables.
     */
    public int lastSrcWidth = -1;
    public int lastSrcHeight = -1;
    public int lastDstWidth = -1;
    public int lastDstHeight = -1;
    /**
     * Per resized column: left source column, right source column, and weight of the right one;
     * the y arrays hold the same per row.
     */
    public int[] xLow = new int[0];
    public int[] xHigh = new int[0];
    public float[] xWeight = new float[0];
    public int[] yLow = new int[0];
    public int[] yHigh = new int[0];
    public float[] yWeight = new float[0];

    public OnnxBallDetector(Context context) {
        // The application context is kept for asset access in loadModel and for benchmark
        // submission.
        appContext = context.getApplicationContext();
        ortEnvironment = OrtEnvironment.getEnvironment();
    }

    /**
     * Returns an empty batch when no session is available, throws IllegalArgumentException for a
     * non-positive source size, and returns a batch carrying only the preprocess time when
     * inference fails.
     */
    public final synchronized YoloDetectionBatch detect(ClothMap source) {
        OrtSession currentSession;
        synchronized (this) {
            currentSession = session;
            // Loads only when no session exists and no earlier load failed.
            if (currentSession == null && !loadFailed) {
                try {
                    OrtSession.SessionOptions options = new OrtSession.SessionOptions();
                    options.setExecutionMode(OrtSession.SessionOptions.ExecutionMode.SEQUENTIAL);
                    options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
                    // Three threads inside each operator, one across operators, and spinning
                    // disabled so idle worker threads do not busy-wait.
                    options.setIntraOpNumThreads(3);
                    options.setInterOpNumThreads(1);
                    options.setMemoryPatternOptimization(true);
                    options.addConfigEntry("session.intra_op.allow_spinning", "0");

                    OrtSession created = ortEnvironment.createSession(loadModel(), options);
                    // A model with more than one input or output is rejected here; the catch below
                    // turns that into loadFailed.
                    if (created.getInputNames().size() != 1) {
                        throw new IllegalArgumentException("v0.13 ONNX expected one input, got " + created.getInputNames());
                    }
                    if (created.getOutputNames().size() != 1) {
                        throw new IllegalArgumentException("v0.13 ONNX expected one output, got " + created.getOutputNames());
                    }

                    Set<String> inputs = created.getInputNames();
                    String inputName = CollectionsKt.first(inputs);
                    Set<String> outputs = created.getOutputNames();
                    String outputName = CollectionsKt.first(outputs);

                    // Rewinding makes each tensor cover its buffer from the first element.
                    inputBuffer.position(0);
                    outputBuffer.position(0);
                    OnnxTensor inputTensor = OnnxTensor.createTensor(ortEnvironment, inputBuffer, inputShape);
                    OnnxTensor outputTensor = OnnxTensor.createTensor(ortEnvironment, outputBuffer, outputShape);

                    // Fields are assigned only after every step above succeeded, so a failure
                    // leaves all of them null.
                    sessionOptions = options;
                    session = created;
                    this.inputName = inputName;
                    this.outputName = outputName;
                    this.inputTensor = inputTensor;
                    this.outputTensor = outputTensor;
                    // The new input tensor needs the padding painted before its first run.
                    inputFilled = false;
                    currentSession = created;

                    Log.i("BallVisionV4", "Loaded frozen v0.13 ONNX " + modelAsset
                            + " input=" + inputName + "[1,3,640,640] output=" + outputName
                            + "[1,5,8400] conf=0.15 nmsIoU=0.7 provider=ORT_CPU threads=3");
                } catch (Throwable error) {
                    // Catches Throwable so native load errors also end in the empty-batch path
                    // rather than escaping detect.
                    loadFailed = true;
                    Log.e("BallVisionV4", "Cannot load frozen v0.13 ONNX asset " + modelAsset, error);
                    currentSession = null;
                }
            }
        }

        // A failed load leaves these fields null. Each null gives an empty batch instead of a crash.
        if (currentSession == null) {
            return new YoloDetectionBatch(0.0, 14);
        }

        String currentInputName = inputName;
        if (currentInputName == null) {
            return new YoloDetectionBatch(0.0, 14);
        }

        String currentOutputName = outputName;
        if (currentOutputName == null) {
            return new YoloDetectionBatch(0.0, 14);
        }

        OnnxTensor currentInputTensor = inputTensor;
        if (currentInputTensor == null) {
            return new YoloDetectionBatch(0.0, 14);
        }

        OnnxTensor currentOutputTensor = outputTensor;
        if (currentOutputTensor == null) {
            return new YoloDetectionBatch(0.0, 14);
        }

        // Zero or negative sizes would make the scale infinite or negative.
        int srcWidth = source.width;
        int srcHeight = source.height;
        if (!(srcWidth > 0 && srcHeight > 0)) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        // Fits the source inside 640x640 keeping aspect ratio. Example: 1920x1080 gives scale
        // min(0.333, 0.593) = 0.333, resized 640x360, padLeft 0, padTop (640-360)/2 = 140.
        float scale = Math.min(640.0f / (float) srcWidth, 640.0f / (float) srcHeight);
        // max(1, …) keeps an extreme aspect ratio from rounding a side to zero, and the 640 cap
        // absorbs rounding past the target.
        int resizedWidth = Math.max(1, BallUtilsKt.roundToInt((float) srcWidth * scale));
        if (resizedWidth > 640) {
            resizedWidth = 640;
        }
        int resizedHeight = Math.max(1, BallUtilsKt.roundToInt((float) srcHeight * scale));
        if (resizedHeight > 640) {
            resizedHeight = 640;
        }

        // Integer division puts any odd leftover pixel of padding on the right or bottom.
        Letterbox letterbox = new Letterbox(
                srcWidth,
                srcHeight,
                resizedWidth,
                resizedHeight,
                (640 - resizedWidth) / 2,
                (640 - resizedHeight) / 2
        );

        // Preprocess time covers table rebuild, padding fill and resampling.
        long preprocessStartedAt = System.nanoTime();
        // Rebuild the bilinear sampling tables only when the source or target size changes
        if (source.width != lastSrcWidth || source.height != lastSrcHeight
                || letterbox.resizedWidth != lastDstWidth || letterbox.resizedHeight != lastDstHeight) {
            xLow = new int[letterbox.resizedWidth];
            xHigh = new int[letterbox.resizedWidth];
            xWeight = new float[letterbox.resizedWidth];
            for (int dstX = 0; dstX < letterbox.resizedWidth; dstX++) {
                // Maps the centre of output pixel dstX to source coordinates. Example 1920 to 640:
                // dstX 0 gives 0.5*3-0.5 = 1.0, so low column 1, high column 2, weight 0.
                float sourceX = ((float) dstX + 0.5f) * (float) source.width / (float) letterbox.resizedWidth - 0.5f;
                float sx0f = (float) Math.floor(sourceX);
                int sx0 = BallUtilsKt.coerceInInt((int) sx0f, 0, source.width - 1);
                xLow[dstX] = sx0;
                // At the last source column both samples come from the same column.
                xHigh[dstX] = Math.min(source.width - 1, sx0 + 1);
                // Weight is the fractional distance past the low column, kept in [0, 1].
                xWeight[dstX] = BallUtilsKt.coerceInFloat(sourceX - sx0f, 0.0f, 1.0f);
            }

            yLow = new int[letterbox.resizedHeight];
            yHigh = new int[letterbox.resizedHeight];
            yWeight = new float[letterbox.resizedHeight];
            for (int dstY = 0; dstY < letterbox.resizedHeight; dstY++) {
                float sourceY = ((float) dstY + 0.5f) * (float) source.height / (float) letterbox.resizedHeight - 0.5f;
                float sy0f = (float) Math.floor(sourceY);
                int sy0 = BallUtilsKt.coerceInInt((int) sy0f, 0, source.height - 1);
                yLow[dstY] = sy0;
                yHigh[dstY] = Math.min(source.height - 1, sy0 + 1);
                yWeight[dstY] = BallUtilsKt.coerceInFloat(sourceY - sy0f, 0.0f, 1.0f);
            }

            lastSrcWidth = source.width;
            lastSrcHeight = source.height;
            lastDstWidth = letterbox.resizedWidth;
            lastDstHeight = letterbox.resizedHeight;
            // A changed letterbox leaves old image pixels in what is now padding, so the gray fill
            // must run again.
            inputFilled = false;
        }

        // Fill the letterbox padding with the neutral gray value once
        if (!inputFilled) {
            // Paints all three planes over the whole 640x640 area; the image region is overwritten
            // by the resampling loop on every call.
            for (int i = 0; i < (640 * 640); i++) {
                inputBuffer.put(i, 0.44705886f);
                inputBuffer.put((640 * 640) + i, 0.44705886f);
                inputBuffer.put((640 * 640 * 2) + i, 0.44705886f);
            }
            inputFilled = true;
        }

        // Only the letterbox region is written here; the padding keeps the gray from the fill
        // step.
        int planeSize = 640 * 640;
        for (int dy = 0; dy < letterbox.resizedHeight; dy++) {
            int outY = letterbox.padTop + dy;
            int sy0 = yLow[dy];
            int sy1 = yHigh[dy];
            float wy1 = yWeight[dy];
            float wy0 = 1.0f - wy1;
            for (int dx = 0; dx < letterbox.resizedWidth; dx++) {
                int outX = letterbox.padLeft + dx;
                int sx0 = xLow[dx];
                int sx1 = xHigh[dx];
                float wx1 = xWeight[dx];
                float wx0 = 1.0f - wx1;

                // Packed colours are read as red in bits 16-23, green in 8-15 and blue in 0-7.
                int c00 = source.smoothedColor(sx0, sy0);
                int c10 = source.smoothedColor(sx1, sy0);
                int c01 = source.smoothedColor(sx0, sy1);
                int c11 = source.smoothedColor(sx1, sy1);

                // The four bilinear weights sum to 1, so each channel stays within 0..255 before
                // scaling.
                float v00 = wx0 * wy0;
                float v10 = wx1 * wy0;
                float v01 = wx0 * wy1;
                float v11 = wx1 * wy1;
                // Offset inside one plane; green and blue add one and two plane sizes.
                int index = outY * 640 + outX;
                // Planar RGB, scaled to [0, 1]
                inputBuffer.put(index, ((((c00 >>> 16) & 0xFF) * v00
                        + ((c10 >>> 16) & 0xFF) * v10
                        + ((c01 >>> 16) & 0xFF) * v01
                        + ((c11 >>> 16) & 0xFF) * v11) * 0.003921569f));
                inputBuffer.put(planeSize + index, ((((c00 >>> 8) & 0xFF) * v00
                        + ((c10 >>> 8) & 0xFF) * v10
                        + ((c01 >>> 8) & 0xFF) * v01
                        + ((c11 >>> 8) & 0xFF) * v11) * 0.003921569f));
                inputBuffer.put(planeSize * 2 + index, (((c00 & 0xFF) * v00
                        + (c10 & 0xFF) * v10
                        + (c01 & 0xFF) * v01
                        + (c11 & 0xFF) * v11) * 0.003921569f));
            }
        }
        double preprocessMs = (double)(System.nanoTime() - preprocessStartedAt) / 1_000_000.0;

        long inferStartedAt = System.nanoTime();
        try {
            // The output map binds the preallocated output tensor, so run writes into
            // outputBuffer.
            OrtSession.Result result = currentSession.run(
                    BallUtilsKt.toSingletonMap(new Pair(currentInputName, currentInputTensor)),
                    BallUtilsKt.toSingletonMap(new Pair(currentOutputName, currentOutputTensor))
            );
            // primary records the check's failure and is passed with the result to useResource,
            // which runs in every case.
            Throwable primary = null;
            try {
                if (result.size() != 1) {
                    throw new IllegalArgumentException("v0.13 ONNX expected one output, got " + result.size());
                }
            } catch (Throwable error) {
                primary = error;
                throw error;
            } finally {
                BallUtilsKt.useResource(result, primary);
            }
        } catch (Throwable error) {
            // Any failure in run or the result check is logged and yields a batch with only the
            // preprocess time; frameCount does not advance.
            Log.e("BallVisionV4", modelAsset + " inference failed", error);
            return new YoloDetectionBatch(preprocessMs, 12);
        }
        double inferenceMs = (double)(System.nanoTime() - inferStartedAt) / 1_000_000.0;

        long decodeStartedAt = System.nanoTime();
        // Rewinds before the bulk get so all 42000 values are copied from the start.
        outputBuffer.position(0);
        outputBuffer.get(outputValues, 0, outputValues.length);
        DecodedFrame decoded = DetectionUtils.decodeDetections(outputValues, letterbox, tensorContract);
        double decodeMs = (double)(System.nanoTime() - decodeStartedAt) / 1_000_000.0;

        if (NcnnOrtBenchmarkController.INSTANCE.consumeCaptureRequest()) {
            // frameCount + 1 is the same sequence number the log below uses for this frame.
            NcnnOrtBenchmarkController.INSTANCE.submitPreparedSample(
                    appContext,
                    inputBuffer,
                    outputValues,
                    decoded,
                    letterbox,
                    frameCount + 1
            );
        }

        long nextFrame = frameCount + 1;
        frameCount = nextFrame;
        // Logs every frame with no detections, plus every 20th frame (20, 40, …) regardless.
        if (decoded.detections.isEmpty() || nextFrame % 20 == 0) {
            DecodeStats stats = decoded.stats;
            YoloBallDetection best = null;
            for (YoloBallDetection detection : decoded.detections) {
                // Keeps the highest confidence; on a tie the earlier detection stays.
                if (best == null || Float.compare(best.confidence, detection.confidence) < 0) {
                    best = detection;
                }
            }
            String topText = "";
            if (best != null) {
                StringBuilder builder = new StringBuilder(" top=");
                builder.append(formatOneDecimal(best.confidence));
                builder.append(" xy=(");
                builder.append(formatOneDecimal(best.centerX));
                builder.append(",");
                builder.append(formatOneDecimal(best.centerY));
                builder.append(") wh=(");
                builder.append(formatOneDecimal(best.width));
                builder.append("x");
                builder.append(formatOneDecimal(best.height));
                builder.append(")");
                topText = builder.toString();
            }
            Log.i("BallVisionV4",
                    "v013-onnx seq=" + nextFrame
                            + " rawValid=" + stats.validBoxPredictions
                            + " above=" + stats.aboveConfidenceFloor
                            + " preNms=" + stats.preNmsCount
                            + " kept=" + stats.keptCount
                            + " max=" + formatOneDecimal(stats.maxClassScore)
                            + topText
                            + " prep=" + formatOneDecimal(preprocessMs) + "ms"
                            + " infer=" + formatOneDecimal(inferenceMs) + "ms"
                            + " decode=" + formatOneDecimal(decodeMs) + "ms"
                            + " total=" + formatOneDecimal(preprocessMs + inferenceMs + decodeMs) + "ms");
        }

        // Detections come back in letterbox-decoded form from decodeDetections with the three
        // stage timings.
        return new YoloDetectionBatch(
                decoded.detections,
                preprocessMs,
                inferenceMs,
                decodeMs
        );
    }

    public final MappedByteBuffer loadModel() throws IOException, IllegalAccessException, InvocationTargetException {
        // openFd works only for assets stored uncompressed in the package; otherwise it throws and
        // the load fails.
        AssetFileDescriptor assetFileDescriptor = appContext.getAssets().openFd(modelAsset);
        FileChannel channel = new FileInputStream(assetFileDescriptor.getFileDescriptor()).getChannel();
        Throwable primary = null;
        try {
            // Maps just the asset's region of the package file, from its start offset for its
            // declared length, read-only.
            return channel.map(
                    FileChannel.MapMode.READ_ONLY,
                    assetFileDescriptor.getStartOffset(),
                    assetFileDescriptor.getDeclaredLength()
            );
        } catch (Throwable error) {
            primary = error;
            throw error;
        } finally {
            // The channel is closed in every case; a mapped buffer stays valid after its channel
            // closes.
            BallUtilsKt.closeSafely(channel, primary);
        }
    }

    @Override
    public final synchronized void close() {
        try {
            if (inputTensor != null) {
                inputTensor.close();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (outputTensor != null) {
                outputTensor.close();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (session != null) {
                session.close();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (sessionOptions != null) {
                sessionOptions.close();
            }
        } catch (Throwable ignored) {
        }
        // Nulling these makes the next detect create a fresh session; loadFailed, buffers and
        // sampling tables are left as they are.
        inputTensor = null;
        outputTensor = null;
        session = null;
        sessionOptions = null;
        inputName = null;
        outputName = null;
    }

    public static String formatOneDecimal(double number) {
        // Locale.US keeps a dot as the decimal separator in logs; 12.345 becomes "12.3".
        return String.format(Locale.US, "%.1f", number);
    }
}
