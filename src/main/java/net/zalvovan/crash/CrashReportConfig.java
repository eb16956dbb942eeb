/*
 * Holds the crash SDK's options, fixed at construction and unchanged afterwards. The no-argument
 * form turns NDK support on, sets the mono backend, leaves the Unity version and option empty, and
 * leaves log capture off. toString lists all five values, while getters exist only for NDK support
 * and the scripting backend.
 */
package net.zalvovan.crash;

/**
 * Options of the crash report SDK, given to CrashReportSdk.initWithConfig.
 */
public class CrashReportConfig {
    private final boolean ndkSupport;
    private final String unityVersion;
    private final String unityScriptingBackend;
    private final boolean unityLogCapture;
    private final String unityOption;

    /**
     * NDK support on, Unity scripting backend "mono", nothing else set.
     */
    public CrashReportConfig() {
        this(true, "", "mono", false, "");
    }

    public CrashReportConfig(boolean ndkSupport, String unityVersion, String unityScriptingBackend, boolean unityLogCapture, String unityOption) {
        this.ndkSupport = ndkSupport;
        this.unityVersion = unityVersion;
        this.unityScriptingBackend = unityScriptingBackend;
        this.unityLogCapture = unityLogCapture;
        this.unityOption = unityOption;
    }

    public boolean getNdkSupport() {
        return ndkSupport;
    }

    public String getUnityScriptingBackend() {
        return unityScriptingBackend;
    }

    @Override
    public String toString() {
        return "{ndkSupport=" + ndkSupport + ", unityVersion=" + unityVersion + ", unityScriptingBackend=" + unityScriptingBackend
                + ", unityLogCapture=" + unityLogCapture + ", unityOption=" + unityOption + "}";
    }
}
