/*
 * Builds the settings screen. onCreate wires each row of the layout to the screen it opens, and
 * shows the invite and promotion rows only when the session enables them. onResume rebuilds the
 * account list from the session's registered users each time the screen comes back. The privacy
 * and opt-out flow is a chain of results. The privacy page, started with request 9000, leads on
 * RESULT_OK to the opt-out page with request 9001. That page, on RESULT_OK, asks once more and
 * then sends one opt-out request listing every registered account's id. A successful opt-out logs
 * out all accounts and restarts at MainActivity in a fresh task.
 */
package com.pelmezo.android.fullcloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.pelmezo.android.fullcloud.helper.GdprUtils;
import com.pelmezo.android.fullcloud.messaging.AnalyticsTracker;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.RecipientList;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.util.ActivityUtil;
import com.pelmezo.android.fullcloud.util.ChannelReader;
import com.pelmezo.android.fullcloud.util.Logger;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.SharedPreferencesManager;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.network.retrofit.MailtimeAPIManager;
import com.pelmezo.android.fullcloud.ui.ImageViewWithText;
import com.mojing.android.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SettingsActivity
        extends SplashActivity2 {
    /**
     * Container that onResume empties and refills with one AccountItemView per registered account.
     */
    private LinearLayout accountsList;
    /**
     * Created when the opt-out is confirmed and held in a field so both the success and failure
     * callbacks of the request can dismiss it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // toolbar is not declared here, so it comes from the superclass.
        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        toolbar.setTitle(R.string.settings);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // Enable the Up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        // Window.setStatusBarColor exists only from API 21 (Lollipop), so older devices keep their
        // default status bar; newer ones get a darkened shade of the brand blue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = getResources().getColor(R.color.mailtime_blue);
            color = ActivityUtil.darkenColor(color);
            getWindow().setStatusBarColor(color);
        }

        accountsList = (LinearLayout) findViewById(R.id.accounts_list);

        findViewById(R.id.add_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                long launchTime = SharedPreferencesManager.getLong("debut_launch_time", -1);
                // Integer division by 86,400,000 ms per day truncates, e.g. 259,300,000 ms since
                // the stored launch time gives 3 days. When no launch time is stored, the default
                // -1 makes this count days since the epoch.
                int daysAgo = (int)((currentTime - launchTime) / (1000 * 60 * 60 * 24));
                CustomEvent customEvent = new CustomEvent("Add Account")
                        .putCustomAttribute("Add Account From", "Settings")
                        .putCustomAttribute("Account Count", Session.getInstance().getRegisteredUserList().size())
                        .putCustomAttribute("Days after App Installed", daysAgo);
                Answers.getInstance().logCustom(customEvent);
                Intent intent = TutorialActivity.createIntentWithFlag(SettingsActivity.this, false);
                intent.putExtra("com.pelmezo.extra.isAddAccount", true);
                startActivity(intent);
            }
        });

        // Both flags are read once here, so a change in the session shows only after the activity
        // is created again.
        boolean enableInviteFriends = Session.getInstance().isEnableInviteFriends();
        boolean enablePromotion = Session.getInstance().isEnablePromotion();

        final LinearLayout promotionSection = (LinearLayout) findViewById(R.id.section_promotion);
        // The section is made visible if either row will be shown; otherwise it keeps whatever
        // visibility the layout gives it.
        if (enableInviteFriends || enablePromotion) {
            promotionSection.setVisibility(View.VISIBLE);
        }

        RelativeLayout inviteFriendsLayout = (RelativeLayout) findViewById(R.id.layout_invite_friends);
        inviteFriendsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                startActivity(InviteFriendsActivity.createIntent(SettingsActivity.this));
            }
        });
        if (enableInviteFriends) {
            inviteFriendsLayout.setVisibility(View.VISIBLE);
            // With the promotion row hidden, the invite row's divider is hidden as well.
            if (!enablePromotion) {
                inviteFriendsLayout.findViewById(R.id.divider).setVisibility(View.GONE);
            }
        }

        RelativeLayout promotionLayout = (RelativeLayout) findViewById(R.id.layout_promotion);
        promotionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The current user is read at click time, so the promotion page opens for
                // whichever account is current then, not when the screen was created.
                String emailAddr = Session.getInstance().getCurrentUser().mAccount.mEmailAddress;
                String lang = getString(R.string.promo_lang);
                Intent intent = PromotionWebViewActivity.newIntent(SettingsActivity.this, emailAddr, lang);
                startActivity(intent);
            }
        });
        if (enablePromotion) {
            promotionLayout.setVisibility(View.VISIBLE);
        }

        RelativeLayout privayPolicyLayout = (RelativeLayout) findViewById(R.id.legal);
        // The URL is chosen once at creation: users in an EU country get the GDPR version of the
        // privacy page.
        final String PRIVACY_POLICY_URL = getString(GdprUtils.isEuCountry(this) ? R.string.link_privacy_with_gdpr : R.string.link_privacy);
        privayPolicyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The positive button reads "opt out". Control type 2 keeps the buttons hidden
                // until the page bottom is reached, and the answer comes back through request 9000
                // in onActivityResult.
                Intent intent = SettingsWebViewActivity.createControlIntent(SettingsActivity.this, PRIVACY_POLICY_URL, R.string.opt_out);
                intent.putExtra("control_type", 2);
                startActivityForResult(intent, 9000);
            }
        });

        RelativeLayout sendMessage  = (RelativeLayout) findViewById(R.id.write_to_mailtime_team);
        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                String subject = getString(R.string.to_mojing_android_team);
                // The conversation is pre-addressed to the team contact from string resources and
                // sent from the current user's account.
                Contact contact = Contact.ofContact(getString(R.string.android_mailtime_email), getString(R.string.mojing_android_team));
                RecipientList recipientList = new RecipientList(contact);
                Intent intent = ConversationActivity.createIntent(
                        SettingsActivity.this, subject, recipientList, false, null,
                        Session.getInstance().getCurrentUser().mAccount.mAccountId,
                        true, true, true);
                startActivity(intent);
            }
        });

        ((RelativeLayout) findViewById(R.id.product_introduction)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, VideoPlayerActivity.class));
            }
        });

        RelativeLayout about = (RelativeLayout) findViewById(R.id.about);
        final String channel = ChannelReader.getChannel(SettingsActivity.this);
        // The channel is appended as the query parameter c, e.g. a channel of abc gives the about
        // link followed by ?c=abc.
        final String url = getString(R.string.link_about_us) + "?c=" + channel;
        about.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                startActivity(SettingsWebViewActivity.createUrlIntent(SettingsActivity.this, url));
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs on every return to this screen, so the old rows are removed first. Without
        // this, accounts would be listed twice, and accounts added or changed elsewhere would not
        // show.
        accountsList.removeAllViews();

        List<UserSession> userSessionArrayList = Session.getInstance().getRegisteredUserList();

        for (final UserSession userSession : userSessionArrayList) {
            Logger.logDebug("account: " + userSession.mUser.getDisplayName()
                    + " | email:" + userSession.mAccount.mEmailAddress
                    + " | hash:" + userSession.toString());

            AccountItemView accountItemView = new AccountItemView(this);
            ((ImageViewWithText)accountItemView.findViewById(R.id.icon)).bindParticipant(userSession.mUser, false);
            ((TextView)accountItemView.findViewById(R.id.name)).setText(userSession.mUser.getDisplayName());
            ((TextView)accountItemView.findViewById(R.id.email)).setText(userSession.mUser.mEmail);
            ImageView statusBox = (ImageView)accountItemView.findViewById(R.id.notification_box);

            // Any positive setting shows the "on" icon; zero or a negative value shows "off".
            if (userSession.mNotificationSettings > 0) {
                statusBox.setImageResource(R.drawable.notification_on);
            }
            else {
                statusBox.setImageResource(R.drawable.notification_off);
            }

            // userSession is captured per iteration, so each row opens the settings of its own
            // account.
            accountItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    startActivity(UserSettingActivity.newIntent(SettingsActivity.this, userSession.mAccount.mAccountId));
                }
            });

            accountsList.addView(accountItemView);
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are dropped for every request code, including those that
        // would otherwise reach the superclass.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:

                    // Request 1 expects the extras "subject" and "selected_contact_list" and opens
                    // a conversation with them from the current account.
                    String subject = data.getStringExtra("subject");
                    RecipientList to = data.getParcelableExtra("selected_contact_list");

                    startActivity(
                            ConversationActivity.createIntent(
                                    this, subject, to, false, null,
                                    Session.getInstance().getCurrentUser().mAccount.mAccountId,
                                    true, true, true));
                    break;
                case 9000:
                    // Opt-out chosen on the privacy page: show the opt-out page next
                    if (Activity.RESULT_OK == resultCode) {
                        // Second step: the opt-out page itself, labelled with the confirm text and
                        // again showing its buttons only at the page bottom.
                        Intent intent = SettingsWebViewActivity.createControlIntent(SettingsActivity.this, getString(R.string.link_opt_out), R.string.opt_out_confirm);
                        intent.putExtra("control_type", 2);
                        startActivityForResult(intent, 9001);
                    }
                    break;
                case 9001:
                    // Opt-out confirmed on the page: ask once more, then opt out all accounts
                    if (Activity.RESULT_OK == resultCode) {
                        // Only the positive button does work; cancel just closes the dialog and
                        // leaves every account logged in.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MailtimeAlertDialog)
                                .setTitle(R.string.opt_out_confirm)
                                .setMessage(R.string.opt_out_re_confirm)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface dialog, int which) {
                                        AnalyticsTracker.logCustomEvent(SettingsActivity.this, "Opt Out");
                                        progressDialog = new ProgressDialog(SettingsActivity.this);
                                        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        progressDialog.setMessage("Loading");
                                        progressDialog.setIndeterminate(true);
                                        progressDialog.show();
                                        List<UserSession> registeredUserList = Session.getInstance().getRegisteredUserList();
                                        // The request is sent only when at least one account is
                                        // registered.
                                        if (registeredUserList != null && !registeredUserList.isEmpty()) {
                                            // Copies account ids in list order, e.g. two sessions
                                            // give an array of their two ids, index 0 first.
                                            String[] accountIds = new String[registeredUserList.size()];
                                            int i = 0;
                                            Iterator<UserSession> it = registeredUserList.iterator();
                                            while (it.hasNext()) {
                                                int index = i + 1;
                                                accountIds[i] = it.next().mAccount.mAccountId;
                                                i = index;
                                            }
                                            List<String> accountIdList = Arrays.asList(accountIds);
                                            MailtimeAPIManager mailtimeAPIManager = MailtimeAPIManager.getInstance();
                                            // The auth header is built from the first account's id
                                            // only, while the body covers all of them.
                                            String basicAuthToken = Util.getBasicAuthToken(accountIds[0]);
                                            Map<String, Object> queryParams = new HashMap<>(1);
                                            // All ids go in one request under the single
                                            // "account_ids" parameter.
                                            queryParams.put("account_ids", accountIdList);
                                            // The call runs on the io scheduler and its callbacks
                                            // on the main thread, because they start activities
                                            // and touch dialogs.
                                            mailtimeAPIManager.service.optOut(
                                                    basicAuthToken,
                                                    queryParams)
                                                    .subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(new Action1<Object>() {
                                                        public final void call(Object response) {
                                                            // After all sessions are logged out, NEW_TASK with
                                                            // CLEAR_TASK drops the whole back stack, so
                                                            // MainActivity starts fresh and back cannot return
                                                            // here.
                                                            Session.getInstance().logOutAll();
                                                            Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                            startActivity(intent);
                                                            finish();
                                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                                progressDialog.dismiss();
                                                            }
                                                        }
                                                    }, new Action1<Throwable>() {
                                                        // On failure the accounts stay logged in; the user
                                                        // sees a retry message and can repeat the opt-out.
                                                        public final void call(Throwable th) {
                                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                                progressDialog.dismiss();
                                                            }
                                                            th.printStackTrace();
                                                            AnalyticsTracker.logCustomEvent(SettingsActivity.this, "Opt Out Failed");
                                                            Toast.makeText(SettingsActivity.this, R.string.error_message_try_again, Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null);
                        // The dialog is shown only while this activity is still active, since
                        // showing it on a finishing activity would fail.
                        if (ActivityUtil.isActivityActive((Activity)this)) {
                            builder.show();
                            break;
                        }
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    /**
     * Row view for one account. Inflating setting_drawer_user into itself lets the caller find the
     * icon, name, email and notification_box views on the row.
     */
    final class AccountItemView extends RelativeLayout {
        public AccountItemView(Context context) {
            super(context);

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutInflater.inflate(R.layout.setting_drawer_user, this, true);
        }
    }
}
