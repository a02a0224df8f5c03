/*
 * Gson model holding the one string read from the cursor key.
 */
package com.pelmezo.android.fullcloud.parser.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class CursorInfo {
  @SerializedName("cursor")
  @Expose
  public String cursor;
}
