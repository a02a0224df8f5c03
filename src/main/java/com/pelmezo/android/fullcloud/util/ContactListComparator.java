package com.pelmezo.android.fullcloud.util;

import com.pelmezo.android.fullcloud.model.Contact;

import java.util.ArrayList;
import java.util.List;

public final class ContactListComparator {

    /**
     * Order-insensitive comparison by email; both null counts as equal, one null as different.
     */
    public static boolean sameContacts(List<Contact> listA, List<Contact> listB) {
        if (listA == null && listB == null) {
            return true;
        }
        if (listA == null || listB == null) {
            return false;
        }

        if (listA.size() != listB.size()) {
            return false;
        }

        // Each email of listA is kept once per occurrence, so [a,a] matches [a,a] and [a,a,b]
        // does not match [a,b,b].
        List<String> emailsA = new ArrayList<>();
        for (Contact contact : listA) {
            emailsA.add(contact.mEmail);
        }
        for (Contact contactB : listB) {
            if (emailsA.contains(contactB.mEmail)) {
                emailsA.remove(contactB.mEmail);
            } else {
                return false;
            }
        }
        return emailsA.isEmpty();
    }

}
