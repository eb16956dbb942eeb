package net.zalvovan.crash.impl;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the SDK's modules. sessionId is this run's start time in milliseconds, as text.
 */
abstract class CrashComponent {
    /**
     * Fixed when the class loads, so every component in the process shares one value; dumps are
     * named after it.
     */
    static final String sessionId = String.valueOf(System.currentTimeMillis());

    Context context;
    AtomicBoolean enabled = new AtomicBoolean(false);

    boolean isAvailable() {
        return enabled.get();
    }

    static String getSessionId() {
        return sessionId;
    }
}
