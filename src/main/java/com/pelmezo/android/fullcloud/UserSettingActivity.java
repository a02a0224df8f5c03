/*
 * Edits the settings of one registered account, looked up in Session by the "accountId" extra:
 * display name, signature and notification level, plus removing the account. Each change is
 * written into the shared UserSession object and persisted right away with storeUserSettings, so
 * there is no separate save step. Each field is filled before its listener is attached, which
 * keeps the initial values from being stored again or counted as edits.
 */
package com.pelmezo.android.fullcloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.util.ActivityUtil;
import com.pelmezo.android.fullcloud.library.Session;
import com.mojing.android.R;

public class UserSettingActivity extends Activity {
	private UserSession userAccount;
    private boolean signatureEdited = false;

	/**
	 * The id must match an account known to Session, because onCreate reads the account straight
	 * from that lookup.
	 */
	public static Intent newIntent(Context context, String accountId) {
		Intent intent = new Intent(context, UserSettingActivity.class);
		intent.putExtra("accountId", accountId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String userId = getIntent().getStringExtra("accountId");
		userAccount = Session.getInstance().getUserByAccountId(userId);
		setContentView(R.layout.activity_user_settings);

		Toolbar mToolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        mToolbar.setNavigationIcon(R.drawable.arrow_back_white);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
		mToolbar.setTitle(userAccount.mAccount.mEmailAddress);
		mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(ActivityUtil.darkenColor(this.getResources().getColor(R.color.mailtime_blue)));
        }
		final EditText nameView = (EditText) findViewById(R.id.name);
		nameView.setText(userAccount.mUser.getDisplayName());
		nameView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
                String name = s.toString();
                // The name is copied into both the user and the account records and saved on every
                // keystroke; clearing the field stores an empty name.
                userAccount.mUser.mName = name;
                userAccount.mAccount.mName = name;
				Session.getInstance().storeUserSettings();
			}
		});

		TextView emailText = (TextView) findViewById(R.id.email);
		emailText.setText(userAccount.mAccount.mEmailAddress);

		EditText signatureView = (EditText) findViewById(R.id.signature);
		if (!TextUtils.isEmpty(userAccount.mSignature)) {
			// The stored signature is rendered as HTML for display. After any edit it is replaced
			// by the editor's plain text.
			signatureView.setText(Html.fromHtml(userAccount.mSignature));
		}
		signatureView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
                userAccount.mSignature = s.toString();
				Session.getInstance().storeUserSettings();
                // signatureEdited limits the "Edit Signature" event to one per opening of this
                // screen, however many keystrokes follow.
                if (!signatureEdited) {
                    Answers.getInstance().logCustom(new CustomEvent("Edit Signature"));
                    signatureEdited = true;
                }
			}
		});

		RadioGroup rg = (RadioGroup) findViewById(R.id.notification_settings);
		// Stored levels are 0 for none, 1 for important only and 2 for all; any other value leaves
		// no button checked. Checking before the listener is attached keeps this initial state
		// from being stored or logged.
		switch (userAccount.mNotificationSettings) {
			case 0:
				rg.check(R.id.no_notification);
				break;
			case 1:
				rg.check(R.id.important_notification);
				break;
			case 2:
				rg.check(R.id.all_notification);
				break;
		}
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
                CustomEvent toggleNotification = new CustomEvent("Toggle Notification");
				switch (checkedId) {
					case R.id.no_notification:
						userAccount.mNotificationSettings = 0;
						Session.getInstance().storeUserSettings();
                        toggleNotification.putCustomAttribute("Notification Type", "Notification Off");
						break;
					case R.id.important_notification:
						userAccount.mNotificationSettings = 1;
						Session.getInstance().storeUserSettings();
                        toggleNotification.putCustomAttribute("Notification Type", "Smart Notification");
						break;
					case R.id.all_notification:
						userAccount.mNotificationSettings = 2;
						Session.getInstance().storeUserSettings();
						toggleNotification.putCustomAttribute("Notification Type", "Show All Notification");
						break;
				}
                // The event is logged on every change. An id outside the three buttons sends it
                // without the Notification Type attribute.
                Answers.getInstance().logCustom(toggleNotification);
			}
		});

		Button logout = (Button) findViewById(R.id.logout);
		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Session.getInstance().logOut(userAccount);
				// After removal, the first remaining account becomes current; with none left,
				// nothing is switched. MainActivity then starts in a cleared task, so no screen
				// still showing the removed account stays on the back stack.
				if (Session.getInstance().getRegisteredUserList().size() > 0) {
					Session.getInstance().switchUser(0);
				}
                Answers.getInstance().logCustom(new CustomEvent("Remove Account"));
				Intent intent = new Intent(UserSettingActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		});
	}
}
