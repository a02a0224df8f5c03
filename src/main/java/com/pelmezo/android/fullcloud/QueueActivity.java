/*
 * Hosts a web page that shows the user's place in a queue and turns navigation to custom URLs from
 * that page into native actions. onCreate records the email passed in through createIntent, loads
 * the queue page keyed by the device id, then sets up the WeChat and Weibo share clients and push
 * registration. shouldOverrideUrlLoading dispatches on the URL host to finish the queue, go back
 * to login or the tutorial, or share. Sharing relies on what onCreate set up: shareToWeibo uses
 * the shareHandler field and shareToWechat reads the API object stored in AppStateManager.
 */
package com.pelmezo.android.fullcloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.manager.AppStateManager;
import com.pelmezo.android.fullcloud.messaging.AnalyticsTracker;
import com.pelmezo.android.fullcloud.network.OkHttpClients;
import com.pelmezo.android.fullcloud.network.retrofit.MailtimeAPIManager;
import com.pelmezo.android.fullcloud.push.PushManager;
import com.pelmezo.android.fullcloud.util.DeviceUtils;
import com.pelmezo.android.fullcloud.util.Logger;
import com.mojing.android.R;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class QueueActivity extends BaseWebActivity {

    /**
     * Created in initWeiboShare during onCreate; shareToWeibo needs it to be set first.
     */
    private WbShareHandler shareHandler;
    /**
     * Scene put on each WeChat share request; it starts as the timeline scene.
     */
    private int wechatScene = SendMessageToWX.Req.WXSceneTimeline;

    /**
     * Builds the launch intent; onCreate reads the same extra key back, so the two keys must stay
     * identical.
     */
    public static Intent createIntent(Context context, String email) {
        Intent intent = new Intent(context, QueueActivity.class);
        intent.putExtra("com.pelmezo.android.extra.email", email);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before the page loads so that the enter action can later reuse this email for the
        // landing screen when no registered user exists.
        AppStateManager.getInstance().setQueueEmail(getIntent().getStringExtra("com.pelmezo.android.extra.email"));
        webView.getSettings().setDisplayZoomControls(false);
        // The queue page is keyed on the device id, the same id that reportShare sends for each
        // share.
        webView.loadUrl(OkHttpClients.backendUrl("https://queue.service.example/" + DeviceUtils.getDeviceId()));
        // Hidden at once; the page callbacks below are empty and never show it.
        loadingView.setVisibility(View.GONE);

        // Both share clients must exist before the page can fire a share action.
        initWeChat();
        initWeiboShare();

        registerPush();
    }

    private void registerPush() {
        PushManager.getInstance().registerDevice();
    }

    @Override
    protected void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    protected void onPageFinished(WebView view, String url) {

    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The host part of the URL selects the action; for example, a link with host share and
        // query app=wechat&front=3 sends a WeChat share built with index 3. Returning true keeps
        // the WebView from loading the URL, while false lets it load.
        Uri uri = Uri.parse(url);
        String appScheme = uri.getHost();
        // A URL with no host is swallowed without any action.
        if (appScheme == null) {
            // Nothing to do
            return true;
        }
        switch (appScheme) {
            case "login":
                Logger.logDebug("login from queue web");
                openLandingActivity(uri.getQueryParameter("email"), false);
                break;
            // enter: both queue flags are updated before leaving; registered users go straight to
            // MainActivity, others go to the landing screen with the stored queue email, which
            // they may change.
            case "enter":
                AnalyticsTracker.logCustomEvent(QueueActivity.this, "QF Queue Finished");
                AppStateManager.getInstance().setInQueue(false);
                AppStateManager.getInstance().setQueueFinished(true);
                if (Session.getInstance().hasRegisteredUser()) {
                    startActivity(new Intent(QueueActivity.this, MainActivity.class));
                } else {
                    openLandingActivity(AppStateManager.getInstance().getQueueEmail(), true);
                }
                finish();
                break;
            // cancel: clears the in-queue flag and restarts the task at the tutorial; CLEAR_TASK
            // with NEW_TASK drops every activity below it, and this case returns false rather than
            // true.
            case "cancel":
                AnalyticsTracker.logCustomEvent(QueueActivity.this, "QF Change Email");
                AppStateManager.getInstance().setInQueue(false);
                Intent intent = TutorialActivity.createIntentWithFlag(this, false);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                return false;
            case "share":
                final String appName = uri.getQueryParameter("app");
                // front must be a decimal integer; it becomes the number that getShareText formats
                // into the share line.
                final int index = Integer.parseInt(uri.getQueryParameter("front"));
                if ("wechat".equals(appName)) {
                    shareToWechat(index);
                } else if ("weibo".equals(appName)) {
                    shareToWeibo(index);
                }
                // The share is reported whatever the app value, even when neither branch above
                // ran; the call runs on the io scheduler, its result is ignored and a failure is
                // only logged.
                MailtimeAPIManager.getInstance().reportShare(DeviceUtils.getDeviceId())
                        .subscribeOn(Schedulers.io()).subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.logDebug("report share failed");
                    }
                });
                break;
            // Any other host is handed back so the WebView loads it normally.
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity directly instead of calling the superclass handler.
        finish();
    }

    /**
     * Opens the landing screen for sign-in; emailChangeable tells it whether the prefilled address
     * may be edited, and isAddAccount is true when a registered user already exists.
     */
    private void openLandingActivity(String email, boolean emailChangeable) {
        Intent intent = new Intent(this, LandingActivity.class);
        intent.putExtra("com.pelmezo.extra.emailChangeable", emailChangeable);
        intent.putExtra("com.pelmezo.extra.isAddAccount", Session.getInstance().hasRegisteredUser());
        // For a null or empty email the landing screen gets no email extra at all.
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra("com.pelmezo.extra.email", email);
        }
        // An empty email is logged as adding another account, and a non-empty one as adding the
        // first account.
        AnalyticsTracker.logCustomEvent(QueueActivity.this, TextUtils.isEmpty(email) ? "QF Add More Account" : "QF Add First Account");
        startActivityForResult(intent, 9002);
    }

    private void initWeiboShare() {
        shareHandler = new WbShareHandler(this);

        shareHandler.registerApp();
        shareHandler.setProgressColor(0xff33b5e5);
    }

    private void initWeChat() {
        // The created API object is kept in AppStateManager, where shareToWechat reads it;
        // registerApp uses the same app id as createWXAPI.
        AppStateManager.getInstance().setWxApi(WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false));
        AppStateManager.getInstance().getWxApi().registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * Builds a Weibo message from a text part holding a random share line and a web page card with
     * the app page link, a title, a description and a launcher-icon thumbnail.
     */
    private void shareToWeibo(int index) {
        AnalyticsTracker.logCustomEvent(this, "QF Share To Weibo");
        WeiboMultiMessage message = new WeiboMultiMessage();

        //init text object
        TextObject textObject = new TextObject();
        textObject.text = getResources().getString(R.string.share_weibo_text, getShareText(index));
        //init webpage object
        WebpageObject webpageObject = new WebpageObject();
        //initiate url
        webpageObject.actionUrl = "https://android.myapp.com/myapp/detail.htm?apkName=com.mojing.android";
        webpageObject.title = getString(R.string.share_weibo_title);
        webpageObject.description = getString(R.string.share_weibo_description);
        // The icon is scaled to 150 by 150 and the full-size bitmap freed; bitmapToBytes then
        // frees the scaled copy after encoding it.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
        bmp.recycle();
        webpageObject.thumbData = bitmapToBytes(thumbBmp, true);

        message.textObject = textObject;
        message.mediaObject = webpageObject;

        shareHandler.shareMessage(message, false);
    }

    /**
     * Sends a WeChat web page message titled with a random share line for index; the transaction
     * id is "webpage" followed by the current milliseconds.
     */
    public void shareToWechat(int index) {
        AnalyticsTracker.logCustomEvent(QueueActivity.this, "QF Share To Wechat");
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "https://android.myapp.com/myapp/detail.htm?apkName=com.mojing.android";

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = getShareText(index);
        msg.description = getResources().getString(R.string.share_wechat_content);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
        bitmap.recycle();
        msg.thumbData = bitmapToBytes(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = createUniqueId("webpage");
        req.message = msg;
        req.scene = wechatScene;
        AppStateManager.getInstance().getWxApi().sendReq(req);
    }

    /**
     * A fresh Random picks one template from the string array and formats index into it; for
     * example, a template with %d and index 3 gives a line containing 3. The array must not be
     * empty, since nextInt(0) throws.
     */
    private String getShareText(int index) {
        String[] shareText = getResources().getStringArray(R.array.share_string_array);
        Random random = new Random();
        String format = shareText[random.nextInt(shareText.length)];
        return String.format(format, index);
    }

    /**
     * Encodes the bitmap as PNG, where the quality value 100 has no effect, and optionally
     * recycles it afterwards; the recycle has to come after compress because a recycled bitmap can
     * no longer be encoded.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        if (recycle) {
            bitmap.recycle();
        }

        byte[] result = baos.toByteArray();
        // Closing a ByteArrayOutputStream has no effect, so the catch only satisfies the checked
        // exception.
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Appends the current time in milliseconds to type, or returns the bare milliseconds when type
     * is null.
     */
    private String createUniqueId(String type) {
        if (type == null) {
            return String.valueOf(System.currentTimeMillis());
        } else {
            return type + System.currentTimeMillis();
        }
    }
}
