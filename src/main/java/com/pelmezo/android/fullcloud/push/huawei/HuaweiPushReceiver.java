/*
 * Handles Huawei push callbacks. A new token triggers device registration through PushManager,
 * pass-through messages are only decoded and logged, and notification-open or button-click events
 * clear the matching notification. Every override except the message handler ends by handing the
 * call to PushReceiver. The message handler returns false instead.
 */
package com.pelmezo.android.fullcloud.push.huawei;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;
import com.pelmezo.android.fullcloud.push.PushManager;
import com.pelmezo.android.fullcloud.util.Logger;

public class HuaweiPushReceiver extends PushReceiver {

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        Logger.logDebug("!!! - token: " + token);
        // The device registers its push token again before the superclass handles it.
        PushManager.getInstance().registerDevice();

        super.onToken(context, token, extras);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
            // Decodes the bytes as UTF-8. Any exception here is caught and printed, and the method
            // still returns false.
            String content = new String(msg, "UTF-8");
            Log.i("ContentValues", "收到PUSH透传消息,消息内容为:" + content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        if(Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            // 0 is the fallback when the extras lack pushNotifyId, so the cancel below is skipped
            // in that case.
            int notifyId = extras.getInt("pushNotifyId", 0);
            Log.i("ContentValues", "收到通知栏消息点击事件,notifyId:" + notifyId);
            if(notifyId != 0) {
                // Cancels by id alone, with no tag.
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }
        }
        extras.getString("pushMsg");

        super.onEvent(context, event, extras);
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        super.onPushState(context, pushState);
    }
}
