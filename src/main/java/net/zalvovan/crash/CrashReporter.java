package net.zalvovan.crash;

import android.content.Context;

/**
 * The listeners a game registers with CrashReportSdk.
 */
public class CrashReporter {

    /** Told of an uncaught exception before the report is saved and sent. */
    public interface OnCrashListener {
        /**
         * Runs on the crashing thread, and only when no OnCrashWithContextListener is set.
         */
        void onCrash(Throwable throwable);
    }

    /** As OnCrashListener, with the application context. */
    public interface OnCrashWithContextListener {
        void onCrash(Context context, Throwable throwable);
    }

    /** Told of each dump a crashed earlier run left, once it has been taken and queued to be sent. */
    public interface OnGetListener {
        /**
         * dumpName is the dump's file name; names queued before a listener is set are told to it
         * once it is set.
         */
        void onGet(String dumpName);
    }
}
