package lumora.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the crash report SDK's servers, which are not part of this project: the constants
 * (GMC2) server and the report collector, on 127.0.0.1. The constants come from the data file
 * stubs/crash-constants.json, whose "${server}" points the report URLs back here; a request whose
 * checksum header equals the constants' checksum gets errorCode 10002. Every request is recorded
 * (path, headers, gunzipped body) and printed on one line; a UDP port records realtime console
 * lines.
 */
public class CrashServerStandIn {
    private static final String CONSTANTS_FILE = "stubs/crash-constants.json";
    private static final String CONSTANTS_PATH = "/gmc2/v4/constants/";

    private final HttpServer http;
    private final DatagramSocket udp;
    private final JSONObject constants;
    private final List<Record> records = new CopyOnWriteArrayList<>();
    private final List<String> consoleLines = new CopyOnWriteArrayList<>();

    public static class Record {
        public final String path;
        public final Map<String, String> headers;
        public final String body;

        Record(String path, Map<String, String> headers, String body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    public CrashServerStandIn(int port) throws IOException, JSONException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        String data = new String(Files.readAllBytes(Paths.get(CONSTANTS_FILE)), StandardCharsets.UTF_8);
        constants = new JSONObject(data.replace("${server}", url()));
        http.start();
        Thread udpReader = new Thread(this::readConsoleLines, "stand-in-udp");
        udpReader.setDaemon(true);
        udpReader.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    /** Sets a constant the server answers with. */
    public synchronized void setConstant(String key, String value) throws JSONException {
        constants.put(key, value);
    }

    public List<Record> records(String path) {
        List<Record> found = new ArrayList<>();
        for (Record record : records) {
            if (record.path.startsWith(path)) {
                found.add(record);
            }
        }
        return found;
    }

    public List<String> consoleLines() {
        return consoleLines;
    }

    public void stop() {
        http.stop(0);
        udp.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey(), String.join(",", header.getValue()));
        }
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(headers.get("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        String body = new String(readAll(in), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        records.add(new Record(path, headers, body));
        System.out.println("[stand-in] " + exchange.getRequestMethod() + " " + path + " " + headers + " "
                + (body.length() > 300 ? body.substring(0, 300) + "..." : body));

        byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
        if (path.startsWith(CONSTANTS_PATH)) {
            answer = answerConstants(headers.get("checksum"), exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private synchronized byte[] answerConstants(String requestChecksum, String clientIp) {
        try {
            String checksum = md5(constants.toString());
            JSONObject resultData = new JSONObject();
            resultData.put("checksum", checksum);
            resultData.put("clientIp", clientIp);
            boolean unchanged = checksum.equals(requestChecksum);
            if (!unchanged) {
                resultData.put("constants", new JSONObject(constants.toString()));
            }
            JSONObject response = new JSONObject();
            response.put("errorCode", unchanged ? 10002 : 0);
            response.put("resultData", resultData);
            return response.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void readConsoleLines() {
        byte[] buffer = new byte[65536];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
            } catch (IOException e) {
                return;
            }
            consoleLines.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
