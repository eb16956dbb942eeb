/*
 * Carries the metadata for one outgoing report and turns it into a map of HTTP-style request
 * headers. A Builder collects the values, with "android" as the default OS and JSON as the default
 * body format, and build() copies them into an immutable ReportHeaders. toHeaders(ReportType) then
 * emits only the non-empty values. Crash-type and datetime headers are added only for crash logs,
 * and the encoding and content-type headers are always added.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

class ReportHeaders {

    /**
     * Body formats a report can be sent in; each maps to the Content-Type value emitted by
     * toHeaders.
     */
    enum ContentType {
        FlatbuffersV1,
        FlatbuffersV2,
        FlatbuffersV3,
        Json;

        /**
         * The two older flatbuffers versions and JSON declare a UTF-8 charset, but FlatbuffersV3
         * does not; Json reaches the final return because the switch has no case for it.
         */
        String getMimeType() {
            switch (this) {
                case FlatbuffersV1:
                    return "application/flatbuffers-v1; charset=utf-8";
                case FlatbuffersV2:
                    return "application/flatbuffers-v2; charset=utf-8";
                case FlatbuffersV3:
                    return "application/flatbuffers-v3";
            }

            return "application/json; charset=utf-8";
        }
    }

    /**
     * Only CrashLog changes the output of toHeaders, by adding the Crash-Type and Report-Datetime
     * headers.
     */
    enum ReportType {
        CrashLog,
        CommonLog
    }

    private String gameCode;
    private String appVersion;
    private String reportDatetime;
    private String crashType;
    private String sessionKey;
    private String deviceOs;
    private ContentType contentType;

    /**
     * Copies every builder field, so changing the Builder after build() does not affect this
     * instance.
     */
    ReportHeaders(Builder builder) {
        gameCode = builder.gameCode;
        appVersion = builder.appVersion;
        reportDatetime = builder.reportDatetime;
        crashType = builder.crashType;
        sessionKey = builder.sessionKey;
        deviceOs = builder.deviceOs;
        contentType = builder.contentType;
    }

    /**
     * A null or empty field leaves its header out entirely rather than sending a blank value; the
     * HashMap keeps no header order.
     */
    Map<String, String> toHeaders(ReportType reportType) {
        Map<String, String> headers = new HashMap<>();

        if (TextUtils.isEmpty(gameCode) == false) {
            headers.put("Game-Code", gameCode);
        }
        if (TextUtils.isEmpty(appVersion) == false) {
            headers.put("App-Version", appVersion);
        }
        if (TextUtils.isEmpty(sessionKey) == false) {
            headers.put("Session-Key", sessionKey);
        }
        if (TextUtils.isEmpty(deviceOs) == false) {
            headers.put("Device-OS", deviceOs);
        }

        // CommonLog reports never carry these two headers, even when the builder set them.
        if (reportType == ReportType.CrashLog) {
            if (TextUtils.isEmpty(crashType) == false) {
                headers.put("Crash-Type", crashType);
            }
            if (TextUtils.isEmpty(reportDatetime) == false) {
                headers.put("Report-Datetime", reportDatetime);
            }
        }

        // Added unconditionally, so the caller must send a gzip-compressed body for every report.
        headers.put("Content-Encoding", "gzip");
        // contentType must not be null here; the Builder starts it at Json, and only
        // setContentType(null) could clear it.
        headers.put("Content-Type", contentType.getMimeType());

        return headers;
    }

    static class Builder {
        private String gameCode;
        private String appVersion;
        private String reportDatetime;
        private String crashType;
        private String sessionKey;
        private String deviceOs;
        private ContentType contentType;

        /**
         * Presets the two fields that toHeaders needs on every report, so a bare new
         * Builder().build() still yields Device-OS and a JSON Content-Type.
         */
        Builder() {
            deviceOs = "android";
            contentType = ContentType.Json;
        }

        Builder setGameCode(String gameCode) {
            this.gameCode = gameCode;
            return this;
        }

        Builder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        Builder setReportDatetime(String reportDatetime) {
            this.reportDatetime = reportDatetime;
            return this;
        }

        Builder setCrashType(String crashType) {
            this.crashType = crashType;
            return this;
        }

        Builder setSessionKey(String sessionKey) {
            this.sessionKey = sessionKey;
            return this;
        }

        /**
         * Numeric overloads store the decimal text; for example setCrashType(42) stores "42".
         */
        Builder setReportDatetime(long reportDatetime) {
            this.reportDatetime = String.valueOf(reportDatetime);
            return this;
        }

        Builder setCrashType(int crashType) {
            this.crashType = String.valueOf(crashType);
            return this;
        }

        /**
         * The stored header value is whatever code ErrorType.getCode returns for the given value.
         */
        Builder setCrashType(ErrorType errorType) {
            this.crashType = ErrorType.getCode(errorType);
            return this;
        }

        Builder setContentType(ContentType contentType) {
            this.contentType = contentType;
            return this;
        }

        ReportHeaders build() {
            return new ReportHeaders(this);
        }
    }
}
