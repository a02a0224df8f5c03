/*
 * Binds one contact row in a recipient picker, with To, Cc and Bcc toggles whose state is stored
 * on the SelectableContact itself. bind fills in the avatar, name and email and hides the toggles.
 * bindListeners then shows them, restores their selected state from the contact and wires the row
 * and toggle clicks. Each click ends in updateSelection, which sets the row highlight and calls
 * the listener only when the contact's presence in the recipients list disagrees with its selected
 * state.
 */
package com.pelmezo.android.fullcloud.viewholder;

import android.view.View;
import android.widget.TextView;

import com.pelmezo.android.fullcloud.adapter.ContactListAdapter;
import com.pelmezo.android.fullcloud.model.SelectableContact;
import com.pelmezo.android.fullcloud.ui.ImageViewWithText;
import com.mojing.android.R;

import java.util.List;

public class RecipientViewHolder {
    private View root;
    TextView toView;
    TextView ccView;
    TextView bccView;
    private ImageViewWithText avatar;
    private TextView nameView;
    private TextView emailView;
    public final View divider;
    /**
     * This class only reads the list, through contains; it never adds or removes entries itself.
     */
    private final List<SelectableContact> recipients;
    private final ContactListAdapter.ContactActionListener listener;

    public RecipientViewHolder(View view, List<SelectableContact> aRecipients, ContactListAdapter.ContactActionListener aContactActionListener) {
        root = view;
        avatar = (ImageViewWithText) view.findViewById(R.id.people_avatar);
        nameView = (TextView) view.findViewById(R.id.people_name);
        emailView = (TextView) view.findViewById(R.id.people_email);
        toView = (TextView) view.findViewById(R.id.people_to);
        ccView = (TextView) view.findViewById(R.id.people_cc);
        bccView = (TextView) view.findViewById(R.id.people_bcc);
        divider = view.findViewById(R.id.divider);
        recipients = aRecipients;
        listener = aContactActionListener;
    }

    public final void bind(final SelectableContact contact, boolean showDivider) {
        String displayName = contact.getDisplayName();
        // showDivider is passed only to the avatar's bindParticipant here.
        avatar.bindParticipant(contact, showDivider);
        this.nameView.setText(displayName);
        this.emailView.setText(contact.mEmail);
        // INVISIBLE rather than GONE keeps the toggles' space, so the row layout does not shift
        // when bindListeners shows them later.
        this.toView.setVisibility(View.INVISIBLE);
        this.ccView.setVisibility(View.INVISIBLE);
        this.bccView.setVisibility(View.INVISIBLE);
    }


    /**
     * Meant to follow bind for the same contact: bind hides the toggles, and this method makes
     * them visible again and sets the row and toggle click listeners. A row that only got bind
     * keeps its toggles hidden.
     */
    public final void bindListeners(final SelectableContact contact) {
        this.toView.setVisibility(View.VISIBLE);
        this.ccView.setVisibility(View.VISIBLE);
        this.bccView.setVisibility(View.VISIBLE);
        root.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // A contact that reports itself selected has all three flags and views cleared.
                // Otherwise the contact becomes a To recipient only: a tap on an unselected row
                // sets mToSelected and leaves Cc and Bcc off.
                if (contact.isSelected()) {
                    RecipientViewHolder.this.toView.setSelected(false);
                    RecipientViewHolder.this.ccView.setSelected(false);
                    RecipientViewHolder.this.bccView.setSelected(false);
                    contact.mToSelected = false;
                    contact.mCcSelected = false;
                    contact.mBccSelected = false;
                } else {
                    RecipientViewHolder.this.toView.setSelected(true);
                    contact.mToSelected = true;
                }
                RecipientViewHolder.this.updateSelection(contact);
            }
        });

        // Each toggle's view state is restored from the contact before its listener is set. The
        // handlers flip the view's state and copy the result into the contact, so a recycled view
        // still showing another contact's state would write the inverted value.
        RecipientViewHolder.this.toView.setSelected(contact.mToSelected);

        this.toView.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View aAnonymousView) {
                // Flips the view and copies the new state into the flag; for example, an
                // unselected To becomes selected and mToSelected becomes true.
                boolean bool = RecipientViewHolder.this.toView.isSelected();
                RecipientViewHolder.this.toView.setSelected(!bool);
                contact.mToSelected = (!bool);
                RecipientViewHolder.this.updateSelection(contact);
            }
        });

        this.ccView.setSelected(contact.mCcSelected);
        // Cc toggles exactly like To, but flips mCcSelected.
        this.ccView.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View aAnonymousView) {
                boolean bool = RecipientViewHolder.this.ccView.isSelected();
                RecipientViewHolder.this.ccView.setSelected(!bool);
                contact.mCcSelected = (!bool);
                RecipientViewHolder.this.updateSelection(contact);
            }
        });


        this.bccView.setSelected(contact.mBccSelected);
        // Bcc toggles the same way and flips mBccSelected.
        this.bccView.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View aAnonymousView) {
                boolean bool = RecipientViewHolder.this.bccView.isSelected();
                RecipientViewHolder.this.bccView.setSelected(!bool);
                contact.mBccSelected = (!bool);
                RecipientViewHolder.this.updateSelection(contact);
            }
        });

        // Applies the highlight and listener sync for the restored state right away, without
        // waiting for a click.
        this.updateSelection(contact);
    }


    /**
     * Keeps the row highlight and list membership in step with isSelected. A selected contact that
     * is missing from recipients goes to addRecipient, an unselected contact still listed goes to
     * removeRecipient, and when the two states already match no listener call is made.
     */
    final void updateSelection(SelectableContact aContact) {
        if (aContact.isSelected()) {
            root.setBackgroundResource(R.drawable.contact_listitem_pressed);
            if (!this.recipients.contains(aContact)) {
                this.addRecipient(aContact);
            }
        } else {
            // Passing resource id 0 removes the row background.
            this.root.setBackgroundResource(0);
            if (this.recipients.contains(aContact)) {
                this.removeRecipient(aContact);
            }
        }
    }

    public void addRecipient(SelectableContact aContact) {
        this.listener.onContactDeselected(aContact);
    }

    public void removeRecipient(SelectableContact aContact) {
        this.listener.onContactSelected(aContact);
    }
}
