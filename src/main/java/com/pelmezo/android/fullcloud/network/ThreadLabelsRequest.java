/*
 * Sets a thread's labels with an authenticated PUT whose labels field is a JSON array of label
 * ids, with the response parsed by FolderParser.
 */
package com.pelmezo.android.fullcloud.network;

import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.parser.FolderParser;

import java.util.HashSet;

import org.json.JSONArray;

public final class ThreadLabelsRequest extends AuthenticatedRequest {
  private HashSet<Label> labels;

  public ThreadLabelsRequest(String threadID, HashSet<Label> labels, NetworkCallback callback) {
    super(2, "https://api.service.example/threads/" + threadID, new FolderParser(), callback);

    this.labels = labels;
  }

  @Override
  protected final void addParams() {
    JSONArray labelsJson = new JSONArray();
    for(Label l : labels) {
      labelsJson.put(l.mId);
    }
    // With no labels the field is left out, so the body is an empty JSON object.
    if(labelsJson.length() != 0) {
      mParams.put("labels", labelsJson);
    }
  }
}
