/*
 * Posts a system notification for a mail push. It does nothing when an activity of this app is on
 * top of the most recent task, when the push has no senders, or when the user's notification
 * setting filters the push out. Otherwise it builds a conversation intent for the push's thread
 * and increments a persisted counter shown as the notification number. It also switches the
 * session to the push's account and posts under one fixed id, so each push replaces the previous
 * notification.
 */
package com.pelmezo.android.fullcloud.messaging;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.pelmezo.android.fullcloud.ConversationActivity;
import com.pelmezo.android.fullcloud.MainActivity;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.SharedPreferencesManager;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.push.PushMessage;
import com.mojing.android.R;

import java.util.List;

public final class NotificationHelper {


    public static void showNotification(Context context, PushMessage push, UserSession user) {
        Context applicationContext = context.getApplicationContext();
        final ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isMailtimeActivity = false;
        //noinspection deprecation
        final List< ActivityManager.RunningTaskInfo > runningTaskInfos = activityManager.getRunningTasks(Integer.MAX_VALUE);
        // Only the top task is checked, comparing its package name case-insensitively with this
        // app's package.
        if (!runningTaskInfos.isEmpty()) {
            final ComponentName comp = runningTaskInfos.get(0).topActivity;
            isMailtimeActivity = comp.getPackageName().equalsIgnoreCase(context.getApplicationContext().getPackageName());
        }

        if (!isMailtimeActivity && push.senders != null && push.senders.size() != 0) {
            // Only 2 and 1 can let a notification through; 0 and any other value return without
            // posting.
            switch (user.mNotificationSettings) {
                case 2: // all
                    break;
                case 1: // important only
                    if (!push.important)
                    {
                        return;
                    }
                    break;
                case 0: // none
                    return;
                default:
                    return;
            }

            String snippet = push.snippet;
            Contact from = push.senders.get(0);
            String subject = push.subject;
            String threadId = push.threadId;
            String requestId = push.accountId;

            Intent intent = ConversationActivity.createIntent(context, subject, null, true, threadId, requestId, push.important, false);

            // The counter grows by one for each notification posted: a stored 2 is shown as 3.
            int count = SharedPreferencesManager.getInt("notification_in_queue", 0);
            count += 1;
            SharedPreferencesManager.putInt("notification_in_queue", count);
            // The account named in the push becomes the current session user, found by its
            // position in the registered user list, before the notification is built.
            UserSession sender = Session.getInstance().getUserByAccountId(requestId);
            int index = Session.getInstance().getRegisteredUserList().indexOf(sender);
            Session.getInstance().switchUser(index);

            // One PendingIntent for all notifications, updated to open the newest push's conversation.
            PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                );

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Notification channels exist only from Android O. The "mailtime" channel is created
            // once with IMPORTANCE_HIGH, and later calls reuse it.
            String channelId = "mailtime";
            NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                if (channel == null) {
                    channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(channel);
                }
            }
            notificationBuilder.setContentIntent(resultPendingIntent)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setCategory("msg")
                    .setContentTitle(Html.fromHtml("<b>" + subject + "</b>"))
                    .setContentText(from.getDisplayName() + ": " + snippet)
                    .setAutoCancel(true)
                    .setNumber(count)
                    .setSound(defaultSoundUri);


            // Id 0 is used for every push, so a new notification replaces the previous one instead
            // of stacking.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }

}
