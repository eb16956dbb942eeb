/*
 * Records whether native crash handling is on. With the config's NDK flag, it installs the native
 * handler with the dump and breadcrumb folders. It then passes the outcome to ConsoleSettings so
 * the applied config shows it.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

import java.io.File;

/**
 * Installs the native crash handler when the config asks for NDK support.
 */
class CrashReportNDKSupport extends CrashComponent {
    static final int STATE_DISABLED = 0;
    static final int STATE_ENABLED = 1;
    static final int STATE_FAILED = -1;

    private final ConsoleSettings settings;
    private int state = STATE_DISABLED;

    CrashReportNDKSupport(Context context, ConsoleSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    void initialize() {
        if (settings.getConfig().getNdkSupport()) {
            File root = new File(context.getFilesDir(), "/nmscrash");
            boolean installed = NativeCrashHandler.install(new File(root, "dump_current").getAbsolutePath(), new File(root, "bc_current").getAbsolutePath());
            // Without the NDK flag the state stays STATE_DISABLED; with it, a failed install is
            // kept apart as STATE_FAILED, which NetworkReporter sends as ndkState.
            state = installed ? STATE_ENABLED : STATE_FAILED;
        }
        enabled.set(state == STATE_ENABLED);
        settings.setNdkApplied(isEnabled());
        CrashLog.info("NDK support state : " + state);
    }

    boolean isEnabled() {
        return isAvailable();
    }

    int getState() {
        return state;
    }
}
