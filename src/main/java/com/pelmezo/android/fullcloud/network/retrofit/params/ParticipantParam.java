/*
 * Copies a Contact's name and email into a request body under those same key names.
 */
package com.pelmezo.android.fullcloud.network.retrofit.params;

import com.pelmezo.android.fullcloud.model.Contact;

/**
 * One recipient of a message sent: name and address.
 */
public class ParticipantParam {

  private String name;
  private String email;

  public ParticipantParam(Contact contact) {
    name = contact.mName;
    email = contact.mEmail;
  }
}
