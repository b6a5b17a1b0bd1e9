/*
 * Provides static helpers for the ball-detection overlay and its license check. The geometry
 * helpers do four jobs: pick detections that pass a candidate check against overlay draw records,
 * choose the next ball in a chain along a direction, size the overlay circle strokes, and confirm
 * that a detection result belongs to one capture frame and overlay generation. The license helpers
 * derive a stable device code and verify an RSA-signed activation token against that code and the
 * device clock. They share state only through the "ball_license_v1" preferences, which hold the
 * stored token, the fallback install id and the last good wall-clock time. The remaining methods
 * are small coercion, closing and collection helpers.
 */
package app.galroria;

import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import app.benchmark.CommonUtils;

import app.detect.CandidateCheck;
import app.detect.DetectedBall;
import app.detect.DetectionProvenance;
import app.detect.DetectionResult;
import app.detect.RawYoloDetection;

import kotlin.ExceptionsKt;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptySet;
import kotlin.collections.IndexedValue;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.ClassReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.reflect.KClass;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import license.Status;

import overlay.view.Metrics;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Holds only static methods, and being abstract it cannot be instantiated directly.
 */
public abstract class BallUtilsKt {

    /**
     * Attaches th2 to th as a suppressed exception. The identity check matters because
     * Throwable.addSuppressed rejects a throwable suppressing itself, which would replace the
     * original failure with a new one.
     */
    public static void addSuppressedCompat(Throwable th, Throwable th2) throws IllegalAccessException, InvocationTargetException {
        Intrinsics.checkNotNullParameter(th, "<this>");
        if (th == th2) {
            return;
        }
        // kotlin-stdlib's addSuppressed holds the API check and the reflective path.
        ExceptionsKt.addSuppressed(th, th2);
    }

    /**
     * Returns the sourceIndex of each detection that CandidateCheck accepts against the draw
     * records and frame size, keeping detection order. An empty detection list, an empty draw log
     * or a non-positive width or height gives the empty set without running the check.
     */
    public static Set collectIndices(ArrayList detections, int width, int height, List drawLog) {
        Set set;
        Intrinsics.checkNotNullParameter(drawLog, "drawLog");
        set = EmptySet.INSTANCE;
        if (detections.isEmpty() || drawLog.isEmpty() || width <= 0 || height <= 0) {
            return set;
        }
        ArrayList records = new ArrayList();
        Iterator it = drawLog.iterator();
        // The draw log holds the overlay's draw records (capture.OverlayVisualKey).
        while (it.hasNext()) {
            // Every draw-log element must be this record type, or the cast fails with
            // ClassCastException.
            records.add((capture.OverlayVisualKey) it.next());
        }
        if (records.isEmpty()) {
            return set;
        }
        Sequence balls = CollectionsKt.asSequence(detections);
        CandidateCheck candidateCheck = new CandidateCheck(records, width, height);
        // The filter is lazy, so CandidateCheck runs on each detection only as the iterator below
        // advances, in list order.
        Sequence stage = SequencesKt.filter(balls, candidateCheck);
        Iterator it2 = stage.iterator();
        if (it2.hasNext()) {
            RawYoloDetection rawYoloDetection = (RawYoloDetection) it2.next();
            Intrinsics.checkNotNullParameter(rawYoloDetection, "it");
            Integer num = rawYoloDetection.sourceIndex;
            // Peeking for a second match lets a single hit return an immutable singleton without
            // allocating a set. With several hits, the LinkedHashSet collapses repeated source
            // indices: hits with indices 4, 7 and 4 give {4, 7}.
            if (!it2.hasNext()) {
                Set singleton = Collections.singleton(num);
                Intrinsics.checkNotNullExpressionValue(singleton, "singleton(...)");
                set = singleton;
            } else {
                LinkedHashSet linkedHashSet = new LinkedHashSet();
                linkedHashSet.add(num);
                while (it2.hasNext()) {
                    RawYoloDetection rawYoloDetection2 = (RawYoloDetection) it2.next();
                    Intrinsics.checkNotNullParameter(rawYoloDetection2, "it");
                    linkedHashSet.add(rawYoloDetection2.sourceIndex);
                }
                set = linkedHashSet;
            }
        }
        return set;
    }

