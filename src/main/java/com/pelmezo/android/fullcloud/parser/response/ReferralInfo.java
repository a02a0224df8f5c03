package com.pelmezo.android.fullcloud.parser.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class ReferralInfo {
  @SerializedName("referral_url")
  @Expose
  public String referralUrl;

  // keeps the json key the field had under its former name
  @SerializedName("b")
  @Expose
  public List<String> urls;
}
