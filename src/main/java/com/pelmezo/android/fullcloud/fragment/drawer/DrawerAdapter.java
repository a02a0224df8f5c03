/*
 * Supplies the navigation drawer's list rows: the constructor builds one row per registered
 * account, then add-account, archive and trash rows, and getView picks a layout by each row's
 * type. The fragment owns this adapter, edits items directly to add or strip folder rows, and then
 * calls notifyDataSetChanged. User rows must stay at the front, in the session's account order,
 * because getView looks up the account by row position.
 */
package com.pelmezo.android.fullcloud.fragment.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.util.FontUtils;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.ui.ImageViewWithText;
import com.mojing.android.R;

import java.util.ArrayList;
import java.util.List;

public final class DrawerAdapter extends BaseAdapter {

	/**
	 * Package-visible so the fragment can edit rows in place; a change only shows after
	 * notifyDataSetChanged is called on this adapter.
	 */
	List<DrawerItem> items;
	private MainNavigationDrawerFragment fragment;
	private final LayoutInflater inflater;
	
	DrawerAdapter(MainNavigationDrawerFragment fragment, Context context) {
		this.fragment = fragment;
		inflater = LayoutInflater.from(context);

		items = new ArrayList<DrawerItem>();
		List<DrawerItem> customLabels = new ArrayList<DrawerItem>();
		String trash = context.getString(R.string.trash);
		String archive = context.getString(R.string.archive);
		String addAccount = context.getString(R.string.add_account);
		Session appSession = Session.getInstance();
		List<UserSession> accounts = appSession.getRegisteredUserList();
		// Each account row gets a placeholder title and avatar, and getView fills in the real
		// name, email and avatar from the session. With two accounts, rows 0 and 1 are users and
		// rows 2 to 4 are add account, archive and trash.
		for (UserSession each : accounts) {
			items.add(new DrawerItem("User", R.drawable.default_avatar_smile, DrawerItem.ITEM_MAIN_LIST));
		}

		items.add(new DrawerItem(addAccount, R.drawable.ic_add_blue, DrawerItem.ITEM_ACCOUNT));
		items.add(new DrawerItem(archive, R.drawable.ic_archive, DrawerItem.ITEM_ACCOUNT_LIST));
		items.add(new DrawerItem(trash, R.drawable.ic_delete, DrawerItem.ITEM_TRASH_LIST));

	}
	
	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		return getDrawerItem(position);
	}

	public final DrawerItem getDrawerItem(int position) {
		return items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// The position is also the id, so ids shift whenever folder rows are removed or added.
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		DrawerItem item = getDrawerItem(position);

		// ITEM_MAIN_LIST has no case here, so account rows fall into default.
		switch (item.type) {
			case DrawerItem.ITEM_MAIN:
			case DrawerItem.ITEM_LABEL:
			case DrawerItem.ITEM_ACCOUNT_LIST:
			case DrawerItem.ITEM_TRASH_LIST:
				convertView = inflater.inflate(R.layout.main_drawer_list_item, parent, false);
				final TextView titleList = (TextView) convertView.findViewById(R.id.main_drawer_title_list);
				final ImageView iconList = (ImageView) convertView.findViewById(R.id.main_drawer_avatar_list);

				titleList.setText(item.title);
				iconList.setImageResource(item.iconRes);
				break;
			case DrawerItem.ITEM_ACCOUNT:
				convertView = inflater.inflate(R.layout.main_drawer_list_item_unscrollable, parent, false);
				final TextView titleAccount = (TextView) convertView.findViewById(R.id.main_drawer_title_list);
				final ImageView iconAccount = (ImageView) convertView.findViewById(R.id.main_drawer_avatar_list);

				titleAccount.setText(item.title);
				titleAccount.setTextColor(fragment.getResources().getColor(R.color.blue_hyperlink_color));

				FontUtils.applyFont(titleAccount, "fonts/Roboto/Roboto-Regular.ttf");
				iconAccount.setImageResource(item.iconRes);
				break;
			// Looks like the add-account row, but its divider is hidden.
			case DrawerItem.ITEM_LABEL_LIST:
				convertView = inflater.inflate(R.layout.main_drawer_list_item_unscrollable, parent, false);
				final TextView titleListUnscrollable = (TextView) convertView.findViewById(R.id.main_drawer_title_list);
				final ImageView iconListUnscrollable = (ImageView) convertView.findViewById(R.id.main_drawer_avatar_list);

				titleListUnscrollable.setText(item.title);
				FontUtils.applyFont(titleListUnscrollable, "fonts/Roboto/Roboto-Regular.ttf");
				iconListUnscrollable.setImageResource(item.iconRes);
				titleListUnscrollable.setTextColor(fragment.getResources().getColor(R.color.blue_hyperlink_color));
				convertView.findViewById(R.id.divider).setVisibility(View.GONE);
				break;
			default:
				convertView = inflater.inflate(R.layout.main_drawer_user, parent, false);
				final ImageViewWithText avatarView = (ImageViewWithText) convertView.findViewById(R.id.icon);
				// The session's account list is indexed by list position, which only lines up
				// because the constructor puts user rows first and in session order.
				UserSession userSession = (UserSession) Session.getInstance().getRegisteredUserList().get(position);
				avatarView.bindParticipant(userSession.mUser, false);
				TextView name = (TextView) convertView.findViewById(R.id.name);
				name.setText(userSession.mUser.getDisplayName());
				TextView email = (TextView) convertView.findViewById(R.id.email);
				email.setText(userSession.mUser.mEmail);
				ImageView checkBox = (ImageView) convertView.findViewById(R.id.check_box);
				// The check mark shows the active account: with current user position 1, only row
				// 1 shows it.
				if (Session.getInstance().getCurrentUserPosition() == position) {
					checkBox.setVisibility(View.VISIBLE);
				} else {
					checkBox.setVisibility(View.GONE);
				}
				break;
		}
		return convertView;
	}
	
}
