/*
 * Singleton front end of a crash reporting SDK. initWithConfig stores the context and requests
 * settings from a remote constants endpoint, falling back to constants saved on the device; the
 * response callback then builds the reporting modules through setupModules. Setup order matters
 * because ConsoleSettings (core) is created first and each later module receives the ones built
 * before it. Logging, breadcrumb and dump calls act only once the initialized flag is set and core
 * reports API "1"; a user id, nickname, crash listeners or meta info given earlier are held in
 * fields and handed over during setup. start() sends a session start task at once, or defers it
 * through the pendingStart flag until setup finishes.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.crash.CrashReportConfig;
import net.zalvovan.crash.CrashReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashReportSdk {

    /**
     * Set by initWithConfig before the constants request, because buildHeaderParams and the
     * saved-constants branch of parseConstants read this field rather than a parameter.
     */
    private Context context = null;
    /**
     * Created first in setupModules and null until the constants callback runs, which is why
     * setUserId and setUserNickname fall back to local fields and getConfig catches the resulting
     * exception.
     */
    private ConsoleSettings core = null;

    private CrashReportNDKSupport ndkSupport = null;
    private BreadcrumbComponent breadcrumbRecorder = null;

    private NetworkReporter networkReporter = null;

    private ExceptionReporter exceptionReporter = null;
    private AnrWatcher anrWatcher = null;
    private AppLifecycleMonitor lifecycleMonitor = null;
    private NetworkLogger networkLogger = null;
    private MemoryMonitor memoryMonitor = null;
    private NativeDumpManager dumpManager = null;

    /**
     * Held only until core exists: setupModules passes it to the ConsoleSettings constructor, and
     * after that setUserId writes to core instead.
     */
    private String userId = "";
    /**
     * This and the other deprecated fields are used only when setupModules receives a null config,
     * which is the init(Context, String) path; their setters change them only before
     * initialization begins.
     */
    @Deprecated
    private boolean ndkSupportEnabled = true;
    @Deprecated
    private String unityVersion = "";
    @Deprecated
    private String unityScriptingBackend = "mono";
    @Deprecated
    private String unityOption = "";
    private String userNickname = "";
    /**
     * Filled by addMetaInfo and filtered by the server's metainfo_key list in buildMetaInfoJson;
     * putting a duplicate key overwrites the earlier value.
     */
    private Map<String, String> metaInfoValues = new HashMap<>();

    /**
     * Set by the first start() call and never cleared, so later start() and addMetaInfo calls are
     * ignored.
     */
    private AtomicBoolean started = new AtomicBoolean(false);
    /**
     * True while a start() call waits for setup; every path that sends the deferred session start
     * clears it with compareAndSet first, so the deferred start is sent at most once.
     */
    private AtomicBoolean pendingStart = new AtomicBoolean(false);
    /**
     * Set only in the constants callback after setupModules succeeds; isInitialized also needs
     * core to report API "1".
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Claimed by initWithConfig through compareAndSet and cleared at the end of the constants
     * callback, so a second initWithConfig call is refused while a request is in flight.
     */
    private AtomicBoolean initializing = new AtomicBoolean(false);

    private CrashReportSdk() {

    }

    /**
     * The holder class is loaded on the first call, so JVM class initialization creates one
     * instance without explicit locking.
     */
    public static CrashReportSdk getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * crash Report Config를 반환합니다.
     * @return Initialize된 CrashReportConfig Object
     */
    public CrashReportConfig getConfig() {
        // Before setupModules creates core, the call throws on the null field and a default
        // CrashReportConfig is returned instead.
        try {
            return core.getConfig();
        } catch (Exception e) {
            return new CrashReportConfig();
        }
    }

    /**
     * [Deprecated] CrashReport SDK가 초기화 되기 전에 Unity Version Log 설정 값을 설정합니다.
     * @param version 로그에 표시될 Unity version
     */
    @Deprecated
    public void setUnityVersion(String version) {
        if (!initialized.get() && !initializing.get()) {
            unityVersion = version;
        } else {
            CrashLog.warn("CrashReportSDK is already initialized or initializing. Please set config value before initialize.");
        }
    }

    /**
     * 사용자 지정 id를 설정합니다. 45자 까지 설정됩니다.
     * @param id 사용자 지정 id 문자열
     */
    public void setUserId(String id) {
        // Null or empty ids are ignored, so an id can't be cleared through this method.
        if (TextUtils.isEmpty(id)) {
            return;
        }

        // For example, a 60-character id keeps its first 45 characters.
        if (id.length() > 45) {
            id = id.substring(0, 45);
        }

        // After setup the id goes to core, and the network reporter gets the value read back from
        // core rather than the argument.
        if (NullCheckUtil.isNotNull(core)) {
            core.setUserId(id);

            if (NullCheckUtil.isNotNull(networkReporter)) {
                networkReporter.setUserId(core.getUserId());
            }
        } else {
            // Before setup the id is held here and passed to ConsoleSettings in setupModules.
            userId = id;
        }
    }

    /**
     * 초기화가 완료된 상태인지 확인합니다.
     * @return >> 초기화 됨: true, 초기화 되지 않음: false
     */
    boolean isInitialized() {
        // All three must hold: core exists, the constants carried API "1", and the callback marked
        // setup complete; otherwise the public logging methods log an error or do nothing.
        return (NullCheckUtil.isNotNull(core) && "1".equals(core.getApi()) && initialized.get());
    }

    public void start() {
        // Fast return for repeat calls; the compareAndSet below decides the race when two threads
        // pass this check at once.
        if (started.get()) {
            return;
        }

        if (started.compareAndSet(false, true)) {
            if (isInitialized()) {
                sendSessionStart();
            } else {
                // A start before initialization is deferred. setupModules sends it once the
                // network reporter is running, or the init callback once initialized is set. If
                // initialization finished meanwhile, it is sent here.
                pendingStart.compareAndSet(false, true);
                if (isInitialized() && pendingStart.compareAndSet(true, false)) {
                    sendSessionStart();
                }
            }
        }
    }

    /**
     * GMC 상수를 로드합니다.
     * @param context 컨텍스트
     * @param gameCode 설정할 게임 코드 문자열
     * @param config 설정에 대한 Config 클래스 객체
     */
    private void requestConstants(final Context context, final String gameCode, final CrashReportConfig config) {
        CrashLog.info("Request LumoraS constants");

        // The header carries the checksum saved from an earlier successful response, if there is
        // one; parseConstants answers an errorCode of 10002 by loading the saved constants.
        final HashMap<String, String> headerParams = buildHeaderParams(gameCode);
        final HashMap<String, String> bodyParams = buildGameCodeParams(gameCode);

        // All initialization state changes happen inside this listener, after the request
        // completes.
        HttpRequester.request(buildConstantsUrl(), headerParams, bodyParams, new SessionNetwork.GetGmc2Listener() {
            @Override
            public void onGetGmc2(GmcResponse gmcResponse, String bodyData) {
                CrashLog.debug("SessionNetwork.GetGMC2Listener.onGetGMC2() Called : " + gmcResponse.toString());

                HashMap<String, String> constants;
                // On a failed request the constants saved on the device are used, so startup
                // without a network can still initialize if an earlier run saved them.
                if (gmcResponse.isSuccess()) {
                    constants = parseConstants(context, gameCode, bodyData);
                    CrashLog.log(Log.INFO, "Success to receive response from GMC2" + gmcResponse.toString());
                } else {
                    constants = ConsoleSettings.loadConstants(context, gameCode);
                    CrashLog.log(Log.INFO, "Failed to receive response from GMC2" + gmcResponse.toString());
                }

                // Empty constants can come from an unparsable or error reply or from nothing being
                // saved; this is the only branch that sets initialized to false.
                if (null != constants && constants.size() > 0) {
                    // An API value other than "1" leaves the SDK uninitialized with only an info
                    // message.
                    if ("1".equals(constants.get("API"))) {
                        if (!TextUtils.isEmpty(constants.get("checksum"))) {
                            // This saved checksum is what buildHeaderParams sends on the next
                            // initialization.
                            ConsoleSettings.saveChecksum(context, gameCode, constants.get("checksum"));
                        }

                        // setupModules returns false only when core fails to build, and
                        // initialized then stays unset.
                        if (setupModules(context, gameCode, constants, config)) {
                            CrashLog.log(Log.INFO, "CrashReport SDK Initialize Success!");
                            initialized.set(true);
                            // A start() that came after setupModules checked for a pending start
                            // is sent here.
                            if (pendingStart.compareAndSet(true, false)) {
                                sendSessionStart();
                            }
                        }
                    } else {
                        CrashLog.log(Log.INFO, "CrashReport SDK initialize dissmissed");
                    }
                } else {
                    initialized.set(false);
                    CrashLog.log(Log.ERROR, "Failed to initialize CrashReportSDK. Failed to request to GMC2 and load saved GMC variables.");
                }

                // Cleared on every branch, so initWithConfig's initializing check passes again
                // after the callback whether setup worked or not.
                initializing.set(false);
            }
        });
    }

    private String buildConstantsUrl() {
        // Three path segments are appended to the base endpoint: the service name, "versions" and
        // a service version label.
        final Uri.Builder builder = Uri.parse("https://apis.lumora.example/gmc2/v4/constants").buildUpon();
        builder.appendPath("crashReport");
        builder.appendPath("versions");
        builder.appendPath("Android_v1.5.0");

        CrashLog.debug("Crash Report Service : " + "crashReport" + " / Service Version : " + "Android_v1.5.0");

        return builder.toString();
    }

    private HashMap<String, String> buildHeaderParams(final String gameCode) {
        // Reads the context field, so initWithConfig has to store the context before calling
        // requestConstants, as it does.
        final String checkSum = ConsoleSettings.loadChecksum(context, gameCode);
        final HashMap<String, String> headerParams = new HashMap<String, String>();

        // The locale code is fixed and does not follow the device locale.
        headerParams.put("localeCode", "ko_kr");

        if (!TextUtils.isEmpty(checkSum)) {
            headerParams.put("checksum", checkSum);
        }

        CrashLog.debug("Crash Report SDK Version : " + getVersion());

        return headerParams;
    }

    private HashMap<String, String> buildGameCodeParams(final String gameCode) {
        final HashMap<String, String> bodyParams = new HashMap<String, String>();

        bodyParams.put("GameCode", gameCode);

        return bodyParams;
    }

    private HashMap<String, String> parseConstants(Context context, String gameCode, String constantJson) {
        // Each early exit returns an empty map, which the callback treats as an initialization
        // failure.
        if (TextUtils.isEmpty(constantJson)) {
            return new HashMap<>();
        }

        JSONObject responseObj;
        try {
            responseObj = new JSONObject(constantJson);
        } catch (JSONException e) {
            return new HashMap<>();
        }

        JSONObject resultData = responseObj.optJSONObject("resultData");

        if (null == resultData) {
            return new HashMap<>();
        }

        // errorCode is read from the top-level response object
        int errCode = responseObj.optInt("errorCode", 1);

        HashMap<String, String> constants = new HashMap<>();

        // A missing errorCode defaults to 1, which returns an empty map below even when resultData
        // is present. A 10002 reply loads the saved constants through the context field, and the
        // checksum and geo values from this response are still added afterwards.
        if (10002 == errCode) {
            // equal 'return saved constants data'
            constants = ConsoleSettings.loadConstants(this.context, gameCode);
            CrashLog.info("LumoraS constants is equals. return saved data.");
        } else if (1 == errCode) {
            CrashLog.info("LumoraS constants server error. return saved data.");
            // Returns before checksum and geo values are added, so the callback sees an empty map
            // and fails initialization.
            return new HashMap<>();
        } else {
            // Any other errorCode is read as fresh constants: only the keys listed below are
            // copied, and keys with empty values are left out.
            JSONObject jsonObj = resultData.optJSONObject("constants");

            if (null == jsonObj) {
                return new HashMap<>();
            }

            // A constant not listed in these blocks is dropped, so a new server key needs its own
            // block here to reach core.
            String key;
            key = "use_anr_limit";
            String useAnrLimit = jsonObj.optString(key);
            if (!TextUtils.isEmpty(useAnrLimit)) {
                constants.put(key, useAnrLimit);
            }

            key = "crash_url";
            String crashUrl = jsonObj.optString(key);
            if (!TextUtils.isEmpty(crashUrl)) {
                constants.put(key, crashUrl);
            }

            key = "agreement_api";
            String agreementApi = jsonObj.optString(key);
            if (!TextUtils.isEmpty(agreementApi)) {
                constants.put(key, agreementApi);
            }

            key = "logcat_line";
            String logcat_line = jsonObj.optString(key);
            if (!TextUtils.isEmpty(logcat_line)) {
                constants.put(key, logcat_line);
            }

            key = "agreement_more_info";
            String agreementMoreInfo = jsonObj.optString(key);
            if (!TextUtils.isEmpty(agreementMoreInfo)) {
                constants.put(key, agreementMoreInfo);
            }

            key = "agreement_url";
            String agreementUrl = jsonObj.optString(key);
            if (!TextUtils.isEmpty(agreementUrl)) {
                constants.put(key, agreementUrl);
            }

            key = "metainfo_url";
            String metainfo_url = jsonObj.optString(key);
            if (!TextUtils.isEmpty(metainfo_url)) {
                constants.put(key, metainfo_url);
            }

            key = "memory_logging";
            String memory_logging = jsonObj.optString(key);
            if (!TextUtils.isEmpty(memory_logging)) {
                constants.put(key, memory_logging);
            }

            key = "exception_url";
            String exception_url = jsonObj.optString(key);
            if (!TextUtils.isEmpty(exception_url)) {
                constants.put(key, exception_url);
            }

            key = "console_file";
            String console_file = jsonObj.optString(key);
            if (!TextUtils.isEmpty(console_file)) {
                constants.put(key, console_file);
            }

            key = "send_info_url";
            String send_info_url = jsonObj.optString(key);
            if (!TextUtils.isEmpty(send_info_url)) {
                constants.put(key, send_info_url);
            }

            key = "ping_url";
            String ping_url = jsonObj.optString(key);
            if (!TextUtils.isEmpty(ping_url)) {
                constants.put(key, ping_url);
            }

            key = "use_anr";
            String use_anr = jsonObj.optString(key);
            if (!TextUtils.isEmpty(use_anr)) {
                constants.put(key, use_anr);
            }

            key = "custom_url";
            String custom_url = jsonObj.optString(key);
            if (!TextUtils.isEmpty(custom_url)) {
                constants.put(key, custom_url);
            }

            key = "httpstat_url";
            String httpstat_url = jsonObj.optString(key);
            if (!TextUtils.isEmpty(httpstat_url)) {
                constants.put(key, httpstat_url);
            }

            key = "metainfo_key";
            String metainfo_key = jsonObj.optString(key);
            if (!TextUtils.isEmpty(metainfo_key)) {
                constants.put(key, metainfo_key);
            }

            key = "heartbeat_url";
            String heartbeat_url = jsonObj.optString(key);
            if (!TextUtils.isEmpty(heartbeat_url)) {
                constants.put(key, heartbeat_url);
            }

            key = "platform_url";
            String platform_url = jsonObj.optString(key);
            if (!TextUtils.isEmpty(platform_url)) {
                constants.put(key, platform_url);
            }

            key = "console_udp";
            String console_udp = jsonObj.optString(key);
            if (!TextUtils.isEmpty(console_udp)) {
                constants.put(key, console_udp);
            }

            key = "logcat_logging";
            String logcat_logging = jsonObj.optString(key);
            if (!TextUtils.isEmpty(logcat_logging)) {
                constants.put(key, logcat_logging);
            }

            key = "agreement_popup";
            String agreement_popup = jsonObj.optString(key);
            if (!TextUtils.isEmpty(agreement_popup)) {
                constants.put(key, agreement_popup);
            }

            key = "minimal_info_send_use";
            String minimal_info_send_use = jsonObj.optString(key);
            if (!TextUtils.isEmpty(minimal_info_send_use)) {
                constants.put(key, minimal_info_send_use);
            }

            key = "anr_url";
            String anr_url = jsonObj.optString(key);
            if (!TextUtils.isEmpty(anr_url)) {
                constants.put(key, anr_url);
            }

            key = "latency_url";
            String latency_url = jsonObj.optString(key);
            if (!TextUtils.isEmpty(latency_url)) {
                constants.put(key, latency_url);
            }

            key = "appload_url";
            String appload_url = jsonObj.optString(key);
            if (!TextUtils.isEmpty(appload_url)) {
                constants.put(key, appload_url);
            }

            // The callback runs setupModules only when this value is "1".
            key = "API";
            String api = jsonObj.optString(key);
            if (!TextUtils.isEmpty(api)) {
                constants.put(key, api);
            }

            key = "breadcrumb_limit";
            String breadcrumbLimit = jsonObj.optString(key);
            if (!TextUtils.isEmpty(breadcrumbLimit)) {
                constants.put(key, breadcrumbLimit);
            }

            // setupModules starts NetworkLogger unless this value is "-1", and a missing key also
            // defaults to "-1".
            key = "networklog_count";
            String networklog_count = jsonObj.optString(key);
            if (!TextUtils.isEmpty(networklog_count)) {
                constants.put(key, networklog_count);
            }

            key = "minimal_report_url";
            String minimal_report_url = jsonObj.optString(key);
            if (!TextUtils.isEmpty(minimal_report_url)) {
                constants.put(key, minimal_report_url);
            }

            // Only the copied constants are saved; checksum, geolocation, clientIp and isoCity are
            // added after this and are not part of the saved JSON.
            JSONObject constantsSave = new JSONObject();

            for (String consts : constants.keySet()) {
                try {
                    constantsSave.put(consts, constants.get(consts));
                } catch (JSONException e) {
                    // nop
                }
            }

            ConsoleSettings.saveConstants(context, gameCode, constantsSave.toString());
        } //~ else 10002

        // set other variables
        String checksum = resultData.optString("checksum");
        if (!TextUtils.isEmpty(checksum)) {
            constants.put("checksum", checksum);
        }

        // Without a geolocation in resultData, the default locale's country code is used, for
        // example "KR" for a Korean locale; an empty country is not stored.
        String geolocation = resultData.optString("geolocation", Locale.getDefault().getCountry());
        if (!TextUtils.isEmpty(geolocation)) {
            constants.put("geolocation", geolocation);
        }

        // A null default keeps a missing clientIp out of the map instead of storing an empty
        // string.
        String clientIp = resultData.optString("clientIp", null);
        if (!TextUtils.isEmpty(clientIp)) {
            constants.put("clientIp", clientIp);
        }

        String isoCity = parseIsoCity(context, resultData);
        if (!TextUtils.isEmpty(isoCity)) {
            constants.put("isoCity", isoCity);
        }

        return constants;
    }

    /**
     * Returns the geoIp object's isoCity, or "" when the context, the object or geoIp is missing;
     * the context is only null-checked.
     */
    private static String parseIsoCity(Context context, JSONObject jsonObj) {
        String isoCity = "";

        if (null == context || null == jsonObj) {
            return isoCity;
        }

        JSONObject geoIpObj = jsonObj.optJSONObject("geoIp");
        if (null == geoIpObj) {
            return isoCity;
        }

        isoCity = geoIpObj.optString("isoCity");

        return isoCity;
    }

    /**
     * 파라미터를 이용하여 모듈들을 초기화합니다.
     * @param context 컨텍스트
     * @param gameCode 게임코드 문자열
     * @param constants 상수 데이터 map
     * @param config 컨피그 데이터
     * @return >> 설정 성공: true, 설정 실패: false
     */
    private boolean setupModules(Context context, String gameCode, HashMap<String, String> constants, CrashReportConfig config) {
        // Set core module
        try {
            // A null config comes from init(Context, String) and is built from the deprecated
            // fields; a user id and nickname set before setup are passed in both cases.
            if (null == config) {
                // For backward compatibility
                core = new ConsoleSettings(context, gameCode, constants, new CrashReportConfig(ndkSupportEnabled, unityVersion, unityScriptingBackend, false, unityOption), userId, userNickname);
            } else {
                core = new ConsoleSettings(context, gameCode, constants, config, userId, userNickname);
            }

            // Core is the only module whose failure aborts setup. Each later module has its own
            // try block, so a failure there is logged, its field may stay null, and the remaining
            // modules still receive that null dependency.
            core.initialize();
        } catch (Exception e) {
            CrashLog.warn(e.getMessage());
            return false;
        }

        // Set NDK support module
        try {
            ndkSupport = new CrashReportNDKSupport(context, core);
            ndkSupport.initialize();
        } catch (Exception e) {
            CrashLog.warn(e.getMessage());
        }

        // Set Application LifeCycle watcher module
        try {
            // The lifecycle monitor, like the memory monitor below, is only created on API level
            // 14 or higher; below that its field stays null.
            if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
                lifecycleMonitor = new AppLifecycleMonitor(context, core);
                lifecycleMonitor.start();
            }
        } catch (Exception e) {
            CrashLog.warn(e.getMessage());
        }

        // Set BreadcrumbRecorder
        final int breadcrumbLimit = core.getBreadcrumbLimit();

        try {
            breadcrumbRecorder = new BreadcrumbComponent(
                    context, ndkSupport, breadcrumbLimit);
            breadcrumbRecorder.initialize();
        } catch (Exception e) {
            CrashLog.warn(e.getMessage());
        }

        // Set NetworkReporter
        try {
            // Receives ndkSupport and breadcrumbRecorder as built above, which are null if their
            // setup failed.
            networkReporter = new NetworkReporter(context, core, ndkSupport,
                    breadcrumbRecorder);
            networkReporter.start();

            // A start() call that arrived before initialization is replayed once, here, or in the
            // init callback when it comes after this check. This happens after the network
            // reporter has started, because the session start is queued on it.
            if (pendingStart.compareAndSet(true, false)) {
                sendSessionStart();
            }
        } catch (Exception e) {
            CrashLog.warn(e.getMessage());
        }

        // Set NetworkLogger
        try {
            networkLogger = new NetworkLogger(context, core, networkReporter);

            // The logger is always constructed, but a missing networklog_count defaults to "-1"
            // and leaves it unstarted.
            if (!"-1".equals(core.getConstant("networklog_count", "-1"))) {
                networkLogger.start();
            }
        } catch (Exception e) {
            CrashLog.warn(e.getMessage());
        }

        // Set Memory monitor
        try {
            if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
                memoryMonitor = new MemoryMonitor(context, core,
                        breadcrumbRecorder, networkReporter);
                memoryMonitor.start();
            }
        } catch (Exception e) {
            CrashLog.warn(e.getMessage());
        }

        // Set NativeDumpManager
        try {
            dumpManager = new NativeDumpManager(context, core);
            dumpManager.start();
        } catch (Exception e) {
            CrashLog.warn(e.getMessage());
        }

        // Set exception reporter
        try {
            exceptionReporter = new ExceptionReporter(context, core,
                    ndkSupport, breadcrumbRecorder, networkReporter, dumpManager);

            // When both listeners were stored before setup, only the context listener is
            // installed.
            if (null != crashWithContextListener) {
                exceptionReporter.setOnCrashWithContextListener(crashWithContextListener);
            } else if (null != crashListener) {
                exceptionReporter.setOnCrashListener(crashListener);
            }

            exceptionReporter.start();
        } catch (Exception e) {
            CrashLog.warn(e.getMessage());
        }

        // Set ANR watcher
        try {
            // ANR watching runs only when use_anr is "y". use_anr_limit defaults to 1, and a
            // non-numeric value throws NumberFormatException, which the catch turns into a warning
            // with no watcher.
            if ("y".equals(core.getConstant("use_anr", ""))) {
                int anrLimit = Integer.parseInt(core.getConstant("use_anr_limit", "1"));

                anrWatcher = new AnrWatcher(context, core,
                        breadcrumbRecorder, exceptionReporter, anrLimit);
                anrWatcher.start();
            }
        } catch (Exception e) {
            CrashLog.warn(e.getMessage());
        }

        // True even when non-core modules failed; those failures show only as warnings.
        return true;
    }

    /**
     * NDK Crash 발생 여부를 반환합니다.
     * @return >> NDK 크래시 발생: true,   NDK 크래시 발생하지 않음: false
     */
    public boolean didCrashOnLastLoad() {
        // False comes back both when no crash happened and when the SDK isn't initialized; only
        // the error log tells them apart.
        if (isInitialized() && NullCheckUtil.isNotNull(core)) {
            return core.didCrashOnLastLoad();
        }

        CrashLog.log(Log.ERROR, "didCrashOnLastLoad has failed. CrashReport SDK is not initialized.");

        return false;
    }

    /**
     * Listeners set before setup wait here until setupModules installs them; once initialized, the
     * setters go straight to exceptionReporter and these fields are not updated.
     */
    private static CrashReporter.OnCrashListener crashListener;
    private static CrashReporter.OnCrashWithContextListener crashWithContextListener;

    /**
     * Crash Report SDK 에서 치명적 crash를 콜백으로 전달해줍니다.
     * @param listener Crash 리스너
     */
    public void setOnCrashListener(CrashReporter.OnCrashListener listener) {
        // A null listener is ignored, so an installed listener can't be removed through this
        // method.
        if (null != listener) {
            if (isInitialized() && NullCheckUtil.isNotNull(exceptionReporter)) {
                exceptionReporter.setOnCrashListener(listener);
            } else {
                crashListener = listener;
            }
        }
    }

    public void setOnCrashWithContextListener(CrashReporter.OnCrashWithContextListener listener) {
        if (null != listener) {
            if (isInitialized() && NullCheckUtil.isNotNull(exceptionReporter)) {
                exceptionReporter.setOnCrashWithContextListener(listener);
            } else {
                crashWithContextListener = listener;
            }
        }
    }

    /**
     * 예외를 외부에서 핸들링 한 후 현재 발생한 Throwable를 Crash Report SDK 에 전달해줍니다.
     * @param throwable 예외 데이터 Throwable 객체
     */
    public synchronized void logHandledException(Throwable throwable) {
        // Synchronized on the singleton, so this method and logHandledExceptionWithType run one at
        // a time.
        if (null != throwable) {
            if (isInitialized() && NullCheckUtil.isNotNull(exceptionReporter)) {
                exceptionReporter.reportException(throwable, ErrorType.JAVA_CHECKED);
            } else {
                CrashLog.log(Log.ERROR, "logHandledException has failed. CrashReport SDK is not initialized");
            }
        }
    }

    /**
     * 예외를 commit log에 기록합니다.
     * @param throwable 예외 Throwable 객체
     * @param errorType 에러 타입
     */
    public synchronized void logHandledExceptionWithType(Throwable throwable, ErrorType errorType) {
        // Returns only when both are null; a null throwable with a type, or the reverse, is passed
        // on. Before initialization the call is dropped without the error log that
        // logHandledException writes.
        if (null == throwable && null == errorType) {
            return;
        }

        if (isInitialized() && NullCheckUtil.isNotNull(exceptionReporter)) {
            exceptionReporter.reportException(throwable, errorType);
        }
    }

    /**
     * 발생한 내부 로그 정보를 Crash Report SDK 에 전달해줍니다.
     * @param message 전송할 데이터 message
     */
    public void leaveBreadcrumb(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        if (isInitialized() && NullCheckUtil.isNotNull(breadcrumbRecorder)) {
            breadcrumbRecorder.leaveBreadcrumb(message, BreadcrumbComponent.BreadcrumbType.BREADCRUMB_USER_DEFINED, null);
        } else {
            CrashLog.log(Log.ERROR, "leaveBreadcrumb has failed. CrashReport SDK is not initialized");
        }
    }

    /**
     * 네트워크 요청 정보를 Crash Report SDK 에 전달해줍니다.
     * @param method HTTP 메소드
     * @param url HTTP 연결의 URL
     * @param responsecode HTTP 응답 코드
     * @param startedAt 요청 시작시간
     * @param finishedAt 요청 종료시간
     * @param responseSize 응답 데이터 크기
     * @param throwable 예외 Throwable 객체
     */
    public void logNetworkRequest(String method, URL url, int responsecode, long startedAt, long finishedAt, int responseSize, Exception throwable) {
        // Requests without a method or URL are dropped silently, before the initialization check.
        if (TextUtils.isEmpty(method) || null == url) {
            return;
        }

        if (isInitialized() && NullCheckUtil.isNotNull(networkReporter)) {
            networkReporter.logNetworkRequest(method, url, responsecode, startedAt, finishedAt, responseSize, throwable);
        } else {
            CrashLog.log(Log.ERROR, "logNetworkRequest has failed. CrashReport SDK is not initialized");
        }
    }

    /**
     * 개별 commit log 를 기록합니다.
     * @param title 로그의 타이틀 문자열
     * @param reason 로그의 데이터 문자열
     */
    public void reportCustomLog(String title, String reason) {
        if (TextUtils.isEmpty(title)) {
            return;
        }

        if (isInitialized() && NullCheckUtil.isNotNull(exceptionReporter)) {
            // A null reason becomes ""; custom logs pass null class and server and version -1.
            if (TextUtils.isEmpty(reason)) {
                reason = "";
            }

            exceptionReporter.reportLog(title, reason, ErrorType.CUSTOM, null, null, -1);
        } else {
            CrashLog.log(Log.ERROR, "reportCustomLog has failed. CrashReport SDK is not initialized");
        }
    }

    /**
     * Platform 내부 버전 별 commit log 를 기록합니다.
     * @param serverIP 서버 플랫폼의 IP
     * @param className 게임 패키지+클래스 명
     * @param version 내부 버전의 정수형 값
     * @param message 전송할 메시지
     */
    public void reportPlatformLog(
            String serverIP, String className, int version, String message) {

        // serverIP is the only required argument and also forms the start of the title.
        if (TextUtils.isEmpty(serverIP)) {
            return;
        }

        if (isInitialized() && NullCheckUtil.isNotNull(exceptionReporter)) {
            if (TextUtils.isEmpty(message)) {
                message = "";
            }

            if (TextUtils.isEmpty(className)) {
                className = "";
            }

            // The title joins the three values with " / ": serverIP "s1", an empty className and
            // version 3 give "s1 /  / 3".
            exceptionReporter.reportLog(
                    serverIP + " / " + className + " / " + version, message,
                    ErrorType.PLATFORM, className, serverIP, version);
        } else {
            CrashLog.log(Log.ERROR, "reportPlatformLog has failed. CrashReport SDK is not initialized");
        }
    }

    /**
     * 네이티브 덤프 관리자에 이벤트 리스너를 설정합니다.
     * @param listener 이벤트 리스너
     */
    public void setOnGetListener(CrashReporter.OnGetListener listener) {
        // Before initialization the listener is dropped rather than stored, unlike the crash
        // listeners, so this is called after init completes.
        if (isInitialized() && NullCheckUtil.isNotNull(dumpManager)) {
            dumpManager.setOnGetListener(listener);
        }
    }

    /**
     * 네이티브 덤프 기능의 사용 여부를 설정합니다.
     * @param enable 사용 여부
     */
    public void setDumpEnabled(boolean enable) {
        // As with setOnGetListener, the setting is dropped before initialization instead of being
        // kept for later.
        if (isInitialized() && NullCheckUtil.isNotNull(dumpManager)) {
            dumpManager.setDumpEnabled(enable);
        }
    }

    private static class InstanceHolder {

        static final CrashReportSdk INSTANCE = new CrashReportSdk();

    }

    /**
     * Crash Report SDK version
     * @return Crash Report SDK 버전
     */
    public String getVersion() {
        // Only logged by buildHeaderParams here; the constants URL carries its own version label.
        return "v1.5.0p1";
    }

    /**
     * Crash Report SDK를 Initialize 합니다.
     * @param context 컨텍스트
     * @param gameCode 게임코드
     */
    public void init(Context context, String gameCode) {
        // initWithConfig repeats this check; this path always passes a null config, so
        // setupModules builds one from the deprecated fields.
        if (TextUtils.isEmpty(gameCode) || null == context) {
            CrashLog.log(Log.ERROR, "CrashReport SDK initialize Failed, Required parameters are invalid");
            return;
        }

        initWithConfig(context, gameCode, null);
    }

    /**
     * Crash Report SDK의 Unity Scripting Backend Option을 설정합니다.
     * CrashReportConfig 메소드 참조
     * @param scripting mono|il2cpp
     */
    @Deprecated
    public void setUnityScriptingBackend(String scripting) {
        if (!initialized.get() && !initializing.get()) {
            unityScriptingBackend = scripting;
        } else {
            CrashLog.warn("CrashReportSDK is already initialized or initializing. Please set config value before initialize.");
        }
    }

    /**
     * CrashReport SDK의 NDK Support Option을 설정합니다.
     * CrashReportConfig 메소드 참조
     * @param support boolean
     */
    @Deprecated
    public void setNdkSupport(boolean support) {
        if (!initialized.get() && !initializing.get()) {
            ndkSupportEnabled = support;
        } else {
            CrashLog.warn("CrashReportSDK is already initialized or initializing. Please set config value before initialize.");
        }
    }

    /**
     * CrashReport SDK의 GMC 통신에 의해 설정된 NDK Support Option을 리턴합니다.
     * CrashReport SDK 초기화 실패 시 사용자 설정 옵션을 리턴합니다.
     * CrashReportConfig 메소드 참조
     * @return boolean
     */
    @Deprecated
    public boolean getNdkSupport2() {
        // Once core exists, the value comes from core's applied config rather than the field set
        // by setNdkSupport.
        if (NullCheckUtil.isNotNull(core)) {
            CrashReportConfig config = core.getAppliedConfig();
            return config.getNdkSupport();
        } else {
            return ndkSupportEnabled;
        }
    }

    /**
     * CrashReport SDK의 GMC 통신에 의해 설정된 Unity Scripting Backend Option을 리턴합니다.
     * CrashReport SDK 초기화 실패 시 사용자 설정 옵션을 리턴합니다.
     * CrashReportConfig 메소드 참조
     * @return mono|il2cpp
     */
    @Deprecated
    public String getUnityScriptingBackend2() {
        if (NullCheckUtil.isNotNull(core)) {
            CrashReportConfig config = core.getAppliedConfig();
            return config.getUnityScriptingBackend();
        } else {
            return unityScriptingBackend;
        }
    }

    /**
     * Queues an init task on the network reporter carrying the meta info JSON, the elapsed time
     * from SystemInfo and the NDK support state; it uses core, networkReporter and ndkSupport as
     * setupModules built them, and queues nothing when there is no meta info.
     */
    void sendSessionStart() {
        final String metaInfoJson = buildMetaInfoJson();

        if (!TextUtils.isEmpty(metaInfoJson)) {
            networkReporter.addTask(new ReportTasks.InitTask(core, metaInfoJson,
                    SystemInfo.getElapsedMillis(), ndkSupport.getState()));
        }
    }

    /**
     * CrashReport SDK를 Initialize 합니다.
     * CrashReportConfig 메소드 참조
     * @param context 컨텍스트
     * @param gameCode 게임코드
     * @param config CrashReportConfig 데이터
     */
    public void initWithConfig(final Context context, String gameCode, final CrashReportConfig config) {
        if (TextUtils.isEmpty(gameCode) || null == context) {
            CrashLog.log(Log.ERROR, "CrashReport SDK initialize Failed, Required parameters are invalid");
            return;
        }

        // A 25-character game code keeps its first 20 characters, and the shortened code is used
        // for the request and for the saved checksum and constants.
        if (gameCode.length() > 20) {
            gameCode = gameCode.substring(0, 20);
        }

        // compareAndSet lets one caller through and the others get an info log; the initialized
        // check comes after the flag is claimed.
        if (!initializing.compareAndSet(false, true)) {
            CrashLog.info("CrashReport SDK is initializing! Try it later.");
            return;
        }

        if (initialized.get()) {
            CrashLog.info("CrashReport SDK is already initialized!");
            return;
        }

        if (null != config) {
            CrashLog.log(Log.INFO, "CrashReport init gameCode : " + gameCode + " / config : " + config.toString());
        } else {
            CrashLog.log(Log.INFO, "CrashReport init gameCode : " + gameCode + " / config is null");
        }

        // Stored before the request because buildHeaderParams and parseConstants read this field.
        this.context = context;
        requestConstants(context, gameCode, config);
    }

    /**
     * 게임사에서 서버 전송용 Metadata로 사용할 key, value 쌍을 제출합니다.
     * @param key 사용자 정의 키
     * @param val 사용자 정의 값
     */
    public void addMetaInfo(String key, String val) {
        // Meta info is frozen once start() has run, since the session start is built from it;
        // later calls are dropped without a log.
        if (started.get()) {
            return;
        }

        // Pairs with a null or empty key or value are ignored.
        if ((!TextUtils.isEmpty(key)) && (!TextUtils.isEmpty(val))) {
            metaInfoValues.put(key, val);
        }

    }

    String buildMetaInfoJson() {
        // For example, metainfo_key "level,server" with values {level:"3", extra:"x"} gives
        // {"level":"3"}; keys outside the server list are never sent. The list is split on commas
        // with no trimming, so " server" would not match "server".
        String[] metaInfoKeys = core.getConstant("metainfo_key", "").split(",");
        JSONObject metaInfoJson = new JSONObject();

        for (String key : metaInfoKeys) {
            String value = metaInfoValues.get(key);

            if (!TextUtils.isEmpty(value)) {
                try {
                    metaInfoJson.put(key, value);
                } catch (JSONException e) {
                    // nop
                }
            }
        }

        // An empty object becomes "", and sendSessionStart then queues no task.
        if (metaInfoJson.length() > 0) {
            return metaInfoJson.toString();
        }

        return "";
    }

    /**
     * 사용자 닉네임을 설정합니다.
     * @param nickname 닉네임 문자열
     */
    public void setUserNickname(String nickname) {
        // Null or empty nicknames are ignored, so a nickname can't be cleared here.
        if (TextUtils.isEmpty(nickname)) {
            return;
        }

        // For example, a 70-character nickname keeps its first 50 characters.
        if (nickname.length() > 50) {
            nickname = nickname.substring(0, 50);
        }

        // As with setUserId, the network reporter gets the nickname read back from core; before
        // setup it is held and passed to ConsoleSettings in setupModules.
        if (NullCheckUtil.isNotNull(core)) {
            core.setUserNickname(nickname);

            if (NullCheckUtil.isNotNull(networkReporter)) {
                networkReporter.setUserNickname(core.getUserNickname());
            }
        } else {
            userNickname = nickname;
        }
    }

}
