/*
 * Runs the email sign-in and add-account screen as two sliding pages: page 0 takes an email
 * address and page 1 takes a password. A click on the sign-in button asks the server for the
 * address's provider, then branches to native Google sign-in, a browser or web-view OAuth flow, or
 * the password page. Every branch ends in a login request whose account id feeds an
 * AccountRequest; a non-null result is registered in Session, push is registered and the tutorial
 * starts. Shared state is the currentPage index plus the enabled and progress state of each page's
 * field and button, which every callback resets for whichever page is showing.
 */
package com.pelmezo.android.fullcloud;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.pelmezo.android.fullcloud.helper.GdprUtils;
import com.pelmezo.android.fullcloud.helper.GoogleSignInHelper;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.messaging.AnalyticsTracker;
import com.pelmezo.android.fullcloud.model.AccountInfo;
import com.pelmezo.android.fullcloud.model.NameValue;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.network.AccountRequest;
import com.pelmezo.android.fullcloud.network.ErrorUtils;
import com.pelmezo.android.fullcloud.network.NetworkCallback;
import com.pelmezo.android.fullcloud.network.retrofit.response.AutoConfigError;
import com.pelmezo.android.fullcloud.network.retrofit.response.GeneralError;
import com.pelmezo.android.fullcloud.network.retrofit.response.LoginResponse;
import com.pelmezo.android.fullcloud.network.retrofit.response.ProviderResponse;
import com.pelmezo.android.fullcloud.network.selene.SeleneLoginRequest;
import com.pelmezo.android.fullcloud.push.PushManager;
import com.pelmezo.android.fullcloud.util.ActivityUtil;
import com.pelmezo.android.fullcloud.util.DeviceUtils;
import com.pelmezo.android.fullcloud.util.KeyboardUtils;
import com.pelmezo.android.fullcloud.util.Logger;
import com.pelmezo.android.fullcloud.widget.ImapSettingsDialog;
import com.pelmezo.android.fullcloud.widget.MailTimeProgressButton;
import com.pelmezo.android.fullcloud.widget.SlideScrollView;
import com.mojing.android.R;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Serves as the click listener for the sign-in button and as the connection-failure listener that
 * onCreate hands, together with itself as the activity, to the Google sign-in helper.
 */
