/*
 * Drives the NCNN/ORT comparison benchmark through its broadcast receiver under Robolectric and
 * checks what it writes under one log tag. Commands go in as broadcasts with an optional mode
 * extra, and the main looper is idled after each so the receiver has run before the next step. The
 * benchmark result is awaited by polling the shadow log until a done or failed line shows up.
 * Lines are then filtered by substring, or joined into one text and matched with regular
 * expressions whose groups carry the numbers that are checked.
 */
package com.ralriria.balltrajectoryoverlay.benchmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.detect.ArcIndex;
import app.detect.ClothMap;
import evveria.OnnxBallDetector;
import kotlin.collections.EmptyList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class NcnnOrtBenchmarkTest {
    /**
     * The helpers below read only lines logged under this tag.
     */
    private static final String TAG = "NcnnOrtBenchV4650";

    @Test
    public void compareRunsTheNextFrameThroughBothEnginesOnce() throws Exception {
        OnnxBallDetector detector = new OnnxBallDetector(RuntimeEnvironment.getApplication());
        // Arms one capture, so the next detect call hands its frame to the benchmark.
        send("COMPARE");
        detector.detect(table());
        // A FAILED line ends the wait early, so the assertions fail on the logged content instead
        // of after the full timeout.
        List<String> log = awaitLog("NCNN_BENCH_DONE");

        // Both engines report five runs for capture sequence 1; wall is any non-space token
        // followed by ms.
        assertTrue(find(log, "NCNN_BENCH_ORT seq=1 runs=5 wall=\\S+ms compute=").find());
        assertTrue(find(log, "NCNN_BENCH_NCNN seq=1 runs=5 wall=\\S+ms compute=.* native=ncnn stand-in").find());
        // The runner's ORT output is the production one; the ncnn stand-in drifts by float rounding only.
        Matcher raw = find(log, "ortVsProduction=RawDiff\\(different=0, .* ncnnVsOrt=RawDiff\\(different=\\d+, maxAbs=(\\S+),");
        assertTrue(raw.find());
        // Group 1 is the ncnn-vs-ORT maxAbs, and the raw outputs must agree to under 0.001.
        assertTrue(Float.parseFloat(raw.group(1)) < 1e-3f);
        Matcher kept = find(log, "NCNN_BENCH_DETECTIONS production=(\\d+) ncnn=(\\d+) DetectionDiff\\(countSame=true, .*maxCenterDelta=(\\S+),");
        assertTrue(kept.find());
        // At least three production detections are required, one for each ball table() draws.
        assertTrue(Integer.parseInt(kept.group(1)) >= 3);
        // Group 3 is the largest centre offset between the two engines' detections; it must stay
        // under 2 px.
        assertTrue(Float.parseFloat(kept.group(3)) < 2f);

        detector.detect(table());
        // Exactly one CAPTURED line after a second frame shows that the first frame consumed the
        // request.
        assertEquals(1, lines(ShadowLog.getLogsForTag(TAG), "NCNN_BENCH_CAPTURED").size());
        detector.close();
    }

    @Test
    public void statusStopAndOffAreLoggedAndOtherModesRefused() {
        // Status is sent before anything is armed, hence armed=false.
        send("status");
        send("compare");
        send("stop");
        send("compare");
        // Off after the second compare logs another STOPPED with wasArmed=true, which makes the
        // expected count two.
        send("off");
        // A null mode sends the broadcast without the extra, and it is logged as mode=null.
        send(null);
        send("bogus");

        List<String> log = lines(ShadowLog.getLogsForTag(TAG), "");
        assertEquals(1, lines(log, "NCNN_BENCH_STATUS armed=false").size());
        assertEquals(2, lines(log, "NCNN_BENCH_STOPPED source=adb wasArmed=true").size());
        // After off, no capture request is left to consume.
        assertFalse(NcnnOrtBenchmarkController.INSTANCE.consumeCaptureRequest());
        // Only null and bogus are refused, so status, compare, stop and off are all accepted.
        assertEquals(List.of("NCNN_BENCH_COMMAND_REJECTED mode=null", "NCNN_BENCH_COMMAND_REJECTED mode=bogus"),
                lines(log, "REJECTED"));
    }

    private static void send(String mode) {
        Intent intent = new Intent(NcnnOrtBenchmarkReceiver.ACTION).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        RuntimeEnvironment.getApplication().sendBroadcast(mode == null ? intent : intent.putExtra("mode", mode));
        // Idling delivers the broadcast before send returns, which keeps the commands in order.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 640x360 cloth with three white balls, as RGBA bytes. */
    private static ClothMap table() {
        ByteBuffer rgba = ByteBuffer.allocateDirect(640 * 360 * 4);
        for (int y = 0; y < 360; y++) {
            for (int x = 0; x < 640; x++) {
                // Because x % 200 repeats every 200 px, ball centres sit at x 100, 300 and 500
                // with y 180 and radius under 9; the next one would be x 700, past the 640 px
                // width, so exactly three balls are drawn.
                boolean ball = Math.hypot((x % 200) - 100, y - 180) < 9;
                // putInt writes big-endian, so each pixel's bytes come out in R, G, B, A order
                // with the 0xFF alpha last.
                rgba.putInt(ball ? 0xF0F0F0FF : 0x1E783CFF);
            }
        }
        // The loop leaves the position at the end; rewinding lets the reader see all 921600 bytes.
        rgba.rewind();
        // Row stride is 640 * 4 bytes at 4 bytes per pixel, and the arc index is built for the
        // same 640x360 size.
        return new ClothMap(rgba, 640, 360, 640 * 4, 4, null, new ArcIndex(640, 360, EmptyList.INSTANCE),
                null, null, null, null, null, 0xF80);
    }

    private static List<String> awaitLog(String marker) throws InterruptedException {
        // At most 1200 polls 100 ms apart, about two minutes.
        for (int i = 0; i < 1200 && lines(ShadowLog.getLogsForTag(TAG), marker).isEmpty()
                && lines(ShadowLog.getLogsForTag(TAG), "FAILED").isEmpty(); i++) {
            Thread.sleep(100);
        }
        // Returns every tagged line, whether or not the marker arrived.
        return lines(ShadowLog.getLogsForTag(TAG), "");
    }

    /**
     * An empty part matches every line, since every string contains it; the list may hold LogItems
     * or plain strings.
     */
    private static List<String> lines(List<?> log, String part) {
        List<String> out = new ArrayList<>();
        for (Object item : log) {
            String msg = item instanceof ShadowLog.LogItem ? ((ShadowLog.LogItem) item).msg : (String) item;
            if (msg.contains(part)) {
                out.add(msg);
            }
        }
        return out;
    }

    private static Matcher find(List<String> log, String regex) {
        // Joining with newlines lets one pattern span several lines; callers must call find before
        // reading groups.
        return Pattern.compile(regex).matcher(String.join("\n", log));
    }
}
