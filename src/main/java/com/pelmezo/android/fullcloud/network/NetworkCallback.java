/*
 * Receives one request's outcome: either a parsed result or an exception.
 */
package com.pelmezo.android.fullcloud.network;

public interface NetworkCallback<T> 
{
    void onSuccess(T result);
    void onError(final Exception ex);
}
