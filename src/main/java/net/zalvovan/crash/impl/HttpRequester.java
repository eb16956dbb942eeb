/*
 * Sends a form POST to the constants server on a new thread for each call and hands the outcome to
 * a GetGmc2Listener on that thread. The URL goes through serverUrl first, and the params are
 * form-encoded as UTF-8. The response body is read from the input or error stream, depending on
 * the status. An IOException becomes a GmcResponse with code -1 and an empty body, so the listener
 * is called once whether the request succeeds, gets an error status or fails with an IOException.
 */
package net.zalvovan.crash.impl;

import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Form-encoded POSTs on a background thread. The system property SERVER_PROPERTY, when set (for
 * example "http://127.0.0.1:8080"), replaces the scheme, host and port of the requested URL.
 */
class HttpRequester {
    static final String SERVER_PROPERTY = "zalvovan.crash.server";
    private static final int TIMEOUT_MILLIS = 10000;

    static void request(final String url, final HashMap<String, String> headers, final HashMap<String, String> params, final SessionNetwork.GetGmc2Listener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GmcResponse response;
                String body = "";
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    // Custom headers are set after this one, so a Content-Type passed in headers
                    // replaces the form type.
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(formEncode(params).getBytes(StandardCharsets.UTF_8));
                    }
                    int code = connection.getResponseCode();
                    // HttpURLConnection's getInputStream throws for status 400 and above, so those
                    // bodies come from the error stream, which may be null.
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    body = readAll(in);
                    response = new GmcResponse(code, connection.getResponseMessage());
                } catch (IOException e) {
                    response = new GmcResponse(-1, e.toString());
                }
                // Runs on this background thread, not on the main thread.
                listener.onGetGmc2(response, body);
            }
        }, "CrashReport-Http").start();
    }

    static String serverUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (TextUtils.isEmpty(server)) {
            return url;
        }
        Uri target = Uri.parse(server);
        return Uri.parse(url).buildUpon().scheme(target.getScheme()).encodedAuthority(target.getEncodedAuthority()).build().toString();
    }

    private static String formEncode(Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            // Keys and values are percent-encoded by URLEncoder, so a space becomes '+'; pairs
            // come in the HashMap's iteration order.
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return form.toString();
    }

    static String readAll(InputStream in) throws IOException {
        // A null stream, such as an error response without a body, reads as empty text.
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }
}
