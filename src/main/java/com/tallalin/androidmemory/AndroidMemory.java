/*
 * Reads this process's resident memory in bytes from /proc/self/statm, or 0 when it cannot.
 */
package com.tallalin.androidmemory;

import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class AndroidMemory {

    public static long getVmRSS() {
        // java.nio.file.Files exists only from API 26, so older devices get 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return 0;

        final File inFile = new File("/proc/self/statm");

        try {
            for (String line : Files.readAllLines(inFile.toPath())) {
                // The second field is the resident set size in pages.
                String[] tokens = line.split(" ", 3);
                if (tokens.length < 2) return 0L;
                // Resident pages times an assumed 4096-byte page: a second field of 20000 gives
                // 81,920,000 bytes.
                return Long.parseLong(tokens[1]) * 4096L;
            }
        } catch (IOException e) {
            return 0L;
        }

        return 0L;
    }
}
