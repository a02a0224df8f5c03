package com.pelmezo.android.fullcloud.messaging;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public final class MessageBroadcaster {

    /**
     * Delivered only inside this process, to receivers registered for
     * "com.pelmezo.intent.newMsg". The extra keys must match what those receivers read.
     */
    public static void sendNewMessageBroadcast(Context context, String threadId, String accountId, String messageId) {
        Intent intent = new Intent("com.pelmezo.intent.newMsg");
        intent.putExtra("threadId", threadId);
        intent.putExtra("accountId", accountId);
        intent.putExtra("messageId", messageId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
