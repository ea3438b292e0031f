// Stand-in for Helpshift's FileSize (not served here): a byte count as text, e.g. 1536 -> "1.5 KB".
package com.helpshift.support.format;

import java.util.Locale;

public class FileSize {

    private final long bytes;

    public FileSize(Long bytes) {
        this.bytes = bytes;
    }

    public String getFormattedSize() {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
