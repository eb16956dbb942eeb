/*
 * Holds the SDK's shared state for one game code: the server constants, the config, the user
 * fields, and whether the last run left a dump. initialize() must run before the folders or
 * didCrashOnLastLoad() are relied on. Constants and checksums persist in the private "nmscrash"
 * shared preferences under keys suffixed with the game code, so different game codes on one device
 * keep separate values. The user fields and the NDK flag are volatile because they can be set on
 * one thread and read on the report worker.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import net.zalvovan.crash.CrashReportConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's core: the game code, the constants the server sent, the config and the user, and the
 * folders under files/nmscrash. Constants and checksums are kept per game code.
 */
class ConsoleSettings {
    private static final String PREFERENCES = "nmscrash";
    /**
     * initialize() creates each of these under files/nmscrash; dump_current is also the folder
     * passed to the native crash handler and used by NativeDumpManager.
     */
    private static final String[] FOLDERS = {"bc_current", "bc_last", "dump_current", "console_current"};

    private final Context context;
    private final String gameCode;
    private final HashMap<String, String> constants;
    private final CrashReportConfig config;
    private volatile boolean ndkApplied;
    private volatile String userId;
    private volatile String userNickname;
    private boolean crashedOnLastLoad;

    ConsoleSettings(Context context, String gameCode, HashMap<String, String> constants, CrashReportConfig config, String userId, String userNickname) {
        this.context = context;
        this.gameCode = gameCode;
        this.constants = constants;
        this.config = config;
        this.userId = userId;
        this.userNickname = userNickname;
    }

    /**
     * Creates the folders, sets the base time and notes whether the last run left a dump.
     */
    void initialize() throws IOException {
        for (String folder : FOLDERS) {
            File dir = new File(context.getFilesDir(), "/nmscrash/" + folder);
            // An existing folder is kept as it is; a folder that is missing and can't be made
            // stops initialization with an IOException.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Failed to create " + dir.getAbsolutePath());
            }
        }
        SystemInfo.initBaseTime(System.currentTimeMillis(), System.nanoTime());
        String[] dumps = new File(context.getFilesDir(), "/nmscrash/dump_current").list();
        // Any file left in dump_current counts, whether a saved Java crash report or a native
        // dump; list() gives null when the folder can't be read, which counts as no crash.
        crashedOnLastLoad = dumps != null && dumps.length > 0;
    }

    boolean didCrashOnLastLoad() {
        return crashedOnLastLoad;
    }

    CrashReportConfig getConfig() {
        return config;
    }

    /**
     * The config as applied: NDK support only where the native crash handler was installed.
     */
    CrashReportConfig getAppliedConfig() {
        // Built fresh on each call, so it reflects a setNdkApplied call made after construction;
        // every field except the scripting backend is blank or false.
        return new CrashReportConfig(ndkApplied, "", config.getUnityScriptingBackend(), false, "");
    }

    void setNdkApplied(boolean applied) {
        ndkApplied = applied;
    }

    String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    String getUserNickname() {
        return userNickname;
    }

    void setUserNickname(String userNickname) {
        this.userNickname = userNickname;
    }

    String getApi() {
        return getConstant("API", "");
    }

    String getConstant(String key, String defaultValue) {
        String value = constants.get(key);
        // A missing key and an empty value both give the default, so a constant stored as "" reads
        // the same as an absent one.
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    int getBreadcrumbLimit() {
        try {
            // A value that isn't a number falls back to 50, so "fifty" gives 50, just as an absent
            // key does.
            return Integer.parseInt(getConstant("breadcrumb_limit", "50"));
        } catch (NumberFormatException e) {
            return 50;
        }
    }

    String getAppKey() {
        return context.getPackageName();
    }

    String getGameCode() {
        return gameCode;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    static HashMap<String, String> loadConstants(Context context, String gameCode) {
        HashMap<String, String> constants = new HashMap<>();
        // Stored as one JSON object string; when nothing has been saved yet the map comes back
        // empty.
        String saved = preferences(context).getString("constants_" + gameCode, "");
        if (TextUtils.isEmpty(saved)) {
            return constants;
        }
        try {
            JSONObject json = new JSONObject(saved);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // getString turns non-string values into text, so {"breadcrumb_limit":30} is
                // stored as "30".
                constants.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            // On a parse failure the keys read before it stay in the returned map.
            CrashLog.error("Saved constants are broken : " + e.getMessage());
        }
        return constants;
    }

    static void saveConstants(Context context, String gameCode, String constantsJson) {
        // commit() writes synchronously, so the constants are on disk when this returns.
        preferences(context).edit().putString("constants_" + gameCode, constantsJson).commit();
    }

    static String loadChecksum(Context context, String gameCode) {
        return preferences(context).getString("checksum_" + gameCode, "");
    }

    static void saveChecksum(Context context, String gameCode, String checksum) {
        preferences(context).edit().putString("checksum_" + gameCode, checksum).commit();
    }
}
