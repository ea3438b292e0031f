package com.framework.core.logging;

import android.util.Log;

import com.dordavia.sling.util.StoragePaths;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logger. Each entry is printed with android.util.Log and kept in a buffer, which
 * {@link #flush()} appends to the day's file in StoragePaths.getLogsDir() (the files attached to
 * support mails). Level 8 lies above Log.ASSERT: such entries are printed at INFO.
 */
public final class AppLogger {

    private static final String TAG = "AppLogger";
    private static final int FLUSH_SIZE = 16 * 1024;

    private static final StringBuilder buffer = new StringBuilder();
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("dd/MM HH:mm:ss.SSS", Locale.US);

    private AppLogger() {
    }

    public static void log(int level, String tag, String msg) {
        Log.println(level >= Log.VERBOSE && level <= Log.ASSERT ? level : Log.INFO, tag, String.valueOf(msg));
        synchronized (buffer) {
            buffer.append(timeFormat.format(new Date())).append(' ').append(level).append(' ')
                    .append(tag).append(": ").append(msg).append('\n');
            if (buffer.length() >= FLUSH_SIZE) {
                flush();
            }
        }
    }

    public static void log(int level, String msg) {
        log(level, TAG, msg);
    }

    /**
     * Appends the buffered entries to today's log file. They are dropped if it can't be written.
     */
    public static void flush() {
        synchronized (buffer) {
            if (buffer.length() == 0) {
                return;
            }
            String day = new SimpleDateFormat("dd_MM_yy", Locale.US).format(new Date());
            File file = new File(StoragePaths.getLogsDir(), "Log_" + day + ".txt");
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(buffer.toString());
            } catch (IOException e) {
                Log.e(TAG, "Writing " + file + " failed: " + e.getMessage());
            }
            buffer.setLength(0);
        }
    }
}
