/*
 * Builds the label chooser that moves threads. It does not move anything itself: a choice posts
 * one event on the bus, and every thread list registered there moves the threads it holds.
 */
package com.pelmezo.android.fullcloud.fragment.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.pelmezo.android.fullcloud.bus.BusProvider;
import com.pelmezo.android.fullcloud.event.FolderContactsEmailEvent;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.mojing.android.R;

import java.util.List;

/**
 * Dialogs for thread lists.
 */
public final class ThreadDialogs {

    private ThreadDialogs() {
    }

    /**
     * Lists the labels of the adapter. A choice posts the move of the threads as a
     * FolderContactsEmailEvent, which the thread lists holding them carry out.
     */
    public static AlertDialog createMoveDialog(final Context context, String title, final ArrayAdapter<Label> adapter,
                                               final String accountId, final List<MailThread> threads, final int count) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MailtimeAlertDialog);
        // A null title falls back to the generic move_to title.
        if (title == null) {
            builder.setTitle(R.string.move_to);
        } else {
            builder.setTitle(title);
        }
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Label tag = adapter.getItem(which);
                // The message is built now from count and the label's display name, for example
                // count 3 and "Work" formatted into moved_to. The lists that handle the event show
                // it as the snackbar text.
                BusProvider.getBus().post(new FolderContactsEmailEvent(tag, accountId, threads,
                        context.getString(R.string.moved_to, count, tag.mDisplayName)));
            }
        });
        // Cancel posts nothing, so the threads and the selection stay as they were.
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
}
