/*
 * Searches threads 40 at a time from offset with a GET on the 60-second client; the query is
 * URL-encoded, and the session token is read when the call is queued rather than at construction.
 */
package com.pelmezo.android.fullcloud.network;

import android.net.Uri;

import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.parser.Parser;

public final class ThreadSearchRequest extends ApiRequest {

  public ThreadSearchRequest(int offset, String query, Parser parser, NetworkCallback callback) {
    super(0, "https://api.service.example/threads/search?limit=40&offset=" + offset + "&q=" + Uri.encode(query), parser, callback, SEARCH_TIMEOUT_LENGTH);
  }

  @Override
  public final void addToQueue() {

    mHeaders.put("Authorization", Session.getInstance().getBasicAuthAccessToken());
    super.addToQueue();
  }

  @Override
  protected final void addParams() {
  }
}