public class LandingActivity extends SplashActivity2 implements View.OnClickListener,
    GoogleApiClient.OnConnectionFailedListener {

  /**
   * Request code for the native Google sign-in intent; onActivityResult turns its result into a
   * server login.
   */
  public final static int REQUEST_CODE_GOOGLE_SIGN_IN = 9001;
  /**
   * Request code for the OAuth web-view sign-in; onActivityResult finishes this screen for any
   * result code, cancel included.
   */
  final static int REQUEST_CODE_LOGIN = 5;
  final Scope emailScope = new Scope("https://www.googleapis.com/auth/userinfo.email");
  final Scope profileScope = new Scope("https://www.googleapis.com/auth/userinfo.profile");
  final Scope mailScope = new Scope("https://mail.google.com/");
  final Scope contactsScope = new Scope("https://www.google.com/m8/feeds");
  final Scope calendarScope = new Scope("https://www.googleapis.com/auth/calendar");
  ObjectAnimator slideToLeftAnimator;
  ObjectAnimator slideToRightAnimator;
  ObjectAnimator slideFromLeftAnimator;
  ObjectAnimator slideFromRightAnimator;
  ObjectAnimator fadeOutAnimator;
  ObjectAnimator fadeInAnimator;
  TextInputLayout emailWrapper;
  TextInputLayout emailWrapper_2;
  TextInputLayout passwordWrapper;
  MailTimeProgressButton signInBtn;
  MailTimeProgressButton addAccountBtn;
  GoogleSignInHelper loginHelper;

  /**
   * Index of the visible page, 0 for email and 1 for password; it is the key into pages, and every
   * callback uses it to pick which field and button to unlock.
   */
  int currentPage = 0;
  private SlideScrollView page1;
  private SlideScrollView page2;
  private View fadeOutMask;
  private View advancedSettingsView;
  private ProgressDialog progressDialog;
  /**
   * Maps each page index to its view so switchPage can look up the outgoing and incoming views by
   * index.
   */
  private Map<Integer, SlideScrollView> pages = new HashMap<Integer, SlideScrollView>();
  /**
   * Read from the launching intent; it swaps the welcome text and picks the "ADD_" or "INIT_"
   * prefix in buildEventName.
   */
  private boolean isAddAccount;

  private static boolean isAccountAdded(String email) {
    List<UserSession> userSessionList = Session.getInstance().getRegisteredUserList();
    if (userSessionList != null && !userSessionList.isEmpty()) {
      for (UserSession userSession : userSessionList) {
        if (TextUtils.equals(userSession.mAccount.mEmailAddress, email)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_landing);
    // Logs the screen view to analytics once per creation of the activity.
    AnalyticsTracker.logFirebaseEvent(this, "View Email Login");

    // Loads all six animators here so switchPage only retargets and starts them; each is shared,
    // so a second switch restarts the same instance.
    slideToLeftAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(LandingActivity.this, R.animator.slide_to_left);
    slideFromLeftAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(LandingActivity.this, R.animator.slide_from_left);
    slideToRightAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(LandingActivity.this, R.animator.slide_to_right);
    slideFromRightAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(LandingActivity.this, R.animator.slide_from_right);
    fadeOutAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(LandingActivity.this, R.animator.fade_out);
    fadeInAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(LandingActivity.this, R.animator.fade_in);

    // Defaults to false, so a launch without the extra is treated as the first-account flow.
    isAddAccount = getIntent().getBooleanExtra("com.pelmezo.extra.isAddAccount", false);

    TextView welcome = findViewById(R.id.tv_welcome);
    TextView welcome2 = findViewById(R.id.tv_welcome_2);
    if (isAddAccount) {
      welcome.setText(R.string.add_an_account);
      welcome2.setText(R.string.add_an_account);
    }

    emailWrapper = findViewById(R.id.email_wrapper);
    // Each field gets its own watcher that validates input and freezes the text while that page's
    // request runs.
    emailWrapper.getEditText().addTextChangedListener(createTextWatcher(emailWrapper));
    passwordWrapper = findViewById(R.id.password_wrapper);
    passwordWrapper.getEditText().addTextChangedListener(createTextWatcher(passwordWrapper));

    signInBtn = findViewById(R.id.btn_sign_in);
    signInBtn.setOnClickListener(this);

    fadeOutMask = findViewById(R.id.fade_out_mask);

    emailWrapper_2 = findViewById(R.id.email_wrapper_2);
    advancedSettingsView = findViewById(R.id.advanced_settings);
    addAccountBtn = findViewById(R.id.btn_add_account);

    page1 = findViewById(R.id.page_1);
    page2 = findViewById(R.id.page_2);
    // Page 0 sits at x fraction 0 (on screen) and page 1 at 1 (one width to the right), matching
    // the start state that switchPage expects.
    pages.put(0, page1);
    pages.put(1, page2);
    page1.setXFraction(0);
    page2.setXFraction(1);

    // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
    if (Build.VERSION.SDK_INT >= 21) {
      getWindow().setStatusBarColor(getResources().getColor(R.color.mailtime_blue));
    }

    loginHelper = new GoogleSignInHelper(this);

    // The Google client is built only when Play services are present; the gmail branch in onClick
    // checks availability again before it touches loginHelper.googleApiClient.
    if (DeviceUtils.isGoogleServicesAvailable(this)) {
      loginHelper.initGoogleClient(this, this);
    }

    // Hides the keyboard 100 ms after creation rather than at once, so it runs after the first
    // layout and focus pass instead of being undone by it.
    new Handler().postDelayed(new Runnable() {
      @Override public void run() {
        KeyboardUtils.hideKeyboard(LandingActivity.this);
      }
    }, 100L);
  }

  @Override protected void onResume() {
    super.onResume();
  }

  /**
   * Dismisses a settings dialog that the fragment manager brought back with the restored state, so
   * that screen does not come back after re-creation; dismissAllowingStateLoss avoids the
   * exception a plain dismiss can throw once state is saved.
   */
  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    Fragment dialog = getSupportFragmentManager().findFragmentByTag("CustomDialog");
    if (dialog != null && dialog instanceof ImapSettingsDialog) {
      ((ImapSettingsDialog) dialog).dismissAllowingStateLoss();
    }
  }


  @Override public void onBackPressed() {
    // Back is swallowed while the visible page's button shows progress, so a running login cannot
    // be abandoned halfway.
    if ((currentPage == 0 && signInBtn.isLoading()) || (1 == currentPage && addAccountBtn.isLoading())) {
      return;
    }

    // On the password page, back clears the password and slides back to the email page instead of
    // leaving the activity.
    if (currentPage == 1) {
      passwordWrapper.getEditText().setText("");
      switchPage(0);
    } else {
      super.onBackPressed();
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case REQUEST_CODE_LOGIN:
        // Whatever the OAuth web view returns, this screen closes; the overridden finish plays the
        // reverse slide.
        finish();
        break;
      case REQUEST_CODE_GOOGLE_SIGN_IN:
        // A result is counted as already added only if it is non-null, successful, has an account,
        // and that account's email is registered; any other result goes on to the server login
        // below.
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        boolean isAlreadyAdded = result != null && result.isSuccess() && result.getSignInAccount() != null
            && isAccountAdded(result.getSignInAccount().getEmail());
        if (isAlreadyAdded) {
          Snackbar.make(findViewById(R.id.page_1), R.string.account_added, Snackbar.LENGTH_SHORT).show();
          return;
        }

        setLoading(true);
        // The login runs on the IO scheduler and both callbacks run on the main thread, because
        // they touch views.
        GoogleSignInHelper.loginWithGoogleResult(result)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<LoginResponse>() {
              @Override public void call(final LoginResponse response) {
                // The email field only has focus on page 0, so the keyboard is hidden only there.
                if (currentPage == 0) {
                  KeyboardUtils.getInputMethodManager(LandingActivity.this)
                      .hideSoftInputFromWindow(emailWrapper.getEditText().getWindowToken(), 0);
                }

                AnalyticsTracker.logCustomEvent(LandingActivity.this, buildEventName("SI6-1 Login Success"));
                // The second argument is the same flag that createLoginCallback fills with its
                // gmail check; it is fixed to true here because this path is always Google
                // sign-in.
                AnalyticsTracker.logLoginResult(LandingActivity.this, true, true);

                //step 2: use the account id from login response to get account info.
                new AccountRequest(response.getAccount_id(), new NetworkCallback<AccountInfo>() {
                  // A null AccountInfo is treated as "Account Not Found": the current page's field
                  // and button are unlocked, the loading dialog is dismissed and a failed gmail
                  // login is logged.
                  @Override public void onSuccess(AccountInfo accountInfo) {
                    if (accountInfo != null) {
                      Session.getInstance().addRegisteredUser(accountInfo, accountInfo.mAccountId);
                      // Points the session at the last entry of the registered list; with three
                      // accounts after the add, the position is 2.
                      Session.getInstance().setCurrentUserPosition(Session.getInstance().getRegisteredUserList().size() - 1);
                      Answers.getInstance().logLogin(new LoginEvent()
                          .putMethod(accountInfo.mProvider)
                          .putCustomAttribute("Provider Type", accountInfo.mProvider)
                          .putSuccess(true));
                      PushManager.getInstance().registerDevice();
                      // The tutorial starts with a forward slide and this activity is not finished
                      // here.
                      startActivity(TutorialActivity.createIntent(LandingActivity.this));
                      overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                    } else {
                      //set email address field and password field enabled.
                      switch (currentPage) {
                        case 0:
                          emailWrapper.setEnabled(true);
                          signInBtn.setProgressBar(false);
                          break;
                        case 1:
                          passwordWrapper.setEnabled(true);
                          addAccountBtn.setProgressBar(false);
                      }
                      setLoading(false);

                      Answers.getInstance().logLogin(new LoginEvent()
                          .putMethod("gmail")
                          .putCustomAttribute("Provider Type", "gmail")
                          .putCustomAttribute("Login Fail Type", "Account Not Found")
                          .putSuccess(false));
                    }
                  }

                  // A failed account lookup only restores the controls; it logs no analytics event
                  // and shows no error message.
                  @Override public void onError(Exception e) {
                    //set email address field and password field enabled
                    switch (currentPage) {
                      case 0:
                        emailWrapper.setEnabled(true);
                        signInBtn.setProgressBar(false);
                        break;
                      case 1:
                        passwordWrapper.setEnabled(true);
                        addAccountBtn.setProgressBar(false);
                    }
                    setLoading(false);
                  }
                }).addToQueue();
              }
            }, new Action1<Throwable>() {
              // A failed Google login logs the failure and dismisses the loading dialog; the field
              // and button are left as they were.
              @Override public void call(Throwable throwable) {
                Logger.logWarning(throwable.getMessage());
                AnalyticsTracker.logCustomEvent(LandingActivity.this, buildEventName("SI6-2 Login Failed"));
                AnalyticsTracker.logLoginResult(LandingActivity.this, true, false);

                setLoading(false);
              }
            });
    }
  }

  /**
   * Builds a watcher bound to one field: when that field's page is idle it records the text as the
   * last accepted value and revalidates; while the page's request runs it puts back the last
   * accepted text, so input cannot change mid-login.
   */
  @NonNull private TextWatcher createTextWatcher(final TextInputLayout wrapper) {
    return new TextWatcher() {
      // Set just before the watcher writes to its own field, so the change events that write
      // causes are skipped.
      boolean ignoreChange = false;
      int start, count, after, selStart, selEnd;
      // Starts as the field's text when the watcher is created and is updated only by accepted,
      // non-loading changes.
      String text = wrapper.getEditText().getText().toString();

      // Records where the coming edit starts and how many characters it replaces, except during
      // the watcher's own write.
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!ignoreChange) {
          this.start = start;
          this.count = count;
          this.after = after;
          this.selStart = wrapper.getEditText().getSelectionStart();
          this.selEnd = wrapper.getEditText().getSelectionEnd();
        }
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override public void afterTextChanged(Editable s) {
        // Consumes the flag raised by the restoring setText so that the next real edit is handled
        // normally.
        if (ignoreChange) {
          ignoreChange = false;
          return;
        }

        // Each field is frozen only while the button on its own page is loading: the email field
        // with signInBtn and the password field with addAccountBtn.
        if ((wrapper == emailWrapper && signInBtn.isLoading())
            || (wrapper == passwordWrapper && addAccountBtn.isLoading())) {
          if (!TextUtils.equals(text, s.toString())) {
            ignoreChange = true;
            // Restores the last accepted text; the check above skips this when nothing actually
            // differs, which avoids needless rewrites.
            wrapper.getEditText().setText(text);
            // Puts the selection at the edited range, clamped to the restored length; for text
            // "abc" with "x" typed at 3, start=3 and count=0 give selection 3..3, and a start of 5
            // on a 3-character text clamps to 3..3.
            selStart = start;
            selEnd = start + count;
            if (selStart > text.length()) {
              selStart = text.length();
            }
            if (selEnd > text.length()) {
              selEnd = text.length();
            }
            wrapper.getEditText().setSelection(selStart, selEnd);
          }
        } else {
          // Accepted text becomes the new value to restore during a later loading phase.
          text = s.toString();

          if (wrapper == emailWrapper) {
            // The sign-in button is enabled only for a full match of the platform email pattern;
            // the password page only needs a non-empty field.
            signInBtn.setEnabled(isValidEmail(s.toString()));
          } else if (wrapper == passwordWrapper) {
            addAccountBtn.setEnabled(!TextUtils.isEmpty(s));
          }
          // Any edit clears the error shown under the field.
          wrapper.setError(null);
          wrapper.setErrorEnabled(false);
        }
      }
    };
  }

  /**
   * Uses the whole-string match of Patterns.EMAIL_ADDRESS, so an empty string or one with extra
   * text around an address is rejected.
   */
  private static boolean isValidEmail(String email) {
    return Patterns.EMAIL_ADDRESS.matcher(email).matches();
  }

  private void showCustomLoginDialog(final String imapPassword, final String smtpPassword, final String easPassword, GeneralError error) {
    // The dialog gets the current email field text along with the passed IMAP, SMTP and EAS passwords
    // and error.
    ImapSettingsDialog dialog = ImapSettingsDialog.newInstance(emailWrapper.getEditText().getText().toString(), imapPassword, smtpPassword, easPassword, error);
    // Not cancelable, so the user must pick a confirm action in the dialog rather than dismiss it
    // by back or an outside tap.
    dialog.setCancelable(false);
    dialog.listener = new ImapSettingsDialog.ImapSettingsListener() {
      // The basic-settings path logs in as EAS with one password, user name, host and port; its
      // callback gets that password only as the EAS one, so an auto-config failure reopens the
      // dialog with just that filled in.
      @Override public void onBasicSettingsConfirmed(String password, String username, String host, String port) {
        AnalyticsTracker.logCustomEvent(LandingActivity.this, buildEventName("SI4_NG-2 Custom EAS Login"));

        SeleneLoginRequest request = new SeleneLoginRequest(emailWrapper.getEditText().getText().toString(), password, createLoginCallback("eas", "", "", password),
            username, host, port, null, null);
        request.addToQueue();

        // After the request is queued, the current page's field is cleared of errors and locked
        // and its button shows progress; the login callback unlocks them again.
        if (1 == currentPage) {
          passwordWrapper.setError(null);
          passwordWrapper.setErrorEnabled(false);
          passwordWrapper.setEnabled(false);
          addAccountBtn.setProgressBar(true);
        } else {
          emailWrapper.setError(null);
          emailWrapper.setErrorEnabled(false);
          emailWrapper.setEnabled(false);
          signInBtn.setProgressBar(true);
        }
      }

      @Override
      public void
      onAllSettingsConfirmed(String imapUsername, String imapPassword, String imapHost,
                             String imapPort, String smtpUsername, String smtpPassword,
                             String smtpHost, String smtpPort) {
        // The full path sends separate IMAP and SMTP credentials; its callback keeps both
        // passwords so a later auto-config failure reopens the dialog with them.
        AnalyticsTracker.logCustomEvent(LandingActivity.this, buildEventName("SI4_NG-1 Custom IMAP LOGIN"));

        SeleneLoginRequest request = new SeleneLoginRequest(emailWrapper.getEditText().getText().toString(),
            createLoginCallback("custom", imapPassword, smtpPassword, ""), imapUsername, imapPassword, imapHost, imapPort,
            smtpUsername, smtpPassword, smtpHost, smtpPort, null, null);
        request.addToQueue();

        if (1 == currentPage) {
          passwordWrapper.setError(null);
          passwordWrapper.setErrorEnabled(false);
          passwordWrapper.setEnabled(false);
          addAccountBtn.setProgressBar(true);
        } else {
          emailWrapper.setError(null);
          emailWrapper.setErrorEnabled(false);
          emailWrapper.setEnabled(false);
          signInBtn.setProgressBar(true);
        }
      }
    };
    // The dialog is shown only while the activity is active, so a late response cannot add a
    // fragment to a finishing activity.
    if (ActivityUtil.isActivityActive(this)) {
      dialog.show(getSupportFragmentManager(), "CustomDialog");
    }
  }

  /**
   * Same dialog with the EAS password left empty; used by the invalid-credentials link and the
   * provider-not-found path.
   */
  void showAdvancedConfigDialog(final String imapPassword, final String smtpPassword, GeneralError generalError) {
    showCustomLoginDialog(imapPassword, smtpPassword, "", generalError);
  }

  /**
   * provider feeds analytics and the gmail flag. imapPassword, smtpPassword and easPassword are
   * used only to reopen the manual settings dialog when auto-config fails.
   */
  private NetworkCallback<NameValue> createLoginCallback(final String provider, final String imapPassword, final String smtpPassword, final String easPassword) {
    // The returned callback drives the second step of every password or manual login: on success
    // it fetches AccountInfo by the returned id, and on error it maps auto-config codes and HTTP
    // statuses to messages on the current page.
    return new NetworkCallback<NameValue>() {
      @Override public void onSuccess(NameValue successData) {
        AnalyticsTracker.logCustomEvent(LandingActivity.this, buildEventName("SI6-1 Login Success"));
        // The gmail flag is a case-insensitive test of the provider string, so "Gmail" and "gmail"
        // both count.
        AnalyticsTracker.logLoginResult(LandingActivity.this, "gmail".equalsIgnoreCase(provider), true);

        // The login success data carries the account id in its first value.
        String accountId = successData.first;
        //step 2: use the account id from login response to get account info.
        new AccountRequest(accountId, new NetworkCallback<AccountInfo>() {
          @Override public void onSuccess(AccountInfo accountInfo) {
            if (accountInfo != null) {
              Session.getInstance().addRegisteredUser(accountInfo, accountInfo.mAccountId);
              // Selects the last registered entry, the same rule as the Google path.
              Session.getInstance().setCurrentUserPosition(Session.getInstance().getRegisteredUserList().size() - 1);
              Answers.getInstance().logLogin(new LoginEvent()
                  .putMethod(accountInfo.mProvider)
                  .putCustomAttribute("Provider Type", accountInfo.mProvider)
                  .putSuccess(true));
              PushManager.getInstance().registerDevice();
              startActivity(TutorialActivity.createIntent(LandingActivity.this));
              overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            } else {
              //set email address field and password field enabled.
              switch (currentPage) {
                case 0:
                  emailWrapper.setEnabled(true);
                  signInBtn.setProgressBar(false);
                  break;
                case 1:
                  passwordWrapper.setEnabled(true);
                  addAccountBtn.setProgressBar(false);
              }
              setLoading(false);

              // The failure event uses the provider this callback was built with, not a fixed
              // gmail value.
              Answers.getInstance().logLogin(new LoginEvent()
                  .putMethod(provider)
                  .putCustomAttribute("Provider Type", provider)
                  .putCustomAttribute("Login Fail Type", "Account Not Found")
                  .putSuccess(false));
            }
          }

          @Override public void onError(Exception e) {
            //set email address field and password field enabled
            switch (currentPage) {
              case 0:
                emailWrapper.setEnabled(true);
                signInBtn.setProgressBar(false);
                break;
              case 1:
                passwordWrapper.setEnabled(true);
                addAccountBtn.setProgressBar(false);
            }
            setLoading(false);
          }
        }).addToQueue();
      }

      // A login failure logs the event first, then reads the API status code used by the fallback
      // switch at the end.
      @Override public void onError(Exception e) {
        AnalyticsTracker.logCustomEvent(LandingActivity.this, buildEventName("SI6-2 Login Failed"));
        AnalyticsTracker.logLoginResult(LandingActivity.this, "gmail".equalsIgnoreCase(provider), false);

        final int statusCode = ErrorUtils.getApiStatusCode(e);
        Logger.logDebug("provider: " + provider);
        // The current page's field and button are unlocked before any branch, so each error
        // message below shows on a usable control.
        switch (currentPage) {
          case 0:
            emailWrapper.setEnabled(true);
            signInBtn.setProgressBar(false);
            break;
          case 1:
            passwordWrapper.setEnabled(true);
            addAccountBtn.setProgressBar(false);
            break;
          default:
            //do nothing
        }

        // A positive error code picks one of the auto-config cases, each of which returns; any
        // other value falls through to the HTTP-status handling below.
        final AutoConfigError autoConfigError = GoogleSignInHelper.parseAutoConfigError(e);
        int errorCode = GoogleSignInHelper.getErrorCode(autoConfigError);
        if (errorCode > 0) {
          autoConfigError.getConfig();
          switch (errorCode) {
            // Code 40012 shows the invalid-credentials error on the password field and reveals the
            // advanced-settings link.
            case 40012:
              Logger.logWarning("authentication failed!");
              passwordWrapper.setErrorEnabled(true);
              passwordWrapper.setError(getString(R.string.error_message_invalid_credentials));
              // The link opens the manual dialog with the password field's text as both the IMAP
              // and SMTP password, and the parsed error is passed along for the dialog to use.
              advancedSettingsView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                  Answers.getInstance().logCustom(new CustomEvent("Advanced Configuration"));
                  showAdvancedConfigDialog(passwordWrapper.getEditText().getText().toString(),
                      passwordWrapper.getEditText().getText().toString(), autoConfigError);
                }
              });
              advancedSettingsView.setVisibility(View.VISIBLE);
              return;
            // Codes 40013 and 40014 both show invalid credentials; the dialog is offered only when
            // the error carries a tutorial URL, and its message depends on the code: the
            // app-password text for 40013 and the follow-the-instructions text for 40014.
            case 40013:
            case 40014:
              Logger.logWarning("app password failed!");
              passwordWrapper.setErrorEnabled(true);
              passwordWrapper.setError(getString(R.string.error_message_invalid_credentials));
              final String tutorialUrl = autoConfigError.getTutorialUrl();
              if (!TextUtils.isEmpty(tutorialUrl)) {
                boolean appPasswordRequired = 40013 == errorCode;
                AlertDialog.Builder builder = new AlertDialog.Builder(LandingActivity.this, R.style.MailtimeAlertDialog)
                    .setTitle(R.string.dialog_title_app_password_required)
                    .setMessage(appPasswordRequired ? R.string.dialog_message_app_password_required : R.string.dialog_message_follow_the_instruction)
                    .setPositiveButton(R.string.dialog_positive_btn_app_password_required, new DialogInterface.OnClickListener() {
                      @Override public void onClick(DialogInterface dialog, int which) {
                        // The positive button opens the tutorial URL in the in-app settings web
                        // view; the negative button only closes the dialog.
                        startActivity(SettingsWebViewActivity.createUrlIntent(LandingActivity.this, tutorialUrl));
                      }
                    })
                    .setNegativeButton(R.string.dialog_button_positive, null)
                    .setCancelable(true);
                if (ActivityUtil.isActivityActive(LandingActivity.this)) {
                  builder.show();
                }
              }
              return;
            // Code 40011 logs the failure to Crashlytics and reopens the manual dialog with the
            // parsed error.
            case 40011:
              Logger.logWarning("auto config failed!");
              Crashlytics.log(Log.WARN, "autoConfigFailed", e.getMessage());
              // The manual settings dialog reopens with the IMAP, SMTP and EAS passwords this
              // callback was created with.
              showCustomLoginDialog(imapPassword, smtpPassword, easPassword, autoConfigError);
              return;
            default:
              break;
          }
        }

        // 502, 503 and 504 show a generic try-again message; any other status shows the
        // exception's own message on the current page.
        switch (statusCode) {
          case HttpURLConnection.HTTP_BAD_GATEWAY:
          case HttpURLConnection.HTTP_UNAVAILABLE:
          case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
            switch (currentPage) {
              case 0:
                signInBtn.setProgressBar(false);
                emailWrapper.setEnabled(true);
                emailWrapper.setErrorEnabled(true);
                emailWrapper.setError(getString(R.string.error_message_try_again));
                break;
              case 1:
                addAccountBtn.setProgressBar(false);
                passwordWrapper.setEnabled(true);
                passwordWrapper.setErrorEnabled(true);
                passwordWrapper.setError(getString(R.string.error_message_try_again));
            }
            break;
          default:
            switch (currentPage) {
              case 0:
                signInBtn.setProgressBar(false);
                emailWrapper.setEnabled(true);
                emailWrapper.setErrorEnabled(true);
                emailWrapper.setError(e.getMessage());
                break;
              case 1:
                addAccountBtn.setProgressBar(false);
                passwordWrapper.setEnabled(true);
                passwordWrapper.setErrorEnabled(true);
                passwordWrapper.setError(e.getMessage());
                break;
            }
        }
      }
    };
  }

  /**
   * true creates and shows a new untitled, indeterminate dialog; false dismisses the last one
   * created, if it is showing, and does nothing when none was created.
   */
  private void setLoading(boolean loading) {
    if (loading) {
      progressDialog = new ProgressDialog(this);
      progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      progressDialog.setMessage("Loading");
      progressDialog.setIndeterminate(true);
      progressDialog.show();
    } else {
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
    }
  }

  @Override public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
  }

  /**
   * Does nothing when destination equals currentPage; otherwise it slides the outgoing page off
   * and the incoming one in from the matching side.
   */
  private void switchPage(int destination) {
    if (currentPage != destination) {
      // Going back (1 to 0) slides the current page to the right and brings page 0 from the left,
      // and fades the mask back in when leaving page 1.
      if (destination < currentPage) {
        slideToRightAnimator.setTarget(pages.get(currentPage));
        slideFromLeftAnimator.setTarget(pages.get(destination));
        slideToRightAnimator.start();
        slideFromLeftAnimator.start();
        if (1 == currentPage) {
          fadeInAnimator.setTarget(fadeOutMask);
          fadeInAnimator.start();
        }
      } else {
        // Going forward (0 to 1) slides page 0 to the left, brings page 1 from the right, and
        // fades the mask out when leaving page 0.
        slideToLeftAnimator.setTarget(pages.get(currentPage));
        slideFromRightAnimator.setTarget(pages.get(destination));
        slideToLeftAnimator.start();
        slideFromRightAnimator.start();
        if (currentPage == 0) {
          fadeOutAnimator.setTarget(fadeOutMask);
          fadeOutAnimator.start();
        }
      }
      // Updated only after both animators have started, so every use of currentPage above still
      // refers to the outgoing page.
      currentPage = destination;
    }
  }

  /**
   * The email button handler validates the address, rejects one already registered, then asks the
   * server for its provider and branches on the reply.
   */
  @Override public void onClick(View v) {
    new GdprUtils();
    switch (v.getId()) {
      case R.id.button:
        emailWrapper.setError(null);
        emailWrapper.setErrorEnabled(false);
        // The field is locked up front and unlocked again on every early-out and in both provider
        // callbacks.
        emailWrapper.setEnabled(false);
        final String email = emailWrapper.getEditText().getText().toString();
        if (isValidEmail(email)) {
          // A duplicate address shows the "account added" error on the field and sends no request.
          if (isAccountAdded(email)) {
            emailWrapper.setErrorEnabled(true);
            emailWrapper.setError(getResources().getText(R.string.account_added));
            emailWrapper.setEnabled(true);
            return;
          }

          signInBtn.setProgressBar(true);
          AnalyticsTracker.logCustomEvent(this, buildEventName("SI3_NG Login Email Entered"));
          // The provider lookup runs on IO with results on the main thread; the button shows
          // progress until either callback clears it.
          GoogleSignInHelper.fetchProvider(email)
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new Action1<ProviderResponse>() {
                @Override public void call(final ProviderResponse response) {
                  emailWrapper.setEnabled(true);
                  signInBtn.setProgressBar(false);
                  // An exact "gmail" provider shows a confirmation dialog whose message depends on
                  // Play services; a tap on OK takes the native or the browser route.
                  if (TextUtils.equals(response.getProvider(), "gmail")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LandingActivity.this, R.style.MailtimeAlertDialog)
                        .setMessage(DeviceUtils.isGoogleServicesAvailable(LandingActivity.this)
                            ? R.string.gmail_detected : R.string.hint_google_oauth_callback)
                        .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                          @Override public void onClick(DialogInterface dialog, int which) {
                            if (DeviceUtils.isGoogleServicesAvailable(LandingActivity.this)) {
                              AnalyticsTracker.logCustomEvent(LandingActivity.this, buildEventName("SI2_G Google Login"));

                              // The helper's disconnectGoogle is called before a new sign-in
                              // intent is built from the same client.
                              loginHelper.disconnectGoogle();

                              Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(loginHelper.googleApiClient);
                              // If no activity can handle the sign-in intent, the case is only
                              // logged to Crashlytics and nothing is launched.
                              if (signInIntent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(signInIntent, REQUEST_CODE_GOOGLE_SIGN_IN);
                              } else {
                                Crashlytics.log("googleSignInIntentNotFound");
                              }

                            } else {
                              //use Google Web Api Sign In.
                              String authUrl = response.getAuthUrl();
                              response.getProvider();
                              // Without Play services, the email, client id and redirect URI go
                              // into static fields of GoogleSignInHelper and the auth URL opens in
                              // an external viewer under request code 14.
                              GoogleSignInHelper.cachedEmail = response.getEmail();
                              GoogleSignInHelper.cachedServerClientId = response.getClientId();
                              GoogleSignInHelper.cachedRedirectUri = response.getRedirectUri();
                              startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)), 14);
                            }
                          }
                        });
                    if (ActivityUtil.isActivityActive(LandingActivity.this)) {
                      builder.show();
                    }
                  } else {
                    if (response.isOAuth()) {
                      Intent intent;
                      // Any other OAuth provider opens the sign-in web view; for "yahoo" the
                      // cookie-clearing variant is used and is told whether a Yahoo user is
                      // already registered.
                      if (TextUtils.equals(response.getProvider(), "yahoo")) {
                        intent = SignInWebViewActivity.newClearCookiesIntent(LandingActivity.this, response.getAuthUrl(), response.getProvider(), response.getEmail(), response.getClientId(), response.getRedirectUri(), Session.getInstance().containsYahooUser());
                      } else {
                        intent = SignInWebViewActivity.newIntent(LandingActivity.this, response.getAuthUrl(), response.getProvider(), response.getEmail(), response.getClientId(), response.getRedirectUri());
                      }
                      // Launched under REQUEST_CODE_LOGIN, so this screen closes when the web view
                      // returns.
                      startActivityForResult(intent, REQUEST_CODE_LOGIN);
                    } else {
                      //show password entry page
                      final String email = response.getEmail();
                      final String accountType = response.getAccountType();
                      final String provider = response.getProvider();
                      // Copies the entered address to page 1's read-only email field before
                      // sliding, so it is visible once the page arrives.
                      emailWrapper_2.getEditText().setText(emailWrapper.getEditText().getText());
                      emailWrapper_2.getEditText().setBackgroundResource(android.R.color.transparent);
                      switchPage(1);
                      // The posted runnable runs after this callback returns, so its focus and
                      // show-keyboard call comes after the hide call at the end of this branch.
                      new Handler()
                          .post(new Runnable() {
                            @Override public void run() {
                              passwordWrapper.getEditText().requestFocus();
                              KeyboardUtils.showKeyboard(LandingActivity.this, passwordWrapper.getEditText());
                            }
                          });
                      // The add-account listener is replaced on every provider reply and captures
                      // that reply's email, account type and provider, so a password is always
                      // sent with the most recent lookup.
                      addAccountBtn.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(final View v) {
                          passwordWrapper.setError(null);
                          passwordWrapper.setErrorEnabled(false);
                          passwordWrapper.setEnabled(false);
                          final String password = passwordWrapper.getEditText().getText().toString();

                          // An empty password shows an error and sends no request; the field stays
                          // disabled until the user edits it.
                          if (!TextUtils.isEmpty(password)) {
                            AnalyticsTracker.logCustomEvent(LandingActivity.this, buildEventName("SI4_NG Password Login"));
                            passwordWrapper.setError(null);
                            passwordWrapper.setErrorEnabled(false);
                            passwordWrapper.setEnabled(false);
                            addAccountBtn.setProgressBar(true);

                            // The same password is passed as the IMAP, SMTP and EAS value, so an
                            // auto-config failure reopens the manual dialog with it in every slot.
                            SeleneLoginRequest request = new SeleneLoginRequest(email, password, accountType, provider, "", null, null, createLoginCallback(provider, password, password, password));
                            request.addToQueue();
                          } else {
                            String msg = getResources().getText(R.string.empty_password).toString();
                            passwordWrapper.setErrorEnabled(true);
                            passwordWrapper.setError(msg);
                          }
                        }
                      });

                      passwordWrapper.getEditText().requestFocus();
                      KeyboardUtils.hideKeyboard(LandingActivity.this);
                    }
                  }
                }
              }, new Action1<Throwable>() {
                // Provider-lookup failure unlocks the email page, then tries to parse a structured
                // error body.
                @Override public void call(Throwable throwable) {
                  emailWrapper.setEnabled(true);
                  signInBtn.setProgressBar(false);
                  Logger.logWarning(throwable.getMessage());
                  final int statusCode = ErrorUtils.getHttpStatusCode(throwable);
                  final GeneralError generalError = (GeneralError) ErrorUtils.parseErrorBody(throwable, GeneralError.class);
                  // With no parsable body, 502, 503 and 504 show try-again and any other status
                  // shows the throwable's localized message; both re-enable the button.
                  if (generalError == null) {
                    Logger.logWarning("cannot handle!");
                    Crashlytics.log(Log.WARN, "getProvider", "cannot handle error when getting provider!");
                    switch (statusCode) {
                      case HttpURLConnection.HTTP_BAD_GATEWAY:
                      case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                      case HttpURLConnection.HTTP_UNAVAILABLE:
                        emailWrapper.setErrorEnabled(true);
                        emailWrapper.setError(getString(R.string.error_message_try_again));
                        signInBtn.setEnabled(true);
                        return;
                      default:
                        emailWrapper.setErrorEnabled(true);
                        emailWrapper.setError(throwable.getLocalizedMessage());
                        signInBtn.setEnabled(true);
                        return;
                    }
                  }

                  final int errorCode = generalError.getStatusCode();
                  // A 400 with code 40001 or 40002 marks the address invalid and disables the
                  // button until an edit makes it valid again.
                  if (HttpURLConnection.HTTP_BAD_REQUEST == statusCode) {
                    switch (errorCode) {
                      case 40001:
                      case 40002:
                        emailWrapper.setErrorEnabled(true);
                        emailWrapper.setError(getString(R.string.invalid_email_address));
                        signInBtn.setEnabled(false);
                        return;
                      default:
                        break;
                    }
                  } else if (HttpURLConnection.HTTP_NOT_FOUND == statusCode && errorCode == 40401) {
                    // A 404 with code 40401 opens the manual settings dialog with empty passwords
                    // and no error.
                    showAdvancedConfigDialog("", "", null);
                    return;
                  }
                  // Any other structured error shows its message if it has one, and the button
                  // stays disabled until the text watcher re-enables it on an edit.
                  if (!TextUtils.isEmpty(generalError.getMessage())) {
                    emailWrapper.setErrorEnabled(true);
                    emailWrapper.setError(generalError.getMessage());
                  }
                  signInBtn.setEnabled(false);
                }
              });
        } else {
          // An address that fails the pattern check gets an inline error and no request is sent.
          emailWrapper.setErrorEnabled(true);
          emailWrapper.setError(getResources().getText(R.string.invalid_email_address));
          emailWrapper.setEnabled(true);
        }
        break;
    }
  }

  /**
   * Prefixes the analytics action by flow; with isAddAccount true, "SI6-1 Login Success" becomes
   * "ADD_SI6-1 Login Success", otherwise "INIT_SI6-1 Login Success".
   */
  final String buildEventName(String action) {
    return (isAddAccount ? "ADD_" : "INIT_") + action;
  }

  /**
   * Every finish, including the one after an OAuth result, plays the backward slide in place of
   * the default exit animation.
   */
  @Override public void finish() {
    super.finish();
    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
  }
}
