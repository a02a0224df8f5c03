/*
 * Runs the main mail screen. It admits a user only when one is registered and has passed the terms
 * and GDPR pages, then wires the toolbar, the compose button and the navigation drawer, and swaps
 * the inbox, archive, trash or folder lists into the content frame. Drawer callbacks, bus
 * subscriptions and activity results drive those swaps, account switching and re-authorisation.
 * Re-authorisation picks Google sign-in, an OAuth web view, a password dialog or an IMAP settings
 * dialog, depending on the provider lookup and login errors. A throttled subject batches
 * delta-sync requests, and the paused flag plus the active-activity checks keep fragment
 * transactions and dialogs from running while the screen cannot show them.
 */
package com.pelmezo.android.fullcloud;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.pelmezo.android.fullcloud.helper.GdprUtils;
import com.pelmezo.android.fullcloud.helper.GoogleSignInHelper;
import com.pelmezo.android.fullcloud.event.DrawerItemEvent;
import com.pelmezo.android.fullcloud.event.EmptyEvent;
import com.pelmezo.android.fullcloud.event.ErrorEvent;
import com.pelmezo.android.fullcloud.event.FolderToggleEvent;
import com.pelmezo.android.fullcloud.event.GroupListEvent;
import com.pelmezo.android.fullcloud.event.MessageEvent;
import com.pelmezo.android.fullcloud.event.PositionEvent;
import com.pelmezo.android.fullcloud.event.RefreshEvent;
import com.pelmezo.android.fullcloud.event.ResetEvent;
import com.pelmezo.android.fullcloud.bus.BusProvider;
import com.pelmezo.android.fullcloud.fragment.InboxFragment;
import com.pelmezo.android.fullcloud.fragment.thread.ThreadListFragment;
import com.pelmezo.android.fullcloud.fragment.drawer.DrawerItem;
import com.pelmezo.android.fullcloud.fragment.drawer.FolderItem;
import com.pelmezo.android.fullcloud.fragment.drawer.MainNavigationDrawerFragment;
import com.pelmezo.android.fullcloud.fragment.dialog.InputDialogBuilder;
import com.pelmezo.android.fullcloud.fragment.thread.TrashFragment;
import com.pelmezo.android.fullcloud.library.MailTimeStore;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.SharedPreferencesManager;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.messaging.AnalyticsTracker;
import com.pelmezo.android.fullcloud.model.AccountInfo;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.NameValue;
import com.pelmezo.android.fullcloud.model.RecipientList;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.network.ErrorUtils;
import com.pelmezo.android.fullcloud.network.NetworkCallback;
import com.pelmezo.android.fullcloud.network.retrofit.MailtimeAPIManager;
import com.pelmezo.android.fullcloud.network.retrofit.response.AppConfig;
import com.pelmezo.android.fullcloud.network.retrofit.response.AutoConfigError;
import com.pelmezo.android.fullcloud.network.retrofit.response.GeneralError;
import com.pelmezo.android.fullcloud.network.retrofit.response.ProviderResponse;
import com.pelmezo.android.fullcloud.network.selene.SeleneLoginRequest;
import com.pelmezo.android.fullcloud.parser.response.Reference;
import com.pelmezo.android.fullcloud.util.ActivityUtil;
import com.pelmezo.android.fullcloud.util.ChannelReader;
import com.pelmezo.android.fullcloud.util.Logger;
import com.pelmezo.android.fullcloud.widget.ImapSettingsDialog;
import com.mojing.android.R;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.trello.rxlifecycle.RxLifecycle;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.android.RxLifecycleAndroid;
import com.trello.rxlifecycle.internal.Preconditions;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * Acts as its own action-mode callback, input-dialog listener and drawer callback. The action-mode
 * callbacks recolour the status bar and relay menu clicks to the bus as PositionEvents. The drawer
 * callback maps item positions either to fixed actions or to registered accounts.
 */
