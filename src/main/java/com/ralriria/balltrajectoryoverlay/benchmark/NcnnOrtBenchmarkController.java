package com.ralriria.balltrajectoryoverlay.benchmark;

import android.content.Context;
import android.os.Debug;
import android.os.Process;
import android.util.Log;

import app.benchmark.BenchmarkResultMapper;
import app.benchmark.CapturedSample;
import app.benchmark.CpuDirectoryFilter;
import app.benchmark.DetectionDiff;
import app.benchmark.NcnnBenchmarkSession;
import app.benchmark.OnnxRunner;
import app.benchmark.OrderComparator;
import app.benchmark.RawDiff;
import app.benchmark.RunResult;
import app.detect.DecodedFrame;
import app.detect.DetectionUtils;
import app.detect.Letterbox;
import app.detect.TensorContract;
import app.detect.YoloBallDetection;
import app.galroria.BallUtilsKt;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One-shot ncnn versus ONNX Runtime comparison. arm asks for the next detector frame; the detector
 * hands its prepared input and production output to submitPreparedSample, which copies them at once
 * and runs both engines on one background thread, logging timings and output differences.
 */
public final class NcnnOrtBenchmarkController {
    public static final NcnnOrtBenchmarkController INSTANCE = new NcnnOrtBenchmarkController();
    public static final long[] INPUT_SHAPE = {1L, 3L, 640L, 640L};
    public static final long[] OUTPUT_SHAPE = {1L, 5L, 8400L};
    private static final String TAG = "NcnnOrtBenchV4650";
    private static final int WARMUP_RUNS = 1;
    private static final int TIMED_RUNS = 5;

