/*
 * Gson model of a page of ChangeEvent entries plus cursor_end; the list stays empty when the
 * deltas key is absent.
 */
package com.pelmezo.android.fullcloud.parser.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public final class DeltaPage {
  @SerializedName("deltas")
  @Expose
  public List<ChangeEvent> deltas = new ArrayList<ChangeEvent>();

  @SerializedName("cursor_end")
  @Expose
  public String cursorEnd;
}
