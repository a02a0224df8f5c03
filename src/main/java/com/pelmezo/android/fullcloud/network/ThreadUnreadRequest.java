/*
 * Marks a thread read or unread with an authenticated PUT of {"unread": value}, passing the
 * response through FolderParser to the callback.
 */
package com.pelmezo.android.fullcloud.network;

import com.pelmezo.android.fullcloud.model.ConversationThread;
import com.pelmezo.android.fullcloud.parser.FolderParser;

public final class ThreadUnreadRequest extends AuthenticatedRequest {
  private boolean unread;

  public ThreadUnreadRequest(String threadID, boolean unread, NetworkCallback<ConversationThread> callback) {
    super(2, "https://api.service.example/threads/" + threadID, new FolderParser(), callback);

    this.unread = unread;
  }

  @Override
  protected final void addParams() {
    mParams.put("unread", unread);
  }
}
