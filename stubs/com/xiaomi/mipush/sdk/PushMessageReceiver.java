// Stand-in for Xiaomi MiPush's receiver base, a push service not rebuilt here: a run hands the app's
// receiver a push by sending it an intent whose extra "kind" is "pass_through", "arrived", "clicked",
// "command" or "register", with the message's fields as further extras.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        // An intent with no kind, or a kind not listed below, reaches no callback in this stub.
        String kind = extras.getString("kind", "");
        switch (kind) {
            case "pass_through":
                onReceivePassThroughMessage(context, new MiPushMessage(extras));
                break;
            case "arrived":
                onNotificationMessageArrived(context, new MiPushMessage(extras));
                break;
            case "clicked":
                onNotificationMessageClicked(context, new MiPushMessage(extras));
                break;
            case "command":
                onCommandResult(context, new MiPushCommandMessage(extras));
                break;
            case "register":
                onReceiveRegisterResult(context, new MiPushCommandMessage(extras));
                break;
            default:
                break;
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
