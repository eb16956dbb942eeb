package net.zalvovan.crash.impl;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

/**
 * Starts the console capture the constants ask for ("logcat_logging" = "y": to "console_udp"
 * when it names a host:port, else to the session's console file when "console_file" = "y") and
 * registers it for the activity lifecycle.
 */
class AppLifecycleMonitor extends CrashComponent {
    private final ConsoleSettings settings;

    AppLifecycleMonitor(Context context, ConsoleSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    void start() {
        if (!"y".equals(settings.getConstant("logcat_logging", ""))) {
            return;
        }
        String target = settings.getConstant("console_udp", "");
        ConsoleWatchDog.LogMode logMode;
        // A UDP target wins over the file: with both set, the console goes out in real time only.
        if (!TextUtils.isEmpty(target)) {
            logMode = ConsoleWatchDog.LogMode.REALTIME;
        } else if ("y".equals(settings.getConstant("console_file", ""))) {
            logMode = ConsoleWatchDog.LogMode.FILE;
        } else {
            // Capture asked for with neither target: nothing starts and enabled stays false.
            return;
        }
        ConsoleMonitoringComponent console = new ConsoleMonitoringComponent(context, settings, logMode, target);
        console.start();
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(console);
        enabled.set(true);
    }
}
