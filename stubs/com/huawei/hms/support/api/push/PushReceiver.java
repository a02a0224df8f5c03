// Stand-in for Huawei HMS push's receiver base, a push service not rebuilt here: a run hands the
// app's receiver a push by sending it an intent with the extra "token" (a new token), "pushMsg"
// (a byte array, a pass-through message) or "event" (an Event name, with the event's extras).
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class PushReceiver extends BroadcastReceiver {

    public enum Event {
        NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        if (extras.containsKey("token")) {
            onToken(context, extras.getString("token"), extras);
        } else if (extras.containsKey("pushMsg") && extras.getByteArray("pushMsg") != null) {
            onPushMsg(context, extras.getByteArray("pushMsg"), extras);
        } else if (extras.containsKey("event")) {
            onEvent(context, Event.valueOf(extras.getString("event")), extras);
        } else if (extras.containsKey("pushState")) {
            onPushState(context, extras.getBoolean("pushState"));
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public void onPushState(Context context, boolean pushState) {
    }
}
