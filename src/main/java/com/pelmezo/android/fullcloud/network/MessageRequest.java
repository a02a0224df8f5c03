/*
 * Fetches one message by id with an authenticated GET and hands MessageParser's result to the
 * callback.
 */
package com.pelmezo.android.fullcloud.network;

import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.parser.MessageParser;

public final class MessageRequest extends AuthenticatedRequest {
  public MessageRequest(String messageId, NetworkCallback<Message> callback) {
    super(0, "https://api.service.example/messages/" + messageId, new MessageParser(), callback);
  }

  @Override
  protected final void addParams() {
  }
}
