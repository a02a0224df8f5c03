// Stand-in for Xiaomi MiPush's client, a push service not rebuilt here: registering makes up a reg
// id once per process; aliases are kept in memory.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class MiPushClient {
    private static String regId;
    private static final Set<String> aliases = Collections.synchronizedSet(new HashSet<String>());

    /**
     * No register result is ever broadcast here, unlike MiPush, which reports registration to the
     * app's PushMessageReceiver.
     */
    public static synchronized void registerPush(Context context, String appId, String appKey) {
        if (regId == null) {
            regId = UUID.randomUUID().toString();
        }
    }

    public static synchronized String getRegId(Context context) {
        return regId;
    }

    public static void setAlias(Context context, String alias, String category) {
        aliases.add(alias);
    }

    public static void unsetAlias(Context context, String alias, String category) {
        aliases.remove(alias);
    }
}
