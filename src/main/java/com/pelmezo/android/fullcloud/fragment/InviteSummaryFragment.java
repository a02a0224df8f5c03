/*
 * Shows the invite screen: a field with the referral link, a history row with invited and accepted
 * counts, and buttons for invite, tutorial and copy. Invite and history clicks are passed to the
 * listener, while copy puts the field's text on the clipboard and offers a share chooser through a
 * Snackbar action. bindInfo stores the ReferralInfo, recounts invitees from the activity's
 * selectedInvites and fills the field with the referral URL; onResume applies the stored info
 * again.
 */
package com.pelmezo.android.fullcloud.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelmezo.android.fullcloud.InviteFriendsActivity;
import com.pelmezo.android.fullcloud.SettingsWebViewActivity;
import com.pelmezo.android.fullcloud.model.ChipState;
import com.pelmezo.android.fullcloud.parser.response.ReferralInfo;
import com.pelmezo.android.fullcloud.util.Logger;
import com.mojing.android.R;

import java.util.Map;

public final class InviteSummaryFragment extends ResumableFragment {
    private TextView historyText;
    /**
     * Number of all selected invitees, accepted ones included; acceptedCount counts only those
     * marked primary.
     */
    private int invitedCount;
    private int acceptedCount;
    private View historyWrapper;
    private EditText codeField;
    public InviteSummaryListener listener;
    private ReferralInfo inviteInfo;

    public interface InviteSummaryListener{
        void onInvite();
        void onShowHistory();
    }

    public InviteSummaryFragment() {
    }

    public static InviteSummaryFragment newInstance() {
        InviteSummaryFragment fragment = new InviteSummaryFragment();
        return fragment;
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite_friends_summary, container, false);

        codeField = (EditText) view.findViewById(R.id.et_invitation_code);
        historyText = (TextView) view.findViewById(R.id.tv_invite_history);
        this.updateHistorySummary();

        historyWrapper = view.findViewById(R.id.wrapper_invite_history);
        historyWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onShowHistory();
                }
            }
        });
        view.findViewById(R.id.wrapper_invitation_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the tutorial page inside SettingsWebViewActivity.
                startActivity(SettingsWebViewActivity.createUrlIntent(getActivity(), "http://tutorial.example"));
            }
        });
        view.findViewById(R.id.btn_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onInvite();
                }
            }
        });
        view.findViewById(R.id.btn_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug("!!! - invitation code: " + codeField.getText());
                // getActivity is needed for the clipboard service, so the copy is skipped once the
                // fragment is detached.
                if(!isAdded()) return;
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("invitation code", codeField.getText()));
                Snackbar.make(codeField, R.string.link_copied, Snackbar.LENGTH_SHORT)
                        .setAction(R.string.share_link, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Logger.logDebug("on share click!!! - invitation code: " + codeField.getText());

                                // The text is read again when share is clicked, so the shared
                                // value is whatever the field holds at that moment.
                                String inviteCode = codeField.getText().toString();

                                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, inviteCode);
                                startActivity(Intent.createChooser(shareIntent, getActivity().getString(R.string.share_link_title)));
                            }
                        }).show();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the last bound info again, since the views may have been recreated after
        // bindInfo first ran.
        if (this.inviteInfo != null) {
            this.bindInfo(this.inviteInfo);
        }

    }

    private void updateHistorySummary() {
        if (historyText != null && historyWrapper != null) {
            // With no invitees the row is hidden; for example 3 invited and 1 accepted fills the
            // summary string with 3 and 1 and shows the row.
            if (invitedCount > 0) {
                historyText.setText(getString(R.string.invitation_summary, invitedCount, acceptedCount));
                historyWrapper.setVisibility(View.VISIBLE);
            } else {
                historyWrapper.setVisibility(View.GONE);
            }
        }
    }

    /**
     * info may be null. The counts are refreshed only while the fragment is added, for example 4
     * invitees with 2 primary give invitedCount 4 and acceptedCount 2, but the info is stored
     * either way so onResume can apply it later.
     */
    public void bindInfo(ReferralInfo info) {
        this.inviteInfo = info;
        if (isAdded()) {
            Map<String, ChipState> invitees = ((InviteFriendsActivity)getActivity()).selectedInvites;
            invitedCount = invitees != null ? invitees.size() : 0;
            acceptedCount = 0;
            if (invitedCount > 0) {
                for (ChipState item: invitees.values()) {
                    acceptedCount += item.primary ? 1 : 0;
                }
            }
            this.updateHistorySummary();
        }
        String url = info != null ? info.referralUrl : null;
        // The field is overwritten only by a non-empty URL, so null info or an empty URL leaves
        // the current text in place.
        if (!TextUtils.isEmpty(url) && this.codeField != null) {
            this.codeField.setText(url);
        }
    }
}