public class MainActivity extends SplashActivity2 implements
        ActionMode.Callback,
        InputDialogBuilder.ActionListener,
        MainNavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Request codes for startActivityForResult, which onActivityResult branches on, so each must
     * stay distinct. With RESULT_OK, a code that has no branch here is passed to the superclass;
     * with any other result, such a code is ignored.
     */
    private static final int REQUEST_COMPOSE_NEW_EMAIL = 1;
    private static final int REQUEST_CODE_ADD_ACCOUNT = 5;
    private static final int REQUEST_CODE_SEND_EMAIL = 10;
    private static final int REQUEST_CODE_SIGN_IN_WITH_GOOGLE = 11;
    private static final int REQUEST_CODE_LOGIN_WITH_OAUTH = 12;
    private static final int REQ_CODE_TNC = 9001;
    private static final int REQ_CODE_GDPR = 9002;
    private static final int REQUEST_CODE_MDT_ERROR = 9003;

    /**
     * Application context set in onCreate and used to build the compose and conversation intents.
     */
    Context appContext;

    private View rootView;

    private Toolbar toolbar2;
    private AppBarLayout appBarLayout;

    private TextView titleView;
    private TextView userNameView;
    private TextView userEmailView;

    private ImageView searchView;
    public FloatingActionButton composeFab;

    MainNavigationDrawerFragment navigationDrawer;

    private ActionBarDrawerToggle drawerToggle;

    private InboxFragment inboxFragment;

    /**
     * Cleared in onResume and set in onPause. showInbox returns early while it is true, so an
     * inbox reload posted with a delay just before a pause does nothing, and onResume shows the
     * inbox again if the content frame is empty.
     */
    private boolean paused;

    /**
     * Created when a session expires. onDestroy stops auto-management of its GoogleApiClient and
     * disconnects it.
     */
    GoogleSignInHelper signInHelper;
    /**
     * Receives a timestamp from onRequestDeltas for each ResetEvent. The subscription made in
     * onCreate throttles these, so a burst of requests starts at most one delta sync per second.
     */
    private PublishSubject<Long> deltaSyncSubject = PublishSubject.create();

    /**
     * Holds the last colour resource applied by setToolbarColor. onDestroyActionMode reapplies it
     * after the action mode has turned the status bar white.
     */
    private int toolbarColor = R.color.mailtime_blue;

    /**
     * Sets up the screen in a fixed order: registration check, consent gate, view lookups, drawer
     * and toggle, action bar, remote config, account validation, and finally the delta-sync
     * pipeline. Most other methods read the view and drawer fields assigned here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A finish-all request returns before the layout is inflated, so none of the view fields
        // get assigned on this path.
        if (isFinishAllRequested(getIntent())) {
            return;
        }

        setContentView(R.layout.activity_main);

        appContext = getApplicationContext();

        // Without a registered user, the tutorial replaces this screen. Returning here keeps the
        // later getCurrentUser() calls from running with no user.
        if (!Session.getInstance().hasRegisteredUser()) {
            startActivity(TutorialActivity.createIntentWithFlag(this, false));
            finish();

            return;
        }

        Session.getInstance().getCurrentUser().hasRequiredTags();

        AnalyticsTracker.logFirebaseEvent(this, "View Main");

        // Consent gate. An EU user who has not accepted the terms sees the privacy page first, and
        // its REQ_CODE_TNC result then chains to the GDPR page. An EU user with no GDPR consent
        // goes straight to the GDPR page. A user who declined earlier has data sharing stopped
        // again on every creation. Setup continues underneath either page.
        if (GdprUtils.isEuCountry(this)
                && !SharedPreferencesManager.getBoolean("com.pelmezo.android.preference.tnc_accepted", false)) {
            startActivityForResult(SettingsWebViewActivity.createControlIntent(this, getString(R.string.link_privacy),
                    R.string.btn_accept_terms), REQ_CODE_TNC);
        } else if (GdprUtils.isEuCountry(this) && !GdprUtils.hasGdprConsent()) {
            startActivityForResult(createGdprIntent(), REQ_CODE_GDPR);
        } else if (SharedPreferencesManager.getBoolean("com.pelmezo.android.preference.gdpr_declined", false)) {
            stopSharingData();
        }

        rootView = findViewById(R.id.root_view);

        toolbar2 = (Toolbar) findViewById(R.id.main_toolbar);
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);

        // These four views sit inside the toolbar layout. showInbox shows the name and email pair,
        // while the archive, trash and folder views hide that pair and show titleView instead.
        titleView = (TextView) toolbar2.findViewById(R.id.title_toolbar);
        userNameView = (TextView) toolbar2.findViewById(R.id.user_name);
        userEmailView = (TextView) toolbar2.findViewById(R.id.user_email);
        searchView = (ImageView) toolbar2.findViewById(R.id.search);
        composeFab = (FloatingActionButton) findViewById(R.id.fab_compose);

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SearchActivity.class));
            }
        });
        // REORDER_TO_FRONT brings an existing compose activity in the task forward instead of
        // stacking another one. The compose result, handled under REQUEST_COMPOSE_NEW_EMAIL, opens
        // a conversation with the chosen subject and recipients.
        composeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = ComposeNewEmailActivity.createIntent(appContext, null, null);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(intent, REQUEST_COMPOSE_NEW_EMAIL);
                Answers.getInstance().logCustom(new CustomEvent("Click Compose"));
            }
        });

        // The drawer fragment is declared in the layout, and its drawerView and drawerLayout
        // fields are filled here. setToolbarColor, onOptionsItemSelected and the action-mode
        // callbacks all read drawerLayout, so this assignment must come before any of them run.
        navigationDrawer = (MainNavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.main_navigation_drawer);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_main);
        navigationDrawer.drawerView = navigationDrawer.getActivity().findViewById(R.id.nav_view);
        navigationDrawer.drawerLayout = drawerLayout;
        navigationDrawer.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Links the toolbar's navigation icon to the drawer. Registering the toggle as the drawer
        // listener lets it follow the open and closed state.
        drawerToggle = new ActionBarDrawerToggle(
                this,
                navigationDrawer.drawerLayout,
                toolbar2,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );
        navigationDrawer.drawerLayout.setDrawerListener(drawerToggle);

        // Setup action bar
        setSupportActionBar(toolbar2);
        // Enables the home button so the toggle icon appears. The built-in title is hidden because
        // titleView inside the toolbar shows titles instead.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Both requests are asynchronous and are issued on each creation. Their results arrive
        // later on the main thread, after the layout is ready.
        fetchConfig();

        validateAccount();

        // throttleFirst passes the first request in each one-second window and drops the rest.
        // Each request that passes builds a fresh sync observable for whichever account is current
        // at that moment.
        deltaSyncSubject.throttleFirst(1, TimeUnit.SECONDS).subscribe(new Action1<Long>() {
            @Override
            public void call(Long o) {
                Observable<List<MailThread>> deltas = MailTimeStore.getInstance().syncWithDeltas(
                        Session.getInstance().getCurrentUser().mAccount.mAccountId
                );
                // Bind the sync to the activity lifecycle until it pauses
                ActivityEvent untilEvent = ActivityEvent.PAUSE;
                Observable<ActivityEvent> lifecycleSubject = lifecycle();
                Preconditions.checkNotNull(lifecycleSubject, "lifecycle == null");
                Preconditions.checkNotNull(untilEvent, "event == null");
                // bindUntilEvent completes the sync when the lifecycle emits PAUSE. The 60-second
                // timeout turns a sync that emits nothing for that long into an error, which the
                // error handler below reports.
                Observable<List<MailThread>> boundDeltas = deltas.compose(RxLifecycle.<List<MailThread>, ActivityEvent>bindUntilEvent(lifecycleSubject, untilEvent)).timeout(60, TimeUnit.SECONDS);
                // debounce on the computation scheduler emits a list only after one second with no
                // newer list, so a run of delta batches leads to a single reload. observeOn
                // delivers it on the main thread, where each visible list reloads from the
                // database.
                boundDeltas.debounce(1, TimeUnit.SECONDS, Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<MailThread>>() {
                    @Override
                    public void call(List<MailThread> o) {
                        for (ThreadListFragment f : getContentFragments()) {
                            f.loadFromDatabase();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable o) {
                        // A ConnectException posts the no-argument ErrorEvent, and any other error
                        // posts an ErrorEvent built from its message. onShowSnackBar chooses the
                        // text by the event's retryable flag, and every shown list then stops its
                        // refresh indicator.
                        Throwable throwable = (Throwable) o;
                        throwable.printStackTrace();
                        onShowSnackBar(throwable instanceof ConnectException ?
                                new ErrorEvent() :
                                new ErrorEvent(throwable.getMessage())
                        );

                        for (ThreadListFragment f : getContentFragments()) {
                            f.refreshLayout.setRefreshing(false);
                        }
                    }
                }, new Action0() {
                    // Completion, including the one caused by the PAUSE binding, also clears the
                    // refresh indicators, so both ways the sync can end leave no spinner running.
                    @Override
                    public void call() {
                        for (ThreadListFragment f : getContentFragments()) {
                            f.refreshLayout.setRefreshing(false);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    /**
     * Forwards the new configuration so the drawer toggle can update its state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        // Shows the inbox only when the content frame holds no fragment, as on the first resume. A
        // list already showing, such as the archive, is kept.
        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) == null) {
            showInbox();
        }

        // Resets the stored notification_in_queue count to zero whenever this screen resumes.
        SharedPreferencesManager.putInt("notification_in_queue", 0);
        com.uservoice.uservoicesdk.Config config = new com.uservoice.uservoicesdk.Config("feedback.example");
        config.setForumId(312418);
        config.setShowForum(false);
        config.setShowPostIdea(true);
        com.uservoice.uservoicesdk.UserVoice.init(config, this);

        // Registration is checked again on every resume. If the registered user list has been
        // emptied while another screen was on top, the welcome screen replaces this one.
        if (!Session.getInstance().hasRegisteredUser()) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        }
    }

    /**
     * Negative positions are fixed actions: -100 opens settings, -101 the promotion page, -102
     * invites, and -103 the token web view. Any other position is compared with the number of
     * registered users.
     */
    @Override
    public final void onNavigationDrawerItemSelected(int position) {
        if (position == -100) {
            Answers.getInstance().logCustom(new CustomEvent("Open Settings"));
            startActivity(new Intent(this, SettingsActivity.class));
            return;
        } else if (position == -101) {
            openPromotion();
            return;
        } else if (position == -102) {
            startActivity(InviteFriendsActivity.createIntent(this));
            return;
        } else if (position == -103) {
            // The arrays are sized to the user count and serve only as toArray targets. If more
            // references arrive, toArray returns a new, larger array; if fewer arrive, the unused
            // trailing slots stay null.
            final List<String> tokens = new ArrayList<>();
            final String[] tokenArray = new String[Session.getInstance().getRegisteredUserList().size()];
            final List<String> emails = new ArrayList<>();
            final String[] emailArray = new String[Session.getInstance().getRegisteredUserList().size()];

            // Each Reference adds its id to tokens and its value to emails, so the two lists stay
            // index-aligned. The web view starts only on completion, with both arrays and
            // REQUEST_CODE_MDT_ERROR; an error just prints the trace. bindActivity ends the
            // subscription at the lifecycle event that matches the state at subscription, so a
            // subscription made while resumed ends at pause.
            MailTimeStore.getInstance().getAllMDTTokens()
                    .compose(RxLifecycleAndroid.<Reference>bindActivity(lifecycle()))
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Reference>() {
                @Override
                public void call(Reference o) {
                    Reference reference = (Reference) o;
                    Logger.logDebug("!!! - mdtToken: ***, email: " +
                        reference.value);
                    tokens.add(reference.id);
                    emails.add(reference.value);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable o) {
                    ((Throwable) o).printStackTrace();
                }
            }, new Action0() {
                @Override
                public void call() {
                    Logger.logDebug("!!!");
                    startActivityForResult(MDTWebViewActivity.createIntent(MainActivity.this,
                        tokens.toArray(tokenArray), emails.toArray(emailArray)), REQUEST_CODE_MDT_ERROR);
                }
            });

            return;
        }

        int userListSize = Session.getInstance().getRegisteredUserList().size();

        // With no registered users there is no account to select, so the click is ignored.
        if (userListSize == 0) {
            return;
        }

        // A position equal to the user count lies just past the last account entry and does
        // nothing here.
        if (position == userListSize) {
            return;
        }

        // The account is switched only when the position differs from the current one. The toolbar
        // then shows the new account's display name and email.
        if (position != Session.getInstance().getCurrentUserPosition()) {
            Session.getInstance().switchUser(position);

            String email = Session.getInstance().getCurrentUser().mAccount.mEmailAddress;
            String name = Session.getInstance().getCurrentUser().mUser.getDisplayName();

            setUserInfo(name, email);
        }

        // Positions below the user count give a value of zero or less. For example, with 3 users,
        // position 1 gives 1 - 3 + 1 = -1, which reloads the inbox, while position 5 gives 3 and
        // reloads nothing.
        int indexFromBottom = position - userListSize + 1;

        if (indexFromBottom <= 0) {
            // The inbox is removed now and shown again 600 ms later, which lets the asynchronously
            // committed removal run first. showInbox then looks up the inbox tag of the newly
            // current account.
            removeInboxFragment();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showInbox();
                }
            }, 600);
        }
    }

    /**
     * For most request codes, only RESULT_OK results take effect. Any other result finishes the
     * activity for the terms and GDPR pages, and for the token web view it may expire a session.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The compose screen returns the subject and the selected recipient list. These open a
            // conversation for the current account, whose own result comes back as
            // REQUEST_CODE_SEND_EMAIL.
            if (requestCode == REQUEST_COMPOSE_NEW_EMAIL) {
                String subject = data.getStringExtra("subject");
                RecipientList recipientList = data.getParcelableExtra("selected_contact_list");
                startActivityForResult(ConversationActivity.createIntent(appContext,
                        subject,
                        recipientList,
                        false,
                        null,
                        Session.getInstance().getCurrentUser().mAccount.mAccountId,
                        true,
                        true
                ), REQUEST_CODE_SEND_EMAIL);
            } else if (requestCode == REQUEST_CODE_ADD_ACCOUNT) {
                // Adding an account ends this activity.
                finish();
            } else if (requestCode == REQUEST_CODE_SEND_EMAIL) {
                // A null thread skips both notifications. Otherwise, 500 ms later, the sent thread
                // goes out as a local broadcast with action com.pelmezo.intent.msgSent and as a
                // one-item GroupListEvent on the bus. That is the same event type
                // onNewMessagesReceived handles.
                final MailThread thread = data.getParcelableExtra("thread");

                if (thread != null) {
                    Logger.logDebug("Thread = " + thread.mSubject);

                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent("com.pelmezo.intent.msgSent");
                            intent.putExtra("thread", thread);
                            LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);

                            GroupListEvent ge = new GroupListEvent(Arrays.asList(thread));
                            BusProvider.getBus().post(ge);
                        }
                    }, 500);
                }

            } else if (requestCode == REQUEST_CODE_SIGN_IN_WITH_GOOGLE) {
                // Converts the sign-in intent into a login observable that runs on the io
                // scheduler. Success shows the re-authorisation toast; failure is only logged.
                GoogleSignInHelper.loginWithGoogleResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Object>() {
                            @Override
                            public void call(Object o) {
                                showReAuthSuccess();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable o) {
                                Logger.logWarning(((Throwable) o).getMessage());
                            }
                        });
            } else if (requestCode == REQUEST_CODE_LOGIN_WITH_OAUTH) {
                // An OK result from the OAuth web view counts as a successful re-authorisation.
                showReAuthSuccess();
            } else if (requestCode == REQ_CODE_TNC) {
                // Records that the terms were accepted, then chains to the GDPR page for EU users
                // without consent. This keeps the same terms-then-GDPR order that onCreate uses.
                SharedPreferencesManager.putBoolean("com.pelmezo.android.preference.tnc_accepted", true);

                if (GdprUtils.isEuCountry(this) && !GdprUtils.hasGdprConsent()) {
                    startActivityForResult(createGdprIntent(), REQ_CODE_GDPR);
                }
            } else if (requestCode == REQ_CODE_GDPR) {
                // The positive flag in the returned data decides the outcome. On decline, the
                // gdpr_declined preference is saved, so onCreate stops sharing again on later
                // creations, and sharing is stopped right away.
                if (SettingsWebViewActivity.isPositiveResult(data)) {
                    Logger.logDebug("accept GDPR!!!");
                    SharedPreferencesManager.putBoolean("com.pelmezo.android.preference.gdpr_accepted", true);
                } else {
                    Logger.logDebug("decline GDPR!!!");
                    SharedPreferencesManager.putBoolean("com.pelmezo.android.preference.gdpr_declined", true);
                    stopSharingData();
                }
            } else if (requestCode == REQUEST_CODE_MDT_ERROR) {
                // If the web view asks to send email as the current account, compose opens at
                // once. For another account, that account's drawer row is clicked programmatically
                // and compose opens 800 ms later.
                if (data.getBooleanExtra("send_email", false)) {
                    String sender = data.getStringExtra("send_email_sender");

                    if (TextUtils.equals(Session.getInstance().getCurrentUser().mAccount.mEmailAddress,
                        sender)) {
                        startActivityForResult(ComposeNewEmailActivity.createIntent(this,
                            new RecipientList(), ""), REQUEST_COMPOSE_NEW_EMAIL);
                    } else {
                        if (navigationDrawer != null) {
                            MainNavigationDrawerFragment drawer = navigationDrawer;
                            int accountPosition = Session.getInstance().getAccountPosition(sender);
                            // getAccountPosition gives a negative value for an unknown sender, in
                            // which case no click is made. Compose still opens, under whatever
                            // account is current.
                            if (drawer.drawerList != null && drawer.adapter != null && accountPosition >= 0) {
                                // performItemClick runs the drawer list's click listener for the
                                // sender's row, just as a tap on it would.
                                drawer.drawerList.performItemClick(
                                    drawer.adapter.getView(accountPosition, null, null), accountPosition,
                                    drawer.adapter.getItemId(accountPosition));
                            }
                        }

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                RecipientList recipientList = new RecipientList();
                                startActivityForResult(
                                    ComposeNewEmailActivity.createIntent(MainActivity.this, recipientList, ""),
                                    REQUEST_COMPOSE_NEW_EMAIL);
                            }
                        }, 800);
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }

        } else {
            // Leaving the terms or GDPR page with any non-OK result finishes this screen, so the
            // main screen stays open only after both pages return OK.
            if (requestCode == REQ_CODE_TNC || requestCode == REQ_CODE_GDPR) {
                finish();
            } else if (requestCode == REQUEST_CODE_MDT_ERROR) {
                // With no returned data there are no extras to read, so nothing happens.
                if (data == null) {
                    return;
                }

                // An invalid-account flag passes the reported email to onSessionExpired, which
                // finds the registered account with that address and starts its re-authorisation.
                if (data.getBooleanExtra("account_invalid", false)) {
                    String email = data.getStringExtra("invalid_account_email");
                    onSessionExpired(new MessageEvent(email));
                }
            }
        }
    }

    /**
     * Subscribes to the store's stop-sharing call when the store supplies one, bound to the
     * activity lifecycle. The emitted value is not used, and errors only print a stack trace.
     */
    private void stopSharingData() {
        Observable<Void> stopSharing = MailTimeStore.getInstance().stopSharingAllData();

        if (stopSharing != null) {
            stopSharing.compose(RxLifecycleAndroid.<Void>bindActivity(lifecycle()))
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Void>() {
                @Override
                public void call(Void o) {
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable o) {
                    ((Throwable) o).printStackTrace();
                }
            });
        }
    }

    /**
     * Builds the same control page used for the terms, but with the GDPR link and an extra
     * negative control label. onActivityResult reads the choice back through isPositiveResult.
     */
    private Intent createGdprIntent() {
        return SettingsWebViewActivity.createControlIntent(this, getString(R.string.link_gdpr),
                R.string.btn_accept_terms).putExtra("negative_control_text", R.string.decline);
    }

    /**
     * When the toggle handles the item, the drawer is opened or closed explicitly according to its
     * current state, and the item is reported as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Activate the navigation drawer toggle
        if (drawerToggle.onOptionsItemSelected(item)) {
            DrawerLayout drawerLayout = navigationDrawer.drawerLayout;
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public final void setUserInfo(String name, String email) {
        userNameView.setText(name);
        userEmailView.setText(email);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    /**
     * Collects the list fragments now shown. That is either the single ThreadListFragment in the
     * content frame, or whichever of the inbox's message and newsletter tabs exist. An empty
     * frame, or any other fragment type, gives an empty list. The delta-sync callbacks use this to
     * reach the lists they reload or stop refreshing.
     */
    final List<ThreadListFragment> getContentFragments() {
        List<ThreadListFragment> fragmentsList = new ArrayList<>();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

        if (fragment instanceof ThreadListFragment) {
            fragmentsList.add((ThreadListFragment) fragment);
        } else if (fragment instanceof InboxFragment) {
            InboxFragment inbox = (InboxFragment) fragment;
            List<ThreadListFragment> tabFragments = new ArrayList<>();
            ThreadListFragment messageFragment = inbox.getMessageFragment();
            if (messageFragment != null) {
                tabFragments.add(messageFragment);
            }
            ThreadListFragment newsletterFragment = inbox.getNewsletterFragment();
            if (newsletterFragment != null) {
                tabFragments.add(newsletterFragment);
            }
            fragmentsList.addAll(tabFragments);
        }

        return fragmentsList;
    }

    /**
     * Removes only the inbox instance held in inboxFragment, and only while the activity is
     * active. The commit is asynchronous, so the removal takes effect after this method returns.
     */
    private void removeInboxFragment() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        if (null != inboxFragment && ActivityUtil.isActivityActive((Activity) this)) {
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(inboxFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Shows the current account's inbox and switches the toolbar to the name and email layout,
     * with no elevation. It returns without doing anything while paused.
     */
    private void showInbox() {
        if (paused) {
            return;
        }

        Answers.getInstance().logCustom(new CustomEvent("Open Inbox"));

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Refreshes the drawer's sub-tags before the inbox is shown.
        navigationDrawer.refreshSubTags();

        // Inbox fragments are tagged with "inbox" followed by the account id. An inbox already
        // held by the fragment manager for the current account is reused, and a different account
        // gets a fresh instance.
        inboxFragment = (InboxFragment) fragmentManager.findFragmentByTag("inbox" +
                Session.getInstance().getCurrentUser().mAccount.mAccountId);
        if (null == inboxFragment) {
            inboxFragment = InboxFragment.newInstance();
        }

        // The isAdded check keeps the same instance from being added twice. replace removes
        // whatever list occupied the content frame, with a fade between the two.
        if (!inboxFragment.isAdded() && ActivityUtil.isActivityActive((Activity)this)) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            ft.replace(R.id.content_frame, inboxFragment,
                    "inbox" + Session.getInstance().getCurrentUser().mAccount.mAccountId);
            ft.commit();
        }

        titleView.setVisibility(View.GONE);
        userNameView.setVisibility(View.VISIBLE);
        userEmailView.setVisibility(View.VISIBLE);

        // The crash-report identity is read from the toolbar text views, so it reflects the name
        // and email last written to them.
        Crashlytics.setUserIdentifier(userEmailView.getText().toString());
        Crashlytics.setUserEmail(userEmailView.getText().toString());
        Crashlytics.setUserName(userNameView.getText().toString());
        setToolbarColor(R.color.mailtime_blue);
        // The inbox toolbar gets zero elevation, whereas the archive, trash and folder views use
        // default_elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appBarLayout.setElevation(0);
        }
    }

    /**
     * Stores the resource id so it can be restored after an action mode ends. The status bar
     * behind the drawer is set to a darker shade of the same colour, computed by
     * ActivityUtil.darkenColor.
     */
    private void setToolbarColor(int colorId) {
        toolbarColor = colorId;
        int color = getResources().getColor(colorId);
        toolbar2.setBackgroundColor(color);

        int darkColor = ActivityUtil.darkenColor(color);
        navigationDrawer.drawerLayout.setStatusBarBackgroundColor(darkColor);
    }

    /**
     * Lays content out under the status bar and colours the status bar with a darkened white.
     * Posting an EmptyEvent signals that an action mode has started, and returning true lets the
     * mode begin.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        int color = getResources().getColor(R.color.white);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        navigationDrawer.drawerLayout.setStatusBarBackgroundColor(
                ActivityUtil.darkenColor(color));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ActivityUtil.darkenColor(color));
        }

        BusProvider.getBus().post(new EmptyEvent());
        return true;
    }

    /**
     * Each action-mode menu click is posted on the bus as a PositionEvent carrying the item's id,
     * for subscribers to act on.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        PositionEvent pe = new PositionEvent(item.getItemId());
        BusProvider.getBus().post(pe);
        return true;
    }

    /**
     * Restores the toolbar colour saved before the action mode, clears the status bar colour 300
     * ms later on Lollipop and above, and posts a RefreshEvent.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        setToolbarColor(toolbarColor);
        appBarLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(Color.TRANSPARENT);
                }
            }
        }, 300);

        BusProvider.getBus().post(new RefreshEvent());
    }

    /**
     * Handles drawer item clicks sent over the bus. Folder items open a list titled and tagged
     * with the folder's title, while other items branch on their numeric type.
     */
    @Subscribe
    public void onDrawerItemClicked(DrawerItemEvent event) {
        DrawerItem item = event.item;
        String title;
        FragmentManager fragmentManager;
        ThreadListFragment fragment;

        // A folder always gets a new ThreadListFragment; unlike archive and trash, it is not
        // looked up by tag first. The toolbar switches to the title layout with default elevation.
        if (item instanceof FolderItem) {
            title = item.title;
            fragmentManager = getSupportFragmentManager();

            fragment = ThreadListFragment.newInstance(title);
            if (!fragment.isAdded() && ActivityUtil.isActivityActive((Activity) this)) {
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, fragment, title).commit();
            }

            userNameView.setVisibility(View.GONE);
            userEmailView.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
            setToolbarColor(R.color.mailtime_blue);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                appBarLayout.setElevation(
                        getResources().getDimensionPixelSize(R.dimen.default_elevation)
                );
            }

            return;
        }

        // Type 0 reloads the inbox, 4 opens the archive, 5 opens trash, 6 opens the promotion
        // page, and 2 starts adding an account. Any other type does nothing.
        switch (item.type) {
            case 0:
                // inbox
                removeInboxFragment();
                // The same remove-then-delay pattern as an account switch: the inbox is shown
                // again 600 ms after its removal is committed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showInbox();
                    }
                }, 600);

                break;
            case 4:
                Answers.getInstance().logCustom(new CustomEvent("Open Archive"));
                fragmentManager = getSupportFragmentManager();

                title = "archive";
                // The archive list is reused under the fixed tag "archive". When it is absent, a
                // new one is created with MailTimeStore.ARCHIVE_LIST_UI.
                fragment = (ThreadListFragment) fragmentManager.findFragmentByTag(title);
                if (null == fragment) {
                    fragment = ThreadListFragment.newInstance(MailTimeStore.ARCHIVE_LIST_UI);
                }

                if (!fragment.isAdded() && ActivityUtil.isActivityActive((Activity) this)) {
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, title).commit();
                }

                userNameView.setVisibility(View.GONE);
                userEmailView.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);

                titleView.setText(R.string.archive);
                setToolbarColor(R.color.archive_green);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    appBarLayout.setElevation(
                        getResources().getDimensionPixelSize(R.dimen.default_elevation)
                    );
                }

                break;
            case 5:
                Answers.getInstance().logCustom(new CustomEvent("Open Trash"));
                fragmentManager = getSupportFragmentManager();

                title = "trash";
                // Trash is reused under the tag "trash". A new instance is a TrashFragment, a
                // ThreadListFragment subtype, so the cast above holds.
                fragment = (ThreadListFragment) fragmentManager.findFragmentByTag(title);
                if (null == fragment) {
                    fragment = TrashFragment.newInstance(title);
                }

                if (!fragment.isAdded() && ActivityUtil.isActivityActive((Activity) this)) {
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, title).commit();
                }

                userNameView.setVisibility(View.GONE);
                userEmailView.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                setToolbarColor(R.color.trash_red);
                titleView.setText(R.string.trash);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    appBarLayout.setElevation(
                        getResources().getDimensionPixelSize(R.dimen.default_elevation)
                    );
                }

                break;
            case 6:
                openPromotion();
                break;
            case 2:
                // add account
                int daysInstalled = (int) ((System.currentTimeMillis() -
                    SharedPreferencesManager.getLong("debut_launch_time", -1))
                    / 86400000);
                Answers.getInstance().logCustom(new CustomEvent("Add Account")
                    .putCustomAttribute("Add Account From", "Drawer")
                    .putCustomAttribute("Account Count", Session.getInstance().getRegisteredUserList().size())
                    .putCustomAttribute("Days after App Installed", daysInstalled));
                // Starts the tutorial in add-account mode. An OK result under
                // REQUEST_CODE_ADD_ACCOUNT finishes this activity.
                Intent intent = TutorialActivity.createIntentWithFlag(this, false);
                intent.putExtra("com.pelmezo.extra.isAddAccount", true);
                startActivityForResult(intent, REQUEST_CODE_ADD_ACCOUNT);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the promotion page for the current account's email, in the language given by
     * R.string.promo_lang.
     */
    private void openPromotion() {
        startActivity(PromotionWebViewActivity.newIntent(this,
            Session.getInstance().getCurrentUser().mAccount.mEmailAddress,
            getString(R.string.promo_lang)));
    }

    @Override
    public final void onAction(int accountPosition, int action, String hint) {
    }

    /**
     * Anchors a snack bar to the compose button. Retryable events show their string resource, and
     * other events show their message text.
     */
    @Subscribe
    public void onShowSnackBar(ErrorEvent event) {
        if (event.retryable) {
            Util.getSnackBarWithCustomizeColor(
                    composeFab, event.messageResId).show();
        } else {
            Util.getSnackBarWithCustomizeColor(
                    composeFab, event.message).show();
        }
    }

    /**
     * Walks the threads looking for ones with mUnRead set. For each, isUnread() picks tab 0 when
     * true and tab 1 when false. If that tab is not selected, its unread dot is shown, the tab's
     * flag is saved for the current account's email, and the method returns. Otherwise the loop
     * goes on. A null list, a missing inbox, or a missing tab layout lights nothing.
     */
    @Subscribe
    public void onNewMessagesReceived(GroupListEvent groupMessageEvent) {
        if (groupMessageEvent.groups == null) {
            return;
        }

        for (MailThread g : groupMessageEvent.groups) {
            if (g.mUnRead && inboxFragment != null) {
                if (g.isUnread()) {
                    TabLayout tabLayout = inboxFragment.tabLayout;

                    if (tabLayout != null) {
                        TabLayout.Tab tab = tabLayout.getTabAt(0);

                        if (!tab.isSelected()) {
                            ((ImageView) tab.getCustomView().findViewById(R.id.indicator_unread))
                                .setVisibility(View.VISIBLE);
                            SharedPreferencesManager.putBoolean("message_tab_unread", true,
                                Session.getInstance().getCurrentUser().mAccount.mEmailAddress);

                            return;
                        }
                    }
                } else {
                    TabLayout tabLayout = inboxFragment.tabLayout;

                    if (tabLayout != null) {
                        TabLayout.Tab tab = tabLayout.getTabAt(1);

                        if (!tab.isSelected()) {
                            ((ImageView) tab.getCustomView().findViewById(R.id.indicator_unread))
                                .setVisibility(View.VISIBLE);
                            SharedPreferencesManager.putBoolean("newsletter_tab_unread", true,
                                Session.getInstance().getCurrentUser().mAccount.mEmailAddress);

                            return;
                        }
                    }
                }
            }
        }
    }

    final void showReAuthSuccess() {
        Toast.makeText(this, R.string.re_authorization_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts re-authorisation for one account. A non-empty event message names that account by
     * email, and an empty message means the current user.
     */
    @Subscribe
    public void onSessionExpired(MessageEvent event) {
        UserSession user = null;

        if (!TextUtils.isEmpty(event.message)) {
            for (UserSession u : Session.getInstance().getRegisteredUserList()) {
                if (TextUtils.equals(u.mAccount.mEmailAddress, event.message)) {
                    user = u;
                    break;
                }
            }

            // An email that matches no registered account shows a not-found toast and stops before
            // any session state changes.
            if (user == null) {
                Toast.makeText(
                    this,
                    getString(R.string.account_not_found, event.message),
                    Toast.LENGTH_SHORT
                ).show();

                return;
            }
        } else {
            user = Session.getInstance().getCurrentUser();
        }

        Toast.makeText(this, R.string.session_expired, Toast.LENGTH_SHORT).show();

        // When there is no user or account to re-authorise, the tutorial replaces this screen.
        if (null == user || null == user.mAccount) {
            startActivity(TutorialActivity.createIntentWithFlag(this, false));
            finish();
            return;
        }

        // The account's token is invalidated before any re-authorisation flow begins.
        Session.getInstance().invalidateMDTToken(user.mAccount.mEmailAddress);

        // Google accounts go through the Google sign-in intent, whose result returns under
        // REQUEST_CODE_SIGN_IN_WITH_GOOGLE.
        if (TextUtils.equals("gmail", user.mAccount.mProvider)) {
            signInHelper = new GoogleSignInHelper(this);
            signInHelper.initGoogleClient(this, new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(@NonNull ConnectionResult c) {
                }
            });
            startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(signInHelper.googleApiClient),
                REQUEST_CODE_SIGN_IN_WITH_GOOGLE);
        } else {
            final String email = user.mAccount.mEmailAddress;

            signInHelper = new GoogleSignInHelper(this);
            // Other accounts look up their provider on the io scheduler. An OAuth provider opens
            // the re-authorisation web view, and any other provider asks for a password.
            GoogleSignInHelper.fetchProvider(email)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            ProviderResponse response = (ProviderResponse) o;
                            if (response.isOAuth()) {
                                startOAuth(response.getAuthUrl(), response.getProvider(), response.getEmail(),
                                        response.getClientId(), response.getRedirectUri());
                            } else {
                                showPasswordRequest(response.getEmail(), response.getAccountType(),
                                        response.getProvider(), null);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable o) {
                            Throwable throwable = (Throwable) o;
                            Logger.logWarning(throwable.getMessage());
                            int statusCode = ErrorUtils.getHttpStatusCode(throwable);
                            // When the error body cannot be parsed, only HTTP 502, 503 or 504 get
                            // the generic try-again toast; everything else shows the exception's
                            // text.
                            GeneralError error = (GeneralError) ErrorUtils.parseErrorBody(throwable, GeneralError.class);

                            if (error == null) {
                                Logger.logWarning("cannot handle!");
                                Crashlytics.log(Log.WARN, "getProvider", "cannot handle error when getting provider!");
                                switch (statusCode) {
                                    case HttpURLConnection.HTTP_BAD_GATEWAY:
                                    case HttpURLConnection.HTTP_UNAVAILABLE:
                                    case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                                        Toast.makeText(MainActivity.this, R.string.error_message_try_again, Toast.LENGTH_SHORT).show();
                                        return;
                                    default:
                                        Toast.makeText(MainActivity.this, throwable.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                        return;
                                }
                            }

                            int errorCode = error.getStatusCode();

                            // Only an HTTP 404 whose body carries error code 40401 reaches the
                            // IMAP settings dialog. Any other combination shows the body's
                            // message, if it has one, and stops.
                            if (statusCode != HttpURLConnection.HTTP_NOT_FOUND || errorCode != 40401) {
                                if (!TextUtils.isEmpty(error.getMessage())) {
                                    Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                                return;
                            }

                            // provider not found
                            showImapSettings(email, null);
                        }
                    });
        }
    }

    /**
     * Builds the callback shared by password, EAS and custom IMAP logins. It captures the email,
     * account type and provider so that a failure can prompt again with the same values.
     */
    private NetworkCallback<NameValue> createLoginCallback(final String email,
                                                           final String accountType,
                                                           final String provider) {
        return new NetworkCallback<NameValue>() {
            @Override
            public void onSuccess(NameValue nameValue) {
                // Only a second value equal to "Authorization success" counts as success. Anything
                // else logs a failed re-authorisation and prompts again: IMAP settings for the
                // "custom" provider, or the password dialog with the returned text otherwise.
                if (TextUtils.equals("Authorization success", nameValue.second)) {
                    showReAuthSuccess();
                } else {
                    Answers.getInstance().logLogin(new LoginEvent()
                        .putMethod(provider)
                        .putCustomAttribute("Provider Type", provider)
                        .putCustomAttribute("Login Fail Type", "Authorization Failed")
                        .putCustomAttribute("Re-Authorization", 1)
                        .putSuccess(false));

                    if (provider.equals("custom")) {
                        showImapSettings(email, null);
                    } else {
                        showPasswordRequest(email, accountType, provider,
                            nameValue.second);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                int statusCode = ErrorUtils.getHttpStatusCode(e);

                // Only the "_autoconfig", "eas" and "custom" providers parse an auto-config error
                // code. Codes 40011 and 40012 reopen IMAP settings with that error, while 40013
                // and 40014 reopen the password dialog with a matching message. Other codes, no
                // code, or other providers fall through to the status check below.
                if (!TextUtils.isEmpty(provider)) {
                    switch (provider) {
                        case "_autoconfig":
                        case "eas":
                        case "custom":
                            Logger.logDebug("provider: " + provider);

                            AutoConfigError autoConfigError = GoogleSignInHelper.parseAutoConfigError(e);
                            int errorCode = GoogleSignInHelper.getErrorCode(autoConfigError);

                            if (errorCode > 0) {
                                String message;

                                switch (errorCode) {
                                    case 40011:
                                        Logger.logWarning("auto config failed!");
                                        Crashlytics.log(Log.WARN, "autoConfigFailed", e.getMessage());
                                        showImapSettings(email, autoConfigError);

                                        return;
                                    case 40012:
                                        Logger.logWarning("authentication failed!");
                                        showImapSettings(email, autoConfigError);
                                        return;
                                    case 40013:
                                    case 40014:
                                        Logger.logWarning("app password failed!");
                                        message = getString(errorCode == 40013 ? R.string.dialog_message_app_password_required :
                                            R.string.dialog_message_follow_the_instruction);
                                        showPasswordRequest(email, accountType, provider, message);

                                        return;
                                }
                            }
                            break;
                    }
                }

                // HTTP 502, 503 and 504 show the try-again toast. Any other status reopens the
                // password dialog with the exception's message as the retry text.
                switch (statusCode) {
                    case HttpURLConnection.HTTP_BAD_GATEWAY:
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                    case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                        Toast.makeText(MainActivity.this, R.string.error_message_try_again, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        showPasswordRequest(email, accountType, provider, e.getLocalizedMessage());
                        break;
                }

            }
        };
    }

    /**
     * Fetches the current account from the server on the io scheduler. A null result, or a sync
     * state of "invalid", expires the current user's session. Any non-null result also replaces
     * the stored account info and saves the user settings, so an invalid account is saved as well.
     */
    void validateAccount() {
        AccountInfo accountInfo = Session.getInstance().getCurrentUser().mAccount;
        MailtimeAPIManager.getInstance().
                getAccount2(accountInfo.mAccountId).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        AccountInfo a = (AccountInfo) o;

                        if ((a == null)
                                || (a.mSyncState.equals("invalid"))
                                ) {
                            onSessionExpired(new MessageEvent());
                        }
                        if (a != null) {
                            UserSession userSession = Session.getInstance().getUserByAccountId(a.mAccountId);
                            if (userSession != null) {
                                userSession.mAccount = a;
                                Session.getInstance().storeUserSettings();
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable o) {
                    }
                });
    }

    /**
     * Each ResetEvent pushes the current time into the throttled subject, which starts a delta
     * sync when it passes.
     */
    @Subscribe
    public void onRequestDeltas(ResetEvent resetEvent) {
        deltaSyncSubject.onNext(System.currentTimeMillis());
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops auto-management and disconnects the sign-in client, then drops the reference so
        // the client is not used again.
        if (signInHelper != null) {
            GoogleSignInHelper helper = signInHelper;
            if (helper.googleApiClient != null) {
                helper.googleApiClient.stopAutoManage(this);
                helper.googleApiClient.disconnect();
                helper.googleApiClient = null;
            }
        }
    }

    /**
     * Overrides the superclass hook so that it simply finishes this activity.
     */
    @Override
    public final void launchNextScreen() {
        finish();
    }

    /**
     * A folder toggle refreshes the drawer's sub-tags, provided the drawer has been found.
     */
    @Subscribe
    public void onTagUpdate(FolderToggleEvent event) {
        Logger.logDebug("receive update event!!!");
        if (navigationDrawer != null) {
            navigationDrawer.refreshSubTags();
        }
    }

    /**
     * Requests the app config on the io scheduler, sending a platform string, the install channel,
     * the constant 117 and the device language. The config is stored in Session, and a minimum
     * required version above that same 117 forces an upgrade prompt.
     */
    private void fetchConfig() {
        MailtimeAPIManager manager = MailtimeAPIManager.getInstance();
        String channel = ChannelReader.getChannel(this);

        manager.service.getAppConfig(
                "android_mj", channel, 117,
                java.util.Locale.getDefault().getLanguage()).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Action1<Object>() {
                      @Override
                      public void call(Object o) {
                          AppConfig config = (AppConfig) o;
                          Session.getInstance().setAppConfig(config);
                          if (config.getMinRequiredVersion() > 117) {
                              showForceUpgrade(config.getDownloadURL());
                          }
                      }
                  },
                  new Action1<Throwable>() {
                      @Override
                      public void call(Throwable o) {
                          ((Throwable) o).printStackTrace();
                      }
                  },
                  new Action0() {
                      // Wallet visibility is set only on completion, after the config is stored,
                      // from Session.isEnableWallet. An error skips completion, so the wallet view
                      // keeps its earlier state.
                      @Override
                      public void call() {
                          if (navigationDrawer != null) {
                              MainNavigationDrawerFragment drawer = navigationDrawer;
                              if (drawer.walletView != null) {
                                  drawer.walletView.setVisibility(
                                          Session.getInstance().isEnableWallet() ? View.VISIBLE : View.GONE);
                              }
                          }
                      }
                  }
                );
    }

    /**
     * Shows a dialog that cannot be cancelled and whose two buttons both finish the activity. The
     * upgrade button first tries to open the download URL and shows a toast when no activity can
     * handle it. The dialog is shown only while the activity is active.
     */
    private void showForceUpgrade(final String downloadUrl) {
        AlertDialog alert = new AlertDialog.Builder(MainActivity.this, R.style.MailtimeAlertDialog).
                setTitle(R.string.new_version_found).
                setMessage(R.string.force_upgrade_message).
                setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(MainActivity.this,
                                    R.string.browser_not_found,
                                    Toast.LENGTH_SHORT).show();
                        }
                        finish();
                    }
                }).
                setNegativeButton(R.string.dialog_password_request_button_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }).
                setCancelable(false).
                create();

        if (ActivityUtil.isActivityActive((Activity) this)) {
            alert.show();
        }
    }

    /**
     * For one provider the last argument is true only when Session counts exactly one user of that
     * provider; for all others it is false. The result comes back under
     * REQUEST_CODE_LOGIN_WITH_OAUTH.
     */
    private void startOAuth(String authUrl, String provider, String email,
                            String clientId, String redirectUri) {
        Intent intent;
        if (TextUtils.equals(provider, "yahoo")) {
            intent = SignInWebViewActivity.newReAuthorizationIntent(this, authUrl, provider, email, clientId,
                    redirectUri, Session.getInstance().getYahooUserCount() == 1);
        } else {
            intent = SignInWebViewActivity.newReAuthorizationIntent(this, authUrl, provider, email, clientId,
                    redirectUri, false);
        }
        startActivityForResult(intent, REQUEST_CODE_LOGIN_WITH_OAUTH);
    }

    /**
     * Asks for a password and submits it through loginWithPassword. A non-null error message
     * switches the dialog to the retry title and uses the error as its message.
     */
    private void showPasswordRequest(final String email,
                                     final String accountType,
                                     final String provider,
                                     String errorMessage) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.MailtimeAlertDialog);
        final View view = LayoutInflater.from(this).inflate(R.layout.layout_password_request, null);

        final AlertDialog alert = builder.
                setTitle(String.format("%s(%s)", getString(R.string.dialog_password_request_title), email)).
                setMessage(R.string.dialog_password_request_message).
                setView(view).
                setPositiveButton(R.string.dialog_password_request_button_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        EditText passwordInput = (EditText) view.findViewById(R.id.password_input);
                        loginWithPassword(email, passwordInput.getText().toString(),
                                accountType, provider);
                    }
                }).
                setNegativeButton(R.string.dialog_password_request_button_negative, null).
                create();

        if (errorMessage != null) {
            alert.setTitle(R.string.dialog_password_request_retry_title);
            alert.setMessage(errorMessage);
        }

        // The button and the input are looked up only after show(), since the dialog creates its
        // views then. The positive button starts disabled and is enabled whenever the input is
        // non-empty.
        if (ActivityUtil.isActivityActive((Activity) this)) {
            alert.show();
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            ((EditText)alert.findViewById(R.id.password_input)).
                    addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence c, int i, int i2, int i3) {

                        }

                        @Override
                        public void onTextChanged(CharSequence c, int i, int i2, int i3) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(s));
                        }
                    });
        }
    }

    /**
     * Shows the IMAP settings dialog prefilled with the email and any error, and it cannot be
     * cancelled. Basic settings log in as "eas" with a username, host and port; full settings log
     * in as "custom" with IMAP and SMTP details. Both logins report to createLoginCallback, so a
     * failure can reopen this dialog or the password dialog.
     */
    private void showImapSettings(final String email, final GeneralError error) {
        ImapSettingsDialog dialog = ImapSettingsDialog.newInstance(email, "", "", "", error);
        dialog.setCancelable(false);
        dialog.listener = new ImapSettingsDialog.ImapSettingsListener() {
            @Override
            public void onBasicSettingsConfirmed(String password, String username, String host,
                                                 String port) {
                SeleneLoginRequest request = new SeleneLoginRequest(email, password,
                        createLoginCallback(email, "eas", "eas"),
                        username, host, port, null, null);
                request.addToQueue();
            }

            @Override
            public void onAllSettingsConfirmed(String imapUsername, String imapPassword,
                                               String imapHost, String imapPort,
                                               String smtpUsername, String smtpPassword,
                                               String smtpHost, String smtpPort) {
                SeleneLoginRequest request = new SeleneLoginRequest(email,
                        createLoginCallback(email, "", "custom"), imapUsername, imapPassword,
                        imapHost, imapPort, smtpUsername,
                        smtpPassword, smtpHost, smtpPort,
                        null, null);
                request.addToQueue();
            }
        };

        if (ActivityUtil.isActivityActive((Activity) this)) {
            dialog.show(getSupportFragmentManager(), "CustomDialog");
        }
    }

    /**
     * Queues a password login whose callback re-prompts on failure with the same email, account
     * type and provider.
     */
    private void loginWithPassword(String email, String password,
                                   String accountType, String provider) {
        SeleneLoginRequest request = new SeleneLoginRequest(email, password, accountType, provider,
                "", null, null, createLoginCallback(email, accountType, provider));
        request.addToQueue();
    }
}
