package net.zalvovan.crash.impl;

/**
 * The outcome of a request to the constants (GMC2) server.
 */
class GmcResponse {
    private final int httpCode;
    private final String message;

    GmcResponse(int httpCode, String message) {
        this.httpCode = httpCode;
        this.message = message;
    }

    boolean isSuccess() {
        // Only 2xx counts; redirects and the -1 of a failed connection don't.
        return httpCode >= 200 && httpCode < 300;
    }

    @Override
    public String toString() {
        return "[httpCode : " + httpCode + ", message : " + message + "]";
    }
}
