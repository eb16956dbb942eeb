package net.zalvovan.crash.impl;

/**
 * Stand-in for the SDK's native crash handler library (not part of this project). The real one
 * installs signal handlers that write a dump into dumpDir; this one installs nothing and reports
 * success.
 */
class NativeCrashHandler {

    static boolean install(String dumpDir, String breadcrumbDir) {
        return true;
    }
}
