// Stand-in for UserVoice's support portal screen (com.uservoice.uservoicesdk.activity.PortalActivity),
// which is not served here: a plain screen naming the support site UserVoice.init was given.
package com.uservoice.uservoicesdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

public class PortalActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Config config = UserVoice.getConfig();
        TextView text = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setTextSize(18);
        text.setText(config == null ? "Support portal" : "Support portal: " + config.getSite()
                + (config.getForumId() >= 0 ? "\nForum " + config.getForumId() : ""));
        setContentView(text);
        setTitle("Help");
    }
}