    private final AtomicBoolean captureRequested = new AtomicBoolean();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "NcnnOrtBench");
        thread.setDaemon(true);
        return thread;
    });
    // Bumped by every capture and by stop; a comparison whose token is no longer current ends.
    private final AtomicInteger runToken = new AtomicInteger();
    private volatile boolean running;
    private volatile String lastSummary = "none";

    private NcnnOrtBenchmarkController() {
    }

    public double elapsedMs(long startNanos) {
        return (System.nanoTime() - startNanos) / 1_000_000.0;
    }

    public void arm(Context appContext) {
        Intrinsics.checkNotNullParameter(appContext, "appContext");
        captureRequested.set(true);
        Log.i(TAG, "NCNN_BENCH_ARMED next detector frame will be captured");
    }

    /** True once after arm, for the frame that is to be captured. */
    public boolean consumeCaptureRequest() {
        return captureRequested.getAndSet(false);
    }

    public void submitPreparedSample(Context context, FloatBuffer liveInput, float[] ortOutput,
                                     DecodedFrame decoded, Letterbox letterbox, long detectorSequence) {
        // The detector reuses its buffers on the next frame, so both are copied here.
        float[] input = new float[1228800];
        FloatBuffer view = liveInput.duplicate();
        view.position(0);
        view.get(input);
        CapturedSample sample = new CapturedSample(input, ortOutput.clone(), decoded, letterbox,
                detectorSequence, sha256(input));
        int token = runToken.incrementAndGet();
        Log.i(TAG, "NCNN_BENCH_CAPTURED seq=" + detectorSequence + " sha256=" + sample.inputSha256);
        worker.execute(() -> compare(context, sample, token));
    }

    public void stop(String source) {
        boolean wasArmed = captureRequested.getAndSet(false);
        runToken.incrementAndGet();
        Log.i(TAG, "NCNN_BENCH_STOPPED source=" + source + " wasArmed=" + wasArmed + " running=" + running);
    }

    public void logStatus() {
        Log.i(TAG, "NCNN_BENCH_STATUS armed=" + captureRequested.get() + " running=" + running
                + " cores=" + describeCores() + " last=" + lastSummary);
    }

    /** The CPU directories of /sys/devices/system/cpu: cpu0, cpu1, ... */
    public static boolean isCpuDirectory(File file) {
        return file.isDirectory() && file.getName().matches("cpu[0-9]+");
    }

    /** "cpu3=1804MHz", read from the core's cpufreq, or "cpu3=?" where that can't be read. */
    public static String describeCpu(File file) {
        String freq;
        try {
            freq = Long.parseLong(BallUtilsKt.readText(new File(file, "cpufreq/scaling_cur_freq")).trim()) / 1000 + "MHz";
        } catch (Exception e) {
            freq = "?";
        }
        return file.getName() + "=" + freq;
    }

    private static String describeCores() {
        File[] cores = new File("/sys/devices/system/cpu").listFiles(new CpuDirectoryFilter());
        if (cores == null) {
            return "?";
        }
        List<File> sorted = ArraysKt.sortedWith(cores, new OrderComparator(0));
        return CollectionsKt.joinToString(sorted, ",", "", "", -1, "...", new BenchmarkResultMapper(0));
    }

    private void compare(Context context, CapturedSample sample, int token) {
        running = true;
        try (OnnxRunner ort = new OnnxRunner(context, sample.input);
             NcnnBenchmarkSession ncnn = new NcnnBenchmarkSession(context, sample.input)) {
            float[] ortOut = ort.run(true).output;
            float[] ncnnOut = ncnn.runBenchmark(true).output;
            String ortTimes = timeRuns(ort, null, token);
            String ncnnTimes = timeRuns(null, ncnn, token);
            if (ortTimes == null || ncnnTimes == null) {
                Log.i(TAG, "NCNN_BENCH_CANCELLED seq=" + sample.detectorSequence);
                return;
            }
            RawDiff ortVsProduction = rawDiff(ortOut, sample.productionOutput);
            RawDiff ncnnVsOrt = rawDiff(ncnnOut, ortOut);
            DecodedFrame ncnnDecoded = DetectionUtils.decodeDetections(ncnnOut, sample.letterbox, new TensorContract());
            DetectionDiff detections = detectionDiff(ncnnDecoded, sample.productionDecoded);
            Log.i(TAG, "NCNN_BENCH_ORT seq=" + sample.detectorSequence + " " + ortTimes);
            Log.i(TAG, "NCNN_BENCH_NCNN seq=" + sample.detectorSequence + " " + ncnnTimes + " native=" + ncnn.description);
            Log.i(TAG, "NCNN_BENCH_RAW ortVsProduction=" + ortVsProduction + " ncnnVsOrt=" + ncnnVsOrt);
            Log.i(TAG, "NCNN_BENCH_DETECTIONS production=" + sample.productionDecoded.detections.size()
                    + " ncnn=" + ncnnDecoded.detections.size() + " " + detections);
            lastSummary = "seq=" + sample.detectorSequence + " sha256=" + sample.inputSha256
                    + " ncnnVsOrt.maxAbs=" + ncnnVsOrt.maxAbs + " countSame=" + detections.countSame;
            Log.i(TAG, "NCNN_BENCH_DONE " + lastSummary + " cores=" + describeCores());
        } catch (Throwable error) {
            Log.e(TAG, "NCNN_BENCH_FAILED seq=" + sample.detectorSequence, error);
        } finally {
            running = false;
        }
    }

    /**
     * Warm-up runs, then timed runs without the output copy; returns the mean times, or null once
     * the comparison was stopped or superseded.
     */
    private String timeRuns(OnnxRunner ort, NcnnBenchmarkSession ncnn, int token) throws Exception {
        double wall = 0, compute = 0, copy = 0, callerCpu = 0;
        long processCpu = 0;
        for (int i = 0; i < WARMUP_RUNS + TIMED_RUNS; i++) {
            if (token != runToken.get()) {
                return null;
            }
            long processStart = Process.getElapsedCpuTime();
            long threadStart = Debug.threadCpuTimeNanos();
            RunResult run = ort != null ? ort.run(false) : ncnn.runBenchmark(false);
            run = RunResult.withCpuTimes(run, Process.getElapsedCpuTime() - processStart,
                    (Debug.threadCpuTimeNanos() - threadStart) / 1_000_000.0);
            if (i >= WARMUP_RUNS) {
                wall += run.wallMs;
                compute += run.computeMs;
                copy += run.copyMs;
                processCpu += run.processCpuMs;
                callerCpu += run.callerCpuMs;
            }
        }
        int n = TIMED_RUNS;
        return String.format(java.util.Locale.US, "runs=%d wall=%.2fms compute=%.2fms copy=%.3fms processCpu=%.1fms callerCpu=%.2fms",
                n, wall / n, compute / n, copy / n, processCpu / (double) n, callerCpu / n);
    }

    private static RawDiff rawDiff(float[] a, float[] b) {
        int different = 0;
        float maxAbs = 0f;
        double sumAbs = 0.0;
        for (int i = 0; i < a.length; i++) {
            float d = Math.abs(a[i] - b[i]);
            if (Float.floatToIntBits(a[i]) != Float.floatToIntBits(b[i])) {
                different++;
            }
            maxAbs = Math.max(maxAbs, d);
            sumAbs += d;
        }
        return new RawDiff(different, maxAbs, sumAbs / a.length);
    }

    /** Detections compared index by index over the shorter list. */
    private static DetectionDiff detectionDiff(DecodedFrame a, DecodedFrame b) {
        List<YoloBallDetection> x = a.detections, y = b.detections;
        boolean bitExact = x.size() == y.size();
        float center = 0f, size = 0f, confidence = 0f;
        for (int i = 0; i < Math.min(x.size(), y.size()); i++) {
            YoloBallDetection p = x.get(i), q = y.get(i);
            bitExact &= p.equals(q);
            center = Math.max(center, (float) Math.hypot(p.centerX - q.centerX, p.centerY - q.centerY));
            size = Math.max(size, Math.max(Math.abs(p.width - q.width), Math.abs(p.height - q.height)));
            confidence = Math.max(confidence, Math.abs(p.confidence - q.confidence));
        }
        return new DetectionDiff(x.size() == y.size(), bitExact, center, size, confidence);
    }

    private static String sha256(float[] input) {
        ByteBuffer bytes = ByteBuffer.allocate(input.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asFloatBuffer().put(input);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes.array())) {
                hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
