/*
 * Pulls status codes and error bodies out of failures: Retrofit's HttpException for status and
 * JSON body, and ApiRequest's ApiException for status.
 */
package com.pelmezo.android.fullcloud.network;

import android.text.TextUtils;

import okhttp3.ResponseBody;
import retrofit2.adapter.rxjava.HttpException;

import com.google.gson.JsonSyntaxException;
import com.pelmezo.android.fullcloud.library.Util;

import java.io.IOException;

public final class ErrorUtils {
  /**
   * Returns -1 when the error is not an HttpException, so the result cannot be mistaken for an HTTP
   * status.
   */
  public static int getHttpStatusCode(Throwable error) {
    if(error instanceof HttpException) {
      return ((HttpException) error).code();
    }
    return -1;
  }

  public static Object parseErrorBody(Throwable error, Class<?> type) {
    if(error instanceof HttpException) {
      ResponseBody errorBody = ((HttpException) error).response().errorBody();
      // Compares the whole content type string, so only exactly "application/json" is parsed; with
      // a charset suffix, as in "application/json; charset=utf-8", the result is null.
      if(TextUtils.equals(String.valueOf(errorBody.contentType()), "application/json")) {
        try {
          return Util.stringToObject(errorBody.string(), type);
        } catch(IOException|JsonSyntaxException ex) {
          ex.printStackTrace();
          return null;
        }
      }
    }
    return null;
  }

  /**
   * Returns -1 for anything but an ApiException, the same sentinel getHttpStatusCode uses.
   */
  public static int getApiStatusCode(Exception exception) {
    if(exception instanceof ApiException) {
      return ((ApiException) exception).statusCode;
    }
    return -1;
  }
}
