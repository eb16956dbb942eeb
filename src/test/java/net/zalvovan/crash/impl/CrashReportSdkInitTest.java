/*
 * Tests CrashReportSdk initialisation against the recording server provided by CrashSdkTestBase.
 * They cover the constants request and its cache keyed by checksum, refusal of invalid arguments,
 * falling back offline to saved constants, gating on the API constant, the single session start
 * report, truncation of user fields, breadcrumb file formats with and without NDK, settings that
 * only take effect before init, and the last-load crash flag. The helpers init, awaitReport,
 * await, crashDir and resetSdk come from the base class.
 */
package net.zalvovan.crash.impl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import lumora.standin.CrashServerStandIn;
import net.zalvovan.crash.CrashReportConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashReportSdkInitTest extends CrashSdkTestBase {

    @Test
    public void initRequestsConstantsAndSavesThem() throws Exception {
        init(GAME_CODE);

        // The request path carries the SDK version, and the form body carries the game code.
        CrashServerStandIn.Record request = server.records("/gmc2/v4/constants/crashReport/versions/Android_v1.5.0").get(0);
        assertEquals("ko_kr", request.headers.get("localeCode"));
        assertEquals("GameCode=" + GAME_CODE, request.body);
        assertTrue(sdk.isInitialized());
        assertEquals(32, ConsoleSettings.loadChecksum(context, GAME_CODE).length());
        // API must be "1" for init to succeed; compare apiOtherThanOneLeavesSdkUninitialized.
        assertEquals("1", ConsoleSettings.loadConstants(context, GAME_CODE).get("API"));
    }

    @Test
    public void savedChecksumGetsUnchangedAnswerAndSavedConstants() throws Exception {
        init(GAME_CODE);
        String checksum = ConsoleSettings.loadChecksum(context, GAME_CODE);
        Map<String, String> saved = ConsoleSettings.loadConstants(context, GAME_CODE);
        // Adds a marker the server never sends, so the marker can only reach the SDK's core from
        // the saved copy.
        saved.put("marker", "saved");
        ConsoleSettings.saveConstants(context, GAME_CODE, new JSONObject(saved).toString());
        resetSdk();

        init(GAME_CODE);

        // The second constants request carries the checksum saved by the first; the marker then
        // shows the saved constants were kept for the unchanged answer.
        assertEquals(checksum, server.records("/gmc2/").get(1).headers.get("checksum"));
        assertTrue(sdk.isInitialized());
        // core is private, so reflection is used to read the settings the SDK actually holds.
        Field core = CrashReportSdk.class.getDeclaredField("core");
        core.setAccessible(true);
        assertEquals("saved", ((ConsoleSettings) core.get(sdk)).getConstant("marker", ""));
    }

    @Test
    public void invalidArgumentsAreRefused() throws Exception {
        // The three calls pass an empty game code, a null context and a null game code; each must
        // log the refusal and send nothing.
        sdk.init(context, "");
        sdk.init(null, GAME_CODE);
        sdk.initWithConfig(context, null, new CrashReportConfig());
        // Gives any background request time to appear before asserting that none was made.
        Thread.sleep(300);

        assertTrue(server.records("/").isEmpty());
        assertEquals(3, ShadowLog.getLogsForTag("CrashReport").stream()
                .filter(log -> log.msg.contains("Required parameters are invalid")).count());
    }

    @Test
    public void unreachableServerFallsBackToSavedConstantsOnly() throws Exception {
        server.stop();
        init(GAME_CODE);
        // With the server down and no saved constants, init fails.
        assertFalse(sdk.isInitialized());

        // Once constants including API "1" are saved, an offline init succeeds from them alone.
        ConsoleSettings.saveConstants(context, GAME_CODE, "{\"API\":\"1\",\"metainfo_key\":\"level\"}");
        startServerAndResetSdk();
        server.stop();
        init(GAME_CODE);
        assertTrue(sdk.isInitialized());
    }

    @Test
    public void apiOtherThanOneLeavesSdkUninitialized() throws Exception {
        server.setConstant("API", "0");
        init(GAME_CODE);

        assertFalse(sdk.isInitialized());
    }

    @Test
    public void startSendsOneSessionStartWithListedMetaInfo() throws Exception {
        // Meta info is expected to be filtered: "unlisted" is dropped from the body, and "server"
        // is added only after the report has been built.
        sdk.addMetaInfo("level", "12");
        sdk.addMetaInfo("unlisted", "x");
        // start is called both before and after init, yet only one session start may be sent.
        sdk.start();
        init(GAME_CODE);
        sdk.start();
        sdk.addMetaInfo("server", "late");

        JSONObject report = awaitReport("/report/metainfo", 1);
        assertEquals("{\"level\":\"12\"}", report.getJSONObject("metaInfo").toString());
        assertEquals(CrashReportNDKSupport.STATE_ENABLED, report.getInt("ndkState"));
        assertTrue(report.getLong("elapsedMillis") > 0);
        CrashServerStandIn.Record record = server.records("/report/metainfo").get(0);
        assertEquals("gzip", record.headers.get("Content-Encoding"));
        assertEquals(GAME_CODE, record.headers.get("Game-Code"));
        // Waits for a possible duplicate to arrive before confirming there is still one record.
        Thread.sleep(300);
        assertEquals(1, server.records("/report/metainfo").size());
    }

    @Test
    public void startAfterInitSendsSessionStart() throws Exception {
        sdk.addMetaInfo("server", "asia");
        init(GAME_CODE);
        sdk.start();

        assertEquals("asia", awaitReport("/report/metainfo", 1).getJSONObject("metaInfo").getString("server"));
    }

    @Test
    public void userIdAndNicknameAreCutAndSentInLaterReports() throws Exception {
        // The id is 50 characters and is cut to 45; the nickname is 60 and is cut to 50. One is
        // set before init and one after, and both apply.
        sdk.setUserId("u123456789-123456789-123456789-123456789-123456789");
        init(GAME_CODE);
        sdk.setUserNickname("n123456789-123456789-123456789-123456789-123456789-123456789");
        sdk.reportCustomLog("title", "reason");

        JSONObject report = awaitReport("/report/custom", 1);
        assertEquals(45, report.getString("userId").length());
        assertEquals(50, report.getString("userNickname").length());
    }

    @Test
    public void breadcrumbsAreFlatbuffersWithNdkAndMoveToLastOnNextInit() throws Exception {
        init(GAME_CODE);
        sdk.leaveBreadcrumb("entered stage 3");
        await(() -> breadcrumbText().contains("entered stage 3"));

        File[] files = crashDir("bc_current").listFiles((dir, name) -> name.endsWith(".fbs.bc"));
        // With NDK on by default, the breadcrumb files end in .fbs.bc and two are expected.
        assertEquals(2, files.length);
        startServerAndResetSdk();
        // A dump left in dump_current makes the next init move the current breadcrumbs to bc_last.
        Files.write(new File(crashDir("dump_current"), "1700000000000.dmp").toPath(), "{}".getBytes());
        init(GAME_CODE);
        assertEquals(2, crashDir("bc_last").list().length);
    }

    @Test
    public void breadcrumbsAreJsonWithoutNdk() throws Exception {
        // The first config argument turns NDK support off, so breadcrumbs are written as JSON
        // files.
        sdk.initWithConfig(context, GAME_CODE, new CrashReportConfig(false, "2022.3", "il2cpp", false, ""));
        await(sdk::isInitialized);
        sdk.leaveBreadcrumb("entered stage 4");
        await(() -> breadcrumbText().contains("entered stage 4"));

        // Accepts either file name pattern and reads the first match.
        File[] files = crashDir("bc_current").listFiles((dir, name) -> name.endsWith(".1.bc") || name.endsWith("001.bc"));
        JSONObject breadcrumb = new JSONObject(new String(Files.readAllBytes(files[0].toPath())));
        assertEquals("entered stage 4", breadcrumb.getString("content"));
        assertEquals(1, breadcrumb.getInt("type"));
    }

    @Test
    public void configAndDeprecatedOptionsReportWhatWasSetAndApplied() throws Exception {
        assertTrue(sdk.getConfig().getNdkSupport());
        // Both options are set before init and take effect; the opposite values set after init at
        // 603–604 are ignored.
        sdk.setNdkSupport(false);
        sdk.setUnityScriptingBackend("il2cpp");
        assertFalse(sdk.getNdkSupport2());
        init(GAME_CODE);
        sdk.setUnityScriptingBackend("mono");
        sdk.setNdkSupport(true);

        assertFalse(sdk.getConfig().getNdkSupport());
        assertFalse(sdk.getNdkSupport2());
        assertEquals("il2cpp", sdk.getUnityScriptingBackend2());
        assertEquals("v1.5.0p1", sdk.getVersion());
        assertFalse(sdk.didCrashOnLastLoad());
    }

    @Test
    public void didCrashOnLastLoadOnlyWithDumpAtInit() throws Exception {
        // The flag is false before init and becomes true only when init finds a dump.
        assertFalse(sdk.didCrashOnLastLoad());
        crashDir("dump_current").mkdirs();
        Files.write(new File(crashDir("dump_current"), "1700000000000.dmp").toPath(), "{}".getBytes());
        init(GAME_CODE);

        assertTrue(sdk.didCrashOnLastLoad());
    }
}
