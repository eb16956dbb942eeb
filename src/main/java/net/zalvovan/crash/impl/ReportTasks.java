package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reports NetworkReporter sends: the constant that names the URL, the kind (an ErrorType for
 * crash logs, null for common logs) and the JSON body.
 */
class ReportTasks {

    /**
     * serialize gives the stored bytes of one breadcrumb for the given time and type. getContent
     * gives its text.
     */
    interface BreadcrumbSerializer {
        byte[] serialize(long now, int type);

        String getContent();
    }

    static class ReportTask {
        final String urlKey;
        final ErrorType errorType;
        final JSONObject body;
        /** Breadcrumbs sent along: those of the current session, or the given ones, or none. */
        boolean sessionBreadcrumbs;
        ArrayList<byte[]> breadcrumbs;
        /** The session the report belongs to: this run's, or the crashed one's for a dump. */
        String sessionId = CrashComponent.getSessionId();

        /**
         * The body starts empty. Subclasses fill it in their constructors after this returns.
         */
        ReportTask(String urlKey, ErrorType errorType, JSONObject body) {
            this.urlKey = urlKey;
            this.errorType = errorType;
            this.body = body;
        }
    }

    /**
     * The session start: the game's meta info, the NDK state and the elapsed time.
     */
    static class InitTask extends ReportTask {
        /**
         * An invalid metaInfoJson throws before the first put, so the body stays {}. The failure
         * is logged, not thrown.
         */
        InitTask(ConsoleSettings core, String metaInfoJson, long elapsedMillis, int ndkState) {
            super("metainfo_url", null, new JSONObject());
            try {
                body.put("metaInfo", new JSONObject(metaInfoJson));
                body.put("ndkState", ndkState);
                body.put("elapsedMillis", elapsedMillis);
            } catch (JSONException e) {
                CrashLog.error("Failed to build the session start : " + e.getMessage());
            }
        }
    }

    /**
     * An exception, crash, ANR, custom or platform log with the device figures at the time it
     * happened, and the last "logcat_line" log lines.
     */
    static class ErrorTask extends ReportTask {
        ErrorTask(Context context, ConsoleSettings core, String urlKey, ErrorType errorType, String title, String stackTrace) {
            super(urlKey, errorType, new JSONObject());
            // Error reports always carry the current session's breadcrumbs.
            sessionBreadcrumbs = true;
            // Read before the try so the check below can leave out the external figures. An empty
            // path means no external storage is reported.
            String externalPath = SystemInfo.getExternalStoragePath(context);
            try {
                body.put("errorType", ErrorType.getCode(errorType));
                body.put("title", title);
                body.put("stackTrace", stackTrace);
                body.put("summary", SystemInfo.extractExceptionSummary(stackTrace));
                body.put("occurredAt", SystemInfo.getElapsedMillis());
                body.put("model", Build.MODEL);
                body.put("os", Build.VERSION.RELEASE);
                body.put("cpuAbi", SystemInfo.getCpuAbi());
                body.put("availableMemoryMb", SystemInfo.getAvailableMemoryMb(context));
                body.put("totalMemoryMb", SystemInfo.getTotalMemoryMb(context));
                body.put("javaHeapFreeMb", SystemInfo.getJavaHeapFreeMb());
                body.put("javaHeapMaxMb", SystemInfo.getJavaHeapMaxMb());
                body.put("nativeHeapSizeMb", SystemInfo.getNativeHeapSizeMb());
                body.put("nativeHeapAllocatedMb", SystemInfo.getNativeHeapAllocatedMb());
                body.put("nativeHeapFreeMb", SystemInfo.getNativeHeapFreeMb());
                // Internal storage takes no path, so false is paired with an empty string.
                body.put("availableStorageMb", SystemInfo.getAvailableStorageMb(false, ""));
                body.put("totalStorageMb", SystemInfo.getTotalStorageMb(false, ""));
                if (!externalPath.isEmpty()) {
                    body.put("availableExternalStorageMb", SystemInfo.getAvailableStorageMb(true, externalPath));
                    body.put("totalExternalStorageMb", SystemInfo.getTotalStorageMb(true, externalPath));
                }
                body.put("batteryLevel", SystemInfo.getBatteryLevel(context));
                body.put("orientation", SystemInfo.getOrientation(context));
                body.put("rooted", SystemInfo.isRooted());
                body.put("timezone", SystemInfo.getTimezoneOffset());
                body.put("platformSdkVersion", SystemInfo.getSdkVersion());
                // A missing "logcat_line" constant reads 0 lines. A non-numeric value throws here,
                // after every earlier field has already been put.
                body.put("logcat", SystemInfo.readLogcat(Integer.parseInt(core.getConstant("logcat_line", "0"))));
            } catch (JSONException | NumberFormatException e) {
                CrashLog.error("Failed to build the report : " + e.getMessage());
            }
        }
    }

    /**
     * Returns the printed stack trace, including its causes. A null throwable gives "" instead of
     * throwing.
     */
    static String stackTraceOf(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
