package net.zalvovan.crash.impl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Sends each console line as one UDP datagram: "appKey|gameCode|line".
 */
class RealtimeLogSender {
    /**
     * Created on the first send and reused afterwards. sendLine is synchronized, so only one
     * thread creates or uses it.
     */
    private static DatagramSocket socket;
    /** Only the first failure is logged: the logged line would come back to be sent, and fail again. */
    private static boolean failureLogged;

    static synchronized void sendLine(String host, int port, String line, String appKey, String gameCode) {
        try {
            if (socket == null) {
                socket = new DatagramSocket();
            }
            // Fields are joined by '|' with no escaping. For example, key "k", code "g" and line
            // "a|b" give "k|g|a|b".
            byte[] data = (appKey + "|" + gameCode + "|" + line).getBytes(StandardCharsets.UTF_8);
            // The host is resolved on every call. A failed lookup is an UnknownHostException,
            // which is an IOException and is caught below.
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
        } catch (IOException e) {
            if (!failureLogged) {
                failureLogged = true;
                CrashLog.error("Failed to send the console line : " + e.getMessage());
            }
        }
    }
}
