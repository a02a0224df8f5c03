/*
 * Opens the promotions web page inside the shared web activity: newIntent builds the page address
 * with the encoded email and language as query parameters and passes it as the "url" extra, and
 * onCreate titles the toolbar.
 */
package com.pelmezo.android.fullcloud;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.mojing.android.R;

public class PromotionWebViewActivity extends BaseWebActivity {
    public static Intent newIntent(Context context, String email, String lang) {
        Intent intent = new Intent(context, PromotionWebViewActivity.class);
        // Uri.encode escapes each value, so an & or = inside an email cannot split or add query
        // parameters.
        String url = "https://promo.example/app/android/promotions.html" + "?email=" + Uri.encode(email) + "&lang=" + Uri.encode(lang);
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.promotions));
    }

    @Override
    protected final void onContentLoaded(WebView webView) { }

    @Override
    protected final void onUrlLoading(String url) { }
}
