/*
 * Carries a failed response's raw body and HTTP status, with the body's error message as the
 * exception message.
 */
package com.pelmezo.android.fullcloud.network;

public final class ApiException extends Exception
{
    public final String body;
    public final int statusCode;

    public ApiException( String body, int statusCode, String errorMessage )
    {
        super( errorMessage );
        this.statusCode = statusCode;
        this.body = body;
    }
}
