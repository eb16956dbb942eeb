/*
 * Registers on the application context for memory callbacks. Each low-memory or trim event becomes
 * a breadcrumb with the device, Java heap and native heap figures in megabytes, so later reports
 * show the memory state before them.
 */
package net.zalvovan.crash.impl;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

/**
 * Leaves a system event breadcrumb with the memory figures on each low-memory or trim-memory
 * callback.
 */
class MemoryMonitor extends CrashComponent implements ComponentCallbacks2 {
    private final BreadcrumbComponent breadcrumbRecorder;

    MemoryMonitor(Context context, ConsoleSettings settings, BreadcrumbComponent breadcrumbRecorder, NetworkReporter networkReporter) {
        this.context = context;
        this.breadcrumbRecorder = breadcrumbRecorder;
    }

    void start() {
        // Uses the application context so the registration is not tied to one activity; enabled is
        // set only once registration has returned.
        context.getApplicationContext().registerComponentCallbacks(this);
        enabled.set(true);
    }

    @Override
    public void onTrimMemory(int level) {
        // level is the raw ComponentCallbacks2 constant, so TRIM_MEMORY_COMPLETE gives
        // "onTrimMemory(80)".
        leaveMemoryBreadcrumb("onTrimMemory(" + level + ")");
    }

    @Override
    public void onLowMemory() {
        leaveMemoryBreadcrumb("onLowMemory");
    }

    /**
     * Configuration changes carry no memory data and leave no breadcrumb.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    private void leaveMemoryBreadcrumb(String event) {
        long nativeHeapSizeMb = SystemInfo.getNativeHeapSizeMb();
        long nativeHeapAllocatedMb = SystemInfo.getNativeHeapAllocatedMb();
        breadcrumbRecorder.leaveBreadcrumb(event + " : memory available " + SystemInfo.getAvailableMemoryMb(context) + "MB / total "
                + SystemInfo.getTotalMemoryMb(context) + "MB, java heap free " + SystemInfo.getJavaHeapFreeMb() + "MB / max "
                + SystemInfo.getJavaHeapMaxMb() + "MB, native heap " + nativeHeapAllocatedMb + "MB / " + nativeHeapSizeMb + "MB, free "
                + SystemInfo.getNativeHeapFreeMb() + "MB", BreadcrumbComponent.BreadcrumbType.BREADCRUMB_SYSTEM_EVENT, null);
    }
}
