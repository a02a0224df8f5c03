/*
 * Keeps a count of unread threads in the current multi-selection and shows either the mark-as-read
 * or the mark-as-unread action to match. updateThread is called on each select or deselect. Bus
 * events refresh the menu when action mode starts and reset the state when it ends.
 */
package com.pelmezo.android.fullcloud.helper;

import android.view.MenuItem;

import com.hwangjr.rxbus.annotation.Subscribe;
import com.pelmezo.android.fullcloud.event.EmptyEvent;
import com.pelmezo.android.fullcloud.event.RefreshEvent;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.mojing.android.R;

import java.util.HashMap;

import eu.davidea.flexibleadapter.helpers.ActionModeHelper;

public final class UnreadSelectionTracker {
    /**
     * Raised or lowered by updateThread from mUnRead, so it stays correct only if each thread is
     * selected once and its flag is unchanged between selection and deselection.
     */
    private int unreadCount;
    private HashMap<String, MailThread> threadMap;
    private ActionModeHelper menuHost;

    public UnreadSelectionTracker(ActionModeHelper menuHost) {
        this.menuHost = menuHost;
        threadMap = new HashMap<>();
        unreadCount = 0;
    }

    public final boolean updateThread(boolean selected, MailThread thread) {
        if (selected) {
            threadMap.put(thread.mThreadId, thread);

            if (thread.mUnRead) {
                ++unreadCount;
            }
        } else {
            threadMap.remove(thread.mThreadId);
            if (thread.mUnRead) {
                --unreadCount;
            }
        }

        // Example: selecting two unread threads and one read thread gives 2, showing mark-as-read;
        // deselecting both unread threads gives 0, showing mark-as-unread.
        updateMenuItems(unreadCount > 0);
        return unreadCount > 0;
    }

    private void updateMenuItems(boolean markAsRead) {
        // When menuHost.getActionMode() is null the count still changes; only the menu update is skipped.
        if (menuHost.getActionMode() == null) {
            return;
        }

        MenuItem markAsReadItem = menuHost.getActionMode().getMenu().findItem(R.id.action_mark_as_read);
        MenuItem markAsUnreadItem = menuHost.getActionMode().getMenu().findItem(R.id.action_mark_as_unread);

        markAsReadItem.setVisible(markAsRead);
        markAsUnreadItem.setVisible(!markAsRead);
        menuHost.getActionMode().invalidate();
    }

    @Subscribe
    public final void onCreateActionMode(EmptyEvent event) {
        updateMenuItems(unreadCount > 0);
    }

    @Subscribe
    public final void onDestoryActionMode(RefreshEvent event) {
        // Clearing both together keeps the map and the counter consistent for the next action
        // mode.
        threadMap.clear();
        unreadCount = 0;
    }
}
