/*
 * Finishes an OAuth sign-in by pulling an authorization code out of a redirect URL and exchanging
 * it for an account session. The code comes either from a URL the embedded web view loads or, when
 * the activity is opened as an external-browser ACTION_VIEW callback, from the intent data, with
 * email, client id and redirect URI taken from GoogleSignInHelper's cached fields.
 * handleRedirectUrl stores the code and calls startLogin, which chains a SeleneLoginRequest, an
 * AccountRequest and a RegisterRequest. The handled and reAuthorization flags and the view fields
 * are shared across these steps. Success registers the account in Session and opens the tutorial;
 * failure shows a retry view or finishes with RESULT_CANCELED.
 */
package com.pelmezo.android.fullcloud;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelmezo.android.fullcloud.helper.GoogleSignInHelper;
import com.pelmezo.android.fullcloud.messaging.AnalyticsTracker;
import com.pelmezo.android.fullcloud.model.AccountInfo;
import com.pelmezo.android.fullcloud.model.NameValue;
import com.pelmezo.android.fullcloud.network.AccountRequest;
import com.pelmezo.android.fullcloud.network.ErrorUtils;
import com.pelmezo.android.fullcloud.network.NetworkCallback;
import com.pelmezo.android.fullcloud.network.RegisterRequest;
import com.pelmezo.android.fullcloud.util.ActivityUtil;
import com.pelmezo.android.fullcloud.util.Logger;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.network.selene.SeleneLoginRequest;
import com.mojing.android.R;

public class SignInWebViewActivity extends BaseWebActivity {

    private String provider;
    private String email;
    private String authCode;
    private String clientId;
    private String redirectUri;
    /**
     * Set by the first code or access_denied redirect, so a later load of a URL still carrying
     * "?code=" does not start a second login.
     */
    private boolean handled = false;
    /**
     * When true, a successful exchange finishes with RESULT_OK before any account lookup, and a
     * failure finishes with RESULT_CANCELED without analytics or a snackbar.
     */
    boolean reAuthorization = false;
    /**
     * Every factory here sets this true. That makes onCreate stop before the external-browser
     * branch, and it picks the analytics label in startLogin.
     */
    private boolean inAppOauth = false;
    SimpleDraweeView loadingProgressBar;
    View errorView;

    private View authenticateAccountView;
    private View initialAccountView;
    private View signInRoot;

    /**
     * Builds on newClearCookiesIntent and adds the "re-authorization" extra, so the caller gets
     * back only a result code, not a newly registered account.
     */
    public static Intent newReAuthorizationIntent(Context context, String url, String provider, String userName, String clientId, String redirectUri, boolean clearCachedCookies) {
        Intent i = newClearCookiesIntent(context, url, provider, userName, clientId, redirectUri, clearCachedCookies);
        i.putExtra("re-authorization", true);
        return i;
    }

    /**
     * Adds the "clear_cookies" extra that isCacheClearEnabled reads; without it that method
     * returns false.
     */
    public static Intent newClearCookiesIntent(Context context, String url, String provider, String userName, String clientId, String redirectUri, boolean clearCachedCookies) {
        Intent i = newIntent(context, url, provider, userName, clientId, redirectUri);
        i.putExtra("clear_cookies", clearCachedCookies);
        return i;
    }

