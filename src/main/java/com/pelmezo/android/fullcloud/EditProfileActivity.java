package com.pelmezo.android.fullcloud;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import android.support.design.widget.TextInputEditText;

import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.widget.MailTimeProgressButton;
import com.mojing.android.R;

/**
 * Lets the user set the name of the session user for the account named in the intent
 * extra. Back is ignored, so the done button is the only way out.
 */
public class EditProfileActivity extends SplashActivity2 {

    private TextInputEditText usernameInput;
    private MailTimeProgressButton doneButton;

    private UserSession user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        String accountId = getIntent().getStringExtra("com.pelmezo.android.extra.accountId");
        user = Session.getInstance().getUserByAccountId(accountId);
        usernameInput = (TextInputEditText) findViewById(R.id.et_username);
        doneButton = (MailTimeProgressButton) findViewById(R.id.btn_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings are stored before finish() so the new name is kept once the activity
                // ends.
                user.mUser.mName = user.mAccount.mName = usernameInput.getText().toString();
                Session.getInstance().storeUserSettings();
                finish();
            }
        });

        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Done is enabled only while the field is non-empty.
                doneButton.setEnabled(!TextUtils.isEmpty(s.toString()));
            }
        });
    }

    /**
     * Not calling super swallows the back press, so leaving always goes through the done button,
     * which saves.
     */
    @Override
    public void onBackPressed() {
        // Prevent back action
    }
}
