/*
 * Collects mail server settings in a dialog of three sliding pages: IMAP on page 0, SMTP on page
 * 1, and EAS on page 2, which is reached through the checkbox. newInstance packs the email,
 * passwords and an optional error into arguments. onCreateView wires the pages and buttons, and
 * onActivityCreated builds the three forms and fills them with config values or defaults derived
 * from the email's domain. currentPage and slideToPage drive the animations, while the Next
 * button's listener switches between next and done as the page changes. On done, the validated
 * values go to the listener as an IMAP and SMTP pair or as one EAS set.
 */
package com.pelmezo.android.fullcloud.widget;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.pelmezo.android.fullcloud.messaging.AccountSetupForm;
import com.pelmezo.android.fullcloud.network.retrofit.response.AutoConfigError;
import com.pelmezo.android.fullcloud.network.retrofit.response.CustomConfig;
import com.pelmezo.android.fullcloud.network.retrofit.response.GeneralError;
import com.pelmezo.android.fullcloud.util.KeyboardUtils;
import com.mojing.android.R;

import java.util.HashMap;
import java.util.Map;

public final class ImapSettingsDialog extends DialogFragment {

    /**
     * Callback for confirmed settings; onAllSettingsConfirmed takes the IMAP values and then the
     * SMTP values, each as username, password, host, port, while onBasicSettingsConfirmed carries
     * the EAS values with the password before the username.
     */
    public interface ImapSettingsListener {
        void onAllSettingsConfirmed(String imapUsername, String imapPassword, String imapHost,
                                    String imapPort, String smtpUsername, String smtpPassword,
                                    String smtpHost, String smtpPort);

        void onBasicSettingsConfirmed(String password, String username, String host, String port);
    }

    /**
     * doneListener does nothing while this is null, so it must be set before Done is pressed.
     */
    public ImapSettingsListener listener;

    /**
     * Filled from the arguments in onCreateView; statusCode and config are set only when the error
     * is an AutoConfigError, otherwise they stay 0 and null.
     */
    private String email;
    private String imapPassword;
    private String smtpPassword;
    private String easPassword;
    private GeneralError error;
    private int statusCode;
    private CustomConfig config;
    private boolean useEas;

    /**
     * Created in onActivityCreated, so the click and checkbox listeners and onResume rely on that
     * step having run.
     */
    AccountSetupForm imapForm;
    AccountSetupForm smtpForm;
    AccountSetupForm easForm;

    private View imapFormView;
    private View smtpFormView;
    private View easFormView;

    private SlideScrollView page0;
    private SlideScrollView page1;
    private SlideScrollView page2;

    Button nextButton;
    Button previousButton;
    private Button cancelButton;
    private CheckBox settingsSwitch;

    /**
     * Loaded in onActivityCreated and retargeted by every slideToPage call, so slideToPage needs
     * them to exist.
     */
    ObjectAnimator slideToLeft;
    ObjectAnimator slideToRight;
    ObjectAnimator slideFromLeft;
    ObjectAnimator slideFromRight;

    /**
     * Moves to the SMTP page, reuses the IMAP password when the SMTP one is empty, turns Next into
     * Done and shows Previous.
     */
    View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            slideToPage(1);

            if (TextUtils.isEmpty(smtpForm.getPassword())) {
                smtpForm.setPassword(imapForm.getPassword());
            }

