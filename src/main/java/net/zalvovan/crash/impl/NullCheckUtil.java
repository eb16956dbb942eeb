/*
 * Answers whether an object reference is non-null, for null guards.
 */
package net.zalvovan.crash.impl;

class NullCheckUtil {
    static boolean isNotNull(Object object) {
        return object != null;
    }
}
