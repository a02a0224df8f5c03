/*
 * Listens to the recipient chips input and keeps the activity's contact list in step with it.
 * Adding a chip marks the row with the same email as a To recipient and scrolls to it. Deleting a
 * chip clears that row's To, Cc and Bcc flags. Typed text is stored on the activity, and
 * committing input hands off to the activity's select-or-add logic.
 */
package com.pelmezo.android.fullcloud;

import android.text.TextUtils;
import android.view.View;

import com.pelmezo.android.fullcloud.model.SelectableContact;
import com.pelmezo.android.fullcloud.viewholder.ContactChipItem;
import com.pelmezo.android.fullcloud.widget.MaterialChipsInput.ChipEvent;
import com.pelmezo.android.fullcloud.widget.MaterialChipsInput.ChipsInput;
import com.pelmezo.android.fullcloud.widget.MaterialChipsInput.model.ChipData;

final class ComposeNewEmailActivity$4 implements ChipsInput.ChipListener {

  final ComposeNewEmailActivity activity;

  ComposeNewEmailActivity$4(ComposeNewEmailActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onChipAdded(ChipData newChip) {
    if (newChip instanceof ContactChipItem) {
      ContactChipItem contactData = (ContactChipItem) newChip;
      // Scans the adapter's current rows in order and updates only the first row whose email
      // equals the chip contact's email exactly; nothing happens if no row matches.
      for (int i = 0; i < activity.contactAdapter.getCount(); i++) {
        SelectableContact contact = (SelectableContact) activity.contactAdapter.getItem(i);
        if (TextUtils.equals(contact.mEmail, contactData.contact.mEmail)) {
          // A row that is already selected is left unchanged, so adding a chip for it again
          // neither resets its flags nor scrolls the list.
          if (!contact.isSelected()) {
            contact.mToSelected = true;
            activity.contactAdapter.notifyDataSetChanged();
            activity.contactListView.setSelection(i);
          }
          break;
        }
      }
    }
  }

  @Override
  public final void onChipDeleted(ChipData data) {
    if (data instanceof ContactChipItem) {
      ContactChipItem contactData = (ContactChipItem) data;
      for (int i = 0; i < activity.contactAdapter.getCount(); i++) {
        SelectableContact contact = (SelectableContact) activity.contactAdapter.getItem(i);
        if (TextUtils.equals(contact.mEmail, contactData.contact.mEmail)) {
          // Only a selected row is cleared and redrawn, so deleting a chip whose row is already
          // unselected causes no refresh.
          if (contact.isSelected()) {
            contact.mToSelected = false;
            contact.mCcSelected = false;
            contact.mBccSelected = false;
            activity.contactAdapter.notifyDataSetChanged();
          }
          break;
        }
      }
    }
  }


  @Override
  public final void onInputTextChanged(CharSequence text) {
    // Kept on the activity so that selectOrAddTypedContact and the Done action can read the latest
    // typed text.
    activity.queryText = text;
  }

  @Override
  public final void hideContactList() {
    activity.contactListView.setVisibility(View.GONE);
  }

  @Override
  public final void showContactList() {
    activity.contactListView.setVisibility(View.VISIBLE);
  }

  @Override
  public final void onChipSelected(ChipEvent chipData) {
    // The chip label is compared with each row's email; a negative position means no row matched,
    // and the list is then not scrolled.
    int position = activity.findContactPosition(chipData.getChip().getLabel());
    if (position >= 0) {
      activity.contactListView.setSelection(position);
    }
  }

  @Override
  public final void onInputCommitted() {
    activity.selectOrAddTypedContact();
  }
}
