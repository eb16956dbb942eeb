/*
 * Runs the crash report SDK end to end against a local CrashServerStandIn. It sets the server's
 * constants, plants a dump and a breadcrumb for an earlier session, initializes the SDK, then
 * sends each kind of report and prints the last request the server got on each path. Later steps
 * hold the main thread to trigger an ANR report, check the console lines across pause and resume,
 * and end with an uncaught exception in a worker thread. waitUntil idles the Robolectric main
 * looper while it polls, so main-thread work queued by the SDK gets to run. print builds on
 * waitUntil to wait for a request on a given path.
 */
package net.zalvovan.crash.impl;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.zalvovan.kofarena.KOFUnityPlayerActivity;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import lumora.standin.CrashServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in servers, then calls the crash report SDK as the game does, printing what it
 * does and what the servers receive. Run with: mvn test -Dtest=CrashReportExample (add -Dconsole=udp
 * to send the console lines to the stand-in's UDP port instead of the session's console file)
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportExample {
    /**
     * Used as the session ID in the names of the dump and breadcrumb files planted for an earlier
     * run.
     */
    private static final String EARLIER_SESSION = "1700000000000";

    @Test
    public void run() throws Exception {
        // Port 0 lets the server pick a free port. Its url() reaches HttpRequester through a
        // system property set before the app starts.
        CrashServerStandIn server = new CrashServerStandIn(0);
        System.setProperty(HttpRequester.SERVER_PROPERTY, server.url());
        // Set before the activity starts, so they are in place when init fetches constants.
        // networklog_count 2 matches the two network requests made below.
        server.setConstant("use_anr", "y");
        server.setConstant("use_anr_limit", "1");
        server.setConstant("logcat_logging", "y");
        server.setConstant("console_file", "y");
        server.setConstant("networklog_count", "2");
        server.setConstant("logcat_line", "5");
        // With -Dconsole=udp, the server's UDP port is given as console_udp, and the console
        // checks later read the lines received there instead of the session's file.
        boolean udp = "udp".equals(System.getProperty("console"));
        if (udp) {
            server.setConstant("console_udp", "127.0.0.1:" + server.udpPort());
        }

        ActivityController<KOFUnityPlayerActivity> controller = Robolectric.buildActivity(KOFUnityPlayerActivity.class).setup();
        Context context = controller.get().getApplicationContext();
        // The files are planted in the nmscrash folders before init, so init finds a dump and a
        // breadcrumb from an earlier session.
        File crash = new File(context.getFilesDir(), "nmscrash");
        new File(crash, "dump_current").mkdirs();
        new File(crash, "bc_current").mkdirs();
        Files.write(new File(crash, "dump_current/" + EARLIER_SESSION + ".dmp").toPath(),
                "{\"errorType\":\"1\",\"title\":\"java.lang.IllegalStateException: earlier run\"}".getBytes());
        Files.write(new File(crash, "bc_current/" + EARLIER_SESSION + ".000.bc").toPath(),
                "{\"content\":\"before the earlier crash\",\"now\":1,\"type\":1}".getBytes());
        // Installed before sdk.start(), so any handler set afterwards finds this one already in
        // place. Its line shows whether the final crash is passed on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> System.out.println("previous handler got: " + e));

        CrashReportSdk sdk = CrashReportSdk.getInstance();
        sdk.setUserId("player-0123456789-0123456789-0123456789-0123456789");
        sdk.setUserNickname("Kyo");
        sdk.addMetaInfo("level", "12");
        sdk.addMetaInfo("unlisted", "not sent");
        // start() comes before init(context, code), the order the game uses.
        sdk.start();
        sdk.init(context, "KOFARENA");
        // init completes asynchronously, so isInitialized is polled while the main looper is
        // idled.
        waitUntil(sdk::isInitialized);
        // The first /gmc2/ request is the constants fetch. Its localeCode header and body are
        // printed.
        CrashServerStandIn.Record constants = server.records("/gmc2/").get(0);
        System.out.println("init: initialized=" + sdk.isInitialized() + ", localeCode=" + constants.headers.get("localeCode") + ", body=" + constants.body);
        System.out.println("saved checksum: " + ConsoleSettings.loadChecksum(context, "KOFARENA"));
        System.out.println("config: " + sdk.getConfig() + ", version " + sdk.getVersion() + ", ndk applied " + sdk.getNdkSupport2()
                + ", backend " + sdk.getUnityScriptingBackend2());
        // Called after init. getNdkSupport2 then shows that the value applied at init is
        // unchanged.
        sdk.setNdkSupport(false);
        System.out.println("setNdkSupport(false) after init is refused: ndk applied " + sdk.getNdkSupport2());
        System.out.println("didCrashOnLastLoad: " + sdk.didCrashOnLastLoad());
        sdk.setOnGetListener(dumpName -> System.out.println("OnGetListener told of " + dumpName));
        print(server, "/report/metainfo");
        print(server, "/report/crash");
        System.out.println("earlier dump left: " + Arrays.toString(new File(crash, "dump_current").list()));

        sdk.leaveBreadcrumb("entered stage 3");
        sdk.logHandledException(new IllegalArgumentException("bad item id"));
        print(server, "/report/exception");
        sdk.logHandledExceptionWithType(new IllegalStateException("shop closed"), ErrorType.JAVA_UNCHECKED);
        sdk.reportCustomLog("gacha", "roll failed");
        print(server, "/report/custom");
        sdk.reportPlatformLog("127.0.0.1", "com.zalvovan.Shop", 3, "purchase timed out");
        print(server, "/report/platform");
        sdk.logNetworkRequest("GET", new URL("http://127.0.0.1/ranking"), 200, 1000, 1250, 512, null);
        sdk.logNetworkRequest("POST", new URL("http://127.0.0.1/score"), 500, 2000, 2100, 0, null);
        print(server, "/report/httpstat");
        ((Application) context).onLowMemory();

        System.out.println("holding the main thread for 6 s");
        // The test runs on Robolectric's main thread, so sleeping here keeps that thread from
        // answering for six seconds, which lets the SDK's ANR check report.
        Thread.sleep(6000);
        print(server, "/report/anr");
        controller.pause();
        // The console file is named by CrashComponent's current session ID inside console_current.
        File console = new File(crash, "console_current/" + CrashComponent.getSessionId() + ".console");
        List<String> lines = udp ? server.consoleLines() : Files.readAllLines(console.toPath());
        System.out.println((udp ? "console lines at the UDP port: " : "console file after pause: ") + lines.size()
                + " lines, last: " + lines.get(lines.size() - 1));
        controller.resume();
        Log.i("KofArena", "logged after resume");
        Thread.sleep(1500);
        // The second pause comes after a line logged while resumed; the 1.5-second sleep gives
        // capture time to pick that line up before it is checked for.
        controller.pause();
        lines = udp ? server.consoleLines() : Files.readAllLines(console.toPath());
        System.out.println("after resume and another pause: " + lines.size() + " lines, with the line logged after resume: "
                + lines.stream().anyMatch(line -> line.endsWith("logged after resume")));

        sdk.setOnCrashListener(e -> System.out.println("crash listener: " + e));
        // The exception goes to the default uncaught exception handler instead of failing the
        // test, and join waits until that handling has finished.
        Thread game = new Thread(() -> {
            throw new IllegalStateException("fatal in game thread");
        });
        game.start();
        game.join();
        print(server, "/report/crash");
        // Two crash reports are expected: the dump planted for the earlier session and this crash.
        System.out.println("crash_url reports: " + server.records("/report/crash").size() + " (the earlier run's dump and this crash)");
        System.out.println("dump_current after the crash was sent: " + Arrays.toString(new File(crash, "dump_current").list()));
        String[] breadcrumbs = new File(crash, "bc_current").list();
        // Names are sorted so that breadcrumbs print in file order. Bytes outside printable ASCII
        // are shown as dots, since the files may hold binary data.
        Arrays.sort(breadcrumbs);
        for (String name : breadcrumbs) {
            byte[] data = Files.readAllBytes(new File(crash, "bc_current/" + name).toPath());
            System.out.println("breadcrumb " + name + " : " + new String(data).replaceAll("[^\\x20-\\x7e]", "."));
        }
        server.stop();
    }

    /**
     * Polls up to 100 times, 100 ms apart (about ten seconds), idling the main looper on each
     * pass. Once the tries run out it returns without error.
     */
    private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /**
     * Prints the newest record on the path once at least one has arrived. For a path used twice,
     * such as /report/crash, this is the later request.
     */
    private static void print(CrashServerStandIn server, String path) throws InterruptedException {
        waitUntil(() -> !server.records(path).isEmpty());
        List<CrashServerStandIn.Record> records = server.records(path);
        CrashServerStandIn.Record record = records.get(records.size() - 1);
        System.out.println(path + " : " + record.headers.get("Crash-Type") + " Session-Key " + record.headers.get("Session-Key") + " " + record.body);
    }
}
