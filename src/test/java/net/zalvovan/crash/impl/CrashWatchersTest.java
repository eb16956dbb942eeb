/*
 * Robolectric tests for the SDK's watchers, each run against the fresh server and SDK from the
 * base class. They set server constants before init, then drive the ANR watcher, the memory
 * callbacks, console capture to a session file and to UDP, and logcat lines in reports. They check
 * what reaches the server, the breadcrumb files, the console file or the log.
 */
package net.zalvovan.crash.impl;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.util.Log;

import com.zalvovan.kofarena.KOFUnityPlayerActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashWatchersTest extends CrashSdkTestBase {

    /**
     * Counts live threads named "CrashReport-ANR". The test compares this count before and after
     * init, so threads left over from other tests don't affect the result.
     */
    private static long anrThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("CrashReport-ANR")).count();
    }

    @Test
    public void heldMainThreadGivesAnrReportsUpToTheLimit() throws Exception {
        server.setConstant("use_anr", "y");
        server.setConstant("use_anr_limit", "1");
        init(GAME_CODE);
        // The sleep holds the test thread, which here is the main looper thread, so the watcher
        // sees the main thread blocked. That is why the report's stack trace must contain this
        // test method.
        Thread.sleep(6000);

        JSONObject report = awaitReport("/report/anr", 1);
        // Reports sent to /report/anr carry the Crash-Type header "4".
        assertEquals("4", server.records("/report/anr").get(0).headers.get("Crash-Type"));
        assertTrue(report.getString("stackTrace").contains("CrashWatchersTest.heldMainThreadGivesAnrReportsUpToTheLimit"));
        assertTrue(breadcrumbText().contains("ANR : main thread blocked"));
        // The main thread is blocked a second time, and await(() -> true) drains the looper once.
        // With use_anr_limit at 1, no second ANR report may arrive, even after a further 300 ms.
        Thread.sleep(6000);
        await(() -> true);
        Thread.sleep(300);
        assertEquals(1, server.records("/report/anr").size());
    }

    @Test
    public void noAnrWatcherWithoutUseAnr() throws Exception {
        long before = anrThreads();
        init(GAME_CODE);

        // Without use_anr set, init must start no watcher thread.
        assertEquals(before, anrThreads());
    }

    @Test
    public void memoryCallbacksLeaveSystemEventBreadcrumbs() throws Exception {
        init(GAME_CODE);
        context.onLowMemory();
        // ComponentCallbacks2.TRIM_MEMORY_COMPLETE is 80, which is where "onTrimMemory(80)" in the
        // expected breadcrumb comes from.
        context.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);

        // The breadcrumbs are polled, not read once, because they may be written after the
        // callbacks return.
        await(() -> breadcrumbText().contains("onLowMemory : memory available ")
                && breadcrumbText().contains("onTrimMemory(80) : memory available "));
    }

    @Test
    public void consoleLinesGoToTheSessionFileAndPauseFlushesIt() throws Exception {
        server.setConstant("logcat_logging", "y");
        server.setConstant("console_file", "y");
        init(GAME_CODE);
        // setup() takes the activity through create, start and resume, so that pause() further on
        // triggers the flush this test checks.
        ActivityController<KOFUnityPlayerActivity> controller = Robolectric.buildActivity(KOFUnityPlayerActivity.class).setup();
        Log.i("KofTest", "line for the console file");
        File console = crashDir("console_current/" + CrashComponent.getSessionId() + ".console");
        // The 1.5 second wait gives capture time to pick up the line before the pause flushes the
        // file.
        Thread.sleep(1500);
        controller.pause();
        assertTrue(new String(Files.readAllBytes(console.toPath())).contains("I/KofTest: line for the console file"));

        // The second resume and pause check that capture keeps going after a resume and that every
        // pause flushes the file again.
        controller.resume();
        Log.i("KofTest", "line after resume");
        Thread.sleep(1500);
        controller.pause();
        assertTrue(new String(Files.readAllBytes(console.toPath())).contains("I/KofTest: line after resume"));
    }

    @Test
    public void stoppedConsoleCaptureEndsLogcatAndFlushesTheFile() throws Exception {
        server.setConstant("logcat_logging", "y");
        server.setConstant("console_file", "y");
        init(GAME_CODE);
        Field callbacks = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        callbacks.setAccessible(true);
        // Finds the ConsoleMonitoringComponent among the activity lifecycle callbacks registered
        // on the Application. If none is registered, findFirst().get() throws and the test fails.
        ConsoleMonitoringComponent console = ((List<?>) callbacks.get(context)).stream()
                .filter(ConsoleMonitoringComponent.class::isInstance).map(ConsoleMonitoringComponent.class::cast).findFirst().get();
        Field logThread = ConsoleMonitoringComponent.class.getDeclaredField("logThread");
        logThread.setAccessible(true);
        // The logcat reader thread is read before stop(), so the test can join it afterwards.
        Thread watchDog = (Thread) logThread.get(console);
        Log.i("KofTest", "line before stop");
        Thread.sleep(1500);
        console.stop();

        // After stop(), the thread must end within 3 seconds, and the line written before the stop
        // must already be in the session file.
        watchDog.join(3000);
        assertFalse(watchDog.isAlive());
        File file = crashDir("console_current/" + CrashComponent.getSessionId() + ".console");
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("I/KofTest: line before stop"));
    }

    @Test
    public void consoleLinesGoToUdpTargetTaggedWithAppAndGame() throws Exception {
        server.setConstant("logcat_logging", "y");
        server.setConstant("console_file", "y");
        server.setConstant("console_udp", "127.0.0.1:" + server.udpPort());
        init(GAME_CODE);
        Log.i("KofTest", "line for udp");

        // Each UDP line is the package name, the game code and the logcat line, separated by '|'.
        await(() -> server.consoleLines().contains("com.zalvovan.kofarena|KOFARENA|I/KofTest: line for udp"));
    }

    @Test
    public void failedUdpSendIsLoggedOnlyOnce() throws Exception {
        server.setConstant("logcat_logging", "y");
        server.setConstant("console_file", "y");
        // Destination port 0 makes every send fail. Two lines are logged, but the "Failed to send
        // the console line" message under the CrashReport tag must appear exactly once.
        server.setConstant("console_udp", "127.0.0.1:0");
        init(GAME_CODE);
        Log.i("KofTest", "line that can't be sent");
        Log.i("KofTest", "another line that can't be sent");
        Thread.sleep(1500);

        assertEquals(1, ShadowLog.getLogsForTag("CrashReport").stream()
                .filter(log -> log.msg.contains("Failed to send the console line")).count());
    }

    @Test
    public void reportsCarryTheLastLogLines() throws Exception {
        // With logcat_line at 10, eleven KofTest lines are written. The report's logcat must still
        // hold exactly 10 lines, the last one among them, so the cap keeps the newest lines.
        server.setConstant("logcat_line", "10");
        init(GAME_CODE);
        for (int i = 0; i < 10; i++) {
            Log.i("KofTest", "line " + i);
        }
        Log.i("KofTest", "last line before the report");
        sdk.reportCustomLog("title", "reason");

        String logcat = awaitReport("/report/custom", 1).getString("logcat");
        assertEquals(10, logcat.split("\n").length);
        assertTrue(logcat.contains("I/KofTest: last line before the report"));
    }
}