            nextButton.setText(R.string.done);
            nextButton.setOnClickListener(doneListener);
            previousButton.setVisibility(View.VISIBLE);
        }
    };

    View.OnClickListener previousListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetToFirstPage();
        }
    };

    /**
     * Confirms either the EAS form alone or the IMAP and SMTP forms together, depending on which
     * page is showing.
     */
    View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener == null) {
                return;
            }

            // EAS settings live on the third page
            if (2 == currentPage) {
                // Dismisses only when the EAS fields pass validation; otherwise the dialog stays
                // on page 2.
                if (easForm.validateFields()) {
                    dismiss();
                    listener.onBasicSettingsConfirmed(easForm.getPassword(), easForm.getUsername(),
                            easForm.getHost(), easForm.getPort());
                }
                return;
            }

            // Fill an empty password field from the other form
            if (TextUtils.isEmpty(imapForm.getPassword())) {
                imapForm.setPassword(smtpForm.getPassword());
            }
            if (TextUtils.isEmpty(smtpForm.getPassword())) {
                smtpForm.setPassword(imapForm.getPassword());
            }

            // Invalid IMAP fields send the user back to page 0, where those fields are shown;
            // invalid SMTP fields leave the user on page 1.
            if (!imapForm.validateFields()) {
                resetToFirstPage();
                return;
            }

            if (!smtpForm.validateFields()) {
                return;
            }

            // Dismisses before calling the listener, so the callback runs with the dialog already
            // closing.
            dismiss();
            listener.onAllSettingsConfirmed(imapForm.getUsername(), imapForm.getPassword(),
                    imapForm.getHost(), imapForm.getPort(), smtpForm.getUsername(),
                    smtpForm.getPassword(), smtpForm.getHost(), smtpForm.getPort());
        }
    };

    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Dialog dialog = getDialog();
            dialog.dismiss();
        }
    };

    /**
     * This is an index into pageMap, 0 to 2, and is changed by slideToPage and reset to 0 when
     * the view is created.
     */
    int currentPage = 0;
    /**
     * Maps page index to page view so that slideToPage can find the outgoing and incoming pages.
     */
    private Map<Integer, SlideScrollView> pageMap = new HashMap<>();

    /**
     * Packs the values into arguments, which are read back in onCreateView; retaining the instance
     * keeps the fragment across configuration changes, which onDestroyView relies on.
     */
    public static ImapSettingsDialog newInstance(String email, String imapPassword,
                                                 String smtpPassword, String easPassword,
                                                 GeneralError error) {
        ImapSettingsDialog dialog = new ImapSettingsDialog();
        Bundle args = new Bundle();
        args.putString("com.pelmezo.extra.string.email", email);
        args.putString("com.pelmezo.extra.string.imap_password", imapPassword);
        args.putString("com.pelmezo.extra.string.smtp_password", smtpPassword);
        args.putString("com.pelmezo.extra.string.eas_password", easPassword);
        args.putSerializable("com.pelmezo.extra.serializable.error", error);
        dialog.setArguments(args);
        dialog.setRetainInstance(true);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_custom_imap_setting, container, false);

        page0 = (SlideScrollView) rootView.findViewById(R.id.page_0);
        page1 = (SlideScrollView) rootView.findViewById(R.id.page_1);
        page2 = (SlideScrollView) rootView.findViewById(R.id.page_2);
        pageMap.put(0, page0);
        pageMap.put(1, page1);
        pageMap.put(2, page2);
        // Each page is offset by its index in view widths, so page 0 is visible and pages 1 and 2
        // wait to its right.
        page0.setXFraction(0);
        page1.setXFraction(1);
        page2.setXFraction(2);
        // Reset because a retained fragment can create its view again while still holding an old
        // page index.
        currentPage = 0;

        imapFormView = rootView.findViewById(R.id.form_imap);
        smtpFormView = rootView.findViewById(R.id.form_smtp);
        easFormView = rootView.findViewById(R.id.form_eas);

        settingsSwitch = (CheckBox) rootView.findViewById(R.id.settings_switch);
        // Checking the box slides to the EAS page and fills an empty EAS password from the page
        // just left: IMAP from page 0, otherwise SMTP; e.g. when checked on page 1, the SMTP
        // password is copied. Previous is hidden there, and unchecking the box returns to page 0.
        settingsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    int formerPage = currentPage;

                    slideToPage(2);

                    if (TextUtils.isEmpty(easForm.getPassword())) {
                        easForm.setPassword((0 == formerPage ? imapForm : smtpForm).getPassword());
                    }

                    nextButton.setText(R.string.done);
                    nextButton.setOnClickListener(doneListener);
                    previousButton.setVisibility(View.GONE);
                } else {
                    resetToFirstPage();
                }
            }
        });

        email = getArguments().getString("com.pelmezo.extra.string.email");
        imapPassword = getArguments().getString("com.pelmezo.extra.string.imap_password");
        smtpPassword = getArguments().getString("com.pelmezo.extra.string.smtp_password");
        easPassword = getArguments().getString("com.pelmezo.extra.string.eas_password");
        error = (GeneralError) getArguments().getSerializable("com.pelmezo.extra.serializable.error");
        if (error != null && error instanceof AutoConfigError) {
            AutoConfigError autoError = (AutoConfigError) error;
            statusCode = autoError.getStatusCode();
            config = autoError.getConfig();
        }

        // EAS is chosen only when a config exists and its provider equals "eas".
        useEas = config != null && TextUtils.equals(config.getProvider(), "eas");

        // Uses the platform button ids: button1 is Next/Done, button2 is Previous, and button3 is
        // Cancel.
        nextButton = (Button) rootView.findViewById(android.R.id.button1);
        nextButton.setTextColor(getResources().getColor(R.color.mailtime_blue));
        nextButton.setText(R.string.next);
        nextButton.setOnClickListener(nextListener);

        previousButton = (Button) rootView.findViewById(android.R.id.button2);
        previousButton.setTextColor(getResources().getColor(R.color.mailtime_blue));
        previousButton.setText(R.string.previous);
        previousButton.setVisibility(View.GONE);
        previousButton.setOnClickListener(previousListener);

        cancelButton = (Button) rootView.findViewById(android.R.id.button3);
        cancelButton.setText(R.string.cancel);
        cancelButton.setTextColor(getResources().getColor(R.color.mailtime_blue));
        cancelButton.setOnClickListener(cancelListener);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts focus on the IMAP password field but keeps the keyboard hidden on resume.
        imapForm.findEditText(R.id.wrapper_password).requestFocus();
        KeyboardUtils.hideKeyboard(getContext());
    }

    /**
     * Returns to page 0, filling an empty IMAP password from EAS when leaving page 2 and from SMTP
     * otherwise, and restores the Next button.
     */
    final void resetToFirstPage() {
        int formerPage = currentPage;

        slideToPage(0);

        if (TextUtils.isEmpty(imapForm.getPassword())) {
            imapForm.setPassword((2 == formerPage ? easForm : smtpForm).getPassword());
        }

        nextButton.setOnClickListener(nextListener);
        nextButton.setText(R.string.next);
        previousButton.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        slideToLeft = (ObjectAnimator) AnimatorInflater.loadAnimator(getContext(), R.animator.slide_to_left);
        slideFromLeft = (ObjectAnimator) AnimatorInflater.loadAnimator(getContext(), R.animator.slide_from_left);
        slideToRight = (ObjectAnimator) AnimatorInflater.loadAnimator(getContext(), R.animator.slide_to_right);
        slideFromRight = (ObjectAnimator) AnimatorInflater.loadAnimator(getContext(), R.animator.slide_from_right);

        String domain = email.substring(email.indexOf("@") + 1);

        imapForm = new AccountSetupForm(getContext(), imapFormView);
        smtpForm = new AccountSetupForm(getContext(), smtpFormView);
        easForm = new AccountSetupForm(getContext(), easFormView);

        imapForm.setTitle(R.string.imap_settings);
        smtpForm.setTitle(R.string.smtp_settings);
        easForm.setTitle(R.string.eas_settings);

        String imapServerHost, imapServerPort;
        String smtpServerHost, smtpServerPort;
        String easServerHost, easServerPort;
        String imapUsername, smtpUsername, easUsername;

        // Each value comes from the config when it exists and is non-empty; otherwise it falls
        // back to the email as username, a prefix plus the domain as host, and ports 993, 465 and
        // 443 for IMAP, SMTP and EAS.
        imapUsername = (config == null || TextUtils.isEmpty(config.getImapUsername()))
                ? email : config.getImapUsername();
        imapServerHost = (config == null || TextUtils.isEmpty(config.getImapServerHost()))
                ? "imap." + domain : config.getImapServerHost();
        imapServerPort = (config == null || TextUtils.isEmpty(config.getImapServerPort()))
                ? "993" : config.getImapServerPort();

        smtpUsername = (config == null || TextUtils.isEmpty(config.getSmtpUsername()))
                ? email : config.getSmtpUsername();
        smtpServerHost = (config == null || TextUtils.isEmpty(config.getSmtpServerHost()))
                ? "smtp." + domain : config.getSmtpServerHost();
        smtpServerPort = (config == null || TextUtils.isEmpty(config.getSmtpServerPort()))
                ? "465" : config.getSmtpServerPort();

        easUsername = (config == null || TextUtils.isEmpty(config.getEasUsername()))
                ? email : config.getEasUsername();
        easServerHost = (config == null || TextUtils.isEmpty(config.getEasServerHost()))
                ? "eas." + domain : config.getEasServerHost();
        easServerPort = (config == null || TextUtils.isEmpty(config.getEasServerPort()))
                ? "443" : config.getEasServerPort();

        imapForm.setFields(imapUsername, imapPassword, imapServerHost, imapServerPort);
        smtpForm.setFields(smtpUsername, smtpPassword, smtpServerHost, smtpServerPort);
        easForm.setFields(easUsername, easPassword, easServerHost, easServerPort);
        // The EAS port is filled like the others but hidden from the user.
        easForm.mPortField.setVisibility(View.GONE);

        // Checking the box here fires its listener after the forms and animators exist, so the
        // switch to page 2 and the password copy can run.
        if (useEas) {
            settingsSwitch.setChecked(true);
        }

        // For status code 40011, a host error is shown on the form that matches the chosen
        // provider.
        if (40011 == statusCode) {
            if (useEas) {
                easForm.showHostError();
            } else {
                imapForm.showHostError();
            }
        }

        // Asks for the soft keyboard when the dialog window shows.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Chooses the direction by comparing indices, e.g. going from 0 to 2 slides page 0 out to the
     * left and brings page 2 in from the right, leaving page 1 in place; the same index does
     * nothing.
     */
    final void slideToPage(int pageIndex) {
        if (currentPage == pageIndex) {
            return;
        }

        if (currentPage < pageIndex) {
            slideToLeft.setTarget(pageMap.get(currentPage));
            slideFromRight.setTarget(pageMap.get(pageIndex));
            slideToLeft.start();
            slideFromRight.start();
        } else {
            slideToRight.setTarget(pageMap.get(currentPage));
            slideFromLeft.setTarget(pageMap.get(pageIndex));
            slideToRight.start();
            slideFromLeft.start();
        }
        // Updated only after both animations start, because the outgoing page is looked up with
        // the old index.
        currentPage = pageIndex;
    }


    // Clear the dismiss message so the retained dialog is not dismissed when its view is destroyed
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // getDialog can return null here, so it is checked before use.
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
