/*
 * Gson model for one entry of DeltaPage.deltas, holding the object kind, event name, cursor, id
 * and the raw attributes object.
 */
package com.pelmezo.android.fullcloud.parser.response;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class ChangeEvent {
  @SerializedName("object")
  @Expose
  public String object;

  @SerializedName("event")
  @Expose
  public String event;

  @SerializedName("cursor")
  @Expose
  public String cursor;

  @SerializedName("id")
  @Expose
  public String id;

  @SerializedName("attributes")
  @Expose
  public JsonObject attributes;

  /** The account of the changed object, from its attributes' account_id. */
  public String getAccountId() {
    // Gives null when attributes is absent or has no account_id key.
    return attributes != null && attributes.has("account_id") ? attributes.get("account_id").getAsString() : null;
  }
}
