/*
 * Shows the invitation screens for one of the registered accounts and lets the user switch between
 * accounts when there are several. The summary fragment stays at the bottom of the container, and
 * the contact picker and the history each replace it on the back stack. loadInvitations rebuilds
 * selectedInvites from the stored contacts, then adds the backend's answer for the same account.
 * selectedUser is the shared state that loadInvitations, getContacts and onInvite read, so an
 * account switch resets the back stack and reloads everything. The summary and history fragments
 * call back through the two listener interfaces to open the other screens and to restore the
 * toolbar title.
 */
package com.pelmezo.android.fullcloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelmezo.android.fullcloud.fragment.InviteFriendsFragment;
import com.pelmezo.android.fullcloud.fragment.InviteListFragment;
import com.pelmezo.android.fullcloud.fragment.InviteSummaryFragment;
import com.pelmezo.android.fullcloud.library.MailTimeStore;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.model.ChipState;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.network.retrofit.MailtimeAPIManager;
import com.pelmezo.android.fullcloud.parser.response.ReferralInfo;
import com.mojing.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import io.realm.Realm;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Hosts the invitation screens of one account: the summary with the referral link, the contact
 * picker that sends invitations, and the invitation history. The invites of the selected account
 * are kept in selectedInvites, keyed by email.
 */
