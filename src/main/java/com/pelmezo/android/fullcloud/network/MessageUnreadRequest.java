/*
 * Sets a message's unread flag with an authenticated PUT of {"unread": value}; with no parser and
 * no callback, neither result nor error is reported.
 */
package com.pelmezo.android.fullcloud.network;

public final class MessageUnreadRequest extends AuthenticatedRequest {
  private boolean unread;

  public MessageUnreadRequest(boolean unread, String threadID) {
    super(2, "https://api.service.example/messages/" + threadID, null, null);

    this.unread = unread;
  }

  @Override
  protected final void addParams() {
    mParams.put("unread", unread);
  }
}
