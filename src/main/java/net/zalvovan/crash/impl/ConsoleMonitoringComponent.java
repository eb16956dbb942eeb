package net.zalvovan.crash.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

class ConsoleMonitoringComponent extends CrashComponent implements Application.ActivityLifecycleCallbacks {

    private ConsoleSettings settings;
    ConsoleWatchDog.LogMode logMode;
    String target;
    private ConsoleWatchDog logThread;

    ConsoleMonitoringComponent(Context context, ConsoleSettings settings, ConsoleWatchDog.LogMode logMode, String target) {
        this.context = context;
        this.settings = settings;
        this.logMode = logMode;
        this.target = target;
    }

    /**
     * Ties the watchdog thread to Activity lifecycle events, and closes its file writer whenever
     * an activity pauses.
     */
    public void stop() {
        // A running thread is interrupted, which ends its logcat process, and the console file is
        // flushed and closed. In every case the reference is dropped and the component is marked
        // disabled.
        if (logThread != null && logThread.isAlive()) {
            logThread.interrupt();
        }
        if (logThread != null) {
            logThread.closeWriter();
        }
        logThread = null;

        enabled.set(false);
    }

    public void start() {
        try{
            // The current session id from CrashComponent becomes the watchdog's session, and target
            // is the REALTIME "host:port".
            logThread = new ConsoleWatchDog(context, settings, CrashComponent.getSessionId(), logMode, target);
            logThread.start();

            enabled.set(true);

            CrashLog.info(ConsoleMonitoringComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
        } catch (Exception e) {
            // Any failure while starting leaves the component stopped and disabled.
            stop();
            CrashLog.error("Exception occurred during ConsoleMonitoringComponent initializing. Exception Message : " + e.getMessage());
        }
    }

    void pauseMonitoring() {
        if (!isAvailable()) {
            return;
        }

        if (logThread != null) {
            // After the writer is closed, later lines are not written until an activity resumes.
            logThread.closeWriter();
        }
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (isAvailable()) {
        }
    }

    public void onActivityDestroyed(Activity activity) {
        if (isAvailable()) {
        }
    }

    public void onActivityPaused(Activity activity) {
        if (!isAvailable()) {
            return;
        }
        pauseMonitoring();
    }

    public void onActivityResumed(Activity activity) {
        if (isAvailable() && logThread != null) {
            logThread.reopenWriter();
        }
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        if (isAvailable()) {
        }
    }

    public void onActivityStarted(Activity activity) {
        if (isAvailable()) {
        }
    }

    public void onActivityStopped(Activity activity) {
        if (isAvailable()) {
        }
    }
}
