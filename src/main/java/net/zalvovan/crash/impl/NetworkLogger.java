/*
 * Batches records of network requests from NetworkReporter.logNetworkRequest and queues each full
 * batch as one report to "httpstat_url". start() reads the batch size and registers this logger
 * with the reporter; before that, no request reaches it.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the logged network requests and sends them to "httpstat_url" every "networklog_count"
 * requests.
 */
class NetworkLogger extends CrashComponent {
    private final ConsoleSettings settings;
    private final NetworkReporter networkReporter;
    private int count;
    private JSONArray requests = new JSONArray();

    NetworkLogger(Context context, ConsoleSettings settings, NetworkReporter networkReporter) {
        this.context = context;
        this.settings = settings;
        this.networkReporter = networkReporter;
    }

    void start() {
        count = Integer.parseInt(settings.getConstant("networklog_count", "-1"));
        networkReporter.networkLogger = this;
        enabled.set(true);
    }

    synchronized void add(JSONObject request) {
        requests.put(request);
        // With the default count of -1, or with 0 or 1, each request fills a batch and is sent
        // alone; with 3, the first two return here and the third sends all three.
        if (requests.length() < count) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("requests", requests);
        } catch (JSONException e) {
            CrashLog.error("Failed to build the network log : " + e.getMessage());
        }
        // A null error type makes NetworkReporter send this as a CommonLog report.
        networkReporter.addTask(new ReportTasks.ReportTask("httpstat_url", null, body));
        // A fresh array is started because the old one now belongs to the queued report body.
        requests = new JSONArray();
    }
}
