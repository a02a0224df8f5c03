/*
 * Contact picker adapter for a sticky-header list with section fast scroll. The constructor wraps
 * each contact in a SelectableContact, marks it from the current recipients, and sorts the list
 * with a collator. The constructor also records contacts that are already selected in the shared
 * selectedContacts list. visibleContacts is the shown subset. Its section tables (letters and
 * start positions) are rebuilt by rebuildSections. Both header ids and row dividers come from
 * getSectionLetter, so headers, dividers and fast scroll agree whenever the tables match
 * visibleContacts.
 */
package com.pelmezo.android.fullcloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.RecipientList;
import com.pelmezo.android.fullcloud.model.SelectableContact;
import com.pelmezo.android.fullcloud.viewholder.RecipientViewHolder;
import com.mojing.android.R;

import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public final class ContactListAdapter extends BaseAdapter implements SectionIndexer, StickyListHeadersAdapter {

	public final List<SelectableContact> contacts = new ArrayList<>();
	/**
	 * Rows actually displayed; every position used by the adapter indexes into this list, not
	 * contacts.
	 */
	public final List<SelectableContact> visibleContacts = new ArrayList<>();
	/**
	 * Emails of contacts already selected when the adapter was built.
	 */
	private final HashSet<String> emailSet = new HashSet<>();
	/**
	 * Owned by the caller and shared with each row's view holder; the constructor appends to it.
	 */
	private final List<SelectableContact> selectedContacts;
	private final ContactActionListener listener;
	private final LayoutInflater inflater;
	/**
	 * Parallel lists: sectionPositions.get(i) is the first row of sectionLetters.get(i).
	 */
	private List<Integer> sectionPositions = new ArrayList<>();
	private List<Character> sectionLetters = new ArrayList<>();
	private Map<Character, Integer> sectionIndex = new LinkedHashMap<>();

	public ContactListAdapter(Context context, List<Contact> contacts, ContactActionListener listener, RecipientList currentRecipients, List<SelectableContact> selectedContacts) {
		this.inflater = LayoutInflater.from(context);
		this.selectedContacts = selectedContacts;
		for (SelectableContact contact : this.selectedContacts) {
			emailSet.add(contact.mEmail);
		}
		this.listener = listener;
		for (Contact contact : contacts) {
			SelectableContact selectableContact = new SelectableContact(contact);
			selectableContact.markSelectionFrom(currentRecipients);
			// A contact already in the selection takes its state from that list. Otherwise, a
			// contact newly marked from the recipients is added to it.
			if (emailSet.contains(selectableContact.mEmail)) {
				selectableContact.copySelectionFrom(this.selectedContacts);
			} else if (selectableContact.isSelected()) {
				this.selectedContacts.add(selectableContact);
			}
			this.contacts.add(selectableContact);
		}
		try {
			// Sorting uses the collator's custom script order with lowercase first. If the rules
			// fail to parse, the contacts keep their input order.
			String rules = "[reorder Grek Latn Hani space punct symbol currency digit]" +
					"" +
					" [caseFirst lower]";
			final RuleBasedCollator collator = new RuleBasedCollator(rules);
			Collections.sort(this.contacts, new Comparator() {
				public int compare(Object object, Object object2) {
					SelectableContact ci_1 = (SelectableContact) object;
					SelectableContact ci_2 = (SelectableContact) object2;
					String s1 = ci_1.getDisplayName();
					String s2 = ci_2.getDisplayName();
					return collator.compare(s1, s2);
				}
			});
		} catch (ParseException e) {
			e.printStackTrace();
		}
		visibleContacts.addAll(this.contacts);
		rebuildSections(visibleContacts);
	}

	@Override
	public int getCount() {
		return visibleContacts.size();
	}

	@Override
	public Object getItem(int pos) {
		return visibleContacts.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getHeaderView(int pos, View view, ViewGroup parent) {
		HeaderHolder headerHolder;
		if (view == null) {
			headerHolder = new HeaderHolder();
			view = inflater.inflate(R.layout.contact_header, parent, false);
			headerHolder.label = (TextView) view.findViewById(R.id.contact_header);
			view.setTag(headerHolder);
		} else {
			headerHolder = (HeaderHolder) view.getTag();
		}
		SelectableContact contact = visibleContacts.get(pos);
		char headerId = getSectionLetter(contact);
		// '@' marks newly added contacts and shows the "newly added" label instead of a letter.
		if (headerId == '@') {
			headerHolder.label.setText(R.string.newly_added);
		} else {
			headerHolder.label.setText(String.valueOf(headerId));
		}
		return view;
	}

	@Override
	public long getHeaderId(int pos) {
		SelectableContact contact = visibleContacts.get(pos);
		// The header id is the section character widened to long, so rows with the same letter
		// share one header.
		return getSectionLetter(contact);
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		RecipientViewHolder viewHolder;
		if (null == view) {
			view = inflater.inflate(R.layout.contact_people_item_layout, parent, false);
			viewHolder = new RecipientViewHolder(view, selectedContacts, listener);
			view.setTag(viewHolder);
		} else {
			viewHolder = (RecipientViewHolder) view.getTag();
		}
		SelectableContact contact = visibleContacts.get(pos);
		viewHolder.bind(contact, false);
		viewHolder.bindListeners(contact);
		SelectableContact prevContact = pos > 0 ? visibleContacts.get(pos - 1) : null;
		// The first row of each section has no divider, because the header sits above it.
		boolean isFirstOfItsKind = prevContact == null || getSectionLetter(prevContact) != getSectionLetter(contact);
		viewHolder.divider.setVisibility(isFirstOfItsKind ? View.GONE : View.VISIBLE);
		return view;
	}

	@Override
	public Object[] getSections() {
		return sectionLetters.toArray();
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// With no sections every lookup returns row 0. Otherwise the index is clamped, for example
		// index 5 with three sections becomes 2.
		if (sectionPositions.size() == 0) {
			return 0;
		} else {
			if (sectionIndex >= sectionPositions.size()) {
				sectionIndex = sectionPositions.size() - 1;
			} else if (sectionIndex < 0) {
				sectionIndex = 0;
			}
			return sectionPositions.get(sectionIndex);
		}
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the section whose start is the last one at or before position. Example: with
		// starts [0, 3, 7], position 5 gives 1 and position 9 gives 2.
		for (int i = 0; i < sectionPositions.size(); i++) {
			if (position < sectionPositions.get(i)) {
				return i - 1;
			}
		}
		return sectionPositions.size() - 1;
	}

	// Newly added contacts are grouped under '@'
	private static char getSectionLetter(SelectableContact contact) {
		// Assumes a non-empty display name, since substring(0, 1) is taken.
		return contact.mNewlyAdded ? '@' : contact.getDisplayName().substring(0, 1).toUpperCase().charAt(0);
	}

	public void rebuildSections(List<SelectableContact> visibleContacts) {
		// An empty list returns here, so the previous section tables stay as they were.
		if (visibleContacts.isEmpty()) {
			return;
		}
		sectionLetters.clear();
		sectionPositions.clear();
		sectionIndex.clear();
		char first = getSectionLetter(visibleContacts.get(0));
		sectionLetters.add(first);
		sectionPositions.add(0);
		sectionIndex.put(first, 0);
		// Row 0 matches first and is skipped. Each change of letter starts a section; for example,
		// letters A, A, B, C give sections A, B, C at rows 0, 2, 3.
		for (int i = 0; i < visibleContacts.size(); i++) {
			char current = getSectionLetter(visibleContacts.get(i));
			if (current != first) {
				sectionLetters.add(current);
				sectionPositions.add(i);
				sectionIndex.put(current, i);
			} else {
				continue;
			}
			first = current;
		}
	}

	private static final class HeaderHolder {
		TextView label;
	}

	public interface ContactActionListener {
		void onContactSelected(SelectableContact contact);

		void onContactDeselected(SelectableContact contact);
	}

}
