/*
 * Shows a selectable contact list next to a chip input and keeps the two in step, so that
 * selecting a row adds a chip and adding or deleting a chip selects or clears the matching row.
 * selectedContacts is the shared record of what is selected, and it is what sendInvitations later
 * sends. setContacts rebuilds the rows, headers and chip suggestions from a contact list, and
 * refreshContacts then preselects recent contacts that are not yet invited. A typed, valid email
 * that matches no row becomes a new contact, inserted at the top under a "newly added" header.
 * After a successful send, the invited state is written to the activity's selectedInvites map so
 * that createContactItem can restore it when rows are rebuilt.
 */
package com.pelmezo.android.fullcloud.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.pelmezo.android.fullcloud.InviteFriendsActivity;
import com.pelmezo.android.fullcloud.Mailtime;
import com.pelmezo.android.fullcloud.adapter.AlphabeticAdapter;
import com.pelmezo.android.fullcloud.fragment.threadlist.ContactHeaderItem;
import com.pelmezo.android.fullcloud.fragment.threadlist.SelectableContactItem;
import com.pelmezo.android.fullcloud.library.MailTimeStore;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.model.ChipState;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.SelectableParticipant;
import com.pelmezo.android.fullcloud.network.retrofit.MailtimeAPIManager;
import com.pelmezo.android.fullcloud.util.KeyboardUtils;
import com.pelmezo.android.fullcloud.util.Logger;
import com.pelmezo.android.fullcloud.viewholder.ContactChipItem;
import com.pelmezo.android.fullcloud.widget.MailTimeProgressButton;
import com.pelmezo.android.fullcloud.widget.MaterialChipsInput.ChipEvent;
import com.pelmezo.android.fullcloud.widget.MaterialChipsInput.ChipsInput;
import com.pelmezo.android.fullcloud.widget.MaterialChipsInput.model.ChipData;
import com.mojing.android.R;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public final class InviteFriendsFragment extends NewContactsFragment implements SelectableContactItem.OnContactCheckedListener {
    /**
     * Resolved once, when the class loads, from the application's resources; isHeaderItem compares
     * its lowercase form with a header's sort key.
     */
    public static final String newlyAddedTitle =
            Mailtime.getInstance().getResources().getString(R.string.newly_added);

    /**
     * The arguments bundle is empty; the fragment reads no arguments.
     */
    public static InviteFriendsFragment newInstance() {
        Bundle args = new Bundle();
        InviteFriendsFragment fragment = new InviteFriendsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Created in onCreateView, so any method that touches it directly assumes the view already
     * exists.
     */
    ChipsInput chipsInput;
    public List<Contact> contacts;
    /**
     * Latest text typed into the chip input, set by onInputTextChanged and read by addTypedEmail
     * when input is committed.
     */
    CharSequence searchText = "";
    /**
     * Participants currently selected, in the order they were selected; rows, chips and this list
     * are updated together, and sendInvitations sends exactly these emails.
     */
    List<SelectableParticipant> selectedContacts = new ArrayList<>();
    /**
     * Made visible while an invitation request is running and hidden again by hideProgress.
     */
    View mask;
    MailTimeProgressButton inviteButton;
    /**
     * Slid in and out by updateChipsCount depending on whether anything is selected.
     */
    View controlPanel;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The parent builds the layout from getLayoutRes; the chip input, mask, control panel and
        // invite button are looked up in that view.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        chipsInput = (ChipsInput) view.findViewById(R.id.chips_input);
        // Two chips count as the same when their detail strings are equal, so a second chip with
        // the same detail is treated as a duplicate.
        chipsInput.setChipValidator(new ChipsInput.ChipValidator() {
            @Override
            public boolean isSameChip(ChipData chipA, ChipData chipB) {
                return TextUtils.equals(chipA.getDetail(), chipB.getDetail());
            }
        });
        chipsInput.addChipListener(new ChipsInput.ChipListener() {
            @Override
            public void onChipAdded(ChipData chip) {
                // Finds the first row whose email equals the chip's and selects it only if it is
                // not already selected, so a contact is never added to selectedContacts twice; the
                // loop breaks on that first match either way.
                if (chip instanceof ContactChipItem) {
                    ContactChipItem item = (ContactChipItem) chip;
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        if (adapter.getItem(i) instanceof SelectableContactItem) {
                            SelectableContactItem contactItem = (SelectableContactItem) adapter.getItem(i);
                            if (TextUtils.equals(contactItem.contact.mEmail, item.contact.mEmail)) {
                                if (!contactItem.contact.selected) {
                                    contactItem.setSelected(true);
                                    selectedContacts.add(contactItem.contact);
                                    adapter.notifyDataSetChanged();
                                    recyclerView.getLayoutManager().scrollToPosition(i);
                                }
                                break;
                            }
                        }
                    }
                    // Runs even when no row matched, so the button text and panel always reflect
                    // the current selection size.
                    updateChipsCount(selectedContacts.size());
                }
            }

            @Override
            public void onChipDeleted(ChipData chip) {
                // Mirror of onChipAdded: clears the matching row and removes it from
                // selectedContacts only if it was selected.
                if (chip instanceof ContactChipItem) {
                    ContactChipItem item = (ContactChipItem) chip;
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        if (adapter.getItem(i) instanceof SelectableContactItem) {
                            SelectableContactItem contactItem = (SelectableContactItem) adapter.getItem(i);
                            if (TextUtils.equals(contactItem.contact.mEmail, item.contact.mEmail)) {
                                if (contactItem.contact.selected) {
                                    contactItem.setSelected(false);
                                    selectedContacts.remove(contactItem.contact);
                                    adapter.notifyDataSetChanged();
                                }
                                break;
                            }
                        }
                    }
                    updateChipsCount(selectedContacts.size());
                }
            }

            @Override
            public void onInputTextChanged(CharSequence text) {
                searchText = text;
            }

            @Override
            public void hideContactList() {
                recyclerView.setVisibility(View.GONE);
            }

            @Override
            public void showContactList() {
                recyclerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onChipSelected(ChipEvent chip) {
                // The chip detail is used as the email to look up; when no row has it,
                // findContactItem returns -1 and nothing scrolls.
                int index = findContactItem(chip.getChip().getDetail());
                if (index >= 0) {
                    recyclerView.getLayoutManager().scrollToPosition(index);
                }
            }

            @Override
            public void onInputCommitted() {
                addTypedEmail();
            }
        });
        // Initial suggestions come from the session's contacts; setContacts later replaces them
        // with its own contactList.
        List<ContactChipItem> contactChips = new ArrayList<>();
        for (Contact contact: Session.getInstance().getContacts()) {
            contactChips.add(new ContactChipItem(contact));
        }
        chipsInput.setFilterableList(contactChips);

        mask = view.findViewById(R.id.mask);
        controlPanel = view.findViewById(R.id.control_panel);

        inviteButton = (MailTimeProgressButton) view.findViewById(R.id.btn_invite);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInvitations();
            }
        });

        return view;
    }

    @Override
    protected AbstractFlexibleItem createContactItem(Object obj) {
        // obj must be a Contact, or the cast throws.
        Contact contact = (Contact) obj;
        // restore invited and accepted flags
        ChipState selected = null;
        // Saved invite states are keyed by email in the activity; when the fragment is detached
        // there is no activity to ask, so no state is restored.
        if (isAdded()) {
            selected = ((InviteFriendsActivity) getActivity()).selectedInvites.get(contact.mEmail);
        }
        SelectableParticipant selectableParticipant;
        // An existing SelectableParticipant is reused, and its flags are overwritten only when a
        // saved state exists; ChipState.visible maps to invited and primary maps to accepted.
        if (contact instanceof SelectableParticipant) {
            selectableParticipant = (SelectableParticipant) contact;
            if (selected != null) {
                selectableParticipant.invited = selected.visible;
                selectableParticipant.accepted = selected.primary;
            }
        } else if (selected != null) {
            selectableParticipant = new SelectableParticipant(contact, selected.visible, selected.primary);
        } else {
            selectableParticipant = new SelectableParticipant(contact);
        }
        return new SelectableContactItem(selectableParticipant, this);
    }

    @Override
    public boolean onItemClick(int position) {
        // Header rows ignore clicks; the method returns false in every case.
        AbstractFlexibleItem item = adapter.getItem(position);
        if (item instanceof ContactHeaderItem) {
            return false;
        }
        // Any row that is not a header is assumed to be a SelectableContactItem.
        SelectableContactItem contactItem = (SelectableContactItem) adapter.getItem(position);
        SelectableParticipant contact = (SelectableParticipant) contactItem.contact;
        // Invited contacts cannot be toggled; for the others, the row, selectedContacts and the
        // chip are flipped together so they stay aligned.
        if (!contact.invited) {
            if (contactItem.contact.selected) {
                contactItem.setSelected(false);
                selectedContacts.remove(contact);
                chipsInput.removeChip(contact.mEmail);
            } else {
                contactItem.setSelected(true);
                selectedContacts.add(contact);
                chipsInput.addChip(new ContactChipItem(contact));
            }
            adapter.notifyDataSetChanged();
        }
        return false;
    }

    @Override
    public void onContactChecked(SelectableContactItem contactItem, boolean selected) {
        // Same toggle as onItemClick, but the new state comes from the checkbox instead of being
        // flipped. Only the one row is refreshed, by its position in items.
        SelectableParticipant contact = (SelectableParticipant) contactItem.contact;
        if (!contact.invited) {
            if (!selected) {
                contactItem.setSelected(false);
                selectedContacts.remove(contact);
                chipsInput.removeChip(contact.mEmail);
            } else {
                contactItem.setSelected(true);
                selectedContacts.add(contact);
                chipsInput.addChip(new ContactChipItem(contact));
            }
            adapter.notifyItemChanged(items.indexOf(contactItem));
        }
    }

    /**
     * Linear scan that returns the adapter position of the first contact row with an equal email,
     * skipping headers, or -1 when none matches.
     */
    private int findContactItem(String email) {
        int index = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof SelectableContactItem) {
                SelectableContactItem item = (SelectableContactItem) adapter.getItem(i);
                if (TextUtils.equals(item.contact.mEmail, email)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    @Override
    public void refreshContacts() {
        // update contact list
        setContacts(contacts);

        // Every recent contact that is not invited is preselected with a row flag, an entry in
        // selectedContacts and a chip; for example, three recent contacts with one already invited
        // gives two selections and two chips.
        if (adapter != null && adapter.getItemCount() > 0) {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                AbstractFlexibleItem item = adapter.getItem(i);
                if (item instanceof SelectableContactItem) {
                    // select recent contacts by default
                    SelectableParticipant participant = (SelectableParticipant) ((SelectableContactItem) item).contact;
                    if (isRecentContact(participant.mEmail) && !participant.invited) {
                        participant.selected = true;
                        selectedContacts.add(participant);
                        if (chipsInput != null) chipsInput.addChip(new ContactChipItem(participant));
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public void setContacts(List<Contact> contacts) {
        // All four collections are cleared before rebuilding, so a call fully replaces the
        // previous rows, headers and selection.
        contactList.clear();
        selectedContacts.clear();
        items.clear();
        headerCounts.clear();

        if (isAdded()) {
            InviteFriendsActivity activity = (InviteFriendsActivity) getActivity();
            String newAccountId = activity.getSelectedUser().mAccount.mAccountId;
            // When the activity's selected account differs from the stored accountId, the recent
            // contacts are cleared and reloaded for the new account before rows are classified as
            // recent.
            if (!TextUtils.equals(newAccountId, accountId)) {
                if (recentContacts != null) {
                    recentContacts.clear();
                }
                setRecentContactsData(newAccountId, null);
            }
        }
        sessionContacts = contacts;
        // A null list is allowed and produces an empty contact list.
        if (sessionContacts != null) {
            contactList.addAll(sessionContacts);
        }
        boolean foundRecent = false;
        // Null entries are skipped; the second argument to addContactItem is false for recent
        // contacts and true for all others.
        for (Contact contact : contactList) {
            if (contact != null) {
                boolean isRecent = isRecentContact(contact.mEmail);
                addContactItem(contact, !isRecent);
                if (!foundRecent && isRecent) {
                    foundRecent = true;
                }
            }
        }
        // At most one recent-contacts header is added, and only when at least one recent contact
        // was found; sortItems then places it among the rows.
        if (foundRecent) {
            items.add(createHeader(getActivity(), RECENT_CONTACTS_TITLE));
        }
        sortItems();
        markSectionStarts();

        // The adapter's contents are replaced with the rebuilt items, keeping adapter positions
        // equal to positions in items.
        if (adapter != null) {
            adapter.clear();
            adapter.addItems(0, items);
        }

        // Existing chips are dropped and suggestions are rebuilt from contactList, so stale chips
        // from a previous list do not survive.
        if (chipsInput != null) {
            chipsInput.clear();
            List<ContactChipItem> contactChips = new ArrayList<>();
            for (Contact contact: contactList) {
                contactChips.add(new ContactChipItem(contact));
            }
            chipsInput.setFilterableList(contactChips);
        }
    }

    @Override
    protected int getSortPriority(AbstractFlexibleItem flexible) {
        // Newly added contacts get 8 before the recent check, so a typed contact that is also
        // recent still gets 8; recent contacts get 4.
        if (flexible instanceof SelectableContactItem) {
            SelectableContactItem item = (SelectableContactItem) flexible;
            if (((SelectableParticipant) item.contact).newlyAdded) {
                return 8;
            }
            if (item.contact.mEmail != null) {
                if (isRecentContact(item.contact.mEmail.toString())) {
                    return 4;
                }
            } else {
                Crashlytics.log("contactEmailEmpty");
            }
        } else if (isHeaderItem(flexible)) {
            return 10;
        }
        return super.getSortPriority(flexible);
    }

    private static boolean isHeaderItem(AbstractFlexibleItem flexible) {
        if (flexible instanceof ContactHeaderItem) {
            // Matches a header only when its sort key equals the lowercased newly added title.
            return TextUtils.equals(AlphabeticAdapter.sortKeyOf(flexible), newlyAddedTitle.toLowerCase());
        }
        return false;
    }

    private void updateChipsCount(int chipsCount) {
        Logger.logDebug("!!! - chipsCount: " + chipsCount);
        // A positive count puts the number on the button; for example, 3 formats
        // invite_with_number with 3. The panel slides up from 500 pixels below, but only if it was
        // hidden.
        if (chipsCount > 0) {
            inviteButton.setText(inviteButton.getContext().getString(R.string.invite_with_number, chipsCount));
            if (controlPanel.getVisibility() == View.GONE) {
                // slide up control panel
                Animation anim = new TranslateAnimation(0, 0,500, 0);
                anim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                anim.setFillAfter(true);

                controlPanel.setVisibility(View.VISIBLE);
                controlPanel.startAnimation(anim);
            }
        } else {
            // At zero, the button returns to its plain label and the panel slides 500 pixels down,
            // but only if it was showing.
            inviteButton.setText(inviteButton.getContext().getString(R.string.invite));
            if (controlPanel.getVisibility() == View.VISIBLE) {
                // slide down control panel
                Animation anim = new TranslateAnimation(0, 0,0, 500);
                anim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The panel is hidden only after the slide finishes, so it stays on screen
                        // while it moves.
                        controlPanel.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // Kept visible during the slide; the listener hides it when the animation ends.
                controlPanel.setVisibility(View.VISIBLE);
                controlPanel.startAnimation(anim);
            }
        }
    }

    private void addTypedEmail() {
        // Nothing happens unless the trimmed text passes the email check.
        if (Util.isValidEmailAddress(searchText.toString().trim())) {
            String email = searchText.toString().trim();
            // The display name for a new contact is the part of the email before the first "@".
            String name = email.split("@")[0];

            int index = findContactItem(email);
            // If a row with this email already exists, it is selected and given a chip, and no new
            // contact is created; an already selected row is left unchanged.
            if (index >= 0 && adapter.getItem(index) instanceof SelectableContactItem) {
                // the similar contact exists in the list
                SelectableContactItem typedContact = (SelectableContactItem) adapter.getItem(index);
                if (!typedContact.contact.selected) {
                    typedContact.setSelected(true);
                    selectedContacts.add(typedContact.contact);
                    adapter.notifyDataSetChanged();
                    recyclerView.getLayoutManager().scrollToPosition(index);
                    chipsInput.addChip(new ContactChipItem(typedContact.contact));
                }
            } else {
                // create newly added contact
                SelectableParticipant typedContact = new SelectableParticipant(Contact.ofContact(email, name));
                selectedContacts.add(typedContact);
                chipsInput.addChip(new ContactChipItem(typedContact));

                typedContact.newlyAdded = true;
                contactList.add(typedContact);

                // insert at the top of the list
                SelectableContactItem contactItem = (SelectableContactItem) createContactItem(typedContact);
                contactItem.setSelected(true);
                // start and count mark the changed range to refresh; a new header makes it two
                // rows from position 0, otherwise one row at position 1.
                int start = -1, count = -1;
                // When the top row is not the newly added header, that header is inserted at
                // position 0 so the new contact can sit directly below it.
                if (!isHeaderItem((AbstractFlexibleItem) adapter.getItem(0))) {
                    // add new section header
                    AbstractFlexibleItem newHeader = createHeader(getActivity(), newlyAddedTitle);
                    items.add(0, newHeader);
                    adapter.addItem(0, newHeader);
                    start = 0; count = 2;
                } else {
                    // there is a new section already
                    AbstractFlexibleItem topItem = (AbstractFlexibleItem) adapter.getItem(1);
                    if (topItem instanceof SelectableContactItem) {
                        SelectableContactItem castItem = (SelectableContactItem) topItem;
                        castItem.setDividerVisible(true);
                    }
                    start = 1; count = 1;
                }
                contactItem.setDividerVisible(false);
                // items and the adapter get the same insert so their positions stay aligned.
                // onContactChecked looks up adapter positions through items.indexOf.
                items.add(1, contactItem);
                adapter.addItem(1, contactItem);
                if (adapter != null) {
                    Logger.logDebug("notifyItemRangeChanged!!! - index: " + start + ", count: " + count);
                    // Refreshes the range worked out above, then scrolls to its start so the new
                    // contact is on screen.
                    adapter.notifyItemRangeChanged(start, count);
                    index = start;
                } else {
                    index = -1;
                }

                if (index >= 0) {
                    recyclerView.getLayoutManager().scrollToPosition(index);
                }
            }
        }
    }

    private void sendInvitations() {
        // The button shows progress and the mask covers the screen until hideProgress runs in
        // either callback.
        inviteButton.setProgressBar(true);

        if (isAdded()) {
            KeyboardUtils.showKeyboard(getActivity(), chipsInput);
        }

        mask.setVisibility(View.VISIBLE);

        // The receivers are the emails of selectedContacts in selection order; an empty selection
        // sends an empty list.
        final List<String> emails = new ArrayList<>();
        for (SelectableParticipant contactItem: selectedContacts) {
            emails.add(contactItem.mEmail);
        }

        final String accountId = ((InviteFriendsActivity) getActivity()).getSelectedUser().mAccount.mAccountId;

        MailtimeAPIManager manager = MailtimeAPIManager.getInstance();
        // The auth token is built from the selected account id and the device serial.
        String basicAuthToken = Util.getBasicAuthToken(accountId, Build.SERIAL);
        Map<String, Object> body = new HashMap<>(1);
        body.put("receivers", emails);

        // The request runs on the IO scheduler, and both callbacks run on the main thread, where
        // views and adapters can be touched.
        manager.service.sendInvitations(basicAuthToken, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        // On success, the invited state is stored. Each sent contact becomes
                        // unselected and invited, so onItemClick and onContactChecked no longer
                        // toggle it.
                        MailTimeStore.getInstance().markContactsInvited(emails, accountId);
                        for (SelectableParticipant contactItem: selectedContacts) {
                            contactItem.selected = false;
                            contactItem.invited = true;
                            // keep invite state in the activity to restore it for new items
                            ChipState chipState = new ChipState(contactItem.mEmail, false);
                            if (isAdded()) {
                                ((InviteFriendsActivity) getActivity()).selectedInvites.put(contactItem.mEmail, chipState);
                            }
                        }
                        // Cleared only after the loop, because the loop iterates this same list.
                        selectedContacts.clear();
                        adapter.notifyDataSetChanged();
                        chipsInput.clear();
                        hideProgress();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        if (isAdded()) {
                            Toast.makeText(getActivity(), R.string.network_error_try_again, Toast.LENGTH_SHORT).show();
                        }
                        hideProgress();
                    }
                });
    }

    /**
     * Undoes the progress state set at the start of sendInvitations; both the success and the
     * error callback call it.
     */
    private void hideProgress() {
        mask.setVisibility(View.GONE);
        inviteButton.setProgressBar(false);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_invite_friends;
    }
}
