// Stand-in for Xiaomi MiPush's message, a push service not rebuilt here: read from the extras
// "title", "content", "topic", "alias", "user_account" of the intent a run sends.
package com.xiaomi.mipush.sdk;

import android.os.Bundle;

public final class MiPushMessage {
    private final Bundle extras;

    MiPushMessage(Bundle extras) {
        this.extras = extras;
    }

    public String getTitle() {
        return extras.getString("title");
    }

    public String getContent() {
        return extras.getString("content");
    }

    public String getTopic() {
        return extras.getString("topic");
    }

    public String getAlias() {
        return extras.getString("alias");
    }

    public String getUserAccount() {
        return extras.getString("user_account");
    }
}
