package com.pelmezo.android.fullcloud.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmezo.android.fullcloud.BackendFixture;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetContactSyncTest extends BackendFixture {

    @Test
    public void fetchKeepsTheImportantContactsAndMarksTheAccountMigrated() throws Exception {
        final UserSession me = signIn("me@sync.example", "Me");
        backend.addContact(me.mAccount.mAccountId, "vip@sync.example", "Vip", true);
        backend.addContact(me.mAccount.mAccountId, "other@sync.example", "Other", false);
        ContactSyncManager.resetContactsMigrated(me.mAccount.mEmailAddress);

        ContactSyncManager.fetchContacts(me);
        waitUntil("the migration", () -> ContactSyncManager.isContactsMigrated(me.mAccount.mEmailAddress));
        assertEquals(1, Session.getInstance().getContacts().size());
        Contact vip = Session.getInstance().getContacts().get(0);
        assertEquals("vip@sync.example", vip.mEmail);
        assertTrue(ContactSyncManager.isSynced("vip@sync.example"));
        assertFalse(ContactSyncManager.isSynced("other@sync.example"));
    }
}
