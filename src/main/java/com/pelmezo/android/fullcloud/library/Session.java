/*
 * Holds the app-wide signed-in state: the registered accounts, which one is current and its index,
 * per-account in-memory contact lists, a memory-only map of Reference tokens, and the latest
 * AppConfig. The account list comes from MailTimeStore and is saved back through
 * storeUserSettings, while the current index is saved through setCurrentUserPosition. Many methods
 * dereference mCurrentUser without a null check, so an account must first be restored by the
 * constructor or made current by addRegisteredUser, initUserByAccountId or switchUser. Contact
 * lists are built lazily from Realm on first access, and the UI feature flags come from the
 * in-memory config or, failing that, from shared preferences written by setAppConfig.
 */
package com.pelmezo.android.fullcloud.library;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.pelmezo.android.fullcloud.Mailtime;
import com.pelmezo.android.fullcloud.model.AccountInfo;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.ContactList;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.parser.response.Reference;
import com.pelmezo.android.fullcloud.network.retrofit.response.AppConfig;
import com.pelmezo.android.fullcloud.push.PushManager;
import com.pelmezo.android.fullcloud.util.ContactSyncManager;
import com.pelmezo.android.fullcloud.util.Logger;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Session {

    // Shared preference keys
    public static final String SHARED_PREFERENCE_KEY_INITIAL_SYNC_TIME = "initial_sync_time";
    public static final String SHARED_PREFERENCE_KEY_ENABLE_WALLET = "enable_wallet";
    public static final String SHARED_PREFERENCE_KEY_ENABLE_INVITE_FRIENDS = "enable_invite_friends";
    public static final String SHARED_PREFERENCE_KEY_ENABLE_PROMOTION = "enable_promotion";

    // UI config
    public static final boolean ENABLE_INVITE_FRIENDS_DEFAULT = false;

    /**
     * Single instance, created lazily by getInstance.
     */
    public static volatile Session sSession = null;

    /**
     * Registered accounts in stored order. Several methods reload this from MailTimeStore and
     * replace the object, so a list a caller got earlier from getRegisteredUserList may no longer
     * be the one that gets saved.
     */
    private List<UserSession> mRegisteredUserList;
    /**
     * Active account, or null while no account has been restored or added; most getters below
     * dereference it directly.
     */
    private UserSession mCurrentUser;
    /**
     * Contact lists keyed by account id, filled lazily by loadContacts, setContacts, addContact or
     * persistContact.
     */
    private Map<String, ContactList> mContactsMap;
    /**
     * Memory-only Reference map, so it starts empty in each new process; entries are stored under
     * the reference's value field and are read or removed with the email passed in.
     */
    private Map<String, Reference> mdtTokenMap;
    /**
     * Last config passed to setAppConfig, or null until one arrives; the isEnable getters prefer
     * it to the stored flags.
     */
    private AppConfig appConfig;
    /**
     * Index of mCurrentUser in mRegisteredUserList, mirrored to storage by setCurrentUserPosition.
     */
    private int mCurrentUserPosition;

    /**
     * The saved position must lie within the stored list, or the get below throws; with no stored
     * accounts, mCurrentUser stays null and the position stays 0.
     */
    private Session() {
        mRegisteredUserList = MailTimeStore.getInstance().getRegisteredUsers();
        if (mRegisteredUserList == null) {
            mRegisteredUserList = new ArrayList<>();
        }
        if (!mRegisteredUserList.isEmpty()) {
            mCurrentUserPosition = MailTimeStore.getInstance().getCurrentUserPosition();
            mCurrentUser = mRegisteredUserList.get(mCurrentUserPosition);
        }
        if (mContactsMap == null) {
            mContactsMap = new HashMap<>();
        }
        if (mdtTokenMap == null) {
            mdtTokenMap = new HashMap<>();
        }
    }

    /**
     * Synchronized so that two threads making the first call cannot build two instances.
     */
    public static synchronized Session getInstance() {
        if (sSession == null) {
            sSession = new Session();
        }
        return sSession;
    }

    /**
     * Mirrors the three UI flags to shared preferences so the getters still answer after a restart
     * before any config is fetched. Passing null clears the in-memory config but leaves the stored
     * flags in place.
     */
    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
        // save local config
        if (appConfig != null && appConfig.getUiConfig() != null) {
            SharedPreferencesManager.putBoolean(SHARED_PREFERENCE_KEY_ENABLE_WALLET, appConfig.getUiConfig().isEnableWallet());
            SharedPreferencesManager.putBoolean(SHARED_PREFERENCE_KEY_ENABLE_INVITE_FRIENDS, appConfig.getUiConfig().isEnableInviteFriends());
            SharedPreferencesManager.putBoolean(SHARED_PREFERENCE_KEY_ENABLE_PROMOTION, appConfig.getUiConfig().isEnablePromotion());
        }
    }

    /**
     * The in-memory config wins. The stored flag (default false) is read only when no config with
     * a UI section has been set.
     */
    public boolean isEnableWallet() {
        if (appConfig != null && appConfig.getUiConfig() != null) {
            return appConfig.getUiConfig().isEnableWallet();
        }
        return SharedPreferencesManager.getBoolean(SHARED_PREFERENCE_KEY_ENABLE_WALLET, false);
    }

    /**
     * Same precedence as isEnableWallet; the stored fallback defaults to
     * ENABLE_INVITE_FRIENDS_DEFAULT, which is false.
     */
    public boolean isEnableInviteFriends() {
        if (appConfig != null && appConfig.getUiConfig() != null) {
            return appConfig.getUiConfig().isEnableInviteFriends();
        }
        return SharedPreferencesManager.getBoolean(SHARED_PREFERENCE_KEY_ENABLE_INVITE_FRIENDS, ENABLE_INVITE_FRIENDS_DEFAULT);
    }

    public boolean isEnablePromotion() {
        if (appConfig != null && appConfig.getUiConfig() != null) {
            return appConfig.getUiConfig().isEnablePromotion();
        }
        return SharedPreferencesManager.getBoolean(SHARED_PREFERENCE_KEY_ENABLE_PROMOTION, false);
    }

    /**
     * Throws a NullPointerException when there is no current user.
     */
    public String getAccessToken() {
        return mCurrentUser.mAccessToken;
    }

    public boolean hasRegisteredUser() {
        return !mRegisteredUserList.isEmpty();
    }

    /**
     * Reads every stored contact for the account. On the first load it creates a ContactList
     * seeded with the account owner's own contact. It then passes each stored contact to
     * toggleImportantContact and hands the resulting list to ContactSyncManager. A repeat call for
     * the same account reuses the existing list and passes every stored contact to
     * toggleImportantContact again.
     */
    private void loadContacts(Realm realm, UserSession session) {
        List<Contact> contacts = MailTimeStore.getInstance().getAllContactsFromDB(session.mAccount.mAccountId, realm);
        if (!mContactsMap.containsKey(session.mAccount.mAccountId)) {
            ContactList contactList = new ContactList(null, session);
            contactList.toggleImportantContact(session.mUser);
            mContactsMap.put(session.mAccount.mAccountId, contactList);
        }

        for (Contact contact : contacts) {
            mContactsMap.get(session.mAccount.mAccountId).toggleImportantContact(contact);
        }
        ContactSyncManager.syncContacts(mContactsMap.get(session.mAccount.mAccountId).mContacts);
    }

    private void loadContacts(Realm realm) {
        loadContacts(realm, mCurrentUser);
    }

    /**
     * Loads contacts first, then compares the set size with 1. For example, one entry gives false
     * and two entries give true.
     */
    public boolean hasEnoughContacts(Realm realm) {
        loadContacts(realm);
        return mContactsMap.get(mCurrentUser.mAccount.mAccountId).mContactSet.size() > 1;
    }

    /**
     * Push registration runs before the duplicate check, so an account that is already registered
     * is still subscribed before false is returned. A new account gets a session holding the token
     * and an owner contact built from its email and name, is appended and saved, and becomes
     * current at the last index (for example, a third account gets position 2). Its initial sync
     * time is then written to that email's own preference file.
     */
    public boolean addRegisteredUser(AccountInfo info, String accessToken) {
        // if FCM is available, use topic intead of alias
        PushManager pushManager = PushManager.getInstance();
        String accountId = info.mAccountId;
        if (pushManager.isFcmAvailable()) {
            FirebaseMessaging.getInstance().subscribeToTopic(accountId);
        } else {
            pushManager.addAlias(accountId);
        }

        mRegisteredUserList = MailTimeStore.getInstance().getRegisteredUsers();
        if (mRegisteredUserList == null) {
            mRegisteredUserList = new ArrayList<>();
        }
        for (UserSession session : mRegisteredUserList) {
            if (TextUtils.equals(session.mAccount.mAccountId, info.mAccountId)) {
                return false;
            }
        }
        mCurrentUser = new UserSession();
        mCurrentUser.mAccessToken = accessToken;
        mCurrentUser.mAccount = info;
        mCurrentUser.mUser = Contact.ofContact(info.mEmailAddress, info.mName);
        mRegisteredUserList.add(mCurrentUser);
        MailTimeStore.getInstance().onAccountAdded(mCurrentUser);
        storeUserSettings();
        mCurrentUserPosition = mRegisteredUserList.size() - 1;
        setCurrentUserPosition(mCurrentUserPosition);
        // save initial sync time
        SharedPreferencesManager.putLong(SHARED_PREFERENCE_KEY_INITIAL_SYNC_TIME, System.currentTimeMillis(), info.mEmailAddress);
        // A global GDPR-declined flag is copied into the new account's preference file as the
        // uploaded marker.
        if (SharedPreferencesManager.getBoolean("com.pelmezo.android.preference.gdpr_declined", false)) {
            SharedPreferencesManager.putBoolean("com.pelmezo.android.preference.gdpr_option_uploaded", true, info.mEmailAddress);
        }
        return true;
    }

    /**
     * Only persists if mCurrentUser is the same object that sits in mRegisteredUserList, because
     * storeUserSettings saves the list, not mCurrentUser.
     */
    public void addTags(List<Label> tags) {
        mCurrentUser.mCanonicalTags.addAll(tags);
        storeUserSettings();
    }

    /**
     * Reloads the list, so the current user becomes the freshly loaded object. The loop does not
     * break, so if one id appears twice, the last match wins. With no match, the current user and
     * position are left unchanged.
     */
    public void initUserByAccountId(String accountId, Realm realm) {
        mRegisteredUserList = MailTimeStore.getInstance().getRegisteredUsers();
        if (mRegisteredUserList == null) {
            mRegisteredUserList = new ArrayList<>();
        }
        for (UserSession session : mRegisteredUserList) {
            if (TextUtils.equals(accountId, session.mAccount.mAccountId)) {
                mCurrentUser = session;
                setCurrentUserPosition(mRegisteredUserList.indexOf(session));
                // load contacts
                loadContacts(realm, session);
            }
        }
    }

    /**
     * Only the upper bound is checked, so the position must not be negative; a position at or past
     * the end is ignored without error.
     */
    public void switchUser(int position) {
        if (position < mRegisteredUserList.size()) {
            setCurrentUserPosition(position);

            mCurrentUser = mRegisteredUserList.get(mCurrentUserPosition);
            // For an account whose contacts are not marked as migrated, local contacts are cleared
            // and then fetched again.
            if (mCurrentUser != null && !ContactSyncManager.isContactsMigrated(mCurrentUser.mAccount.mEmailAddress)) {
                Logger.logDebug("contacts migrated!!!");
                // clear
                ContactSyncManager.clearContacts2(mCurrentUser);
                // sync
                ContactSyncManager.fetchContacts(mCurrentUser);
            }
        }
    }

    /**
     * Compares the argument with each account's email address, not its account id, and returns the
     * first matching index, or -1 when none matches or the list is null.
     */
    public int getAccountPosition(String accountId) {
        if (mRegisteredUserList != null) {
            for (UserSession session : mRegisteredUserList) {
                if (TextUtils.equals(session.mAccount.mEmailAddress, accountId)) {
                    return mRegisteredUserList.indexOf(session);
                }
            }
        }
        return -1;
    }

    public UserSession getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * Returns the current user directly when its id matches; otherwise it reloads from storage.
     * When a current user exists, accountId must not be null, because equals is called on it.
     * Returns null for an unknown id.
     */
    public UserSession getUserByAccountId(String accountId) {
        if (mCurrentUser != null) {
            if (accountId.equals(mCurrentUser.mAccount.mAccountId)) {
                return mCurrentUser;
            }
        }
        mRegisteredUserList = MailTimeStore.getInstance().getRegisteredUsers();
        if (mRegisteredUserList == null) {
            mRegisteredUserList = new ArrayList<>();
        }
        // keep the live current user in the reloaded list, so later saves keep its changes
        for (int i = 0; mCurrentUser != null && i < mRegisteredUserList.size(); i++) {
            if (TextUtils.equals(mCurrentUser.mAccount.mAccountId, mRegisteredUserList.get(i).mAccount.mAccountId)) {
                mRegisteredUserList.set(i, mCurrentUser);
            }
        }
        for (UserSession session : mRegisteredUserList) {
            if (TextUtils.equals(accountId, session.mAccount.mAccountId)) {
                return session;
            }
        }
        return null;
    }

    /**
     * Returns the live field rather than a copy, and loads from storage only while the field is
     * null.
     */
    public List<UserSession> getRegisteredUserList() {
        if (mRegisteredUserList != null) {
            return mRegisteredUserList;
        } else {
            mRegisteredUserList = MailTimeStore.getInstance().getRegisteredUsers();
            if (mRegisteredUserList == null) {
                mRegisteredUserList = new ArrayList<>();
            }
        }
        return mRegisteredUserList;
    }

    /**
     * The provider must equal "yahoo" exactly; the comparison is case-sensitive.
     */
    public boolean containsYahooUser() {
        if (mRegisteredUserList == null) {
            mRegisteredUserList = MailTimeStore.getInstance().getRegisteredUsers();
        }

        if (mRegisteredUserList == null) {
            return false;
        }

        for (UserSession session : mRegisteredUserList) {
            if (TextUtils.equals("yahoo", session.mAccount.mProvider)) {
                return true;
            }
        }
        return false;
    }

    public int getYahooUserCount() {
        if (mRegisteredUserList == null) {
            mRegisteredUserList = MailTimeStore.getInstance().getRegisteredUsers();
        }

        if (mRegisteredUserList == null) {
            return 0;
        }

        int count = 0;
        for (UserSession session : mRegisteredUserList) {
            if (TextUtils.equals("yahoo", session.mAccount.mProvider)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Empties and drops the in-memory list if one exists, then clears the stored contacts for that
     * account even when no in-memory list was present.
     */
    public void clearContacts(UserSession session) {
        if (mContactsMap.containsKey(session.mAccount.mAccountId)) {
            ContactList contactList = mContactsMap.get(session.mAccount.mAccountId);
            contactList.mContacts.clear();
            contactList.mContactSet.clear();
            mContactsMap.remove(session.mAccount.mAccountId);
        }
        MailTimeStore.getInstance().clearContactsInDB(session.mAccount.mAccountId);
    }

    /**
     * Replaces only the in-memory list for the current account; the database is not touched.
     */
    public void setContacts(List<Contact> contacts) {
        ContactList contactList = new ContactList(contacts, mCurrentUser);
        mContactsMap.put(mCurrentUser.mAccount.mAccountId, contactList);
    }

    /**
     * Memory only, unlike persistContact. An empty list is created for a known account that has
     * none yet, and a contact for an unknown account id is ignored.
     */
    public void addContact(Contact contact, String accountId) {
        if (!mContactsMap.containsKey(accountId)) {
            UserSession session = getUserByAccountId(accountId);
            if (session == null) {
                return;
            }
            ContactList contactList = new ContactList(null, session);
            mContactsMap.put(accountId, contactList);
        }
        mContactsMap.get(accountId).toggleImportantContact(contact);
    }

    public void addContact(Contact contact) {
        addContact(contact, mCurrentUser.mAccount.mAccountId);
    }

    // persist locally
    public void persistContact(Contact contact) {
        if (!mContactsMap.containsKey(mCurrentUser.mAccount.mAccountId)) {
            ContactList contactList = new ContactList(null, mCurrentUser);
            mContactsMap.put(mCurrentUser.mAccount.mAccountId, contactList);
        }
        ContactList contactList = mContactsMap.get(mCurrentUser.mAccount.mAccountId);
        contactList.toggleImportantContact(contact);
        MailTimeStore.getInstance().addContactToDB(contact, contactList.mContactsOwner.mAccount.mAccountId);
    }

    public int getCurrentUserPosition() {
        return mCurrentUserPosition;
    }

    /**
     * Changes only the index and its stored copy; callers set mCurrentUser themselves.
     */
    public void setCurrentUserPosition(int position) {
        mCurrentUserPosition = position;
        MailTimeStore.getInstance().saveCurrentUserPosition(mCurrentUserPosition);
    }

    /**
     * Matches by email. Expects the current account's list to be loaded already, because the map
     * lookup result is used without a null check.
     */
    public void removeContact(Contact contact) {
        ContactList contactList = mContactsMap.get(mCurrentUser.mAccount.mAccountId);
        if (contactList.mContactSet.contains(contact.mEmail)) {
            contactList.mContactSet.remove(contact.mEmail);
            Contact removeContact = null;
            for (int i = 0; i < contactList.mContacts.size(); i++) {
                if (TextUtils.equals(contactList.mContacts.get(i).mEmail, contact.mEmail)) {
                    removeContact = contactList.mContacts.get(i);
                    break;
                }
            }
            MailTimeStore.getInstance().removeContactFromDB(removeContact, contactList.mContactsOwner.mAccount.mAccountId);
            if (removeContact != null) {
                contactList.mContacts.remove(removeContact);
            }
        }
    }

    /**
     * Matches by contactId. The database, list and email set are changed only when a match is
     * found; returns the removed contact, or null when there is none or no list is loaded.
     */
    public Contact removeContact(String contactId) {
        if (mContactsMap.containsKey(mCurrentUser.mAccount.mAccountId)) {
            ContactList contactList = mContactsMap.get(mCurrentUser.mAccount.mAccountId);
            Contact removeContact = null;
            if (contactList.mContacts != null) {
                for (int i = 0; i < contactList.mContacts.size(); i++) {
                    if (TextUtils.equals(contactList.mContacts.get(i).contactId, contactId)) {
                        removeContact = contactList.mContacts.get(i);
                        break;
                    }
                }
            }
            if (removeContact != null) {
                MailTimeStore.getInstance().removeContactFromDB(removeContact, contactList.mContactsOwner.mAccount.mAccountId);
                contactList.mContacts.remove(removeContact);
                contactList.mContactSet.remove(removeContact.mEmail);
            }
            return removeContact;
        }
        return null;
    }

    /**
     * On first access, loads the current account's contacts using the default Realm instance.
     */
    public List<Contact> getContacts() {
        if (!mContactsMap.containsKey(mCurrentUser.mAccount.mAccountId)) {
            Realm realm = Realm.getDefaultInstance();
            loadContacts(realm);
        }
        return mContactsMap.get(mCurrentUser.mAccount.mAccountId).mContacts;
    }

    /**
     * Does not load lazily, so it expects the current account's list to be loaded already by
     * getContacts or another loader.
     */
    public Set<String> getContactSet() {
        return mContactsMap.get(mCurrentUser.mAccount.mAccountId).mContactSet;
    }

    /**
     * For example, token "abc" gives "Bearer abc"; a null or empty token gives "".
     */
    public String getBearerAccessToken() {
        String accessToken = getAccessToken();
        if (!TextUtils.isEmpty(accessToken)) {
            return "Bearer " + accessToken;
        }
        return "";
    }

    public String getBasicAuthAccessToken() {
        return Util.getBasicAuthToken(getAccessToken());
    }

    /**
     * Always a one-element list holding the current account's email and the owner contact's
     * display name.
     */
    public List<Contact> getFromList() {
        List<Contact> fromList = new ArrayList<>(1);
        fromList.add(Contact.ofContact(mCurrentUser.mAccount.mEmailAddress, mCurrentUser.mUser.getDisplayName()));
        return fromList;
    }

    /**
     * Saves the whole account list, including every field of each session it holds.
     */
    public void storeUserSettings() {
        MailTimeStore.getInstance().saveUserList(mRegisteredUserList);
    }

    /**
     * accountId must belong to a registered account, or the first line throws. The lookup may
     * reload the list, so the current user is written back into its slot before saving.
     */
    public void updateTags(String accountId, List<Label> tags) {
        getUserByAccountId(accountId).mCanonicalTags = tags;
        mRegisteredUserList.set(mCurrentUserPosition, mCurrentUser);
        storeUserSettings();
    }

    public String getGcmToken() {
        return mCurrentUser.mGcmToken;
    }

    /**
     * Sets the token in memory only; it is saved with the next storeUserSettings.
     */
    public void setGcmToken(String gcmToken) {
        if (mCurrentUser != null) {
            mCurrentUser.mGcmToken = gcmToken;
        }
    }

    /**
     * Cleans up one account: removes its push alias, clears its tags, contacts and thread cache in
     * the store, clears its per-email preferences and drops its in-memory token. The last matching
     * session is then removed from the list and the list is saved. mCurrentUser and the position
     * are not changed here, so the caller has to move to another account.
     */
    public void logOut(UserSession session) {
        // push
        PushManager.getInstance().removeAlias(session.mAccount.mAccountId);
        MailTimeStore.getInstance().clearTagsInDB(session.mAccount.mAccountId);
        MailTimeStore.getInstance().clearContactsInDB(session.mAccount.mAccountId);
        MailTimeStore.getInstance().clearMessageThreadCache(session.mAccount.mAccountId);

        // also remove user shared preference
        SharedPreferencesManager.clearUserSharedPreferences(session.mAccount.mEmailAddress);

        // remove MDT token
        invalidateMDTToken(session.mAccount.mEmailAddress);

        UserSession toDeleteSession = null;
        for (UserSession userSession : mRegisteredUserList) {
            if (userSession.mAccount.mAccountId.equals(session.mAccount.mAccountId)) {
                toDeleteSession = userSession;
            }
        }
        if (null != toDeleteSession) {
            mRegisteredUserList.remove(toDeleteSession);
        }
        storeUserSettings();

        // WebView cookies are shared, so this clears them for every account, not only the one
        // logging out. Before Lollipop, CookieSyncManager has to be created before CookieManager
        // is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(Mailtime.getInstance());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        } else {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
        }
    }

    /**
     * Clears global preferences as well, which includes the UI flags and the GDPR flag. Only the
     * account list is emptied; mCurrentUser, the contact map and the token map stay in memory.
     */
    public void logOutAll() {
        // push
        for (UserSession session : mRegisteredUserList) {
            PushManager.getInstance().removeAlias(session.mAccount.mAccountId);
            SharedPreferencesManager.clearUserSharedPreferences(session.mAccount.mEmailAddress);
        }

        MailTimeStore.getInstance().clearDB();

        SharedPreferencesManager.clear();

        mRegisteredUserList.clear();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(Mailtime.getInstance());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        } else {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
        }
    }

    /**
     * Exact, case-sensitive comparison with the current account's email.
     */
    public boolean isMe(String email) {
        return TextUtils.equals(email, getFromList().get(0).mEmail);
    }

    /**
     * Loads the account's contacts on first request and reuses the cached list after that.
     */
    public ContactList getContactsByAccount(UserSession session, Realm realm) {
        if (!mContactsMap.containsKey(session.mAccount.mAccountId)) {
            loadContacts(realm, session);
        }
        return mContactsMap.get(session.mAccount.mAccountId);
    }

    /**
     * Returns -1 when addRegisteredUser never stored a time for this email; a warning is logged
     * and the -1 is still returned.
     */
    public long getInitialSyncTime(String email) {
        long initTime = SharedPreferencesManager.getLong(SHARED_PREFERENCE_KEY_INITIAL_SYNC_TIME, -1, email);
        if (initTime < 0) {
            Logger.logWarning("add account time not found!");
        }
        return initTime;
    }

    /**
     * Update the local MDT token of a user we currently have
     * @param mdtToken the new MDT token
     */
    public void updateMDTToken(Reference mdtToken) {
        mdtTokenMap.put(mdtToken.value, mdtToken);
    }

    /**
     * Removes the entry stored under the given email; nothing happens if there is none.
     */
    public void invalidateMDTToken(String email) {
        if (mdtTokenMap.containsKey(email)) {
            mdtTokenMap.remove(email);
        }
    }

    /**
     * Returns the MDT token held in memory for the given user, or null if there is none.
     * @param email the email of the user who owns the MDT token
     * @return the MDT token
     */
    public Reference getMDTToken(String email) {
        if (mdtTokenMap.containsKey(email)) {
            return mdtTokenMap.get(email);
        }
        return null;
    }
}
