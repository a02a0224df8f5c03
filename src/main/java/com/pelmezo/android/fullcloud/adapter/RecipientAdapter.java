/*
 * Lists the participants of a message in a ListView, each tagged with a role code that is shown as
 * a from, to, cc or bcc label. setRecipients flattens a RecipientList into typed participants,
 * grouped by role. getView reuses rows through a holder stored in the view tag. It marks a
 * participant as self when the flag is set or when the address matches the current user's.
 * changeRecipientType changes one participant's role, may drop an equal entry, sorts the list and
 * refreshes.
 */
package com.pelmezo.android.fullcloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.RecipientList;
import com.pelmezo.android.fullcloud.model.TypedParticipant;
import com.pelmezo.android.fullcloud.ui.ImageViewWithText;
import com.mojing.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RecipientAdapter extends BaseAdapter {
    /**
     * Public and mutable. Its order comes from setRecipients and later from sorting in
     * changeRecipientType.
     */
    public final List<TypedParticipant> recipients = new ArrayList<TypedParticipant>();
    private final LayoutInflater inflater;
    /**
     * When true, every row's avatar is bound as self, whatever the address.
     */
    private final boolean ownEmailAsSelf;

    /**
     * setRecipients runs before ownEmailAsSelf is assigned. This order is harmless because
     * setRecipients does not read the flag.
     */
    public RecipientAdapter(Context context, RecipientList recipientList, boolean ownEmailAsSelf1) {
        inflater = LayoutInflater.from(context);
        setRecipients(recipientList);
        ownEmailAsSelf = ownEmailAsSelf1;
    }
    /**
     * Keeps the child view lookups of one row. It is stored in the row's tag so they are done only
     * once per inflated view.
     */
    private static final class PeopleViewHolder {
        public ImageViewWithText avatar;
        public TextView emailText;
        public TextView nameText;
        public TextView typeText;

        PeopleViewHolder(View view) {
            avatar = (ImageViewWithText) view.findViewById(R.id.people_avatar);
            nameText = (TextView) view.findViewById(R.id.people_name);
            emailText = (TextView) view.findViewById(R.id.people_email);
            typeText = (TextView) view.findViewById(R.id.people_type);
        }
    }

    public final int getCount() {
        return recipients.size();
    }

    public final Object getItem(int position) {
        return getRecipient(position);
    }

    public final long getItemId(int position) {
        return (long) position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        PeopleViewHolder peopleViewHolder;
        // A recycled convertView already has a holder in its tag. Only a new view is inflated and
        // tagged.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.drawer_people_item_layout, parent, false);
            peopleViewHolder = new PeopleViewHolder(convertView);
            convertView.setTag(peopleViewHolder);
        } else {
            peopleViewHolder = (PeopleViewHolder) convertView.getTag();
        }
        TypedParticipant recipient = recipients.get(position);
        boolean isSelf = ownEmailAsSelf;
        // TextUtils.equals also returns true when both values are null.
        if (TextUtils.equals(recipient.mEmail, Session.getInstance().getCurrentUser().mAccount.mEmailAddress)) {
            isSelf = true;
        }
        peopleViewHolder.avatar.bindAvatar(recipient, isSelf, false);
        peopleViewHolder.nameText.setText(recipient.getDisplayName());
        peopleViewHolder.emailText.setText(recipient.mEmail);
        TextView typeView = peopleViewHolder.typeText;
        int type = recipient.mType;
        int stringRes = 0;
        // Maps role code to label. Any code outside 0 to 3 throws IllegalArgumentException, so
        // codes passed to changeRecipientType must stay in that range.
        switch (type) {
            case 0:
                stringRes = R.string.from_tag;
                break;
            case 1:
                stringRes = R.string.to_tag;
                break;
            case 2:
                stringRes = R.string.cc_tag;
                break;

            case 3:
                stringRes = R.string.bcc_tag;
                break;
            default:
                throw new IllegalArgumentException("Unknown type");
        }
        typeView.setText(stringRes);

        return convertView;
    }
     public final TypedParticipant getRecipient(int position) {
        return recipients.get(position);
    }

    /**
     * Clears the list and then appends entries in fixed role order: from (0), to (1), cc (2), bcc
     * (3). One from contact and two to contacts give position 0 as from and positions 1 and 2 as
     * to. No notify is called here.
     */
    public final void setRecipients(RecipientList recipientList) {
        recipients.clear();
        for (Contact contact : recipientList.mFromList) {
            recipients.add(new TypedParticipant(contact, 0));
        }
        for (Contact contact : recipientList.mToList) {
            recipients.add(new TypedParticipant(contact, 1));
        }
        for (Contact contact : recipientList.mCcList) {
            recipients.add(new TypedParticipant(contact, 2));
        }
        for (Contact contact : recipientList.mBccList) {
            recipients.add(new TypedParticipant(contact, 3));
        }
    }

    /**
     * Sets the new role on the entry at position. Whenever another entry equals it, the entry at
     * position is removed. The list is then sorted by TypedParticipant's own ordering and all rows
     * are refreshed.
     */
    public final void changeRecipientType(int position, int type) {
        TypedParticipant recipient = recipients.get(position);
        recipient.mType = type;
        for (int i = 0; i < recipients.size(); i++) {
            if (i != position && recipients.get(i).equals(recipient)) {
                recipients.remove(position);
            }
        }
        Collections.sort(recipients);
        notifyDataSetChanged();
    }
}
