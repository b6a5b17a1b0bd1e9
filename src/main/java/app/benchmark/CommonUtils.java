/*
 * Static helpers for hash chains, string building and closing resources. Each hash helper adds a
 * seed to a value's standard hash and multiplies by a factor, so calls can be chained to build a
 * combined hash. closeResourceByHeuristic picks a cleanup call by the resource's runtime type.
 */
package app.benchmark;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public abstract class CommonUtils {

    /**
     * Worked example with hashInt: hashInt(5, 0, 31) gives (5 + 0) * 31 = 155; int overflow wraps
     * silently.
     */
    public static int hashDouble(double value, int seed, int multiplier) {
        return (Double.hashCode(value) + seed) * multiplier;
    }

    public static int hashFloat(float value, int seed, int multiplier) {
        return (Float.hashCode(value) + seed) * multiplier;
    }

    public static int hashInt(int value, int seed, int multiplier) {
        return (Integer.hashCode(value) + seed) * multiplier;
    }

    public static int hashLong(long value, int seed, int multiplier) {
        return (Long.hashCode(value) + seed) * multiplier;
    }

    public static int hashBoolean(boolean value, int seed, int multiplier) {
        return (Boolean.hashCode(value) + seed) * multiplier;
    }

    /**
     * Appends the four strings in argument order; StringBuilder appends a null string as the text
     * "null".
     */
    public static void appendFour(StringBuilder builder, String s1, String s2, String s3, String s4) {
        builder.append(s1).append(s2).append(s3).append(s4);
    }
    /**
     * A non-null argument matches the AutoCloseable test first. A null argument fails every
     * instanceof test and ends in IllegalArgumentException.
     */
    public static void closeResourceByHeuristic(AutoCloseable resource) throws Exception {
        if (resource instanceof AutoCloseable) {
            resource.close();
        } else if (resource instanceof ExecutorService es) {
            // The common pool is left running.
            if (es != ForkJoinPool.commonPool()) {
                boolean interrupted = false;
                while (!es.isTerminated()) {
                    try {
                        es.shutdown();
                        // Each round waits up to one day; the loop repeats until the executor
                        // reports it has terminated.
                        if (es.awaitTermination(1L, TimeUnit.DAYS)) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        // Only the first interrupt escalates to shutdownNow; later interrupts just
                        // start the loop again.
                        if (!interrupted) {
                            es.shutdownNow();
                            interrupted = true;
                        }
                    }
                }
                // Restores the thread's interrupt status, which catching InterruptedException
                // cleared.
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        } else if (resource instanceof TypedArray ta) {
            ta.recycle();
        } else if (resource instanceof MediaMetadataRetriever mmr) {
            mmr.release();
        } else if (resource instanceof MediaDrm md) {
            md.release();
        } else {
            throw new IllegalArgumentException();
        }
    }
}
