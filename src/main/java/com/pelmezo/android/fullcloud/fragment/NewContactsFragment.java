/*
 * Builds the alphabetical contact list: refreshContacts copies the session's contacts,
 * addContactItem turns each one into a row plus a header row for each new first letter, sortItems
 * orders the rows, and markSectionStarts hides dividers under headers before the adapter gets the
 * list. The items list and the headerCounts map are shared state: each full rebuild clears both,
 * and each incremental change from onContactUpdate edits both in step. Recent-contact data stored
 * through setRecentContactsData lifts those contacts' rows to the top on the next sort. Tapping a
 * contact row opens that contact's profile.
 */
package com.pelmezo.android.fullcloud.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.pelmezo.android.fullcloud.ContactProfileActivity;
import com.pelmezo.android.fullcloud.Mailtime;
import com.pelmezo.android.fullcloud.adapter.AlphabeticAdapter;
import com.pelmezo.android.fullcloud.bus.BusProvider;
import com.pelmezo.android.fullcloud.event.ContactSelectedEvent;
import com.pelmezo.android.fullcloud.fragment.threadlist.ContactHeaderItem;
import com.pelmezo.android.fullcloud.fragment.threadlist.ContactItem;
import com.pelmezo.android.fullcloud.fragment.threadlist.SelectableContactItem;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.util.Logger;
import com.mojing.android.R;

import eu.davidea.fastscroller.FastScroller;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

public class NewContactsFragment extends ResumableFragment implements FlexibleAdapter.OnItemClickListener {
    final String collatorRules = "[reorder Grek Latn Hani space punct symbol currency digit] [caseFirst lower]";
    /**
     * Resolved once, when the class loads, from the application's resources; getSortPriority
     * compares header sort keys against its lowercased form.
     */
    public static final String RECENT_CONTACTS_TITLE;

    static {
        RECENT_CONTACTS_TITLE = Mailtime.getInstance().getResources().getString(R.string.recent_contacts);
    }

    /**
     * Contacts the rows were built from: the session's contacts after each refresh, plus any that
     * onContactUpdate added later.
     */
    List<Contact> contactList;
    /**
     * Recent contacts in the set's own iteration order; isRecentContact scans at most its first
     * five entries. While this is null, no contact counts as recent.
     */
    protected SortedSet<Map.Entry<String, Integer>> recentContacts;
    /**
     * Account whose own address isRecentContact never treats as recent; when null, that exclusion
     * is skipped.
     */
    protected String accountId;
    /**
     * Rows in display order, with headers mixed among contacts; the adapter is built over this
     * list and is handed it again after each change.
     */
    List<AbstractFlexibleItem> items;
    protected AlphabeticAdapter adapter;
    /**
     * Number of contact rows under each uppercase first letter; a letter stays a key while its
     * header row is in items.
     */
    Map<String, Integer> headerCounts;
    protected List<Contact> sessionContacts;
    private FastScroller scroller;
    protected RecyclerView recyclerView;

    public NewContactsFragment() {
        this.contactList = new ArrayList<Contact>();
        this.items = new ArrayList<AbstractFlexibleItem>();
        this.headerCounts = new HashMap<String, Integer>();
    }

    public static NewContactsFragment newInstance() {
        return new NewContactsFragment();
    }

    // The contact deltas reach onContactUpdate through the bus while the fragment exists.
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusProvider.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        BusProvider.getBus().unregister(this);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(this.getLayoutRes(), container, false);
        this.recyclerView = (RecyclerView) v.findViewById(R.id.rv_contact);
        this.scroller = (FastScroller) v.findViewById(R.id.fast_scroller);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built over the same items list that refreshContacts fills, and
        // refreshContacts runs last so the new adapter is cleared and refilled with the built
        // rows.
        this.adapter = new AlphabeticAdapter(this.items, this);
        this.adapter.setDisplayHeadersAtStartUp(false);

        this.scroller.setAutoHideEnabled(true);
        this.scroller.setAutoHideDelayInMillis(1000);
        this.scroller.setIgnoreTouchesOutsideHandle(false);
        this.scroller.setMinimumScrollThreshold(70);
        this.scroller.setBubbleAndHandleColor(this.getResources().getColor(R.color.mailtime_blue));

