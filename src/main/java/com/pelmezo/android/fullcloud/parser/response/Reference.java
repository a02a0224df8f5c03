package com.pelmezo.android.fullcloud.parser.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class Reference {
  @SerializedName("id")
  @Expose
  public String id;

  // keeps the json key the field had under its former name
  @SerializedName("b")
  public String value;
}
