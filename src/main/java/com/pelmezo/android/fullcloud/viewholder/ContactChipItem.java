/*
 * Adapts a Contact to the chip input's ChipData interface: the id is the contact id, the label is
 * the display name, the detail is the email, and the avatar is an optional URI.
 */
package com.pelmezo.android.fullcloud.viewholder;

import android.net.Uri;
import android.text.TextUtils;

import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.widget.MaterialChipsInput.model.ChipData;

public final class ContactChipItem implements ChipData {
    public final Contact contact;

    public ContactChipItem(Contact contact) {
        this.contact = contact;
    }

    @Override
    public final Object getId() {
        return this.contact.contactId;
    }

    @Override
    public final Uri getAvatarUri() {
        String allowedAvatarUrl = this.contact.getAllowedAvatarUrl();
        // TextUtils.isEmpty treats null and empty alike, so either one gives a null URI and the
        // chip gets no avatar URI.
        if (TextUtils.isEmpty(allowedAvatarUrl)) {
            return null;
        }
        return Uri.parse(allowedAvatarUrl);
    }

    @Override 
    public final String getLabel() {
        return this.contact.getDisplayName();

    }

    @Override 
    public final String getDetail() {
        return this.contact.mEmail;
    }
}
