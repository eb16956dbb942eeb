/*
 * Links the SDK's error paths to the report queue. Handled exceptions, ANRs and logs become
 * ErrorTasks queued on NetworkReporter. An uncaught exception is first written as a dump so it
 * survives a failed send. start() installs this object as the default handler, keeping the old one
 * to chain to, and queues the dumps an earlier run left, each with that run's breadcrumbs. The
 * crash listeners are volatile because they can be set on any thread and read on the crashing one.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

import java.io.File;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.crash.CrashReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports handled exceptions and logs, catches uncaught exceptions (saved as a dump, sent to
 * "crash_url", then passed on to the handler that was there before) and sends the dumps an
 * earlier run left.
 */
class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private static final long CRASH_SEND_TIMEOUT_SECONDS = 5;

    private final Context context;
    private final ConsoleSettings core;
    private final BreadcrumbComponent breadcrumbRecorder;
    private final NetworkReporter networkReporter;
    private final NativeDumpManager dumpManager;
    /**
     * Guards the crash path so only the first uncaught exception is reported; any later one, from
     * another thread or thrown while reporting, goes straight to the previous handler.
     */
    private final AtomicBoolean crashing = new AtomicBoolean(false);
    private Thread.UncaughtExceptionHandler previousHandler;
    private volatile CrashReporter.OnCrashListener crashListener;
    private volatile CrashReporter.OnCrashWithContextListener crashWithContextListener;

    ExceptionReporter(Context context, ConsoleSettings core, CrashReportNDKSupport ndkSupport, BreadcrumbComponent breadcrumbRecorder,
                      NetworkReporter networkReporter, NativeDumpManager dumpManager) {
        this.context = context;
        this.core = core;
        this.breadcrumbRecorder = breadcrumbRecorder;
        this.networkReporter = networkReporter;
        this.dumpManager = dumpManager;
    }

    void start() {
        // Read before replacing so each crash still reaches the handler that was installed before
        // this one.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        sendLastRunDumps();
    }

    void setOnCrashListener(CrashReporter.OnCrashListener listener) {
        crashListener = listener;
    }

    void setOnCrashWithContextListener(CrashReporter.OnCrashWithContextListener listener) {
        crashWithContextListener = listener;
    }

    /**
     * A handled exception goes to "exception_url" and leaves a breadcrumb; an ANR goes to
     * "anr_url".
     */
    void reportException(Throwable throwable, ErrorType errorType) {
        // A null type is reported as a checked Java exception.
        ErrorType type = errorType == null ? ErrorType.JAVA_CHECKED : errorType;
        String stackTrace = ReportTasks.stackTraceOf(throwable);
        ReportTasks.ErrorTask task = new ReportTasks.ErrorTask(context, core, type == ErrorType.ANR ? "anr_url" : "exception_url",
                type, String.valueOf(throwable), stackTrace);
        // ANRs get no breadcrumb here because AnrWatcher has already left its own system event
        // breadcrumb.
        if (type != ErrorType.ANR) {
            breadcrumbRecorder.leaveBreadcrumb(SystemInfo.extractExceptionSummary(stackTrace),
                    BreadcrumbComponent.BreadcrumbType.BREADCRUMB_HANDLED_EXCEPTION, null);
        }
        networkReporter.addTask(task);
    }

    /**
     * A custom log goes to "custom_url", a platform log to "platform_url".
     */
    void reportLog(String title, String reason, ErrorType errorType, String className, String serverIP, int version) {
        ReportTasks.ErrorTask task = new ReportTasks.ErrorTask(context, core, errorType == ErrorType.PLATFORM ? "platform_url" : "custom_url",
                errorType, title, reason);
        try {
            // Null extras are sent as empty strings so each of the three keys is present in the
            // body.
            task.body.put("className", className == null ? "" : className);
            task.body.put("serverIP", serverIP == null ? "" : serverIP);
            task.body.put("version", version);
        } catch (JSONException e) {
            CrashLog.error("Failed to build the log : " + e.getMessage());
        }
        networkReporter.addTask(task);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (crashing.compareAndSet(false, true)) {
            try {
                breadcrumbRecorder.leaveBreadcrumb("CRASH", BreadcrumbComponent.BreadcrumbType.BREADCRUMB_CRASH, null);
                // Only one listener runs; when both are set, the one that takes a context wins.
                if (crashWithContextListener != null) {
                    crashWithContextListener.onCrash(context, throwable);
                } else if (crashListener != null) {
                    crashListener.onCrash(throwable);
                }
                ReportTasks.ErrorTask task = new ReportTasks.ErrorTask(context, core, "crash_url", ErrorType.JAVA_UNCHECKED,
                        String.valueOf(throwable), ReportTasks.stackTraceOf(throwable));
                // Saved before sending so the crash is kept even if the process dies first; the
                // next run's sendLastRunDumps finds the file and sends it.
                File dump = dumpManager.saveDump(task.body.toString());
                Future<Boolean> sent = networkReporter.addTask(task);
                // Waits at most 5 s for the worker before the crash goes on to the previous
                // handler. The dump is deleted only when the collector took the report; otherwise
                // it stays for the next run. A timeout throws and is caught below, which also
                // leaves the dump in place.
                if (sent.get(CRASH_SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS) && dump != null) {
                    FileUtils.deleteFile(dump);
                }
            } catch (Exception e) {
                CrashLog.error("Failed to report the crash : " + e);
            }
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }

    /**
     * Sends each dump with the breadcrumbs of the session that left it, then deletes both.
     */
    private void sendLastRunDumps() {
        for (File dump : dumpManager.listDumps()) {
            String name = dump.getName();
            // The file name up to the first dot is the session id of the crashed run, so "123.dmp"
            // gives "123".
            String crashedSession = name.split("\\.")[0];
            // The file is read and deleted before sending, so the next start won't find it again,
            // whether or not this send succeeds.
            byte[] data = dumpManager.takeDump(dump);
            JSONObject body;
            ErrorType type = ErrorType.JAVA_UNCHECKED;
            try {
                // A dump that parses as JSON is a saved Java crash report. Anything else,
                // including the empty bytes of an unreadable file, counts as a native dump and is
                // sent Base64-encoded.
                body = new JSONObject(new String(data));
            } catch (JSONException e) {
                type = ErrorType.NATIVE;
                body = new JSONObject();
                try {
                    body.put("errorType", ErrorType.getCode(type));
                    body.put("dump", SystemInfo.encodeBase64(data));
                } catch (JSONException ignore) {
                }
            }
            ReportTasks.ReportTask task = new ReportTasks.ReportTask("crash_url", type, body);
            // The report carries the crashed session's breadcrumbs and id, not those of the
            // current session.
            task.breadcrumbs = breadcrumbRecorder.loadLastBreadcrumbs(crashedSession);
            task.sessionId = crashedSession;
            networkReporter.addTask(task);
            dumpManager.notifyDumpSent(name);
            // The crashed session's breadcrumb files are removed after queuing; the task already
            // holds their bytes in memory.
            breadcrumbRecorder.deleteLastWithPrefix(crashedSession);
        }
    }
}
