/*
 * Walks the user through creating an app password on a web mail site inside a WebView, by
 * injecting scripts that fill and click page elements. The flow is a step counter: page callbacks
 * move it to the login and main-page stages, a 500 ms poll started in onResume and stopped in
 * onPause runs the script for the current step, and each script's callback moves the counter on.
 * The next button is rebuilt as the step changes, from starting the login to confirming the
 * password and finally returning RESULT_OK. Every script runs through evaluateJavascript, so below
 * KitKat the flow never moves past login.
 */
package com.pelmezo.android.fullcloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.pelmezo.android.fullcloud.util.Logger;
import com.mojing.android.R;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class NeteaseAppPasswordSetupActivity extends BaseWebActivity {

    /**
     * Login page address from the intent; when empty the next button is hidden and the guided
     * setup cannot start.
     */
    private String loginAddress;
    private String email;
    /**
     * 2 selects the second mail host in the URL helpers; any other value selects the first.
     */
    private int accountType;
    private Button nextButton;
    private Subscription subscription;
    /**
     * Current stage: 0 idle, 1 login page, 2 to 4 walking the settings menu, 6 waiting for the
     * user to create the password, 7 finished; runStepCheck acts only on 1 to 4.
     */
    private int step;
    private TextView hintView;
    /**
     * Last URL finished before the login was requested, used to spot a return to that page
     * afterwards.
     */
    private String currentUrl = "";
    private boolean loginRequested = false;
    /**
     * DOM id of the settings menu's parent element, found in step 2 and used by
     * expandSettingsMenu.
     */
    private String settingsElementId;
    /**
     * Index parsed from the selected tree item's id in step 4; clickNextTreeItem targets index + 1
     * and clickTreeItem the index itself.
     */
    private int treeItemIndex;
    /**
     * Step the next button was last set up for, so updateButtonForStep rebinds only when the step
     * changes.
     */
    private int lastStep = 0;

    /**
     * Type 2 gives the second host's login URL and every other type the first, so 0 and 1 share a
     * host.
     */
    public static String getWebMailUrl(int accountType) {
        if (accountType != 2) {
            return String.format("https://%s/?dv=pc", "mail.163.com");
        } else {
            return String.format("https://%s/?dv=pc", "mail.126.com");
        }
    }

    private String getMainPageUrl(int accountType) {
        if (accountType != 2) {
            return String.format("https://hwwebmail.%s/js6/main.jsp", "mail.163.com");
        } else {
            return String.format("https://hwwebmail.%s/js6/main.jsp", "mail.126.com");
        }
    }

    /**
     * Maps a hint to a type: "163" gives 1, "126" gives 2, and null, empty or anything else gives
     * 0.
     */
    public static int getAccountType(String emailAddressOrHint) {
        if (TextUtils.isEmpty(emailAddressOrHint)) {
            return 0;
        } else if (emailAddressOrHint.equals("163")) {
            return 1;
        } else if (emailAddressOrHint.equals("126")) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * The extra keys here must match the ones onCreate reads back; type is read with a default of
     * 1 if absent.
     */
    public static Intent createIntent(Context context, String url, String loginAddress, String email,
                                      int accountType) {
        Intent intent = new Intent(context, NeteaseAppPasswordSetupActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("email_login_addr", loginAddress);
        intent.putExtra("com.pelmezo.android.extra.email", email);
        intent.putExtra("type", accountType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginAddress = getIntent().getStringExtra("email_login_addr");
        email = getIntent().getStringExtra("com.pelmezo.android.extra.email");
        accountType = getIntent().getIntExtra("type", 1);

        hintView = (TextView) findViewById(R.id.tv_hint);
        nextButton = (Button) findViewById(R.id.btn_next);

        // With a login address the button offers setup at once; otherwise the page loads without
        // the guided flow.
        if (!TextUtils.isEmpty(loginAddress)) {
            Logger.logDebug("!!! - " + loginAddress);
            showSetupButton();
        } else {
            nextButton.setVisibility(View.GONE);
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Clearing cache and history before any load makes the login start from a fresh page state
        // rather than a cached session page.
        webView.clearCache(true);
        webView.clearHistory();
    }

    /**
     * Clicking marks loginRequested so onPageFinished starts watching for a return to the recorded
     * URL, then loads the login address and swaps the button for the loading view.
     */
    private void showSetupButton() {
        nextButton.setText(R.string.setup_app_password);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginRequested = true;
                webView.loadUrl(getIntent().getStringExtra("email_login_addr"));
                nextButton.setVisibility(View.GONE);
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
            }
        });
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        nextButton.setVisibility(View.VISIBLE);
        hideHint();
    }

    /**
     * The subscription is created on each resume and released in onPause, so polling runs only
     * while the activity is in the foreground; observeOn keeps WebView calls on the main thread.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Poll the page state every 500 ms while the activity is visible
        subscription = Observable.interval(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object tick) {
                        runStepCheck();
                    }
                });
    }

    // Inspects the web mail page for the current step and advances the setup flow
    private void runStepCheck() {
        switch (step) {
            case 1:
                // Only checks that the email field exists; a missing element evaluates to null,
                // which evaluateCheck reports as false.
                String javascriptString =
                        wrapScript("return document.getElementsByName(\"email\")[0];");
                evaluateCheck(javascriptString, new BooleanCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            // Fills in the part before '@', so an address whose name part is abc
                            // puts abc in the field; backslashes are escaped before quotes so the
                            // value stays one valid JavaScript string literal.
                            String javascript = wrapScript("document.getElementsByName(\"email\")[0]" +
                                    ".value = \"" + email.split("@")[0].replace("\\", "\\\\")
                                    .replace("\"", "\\\"") + "\";");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                webView.evaluateJavascript(javascript, null);
                            }
                            // We don't need to change the step since the check script will keep
                            // running and the fill value script will keep running with it.
                        }
                    }
                });
                break;
            case 2:
                // Returns the id of the parent of the first link whose title starts with the fixed
                // prefix, or null when none is found yet.
                String checkSettings =
                        wrapScript("var elements = document.getElementsByTagName(\"a\");" +
                                "for (var i = 0; i < elements.length; i++ ) {" +
                                "var element = elements[i]; if (element.title.startsWith" +
                                "(\"邮箱设置\")) { return element.parentElement.id;" +
                                "}}return null;");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(checkSettings, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Logger.logDebug("!!! - value: " + value + ", step: " + step);
                            if (value.equals("null") || value.equals("undefined")) {
                                return;
                            }

                            // evaluateJavascript delivers strings JSON-encoded with surrounding
                            // quotes, so they are stripped before the id is stored.
                            value = value.replace("\"", "");
                            if (!TextUtils.isEmpty(value)) {
                                settingsElementId = value;
                                expandSettingsMenu();
                            }
                        }
                    });
                }

                break;
            case 3:
                String checkMailItem =
                        wrapScript("var elements = document.getElementsByClassName" +
                                "(\"js-component-menuitem nui-menu-item\"); " +
                                "for (var i = 0; i < elements.length; i++ ) { var element = elements[i]; " +
                                "if (element.id.startsWith(\"_mail_menuitem_5\")) { return true; }} return " +
                                "false; ");
                // clickMailMenuItem moves to step 4 only when its own click script reports a
                // match.
                evaluateCheck(checkMailItem, new BooleanCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            clickMailMenuItem();
                        }
                    }
                });
                break;
            case 4:
                // Returns the numeric part after the prefix of the selected tree item, so an id of
                // _mail_tree_3_x yields 3, and -1 when no item is selected.
                String checkMailItemIndex =
                        wrapScript("var elements = document.getElementsByClassName" +
                                "(\"js-component-tree nui-tree-item\"); " +
                                "var id = -1;" +
                                "for (var i = 0; i < elements.length; i++ ) { var element = elements[i]; " +
                                "if (element.children.length > 0 && " +
                                "element.children[0].className.endsWith(\"nui-tree-item-label-selected\")) {" +
                                "if (element.id.startsWith(\"_mail_tree_\")) {id = element.id.replace" +
                                "(\"_mail_tree_\", \"\").split(\"_\")[0];break;}" +
                                "}} return id;");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(checkMailItemIndex, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Logger.logDebug("!!! - value: " + value + ", step: " + step);
                            if (value.equals("null") || value.equals("undefined")) {
                                return;
                            }

                            value = value.replace("\"", "");
                            int newItemIndex = Integer.valueOf(value);
                            // A negative index means no selected item yet, so the poll leaves the
                            // step at 4 and tries again on the next tick.
                            if (newItemIndex < 0) {
                                return;
                            }

                            treeItemIndex = newItemIndex;
                            clickNextTreeItem();
                        }
                    });
                }

                break;
        }
    }

    /**
     * The click happens only when the element lacks aria-expanded or has it as "false", so
     * repeated calls do not collapse an open menu; step 3 is set once the script returns, whatever
     * its result.
     */
    private void expandSettingsMenu() {
        String javascriptString =
                wrapScript("if ( !document.getElementById(\"" + settingsElementId + "\").hasAttribute('aria-expanded') || document.getElementById(\"" + settingsElementId + "\").getAttribute('aria-expanded') == \"false\") document.getElementById(\"" + settingsElementId + "\").children[0].click();");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(javascriptString, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    step = 3;
                }
            });
        }
    }

    /**
     * Clicks the first menu item whose id has the fixed prefix; step 4 is set only on a returned
     * "true", so a missing item leaves step 3 for the next poll.
     */
    private void clickMailMenuItem() {
        String javascriptString = wrapScript("var elements = document." +
                "getElementsByClassName(\"js-component-menuitem" +
                " nui-menu-item\");" +
                " for (var i = 0;" +
                " i < elements.length;" +
                " i++ ) { var element " +
                "= elements[i]; " +
                "if (element.id.startsWith" +
                "(\"_mail_menuitem_5\")) " +
                "{ element.children[0].click(); " +
                "return true; }} return false; ");


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(javascriptString, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Logger.logDebug("!!! - value: " + value);
                    if (TextUtils.equals(value, "true")) {
                        step = 4;
                    }
                }
            });
        }
    }

    /**
     * Bound to the button in step 6; clicking the tree item at treeItemIndex and getting "true"
     * back ends the flow at step 7 with the finish button.
     */
    private void clickTreeItem() {
        String javascriptString = wrapScript("var elements = document." +
                "getElementsByClassName(\"js-component-tree" +
                " nui-tree-item\");" +
                " for (var i = 0;" +
                " i < elements.length;" +
                " i++ ) { var element " +
                "= elements[i]; " +
                "if (element.id.startsWith" +
                "(\"_mail_tree_" + treeItemIndex + "\")) " +
                "{ element.children[0].click();" +
                "return true; }} return false; ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(javascriptString, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Logger.logDebug("!!! - value: " + value);
                    if (TextUtils.equals(value, "true")) {
                        step = 7;
                        showHint(R.string.hint_sync_config);
                        updateButtonForStep();
                    }
                }
            });
        }

    }

    /**
     * Clicks the tree item after the selected one; on success step 6 shows the password hint and
     * rebinds the button, after which polling does nothing until the user taps it.
     */
    private void clickNextTreeItem() {
        String javascriptString = wrapScript("var elements = document." +
                "getElementsByClassName(\"js-component-tree" +
                " nui-tree-item\");" +
                " for (var i = 0;" +
                " i < elements.length;" +
                " i++ ) { var element " +
                "= elements[i]; " +
                "if (element.id.startsWith" +
                "(\"_mail_tree_" + (treeItemIndex + 1) + "\")) " +
                "{ element.children[0].click();" +
                "return true; }} return false; ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(javascriptString, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Logger.logDebug("!!! - value: " + value);
                    if (TextUtils.equals(value, "true")) {
                        step = 6;
                        showHint(R.string.hint_setup_app_password);
                        updateButtonForStep();
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        subscription.unsubscribe();
    }

    /**
     * Any load of the login URL, even after progress, drops the flow back to step 1 and hides the
     * hint and button.
     */
    @Override
    protected void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (url.startsWith(getWebMailUrl(accountType))) {
            Logger.logDebug("!!! - login page to load");
            step = 1;
            hideHint();
            nextButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Logger.logDebug("!!! - url: " + url);
        // Before the login is requested each finished URL is recorded; afterwards, finishing on
        // that same URL resets to step 0 and offers the setup button again.
        if (!loginRequested) {
            currentUrl = url;
        } else if (TextUtils.equals(currentUrl, url)) {
            step = 0;
            updateButtonForStep();
        }

        if (url.startsWith(getWebMailUrl(accountType))) {
            Logger.logDebug("!!! - login page");
        }  else if (url.startsWith(getMainPageUrl(accountType))) {
            Logger.logDebug("!!! - main page");
            // The guard keeps later steps from being rewound to 2 when the main page reloads.
            if (step < 2) {
                step = 2;
            }
        }

    }

    /**
     * Any result other than "null" or "undefined" counts as true, so a script returning an
     * element, an id or a boolean all report true; args are applied with String.format first.
     */
    private void evaluateCheck(String script, final BooleanCallback callback, Object... args) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(String.format(script, args), new ValueCallback<String>() {

                @Override
                public void onReceiveValue(String value) {
                    Logger.logDebug("!!! - value: " + value + ", step: " + step);
                    callback.onResult(!value.equals("null") && !value.equals("undefined"));
                }
            });
        }
    }

    /**
     * Wraps the body in an immediately invoked function so return statements are legal and their
     * value becomes the evaluated result.
     */
    private String wrapScript(String content) {
        return String.format("javascript:( function() { %s } )();", content);
    }

    /**
     * Only steps 0, 6 and 7 change the button's text and action; the visibility check runs on
     * every call, so the button reappears even when the step is unchanged.
     */
    private void updateButtonForStep() {
        if (lastStep != step) {
            lastStep = step;
            switch (lastStep) {
                case 0:
                    showSetupButton();
                    break;
                case 6:
                    nextButton.setText(R.string.app_password_set_up);
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickTreeItem();
                        }
                    });
                    break;
                case 7:
                    nextButton.setText(R.string.setup_finished);
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    });
                    break;

            }
        }
        if (nextButton.getVisibility() != View.VISIBLE) {
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    private void showHint(int resId) {
        hintView.setText(resId);
        hintView.setVisibility(View.VISIBLE);
    }

    private void hideHint() {
        hintView.setVisibility(View.GONE);
    }

    /**
     * The layout must provide tv_hint and btn_next, which onCreate looks up.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_view_auto_auth_code_extraction;
    }

    /**
     * Receives the true/false outcome of evaluateCheck on the main thread.
     */
    interface BooleanCallback {
        void onResult(boolean result);
    }
}