public class InviteFriendsActivity extends AppCompatActivity
        implements InviteSummaryFragment.InviteSummaryListener, InviteListFragment.OnDetachListener {

    /**
     * Every entry is created with the email as its key and a ChipState for that same email, so an
     * address that is both invited locally and listed by the backend appears only once. It is
     * emptied and refilled on each account switch.
     */
    public Map<String, ChipState> selectedInvites = new HashMap<>();
    /**
     * Starts as the session's current user and changes only through the account chooser. It must
     * be set before the chooser is built, because setSelection looks it up in the registered list.
     */
    private UserSession selectedUser;
    /**
     * The tag lets a recreated activity find the summary fragment that the fragment manager
     * restored, instead of adding a second one.
     */
    private static final String SUMMARY_TAG = "invite_summary";
    private InviteSummaryFragment summaryFragment;
    private Toolbar toolbar;

    public static Intent createIntent(Context context) {
        return new Intent(context, InviteFriendsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);
        toolbar = (Toolbar) findViewById(R.id.invite_toolbar);
        toolbar.setTitle(R.string.invite_friends);
        toolbar.setNavigationIcon(R.drawable.arrow_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        selectedUser = Session.getInstance().getCurrentUser();
        final List<UserSession> users = Session.getInstance().getRegisteredUserList();
        Spinner accountChooser = (Spinner) findViewById(R.id.account_chooser);
        // With one account the chooser is never given an adapter or made visible, and selectedUser
        // stays the current user.
        if (users.size() > 1) {
            List<String> emails = new ArrayList<>();
            for (UserSession user : users) {
                emails.add(user.mAccount.mEmailAddress);
            }
            accountChooser.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, emails));
            accountChooser.setSelection(users.indexOf(selectedUser));
            accountChooser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Picking the account that is already selected does nothing, and this includes
                    // the first callback the spinner sends for the selection made above. That
                    // keeps onCreate's own loadInvitations from running twice.
                    if (!users.get(position).equals(selectedUser)) {
                        selectedUser = users.get(position);
                        // This leaves the picker or the history and goes back to the summary. The
                        // summary was added without addToBackStack, so it stays in place for the
                        // new account's data.
                        getSupportFragmentManager().popBackStack();
                        loadInvitations();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            accountChooser.setVisibility(View.VISIBLE);
        }

        // On a fresh start there is nothing to restore, so the lookup is skipped and a new
        // fragment is added below.
        if (savedInstanceState != null) {
            summaryFragment = (InviteSummaryFragment) getSupportFragmentManager().findFragmentByTag(SUMMARY_TAG);
        }
        if (summaryFragment == null) {
            summaryFragment = InviteSummaryFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.invite_container, summaryFragment, SUMMARY_TAG).commit();
        }
        // The listener is set on both a new and a restored summary, because a plain field is not
        // kept across recreation.
        summaryFragment.listener = this;
        loadInvitations();
    }

    public UserSession getSelectedUser() {
        return selectedUser;
    }

    /**
     * Contacts already invited from this account start as invited; the backend's referral info
     * gives the link and the addresses invited so far.
     */
    private void loadInvitations() {
        // The previous account's entries are dropped first, so a switch never carries invites over
        // from it.
        selectedInvites.clear();
        for (Contact contact : getContacts()) {
            if (contact.isInvited()) {
                selectedInvites.put(contact.mEmail, new ChipState(contact.mEmail, false));
            }
        }
        // The account id is captured now so that the callback can tell whether the account is
        // still the selected one.
        final String accountId = selectedUser.mAccount.mAccountId;
        MailtimeAPIManager.getInstance().service.fetchInvitationList(Util.getBasicAuthToken(accountId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ReferralInfo>() {
                    @Override
                    public void call(ReferralInfo info) {
                        // A response that arrives after the user switched accounts is dropped.
                        // Otherwise the old account's addresses and link would mix into the new
                        // account's map and summary.
                        if (!accountId.equals(selectedUser.mAccount.mAccountId)) {
                            return;
                        }
                        // A null list only skips the merge; the summary is still bound with the
                        // info.
                        if (info.urls != null) {
                            for (String email : info.urls) {
                                selectedInvites.put(email, new ChipState(email, false));
                            }
                        }
                        // The map is complete before the summary is bound, so the summary sees
                        // both the local and the backend invites.
                        summaryFragment.bindInfo(info);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        // On failure the map keeps only the locally invited contacts and the
                        // summary is not bound, so the user is only told to try again.
                        Toast.makeText(InviteFriendsActivity.this, R.string.network_error_try_again, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Each call opens the default Realm and closes it in the finally block, so every open is
     * matched by a close, even when the lookup throws.
     */
    private List<Contact> getContacts() {
        Realm realm = Realm.getDefaultInstance();
        try {
            return Session.getInstance().getContactsByAccount(selectedUser, realm).mContacts;
        } finally {
            realm.close();
        }
    }

    @Override
    public void onInvite() {
        final InviteFriendsFragment inviteFragment = InviteFriendsFragment.newInstance();
        // The picker is given its own list, so changes it makes to the list do not reach the
        // session's contact list.
        inviteFragment.contacts = new ArrayList<>(getContacts());
        // The picker is put on the back stack, so back returns to the summary.
        getSupportFragmentManager().beginTransaction().replace(R.id.invite_container, inviteFragment)
                .addToBackStack(null).commit();
        // The most frequent participants of the account's latest important threads come first.
        final String accountId = selectedUser.mAccount.mAccountId;
        MailTimeStore.getInstance().loadRecentThreads(selectedUser, 20)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<SortedSet<Map.Entry<String, Integer>>>() {
                    @Override
                    public void call(SortedSet<Map.Entry<String, Integer>> recentContacts) {
                        // The recent threads may arrive after the picker was closed. In that case
                        // the result is dropped.
                        if (inviteFragment.isAdded()) {
                            inviteFragment.updateRecentContacts(accountId, recentContacts);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failure is only logged, and the picker keeps the contacts it was
                        // given.
                        throwable.printStackTrace();
                    }
                });
    }

    @Override
    public void onShowHistory() {
        InviteListFragment historyFragment = InviteListFragment.newInstance();
        // The history calls release through this listener when it detaches, and that puts the
        // title back.
        historyFragment.listener = this;
        getSupportFragmentManager().beginTransaction().replace(R.id.invite_container, historyFragment)
                .addToBackStack(null).commit();
        // The title changes back in release, not on back press, so it follows the fragment's
        // detach whatever closed it.
        toolbar.setTitle(R.string.invitation_history);
    }

    @Override
    public void release() {
        toolbar.setTitle(R.string.invite_friends);
    }
}
