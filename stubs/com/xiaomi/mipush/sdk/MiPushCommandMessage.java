// Stand-in for Xiaomi MiPush's command result, a push service not rebuilt here: read from the
// extras "command", "arguments" (String array) and "result_code" (long) of the intent a run sends.
package com.xiaomi.mipush.sdk;

import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

public final class MiPushCommandMessage {
    private final Bundle extras;

    MiPushCommandMessage(Bundle extras) {
        this.extras = extras;
    }

    public String getCommand() {
        return extras.getString("command");
    }

    public List<String> getCommandArguments() {
        String[] arguments = extras.getStringArray("arguments");
        return arguments == null ? null : Arrays.asList(arguments);
    }

    public long getResultCode() {
        // A missing result_code extra reads as 0, the code MiPush uses for success.
        return extras.getLong("result_code");
    }

    @Override
    public String toString() {
        return "command=" + getCommand() + " arguments=" + getCommandArguments() + " result=" + getResultCode();
    }
}
