/*
 * Event wrapping one drawer item. Its toString appends the item's title, so the item must not be
 * null when the event is printed.
 */
package com.pelmezo.android.fullcloud.event;

import com.pelmezo.android.fullcloud.fragment.drawer.DrawerItem;

public final class DrawerItemEvent extends BaseEvent {
    public DrawerItem item;

    public DrawerItemEvent(DrawerItem item) {
        this.item = item;
    }

    @Override
    public final String toString() {
        return super.toString() + " : " + item.title;
    }
}
