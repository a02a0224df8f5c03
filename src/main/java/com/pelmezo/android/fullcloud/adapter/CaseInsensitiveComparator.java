/*
 * Orders SelectableContact objects by display name, ignoring case; any other argument type throws
 * ClassCastException.
 */
package com.pelmezo.android.fullcloud.adapter;

import com.pelmezo.android.fullcloud.model.SelectableContact;

import java.util.Comparator;

public final class CaseInsensitiveComparator implements Comparator {
	final ContactListAdapter adapter;

	public CaseInsensitiveComparator(ContactListAdapter contactListAdapter) {
		adapter = contactListAdapter;
	}

	public int compare(Object obj, Object obj1) {
		SelectableContact contactItem = (SelectableContact) obj;
		SelectableContact contactItem1 = (SelectableContact) obj1;
		return contactItem.getDisplayName().compareToIgnoreCase(contactItem1.getDisplayName());
	}
}
