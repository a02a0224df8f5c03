/*
 * Lists the hosting InviteFriendsActivity's selected invitees in two sections, accepted ones
 * (primary) first and then invited ones, each under a white header showing its count.
 * refreshContacts rebuilds the inherited items list and replaces the adapter's contents; onDetach
 * calls an optional listener.
 */
package com.pelmezo.android.fullcloud.fragment;

import android.content.Context;
import android.os.Bundle;

import com.pelmezo.android.fullcloud.InviteFriendsActivity;
import com.pelmezo.android.fullcloud.fragment.threadlist.ContactHeaderItem;
import com.pelmezo.android.fullcloud.fragment.threadlist.InvitationHistoryItem;
import com.pelmezo.android.fullcloud.model.ChipState;
import com.mojing.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class InviteListFragment extends NewContactsFragment {

    private Collection<ChipState> invitees;
    public OnDetachListener listener;

    public interface OnDetachListener {
        void release();
    }

    public static InviteListFragment newInstance() {
        Bundle args = new Bundle();
        InviteListFragment fragment = new InviteListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected eu.davidea.flexibleadapter.items.AbstractFlexibleItem createContactItem(Object itemObj) {
        // Every row wraps one ChipState from the activity's selectedInvites.
        return new InvitationHistoryItem((ChipState)itemObj);
    }

    @Override protected eu.davidea.flexibleadapter.items.AbstractFlexibleItem createHeader(Context context, String title) {
        ContactHeaderItem header = new ContactHeaderItem(title);
        header.color = context.getResources().getColor(R.color.white);
        return header;
    }

    @Override public void refreshContacts() {
        // items is cleared before the isAdded check, so when detached the list ends empty and the
        // adapter is left unchanged.
        items.clear();
        if(!isAdded()) return;
        invitees = ((InviteFriendsActivity)getActivity()).selectedInvites.values();
        List<InvitationHistoryItem> invitedItems = new ArrayList<InvitationHistoryItem>();
        List<InvitationHistoryItem> acceptedItems = new ArrayList<InvitationHistoryItem>();
        for (ChipState invitee : invitees) {
            if (invitee.primary) {
                acceptedItems.add((InvitationHistoryItem) createContactItem(invitee));
            } else {
                invitedItems.add((InvitationHistoryItem) createContactItem(invitee));
            }
        }
        if (!acceptedItems.isEmpty()) {
            items.add(this.createHeader(getActivity(), getActivity().getString(R.string.accepted_with_number, acceptedItems.size())));
            // The first row of each section hides its divider so that no line sits directly under
            // the header.
            acceptedItems.get(0).setDividerVisible(false);
        }
        items.addAll(acceptedItems);
        if (!invitedItems.isEmpty()) {
            items.add(this.createHeader(getActivity(), getActivity().getString(R.string.invited_with_number, invitedItems.size())));
            invitedItems.get(0).setDividerVisible(false);
        }

        items.addAll(invitedItems);

        // The adapter may not exist yet; the items are still built, ready for later use.
        if(adapter != null) adapter.clear();
        if(adapter != null) adapter.addItems(0, items);
    }

    @Override public void onDetach() {
        super.onDetach();
        if(listener != null) listener.release();
    }

    /**
     * Returns false for every position, so no invitee row can be selected.
     */
    public boolean isSelectable(int position) {
        return false;
    }
}
