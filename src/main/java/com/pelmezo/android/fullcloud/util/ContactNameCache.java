/*
 * Keeps a process-wide map from a contact's email to the value returned by getAllowedAvatarUrl,
 * filled from contact lists and read back by email. Contacts whose value is empty are skipped, and
 * a later contact with the same email replaces the earlier entry. A separate helper compares two
 * such URL strings by host.
 */
package com.pelmezo.android.fullcloud.util;

import android.text.TextUtils;

import com.pelmezo.android.fullcloud.model.Contact;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ContactNameCache {
    private static Map<String, String> emailNames = new HashMap<>();

    public static void cacheAll(List<Contact> contacts) {
        if (contacts != null) {
            for (Contact contact : contacts) {
                cacheName(contact);
            }
        }
    }

    public static void cacheName(Contact getter) {
        if (!TextUtils.isEmpty(getter.getAllowedAvatarUrl())) {
            emailNames.put(getter.mEmail, getter.getAllowedAvatarUrl());
        }
    }

    public static String getCachedName(String email) {
        return emailNames.get(email);
    }

    public static boolean isSameHost(String getterA, String getterB) {
        return TextUtils.equals(extractHost(getterA), extractHost(getterB));
    }

    private static String extractHost(String avatarUrl) {
        if (avatarUrl == null) {
            return null;
        }
        if (avatarUrl.contains("://")) {
            avatarUrl = avatarUrl.substring(avatarUrl.indexOf("://") + 3);
        }
        if (avatarUrl.contains("/")) {
            avatarUrl = avatarUrl.substring(0, avatarUrl.indexOf("/"));
        }
        if (avatarUrl.contains(":")) {
            avatarUrl = avatarUrl.substring(0, avatarUrl.indexOf(":"));
        }
        return avatarUrl;
    }
}
