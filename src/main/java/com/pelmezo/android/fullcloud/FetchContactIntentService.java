/*
 * Handles each intent on the IntentService worker thread. Every call overwrites the three public
 * fields with that intent's extras: the user session, the contact list and the blocked email
 * addresses.
 */
package com.pelmezo.android.fullcloud;

import android.app.IntentService;
import android.content.Intent;

import com.pelmezo.android.fullcloud.model.ContactList;
import com.pelmezo.android.fullcloud.model.UserSession;

import java.util.List;

public class FetchContactIntentService extends IntentService {

  public UserSession user;
  public ContactList contactBook;
  public List<String> blockedEmails;

  public FetchContactIntentService() {
    super("FetchContactIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    user = intent.getParcelableExtra("mailtime_user");
    contactBook = intent.getParcelableExtra("contacts");
    blockedEmails = intent.getStringArrayListExtra("blocked_emails");
  }
}
