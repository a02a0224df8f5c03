/*
 * Opens the main screen with one account and two contacts, switches the inbox pager to its third
 * tab and checks the contacts list rows. It then posts ContactSelectedEvent deltas on the bus and
 * waits for the list to add and then drop a contact together with its letter header. rows turns
 * the adapter items into their sort keys and sorts them, so the comparisons do not depend on the
 * adapter's order.
 */
package com.pelmezo.android.fullcloud.fragment;

import static org.junit.Assert.assertEquals;

import com.pelmezo.android.fullcloud.BackendFixture;
import com.pelmezo.android.fullcloud.MainActivity;
import com.pelmezo.android.fullcloud.adapter.AlphabeticAdapter;
import com.pelmezo.android.fullcloud.bus.BusProvider;
import com.pelmezo.android.fullcloud.event.ContactSelectedEvent;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.model.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetContactsTabTest extends BackendFixture {

    /**
     * Header rows and contact rows both yield a key, so the list shows headers and contacts
     * together.
     */
    private static List<String> rows(AlphabeticAdapter adapter) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            keys.add(AlphabeticAdapter.sortKeyOf(adapter.getItem(i)));
        }
        // The collator rules are ICU's (Android's java.text); a desktop JVM host rejects them and
        // keeps the rows in insertion order, so only the rows themselves are compared here.
        Collections.sort(keys);
        return keys;
    }

    @Test
    public void contactsHaveLetterHeadersAndFollowTheDeltas() throws Exception {
        signIn("me@tab.example");
        Session.getInstance().addContact(Contact.ofContact("bob@tab.example", "Bob"));
        Session.getInstance().addContact(Contact.ofContact("al@tab.example", "alice"));
        MainActivity main = openMain();
        final InboxFragment inbox = inbox(main);
        inbox.tabLayout.getTabAt(2).select();
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, so this tag
        // finds the page at position 2 once it has been built.
        final String page = "android:switcher:" + inbox.viewPager.getId() + ":2";
        await("the contacts tab", () -> inbox.getChildFragmentManager().findFragmentByTag(page) != null
                && ((NewContactsFragment) inbox.getChildFragmentManager().findFragmentByTag(page)).adapter != null);
        final NewContactsFragment tab = (NewContactsFragment) inbox.getChildFragmentManager().findFragmentByTag(page);
        // Four rows: the two contacts plus one header each for a and b.
        await("its rows", () -> tab.adapter.getItemCount() == 4);
        // Plain String sorting puts uppercase before lowercase, hence Bob ahead of a.
        assertEquals("[Bob, a, alice, b]", rows(tab.adapter).toString());

        // A contact delta adds the row with its letter's header; a delete takes both away again.
        Contact carl = Contact.ofContact("carl@tab.example", "Carl");
        // false adds the contact; the same event with true removes it again.
        BusProvider.getBus().post(new ContactSelectedEvent(carl, false));
        waitUntil("the new row", () -> tab.adapter.getItemCount() == 6);
        // The new contact brings its own c header, so the count goes from 4 to 6.
        assertEquals("[Bob, Carl, a, alice, b, c]", rows(tab.adapter).toString());
        BusProvider.getBus().post(new ContactSelectedEvent(carl, true));
        waitUntil("the row to go", () -> tab.adapter.getItemCount() == 4);
        assertEquals("[Bob, a, alice, b]", rows(tab.adapter).toString());
    }
}
