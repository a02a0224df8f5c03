/*
 * Exception that carries an API failure's numeric code and raw response body alongside its
 * message, so a catcher can inspect both.
 */
package com.pelmezo.android.fullcloud.network;

public class ApiErrorException extends Exception {
    private final int code;
    private final String responseString;

    public ApiErrorException(String responseString, int code, String message) {
        super(message);

        this.code = code;
        this.responseString = responseString;
    }

    public int getCode() {
        return code;
    }

    public String getResponseString() {
        return responseString;
    }
}
