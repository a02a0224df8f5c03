/*
 * Moves a thread into one folder by sending an authenticated PUT with the folder's id; the
 * response goes through FolderParser.
 */
package com.pelmezo.android.fullcloud.network;

import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.parser.FolderParser;

public final class ThreadFolderRequest extends AuthenticatedRequest {
  private Label folder;

  public ThreadFolderRequest(String threadID, Label folder, NetworkCallback callback) {
    super(2, "https://api.service.example/threads/" + threadID, new FolderParser(), callback);

    this.folder = folder;
  }

  @Override
  protected final void addParams() {
    // A null folder throws here, when addToQueue runs.
    mParams.put("folder", folder.mId);
  }
}
