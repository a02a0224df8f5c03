/*
 * Drives the mail provider's web pages in a WebView to turn on IMAP/SMTP for the user's account
 * and read back the one-time authorization code, then returns it to the caller as an activity
 * result. The integer field step is a state machine shared by the page callbacks and a repeating
 * timer. Page callbacks move it through login (1, 2) and onto the settings page (3, 4), and the
 * timer acts on it every second. JavaScript scripts click the IMAP/SMTP switch (4 or 5), open the
 * code dialog (6), read the code (7) and save mail settings (8) before step 10 finishes the
 * activity. The evaluating flag keeps a multi-step script chain from being started again by the
 * next tick while its callbacks are still pending.
 */
package com.pelmezo.android.fullcloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.pelmezo.android.fullcloud.util.Logger;
import com.mojing.android.R;

import org.json.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

public class QQAuthCodeExtractionActivity extends BaseWebActivity {
    /**
     * Holds the code with its JSON quotes already removed; set only by readAuthCode and sent back
     * by returnAuthCode.
     */
    private String authCode;
    private Button nextButton;
    private String loginAddress, accountEmail;

    /**
     * Progress marker read by the timer: 0 start, 1 login page loading, 2 login page filled, 3
     * desktop frame reached, 4 or 5 IMAP/SMTP step, 6 generate code, 7 read code, 8 save settings,
     * 10 done.
     */
    private int step = 0;
    private boolean needsSaveChanges = false;
    /**
     * Step whose button text and listener are shown now; starting at -1 makes the first update for
     * any step count as a change.
     */
    private int shownStep = -1;

    /**
     * URL of the last page that finished loading before the Next button was tapped; reaching it
     * again after the tap means the flow came back to where it started.
     */
    private String lastUrl = "";
    private boolean urlRequested = false;
    /**
     * Lets the sid redirect in shouldOverrideUrlLoading be taken only once, so later redirects
     * with a sid load normally.
     */
    private boolean redirectPending = true;
    /**
     * Guard flag shared by clickImapSmtpButton, clickGenAuthCodeButton, readAuthCode and
     * checkSettingsPage. While it is set, the timer's click methods return at once instead of
     * starting a second script chain.
     */
    private boolean evaluating = false;
    /**
     * Recreated on every onResume, because a Timer that has been cancelled cannot schedule new
     * tasks.
     */
    Timer timer;
    TimerTask timerTask;

    /**
     * Builds the launch intent. The two address extras are read back under the same keys in
     * onCreate and in the Next button handler. The "url" extra is not read in this class.
     */
    public static Intent createIntent(Context context, String url, String loginAddress, String accountEmail) {
        Intent i = new Intent(context, QQAuthCodeExtractionActivity.class);
        i.putExtra("url", url);
        i.putExtra("email_login_addr", loginAddress);
        i.putExtra("com.pelmezo.android.extra.email", accountEmail);
        return i;
    }

