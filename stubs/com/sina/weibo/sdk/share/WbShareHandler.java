// Stand-in for the Weibo SDK's WbShareHandler (com.sina.weibo.sdk.share), which is not served here.
// Weibo is not installed on this machine: the handler logs each share instead of handing it on.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.util.Log;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    private final Activity activity;
    private boolean registered;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean registerApp() {
        registered = true;
        return true;
    }

    /**
     * Empty in this stub; the SDK colours the progress bar it shows while sharing.
     */
    public void setProgressColor(int color) {
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        Log.i("WbShareHandler", (registered ? "share from " : "unregistered share from ")
                + activity.getClass().getSimpleName() + ": " + (message.textObject != null ? message.textObject.text : ""));
    }
}
