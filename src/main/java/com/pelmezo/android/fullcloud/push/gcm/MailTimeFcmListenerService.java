/*
 * Handles each incoming FCM data message. It parses the data map into a PushMessage and looks up
 * the local session for its account id. For a known account it sets the dirty_timeline preference
 * and posts a ClearEvent so the timeline reloads. It then broadcasts the thread, account and
 * message ids and shows a notification built from the message and session.
 */
package com.pelmezo.android.fullcloud.push.gcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelmezo.android.fullcloud.messaging.NotificationHelper;
import com.pelmezo.android.fullcloud.messaging.MessageBroadcaster;
import com.pelmezo.android.fullcloud.event.ClearEvent;
import com.pelmezo.android.fullcloud.bus.BusProvider;
import com.pelmezo.android.fullcloud.util.Logger;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.SharedPreferencesManager;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.push.PushMessage;

/**
 * An FCM listener service that marks the timeline for refresh and shows a notification for the account the
 * received message belongs to.
 *
 */
public class MailTimeFcmListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Logger.logDebug("FCM push received!!");
        PushMessage pm = PushMessage.fromMap(message.getData());
        final UserSession userSession = Session.getInstance().getUserByAccountId(pm.accountId);
        // Messages for accounts without a local session end here, with no refresh and no
        // notification.
        if (userSession == null || userSession.mAccount.mAccountId == null) {
            return;
        }

        // Order timeline refresh
        SharedPreferencesManager.putBoolean("dirty_timeline", true);
        ClearEvent clearEvent = new ClearEvent();
        BusProvider.getBus().post(clearEvent);

        MessageBroadcaster.sendNewMessageBroadcast(this, pm.threadId, pm.accountId, pm.msgId);

        NotificationHelper.showNotification(this, pm, userSession);
    }
}
