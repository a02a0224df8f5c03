/*
 * A contact row with a check box that reports the user's choice to an OnContactCheckedListener, or
 * a status text once the participant is invited. The item passes its listener to each holder it
 * creates. Each bind points the holder at the current item and brings the box in line with
 * contact.selected without notifying the listener. User taps then reach the listener with the item
 * the holder now shows. Equality compares AlphabeticAdapter.sortKeyOf of both items.
 */
package com.pelmezo.android.fullcloud.fragment.threadlist;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelmezo.android.fullcloud.adapter.AlphabeticAdapter;
import com.pelmezo.android.fullcloud.model.SelectableParticipant;
import com.mojing.android.R;

public final class SelectableContactItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem {
    SelectableContactViewHolder viewHolder;
    boolean dividerVisible = true;
    public SelectableParticipant contact;
    OnContactCheckedListener listener;

    public SelectableContactItem(SelectableParticipant contact, OnContactCheckedListener listener) {
        this.contact = contact;
        this.listener = listener;
    }

    /**
     * Changes only the participant's flag; the check box follows at the next bind.
     */
    public final void setSelected(boolean selected) {
        contact.selected = selected;
    }


    @Override
    public boolean equals(Object inObject) {
        if (inObject instanceof SelectableContactItem) {
            SelectableContactItem inItem = (SelectableContactItem) inObject;
            return TextUtils.equals(AlphabeticAdapter.sortKeyOf(this), AlphabeticAdapter.sortKeyOf(inItem));
        }
        return false;
    }


    public final void setDividerVisible(boolean visible) {
        dividerVisible = visible;
        if (viewHolder != null) {
            viewHolder.divider.setVisibility(dividerVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.selectable_contact_people_item_layout;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        // The listener is fixed into the holder when the holder is created, not at bind time.
        return new SelectableContactViewHolder(view, adapter, listener);
    }

    @Override
    public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position) {
        SelectableContactViewHolder selectableHolder = (SelectableContactViewHolder) holder;
        viewHolder = selectableHolder;
        // Set before bindItem because holders are recycled: the check listener reports whichever
        // item the holder shows at the time.
        selectableHolder.item=this;
        selectableHolder.bindItem(contact);
        // Reapplied on every bind because a recycled holder keeps the previous item's divider
        // state.
        selectableHolder.divider.setVisibility(dividerVisible ? View.VISIBLE : View.GONE);

    }

    public interface OnContactCheckedListener {
        void onContactChecked(SelectableContactItem contactItem, boolean checked);
    }


    static final class SelectableContactViewHolder extends ContactItem.ContactViewHolder {
        CheckBox checkBox;
        TextView statusView;
        SelectableContactItem item;
        public SelectableContactViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter, final OnContactCheckedListener listener) {
            super(view, adapter);
            checkBox = (CheckBox) view.findViewById(R.id.check_button);
            statusView = (TextView) view.findViewById(R.id.tv_status);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // the check box is disabled while its state is set from the model
                    if(listener!=null&&item!=null&&checkBox.isEnabled()){
                        listener.onContactChecked(item,isChecked);
                    }

                }
            });

        }

        public final void bindItem(SelectableParticipant item) {
            super.bindContact(item);

            // Touches the box only when its state differs, for example when a recycled holder is
            // still checked from an earlier row and is now bound to an unselected participant;
            // disabling it around setChecked keeps the listener from firing.
            if (checkBox.isChecked() != item.selected) {
                checkBox.setEnabled(false);
                checkBox.setChecked(item.selected);
                checkBox.setEnabled(true);
            }
            // Invited participants get the status text in place of the check box, reading accepted
            // or invited.
            checkBox.setVisibility(!item.invited ? View.VISIBLE : View.GONE);
            statusView.setVisibility(item.invited ? View.VISIBLE : View.GONE);
            if (item.invited) {
                statusView.setText(item.accepted ? R.string.accepted : R.string.invited);
            }
        }
    }
}
