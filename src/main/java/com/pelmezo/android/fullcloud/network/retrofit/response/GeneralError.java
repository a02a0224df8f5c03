/*
 * Filled only by deserialization, since it has no setters; a missing status_code reads as 0 and a
 * missing message as null.
 */
package com.pelmezo.android.fullcloud.network.retrofit.response;

import java.io.Serializable;

/**
 * Error body of the backend: the app's own status code (e.g. 40011, 40301) and a message.
 */
public class GeneralError implements Serializable {

  private int status_code;

  private String message;

  public int getStatusCode() {
    return status_code;
  }

  public String getMessage() {
    return message;
  }
}
