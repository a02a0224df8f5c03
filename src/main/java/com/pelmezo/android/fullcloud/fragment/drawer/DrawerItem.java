/*
 * A plain row record for the drawer list: a title, an icon resource and a type that
 * DrawerAdapter.getView switches on to pick a layout.
 */
package com.pelmezo.android.fullcloud.fragment.drawer;

public class DrawerItem {
	public String title;
	int iconRes;
	
	public int type;
	public static final int ITEM_MAIN_LIST = 0,
			ITEM_MAIN = 1,
			ITEM_ACCOUNT = 2,
			ITEM_LABEL = 3,
			ITEM_ACCOUNT_LIST = 4,
			ITEM_TRASH_LIST = 5,
			ITEM_LABEL_LIST = 6;

	/**
	 * Negative ids passed to selectItem for entries outside the list; all are -100 or lower, so
	 * none posts a DrawerItemEvent.
	 */
	public static final int ID_SETTINGS = -100;
	public static final int ID_PROMOTIONS = -101;
	public static final int ID_INVITE_FRIENDS = -102;
	public static final int ID_WALLET = -103;
	
	DrawerItem(String title, int iconRes, int itemType) {
		this.title = title;
		this.iconRes = iconRes;
		this.type = itemType;
	}
}
