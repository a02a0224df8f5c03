/*
 * Holds the error type and message that ErrorParser reads from a failed response body.
 */
package com.pelmezo.android.fullcloud.network;

public final class ApiError {
    String errorType;
    String errorMessage;

    public ApiError(String errorType, String errorMessage) {
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }
}
