/*
 * Receives callbacks from the Xiaomi push SDK and copies the values they carry into this
 * receiver's fields. The three message callbacks (pass-through, notification arrived, notification
 * clicked) share one body. Each logs the title, stores the content and stores at most one of
 * topic, alias or user account. The two command callbacks take up to two arguments from the
 * command message. Only when the result code is 0 do they copy those arguments into the field that
 * matches the command name. The callbacks return nothing to the SDK; they only log and update this
 * object's state.
 */
package com.pelmezo.android.fullcloud.push.xiaomi;

import android.content.Context;
import android.text.TextUtils;

import com.pelmezo.android.fullcloud.util.Logger;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class XiaoMiPushReceiver extends PushMessageReceiver {

    /**
     * Set only by a successful register command, in either of the two command callbacks.
     */
    private String regId;
    private long resultCode = -1;
    private String content;
    private String topic;
    private String alias;
    private String userAccount;
    private String startTime;
    private String endTime;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        Logger.logDebug("Xiaomi = " + message.getTitle());
        content = message.getContent();
        // Topic takes priority: if the message has a topic, alias and user account are left
        // untouched even when present; a message with none of the three leaves all three fields as
        // they were.
        if (!TextUtils.isEmpty(message.getTopic())) {
            topic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            alias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            userAccount = message.getUserAccount();
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Logger.logDebug("Xiaomi = " + message.getTitle());
        content = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            topic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            alias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            userAccount = message.getUserAccount();
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Logger.logDebug("Xiaomi = " + message.getTitle());
        content = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            topic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            alias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            userAccount = message.getUserAccount();
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Logger.logDebug("Xiaomi = " + message);
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The argument list may be null or short; each index is checked so a missing argument
        // becomes null instead of throwing, e.g. a one-element list gives cmdArg1 set and cmdArg2
        // null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if("register".equals(command)) {
            // A non-zero result code leaves the previous value in place.
            if (message.getResultCode() == 0L) {
                regId = cmdArg1;
            }
        } else if("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                alias = cmdArg1;
            }
        } else if("unset-alias".equals(command)) {
                // A successful unset also stores the argument, so the alias field then holds the
                // alias named in the command rather than being cleared.
                if (message.getResultCode() == 0L) {
                    alias = cmdArg1;
                }
        } else if("subscribe-topic".equals(command)) {
                if (message.getResultCode() == 0L) {
                    topic = cmdArg1;
                }
        } else if("unsubscibe-topic".equals(command)) {
                if (message.getResultCode() == 0L) {
                    topic = cmdArg1;
                }
        } else if("accept-time".equals(command)) {
                // This is the only command that reads both arguments, storing them as the start
                // and end of the time window.
                if (message.getResultCode() == 0L) {
                    startTime = cmdArg1;
                    endTime = cmdArg2;
                }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Logger.logDebug("Xiaomi : " + message);
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        // Only the register command is acted on here; any other command reaching this callback is
        // just logged.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                regId = cmdArg1;
                Logger.logDebug("Xiaomi regid = " + regId);
            }
        }
    }
}
