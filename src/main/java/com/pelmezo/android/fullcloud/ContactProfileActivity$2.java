/*
 * Handles the result of the profile screen's thread request. On success it casts the result to a
 * list of mail threads, appends them to the activity's list and refreshes the adapter. Errors are
 * ignored.
 */
package com.pelmezo.android.fullcloud;

import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.network.NetworkCallback;

import java.util.List;

final class ContactProfileActivity$2 implements NetworkCallback {

  final ContactProfileActivity activity;

  ContactProfileActivity$2(ContactProfileActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onSuccess(Object result) {
    List<MailThread> threadList = (List<MailThread>) result;
    activity.threads.addAll(threadList);
    activity.threadAdapter.notifyDataSetChanged();
  }

  @Override
  public final void onError(Exception e) {
  }
}
