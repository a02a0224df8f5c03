/*
 * A contact row built from an invitation: the invitation's value and displayName are turned into a
 * Contact through Contact.ofContact and passed to ContactItem. It uses its own layout and a holder
 * subtype that also finds a bonus text view. Both holder factories go through createHolder, and
 * each bind repeats ContactItem's steps and then hides the bonus view.
 */
package com.pelmezo.android.fullcloud.fragment.threadlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelmezo.android.fullcloud.model.ChipState;
import com.pelmezo.android.fullcloud.model.Contact;
import com.mojing.android.R;

public final class InvitationHistoryItem extends ContactItem {
    private final ChipState invitation;

    public InvitationHistoryItem(ChipState invitation) {
        super(Contact.ofContact(invitation.value, invitation.displayName));
        this.invitation = invitation;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.invitation_history_item_layout;
    }

    private static InvitationHistoryViewHolder createHolder(View view,
                                                                eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        return new InvitationHistoryViewHolder(view, adapter);
    }

    /**
     * Both this factory and createViewHolder() return an InvitationHistoryViewHolder, so the instanceof test in
     * bindViewHolder passes for holders made here.
     */
    @Override
    public ContactItem.ContactViewHolder newViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        return createHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(ContactItem.ContactViewHolder holder) {
        // Repeats the ContactItem bind steps instead of calling super, so a change there has to be
        // made here too.
        viewHolder = holder;
        holder.bindContact(contact);
        holder.divider.setVisibility(dividerVisible ? View.VISIBLE : View.GONE);

        if (holder instanceof InvitationHistoryViewHolder) {
            InvitationHistoryViewHolder invitationHistoryHolder = (InvitationHistoryViewHolder) holder;
            // The bonus view is hidden on every bind; nothing in this item makes it visible.
            invitationHistoryHolder.bonusView.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        return createHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ContactItem.ContactViewHolder) holder);
    }

    static final class InvitationHistoryViewHolder extends ContactViewHolder {

        final TextView bonusView;

        public InvitationHistoryViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            super(view, adapter);
            // R.layout.invitation_history_item_layout must contain tv_bonus, because the bind uses
            // bonusView without a null check.
            bonusView = (TextView) view.findViewById(R.id.tv_bonus);
        }
    }
}
