// Stand-in for UserVoice (com.uservoice.uservoicesdk.UserVoice), which is not served here: keeps
// the Config handed to init so the portal screen can show it.
package com.uservoice.uservoicesdk;

import android.content.Context;

public class UserVoice {
    private static Config config;

    public static void init(Config config, Context context) {
        UserVoice.config = config;
    }

    public static Config getConfig() {
        return config;
    }
}
