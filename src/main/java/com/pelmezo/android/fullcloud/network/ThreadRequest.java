/*
 * Fetches one thread in the expanded view with an authenticated GET, with the query already in the
 * URL, and parses it with ThreadParser.
 */
package com.pelmezo.android.fullcloud.network;

import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.parser.ThreadParser;

public final class ThreadRequest extends AuthenticatedRequest {

  public ThreadRequest(String threadID, NetworkCallback<MailThread> callback) {
    super(0, "https://api.service.example/threads/" + threadID + "/?view=expanded",
            new ThreadParser(), callback);
  }

  @Override
  protected final void addParams() {
  }
}
