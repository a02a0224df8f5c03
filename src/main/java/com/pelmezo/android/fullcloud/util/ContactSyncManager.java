/*
 * Tracks, for the life of the process, which contact emails are synced, and stores a per-account
 * migrated flag in shared preferences. fetchContacts requests an account's profiles on an IO
 * thread. Then, on the main thread, it turns each profile into a Contact and persists it through
 * Session. Next it marks all of Session's contacts as synced and caches their avatar values in
 * ContactNameCache. Finally it sets the migrated flag. On error the flag is left unchanged.
 */
package com.pelmezo.android.fullcloud.util;

import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.SharedPreferencesManager;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.UserProfile;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.network.retrofit.MailtimeAPIManager;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public final class ContactSyncManager {

    /**
     * Plain list, so an email synced twice appears twice; isSynced only checks whether it is
     * present.
     */
    private static List<String> syncedEmails = new ArrayList<>();


    public static void syncContacts(List<Contact> contacts) {
        for (Contact to : contacts) {
            markSynced(to);
        }

        ContactNameCache.cacheAll(contacts);
    }

    public static boolean isSynced(String email) {
        return syncedEmails.contains(email);
    }

    public static void markSynced(Contact to) {
        syncedEmails.add(to.mEmail);
    }

    public static boolean isContactsMigrated(String accountEmail) {
        // Defaults to true when nothing is stored, so an account with no saved flag counts as
        // migrated.
        return SharedPreferencesManager.getBoolean("contacts_api_migrated", true, accountEmail);
    }

    public static void setContactsMigrated(String accountEmail) {
        SharedPreferencesManager.putBoolean("contacts_api_migrated", true, accountEmail);
    }

    public static void resetContactsMigrated(String accountEmail) {
        SharedPreferencesManager.putBoolean("contacts_api_migrated", false, accountEmail);
    }

    public static void clearContacts2(UserSession currentAccount) {
        Session.getInstance().clearContacts(currentAccount);
    }

    public static void fetchContacts(final UserSession account) {

        //api call to get all the current contacts
        String accountId = account.mAccount.mAccountId;

        MailtimeAPIManager.getInstance().getContacts2(accountId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object finalProfiles) {

                        // The untyped Action1 receives an Object, which is cast here to a list of
                        // profiles; any other payload throws ClassCastException.
                        for (UserProfile userProfile : (List<UserProfile>) finalProfiles) {
                            Contact contact = new Contact(userProfile);
                            Session.getInstance().persistContact(contact);
                        }

                        //call to sync the contacts already in username cache
                        ContactSyncManager.syncContacts(Session.getInstance().getContacts());

                        //persist that contacts have been migrated for this user
                        ContactSyncManager.setContactsMigrated(account.mAccount.mEmailAddress);

                    }
                }, new Action1() {
                    @Override
                    public void call(Object throwable) {
                        // The failure is logged and not rethrown, so this attempt does not set the
                        // migrated flag.
                        Logger.logErrorToFile(((Throwable) throwable).getMessage());
                        ((Throwable) throwable).printStackTrace();
                    }
                }, new Action0() {
                    // Completion needs no action; all the work happens in the success callback.
                    @Override
                    public void call() {

                    }
                });
    }

}
