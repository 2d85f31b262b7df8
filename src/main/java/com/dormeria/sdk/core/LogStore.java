/*
 * Reads and empties one log file. getLogBytes returns null for a missing, non-regular, empty or
 * unreadable file, and otherwise a copy of its bytes. clearLog truncates an existing file to zero
 * length. Read and truncate errors are reported through Framework's logger rather than thrown.
 */
package com.dormeria.sdk.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import sdk.framework.core.base.Framework;

public class LogStore {
    private final File logFile;

    public LogStore(File logFile) {
        this.logFile = logFile;
    }

    public ByteData getLogBytes() {
        if (!this.logFile.isFile()) {
            return null;
        }
        try {
            byte[] bytes = Files.readAllBytes(this.logFile.toPath());
            return bytes.length == 0 ? null : ByteData.copyFrom(bytes);
        } catch (IOException e) {
            Framework.getLogger().log("LogStore", "Could not read " + this.logFile + ": " + e);
            return null;
        }
    }

    public void clearLog() {
        if (!this.logFile.exists()) {
            return;
        }
        try {
            // Opening without append truncates the file; the file still exists afterwards.
            new FileOutputStream(this.logFile).close();
        } catch (IOException e) {
            Framework.getLogger().log("LogStore", "Could not clear " + this.logFile + ": " + e);
        }
    }
}
