/*
 * Shows a three-page swipeable tutorial and, depending on an intent extra, either runs the first
 * mail sync for the current account or offers Google and non-Google sign-in. In sync mode,
 * onResume starts a chain that runs startInitialSync, then fetchContacts, then syncInitialMails,
 * with labels fetched first if missing; a 30-second timer animates the progress bar meanwhile, and
 * a non-empty first page fills the bar and reveals the start button. In login mode, each sign-in
 * button first passes through a terms screen and, for EU users, a GDPR consent screen, each
 * launched with its own request code so onActivityResult can resume the right path. A successful
 * Google login registers the account, swaps the login group for the progress bar and runs the same
 * initial sync. The pager adapter builds each page in code and records it in pageViews, so
 * onPageSelected can run one-time animations on pages 1 and 2.
 */
package com.pelmezo.android.fullcloud;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.pelmezo.android.fullcloud.helper.GdprUtils;
import com.pelmezo.android.fullcloud.helper.GoogleSignInHelper;
import com.pelmezo.android.fullcloud.messaging.AnalyticsTracker;
import com.pelmezo.android.fullcloud.model.AccountInfo;
import com.pelmezo.android.fullcloud.model.Attachment;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.model.UserProfile;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.library.MailTimeStore;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.SharedPreferencesManager;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.network.AccountRequest;
import com.pelmezo.android.fullcloud.network.NetworkCallback;
import com.pelmezo.android.fullcloud.network.retrofit.MailtimeAPIManager;
import com.pelmezo.android.fullcloud.network.retrofit.response.LoginResponse;
import com.pelmezo.android.fullcloud.push.PushManager;
import com.pelmezo.android.fullcloud.event2.TagFetchRetry;
import com.pelmezo.android.fullcloud.util.ActivityUtil;
import com.pelmezo.android.fullcloud.util.DeviceUtils;
import com.pelmezo.android.fullcloud.util.FontLoader;
import com.pelmezo.android.fullcloud.util.Logger;
import com.pelmezo.android.fullcloud.util.VoiceManager;
import com.pelmezo.android.fullcloud.widget.LinkSpan;
import com.pelmezo.android.fullcloud.widget.SquareRelativeLayout;
import com.mojing.android.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TutorialActivity extends SplashActivity2 implements ViewPager.OnPageChangeListener, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request codes for startActivityForResult; the Google and non-Google paths use separate codes
     * for the terms and GDPR steps, so onActivityResult knows which sign-in to continue once a
     * step returns.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int REQ_CODE_NON_GOOGLE_LOGIN = 9002;
    private static final int REQ_CODE_TNC_GOOGLE = 9003;
    private static final int REQ_CODE_TNC_NON_GOOGLE = 9004;
    private static final int REQ_CODE_GDPR_GOOGLE = 9005;
    private static final int REQ_CODE_GDPR_NON_GOOGLE = 9006;
    /**
     * Maximum of the progress bar; a percentage times 100 maps onto it, e.g. 37% becomes 3700 of
     * 10000, which gives smoother animation than a 0 to 100 range.
     */
    public static final int MAX_PROGRESS = 10000;

    Button startButton;
    ProgressBar progressBar;
    View loginGroup;

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private ImageView[] bubbleViews;
    /**
     * Read from the intent extra in onCreate, defaulting to true; true means sync mode, in which
     * onResume starts the sync and back presses are ignored, while false means login mode.
     */
    private boolean initialSync;

    private TextView signInHint;
    private Button googleSignInButton;
    private Button otherSignInButton;
    private TextView termsText;
    private ProgressDialog progressDialog;
    private GoogleSignInHelper signInHelper;
    private GridView providerGrid;

    /**
     * Page views keyed by pager position, filled in instantiateItem and read in onPageSelected to
     * find page 1's two bubble images by their tags.
     */
    private Map<Integer, View> pageViews = new HashMap<>();
    /**
     * These flags make each page's entrance animation run only on the first selection of that page
     * during this activity instance.
     */
    private boolean page1Animated = false;
    private boolean page2Animated = false;
    private boolean isAddAccount;
    /**
     * One slot per provider icon in the page 2 grid, filled by the grid adapter's getView with the
     * first ImageView created for each position; animateLogos skips slots that are still null.
     */
    private View[] logoViews = new View[6];

    /**
     * Fake progress for the initial sync: 30 seconds, ticking once per second, and each tick
     * animates the bar towards the elapsed fraction of the 30 seconds. onFinish does nothing, so
     * if the sync is still running after 30 seconds the bar stays at its last tick until
     * finishProgress or onError runs.
     */
    CountDownTimer progressTimer = new CountDownTimer(30000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            // Example: with 21000 ms left, progress = 9000 / 30000 = 0.3, percentage = 30, and the
            // bar animates to 3000 of MAX_PROGRESS over 1000 ms, matching the tick interval so
            // consecutive animations join smoothly.
            float progress = (30000 - millisUntilFinished) / 30000f;
            int percentage = (int) (progress * 100);
            ObjectAnimator animation = ObjectAnimator.ofInt((ProgressBar) findViewById(R.id.progress_bar), "progress", percentage * 100);
            animation.setDuration(1000);
            animation.setInterpolator(new LinearInterpolator());
            animation.start();
        }

        @Override
        public void onFinish() {
        }
    };

    /**
     * Number of retries after empty sync results; syncInitialMails resets it to 0 and
     * retryInitialSync increments it and stops scheduling retries once it passes 10.
     */
    int retryCount = 0;

    /**
     * Single callback shared by both sync paths in syncInitialMails and by every delayed retry,
     * since retryInitialSync is handed this same object.
     */
    NetworkCallback<List<MailThread>> initialSyncCallback = new NetworkCallback<List<MailThread>>() {
        @Override
        public void onSuccess(List<MailThread> response) {

            // An empty first page is treated as data not yet ready on the server, so the callback
            // schedules a retry instead of finishing; the progress timer keeps running meanwhile.
            if (response.size() == 0) {
                retryInitialSync(this);
                return;
            }

            // Progress is completed before the thread loop, so the start button appears while
            // voice downloads are still being started.
            finishProgress();

            boolean newsletterUnreadReported = false;
            for (MailThread thread : response) {
                if (thread.mMessages != null) {
                    for (Message message : thread.mMessages) {
                        // A voice message whose audio file is not yet stored locally gets a
                        // download started, with the message's first file cast to Attachment and
                        // the application context used so the download does not hold this
                        // activity.
                        if (VoiceManager.isValidVoiceMessage(message) && VoiceManager.isVoiceFileMissing(message)) {
                            VoiceManager.downloadVoiceFile(Mailtime.getInstance().getApplicationContext(), (Attachment) message.mFiles.get(0));
                        }
                    }
                }

                // At most one write per sync: the first thread whose isUnread() is false while its
                // mUnRead field is true sets the newsletter_tab_unread preference, stored under
                // the current user's email address.
                if (!newsletterUnreadReported && !thread.isUnread() && thread.mUnRead) {
                    newsletterUnreadReported = true;
                    SharedPreferencesManager.putBoolean("newsletter_tab_unread", true, Session.getInstance().getCurrentUser().mAccount.mEmailAddress);
                }
            }
        }

        // On failure the timer is stopped and the bar hidden, and the start button is shown so the
        // user can still go on to MainActivity.
        @Override
        public void onError(Exception e) {
            progressTimer.cancel();
            progressBar.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * The short terms text is shown only outside the EU; EU users get the separate GDPR screen
     * instead, via needsTermsAcceptance.
     */
    final boolean shouldShowTerms() {
        return !GdprUtils.isEuCountry(this);
    }

    /**
     * Builds a sync-mode intent. NO_HISTORY keeps this screen out of the back stack once the user
     * leaves it, NEW_TASK allows starting it from a non-activity context, and CLEAR_TOP removes
     * activities above an existing instance.
     */
    public static Intent createIntent(Context context) {
        final Intent intent = createIntentWithFlag(context, true);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    /**
     * The boolean picks the mode read in onCreate: true runs the initial sync, false shows the
     * login buttons.
     */
    public static Intent createIntentWithFlag(Context context, boolean isInitialSync) {
        Intent intent = new Intent(context, TutorialActivity.class);
        intent.putExtra("com.pelmezo.extra.isInitialSync", isInitialSync);
        return intent;
    }

    /**
     * When the system restores this activity from saved state, it restarts from SplashActivity and
     * finishes instead of rebuilding, because the sign-in steps and the sync progress are not
     * saved in the bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        // With the extra absent, the default of true puts the screen in sync mode.
        initialSync = getIntent().getBooleanExtra("com.pelmezo.extra.isInitialSync", true);
        isAddAccount = getIntent().getBooleanExtra("com.pelmezo.extra.isAddAccount", false);
        // Analytics distinguish the two modes, and login mode also logs a start event prefixed
        // INIT_ or ADD_ by buildAnalyticsLabel.
        AnalyticsTracker.logFirebaseEvent(TutorialActivity.this, initialSync ? "View Tutorial" : "View Login");
        if (!initialSync) {
            AnalyticsTracker.logCustomEvent(this, buildAnalyticsLabel("SI1 START"));

        }
        viewPager = (ViewPager) findViewById(R.id.viewpager_tutorial);
        // With three pages, a limit of 2 keeps every page created, so pageViews and logoViews stay
        // filled for the animations whichever page is shown.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new SlidePagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        startButton = (Button) findViewById(R.id.btn_start);
        // The start button leaves the tutorial for MainActivity; it only becomes visible after the
        // sync finishes or fails.
        startButton.setOnClickListener((v) -> launchMainScreen());
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setMax(MAX_PROGRESS);

        bubbleViews = new ImageView[3];
        bubbleViews[0] = (ImageView) findViewById(R.id.bubble1);
        bubbleViews[1] = (ImageView) findViewById(R.id.bubble2);
        bubbleViews[2] = (ImageView) findViewById(R.id.bubble3);
        // Highlights the dot of the current page, which is 0 at creation; onPageSelected keeps the
        // dots in step afterwards.
        bubbleViews[viewPager.getCurrentItem()].setImageResource(R.drawable.dot3);

        viewPager.addOnPageChangeListener(this);

        loginGroup = findViewById(R.id.login_group);
        signInHint = (TextView) findViewById(R.id.sign_in_hint);
        googleSignInButton = (Button) findViewById(R.id.btn_google_sign_in);
        googleSignInButton.setOnClickListener((v) -> {
            // Gate order is terms, then GDPR, then sign-in; each step launched here reports to
            // onActivityResult, which resumes at the next step with the Google-specific request
            // codes.
            if (isTncNotAccepted()) {
                startActivityForResult(createPrivacyIntent(), REQ_CODE_TNC_GOOGLE);
            } else if (needsTermsAcceptance()) {
                startActivityForResult(createGdprIntent(), REQ_CODE_GDPR_GOOGLE);
            } else {
                startGoogleSignIn();
            }
        });
        otherSignInButton = (Button) findViewById(R.id.btn_other_sign_in);
        otherSignInButton.setOnClickListener((v) -> {
            // Same gate order as the Google button, but with the non-Google request codes so
            // onActivityResult ends in startNonGoogleLogin.
            if (isTncNotAccepted()) {
                startActivityForResult(createPrivacyIntent(), REQ_CODE_TNC_NON_GOOGLE);
            } else if (needsTermsAcceptance()) {
                startActivityForResult(createGdprIntent(), REQ_CODE_GDPR_NON_GOOGLE);
            } else {
                startNonGoogleLogin();
            }
        });

        termsText = (TextView) findViewById(R.id.tv_terms);
        String html = getString(R.string.short_terms);
        Spanned spanned;
        // From Android N the flags overload is used; FROM_HTML_MODE_LEGACY gives the same parsing
        // as the older single-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            spanned = Html.fromHtml(html);
        }
        SpannableStringBuilder spannableString = new SpannableStringBuilder(
                spanned);
        // Linkify adds spans for bare URLs to the builder, while the loop below reads URLSpans
        // from the parsed HTML, so only the HTML anchors are overlaid with the styled LinkSpan.
        Linkify.addLinks(spannableString, Linkify.WEB_URLS);
        URLSpan[] urlSpans = spanned.getSpans(0, spanned.length(), URLSpan.class);
        int linkColor = getResources().getColor(R.color.text_color_primary);
        Typeface typeface = FontLoader.loadTypeface("fonts/Roboto/Roboto-Light.ttf", this);
        if (urlSpans.length > 0) {
            for (URLSpan urlSpan : urlSpans) {
                int start = spanned.getSpanStart(urlSpan);
                int end = spanned.getSpanEnd(urlSpan);
                LinkSpan clickableSpan = new LinkSpan(linkColor, typeface);
                // Each link opens the anchor's URL with ACTION_VIEW, letting whatever app handles
                // that URL show it.
                clickableSpan.clickListener = view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlSpan.getURL())));
                // The LinkSpan covers exactly the anchor's range; INCLUSIVE_EXCLUSIVE extends it
                // only for text inserted at the start.
                spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        termsText.setText(spannableString);
        // Without LinkMovementMethod the TextView would not pass touches to the clickable spans,
        // so the links would not respond.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        termsText.setVisibility(shouldShowTerms() ? View.VISIBLE : View.GONE);

        // Login mode hides the progress bar and shows the sign-in buttons; in sync mode the bar
        // stays visible and the login group stays as set in the layout.
        if (!initialSync) {
            progressBar.setVisibility(View.GONE);
            loginGroup.setVisibility(View.VISIBLE);
        }

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            int statusBarColor = ActivityUtil.darkenColor(getResources().getColor(R.color.white));
            getWindow().setStatusBarColor(statusBarColor);
        }

        if (!initialSync) {
            // Without Google Play services the Google button and its hint are hidden and the other
            // button is relabelled Start as the only entry; signInHelper is created only in the
            // branch where the Google button is visible, which is the only place startGoogleSignIn
            // is reached from.
            if (DeviceUtils.isGoogleServicesAvailable(this)) {
                signInHint.setVisibility(View.VISIBLE);
                googleSignInButton.setVisibility(View.VISIBLE);
                signInHelper = new GoogleSignInHelper(this);
                signInHelper.initGoogleClient(this, this);
            } else {
                signInHint.setVisibility(View.GONE);
                googleSignInButton.setVisibility(View.GONE);
                otherSignInButton.setText(R.string.start);
            }
        }
    }

    @Override
    public final void launchNextScreen() {
        if (Session.getInstance().hasRegisteredUser()) {
            super.launchNextScreen();
        } else {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (initialSync) {
            startInitialSync();
        }
    }

    /**
     * Seeds the team contact, updates the account's cursor and then runs fetchContacts, which
     * leads to syncInitialMails. It reads the current user, so after a login the current-user
     * position has to be set before it is called, as onAccountAdded does.
     */
    final void startInitialSync() {
        Session.getInstance().addContact(Contact.ofContact(Mailtime.getInstance().getString(R.string.android_mailtime_email), Mailtime.getInstance().getString(R.string.mojing_android_team)));
        MailTimeStore.getInstance()
                .updateCursor(Session.getInstance().getCurrentUser().mAccount.mAccountId)
                .subscribe((cursor) -> fetchContacts(), (throwable) -> fetchContacts());
        // The timer starts at once, so the bar moves while the network calls run.
        progressTimer.start();
    }

    /**
     * CLEAR_TASK makes MainActivity the root of a fresh task, so back from it does not return to
     * the tutorial.
     */
    private void launchMainScreen() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The preference defaults to false, so a fresh install always sees the terms screen first;
     * onActivityResult stores true after the terms screen returns RESULT_OK.
     */
    private static boolean isTncNotAccepted() {
        return !SharedPreferencesManager.getBoolean("com.pelmezo.android.preference.tnc_accepted", false);
    }

    /**
     * Opens the privacy page with an accept button; onActivityResult treats RESULT_OK as
     * acceptance.
     */
    private Intent createPrivacyIntent() {
        return SettingsWebViewActivity.createControlIntent(this, getString(R.string.link_privacy), R.string.btn_accept_terms);
    }

    /**
     * Contacts load on the IO scheduler and are delivered on the main thread. The mail sync starts
     * on either error or completion, so a contact failure never blocks it, and for a normal
     * emit-then-complete stream the contacts are persisted before the sync begins.
     */
    private void fetchContacts() {
        MailtimeAPIManager.getInstance()
                .getContacts2(Session.getInstance().getCurrentUser().mAccount.mAccountId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (contacts) -> persistContacts((List) contacts),
                        (throwable) -> syncInitialMails(),
                        () -> syncInitialMails()
                );
    }

    /**
     * The raw list from the API is treated as UserProfile items, each wrapped in a Contact and
     * persisted through the session.
     */
    private static void persistContacts(List contacts) {
        for (UserProfile profile : (List<UserProfile>) contacts) {
            Session.getInstance().persistContact(new Contact(profile));
        }
    }

    private void syncInitialMails() {
        // Resetting here gives each fresh sync the full allowance of ten retries.
        retryCount = 0;
        UserSession user = Session.getInstance().getCurrentUser();
        String accountId = user.mAccount.mAccountId;
        // The first page is asked for by the inbox and sent labels, so a new account's labels are
        // fetched first when it has none yet.
        if (user.getInboxTag() == null || user.getSentTag() == null) {
            // TagFetchRetry controls resubscription; if it finally fails, the error goes to
            // initialSyncCallback.onError, which shows the start button.
            MailTimeStore.getInstance().fetchTags(user.mAccount).retryWhen(new TagFetchRetry())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((tags) -> MailTimeStore.getInstance().syncInitialMails(accountId, 1, null, initialSyncCallback),
                            (throwable) -> initialSyncCallback.onError(new Exception((Throwable) throwable)));
            return;
        }
        MailTimeStore.getInstance().syncInitialMails(accountId, 1, null, initialSyncCallback);
    }

    /**
     * Schedules another first-page sync 5 seconds later on the main looper. Example: the first
     * empty result sets retryCount to 1 and retries after 5 s; the eleventh sets it to 11 and no
     * further retry is scheduled. The account id is read again when the retry runs.
     */
    private void retryInitialSync(final NetworkCallback<List<MailThread>> callback) {
        retryCount++;
        Logger.logDebug("empty init sync, retrying = " + retryCount);
        if (retryCount <= 10) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                String accountId = Session.getInstance().getCurrentUser().mAccount.mAccountId;
                MailTimeStore.getInstance().syncInitialMails(accountId, 1, null, callback);
            }, 5000);
        }
    }

    /**
     * Cancelling the timer first stops its per-second animations from fighting this one. The bar
     * animates to MAX_PROGRESS over 300 ms and then reveals the start button; the listener added
     * right after start() still receives the end event, because the animation ends on a later
     * frame.
     */
    private void finishProgress() {
        progressTimer.cancel();
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", MAX_PROGRESS);
        animation.setDuration(300);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                showStartButton();
            }
        });
    }

    /**
     * Cross-fade: the button is set fully transparent before becoming visible so it does not
     * flash, then fades in over 500 ms while the bar fades out and is removed with GONE when its
     * fade ends.
     */
    private void showStartButton() {
        startButton.setAlpha(0f);
        startButton.setVisibility(View.VISIBLE);
        startButton.animate().alpha(1f).setDuration(500).setListener(null);
        progressBar.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Background label fetch after a login, with the result ignored and errors only logged; the
     * initial sync fetches labels again itself when they are missing.
     */
    private void fetchTags(AccountInfo account) {
        MailTimeStore.getInstance().fetchTags(account).retryWhen(new TagFetchRetry())
                .map((tags) -> tags)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (tags) -> {
                        },
                        (throwable) -> Logger.logWarning(((Throwable) throwable).getMessage())
                );
    }

    /**
     * The provider string is used only for failure analytics; success registers the account and
     * starts its label fetch.
     */
    private NetworkCallback<AccountInfo> createAccountCallback(final String provider) {
        return new NetworkCallback<AccountInfo>() {
            @Override
            public void onSuccess(AccountInfo account) {
                onAccountAdded(account, provider);
                fetchTags(account);
            }

            @Override
            public void onError(Exception e) {
                logLoginFailure(provider, e.getMessage());
                showProgress(false);
            }
        };
    }

    private void onAccountAdded(AccountInfo account, String provider) {
        // The new user is appended to the registered list, so size - 1 selects it as current; this
        // must happen before startInitialSync, which reads the current user.
        Session.getInstance().addRegisteredUser(account, account.mAccountId);
        Session.getInstance().setCurrentUserPosition(Session.getInstance().getRegisteredUserList().size() - 1);
        Answers.getInstance()
                .logLogin(new LoginEvent().putMethod(account.mProvider).putCustomAttribute("Provider Type", account.mProvider)
                        .putSuccess(true));
        PushManager.getInstance().registerDevice();
        // The login dialog is dismissed and the login group replaced by the progress bar, giving
        // the same screen as sync mode.
        showProgress(false);
        loginGroup.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        startInitialSync();
    }

    private static void logLoginFailure(String provider, String failType) {
        Answers.getInstance()
                .logLogin(new LoginEvent().putMethod(provider).putCustomAttribute("Provider Type", provider)
                        .putCustomAttribute("Login Fail Type", failType).putSuccess(false));
    }

    @Override
    public void onBackPressed() {
        if (initialSync) {
            // do nothing
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        for (int j = 0; j < 3; j++) {
            bubbleViews[j].setImageResource(R.drawable.dot4);
        }
        bubbleViews[i].setImageResource(R.drawable.dot3);

        if (viewPager.getVisibility() != View.VISIBLE) {
            return;
        }

        // Page 1's images were created INVISIBLE with tags 1 (back image) and 0 (front image); the
        // back image fades in at once and the front one 1000 ms later, each over 500 ms.
        if (1 == i && !page1Animated) {
            page1Animated = true;
            if (pageViews.containsKey(1)) {
                View pageView = pageViews.get(1);
                if (pageView != null) {
                    View secondBubble = pageView.findViewWithTag(1);
                    View firstBubble = pageView.findViewWithTag(0);
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        secondBubble.setVisibility(View.VISIBLE);
                        ObjectAnimator animation = ObjectAnimator.ofFloat(secondBubble, "alpha", 0, 1);
                        animation.setDuration(500);
                        animation.start();
                    }, 0);
                    handler.postDelayed(() -> {
                        firstBubble.setVisibility(View.VISIBLE);
                        ObjectAnimator animation = ObjectAnimator.ofFloat(firstBubble, "alpha", 0, 1);
                        animation.setDuration(500);
                        animation.start();
                    }, 1000);
                }
            }
        }

        // Page 2 fades in the provider logos once, the first time the page is selected.
        if (2 == i && !page2Animated) {
            page2Animated = true;
            animateLogos();
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Each logo gets its own animator from the provider_fade_in resource with a staggered delay of
     * i * 200 + 300 ms: logo 0 starts at 300 ms and logo 5 at 1300 ms. Logos begin at alpha 0 from
     * the grid adapter.
     */
    private void animateLogos() {
        for (int i = 0; i < 6; i++) {
            View logoView = logoViews[i];
            if (logoView != null) {
                ObjectAnimator logoAnim = (ObjectAnimator) AnimatorInflater.loadAnimator(this, R.animator.provider_fade_in);
                logoAnim.setTarget(logoView);
                logoAnim.setStartDelay(i * 200 + 300);
                logoAnim.start();
            }
        }
    }

    /**
     * Three pages, each inflated from the same slide layout, with the content for each position
     * added in code inside the layout's content container.
     */
    final class SlidePagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.fragment_tutorial_slide, collection, false);
            // Stored so onPageSelected can find this page's views later.
            pageViews.put(position, layout);
            RelativeLayout container = (RelativeLayout) layout.findViewById(R.id.tutorial_content_container);
            ImageView photo = (ImageView) layout.findViewById(R.id.slide_photo);
            TextView title = (TextView) layout.findViewById(R.id.slides_title);
            TextView detail = (TextView) layout.findViewById(R.id.slides_detail);

            switch (position) {
                case 0:
                    photo.setVisibility(View.GONE);
                    // Page 0 shows a chat built from conversation bubbles: one item first, then a
                    // background thread raises itemCount on the UI thread. Trace: i = 1 sleeps 550
                    // ms, then itemCount becomes 2 and item 1 is notified; i = 2 sleeps 600 ms,
                    // then itemCount becomes 3 and item 2 is notified. An interrupt just ends the
                    // loop.
                    RecyclerView recyclerView = new RecyclerView(TutorialActivity.this);
                    recyclerView.setLayoutManager(new LinearLayoutManager(TutorialActivity.this));
                    ConversationAdapter adapter = new ConversationAdapter();
                    recyclerView.setAdapter(adapter);
                    recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                    container.addView(recyclerView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    adapter.itemCount = 1;
                    adapter.notifyDataSetChanged();
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                for (int i = 1; i < 3; i++) {
                                    Thread.sleep(500 + i * 50);
                                    final int tempVal = i;
                                    runOnUiThread(() -> {
                                        adapter.itemCount = tempVal + 1;
                                        adapter.notifyItemChanged(tempVal);
                                    });
                                }
                            } catch (Exception ignored) {

                            }
                        }
                    }.start();
                    title.setText(R.string.tutorial_page_1_title);
                    detail.setText(R.string.tutorial_page_1_detail);
                    break;
                case 1:
                    photo.setVisibility(View.GONE);
                    // Two layout images from a resource array, back at index 0 and front at index
                    // 1; a missing entry yields -1 and that image is left empty. The array is
                    // recycled at once because only the ids are needed.
                    TypedArray array = getResources().obtainTypedArray(R.array.tutorial_thread_list_layouts);
                    int backLayoutId = array.getResourceId(0, -1);
                    int frontLayoutId = array.getResourceId(1, -1);
                    array.recycle();

                    RelativeLayout threePartBubble = new RelativeLayout(TutorialActivity.this);
                    RelativeLayout.LayoutParams pageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    pageParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    container.addView(threePartBubble, pageParams);

                    // The back image (tag 1) sits at the top and is shifted 7 dp right, and the
                    // front image (tag 0) sits 100 dp lower and is shifted 8 dp left, so the two
                    // overlap; both stay INVISIBLE until onPageSelected fades them in.
                    ImageView layoutImage1 = new ImageView(TutorialActivity.this);
                    layoutImage1.setTag(1);
                    if (backLayoutId != -1) {
                        layoutImage1.setImageResource(backLayoutId);
                    }
                    RelativeLayout.LayoutParams layoutImage1LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutImage1LayoutParams.topMargin = (int) Util.convertDpToPixel(0, TutorialActivity.this);
                    layoutImage1LayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutImage1.setTranslationX((int) Util.convertDpToPixel(7, TutorialActivity.this));
                    layoutImage1.setVisibility(View.INVISIBLE);
                    threePartBubble.addView(layoutImage1, layoutImage1LayoutParams);

                    ImageView layoutImage2 = new ImageView(TutorialActivity.this);
                    layoutImage2.setTag(0);
                    if (frontLayoutId != -1) {
                        layoutImage2.setImageResource(frontLayoutId);
                    }
                    RelativeLayout.LayoutParams layoutImage2LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutImage2LayoutParams.topMargin = (int) Util.convertDpToPixel(100, TutorialActivity.this);
                    layoutImage2LayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutImage2.setTranslationX((int) Util.convertDpToPixel(-8, TutorialActivity.this));
                    layoutImage2.setVisibility(View.INVISIBLE);
                    threePartBubble.addView(layoutImage2, layoutImage2LayoutParams);

                    title.setText(R.string.tutorial_page_2_title);
                    detail.setText(R.string.tutorial_page_2_detail);
                    break;
                // Page 2 holds the grid of provider icons that animateLogos fades in.
                case 2:
                    photo.setVisibility(View.GONE);
                    addProviderGrid(container);
                    title.setText(R.string.tutorial_page_3_title);
                    detail.setText(R.string.tutorial_page_3_detail);
                    break;
            }
            collection.addView(layout);
            return layout;
        }


        /**
         * Builds a 3-column grid of six provider icons, i.e. two rows; icon ids come from a
         * resource array and a missing entry yields -1, which leaves that cell without an image.
         */
        private void addProviderGrid(RelativeLayout container) {
            providerGrid = new GridView(TutorialActivity.this);
            providerGrid.setNumColumns(3);
            providerGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            TypedArray providerIcons = getResources().obtainTypedArray(R.array.tutorial_email_provider_icons);
            final int[] providerIconIds = new int[6];

            for (int i = 0; i < 6; i++) {
                providerIconIds[i] = providerIcons.getResourceId(i, -1);
            }
            providerIcons.recycle();

            BaseAdapter adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return 6;
                }

                @Override
                public Object getItem(int position) {
                    return providerIconIds[position];
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    SquareRelativeLayout layout;
                    if (convertView == null) {
                        ImageView imageView = new ImageView(TutorialActivity.this);
                        imageView.setAlpha(0f);
                        if ((Integer) getItem(position) != -1) {
                            imageView.setImageResource((Integer) getItem(position));
                        }
                        int pad = (int) Util.convertDpToPixel(12, TutorialActivity.this);
                        // 12 dp of horizontal padding and 24 dp of vertical padding shrink the
                        // icon inside its square cell.
                        imageView.setPadding(pad, pad * 2, pad, pad * 2);

                        layout = new SquareRelativeLayout(TutorialActivity.this);
                        layout.setEnabled(false);
                        imageView.setTag("logo");
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        imageView.setLayoutParams(params);
                        layout.addView(imageView);

                        if (logoViews[position] == null) {
                            logoViews[position] = imageView;
                        }
                    } else {
                        layout = (SquareRelativeLayout) convertView;
                        layout.findViewWithTag("logo");
                    }
                    return layout;
                }
            };
            providerGrid.setAdapter(adapter);
            RelativeLayout.LayoutParams gridLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            gridLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            container.addView(providerGrid, gridLayoutParams);
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Removes the page view that instantiateItem added and returned.
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity comparison is enough.
            return view == object;
        }

        /**
         * Bubble images come from a three-entry resource array. itemCount is set from outside by
         * the page 0 thread, and lastAnimatedPosition makes each position slide in only the first
         * time it is bound past the previous maximum.
         */
        final class ConversationAdapter extends RecyclerView.Adapter {
            private int[] bubbleResIds = new int[3];
            int itemCount = 0;
            private int lastAnimatedPosition = -1;

            public ConversationAdapter() {
                TypedArray bubbleResIdArr = getResources().obtainTypedArray(R.array.tutorial_conversation_bubbles);
                for (int i = 0; i < 3; i++) {
                    bubbleResIds[i] = bubbleResIdArr.getResourceId(i, -1);
                }
                bubbleResIdArr.recycle();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View root = inflater.inflate(R.layout.tutorial_conversation_item, parent, false);
                ConversationViewHolder viewHolder = new ConversationViewHolder(root);
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                if (holder instanceof ConversationViewHolder) {
                    ConversationViewHolder h = (ConversationViewHolder) holder;
                    ImageView bubbleImage = h.bubbleImage;
                    // An entry of -1 means the resource array had no id there, so the image is
                    // left unset.
                    if (bubbleResIds[position] != -1) {
                        bubbleImage.setImageResource(bubbleResIds[position]);
                    }
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bubbleImage.getLayoutParams();
                    // Bubbles alternate sides: even positions align left and odd ones right, like
                    // the two parties in a chat.
                    params.addRule(position % 2 == 0 ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);

                    // Example: binding position 0 animates it and sets lastAnimatedPosition to 0,
                    // so rebinding 0 does not animate again, while binding position 1 animates and
                    // moves it to 1.
                    if (lastAnimatedPosition < position) {
                        // animate for slide in
                        View itemView = h.root;
                        // The item slides up from 2000 pixels below its place; the first bubble
                        // takes 500 ms and later ones 400 ms.
                        TranslateAnimation animation = new TranslateAnimation(0, 0, 2000, 0);
                        animation.setDuration(position == 0 ? 500 : 400);
                        animation.setInterpolator(new AccelerateDecelerateInterpolator());
                        itemView.startAnimation(animation);
                        lastAnimatedPosition = position;
                    }
                }
            }

            @Override
            public int getItemCount() {
                return itemCount;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            private final class ConversationViewHolder extends RecyclerView.ViewHolder {

                public View root;
                public ImageView bubbleImage;

                public ConversationViewHolder(View itemView) {
                    super(itemView);
                    root = itemView;
                    bubbleImage = (ImageView) itemView.findViewById(R.id.conversation_bubble);
                }
            }
        }
    }

    private void showProgress(boolean show) {
        // A new indeterminate dialog is created on each show; hiding dismisses only the latest one
        // and only while it is showing.
        if (show) {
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

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
            case RC_SIGN_IN:
                // Compares the signed-in email with every registered user; a duplicate only shows
                // a snackbar and stops. A null or failed result leaves accountExists false, so it
                // is still handed to loginWithGoogleResult.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                boolean accountExists = false;
                if (result != null && result.isSuccess() && result.getSignInAccount() != null) {
                    String emailAddress = result.getSignInAccount().getEmail();
                    List<UserSession> userList = Session.getInstance().getRegisteredUserList();
                    if (userList != null && !userList.isEmpty()) {
                        for (UserSession userSession : userList) {
                            if (TextUtils.equals(userSession.mAccount.mEmailAddress, emailAddress)) {
                                accountExists = true;
                                break;
                            }
                        }
                    }
                }
                if (accountExists) {
                    Snackbar.make(googleSignInButton, R.string.account_added, Snackbar.LENGTH_SHORT).show();
                } else {
                    showProgress(true);
                    GoogleSignInHelper.loginWithGoogleResult(result)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    (loginResult) -> {
                                        LoginResponse response = (LoginResponse) loginResult;
                                        AnalyticsTracker.logCustomEvent(this, buildAnalyticsLabel("SI6-1 Login Success"));
                                        // The account id from the login response is used to
                                        // request the full account, and the callback registers it
                                        // with the provider label gmail.
                                        AccountRequest accountRequest = new AccountRequest(response.getAccount_id(), createAccountCallback("gmail"));
                                        accountRequest.addToQueue();
                                    },
                                    (throwable) -> {
                                        Logger.logWarning(((Throwable) throwable).getMessage());
                                        AnalyticsTracker.logCustomEvent(this, buildAnalyticsLabel("SI6-2 Login Failed"));
                                        showProgress(false);
                                    }
                            );
                }
                break;
            case REQ_CODE_TNC_GOOGLE:
                // Only RESULT_OK records acceptance and moves on to GDPR or sign-in; any other
                // result leaves the user on this screen.
                if (Activity.RESULT_OK == resultCode) {
                    SharedPreferencesManager.putBoolean("com.pelmezo.android.preference.tnc_accepted", true);

                    if (needsTermsAcceptance()) {
                        startActivityForResult(createGdprIntent(), REQ_CODE_GDPR_GOOGLE);
                    } else {
                        startGoogleSignIn();
                    }
                }

                break;
            case REQ_CODE_TNC_NON_GOOGLE:
                if (Activity.RESULT_OK == resultCode) {
                    SharedPreferencesManager.putBoolean("com.pelmezo.android.preference.tnc_accepted", true);
                    if (needsTermsAcceptance()) {
                        startActivityForResult(createGdprIntent(), REQ_CODE_GDPR_NON_GOOGLE);
                    } else {
                        startNonGoogleLogin();
                    }

                }
                break;
            case REQ_CODE_GDPR_GOOGLE:
                // The GDPR screen records accept or decline and continues to sign-in either way;
                // only a result other than RESULT_OK stops the flow.
                if (Activity.RESULT_OK == resultCode) {
                    if (SettingsWebViewActivity.isPositiveResult(data)) {
                        Logger.logDebug("accept GDPR!!!");
                        SharedPreferencesManager.putBoolean("com.pelmezo.android.preference.gdpr_accepted", true);
                    } else {
                        Logger.logDebug("decline GDPR!!!");
                        SharedPreferencesManager.putBoolean("com.pelmezo.android.preference.gdpr_declined", true);
                    }
                    startGoogleSignIn();
                }
                break;
            case REQ_CODE_GDPR_NON_GOOGLE:
                if (Activity.RESULT_OK == resultCode) {
                    if (SettingsWebViewActivity.isPositiveResult(data)) {
                        Logger.logDebug("accept GDPR!!!");
                        SharedPreferencesManager.putBoolean("com.pelmezo.android.preference.gdpr_accepted", true);
                    } else {
                        Logger.logDebug("decline GDPR!!!");
                        SharedPreferencesManager.putBoolean("com.pelmezo.android.preference.gdpr_declined", true);
                    }
                    startNonGoogleLogin();
                }
                break;
        }
    }


    final boolean needsTermsAcceptance() {
        // True only for an EU country without stored GDPR consent; outside the EU this is always
        // false, so the GDPR screen is skipped.
        boolean isEu = GdprUtils.isEuCountry(this);
        boolean gdprAccepted = GdprUtils.hasGdprConsent();
        return isEu && !gdprAccepted;
    }


    final void startGoogleSignIn() {
        AnalyticsTracker.logCustomEvent(this, buildAnalyticsLabel("SI2_G Google Login"));
        // The client is disconnected before the sign-in intent is built. If no activity resolves
        // the intent, only a Crashlytics log is written and nothing starts, which avoids an
        // ActivityNotFoundException.
        signInHelper.disconnectGoogle();
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(signInHelper.googleApiClient);
        if (signInIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(signInIntent, RC_SIGN_IN);
        } else {
            Crashlytics.log("googleSignInIntentNotFound");
        }
    }

    final void startNonGoogleLogin() {
        AnalyticsTracker.logCustomEvent(this, buildAnalyticsLabel("SI2_NG Non-Google Login"));
        // The add-account flag from this activity's intent is passed on to LandingActivity,
        // defaulting to false, and the screen slides in from the right.
        Intent loginIntent = new Intent(this, LandingActivity.class).putExtra("com.pelmezo.extra.isAddAccount", getIntent().getBooleanExtra("com.pelmezo.extra.isAddAccount", false));
        startActivityForResult(loginIntent, REQ_CODE_NON_GOOGLE_LOGIN);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }


    final Intent createGdprIntent() {
        // Same control page as the terms screen, with an extra decline button whose choice
        // onActivityResult reads through isPositiveResult.
        return SettingsWebViewActivity.createControlIntent(this, getString(R.string.link_gdpr), R.string.btn_accept_terms).putExtra("negative_control_text", R.string.decline);
    }

    /**
     * Prefixes analytics labels by flow, e.g. SI1 START becomes ADD_SI1 START when adding an
     * account and INIT_SI1 START otherwise.
     */
    private String buildAnalyticsLabel(String label) {
        StringBuilder builder = new StringBuilder();
        if (isAddAccount) {
            builder.append("ADD_");
        } else {
            builder.append("INIT_");
        }
        builder.append(label);
        return builder.toString();
    }
}
