/*
 * Watches the main thread from a daemon background thread: it posts a no-op task to the main
 * looper and polls for up to 5 s to see whether that task ran. When the task did not run, the main
 * thread's current stack becomes the trace of a Throwable. That Throwable is left as a breadcrumb
 * and reported as an ANR through ExceptionReporter. The watcher then waits, with no time limit,
 * for the same task to run before it starts the next check.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reports an ANR to "anr_url" when the main thread does not answer within 5 s, at most anrLimit
 * times a run; one report for each time the main thread hangs. A new check is posted as soon as
 * the last one was answered.
 */
class AnrWatcher extends CrashComponent implements Runnable {
    private static final long TIMEOUT_MILLIS = 5000;
    private static final long RECHECK_MILLIS = 100;

    private final BreadcrumbComponent breadcrumbRecorder;
    private final ExceptionReporter exceptionReporter;
    private final int anrLimit;

    AnrWatcher(Context context, ConsoleSettings settings, BreadcrumbComponent breadcrumbRecorder, ExceptionReporter exceptionReporter, int anrLimit) {
        this.context = context;
        this.breadcrumbRecorder = breadcrumbRecorder;
        this.exceptionReporter = exceptionReporter;
        this.anrLimit = anrLimit;
    }

    void start() {
        Thread thread = new Thread(this, "CrashReport-ANR");
        thread.setDaemon(true);
        // Set before the thread starts so isAvailable() is already true when start() returns;
        // run() clears it once the loop ends, after anrLimit reports or on interrupt.
        enabled.set(true);
        thread.start();
    }

    @Override
    public void run() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        int reported = 0;
        try {
            while (reported < anrLimit) {
                final AtomicBoolean answered = new AtomicBoolean(false);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        answered.set(true);
                    }
                });
                // Polls instead of blocking: 50 sleeps of 100 ms make up the 5 s timeout. The loop
                // leaves as soon as the posted task has run, so an answered check ends within
                // about 100 ms of the answer.
                for (long waited = 0; waited < TIMEOUT_MILLIS && !answered.get(); waited += RECHECK_MILLIS) {
                    Thread.sleep(RECHECK_MILLIS);
                }
                if (answered.get()) {
                    continue;
                }

                Thread mainThread = Looper.getMainLooper().getThread();
                Throwable anr = new Throwable("Application Not Responding: the main thread did not answer within 5 s");
                anr.setStackTrace(mainThread.getStackTrace());
                // The breadcrumb names only the top frame of the main thread's stack; the full
                // trace goes with the report.
                breadcrumbRecorder.leaveBreadcrumb("ANR : main thread blocked in " + anr.getStackTrace()[0],
                        BreadcrumbComponent.BreadcrumbType.BREADCRUMB_SYSTEM_EVENT, null);
                exceptionReporter.reportException(anr, ErrorType.ANR);
                reported++;
                // Waits for this hang to end before posting the next check, so one long hang gives
                // one report instead of one every 5 s.
                while (!answered.get()) {
                    Thread.sleep(RECHECK_MILLIS);
                }
            }
        } catch (InterruptedException e) {
            CrashLog.info("ANR watcher stopped.");
        }
        enabled.set(false);
    }
}
