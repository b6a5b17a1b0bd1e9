package app.benchmark;

import com.ralriria.balltrajectoryoverlay.benchmark.NcnnOrtBenchmarkController;

import java.io.File;
import java.io.FileFilter;

/**
 * Delegates the accept decision to NcnnOrtBenchmarkController.acceptBenchmarkFile so the rule can
 * be passed to File.listFiles.
 */
public final class NcnnModelFileFilter implements FileFilter {
    public NcnnModelFileFilter() {
    }

    @Override
    public final boolean accept(File file) {
        return NcnnOrtBenchmarkController.acceptBenchmarkFile(file);
    }
}
