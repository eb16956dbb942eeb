/*
 * Turns queued ReportTasks into HTTP reports on a single worker thread, so they go out in queue
 * order. send() looks up the task's URL constant, copies the body and adds the game, app, session,
 * user and NDK fields plus breadcrumbs. It then gzips the JSON and posts it with ReportHeaders
 * headers. A task with no URL or a failed build is dropped and gives false. start() must run
 * before addTask, as it creates the worker.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the reports, one at a time on its own worker thread, as gzipped JSON POSTs with the
 * ReportHeaders headers to the URL each report's constant names.
 */
class NetworkReporter {
    private static final int TIMEOUT_MILLIS = 10000;

    private final Context context;
    private final ConsoleSettings core;
    private final CrashReportNDKSupport ndkSupport;
    private final BreadcrumbComponent breadcrumbRecorder;
    /**
     * One thread, so tasks run one at a time in submission order; it stays null until start().
     */
    private ExecutorService worker;
    /**
     * Kept here and read at send time, so a user change also applies to reports still waiting in
     * the queue.
     */
    private volatile String userId;
    private volatile String userNickname;
    NetworkLogger networkLogger;

    NetworkReporter(Context context, ConsoleSettings core, CrashReportNDKSupport ndkSupport, BreadcrumbComponent breadcrumbRecorder) {
        this.context = context;
        this.core = core;
        this.ndkSupport = ndkSupport;
        this.breadcrumbRecorder = breadcrumbRecorder;
        this.userId = core.getUserId();
        this.userNickname = core.getUserNickname();
    }

    void start() {
        worker = Executors.newSingleThreadExecutor();
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    void setUserNickname(String userNickname) {
        this.userNickname = userNickname;
    }

    /**
     * Queues the report; the future tells whether the collector took it.
     */
    Future<Boolean> addTask(final ReportTasks.ReportTask task) {
        // The Future completes with send's result: false for a missing URL, a build failure or a
        // non-2xx status. The crash path waits on it with a timeout.
        return worker.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return send(task);
            }
        });
    }

    /**
     * Leaves a network event breadcrumb for the request and hands it to the network logger.
     */
    void logNetworkRequest(String method, URL url, int responseCode, long startedAt, long finishedAt, int responseSize, Exception throwable) {
        final String content = method + " " + url + " " + responseCode + " " + (finishedAt - startedAt) + "ms " + responseSize + "bytes"
                + (throwable == null ? "" : " " + throwable);
        // The serializer gives the same text in the flatbuffers form the native crash handler
        // reads.
        breadcrumbRecorder.leaveBreadcrumb(content, BreadcrumbComponent.BreadcrumbType.BREADCRUMB_NETWORK_EVENT, new ReportTasks.BreadcrumbSerializer() {
            @Override
            public byte[] serialize(long now, int type) {
                return FlatbuffersUtils.createBreadcrumb(content, now, type);
            }

            @Override
            public String getContent() {
                return content;
            }
        });

        // Read once into a local so the null check and the call use the same logger.
        NetworkLogger logger = networkLogger;
        if (logger != null) {
            JSONObject request = new JSONObject();
            try {
                request.put("method", method);
                request.put("url", url.toString());
                request.put("responseCode", responseCode);
                request.put("startedAt", startedAt);
                request.put("finishedAt", finishedAt);
                request.put("responseSize", responseSize);
                request.put("error", throwable == null ? "" : throwable.toString());
            } catch (JSONException e) {
                CrashLog.error("Failed to log the network request : " + e.getMessage());
            }
            logger.add(request);
        }
    }

    private boolean send(ReportTasks.ReportTask task) {
        // The task names a constant key, not a URL, so reports go to the endpoints the server
        // sent; a crash, for example, looks up "crash_url".
        String url = core.getConstant(task.urlKey, "");
        if (TextUtils.isEmpty(url)) {
            CrashLog.warn("No URL for " + task.urlKey + ", report dropped.");
            return false;
        }

        PackageInfo packageInfo = SystemInfo.getPackageInfo(context);
        String appVersion = packageInfo == null ? "" : packageInfo.versionName;
        try {
            // Parsed from text so the added fields go into a copy and the task's own body is left
            // unchanged.
            JSONObject report = new JSONObject(task.body.toString());
            report.put("gameCode", core.getGameCode());
            report.put("appKey", core.getAppKey());
            report.put("appVersion", appVersion);
            // For a dump from an earlier run, ExceptionReporter sets this to the crashed session's
            // id.
            report.put("sessionId", task.sessionId);
            report.put("userId", userId);
            report.put("userNickname", userNickname);
            report.put("ndkState", ndkSupport == null ? CrashReportNDKSupport.STATE_DISABLED : ndkSupport.getState());
            ArrayList<byte[]> breadcrumbs = task.breadcrumbs;
            // Tasks marked sessionBreadcrumbs take the current session's breadcrumbs as stored at
            // send time, replacing any set on the task.
            if (task.sessionBreadcrumbs && breadcrumbRecorder != null) {
                breadcrumbs = breadcrumbRecorder.loadSessionBreadcrumbs(BreadcrumbComponent.BreadcrumbSource.CURRENT_SESSION_BREADCRUMB);
            }
            if (breadcrumbs != null) {
                report.put("breadcrumbs", toJson(breadcrumbs));
            }

            ReportHeaders headers = new ReportHeaders.Builder()
                    .setGameCode(core.getGameCode())
                    .setAppVersion(appVersion)
                    .setSessionKey(task.sessionId)
                    .setCrashType(task.errorType)
                    .setReportDatetime(System.currentTimeMillis())
                    .build();
            // Reports without an error type, such as network logs, are sent as CommonLog; all
            // others are sent as CrashLog.
            return post(url, headers.toHeaders(task.errorType == null ? ReportHeaders.ReportType.CommonLog : ReportHeaders.ReportType.CrashLog),
                    SystemInfo.gzipString(report.toString()));
        } catch (JSONException e) {
            CrashLog.error("Failed to build the report : " + e.getMessage());
            return false;
        }
    }

    /**
     * JSON breadcrumbs as objects, flatbuffers ones in Base64.
     */
    private static JSONArray toJson(ArrayList<byte[]> breadcrumbs) {
        JSONArray array = new JSONArray();
        // Each entry is tried as JSON text first; bytes that don't parse, such as flatbuffers
        // breadcrumbs, go into the array as Base64 text.
        for (byte[] breadcrumb : breadcrumbs) {
            try {
                array.put(new JSONObject(new String(breadcrumb)));
            } catch (JSONException e) {
                array.put(SystemInfo.encodeBase64(breadcrumb));
            }
        }
        return array;
    }

    private static boolean post(String url, Map<String, String> headers, byte[] body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            // The response body is read and dropped so the exchange completes; only the status is
            // used.
            HttpRequester.readAll(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            CrashLog.debug("Report sent to " + url + " : " + code);
            // Only a 2xx status counts as the collector taking the report.
            return code >= 200 && code < 300;
        } catch (IOException e) {
            CrashLog.warn("Failed to send the report to " + url + " : " + e.getMessage());
            return false;
        }
    }
}
