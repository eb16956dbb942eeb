/*
 * Tests what the initialised crash SDK sends and writes: handled exceptions, custom and platform
 * logs, uncaught crashes with their dump files, the upload of a dump left by the last run, and
 * network request logs. Each test checks the report path on the server, the Crash-Type header,
 * fields of the JSON body, and the breadcrumbs left behind.
 */
package net.zalvovan.crash.impl;

import android.os.Environment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashReportsTest extends CrashSdkTestBase {

    @Test
    public void handledExceptionIsReportedWithItsTypeAndLeavesBreadcrumb() throws Exception {
        sdk.logHandledException(new IllegalStateException("too early"));
        assertTrue(ShadowLog.getLogsForTag("CrashReport").stream().anyMatch(log -> log.msg.startsWith("logHandledException has failed")));
        init(GAME_CODE);
        sdk.logHandledException(new IllegalArgumentException("bad item id"));
        sdk.logHandledExceptionWithType(new IllegalStateException("shop closed"), ErrorType.JAVA_UNCHECKED);

        JSONObject first = awaitReport("/report/exception", 1);
        // A plain handled exception is sent with Crash-Type "2", while the call naming
        // ErrorType.JAVA_UNCHECKED is sent with "1".
        assertEquals("2", server.records("/report/exception").get(0).headers.get("Crash-Type"));
        // The summary starts with the exception line followed by ":\nat " and the first frame.
        assertTrue(first.getString("summary").startsWith("java.lang.IllegalArgumentException: bad item id:\nat "));
        assertTrue(first.getString("stackTrace").contains("CrashReportsTest.handledException"));
        assertEquals("robolectric", first.getString("model"));
        // platformSdkVersion reports the value "4.6.0", the same one the required log shows as
        // I_SDKVersion.
        assertEquals("4.6.0", first.getString("platformSdkVersion"));
        awaitReport("/report/exception", 2);
        assertEquals("1", server.records("/report/exception").get(1).headers.get("Crash-Type"));
        await(() -> breadcrumbText().contains("bad item id") && breadcrumbText().contains("shop closed"));
        assertEquals(2, server.records("/report/").size());
    }

    @Test
    public void customAndPlatformLogsGoToTheirUrls() throws Exception {
        init(GAME_CODE);
        // An empty title is dropped, while a null reason is sent as an empty stackTrace; so
        // exactly one custom record exists.
        sdk.reportCustomLog("", "dropped");
        sdk.reportCustomLog("gacha", null);
        sdk.reportPlatformLog("127.0.0.1", "com.zalvovan.Shop", 3, "purchase timed out");

        JSONObject custom = awaitReport("/report/custom", 1);
        assertEquals("gacha", custom.getString("title"));
        assertEquals("", custom.getString("stackTrace"));
        assertEquals("5", server.records("/report/custom").get(0).headers.get("Crash-Type"));
        JSONObject platform = awaitReport("/report/platform", 1);
        // The platform title joins the first three arguments with " / ".
        assertEquals("127.0.0.1 / com.zalvovan.Shop / 3", platform.getString("title"));
        assertEquals("6", server.records("/report/platform").get(0).headers.get("Crash-Type"));
        assertEquals(1, server.records("/report/custom").size());
    }

    @Test
    public void reportLeavesOutExternalStorageThatIsNotMounted() throws Exception {
        // With storage state MEDIA_UNKNOWN, the report is expected to keep the internal storage
        // figures and to omit the external ones.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        init(GAME_CODE);
        sdk.reportCustomLog("gacha", "roll failed");

        JSONObject custom = awaitReport("/report/custom", 1);
        assertTrue(custom.has("totalStorageMb"));
        assertFalse(custom.has("totalExternalStorageMb"));
    }

    @Test
    public void uncaughtExceptionIsSavedSentAndPassedOn() throws Exception {
        final List<String> calls = new ArrayList<>();
        // The previous default handler is installed before init, so the SDK's handler passes the
        // crash on to it afterwards.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> calls.add("previous: " + e.getMessage()));
        sdk.setOnCrashListener(e -> calls.add("listener"));
        sdk.setOnCrashWithContextListener((context, e) -> calls.add("context listener"));
        init(GAME_CODE);
        Thread game = new Thread(() -> {
            throw new IllegalStateException("fatal");
        });
        game.start();
        game.join();

        // Only the context listener runs when both listeners are set, and it runs before the
        // previous handler.
        assertEquals(List.of("context listener", "previous: fatal"), calls);
        JSONObject report = awaitReport("/report/crash", 1);
        assertEquals("1", server.records("/report/crash").get(0).headers.get("Crash-Type"));
        assertTrue(report.getString("title").contains("fatal"));
        // After a successful send, no dump file is left behind.
        assertEquals(0, crashDir("dump_current").list().length);
        await(() -> breadcrumbText().contains("CRASH"));
    }

    @Test
    public void crashStaysAsDumpWhenCollectorIsDownUnlessDumpsAreOff() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        init(GAME_CODE);
        // With the server stopped after init, the crash is kept as one dump that holds its
        // message.
        server.stop();
        Thread game = new Thread(() -> {
            throw new IllegalStateException("offline");
        });
        game.start();
        game.join();
        String[] dumps = crashDir("dump_current").list();
        assertEquals(1, dumps.length);
        assertTrue(new String(Files.readAllBytes(new File(crashDir("dump_current"), dumps[0]).toPath())).contains("offline"));

        startServerAndResetSdk();
        // The earlier dump is removed so the next init neither uploads it nor counts it.
        crashDir("dump_current").listFiles()[0].delete();
        init(GAME_CODE);
        // With dumps off and the server down, the crash leaves no file at all.
        sdk.setDumpEnabled(false);
        server.stop();
        game = new Thread(() -> {
            throw new IllegalStateException("no dump");
        });
        game.start();
        game.join();
        assertEquals(0, crashDir("dump_current").list().length);
    }

    @Test
    public void lastRunDumpIsSentWithItsBreadcrumbsThenDeleted() throws Exception {
        crashDir("dump_current").mkdirs();
        crashDir("bc_current").mkdirs();
        // The dump is named by its millisecond timestamp, and that name becomes the report's
        // sessionId and Session-Key header.
        Files.write(new File(crashDir("dump_current"), "1700000000000.dmp").toPath(), "{\"title\":\"earlier\"}".getBytes());
        Files.write(new File(crashDir("bc_current"), "1700000000000.000.bc").toPath(), "{\"content\":\"before\",\"now\":1,\"type\":1}".getBytes());
        init(GAME_CODE);
        final List<String> told = new ArrayList<>();
        // The listener is told the sent dump's file name after it is uploaded, and the dump and
        // its breadcrumb are then deleted.
        sdk.setOnGetListener(told::add);

        assertTrue(sdk.didCrashOnLastLoad());
        JSONObject report = awaitReport("/report/crash", 1);
        assertEquals("earlier", report.getString("title"));
        assertEquals("1700000000000", report.getString("sessionId"));
        assertEquals("1700000000000", server.records("/report/crash").get(0).headers.get("Session-Key"));
        assertEquals("before", report.getJSONArray("breadcrumbs").getJSONObject(0).getString("content"));
        assertEquals(List.of("1700000000000.dmp"), told);
        assertEquals(0, crashDir("dump_current").list().length);
        assertFalse(new File(crashDir("bc_last"), "1700000000000.000.bc").exists());
    }

    @Test
    public void networkRequestsLeaveBreadcrumbsAndAreSentEveryCount() throws Exception {
        // With a count of 2, requests are sent in batches of two.
        server.setConstant("networklog_count", "2");
        init(GAME_CODE);
        // The first two calls, with an empty method and with a null URL, are ignored entirely.
        // ranking and score fill the first batch, and third starts a second batch that is never
        // sent.
        sdk.logNetworkRequest("", new URL("http://127.0.0.1/none"), 200, 0, 1, 1, null);
        sdk.logNetworkRequest("GET", null, 200, 0, 1, 1, null);
        sdk.logNetworkRequest("GET", new URL("http://127.0.0.1/ranking"), 200, 1000, 1250, 512, null);
        sdk.logNetworkRequest("POST", new URL("http://127.0.0.1/score"), 500, 2000, 2100, 0, null);
        sdk.logNetworkRequest("GET", new URL("http://127.0.0.1/third"), 200, 0, 1, 1, null);

        // The duration is the end minus the start: 1250 − 1000 gives 250ms.
        await(() -> breadcrumbText().contains("GET http://127.0.0.1/ranking 200 250ms 512bytes"));
        JSONObject report = awaitReport("/report/httpstat", 1);
        assertEquals(2, report.getJSONArray("requests").length());
        assertEquals("POST", report.getJSONArray("requests").getJSONObject(1).getString("method"));
        Thread.sleep(300);
        assertEquals(1, server.records("/report/httpstat").size());
        assertFalse(breadcrumbText().contains("/none"));
    }

    @Test
    public void networkLogIsOffWithoutCount() throws Exception {
        // Without networklog_count, requests still leave breadcrumbs, but no httpstat report is
        // sent.
        init(GAME_CODE);
        sdk.logNetworkRequest("GET", new URL("http://127.0.0.1/ranking"), 200, 1000, 1250, 512, null);
        sdk.logNetworkRequest("GET", new URL("http://127.0.0.1/ranking"), 200, 1000, 1250, 512, null);

        await(() -> breadcrumbText().contains("/ranking"));
        Thread.sleep(300);
        assertTrue(server.records("/report/httpstat").isEmpty());
    }
}
