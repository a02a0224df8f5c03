/*
 * Builds the wallet URL with every account's token and email as comma-joined query parameters,
 * shows it in the base web activity, and ends the activity when the page loads one of its two
 * callback URLs. Any other URL is handled by the base class.
 */
package com.pelmezo.android.fullcloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mojing.android.R;

/**
 * The MDT wallet page, opened with the access token and email of every registered account. The
 * page reports back by loading a URL whose host names the action: "send_email?sender=<email>"
 * finishes with RESULT_OK and the send_email extras, "account_invalid?email=<email>" finishes
 * cancelled with the account_invalid extras.
 */
public class MDTWebViewActivity extends BaseWebActivity {

    /**
     * Both arrays are joined with commas, and Uri.Builder percent-encodes the values. The result
     * is passed under the url extra.
     */
    public static Intent createIntent(Context context, String[] tokens, String[] emails) {
        Intent intent = new Intent(context, MDTWebViewActivity.class);
        String url = Uri.parse(context.getString(R.string.link_mdt_wallet)).buildUpon()
                .appendQueryParameter("tokens", TextUtils.join(",", tokens))
                .appendQueryParameter("emails", TextUtils.join(",", emails))
                .build().toString();
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.wallet));
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        Intent result = new Intent();
        // Only the host is compared, so the scheme and path of the callback URL do not matter. For
        // example, a URL with host "send_email" and sender=a@b returns RESULT_OK with send_email
        // true and send_email_sender "a@b".
        if ("send_email".equals(uri.getHost())) {
            result.putExtra("send_email", true);
            result.putExtra("send_email_sender", uri.getQueryParameter("sender"));
            setResult(Activity.RESULT_OK, result);
            finish();
            // Returning true stops the WebView from trying to load the callback URL itself.
            return true;
        } else if ("account_invalid".equals(uri.getHost())) {
            result.putExtra("account_invalid", true);
            result.putExtra("invalid_account_email", uri.getQueryParameter("email"));
            // Here the caller gets RESULT_CANCELED, but it still receives the extras naming the
            // invalid account.
            setResult(Activity.RESULT_CANCELED, result);
            finish();
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
