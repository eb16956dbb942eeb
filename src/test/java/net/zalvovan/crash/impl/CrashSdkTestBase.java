/*
 * Each test gets a fresh CrashServerStandIn on a free loopback port, with its URL put in the
 * system property named by HttpRequester.SERVER_PROPERTY. The test also gets the CrashReportSdk
 * singleton with every instance field reset from a newly built object and every non-final static
 * field nulled. Helpers poll a condition while draining the Robolectric main looper, and they read
 * what the SDK sent or wrote under filesDir/nmscrash.
 */
package net.zalvovan.crash.impl;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import lumora.standin.CrashServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in servers and gives each test a CrashReportSdk as a new process would have it.
 */
abstract class CrashSdkTestBase {
    static final String GAME_CODE = "KOFARENA";

    CrashServerStandIn server;
    Application context;
    CrashReportSdk sdk;

    @Before
    public void startServerAndResetSdk() throws Exception {
        // Port 0 lets the system choose a free port, and url() reads back the port actually bound.
        server = new CrashServerStandIn(0);
        System.setProperty(HttpRequester.SERVER_PROPERTY, server.url());
        resetSdk();
    }

    /**
     * The object from getInstance() is kept and only its field values are replaced, so any
     * reference to it keeps pointing at the reset instance.
     */
    void resetSdk() throws Exception {
        context = RuntimeEnvironment.getApplication();
        sdk = CrashReportSdk.getInstance();
        Constructor<CrashReportSdk> constructor = CrashReportSdk.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        CrashReportSdk fresh = constructor.newInstance();
        for (Field field : CrashReportSdk.class.getDeclaredFields()) {
            field.setAccessible(true);
            if (Modifier.isStatic(field.getModifiers())) {
                if (!Modifier.isFinal(field.getModifiers())) {
                    field.set(null, null);
                }
            } else {
                field.set(sdk, field.get(fresh));
            }
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** init, then waits until the constants answer has been handled. */
    void init(String gameCode) throws Exception {
        sdk.init(context, gameCode);
        Field initializing = CrashReportSdk.class.getDeclaredField("initializing");
        initializing.setAccessible(true);
        AtomicBoolean flag = (AtomicBoolean) initializing.get(sdk);
        await(() -> !flag.get());
    }

    /**
     * Runs at most 150 rounds of draining the main looper and then sleeping 100 ms, so about 15
     * seconds in all. The final assert checks the condition once more, so it still passes if the
     * condition became true during the last sleep.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Waits for at least count records whose path starts with path and returns the body of the
     * count-th one, counting from 1, in arrival order. For example, count 1 gives records.get(0).
     */
    JSONObject awaitReport(String path, int count) throws Exception {
        await(() -> server.records(path).size() >= count);
        List<CrashServerStandIn.Record> records = server.records(path);
        return new JSONObject(records.get(count - 1).body);
    }

    File crashDir(String folder) {
        return new File(context.getFilesDir(), "nmscrash/" + folder);
    }

    /** The text of the current session's breadcrumbs, flatbuffers ones included. */
    String breadcrumbText() {
        StringBuilder text = new StringBuilder();
        String[] names = crashDir("bc_current").list();
        // A missing bc_current directory makes list() return null, which gives an empty text.
        // Files are joined in list() order, one newline after each, and decoded with the default
        // charset.
        for (String name : names == null ? new String[0] : names) {
            text.append(new String(FileUtils.readBytes(new File(crashDir("bc_current"), name)))).append('\n');
        }
        return text.toString();
    }
}
