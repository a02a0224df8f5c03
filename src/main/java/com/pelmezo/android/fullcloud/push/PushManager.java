/*
 * Picks one push channel for the device, sets it up and passes the resulting token to
 * RegistrationIntentService. getPushChannel makes the same ordered checks on every call, so
 * initPush and registerDevice choose the same channel as long as the ROM and Google services state
 * stay the same between calls. initPush does the SDK registration for Alibaba cloud push or Xiaomi
 * push. registerDevice reads that channel's token, sets aliases from the session's registered
 * accounts and starts the service with the token and platform as intent extras. addAlias and
 * removeAlias manage aliases through the Alibaba service fetched at construction, or unsubscribe
 * an FCM topic when FCM is available.
 */
package com.pelmezo.android.fullcloud.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelmezo.android.fullcloud.Mailtime;
import com.pelmezo.android.fullcloud.util.DeviceUtils;
import com.pelmezo.android.fullcloud.util.Logger;
import com.pelmezo.android.fullcloud.util.RomUtils;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

/**
 * The push manager that picks the push channel of the device (Xiaomi, FCM or Alibaba cloud push) and registers it
 *
 */
public final class PushManager {
    /**
     * Created on the first getInstance call and kept for the process; it holds the context
     * returned by getApplicationContext.
     */
    @SuppressLint("StaticFieldLeak")
    private static PushManager instance;

    private Context context;
    private CloudPushService cloudPushService;

    /**
     * Get singleton instance of push manager
     * @return the shared push manager
     */
    public static PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    private PushManager() {
        context = Mailtime.getInstance().getApplicationContext();
        // Fetched once here and reused by registerDevice, removeAlias and addAlias.
        cloudPushService = PushServiceFactory.getCloudPushService();
    }

    /**
     * Initialize push
     */
    public final void initPush() {
        // Only the "alipush" and "xiaomi" channels do SDK registration here; "fcm" falls to
        // default and does nothing, and registerDevice reads its token straight from
        // FirebaseInstanceId.
        switch (getPushChannel()) {
            case "alipush":
                PushServiceFactory.init(context);
                CloudPushService pushService = PushServiceFactory.getCloudPushService();
                // Read before register is called; the success callback logs this captured value.
                final String deviceId = pushService.getDeviceId();

                // Register callback
                pushService.register(context, new CommonCallback() {
                    @Override
                    public void onSuccess(String s) {
                        Logger.logDebug("init cloudchannel success");
                        Logger.logDebug("device id = " + deviceId);
                    }

                    @Override
                    public void onFailed(String s, String s1) {
                        Logger.logDebug("init cloudchannel failed -- errorcode:" +
                                s + " -- errorMessage:" + s1);
                    }
                });
                break;
            case "xiaomi":
                MiPushClient.registerPush(context, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY");
                break;
            default:
                break;
        }
    }

    /**
     * Order matters: the MIUI check runs first, so a MIUI device gets "xiaomi" even with Google
     * services. isFcmAvailable also rejects EMUI, so an EMUI device with Google services gets
     * "alipush".
     */
    private String getPushChannel() {
        if (RomUtils.isRom("MIUI")) {
            return "xiaomi";
        } else if (isFcmAvailable()) {
            return "fcm";
        } else {
            return "alipush";
        }
    }

    /**
     * Turn on MailTime push
     */
    public final void registerDevice() {
        // One intent carries the result of whichever channel is chosen, and each case below fills
        // in its own extras.
        final Intent gcmIntent = new Intent(context, RegistrationIntentService.class);
        String pushToken = null;
        String platform = null;
        String pushAlias = null;
        List<UserSession> pjsipUserList = Session.getInstance().getRegisteredUserList();
        // Sized to the number of registered users; the xiaomi and alipush cases fill it with each
        // user's account id in list order.
        String[] pushAliasList = new String[pjsipUserList.size()];

        switch (getPushChannel()) {
            case "fcm":
                platform = "fcm";
                pushToken = FirebaseInstanceId.getInstance().getToken();
                break;
            case "xiaomi":
                pushToken = MiPushClient.getRegId(context);
                // Comes from the same call as pushToken, so on this channel the otherToken extra
                // carries the same registration id.
                final String otherToken = MiPushClient.getRegId(context);

                gcmIntent.putExtra("com.pelmezo.extra.string.otherPlatform", "xiaomi");
                gcmIntent.putExtra("com.pelmezo.extra.string.otherToken", otherToken);

                // set xiaomi aliases
                platform = "xiaomi";
                for (int i = 0; i < pjsipUserList.size(); i++) {
                    pushAliasList[i] = pjsipUserList.get(i).mAccount.mAccountId;
                }
                // Each account id is set as a separate Xiaomi alias, one call per account.
                for (String alias : pushAliasList) {
                    MiPushClient.setAlias(context, alias, null);
                }
                break;
            case "alipush":
                platform = "alipush";
                pushToken = cloudPushService.getDeviceId();

                // Add push alias
                for (int i = 0; i < pjsipUserList.size(); i++) {
                    pushAliasList[i] = pjsipUserList.get(i).mAccount.mAccountId;
                }
                // Joined into one string and added in a single call; accounts a1 and a2 give
                // "a1,a2".
                pushAlias = TextUtils.join(",", pushAliasList);
                addAlias(pushAlias);
                break;
            default:
                break;
        }

        // On the fcm case, FirebaseInstanceId.getToken returns null until a token is issued, and
        // RegistrationIntentService skips registration for a null token.
        gcmIntent.putExtra("com.pelmezo.extra.string.pushPlatform", platform);
        gcmIntent.putExtra("com.pelmezo.extra.string.pushToken", pushToken);
        Logger.logDebug("rc! pushToken = " + pushToken);
        context.startService(gcmIntent);
    }

    /**
     * Unsubscribe the FCM topic or remove the push alias
     */
    public final void removeAlias(final String pushAlias) {
        // The topic name is the alias string. Without FCM, this branch does not check
        // getPushChannel: it removes the Xiaomi alias when a Xiaomi registration id exists, and it
        // also removes the Alibaba alias.
        if (isFcmAvailable()) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(pushAlias);
        } else {
            String regId = MiPushClient.getRegId(context);
            if (regId != null) {
                MiPushClient.unsetAlias(context, pushAlias, null);
            }
            cloudPushService.removeAlias(pushAlias, new CommonCallback() {
                @Override
                public void onSuccess(String s) {
                    Logger.logDebug("Remove alias success!");
                }

                @Override
                public void onFailed(String s, String s1) {
                    Logger.logError("Remove alias " + pushAlias + " failed." +
                            "errorCode: " + s + ", errorMsg:" + s1);
                }
            });
        }
    }

    /**
     * Asynchronous: the outcome arrives only through the callback, which logs it, so callers get
     * no return value or exception.
     */
    public final void addAlias(final String pushAlias) {
        cloudPushService.addAlias(pushAlias, new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                Logger.logDebug("Add alias success!");
            }

            @Override
            public void onFailed(String s, String s1) {
                Logger.logError("Add alias " + pushAlias + " failed." +
                        "errorCode: " + s + ", errorMsg:" + s1);
            }
        });
    }

    /**
     * Check to see if FCM is available
     *
     */
    public final boolean isFcmAvailable() {
        // False on EMUI or MIUI even when Google services are installed; on other ROMs the result
        // is whatever DeviceUtils reports.
        return !(RomUtils.isRom("EMUI") || RomUtils.isRom("MIUI")) && DeviceUtils.isGoogleServicesAvailable(context);
    }
}
