package net.zalvovan.crash.impl;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.zalvovan.crash.CrashReporter;

/**
 * Keeps the crash dumps in files/nmscrash/dump_current, named after the session that crashed, until
 * they are read (and deleted) to be sent.
 */
class NativeDumpManager extends CrashComponent {
    private volatile boolean dumpEnabled = true;
    private CrashReporter.OnGetListener onGetListener;
    private final List<String> untoldDumps = new ArrayList<>();

    NativeDumpManager(Context context, ConsoleSettings settings) {
        this.context = context;
    }

    private File dumpDir() {
        return new File(context.getFilesDir(), "/nmscrash/dump_current");
    }

    void start() {
        // Dumps are saved only when the folder existed at start.
        enabled.set(dumpDir().isDirectory());
    }

    /**
     * The listener is told at once of the dumps sent before it was set.
     */
    synchronized void setOnGetListener(CrashReporter.OnGetListener listener) {
        // Synchronized with notifyDumpSent, so each name is either queued or told, never lost or
        // told twice. Setting null stops telling; later names queue again.
        onGetListener = listener;
        if (listener != null) {
            for (String dumpName : untoldDumps) {
                listener.onGet(dumpName);
            }
            untoldDumps.clear();
        }
    }

    void setDumpEnabled(boolean enable) {
        dumpEnabled = enable;
    }

    File[] listDumps() {
        File[] dumps = dumpDir().listFiles();
        // A missing or unreadable folder gives no dumps rather than null.
        return dumps == null ? new File[0] : dumps;
    }

    /**
     * The dump's bytes; the file is gone afterwards.
     */
    byte[] takeDump(File dump) {
        return SystemInfo.readAndDeleteFile(dump.getAbsolutePath());
    }

    /**
     * Saves this session's crash report as a dump; null when dumps are off or the write failed.
     */
    File saveDump(String report) {
        if (!dumpEnabled || !isAvailable()) {
            return null;
        }
        // One file per session: a second save in the same run replaces the first.
        File dump = new File(dumpDir(), sessionId + ".dmp");
        try {
            // Encoded with the platform charset, UTF-8 on Android.
            FileUtils.writeBytes(report.getBytes(), dump);
            return dump;
        } catch (IOException e) {
            CrashLog.error("Failed to save the dump : " + e.getMessage());
            return null;
        }
    }

    synchronized void notifyDumpSent(String dumpName) {
        if (onGetListener != null) {
            onGetListener.onGet(dumpName);
        } else {
            untoldDumps.add(dumpName);
        }
    }
}
