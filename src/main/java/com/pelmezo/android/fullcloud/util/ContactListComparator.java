package com.pelmezo.android.fullcloud.util;

import com.pelmezo.android.fullcloud.model.Contact;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

        // Duplicates collapse here: [a,a,b] against [a,b,b] passes the size check, but the second
        // b is no longer in the set, so the result is false.
        Set<String> emailsA = new HashSet<>();
        for (Contact contact : listA) {
            if (!emailsA.contains(contact.mEmail)) {
                emailsA.add(contact.mEmail);
            }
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