        this.recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(this.getActivity()));
        this.recyclerView.setAdapter(this.adapter);

        this.adapter.setFastScroller(this.scroller);

        this.refreshContacts();
    }

    /**
     * Adds one contact row and, when addHeader is true and the contact's uppercase first letter
     * has no count yet, a header row for that letter; the returned count is the number of rows
     * added. Example: adding "anna" and then "Adam" both give the key "A". The first call adds the
     * contact and the header and returns 2 with count 1; the second only raises the count to 2 and
     * returns 1. Rows are appended unsorted, so sortItems must run before display. An empty
     * display name makes substring throw.
     */
    protected final AddedItems addContactItem(Contact contact, boolean addHeader) {
        String displayName = contact.getDisplayName();
        char capital = displayName.substring(0, 1).toUpperCase().charAt(0);
        AbstractFlexibleItem contactItem = this.createContactItem(contact);
        this.items.add(contactItem);
        if (addHeader) {
            //if new header is going to be created
            if (!this.headerCounts.containsKey(String.valueOf(capital))) {
                AbstractFlexibleItem header = this.createHeader(this.getActivity(), String.valueOf(capital));
                this.items.add(header);
                this.headerCounts.put(String.valueOf(capital), 1);
                return new AddedItems(contactItem, 2);
            } else {
                this.headerCounts.put(String.valueOf(capital), this.headerCounts.get(String.valueOf(capital)).intValue() + 1);
                return new AddedItems(contactItem, 1);
            }
        }
        return new AddedItems(contactItem, 1);
    }

    /**
     * When the fragment is not added, the header keeps its default color and the given context is
     * never used, so a null activity is not touched.
     */
    protected AbstractFlexibleItem createHeader(Context context, String title) {
        ContactHeaderItem header = new ContactHeaderItem(title);
        if (this.isAdded())
            header.color = context.getResources().getColor(R.color.list_header_gray);
        return header;
    }

    /**
     * Subclasses can override this to build other row types; this version casts its argument to
     * Contact.
     */
    protected AbstractFlexibleItem createContactItem(Object item) {
        Contact contact = (Contact) item;
        ContactItem contactItem = new ContactItem(contact);
        return contactItem;
    }

    /**
     * Sorts items in place with a collator built from the rule string; if the rules fail to parse,
     * the ParseException is printed and items keep their current order.
     */
    protected final void sortItems() {
        try {
            List<AbstractFlexibleItem> source = this.items;
            final RuleBasedCollator collator = new RuleBasedCollator("[reorder Grek Latn Hani space punct symbol currency digit] [caseFirst lower]");
            // Higher priority first, then by collated sort key, headers before their entries
            Collections.sort(source, new Comparator<AbstractFlexibleItem>() {
                @Override
                public int compare(AbstractFlexibleItem lhs, AbstractFlexibleItem rhs) {
                    int p0 = NewContactsFragment.this.getSortPriority(lhs);
                    int p1 = NewContactsFragment.this.getSortPriority(rhs);
                    // Example: a recent contact (4) against a plain contact (0) gives a difference
                    // of 4, returned as -4, so the recent row sorts first.
                    int priorityDiff = p0 - p1;
                    if (priorityDiff != 0) {
                        return -priorityDiff;
                    }
                    String nameL = AlphabeticAdapter.sortKeyOf(lhs);
                    String nameR = AlphabeticAdapter.sortKeyOf(rhs);
                    int alphaDiff = collator.compare(nameL, nameR);
                    // When the collation keys tie, a header is placed before the other item.
                    if (alphaDiff == 0) {
                        if (lhs instanceof ContactHeaderItem) {
                            return -1;
                        } else if (rhs instanceof ContactHeaderItem) {
                            return 1;
                        }
                    }
                    return alphaDiff;
                }
            });
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives priority 6 to a header whose sort key equals the lowercased recent-contacts title and
     * 4 to a contact whose email isRecentContact accepts. Everything else gets 0, including
     * contacts without an email, which are also logged to Crashlytics.
     */
    protected int getSortPriority(AbstractFlexibleItem item) {
        int priority = 0;
        if (item instanceof ContactItem) {
            ContactItem contactItem = (ContactItem) item;
            if (contactItem.contact.mEmail != null) {
                if (this.isRecentContact(contactItem.contact.mEmail.toString())) {
                    priority = 4;
                }
            } else {
                Crashlytics.log("contactEmailEmpty");
            }
        } else if (item instanceof ContactHeaderItem) {
            if (TextUtils.equals(AlphabeticAdapter.sortKeyOf(item), RECENT_CONTACTS_TITLE.toLowerCase())) {
                priority = 6;
            }
        }

        return priority;
    }

    /**
     * Returns false when no recent data is set, and for the account's own address when an
     * accountId is known; otherwise it walks the set in order. Example: an email that matches only
     * the sixth entry returns false, because the counter reaches 5 after the fifth non-matching
     * entry.
     */
    public final boolean isRecentContact(String email) {
        if (this.recentContacts != null) {
            if (this.accountId != null && TextUtils.equals(email, Session.getInstance().getUserByAccountId(this.accountId).mAccount.mEmailAddress)) return false;
            Iterator iterator = this.recentContacts.iterator();
            int count = 0;
            // Only the first five recent contacts count
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (TextUtils.equals(email, (String) entry.getKey())) {
                    Logger.logDebug("recent contact!!! - email: " + email);
                    return true;
                }
                if (++count >= 5) return false;
            }
        }
        return false;
    }

    /**
     * Full rebuild: clears the rows, the counts and the contact list, reloads from the session
     * skipping null contacts, then sorts and marks dividers. Before onActivityCreated the adapter
     * is null, so only items is rebuilt, and the adapter created there starts from it.
     */
    public void refreshContacts() {
        this.contactList.clear();
        this.items.clear();
        this.headerCounts.clear();
        this.sessionContacts = Session.getInstance().getContacts();
        this.contactList.addAll(this.sessionContacts);
        for (Contact contact : this.contactList) {
            if (contact != null) this.addContactItem(contact, true);
        }
        this.sortItems();
        this.markSectionStarts();
        if (this.adapter != null) {
            this.adapter.clear();
            this.adapter.addItems(0, this.items);
        }
    }

    @Override
    public boolean onItemClick(int position) {
        // Header rows do nothing; both branches return false.
        if (this.adapter.getItem(position) instanceof ContactHeaderItem) return false;
        ContactItem item = (ContactItem) this.adapter.getItem(position);
        Contact contact = item.contact;
        Activity activity = this.getActivity();
        this.startActivity(ContactProfileActivity.createIntent(activity, contact));
        return false;
    }

    @Subscribe
    public void onContactUpdate(ContactSelectedEvent event) {
        Logger.logDebug("receive update event!!!");
        Contact contact = event.contact;
        // When a letter's count reaches zero, its header goes too. The adapter keeps its own copy
        // of the rows, so it is handed the changed list.
        if (event.selected) {
            ContactItem item = this.findContactItem(contact.mEmail);
            if (item != null) {
                this.items.remove(item);
                String displayName = contact.getDisplayName();
                char capital = displayName.substring(0, 1).toUpperCase().charAt(0);
                if (this.headerCounts.containsKey(String.valueOf(capital))) {
                    int count = this.headerCounts.get(String.valueOf(capital)).intValue() - 1;
                    this.headerCounts.put(String.valueOf(capital), count);
                    if (count == 0) {
                        // List.remove drops the first element equal to a newly built header for
                        // the same letter, so the old header goes only if ContactHeaderItem
                        // equality matches it.
                        this.items.remove(this.createHeader(this.getActivity(), String.valueOf(capital)));
                        this.headerCounts.remove(String.valueOf(capital));
                    }
                    this.markSectionStarts();
                    if (this.adapter != null) {
                        this.adapter.clear();
                        this.adapter.addItems(0, this.items);
                    }
                }
            }
        } else {
            ContactItem contactItem = this.findContactItem(contact.mEmail);
            if (contactItem != null) {
                contactItem.contact = contact;
                if (this.adapter != null) {
                    // The adapter position is taken as the row's index in items, so the adapter is
                    // expected to hold the rows in the same order.
                    this.adapter.notifyItemChanged(this.items.indexOf(contactItem));
                }
            } else {
                this.contactList.add(contact);
                AddedItems addedItem = this.addContactItem(contact, true);
                this.sortItems();
                this.markSectionStarts();
                if (this.adapter != null) {
                    // 1 or 2 rows (with a new header) went in; the adapter gets the new list.
                    this.adapter.clear();
                    this.adapter.addItems(0, this.items);
                }
            }
        }
    }

    /**
     * Linear scan that returns the first contact row whose email matches, or null; rows that share
     * one email cannot be told apart.
     */
    private ContactItem findContactItem(String email) {
        if (this.contactList != null) {
            for (AbstractFlexibleItem item : this.items) {
                if (item instanceof ContactItem) {
                    ContactItem contactItem = (ContactItem) item;
                    if (TextUtils.equals(contactItem.contact.mEmail, email)) return contactItem;
                }
            }
        }
        return null;
    }

    /**
     * From the second row on, each ContactItem or SelectableContactItem hides its divider when the
     * row above it is a header and shows it otherwise; the first row is never changed.
     */
    protected final void markSectionStarts() {
        if (this.items == null || this.items.size() <= 0) return;
        for (int i = 1; i < this.items.size(); i++) {
            AbstractFlexibleItem item = this.items.get(i);
            if (item instanceof ContactItem) {
                ContactItem contactItem = (ContactItem) item;
                boolean showDivider = !(this.items.get(i-1) instanceof ContactHeaderItem);
                contactItem.setDividerVisible(showDivider);
            } else if (item instanceof SelectableContactItem) {
                SelectableContactItem contactItem = (SelectableContactItem) item;
                boolean showDivider = !(this.items.get(i-1) instanceof ContactHeaderItem);
                contactItem.setDividerVisible(showDivider);
            }
        }
    }

    /**
     * Stores the recent data and then rebuilds the whole list, so the new priorities take effect
     * at once.
     */
    public final void updateRecentContacts(String accountId, SortedSet<Map.Entry<String, Integer>> sortedRecentContacts) {
        this.setRecentContactsData(accountId, sortedRecentContacts);
        this.refreshContacts();
    }

    /**
     * Only stores the data; rows keep their order until the next refreshContacts or sortItems.
     */
    public final void setRecentContactsData(String accountId, SortedSet<Map.Entry<String, Integer>> sortedRecentContacts) {
        this.recentContacts = sortedRecentContacts;
        this.accountId = accountId;
    }

    protected int getLayoutRes() {
        return R.layout.fragment_new_contacts;
    }

    /**
     * Result of addContactItem: the contact row it created and how many rows, 1 or 2, went into
     * items.
     */
    final class AddedItems {
        public AbstractFlexibleItem item;
        public int count;

        public AddedItems(AbstractFlexibleItem item, int count) {
            this.item = item;
            this.count = count;
        }
    }
}
