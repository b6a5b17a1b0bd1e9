package app.benchmark;

import com.ralriria.balltrajectoryoverlay.benchmark.NcnnOrtBenchmarkController;

import java.io.File;
import java.io.FileFilter;

/**
 * Delegates the accept decision to NcnnOrtBenchmarkController.isCpuDirectory so the rule can
 * be passed to File.listFiles.
 */
public final class CpuDirectoryFilter implements FileFilter {
    public CpuDirectoryFilter() {
    }

    @Override
    public final boolean accept(File file) {
        return NcnnOrtBenchmarkController.isCpuDirectory(file);
    }
}
