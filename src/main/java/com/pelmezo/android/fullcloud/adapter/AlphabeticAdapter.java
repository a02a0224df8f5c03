/*
 * List adapter whose fast-scroll bubble shows the uppercased first character of each item's sort
 * key. Contact rows are keyed by name or email, and section headers by their lowercased title.
 * Unknown item types log a warning and get an empty key, which gives an empty bubble.
 */
package com.pelmezo.android.fullcloud.adapter;

import android.support.annotation.NonNull;

import com.pelmezo.android.fullcloud.fragment.threadlist.ContactHeaderItem;
import com.pelmezo.android.fullcloud.fragment.threadlist.ContactItem;
import com.pelmezo.android.fullcloud.fragment.threadlist.SelectableContactItem;
import com.pelmezo.android.fullcloud.util.Logger;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

public final class AlphabeticAdapter extends FlexibleAdapter<AbstractFlexibleItem> {

	public AlphabeticAdapter(@NonNull List<AbstractFlexibleItem> items, Object listeners) {
		super(items, listeners);
	}

	@Override
	public String onCreateBubbleText(int position) {
		String sortKey = sortKeyOf(getItem(position));
		// An empty key, for example from an unknown item type, gives an empty bubble and avoids
		// substring(0, 1) on an empty string.
		if (sortKey.isEmpty()) {
			return "";
		} else {
			return sortKey.substring(0, 1).toUpperCase();
		}
	}

	public static String sortKeyOf(AbstractFlexibleItem item) {
		if (item instanceof ContactItem) {
			return ((ContactItem) item).contact.getNameOrEmail();
		} else if (item instanceof SelectableContactItem) {
			return ((SelectableContactItem) item).contact.getNameOrEmail();
		} else if (item instanceof ContactHeaderItem) {
			return ((ContactHeaderItem) item).title.toLowerCase();
		} else {
			Logger.logWarning("item type not implemented");
		}
		return "";
	}

}
