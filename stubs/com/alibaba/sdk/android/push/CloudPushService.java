// Stand-in for Alibaba Cloud Push's service, a push service not rebuilt here: the device id is made
// up once per process, registration and aliases succeed at once and are kept in memory.
package com.alibaba.sdk.android.push;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class CloudPushService {
    private final String deviceId = UUID.randomUUID().toString().replace("-", "");
    private final Set<String> aliases = Collections.synchronizedSet(new HashSet<String>());

    public String getDeviceId() {
        return deviceId;
    }

    public void register(Context context, CommonCallback callback) {
        callback.onSuccess(deviceId);
    }

    public void addAlias(String alias, CommonCallback callback) {
        aliases.add(alias);
        callback.onSuccess(alias);
    }

    public void removeAlias(String alias, CommonCallback callback) {
        if (aliases.remove(alias)) {
            callback.onSuccess(alias);
        } else {
            callback.onFailed("NO_SUCH_ALIAS", alias);
        }
    }
}
