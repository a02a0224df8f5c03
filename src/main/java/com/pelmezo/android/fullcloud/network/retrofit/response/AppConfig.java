/*
 * Maps the app configuration response: whether an update is forced, the latest and oldest
 * supported version numbers, a download URL, and a nested group of UI feature switches. Gson fills
 * the fields through the @SerializedName keys, so JSON names such as oldest_support_version and UI
 * differ from the Java names.
 */
package com.pelmezo.android.fullcloud.network.retrofit.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppConfig {

  @Expose
  @SerializedName("force_update")
  private boolean needForceUpdate;

  @Expose
  @SerializedName("latest_version")
  private int latestVersion;

  @Expose
  @SerializedName("UI")
  private AppUIConfig uiConfig;


  @Expose
  @SerializedName("oldest_support_version")
  private int minRequiredVersion;

  @Expose
  @SerializedName("download_url")
  private String downloadURL;

  /**
   * Feature switches read from the UI object; a switch missing from the JSON keeps the boolean
   * default of false.
   */
  public class AppUIConfig {

    @Expose
    @SerializedName("wallet")
    private boolean enableWallet;

    @Expose
    @SerializedName("invite_friends")
    private boolean enableInviteFriends;

    @Expose
    @SerializedName("promotion")
    private boolean enablePromotion;

    public boolean isEnableWallet() {
      return enableWallet;
    }

    public void setEnableWallet(boolean enableWallet) {
      this.enableWallet = enableWallet;
    }

    public boolean isEnableInviteFriends() {
      return enableInviteFriends;
    }

    public void setEnableInviteFriends(boolean enableInviteFriends) {
      this.enableInviteFriends = enableInviteFriends;
    }

    public boolean isEnablePromotion() {
      return enablePromotion;
    }

    public void setEnablePromotion(boolean enablePromotion) {
      this.enablePromotion = enablePromotion;
    }
  }

  public boolean isNeedForceUpdate() {
    return needForceUpdate;
  }

  public void setNeedForceUpdate(boolean needForceUpdate) {
    this.needForceUpdate = needForceUpdate;
  }

  /**
   * Returns the latest_version integer from the response.
   */
  public int isLatestVersion() {
    return latestVersion;
  }

  public void setLatestVersion(int latestVersion) {
    this.latestVersion = latestVersion;
  }

  public AppUIConfig getUiConfig() {
    return uiConfig;
  }

  public void setUiConfig(AppUIConfig uiConfig) {
    this.uiConfig = uiConfig;
  }

  /**
   * Reads oldest_support_version, which is zero if the key was absent.
   */
  public int getMinRequiredVersion() {
    return minRequiredVersion;
  }

  public void setMinRequiredVersion(int minRequiredVersion) {
    this.minRequiredVersion = minRequiredVersion;
  }

  public String getDownloadURL() {
    return downloadURL;
  }

  public void setDownloadURL(String downloadURL) {
    this.downloadURL = downloadURL;
  }
}