    /**
     * Reads the two extras before any button setup, since the button is shown only when a login
     * address was given. Without one the button is hidden and nothing starts the flow from here.
     * Cache and history are cleared so earlier visits do not leave stale pages behind.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.loginAddress = getIntent().getStringExtra("email_login_addr");
        this.accountEmail = getIntent().getStringExtra("com.pelmezo.android.extra.email");

        nextButton = (Button) findViewById(R.id.btn_next);
        if (!TextUtils.isEmpty(this.loginAddress)){
            Logger.logDebug("!!! - " + loginAddress);
            setupNextButton();
        } else{
            nextButton.setVisibility(View.GONE);
        }
        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        webView.clearCache(true);
        webView.clearHistory();
    }

    /**
     * Prepares the first Next button. Tapping it sets urlRequested before loading the login
     * address, so onPageFinished stops recording lastUrl from then on. It also swaps the button
     * for the loading view.
     */
    private void setupNextButton() {
        nextButton.setText(R.string.setup_to_get_auth_code);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlRequested = true;
                webView.loadUrl(getIntent().getStringExtra("email_login_addr"));
                nextButton.setVisibility(View.GONE);
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
            }
        });

        // The loading view is hidden while the button waits for a tap, so only one of the two is
        // visible at a time.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Returning true cancels the page's own navigation and loads the replacement URL instead.
     * Returning false lets the WebView load the URL as requested.
     */
    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String sid = null;
        // getQueryParameter throws for non-hierarchical URIs such as "mailto:" links, so sid stays
        // null for them and only the sid branch is skipped.
        try {
            sid = uri.getQueryParameter("sid");
        } catch (UnsupportedOperationException e) {
            Logger.logError(e.toString());
        }

        // The provider's login page is swapped for the bundled qq.html asset, and the template
        // page is redirected to the passport login form.
        if (url.startsWith("https://mail.qq.com/cgi-bin/loginpage?") ||
                url.startsWith("http://mail.qq.com/cgi-bin/loginpage?")) {
            // 这里是登录页面
            view.loadUrl("file:///android_asset/qq.html");
            return true;
        } else if (url.startsWith("https://mail.qq.com/cgi-bin/readtemplate")) {
            view.loadUrl("https://mail.qq.com/cgi-bin/login?vt=passport&vm=wpt&ft=loginpage&target=");
            return true;
        } else if (url.startsWith("https://rl.mail.qq.com/") && !TextUtils.isEmpty(sid) && redirectPending) {
            // 这里是转发地址，其中包含登录的 sid
            redirectPending = false;
            view.loadUrl(String.format("https://set1.mail.qq.com/cgi-bin/frame_html?t=frame_html&url=/cgi-bin/setting4?fun=list&sid=%s", sid));
            return true;
        }

        return false;
    }

    /**
     * Only moves step up to 1, and only from 0, so a reload of the login page does not push back a
     * flow that is already further along.
     */
    @Override
    protected void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (url.startsWith("https://xui.ptlogin2.qq.com/cgi-bin/xlogin?") && step < 1) {
            step = 1;
        }
    }

    /**
     * Runs the URL checks below in order on every finished page. They cover return-to-start
     * detection, login-form filling and sid extraction from the mobile redirect.
     */
    @Override
    protected void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        Logger.logDebug("!!! - url: " + url);
        if (!urlRequested) {
            lastUrl = url;
        } else if (TextUtils.equals(lastUrl, url)) {
            step = 0;
            switcherClicked = false;
            updateNextButton();
        }

        // 这里是登录页面
        if (url.startsWith("https://xui.ptlogin2.qq.com/cgi-bin/xlogin?")) {
            fillLoginAccount();
            step = 2;
        }

        if (!TextUtils.isEmpty(url) && url.contains("/")) {
            String[] urlParts = url.split("/");
            // Takes the last path segment. For example, ".../cgi-bin/mobile?sid=abc,2" gives
            // "mobile?sid=abc,2", the comma split leaves "mobile?sid=abc", and removing the prefix
            // leaves sid "abc". That sid then loads the desktop frame page.
            String redirUri = urlParts[urlParts.length - 1];   // get mobile?sid=xxxxx,xxxxxx
            if (redirUri.startsWith("mobile?sid=")) {
                String sid = redirUri;
                if (sid.contains(",")) {
                    sid = redirUri.split(",")[0];
                }
                sid = sid.substring("mobile?sid=".length());
                Logger.logDebug("logged in!!! - sid: " + sid);
                webView.loadUrl(String.format("https://mail.qq.com/cgi-bin/frame_html?f=html&sid=%s", sid));
            } else if (redirUri.startsWith("frame_html")) {
                Logger.logDebug("switched to desktop version!!!");
                step = 3;
                goToBindPage();
            }
        }
    }

    /**
     * The timer runs only while the activity is in the foreground. It is started here and
     * cancelled in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();

        startTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopTimer();
    }

    /**
     * First tick after 500 ms, then one every 1000 ms. Each tick hops to the UI thread because
     * WebView calls must run there. It runs the action for the current step, then runs
     * checkSettingsPage.
     */
    private void startTimer() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Steps 0, 2, 3 and 10 have no action here. Step 1 keeps refilling the
                        // login form until fillLoginAccount reports that it clicked the
                        // password-login switcher.
                        switch (step){
                            case 1:
                                if (!switcherClicked) {
                                    fillLoginAccount();
                                }
                                break;
                            case 4:
                            case 5:
                                clickImapSmtpButton();
                                break;
                            case 6:
                                clickGenAuthCodeButton();
                                break;
                            case 7:
                                readAuthCode();
                                break;
                            case 8:
                                saveMailSettings();
                                break;
                        }

                        // Runs on every tick whatever the step. checkSettingsPage itself only
                        // scripts the page up to step 7.
                        checkSettingsPage();
                    }
                });
            }
        };

        timer.schedule(timerTask, 500, 1000);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
    }

    /**
     * Test-and-set on a field that is read and written only on the UI thread. It returns false
     * while a chain that set it has not released it yet.
     */
    private boolean acquireEvaluation() {
        if (evaluating) {
            return false;
        } else {
            evaluating = true;
            return true;
        }
    }

    private void releaseEvaluation() {
        evaluating = false;
    }

    /**
     * The page script reports a code. 3 means the main frame is not on setting4, 7 means the
     * security dialog is open, 6 means the IMAP/SMTP link's onClick already closes the dialog, and
     * 4 covers any other state. The callback acts on 3, 4 and 6 only if step has reached 7 by the
     * time the result arrives. It then releases the guard and offers a button to redo the matching
     * stage. A result of 7 leaves everything as it is.
     */
    private void checkSettingsPage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && step <= 7) {
            String script = "javascript:(function() { " +
                    "if (!document.mainFrame.location.pathname.startsWith(\"/cgi-bin/setting4\")) { return 3;} else { " +
                    "var secDialog = S(\"security-dialog_QMDialog\"); " +
                    "if (secDialog == null || secDialog== undefined) { " +
                    "if (document.mainFrame.document.getElementById(\"div_imap_smtp\").children[1].getAttribute('onClick').includes(\"closeSecurityDialog\")) return 6; else return 4; } " +
                    "else return 7; } })();";
            webView.evaluateJavascript(script, new ValueCallback() {
                @Override
                public void onReceiveValue(Object result) {
                    handleResult((String) result);
                }

                public void handleResult(String value) {
                    // evaluateJavascript hands numbers back as their JSON text, so a result of 3
                    // arrives as the string "3". A missing value arrives as "null".
                    if (value.equals("null") || value.equals("undefined")) return;

                    // Going back to step 2 and showing its button lets the user send the frame to
                    // the bind page again through goToBindPage.
                    if (value.equals(String.valueOf(3))) {
                        // 未进入预期页面
                        if (step >= 7) {
                            // 回到bindPage
                            releaseEvaluation();
                            step = 2;
                            showStepButton(step);
                        }
                    } else if (value.equals(String.valueOf(4))) {
                        // 未设置IMAP/SMTP服务
                        if (step >= 7) {
                            releaseEvaluation();
                            showStepButton(3);
                        }
                    } else if (value.equals(String.valueOf(6))) {
                        // 需要生成授权码
                        if (step >= 7) {
                            releaseEvaluation();
                            showStepButton(5);
                        }
                    }
                }
            });
        }
    }

    /**
     * Hands the code back under the "auth_code" key with RESULT_OK and closes the screen, which
     * also ends the timer through onPause.
     */
    private void returnAuthCode() {
        Intent resultIntent = new Intent();

        resultIntent.putExtra("auth_code", authCode);

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Set once the login script has clicked the password-login switcher. It stops the timer's step
     * 1 refills and is cleared when onPageFinished detects a return to the start page.
     */
    boolean switcherClicked = false;
    private void fillLoginAccount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // JSONObject.quote turns the account email into a quoted, escaped JavaScript string
            // literal. A null email becomes the text "null" through String.valueOf. The script
            // returns true only on the call that clicks the switcher.
            String script = "javascript:(function(){" +
                    "var qrCodeShown = false;" +
                    "if (document.getElementById(\"switcher_plogin\") != null) {" +
                        "if (document.getElementById(\"switcher_plogin\").className != \"switch_btn_focus\") {" +
                            "document.getElementById(\"switcher_plogin\").click();" +
                            "qrCodeShown = true;" +
                        "}" +
                        "document.getElementById(\"u\").value=" + JSONObject.quote(String.valueOf(accountEmail)) + ";" +
                        "document.getElementById(\"uin_tips\").setAttribute(\"style\", \"display: none\");" +
                    "}" +
                    "return qrCodeShown;})();";
            webView.evaluateJavascript(script,
                    new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object result) {
                            handleResult((String) result);
                        }

                        public void handleResult(String value) {
                            Logger.logDebug(value);
                            // The boolean comes back as the JSON text "true". Anything else,
                            // including "null" when the form is absent, leaves the flag unchanged.
                            if (value.equals("true")) {
                                switcherClicked = true;
                            }
                        }
                    });
        }
    }

    /**
     * Works in two reads before it clicks. The first read checks that the IMAP/SMTP container's
     * second child exists. The second read fetches its onClick text to decide whether to enable
     * the service or go on to code generation.
     */
    private void clickImapSmtpButton() {
        // If acquired, the guard is released on every early exit. On the success path it stays
        // held: it is released only after readAuthCode reads the code, or after checkSettingsPage
        // sees the page fall back to state 3, 4 or 6.
        if (!acquireEvaluation()) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String script = "javascript:(function() { return document.mainFrame.document.getElementById(\"div_imap_smtp\").children[1]; })();";
            webView.evaluateJavascript(script,
                    new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object result) {
                            handleResult((String) result);
                        }

                        public void handleResult(String value) {
                            if (value.equals("null") || value.equals("undefined")) {
                                // 如果不是imapSmtp页面，结束
                                Logger.logDebug("not found!!! - enable imap button");
                                releaseEvaluation();
                                return;
                            }

                            String script1 = "javascript:(function() { return document.mainFrame.document.getElementById(\"div_imap_smtp\").children[1].getAttribute('onClick'); })();";
                            webView.evaluateJavascript(script1,
                                    new ValueCallback() {
                                        @Override
                                        public void onReceiveValue(Object result) {
                                            handleResult((String) result);
                                        }

                                        public void handleResult(String value) {
                                            Logger.logDebug("found!!! - value: " + value);
                                            if (value.equals("null") || value.equals("undefined")) {
                                                Logger.logDebug("not found!!! - enable imap button onclick event");
                                                releaseEvaluation();
                                                return;
                                            }

                                            Logger.logDebug("found!!! - value: " + value);
                                            // The onClick text arrives JSON-quoted, hence the
                                            // leading quote in the prefix. A handler that does not
                                            // close the security dialog is clicked, and step
                                            // becomes 7 with the send-SMS button shown. Otherwise
                                            // step 6 hands over to clickGenAuthCodeButton on the
                                            // next tick.
                                            if (!TextUtils.isEmpty(value) && !value.startsWith("\"closeSecurityDialog")) {
                                                step = 7;
                                                webView.evaluateJavascript("document.mainFrame.document.getElementById(\"div_imap_smtp\").children[1].click()", null);
                                                updateNextButton();
                                            } else {
                                                releaseEvaluation();
                                                step = 6;
                                            }
                                        }
                                    });
                        }
                    });
        }
   }

    /**
     * The script records whether any of the four POP options differs from the wanted values before
     * it changes anything. It then sets them, and submits the form only when there was a change.
     * Both results lead to step 10 and returnAuthCode, so the code is returned whether or not a
     * save happened.
     */
    private void saveMailSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String script = "javascript:(function() { " +
                    "var hasChanges = !document.mainFrame.S(\"popmyFolder\").disabled && (document.mainFrame.S(\"poprecent\").value != 65535 || !document.mainFrame.S(\"popmyFolder\").checked || !document.mainFrame.S(\"popbookMail\").checked || !document.mainFrame.S(\"savesend_esmtp\").checked); " +
                    "if (!document.mainFrame.S(\"poprecent\").value != 65535) { document.mainFrame.document.getElementById(\"poprecentContainer\").getElementsByTagName(\"a\")[0].click(); document.mainFrame.document.getElementById(\"select_QMMenu__menuitem_65535\").click(); } " +
                    "if (!document.mainFrame.S(\"popmyFolder\").checked) { document.mainFrame.S(\"popmyFolder\").checked = true; } " +
                    "if (!document.mainFrame.S(\"popbookMail\").checked) { document.mainFrame.S(\"popbookMail\").checked = true; } " +
                    "if (!document.mainFrame.S(\"savesend_esmtp\").checked) { document.mainFrame.S(\"savesend_esmtp\").checked = true; } " +
                    "if (hasChanges) { document.mainFrame.document.getElementById(\"sendbtn\").click(); } " +
                    "return hasChanges; })();";

            webView.evaluateJavascript(script,
                    new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object result) {
                            handleResult((String) result);
                        }

                        public void handleResult(String value) {
                            Logger.logDebug("!!! - value: " + value);
                            if (!TextUtils.isEmpty(value) && TextUtils.equals("true", value)) {
                                Logger.logDebug("needs save changes before login!!!");
                                needsSaveChanges = true;
                                step = 10;
                            } else {
                                step = 10;
                            }
                            returnAuthCode();
                        }
                    });
        }
    }

    /**
     * Acquires the guard before the first script and releases it only when the popneedpwd element
     * is missing. After the link click, step 7 leaves the guard held until readAuthCode obtains
     * the code or checkSettingsPage releases it.
     */
    private void clickGenAuthCodeButton() {
        if (!acquireEvaluation()) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String script = "javascript:( function() { return document.mainFrame.document.getElementById(\"popneedpwd\").innerText; } )();";
            webView.evaluateJavascript(script,
                    new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object result) {
                            handleResult((String) result);
                        }

                        public void handleResult(String value) {
                            if (value.equals("null") || value.equals("undefined")) {
                                Logger.logDebug("not found!!! - gen auth code button");
                                releaseEvaluation();
                                return;
                            } else {
                                Logger.logDebug("found!!! - gen auth code button");
                            }

                            // 存在授权码链接
                            String script1 = "javascript:( function() { var anchors = document.mainFrame.document.getElementById(\"popneedpwd\").getElementsByTagName(\"a\"); " +
                                    "for (var i = 0; i < anchors.length; i++) { " +
                                    "var clickEvent = anchors[i].getAttribute('onclick'); " +
                                    "if (clickEvent != null &&" +
                                    "clickEvent != undefined && clickEvent.includes(\"openSecurityDialog\")) { " +
                                    "anchors[i].click(); " +
                                    "break; " +
                                    "} " +
                                    "} " +
                                    "} )();";

                            webView.evaluateJavascript(script1,
                                    new ValueCallback() {
                                        @Override
                                        public void onReceiveValue(Object result) {
                                            handleResult((String) result);
                                        }

                                        public void handleResult(String value) {
                                            // step 7 is set whether or not a matching anchor was
                                            // found. The timer then polls readAuthCode, and
                                            // checkSettingsPage offers a way back if no dialog
                                            // appears.
                                            step = 7;
                                            updateNextButton();
                                        }
                                    });
                        }
                    });
        }
    }


    /**
     * Polled once per tick at step 7. The first script only confirms that the dialog body holds a
     * code element, so the second read runs only once the code is shown. Neither script releases
     * the guard unless a code is read.
     */
    private void readAuthCode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String script = "javascript:( function() { var body = S(\"security-dialog_QMDialog__body_\").innerHTML; if (body != null && body != undefined) { var pwd = S(\"security-dialog_QMDialog__body_\").getElementsByClassName(\"securePwd_cnt_left_num\"); if (pwd.length > 0) { return true; } } return false; } )();";

            webView.evaluateJavascript(script,
                    new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object result) {
                            handleResult((String) result);
                        }

                        public void handleResult(String value) {
                            if (value.equals("null") || value.equals("undefined") || value.equals("false")) {
                                Logger.logDebug("not found!!! - auth code dialog");
                                return;
                            }

                            Logger.logDebug("found!!! - auth code dialog - " + value);

                            String script1 = "javascript:( function() { return document.getElementById(\"security-dialog_QMDialog__body_\").getElementsByClassName(\"securePwd_cnt_left_num\")[0].innerText; } )();";

                            webView.evaluateJavascript(script1,
                                    new ValueCallback() {
                                        @Override
                                        public void onReceiveValue(Object result) {
                                            handleResult((String) result);
                                        }

                                        public void handleResult(String value) {
                                            // An empty JavaScript string arrives as the
                                            // two-character JSON text "", which counts as no code
                                            // yet. The next tick tries again.
                                            if (TextUtils.isEmpty(value) || value.equals("null") || value.equals("undefined") || value.equals("\"\"")) {
                                                Logger.logDebug("not found!!! - auth code content");
                                            } else {
                                                Logger.logDebug("!!! - auth code received");
                                                // Removing the quotes turns JSON text such as "abcd"
                                                // into abcd. Step 8 makes the next tick run
                                                // saveMailSettings.
                                                authCode = value.replace("\"", "");
                                                releaseEvaluation();
                                                hideNextButton();

                                                step = 8;
                                            }
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * Uses the page's own goUrlMainFrm, T and getSid functions to point the main frame at the
     * settings bind view. The callback sets step 4 whatever the script returns, so the timer
     * starts trying the IMAP/SMTP click.
     */
    private void goToBindPage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String script = "javascript:goUrlMainFrm(T(\"/cgi-bin/setting4?fun=list&acc=1&sid=$sid$&go=bind\").replace({sid:getSid()}));";
            webView.evaluateJavascript(script,
                    new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object result) {
                            handleResult((String) result);
                        }

                        public void handleResult(String value) {
                            step = 4;
                        }
                    });
        }
    }

    /**
     * Only step 7 changes the button: on the first call at that step it becomes the send-SMS
     * button. Every call, whatever the step, makes the button visible.
     */
    private void updateNextButton() {
        boolean shouldUpdate = false;

        if (shownStep != step) {
            shownStep = step;
            shouldUpdate = true;
        }

        switch (step) {
            case 7:
                if (shouldUpdate) {
                    nextButton.setText(R.string.send_sms);
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendSmsActivation();
                        }
                    });
                }
                break;
        }

        if (nextButton.getVisibility() != View.VISIBLE) {
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The parameter, not the field step, chooses the button. The text and listener are replaced
     * only when it differs from shownStep, for example so that repeated ticks at 3 do not add new
     * listeners. Each chosen button hides itself after it is tapped.
     */
    private void showStepButton(int step) {
        if (shownStep != step) {
            shownStep = step;

            switch (shownStep) {
                case 2:
                    nextButton.setText(R.string.setup_to_get_auth_code);
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToBindPage();
                            nextButton.setVisibility(View.GONE);
                        }
                    });
                    break;
                case 3:
                    nextButton.setText(R.string.setup_up_imap_smtp);
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickImapSmtpButton();
                            nextButton.setVisibility(View.GONE);
                        }
                    });
                    break;
                case 5:
                    nextButton.setText(R.string.setup_to_get_auth_code);
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickGenAuthCodeButton();
                            nextButton.setVisibility(View.GONE);
                        }
                    });
                    break;
            }
        }

        if (nextButton.getVisibility() != View.VISIBLE) {
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    private void hideNextButton() {
        nextButton.setVisibility(View.GONE);
    }

    /**
     * Opens the device's SMS app with the recipient and message text filled in. It sends nothing
     * by itself.
     */
    private void sendSmsActivation() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:1069070069"));
        intent.putExtra("sms_body", "配置邮件客户端");
        startActivity(intent);
    }

    @Override
    protected void onContentLoaded(WebView view) {
        // The page title is ignored. The page always shows the fixed QQ Mail login title.
        setToolbarTitle(getResources().getString(R.string.qq_mail_login));
    }

    /**
     * Layout for this screen; it must contain btn_next, which onCreate looks up.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_view_auto_auth_code_extraction;
    }

}
