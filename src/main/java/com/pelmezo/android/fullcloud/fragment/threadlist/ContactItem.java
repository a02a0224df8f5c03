/*
 * A list row for one contact, showing its avatar, display name and email above a divider that can
 * be hidden. The item remembers the holder it was last bound to, so setDividerVisible can change a
 * row already on screen, and each bind applies the stored flag again. Holder creation goes through
 * newViewHolder and binding through the typed bindViewHolder; subclasses override both to use
 * their own holder type and bind more views. Equality compares AlphabeticAdapter.sortKeyOf of both
 * items, so two contacts with the same sort key count as the same item.
 */
package com.pelmezo.android.fullcloud.fragment.threadlist;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelmezo.android.fullcloud.adapter.AlphabeticAdapter;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.ui.ImageViewWithText;
import com.pelmezo.android.fullcloud.widget.SpaceDividerView;
import com.mojing.android.R;

public class ContactItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem {
    public Contact contact;
    /**
     * Stays null until the item is first bound.
     */
    ContactViewHolder viewHolder;
    boolean dividerVisible = true;

    public ContactItem(Contact contact) {
        this.contact = contact;
    }


    /**
     * Factory hook called by createViewHolder; subclasses return a subtype of ContactViewHolder
     * here.
     */
    public ContactViewHolder newViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        return new ContactItem.ContactViewHolder(view, adapter);
    }

    public void bindViewHolder(ContactItem.ContactViewHolder holder) {
        viewHolder = holder;
        holder.bindContact(contact);
        // Visibility is set on every bind because a recycled holder keeps whatever the previous
        // item set.
        holder.divider.setVisibility(dividerVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean equals(Object inObject) {
        if (inObject instanceof ContactItem) {
            ContactItem inItem = (ContactItem) inObject;
            return TextUtils.equals(AlphabeticAdapter.sortKeyOf(this), AlphabeticAdapter.sortKeyOf(inItem));
        }
        return false;
    }

    public final void setDividerVisible(boolean visible) {
        dividerVisible = visible;
        // Before the first bind only the flag is stored, and bindViewHolder applies it later.
        if (viewHolder != null) {
            viewHolder.divider.setVisibility(dividerVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.contact_people_item_layout;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        return newViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position) {
        // The cast holds for holders made by createViewHolder, which always go through
        // newViewHolder.
        bindViewHolder((ContactItem.ContactViewHolder) holder);
    }


    static class ContactViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {

        protected ImageViewWithText avatarView;
        protected TextView nameView;
        protected TextView emailView;
        public SpaceDividerView divider;

        /**
         * Every view is looked up by id once here; the layout must contain all four ids.
         */
        public ContactViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            super(view, adapter);
            avatarView = (ImageViewWithText) view.findViewById(R.id.people_avatar);
            nameView = (TextView) view.findViewById(R.id.people_name);
            emailView = (TextView) view.findViewById(R.id.people_email);
            this.divider = (SpaceDividerView) view.findViewById(R.id.divider);
        }

        public final void bindContact(Contact contact) {
            String name = contact.getDisplayName();
            avatarView.bindParticipant(contact, false);
            nameView.setText(name);
            emailView.setText(contact.mEmail);
        }

    }
}
