package net.zalvovan.crash.impl;

/**
 * The kinds of report, each with the code sent as the Crash-Type header.
 */
public enum ErrorType {
    JAVA_UNCHECKED("1"),
    JAVA_CHECKED("2"),
    NATIVE("3"),
    ANR("4"),
    CUSTOM("5"),
    PLATFORM("6");

    private final String code;

    ErrorType(String code) {
        this.code = code;
    }

    /**
     * A null type gives an empty code rather than failing.
     */
    static String getCode(ErrorType errorType) {
        return errorType == null ? "" : errorType.code;
    }
}
