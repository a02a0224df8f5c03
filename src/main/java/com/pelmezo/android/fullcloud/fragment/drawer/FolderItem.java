/*
 * A folder row of type ITEM_LABEL that is equal to another only by folder id, so the fragment can
 * skip duplicates with contains.
 */
package com.pelmezo.android.fullcloud.fragment.drawer;

import android.text.TextUtils;

import com.mojing.android.R;

public final class FolderItem extends DrawerItem {

	String folderId;
	
	public FolderItem(String folderId, String title) {
		super(title, R.drawable.ic_folder_gray, ITEM_LABEL);
		this.folderId = folderId;
	}

	@Override
	public final boolean equals(Object o) {
		// Folder items with the same id match even if their titles differ, and two null ids also
		// match.
		if (o instanceof FolderItem) {
			FolderItem folderItem = (FolderItem) o;
			return TextUtils.equals(this.folderId, folderItem.folderId);
		}
		return super.equals(o);
	}

	
}
