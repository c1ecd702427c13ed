/*
 * Reports free and total space of the device data directory in kilobytes, using a new StatFs for
 * each call.
 */
package jp.evvetro.android.config;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public final class DiskStats {
    public static final DiskStats INSTANCE = new DiskStats();

    private DiskStats() {
    }

    private final StatFs createStatFs() {
        File dataDirectory = Environment.getDataDirectory();
        String absolutePath = dataDirectory.getAbsolutePath();
        return new StatFs(absolutePath);
    }

    public final long getAvailableKilobytes() {
        StatFs createStatFs = createStatFs();
        // Casting to long before multiplying keeps large block counts from overflowing int; for
        // example, 1000 blocks × 4096 bytes / 1024 = 4000 KB.
        return (((long) createStatFs.getAvailableBlocks()) * ((long) createStatFs.getBlockSize())) / ((long) 1024);
    }

    public final long getTotalKilobytes() {
        StatFs createStatFs = createStatFs();
        return (((long) createStatFs.getBlockSize()) * createStatFs.getBlockCount()) / ((long) 1024);
    }
}