    /**
     * Fills the extras that onCreate reads back; "email" carries the userName argument, and
     * onCreate does not read "url" itself.
     */
    public static Intent newIntent(Context context, String url, String provider, String userName, String clientId, String redirectUri) {
        Intent i = new Intent(context, SignInWebViewActivity.class);
        i.putExtra("url", url);
        i.putExtra("provider", provider);
        i.putExtra("email", userName);
        i.putExtra("in_app_oauth", true);
        i.putExtra("client_id", clientId);
        i.putExtra("redirect_uri", redirectUri);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.logFirebaseEvent(this, "View Web Login");
        provider = getIntent().getStringExtra("provider");
        email = getIntent().getStringExtra("email");
        reAuthorization = getIntent().getBooleanExtra("re-authorization", false);
        inAppOauth = getIntent().getBooleanExtra("in_app_oauth", false);
        clientId = getIntent().getStringExtra("client_id");
        redirectUri = getIntent().getStringExtra("redirect_uri");
        signInRoot = findViewById(R.id.signin_root);
        authenticateAccountView = findViewById(R.id.authenticate_account_view);
        initialAccountView = findViewById(R.id.initial_account_view);

        errorView = initialAccountView.findViewById(R.id.error_view);
        View retryButton = initialAccountView.findViewById(R.id.retry_button);
        // Retry reruns startLogin with the same stored authCode, email and provider, repeating the
        // exchange without going back through the web page.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
            }
        });
        loadingProgressBar = (SimpleDraweeView)initialAccountView.findViewById(R.id.loading_progress_bar);
        AbstractDraweeController control = Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse("res://" + getPackageName() + "/2131231137"))
                .setAutoPlayAnimations(true)
                .build();
        loadingProgressBar.setController(control);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(ActivityUtil.darkenColor(this.getResources().getColor(R.color.mailtime_blue)));
        }

        // Intents built by the factories here always return at this point, so their code arrives
        // only through onUrlLoading.
        if (inAppOauth) {
            return;
        }

        // Only a VIEW intent with data counts as the browser callback; its data URI goes through
        // the same handleRedirectUrl check as web view URLs.
        if (TextUtils.equals(getIntent().getAction(), Intent.ACTION_VIEW) && getIntent().getData() != null) {
            // we are handling google auth callback here.
            Logger.logDebug("external browser callback!");

            // The intent data holds only the code, so the other login parameters come from static
            // fields on GoogleSignInHelper; if the cached email is empty nothing is sent and the
            // activity stays open.
            email = GoogleSignInHelper.cachedEmail;
            clientId = GoogleSignInHelper.cachedServerClientId;
            redirectUri = GoogleSignInHelper.cachedRedirectUri;

            if (!TextUtils.isEmpty(email)) {
                provider = "gmail";

                setToolbarTitle(getString(R.string.logging_in));
                handleRedirectUrl(getIntent().getData().toString());
                return;
            } else {
                Logger.logWarning("Google login with WebView failed!");
                Crashlytics.log("googleAuthLoginFailed");
                return;
            }
        }
        Logger.logWarning("Google login with WebView failed!");
    }

    @Override
    protected final void onContentLoaded(WebView view) {

    }

    @Override
    protected final void onUrlLoading(String url) {
        // Every URL reported here is checked, and most simply match neither branch of
        // handleRedirectUrl.
        handleRedirectUrl(url);
    }

    /**
     * Example: ".../cb?code=4xyz&state=1" yields authCode "4xyz" and starts the login.
     * "?state=1&code=4xyz" does not contain "?code=" and is ignored. The access_denied branch does
     * not look at handled.
     */
    private void handleRedirectUrl(String url) {
        if (url.contains("?code=") && !handled) {
            Uri callBackUrl = Uri.parse(url);
            authCode = callBackUrl.getQueryParameter("code");
            handled = true;
            // Swaps the web page for the progress and error panel, so the spinner and retry button
            // are visible during the exchange.
            authenticateAccountView.setVisibility(View.GONE);
            initialAccountView.setVisibility(View.VISIBLE);
            startLogin();
        } else if (url.contains("error=access_denied")) {
            handled = true;
            showLoginFailure("Access Denied");
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_sign_in_web_view;
    }

    @Override
    protected final boolean isCacheClearEnabled() {
        // False when the intent came from newIntent or the external browser, since neither sets
        // this extra.
        return getIntent().getBooleanExtra("clear_cookies", false);
    }

    /**
     * The requests run in sequence. The Selene exchange sends email, authCode, provider, client id
     * and redirect URI. The first value of its NameValue result is passed to AccountRequest, and
     * the returned AccountInfo is registered with Session. A failed request hides the spinner and
     * shows the retry view.
     */
    private void startLogin() {
        // Resetting both views lets the retry button call this method again after a failure.
        errorView.setVisibility(View.GONE);
        loadingProgressBar.setVisibility(View.VISIBLE);
        NetworkCallback<NameValue> callback = new NetworkCallback<NameValue>() {
            @Override
            public void onSuccess(NameValue response) {
                // Re-authorization only needs the exchange to succeed; the account is already
                // registered, so the lookup is skipped.
                if (reAuthorization) {
                    finishWithResult(true);
                    return;
                }

                NetworkCallback<AccountInfo> callback = new NetworkCallback<AccountInfo>() {
                    @Override
                    public void onSuccess(AccountInfo accountInfo) {
                        // A null account counts as a failure. It ends through showLoginFailure
                        // rather than the retry view.
                        if (accountInfo != null) {
                            // The register request runs on its own, and its outcome is only
                            // logged; it does not affect the sign-in.
                            RegisterRequest request = new RegisterRequest(accountInfo.mEmailAddress, new NetworkCallback<Object>() {
                                @Override
                                public void onSuccess(Object resp) {
                                    Log.d("jdoe", "welcome success!");
                                }

                                @Override
                                public void onError(Exception throwable) {
                                    Log.d("jdoe", "welcome error!" + throwable.getLocalizedMessage());
                                }
                            });
                            request.addToQueue();

                            Session.getInstance().addRegisteredUser(accountInfo, accountInfo.mAccountId);
                            // Selecting size minus one relies on the new user sitting at the end
                            // of the list. For example, with two accounts already registered the
                            // list grows to three and position 2 becomes current.
                            Session.getInstance().setCurrentUserPosition(Session.getInstance().getRegisteredUserList().size() - 1);

                            AnalyticsTracker.logCustomEvent(SignInWebViewActivity.this, "SI6-1 Login Success");
                            Answers.getInstance().logLogin(new LoginEvent().putMethod("Nylas").putCustomAttribute("Provider Type", accountInfo.mProvider).putSuccess(true));
                            SignInWebViewActivity.this.startActivity(TutorialActivity.createIntent(SignInWebViewActivity.this));
                            SignInWebViewActivity.this.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                            // RESULT_OK tells the launching activity the account was added, even
                            // though this screen closes behind the tutorial.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            showLoginFailure("Account Not Found");
                        }
                    }

                    @Override
                    public void onError(Exception exception) {
                        AnalyticsTracker.logCustomEvent(SignInWebViewActivity.this, "SI6-2 Login Failed");
                        errorView.setVisibility(View.VISIBLE);
                        loadingProgressBar.setVisibility(View.GONE);
                    }
                };
                AccountRequest accountRequest = new AccountRequest(response.first, callback);
                accountRequest.addToQueue();
            }

            @Override
            public void onError(Exception throwable) {
                // Gateway statuses 502, 503 and 504 get the generic try-again string; any other
                // status shows the exception's own message.
                switch (ErrorUtils.getApiStatusCode(throwable)) {
                    case 503:
                    case 504:
                    case 502:
                        Toast.makeText(SignInWebViewActivity.this, R.string.error_message_try_again, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(SignInWebViewActivity.this, throwable.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
                errorView.setVisibility(View.VISIBLE);
                loadingProgressBar.setVisibility(View.GONE);
            }
        };

        // Re-authorization is not counted as a new login attempt. Otherwise the label separates
        // in-app OAuth from the browser callback.
        if (!reAuthorization) {
            AnalyticsTracker.logCustomEvent(this, inAppOauth ? "SI4_NG Auth Login" : "SI4_NG Google Auth Login");
        }
        SeleneLoginRequest request = new SeleneLoginRequest(email, authCode, "auth", provider, null, clientId, redirectUri, callback);
        request.addToQueue();
    }

    private void finishWithResult(boolean succeeded) {
        if (succeeded) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * type ("Access Denied" or "Account Not Found") is sent only as an analytics attribute; the
     * user sees the generic network error snackbar.
     */
    final void showLoginFailure(String type) {
        if (reAuthorization) {
            finishWithResult(false);
            return;
        }

        AnalyticsTracker.logCustomEvent(this, "SI6-2 Login Failed");
        Answers.getInstance().logLogin(new LoginEvent().putMethod(provider).putCustomAttribute("Provider Type", provider).putCustomAttribute("Login Fail Type", type).putSuccess(false));
        setResult(RESULT_CANCELED);
        Util.getSnackBarWithCustomizeColor(signInRoot, R.string.network_error).show();
        finish();
    }
}
