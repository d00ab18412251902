// Stand-in for Fast Android Networking, which no registry serves here.
package com.androidnetworking.error;

/** A failed request: errorCode is the HTTP status, or 0 when no answer came or it could not be read. */
public class ANError extends Exception {
    private final int errorCode;

    public ANError(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