    /**
     * With a transform, appends what the transform returns for obj. Otherwise, a CharSequence or
     * null is appended directly, with null becoming "null". A Character is appended as a char, and
     * anything else as String.valueOf.
     */
    public static void appendValue(StringBuilder sb, Object obj, Function1 predicate) throws IOException {
        if (predicate != null) {
            sb.append((CharSequence) predicate.invoke(obj));
            return;
        }
        boolean z = true;
        if (obj != null && !(obj instanceof CharSequence)) {
            z = false;
        }
        if (z) {
            sb.append((CharSequence) obj);
        } else if (obj instanceof Character) {
            sb.append(((Character) obj).charValue());
        } else {
            sb.append((CharSequence) String.valueOf(obj));
        }
    }

    /**
     * Closes an inference result. When a throwable th is already in flight, any failure from
     * closing is added to it, so the first error stays the one reported. A null result is a no-op.
     */
    public static final void useResource(OrtSession.Result result, Throwable th) throws Exception {
        if (result == null) {
            return;
        }
        // With no pending throwable, an exception from close propagates to the caller.
        if (th == null) {
            if (result instanceof AutoCloseable) {
                result.close();
                return;
            } else {
                if (!(result instanceof ExecutorService)) {
                    throw new IllegalArgumentException();
                }
                ExecutorService executorService = (ExecutorService) result;
                if (executorService != ForkJoinPool.commonPool()) {
                    boolean isTerminated = executorService.isTerminated();
                    if (!isTerminated) {
                        executorService.shutdown();
                        boolean z = false;
                        while (!isTerminated) {
                            try {
                                isTerminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
                            } catch (InterruptedException e) {
                                if (!z) {
                                    executorService.shutdownNow();
                                    z = true;
                                }
                            }
                        }
                        if (z) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
        }
        try {
            // While another failure is in flight, closing goes through CommonUtils, and whatever
            // it throws is recorded on th instead of replacing it.
            CommonUtils.closeResourceByHeuristic(result);
        } catch (Throwable th2) {
            addSuppressedCompat(th, th2);
        }
    }

    /**
     * Mirrors useResource for Closeable: a close error propagates when th is null and is
     * suppressed into th otherwise.
     */
    public static final void closeSafely(Closeable closeable, Throwable th) throws IOException, IllegalAccessException, InvocationTargetException {
        if (closeable == null) {
            return;
        }
        if (th == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable th2) {
            addSuppressedCompat(th, th2);
        }
    }

    /**
     * Lifts values below 16 up to 16: 5 gives 16 and 40 stays 40.
     */
    public static int coerceAtLeastSixteen(int i) {
        return i < 16 ? 16 : i;
    }

    /**
     * Clamps d into [d2, d3] and throws when the range is empty. A NaN d fails both comparisons
     * and comes back unchanged.
     */
    public static double coerceInDouble(double d, double d2, double d3) {
        if (d2 > d3) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + d3 + " is less than minimum " + d2 + ".");
        }
        return d < d2 ? d2 : d > d3 ? d3 : d;
    }

    /**
     * Float version of the clamp. An empty range throws, and a NaN value is returned unchanged.
     */
    public static float coerceInFloat(float f, float f2, float f3) {
        if (f2 > f3) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + f3 + " is less than minimum " + f2 + ".");
        }
        return f < f2 ? f2 : f > f3 ? f3 : f;
    }

    /**
     * Int version of the clamp: coerceInInt(12, 0, 10) gives 10, and coerceInInt(-3, 0, 10) gives
     * 0.
     */
    public static int coerceInInt(int i, int i2, int i3) {
        if (i2 > i3) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + i3 + " is less than minimum " + i2 + ".");
        }
        return i < i2 ? i2 : i > i3 ? i3 : i;
    }

    /**
     * Orders null before any value. The same reference, including two nulls, compares as 0 without
     * calling compareTo.
     */
    public static int compareNullable(Comparable comparable, Comparable comparable2) {
        if (comparable == comparable2) {
            return 0;
        }
        if (comparable == null) {
            return -1;
        }
        if (comparable2 == null) {
            return 1;
        }
        return comparable.compareTo(comparable2);
    }

    /**
     * Without a stored activation token, returns an inactive Status that carries the device code
     * and a fixed message. Otherwise the stored token goes through full verification.
     */
    public static Status readLicense(ContextWrapper contextWrapper) {
        String string = contextWrapper.getSharedPreferences("ball_license_v1", 0).getString("activation_token", null);
        if (string == null) {
            return new Status(deviceId(contextWrapper), "\u063a\u064a\u0631 \u0645\u0641\u0639\u0644");
        }
        return verifyLicense(contextWrapper, string);
    }

    /**
     * Builds the device code shown to the user and embedded in tokens. It is a SHA-256 hash of
     * package name, device id and a fixed suffix, cut to 20 hex digits and formatted as
     * BTD1-XXXX-XXXX-XXXX-XXXX-XXXX.
     */
    public static String deviceId(Context context) {
        String string;
        String trimmed;
        String string2 = Settings.Secure.getString(context.getContentResolver(), "android_id");
        String str = null;
        // ANDROID_ID is used only when it is non-null, still non-empty after trimming, and not
        // equal to one specific excluded value.
        if (string2 != null && (trimmed = StringsKt.trim(string2).toString()) != null && trimmed.length() > 0 && !trimmed.equals("9774d56d682e549c")) {
            str = trimmed;
        }
        if (str != null) {
            string = str;
        } else {
            // No usable ANDROID_ID: use a random install id kept in preferences
            SharedPreferences sharedPreferences = context.getSharedPreferences("ball_license_v1", 0);
            // The random id is generated once and persisted, so later calls, and therefore the
            // device code, stay the same for this install.
            string = sharedPreferences.getString("fallback_install_id", null);
            if (string == null) {
                string = UUID.randomUUID().toString();
                Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
                sharedPreferences.edit().putString("fallback_install_id", string).apply();
            }
        }
        // Including the package name makes the same device yield different codes for different
        // packages.
        String str2 = context.getPackageName() + "|" + string + "|ball-license-v1";
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // sneakyThrow lets the checked exception escape without widening this method's throws
            // clause.
            throw sneakyThrow(e);
        }
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullExpressionValue(charset, "UTF_8");
        byte[] bytes = str2.getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        byte[] digest = messageDigest.digest(bytes);
        StringBuilder sb = new StringBuilder(20);
        // Only the first 10 of the 32 digest bytes are used, each as two uppercase hex digits,
        // giving a 20-character string.
        for (int i = 0; i < 10; i++) {
            String format = String.format(Locale.US, "%02X", Arrays.copyOf(new Object[]{Integer.valueOf(digest[i] & 255)}, 1));
            sb.append(format);
        }
        String sb2 = sb.toString();
        Intrinsics.checkNotNullExpressionValue(sb2, "toString(...)");
        // Split the hex digits into groups of four
        int length = sb2.length();
        // Capacity is the number of groups, rounding up: 20 digits give 5 groups.
        ArrayList arrayList = new ArrayList((length / 4) + (length % 4 == 0 ? 0 : 1));
        int start = 0;
        while (start >= 0 && start < length) {
            int end = start + 4;
            // The last group is cut at the string end when fewer than four characters remain.
            CharSequence chunk = sb2.subSequence(start, (end >= 0 && end <= length) ? end : length);
            Intrinsics.checkNotNullParameter(chunk, "it");
            arrayList.add(chunk.toString());
            start = end;
        }
        // A limit of -1 means the groups are never truncated, so all five are joined with dashes
        // after the BTD1- prefix.
        return "BTD1-".concat(CollectionsKt.joinToString(arrayList, "-", "", "", -1, "...", null));
    }

    /**
     * Maps a primitive Java class such as int to its wrapper, Integer, and returns non-primitive
     * classes unchanged. The cast means a KClass that is not a ClassReference fails with
     * ClassCastException.
     */
    public static final Class boxedClass(KClass kClass) {
        Intrinsics.checkNotNullParameter(kClass, "<this>");
        Class javaClass = ((ClassReference) kClass).getJClass();
        if (javaClass.isPrimitive()) {
            switch (javaClass.getName()) {
                case "boolean":
                    javaClass = Boolean.class;
                    break;
                case "byte":
                    javaClass = Byte.class;
                    break;
                case "char":
                    javaClass = Character.class;
                    break;
                case "double":
                    javaClass = Double.class;
                    break;
                case "float":
                    javaClass = Float.class;
                    break;
                case "int":
                    javaClass = Integer.class;
                    break;
                case "long":
                    javaClass = Long.class;
                    break;
                case "short":
                    javaClass = Short.class;
                    break;
                case "void":
                    javaClass = Void.class;
                    break;
            }
        }
        return javaClass;
    }

    /**
     * Returns an immutable one-element list, which may hold null.
     */
    public static List singletonListOf(Object obj) {
        List list = Collections.singletonList(obj);
        Intrinsics.checkNotNullExpressionValue(list, "singletonList(...)");
        return list;
    }

    /**
     * Turns an expected entry count into a hash map capacity that holds it under the 0.75 load
     * factor. Counts below 3 get one extra slot, 12 gives (int)(16 + 1) = 17, and counts from 2^30
     * up give Integer.MAX_VALUE. A negative count is returned as is.
     */
    public static int hashMapCapacity(int i) {
        if (i < 0) {
            return i;
        }
        if (i < 3) {
            return i + 1;
        }
        if (i < 1073741824) {
            return (int) ((i / 0.75f) + 1.0f);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Returns an immutable map with the pair's single entry.
     */
    public static Map toSingletonMap(Pair pair) {
        Intrinsics.checkNotNullParameter(pair, "pair");
        Map singletonMap = Collections.singletonMap(pair.getFirst(), pair.getSecond());
        Intrinsics.checkNotNullExpressionValue(singletonMap, "singletonMap(...)");
        return singletonMap;
    }

    /**
     * Accepts a detection result only when all of these hold: it was produced for this capture
     * frame and overlay generation, its object scene is ready with a positive generation, and its
     * scene frame id and overlay generation are valid. A captureFrameId of 0 or a negative
     * overlayGeneration fails immediately.
     */
    public static boolean matchesSnapshot(long captureFrameId, long overlayGeneration, DetectionResult detectionResult) {
        if (captureFrameId <= 0 || overlayGeneration < 0 || detectionResult.captureFrameId != captureFrameId || detectionResult.overlayGeneration != overlayGeneration || !detectionResult.objectSceneReady || detectionResult.objectSceneGeneration <= 0) {
            return false;
        }
        long sceneFrameId = detectionResult.objectSceneCaptureFrameId;
        if (sceneFrameId <= 0) {
            return false;
        }
        long sceneOverlayGeneration = detectionResult.objectSceneOverlayGeneration;
        if (sceneOverlayGeneration < 0) {
            return false;
        }
        List list = detectionResult.objectBalls;
        if (list.isEmpty()) {
            return false;
        }
        if (list.isEmpty()) {
            return true;
        }
        // Every ball's provenance must name the scene's frame and overlay generation. A single
        // ball from another frame rejects the whole result.
        Iterator it = list.iterator();
        while (it.hasNext()) {
            DetectionProvenance provenance = ((DetectedBall) it.next()).provenance;
            if (provenance.captureFrameId != sceneFrameId || provenance.overlayGeneration != sceneOverlayGeneration) {
                return false;
            }
        }
        return true;
    }

    /**
     * Computes the outer radius, stroke width and stroke path radius for drawing a ball circle. A
     * negative radius is treated as 0, and radii up to 0.5 get no stroke at all.
     */
    public static Metrics computeRadii(float ballRadius, float density) {
        if (ballRadius < 0.0f) {
            ballRadius = 0.0f;
        }
        if (ballRadius <= 0.5f) {
            return new Metrics(ballRadius, 0.0f, ballRadius);
        }
        // Density below 0.75 is raised to 0.75, so the density-based stroke floor is at least
        // max(1.1, 0.9375) = 1.1.
        float clampedDensity = density < 0.75f ? 0.75f : density;
        float max = Math.max(1.1f, 1.25f * clampedDensity);
        float max2 = Math.max(1.0f, ballRadius * 0.085f);
        // Stroke is the smaller of the density-based width and 8.5% of the radius, never below 1,
        // then capped at the radius. For radius 20 and density 2: min(2.5, 1.7) = 1.7.
        float strokeWidth = Math.min(max, max2);
        if (strokeWidth > ballRadius) {
            strokeWidth = ballRadius;
        }
        // Insetting the path by half the stroke keeps the drawn ring inside the ball radius.
        // Continuing the example, 20 - 0.85 = 19.15, with a floor of 0.5.
        float pathRadius = ballRadius - (strokeWidth * 0.5f);
        if (pathRadius < 0.5f) {
            pathRadius = 0.5f;
        }
        return new Metrics(ballRadius, strokeWidth, pathRadius);
    }

    /**
     * Reads the whole file as UTF-8, 8192 chars at a time, until read returns -1.
     */
    public static String readText(File file) throws IOException, IllegalAccessException, InvocationTargetException {
        Charset charset = Charsets.UTF_8;
        Intrinsics.checkNotNullParameter(charset, "charset");
        InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), charset);
        String stringWriter2;
        try {
            InputStreamReader inputStreamReader2 = inputStreamReader;
            StringWriter stringWriter = new StringWriter();
            char[] cArr = new char[8192];
            for (int read = inputStreamReader2.read(cArr); read >= 0; read = inputStreamReader2.read(cArr)) {
                stringWriter.write(cArr, 0, read);
            }
            stringWriter2 = stringWriter.toString();
            Intrinsics.checkNotNullExpressionValue(stringWriter2, "toString(...)");
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                closeSafely(inputStreamReader, th);
            }
        }
        // On the normal path, a close error propagates to the caller.
        inputStreamReader.close();
        return stringWriter2;
    }

    /**
     * Picks the next ball in a chain. Candidates must sit near the target point pointF3, lie ahead
     * of pointF along the direction from pointF to pointF2, and touch some other ball. The
     * winner's source index is returned, or its list index when it has none. The result is -1 in
     * these cases: fewer than 3 balls; reference ball i not found; a null point; f non-finite or
     * below 0.28; a direction shorter than 2; no candidate; or a tie.
     */
    public static int findNextBallIndex(List list, int i, PointF pointF, PointF pointF2, PointF pointF3, float f, Set set) {
        boolean z;
        Intrinsics.checkNotNullParameter(list, "balls");
        Intrinsics.checkNotNullParameter(set, "ignoredSourceIndices");
        // Is the reference ball (by list index or source index) part of the list?
        Iterable withIndex = CollectionsKt.withIndex(list);
        z = false;
        if (!(withIndex instanceof Collection) || !((Collection) withIndex).isEmpty()) {
            Iterator indexed = withIndex.iterator();
            while (indexed.hasNext()) {
                IndexedValue indexedValue = (IndexedValue) indexed.next();
                int component1 = indexedValue.getIndex();
                DetectedBall detectedBall = (DetectedBall) indexedValue.getValue();
                // i matches a ball either by list position or by a non-negative sourceIndex equal
                // to it.
                if (component1 != i) {
                    int i2 = detectedBall.sourceIndex;
                    if (i2 < 0 || i2 != i) {
                        continue;
                    }
                }
                z = true;
                break;
            }
        }
        if (list.size() < 3 || !z || pointF == null || pointF2 == null || pointF3 == null || Float.isInfinite(f) || Float.isNaN(f) || f < 0.28f) {
            return -1;
        }
        float f2 = pointF2.x - pointF.x;
        float f3 = pointF2.y - pointF.y;
        float hypot = (float) Math.hypot(f2, f3);
        if (Float.isInfinite(hypot) || Float.isNaN(hypot) || hypot <= 2.0f) {
            return -1;
        }
        // Unit direction vector, used below to project offsets onto the line of travel.
        float f4 = f2 / hypot;
        float f5 = f3 / hypot;
        Iterator it2 = list.iterator();
        int i3 = -1;
        boolean z5 = false;
        float f6 = Float.POSITIVE_INFINITY;
        int i4 = 0;
        while (it2.hasNext()) {
            DetectedBall detectedBall2 = (DetectedBall) it2.next();
            int i6 = detectedBall2.sourceIndex;
            // A ball without a source index falls back to its list position. That same id is
            // checked against the ignored set and returned.
            int intValue = i6 >= 0 ? i6 : i4;
            // Skips the reference ball and any ball ignored by either its list index or its id.
            if (i4 != i && intValue != i && !set.contains(Integer.valueOf(i4)) && !set.contains(Integer.valueOf(intValue))) {
                float f7 = detectedBall2.radius;
                // Only balls with a finite radius above 2 px are considered.
                if (!Float.isInfinite(f7) && !Float.isNaN(f7) && f7 > 2.0f) {
                    PointF center = detectedBall2.center;
                    float distance = (float) Math.hypot(center.x - pointF3.x, center.y - pointF3.y);
                    // The center must lie within max(2.5, 0.68 × radius) of pointF3: for radius
                    // 10, within 6.8 px.
                    if (!(distance > Math.max(2.5f, f7 * 0.68f))) {
                        float f10 = center.x - pointF.x;
                        float f11 = center.y - pointF.y;
                        // Only balls lying ahead along the direction
                        if (!((f11 * f5) + (f10 * f4) <= f7 * 1.25f)) {
                            // Best contact score against any other ball that touches this one
                            Iterator it3 = list.iterator();
                            float f12 = Float.POSITIVE_INFINITY;
                            int i7 = 0;
                            while (it3.hasNext()) {
                                DetectedBall detectedBall3 = (DetectedBall) it3.next();
                                int i9 = detectedBall3.sourceIndex;
                                int intValue2 = i9 >= 0 ? i9 : i7;
                                // Neighbors exclude the reference ball, the candidate itself and
                                // ignored balls, matched by list index or id.
                                if (i7 != i && intValue2 != i && i7 != i4 && intValue2 != intValue && !set.contains(Integer.valueOf(i7)) && !set.contains(Integer.valueOf(intValue2))) {
                                    float f13 = detectedBall3.radius;
                                    if (!Float.isInfinite(f13) && !Float.isNaN(f13) && f13 > 2.0f) {
                                        float f14 = detectedBall3.center.x - center.x;
                                        float f15 = detectedBall3.center.y - center.y;
                                        float hypot3 = (float) Math.hypot(f14, f15);
                                        float f16 = f7 + f13;
                                        // Counts as touching when the center distance is within
                                        // 72%–128% of the summed radii: for two radius-10 balls,
                                        // 14.4 to 25.6 px.
                                        if (!(hypot3 < f16 * 0.72f) && !(hypot3 > f16 * 1.28f)) {
                                            float projection = (f15 * f5) + (f14 * f4);
                                            // Neighbors more than 8% of the summed radii behind
                                            // the candidate, measured along the direction, are
                                            // dropped. Those slightly behind add a penalty of
                                            // -projection / sum.
                                            if (!(projection < (-0.08f) * f16)) {
                                                float penalty = -projection / f16;
                                                if (penalty < 0.0f) {
                                                    penalty = 0.0f;
                                                }
                                                // Contact score is the relative gap error plus that
                                                // penalty. A distance of 22 for a radius sum of 20
                                                // with a neighbor ahead scores 0.1. The best
                                                // (lowest) score over all neighbors is kept.
                                                f12 = Math.min(f12, (Math.abs(hypot3 - f16) / f16) + penalty);
                                            }
                                        }
                                    }
                                }
                                i7++;
                            }
                            // A candidate with no qualifying neighbor keeps an infinite score and
                            // is never chosen.
                            if (!Float.isInfinite(f12) && !Float.isNaN(f12)) {
                                // Total score adds the distance to the target in radii. A 3 px
                                // offset at radius 10 plus contact 0.1 gives 0.4.
                                float f17 = (distance / f7) + f12;
                                // A strictly lower score takes the lead and clears the tie flag.
                                // An equal score marks a tie, which only a later lower score can
                                // clear.
                                if (f17 < f6) {
                                    f6 = f17;
                                    i3 = intValue;
                                    z5 = false;
                                } else if (f17 == f6) {
                                    z5 = true;
                                }
                            }
                        }
                    }
                }
            }
            i4++;
        }
        // A tie for the best score gives no answer
        return z5 ? -1 : i3;
    }

    /**
     * NaN throws. Other values use Math.round, which rounds halves up and clamps infinities to the
     * int range.
     */
    public static int roundToInt(float f) {
        if (Float.isNaN(f)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return Math.round(f);
    }

    /**
     * Builds the half-open range i until i2, so (2, 5) gives 2..4. An i2 of Integer.MIN_VALUE
     * returns the empty range, because i2 - 1 would overflow.
     */
    public static IntRange downToRange(int i, int i2) {
        return i2 <= Integer.MIN_VALUE ? IntRange.Companion.getEMPTY() : new IntRange(i, i2 - 1);
    }

    /**
     * Checks an activation token against the device code and clock and returns a Status. Invalid
     * tokens and all exceptions become inactive statuses with a fixed message. Only a fully valid,
     * unexpired token for this device returns an active Status and updates the stored last good
     * time.
     */
    public static Status verifyLicense(Context context, String str) {
        String string;
        Status licenseStatus;
        Object createFailure;
        long optLong;
        String optString;
        boolean z;
        String deviceId = deviceId(context);
        // Token layout: BTA1.<payload>.<signature>
        List split = StringsKt.split(str, new char[]{'.'}, false, 0);
        // Anything other than exactly three dot-separated parts with the BTA1 prefix is rejected
        // before any decoding.
        if (split.size() != 3 || !Intrinsics.areEqual(split.get(0), "BTA1")) {
            return new Status(deviceId, "\u0643\u0648\u062f \u0627\u0644\u062a\u0641\u0639\u064a\u0644 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d");
        }
        try {
            byte[] decode = Base64.decode((String) split.get(1), 11);
            byte[] decode2 = Base64.decode((String) split.get(2), 11);
            Intrinsics.checkNotNull(decode);
            Intrinsics.checkNotNull(decode2);
            // The verification key is an embedded X.509-encoded RSA public key. The signature part
            // must be a SHA256withRSA signature over the raw decoded payload bytes.
            byte[] decode3 = Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxkfCpNytwfT7dxGExBdqG+tN4FPa3j23CUVZ8FAs1ghhwlivXygmcwb5aPaO3IZ0EcM7cLqzemRubl20zwhuFzLKGCATlHZwRcpJlnbg0lHzYPNZy+S3Drv31jL3t6RrzQxagSF5dUoXU3tDCuXP7cyuZvnFRviQQy901MexCH+T3yQ/kVKf/0Q1j/xa7H2cwgBKQUnCkixlmH0MD1vaDo+4DxYBed7LCg0DMXm5sV4PYaXEf71BC9VzOh5VrdxKb3TrEN/ag2K9I22LMJEQ3eGRMhycqYNHJ3ls/IBnccsjF63rDxmww0cXBKeUMzzDCCyeV0MIkfraVomFgRZKjQIDAQAB", 0);
            PublicKey generatePublic = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decode3));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(generatePublic);
            signature.update(decode);
            if (!signature.verify(decode2)) {
                return new Status(deviceId, "\u062a\u0648\u0642\u064a\u0639 \u0643\u0648\u062f \u0627\u0644\u062a\u0641\u0639\u064a\u0644 \u063a\u064a\u0631 \u0635\u062d\u064a\u062d");
            }
            // The payload is UTF-8 JSON. Field v must be 1, and missing fields default to 0 or an
            // empty string.
            String str2 = new String(decode, StandardCharsets.UTF_8);
            JSONObject jSONObject = new JSONObject(str2);
            if (jSONObject.optInt("v", 0) != 1) {
                return new Status(deviceId, "\u0625\u0635\u062f\u0627\u0631 \u0627\u0644\u062a\u0631\u062e\u064a\u0635 \u063a\u064a\u0631 \u0645\u062f\u0639\u0648\u0645");
            }
            String optString2 = jSONObject.optString("device", "");
            long optLong2 = jSONObject.optLong("issued", 0L);
            optLong = jSONObject.optLong("expires", 0L);
            string = jSONObject.optString("licenseId", "");
            optString = jSONObject.optString("customer", "");
            Intrinsics.checkNotNull(optString);
            // A blank customer name becomes null in the returned Status.
            z = !StringsKt.isBlank(optString);
            if (!z) {
                optString = null;
            }
            // The token's device field must equal this device's code, or the status is inactive
            // but still reports the expiry, license id and customer.
            if (!Intrinsics.areEqual(optString2, deviceId)) {
                licenseStatus = new Status(false, deviceId, Long.valueOf(optLong), string, optString, "\u0647\u0630\u0627 \u0627\u0644\u062a\u0641\u0639\u064a\u0644 \u0645\u062e\u0635\u0635 \u0644\u062c\u0647\u0627\u0632 \u0622\u062e\u0631");
            } else if (optLong2 > 0 && optLong > optLong2) {
                long currentTimeMillis = System.currentTimeMillis();
                long j = currentTimeMillis / 1000;
                SharedPreferences sharedPreferences = context.getSharedPreferences("ball_license_v1", 0);
                long j2 = sharedPreferences.getLong("last_good_wall_ms", 0L);
                // Reject clocks set back more than five minutes from the last good check
                if (j2 <= 0 || currentTimeMillis + 300000 >= j2) {
                    // A clock more than one day (86400 s) before the issue time is reported as a
                    // wrong date or time, not as expiry.
                    if (j + 86400 < optLong2) {
                        licenseStatus = new Status(false, deviceId, Long.valueOf(optLong), string, optString, "\u062a\u0627\u0631\u064a\u062e/\u0648\u0642\u062a \u0627\u0644\u0647\u0627\u062a\u0641 \u063a\u064a\u0631 \u0635\u062d\u064a\u062d");
                    } else if (j >= optLong) {
                        licenseStatus = new Status(false, deviceId, Long.valueOf(optLong), string, optString, "\u0627\u0646\u062a\u0647\u062a \u0645\u062f\u0629 \u0627\u0644\u062a\u0641\u0639\u064a\u0644");
                    } else {
                        // Only a successful check stores the wall time, never lowering it, and
                        // elapsedRealtime, which gives later checks their rollback baseline.
                        sharedPreferences.edit().putLong("last_good_wall_ms", Math.max(j2, currentTimeMillis)).putLong("last_good_elapsed_ms", SystemClock.elapsedRealtime()).apply();
                        licenseStatus = new Status(true, deviceId, Long.valueOf(optLong), string, optString, "\u0645\u0641\u0639\u0644");
                    }
                } else {
                    licenseStatus = new Status(false, deviceId, Long.valueOf(optLong), string, optString, "\u062a\u0627\u0631\u064a\u062e/\u0648\u0642\u062a \u0627\u0644\u0647\u0627\u062a\u0641 \u0639\u0627\u062f \u0625\u0644\u0649 \u0627\u0644\u062e\u0644\u0641");
                }
            } else {
                licenseStatus = new Status(false, deviceId, Long.valueOf(optLong), string, optString, "\u0628\u064a\u0627\u0646\u0627\u062a \u0645\u062f\u0629 \u0627\u0644\u062a\u0631\u062e\u064a\u0635 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d\u0629");
            }
            createFailure = licenseStatus;
        } catch (Throwable th) {
            // Any exception from decoding, key setup, verification or JSON parsing is captured,
            // and the code below turns it into the invalid-token status.
            createFailure = ResultKt.createFailure(th);
        }
        if ((createFailure instanceof Result.Failure ? ((Result.Failure) createFailure).exception : null) != null) {
            return new Status(deviceId, "\u0643\u0648\u062f \u0627\u0644\u062a\u0641\u0639\u064a\u0644 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d");
        }
        // Here createFailure holds the Status built above, since a Failure returned earlier.
        return (Status) createFailure;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
