/*
 * Extends the general error with a suggested custom server configuration and a tutorial link, each
 * of which stays null unless it is set.
 */
package com.pelmezo.android.fullcloud.network.retrofit.response;

public class AutoConfigError extends GeneralError {

  private CustomConfig config;

  private String tutorial_url;

  public CustomConfig getConfig() {
    return config;
  }

  public void setConfig(CustomConfig config) {
    this.config = config;
  }

  public String getTutorialUrl() {
    return tutorial_url;
  }

  public void setTutorialUrl(String tutorial_url) {
    this.tutorial_url = tutorial_url;
  }
}
