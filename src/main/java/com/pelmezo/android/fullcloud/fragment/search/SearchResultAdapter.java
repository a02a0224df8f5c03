/*
 * Shows all contact matches of a search as one flexible-adapter row that holds a horizontally
 * scrolling RecyclerView of avatars and names. The caller sets the item's contacts list and click
 * listener. On each bind the item copies the contacts into the view holder's own list, passes the
 * listener to the holder's inner ContactAdapter and tells that adapter to redraw. The inner
 * adapter reads the holder's list by reference, and a tap on a cell forwards that contact to the
 * listener set by the latest bind.
 */
package com.pelmezo.android.fullcloud.fragment.search;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.ui.ImageViewWithText;
import com.mojing.android.R;

import java.util.ArrayList;
import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

public final class SearchResultAdapter extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem {

    /**
     * Set these before binding; a null contacts list binds an empty row.
     */
    public List<Contact> contacts;
    public ContactClickListener listener;

    @Override
    public final int getLayoutRes() {
        return R.layout.search_result_contacts;
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ContactListViewHolder(view, adapter);
    }

    @Override
    public final void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position) {
        SearchResultAdapter.ContactListViewHolder holder1 = (SearchResultAdapter.ContactListViewHolder)holder;
        List<Contact> inContacts = contacts;
        // Clearing first drops the contacts of a previous bind, since the holder can be reused for
        // another item; with a null list the row ends up empty.
        holder1.contacts.clear();
        if (inContacts != null) {
            holder1.contacts.addAll(inContacts);
        }
        ((ContactAdapter)holder1.contactList.getAdapter()).listener = listener;
        // A full refresh is needed because the shared list was changed in place without item-level
        // notifications.
        holder1.contactList.getAdapter().notifyDataSetChanged();
    }

    @Override
    public final boolean equals(Object inObject) {
        // Always false, so no instance compares equal to any other, or even to itself.
        return false;
    }


    public final class ContactListViewHolder extends FlexibleViewHolder {

        RecyclerView contactList;

        /**
         * Owned by the holder and handed by reference to the inner adapter, so both see the same
         * contents.
         */
        List<Contact> contacts = new ArrayList<>();


        public ContactListViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            contactList = (RecyclerView) view.findViewById(R.id.contact_list);
            // Scrolls horizontally in normal, non-reversed order.
            LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false);
            contactList.setLayoutManager(layoutManager);

            // The inner adapter shares this holder's list, so rebinding only refills it
            ContactAdapter adapter1 = new ContactAdapter(view.getContext(), contacts);
            contactList.setAdapter(adapter1);


        }
    }

    public final class ContactAdapter extends RecyclerView.Adapter {

        ContactClickListener listener;
        private final List<Contact> contacts;
        private final LayoutInflater inflater;

        public ContactAdapter(Context inContext, List<Contact> inContacts) {
            super();
            this.contacts = inContacts;
            this.inflater = LayoutInflater.from(inContext);
        }

        @Override
        public final int getItemCount() {
            // A null list counts as zero items; in this file the holder always passes a non-null
            // list.
            int count = 0;

            if (contacts != null) {
                count = contacts.size();
            }

            return count;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new ContactViewHolder(inflater.inflate(R.layout.search_result_contact_item, viewGroup, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ContactViewHolder holder1 = (ContactViewHolder)holder;
            // The contact is captured at bind time, so the click reports the contact that was at
            // this position when the cell was bound.
            final Contact contact = contacts.get(position);
            holder1.avatar.bindParticipant(contact, false);
            holder1.nameText.setText(contact.getDisplayName());
            holder1.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read when the tap happens, not at bind time, so a listener
                    // set by a later outer bind also applies to cells already on screen.
                    if (listener != null) {
                        listener.onContactClick(contact);
                    }
                }
            });
        }
    }

    public final class ContactViewHolder extends RecyclerView.ViewHolder {

        ImageViewWithText avatar;
        TextView nameText;

        public ContactViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageViewWithText)itemView.findViewById(R.id.people_avatar);
            nameText = (TextView)itemView.findViewById(R.id.people_name);
        }
    }

    /**
     * Receives the contact whose cell was tapped.
     */
    public interface ContactClickListener {
        void onContactClick(Contact inContact);
    }


}
