/*
 * Shows one message participant as an avatar plus an underlined display name in blue, and both
 * open the same action dialog when tapped. Every constructor runs initViews, which inflates the
 * layout and finds the two children. bindParticipant fills them from a Contact and attaches click
 * listeners built by createClickListener. Each listener builds an InputDialogBuilder titled with
 * the participant's email, with the participant action items and a cancel button. It shows the
 * dialog through the given FragmentManager with the caller's ActionListener.
 */
package com.pelmezo.android.fullcloud.ui;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmezo.android.fullcloud.fragment.dialog.InputDialogBuilder;
import com.pelmezo.android.fullcloud.model.Contact;
import com.mojing.android.R;

public class MessageParticipantLinearLayout extends LinearLayout {

    private ImageViewWithText avatarView;
    private TextView nameView;

    public MessageParticipantLinearLayout(Context context) {
        super(context);
        initViews();
    }

    public MessageParticipantLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MessageParticipantLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public final void bindParticipant(Contact participant, boolean isSyncedFriend, InputDialogBuilder.ActionListener listener, FragmentManager manager) {
        String displayName = participant.getDisplayName();
        String unifiedEmail = participant.mEmail;

        SpannableString content = new SpannableString(displayName);
        // The underline covers the whole name, from index 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        this.nameView.setText(content);
        this.nameView.setTextColor(getContext().getResources().getColor(R.color.mailtime_blue));
        this.nameView.setOnClickListener(createClickListener(unifiedEmail, listener, manager));

        // Passing false makes the placeholder come from the email rather than the fixed default
        // index.
        this.avatarView.bindAvatar(participant, isSyncedFriend, false);
        // A second listener is built for the avatar, capturing the same email, action listener and
        // manager as the name's.
        this.avatarView.setOnClickListener(createClickListener(unifiedEmail, listener, manager));
    }

    private void initViews() {
        inflate(getContext(), R.layout.message_participant_layout, this);

        this.avatarView = (ImageViewWithText) findViewById(R.id.message_avatar);
        this.nameView = (TextView) findViewById(R.id.message_name);
    }

    private View.OnClickListener createClickListener(final String email, final InputDialogBuilder.ActionListener listener,
                                                     final FragmentManager fragmentManager) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Showing a dialog fragment after the host state is saved makes its commit throw,
                // so taps in that window are ignored.
                if (!fragmentManager.isStateSaved()) {
                    InputDialogBuilder builder = InputDialogBuilder
                            .newInstance(2)
                            .setTitle(email)
                            .setItems(R.array.new_email_participant_action)
                            .setNegativeButton(R.string.cancel)
                            ;

                    // The caller's listener is set on the builder before show so the chosen action
                    // is reported to it.
                    builder.listener = listener;
                    builder.show(fragmentManager, null);
                }
            }
        };
    }
}
