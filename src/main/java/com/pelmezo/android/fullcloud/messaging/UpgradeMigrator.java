/*
 * Runs one-time data fixes after an app upgrade, chosen by the version code the app had before.
 * The thresholds are cumulative: upgrading from 50 runs the contact reset, the message migration
 * and the account email fix, while upgrading from 70 runs only the account email fix. The message
 * migration runs asynchronously, so migrate returns before it finishes.
 */
package com.pelmezo.android.fullcloud.messaging;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.pelmezo.android.fullcloud.database.AccountIdRecord;
import com.pelmezo.android.fullcloud.library.DataStore;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.model.AccountInfo;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.network.retrofit.MailtimeAPIManager;
import com.pelmezo.android.fullcloud.util.ContactSyncManager;
import com.pelmezo.android.fullcloud.util.Logger;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public final class UpgradeMigrator {

	public static void migrate(Context context, int preVersion) {
    Logger.logDebug("");
    Crashlytics.log(Log.INFO, "onAppUpgraded", "prevVersionCode: "+preVersion +
        ", versionCode: 117");
		AnalyticsTracker.logCustomEvent(context, "App Upgrade");
		if (preVersion < 59) {
			// Every registered user's contacts-migrated flag is reset, then only the current
			// user's contacts are cleared and fetched again.
			List<UserSession> users = Session.getInstance().getRegisteredUserList();
			// clear contacts migrated flag for all accounts
			if (users != null) {
				for (UserSession u : users) {
					ContactSyncManager.resetContactsMigrated(u.mAccount.mEmailAddress);
				}
				// clear all exist contacts
				// fetch new contacts
				UserSession user = Session.getInstance().getCurrentUser();
				if (user != null && !ContactSyncManager.isContactsMigrated(user.mAccount.mEmailAddress)) {
          Logger.logDebug("contacts migrated!!!");
					ContactSyncManager.clearContacts2(user);
					ContactSyncManager.fetchContacts(user);
				}
			}
		}
		if (preVersion < 66) {
			// ignoreElements drops emitted items so only completion or an error reaches the
			// subscriber; errors are printed, not rethrown.
			DataStore.getInstance().migrateMessages().ignoreElements()
          .observeOn(AndroidSchedulers.mainThread())
					.subscribe(new NoOpCallback(), new ErrorLogCallback());
		}
    if (preVersion < 111) {
      fixAccountEmails();
    }
	}

  private static void fixAccountEmails() {
    List<UserSession> users = Session.getInstance().getRegisteredUserList();
    // Only runs with two or more registered users. A user whose account email differs from the
    // user's own email is set aside, and every other user's account id counts as matched.
    if (users != null && users.size() > 1) {
      final Set<UserSession> notMatchedUsers = new HashSet<>();
      Set<String> matchedAccountIds = new HashSet<>();
      for (UserSession u : users) {
        // checking accounts
        if (!TextUtils.equals(u.mAccount.mEmailAddress, u.mUser.mEmail)) {
          notMatchedUsers.add(u);
          continue;
        }
        matchedAccountIds.add(u.mAccount.mAccountId);
      }

      if (notMatchedUsers.size() > 0) {
        // fix account email
        RealmResults<AccountIdRecord> accountIds = Realm.getDefaultInstance().where(AccountIdRecord.class).findAll();
        if (accountIds != null && accountIds.size() > 0) {
          // stored account ids that belong to no matching user
          Set<String> unmatchedAccountIds = new HashSet<>();
          for (AccountIdRecord account : accountIds) {
            if (matchedAccountIds.contains(account.getAccountId())) {
              // Removing a claimed id means a second stored copy of it would count as unmatched;
              // accountId is the primary key, so stored ids are distinct.
              matchedAccountIds.remove(account.getAccountId());
              continue;
            }
            unmatchedAccountIds.add(account.getAccountId());
          }

          if (unmatchedAccountIds.size() > 0) {
            Logger.logDebug("account email not match!!!");
            for (String accountId : unmatchedAccountIds) {
              // Each candidate is fetched on the IO scheduler and handled on the main thread; the
              // fetched account replaces mAccount of every set-aside user whose user email equals
              // its email address, and results arrive after this method has returned.
              MailtimeAPIManager.getInstance().getAccount2(accountId)
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(new Action1<AccountInfo>() {
                    @Override
                    public void call(AccountInfo account) {
                      for (UserSession u : notMatchedUsers) {
                        if (TextUtils.equals(u.mUser.mEmail, account.mEmailAddress)) {
                          Logger.logDebug("account updated!!!");
                          u.mAccount = account;
                        }
                      }
                    }
                  }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                      throwable.printStackTrace();
                    }
                  });
            }
          }
        }
      }

    }
  }
}
