package com.pelmezo.android.fullcloud.network;

import android.text.TextUtils;

import c.ad;

import com.google.gson.JsonSyntaxException;
import com.pelmezo.android.fullcloud.library.Util;

import java.io.IOException;

public final class ErrorUtils {
  /**
   * Returns -1 when the error is not an e.a.a.e_2, so the result cannot be mistaken for an HTTP
   * status.
   */
  public static int getHttpStatusCode(Throwable error) {
    if(error instanceof e.a.a.e_2) {
      return ((e.a.a.e_2) error).a;
    }
    return -1;
  }

  /**
   * Parses only when the content type string is exactly application/json. A type with a charset
   * suffix yields null, and so does a parse failure.
   */
  public static Object parseErrorBody(Throwable error, Class<?> type) {
    if(error instanceof e.a.a.e_2) {
      ad errorBody = ((e.a.a.e_2) error).b.c;
      if(TextUtils.equals(errorBody.a().toString(), "application/json")) {
        try {
          return Util.stringToObject(errorBody.d(), type);
        } catch(IOException|JsonSyntaxException ex) {
          ex.printStackTrace();
          return null;
        }
      }
    }
    return null;
  }

  /**
   * Returns -1 for anything other than an ApiException, such as a network or parse failure.
   */
  public static int getApiStatusCode(Exception exception) {
    if(exception instanceof ApiException) {
      return ((ApiException) exception).statusCode;
    }
    return -1;
  }
}
