/*
 * A WebView that applies fixed settings in each constructor and tells an optional listener when a
 * scroll ends within 5 pixels of the bottom of the content. The settings enable JavaScript and DOM
 * storage, pin text zoom at 100 with a default font size of 16, turn off form data saving and turn
 * on zoom with built-in controls. A null listener simply disables the callback.
 */
package com.pelmezo.android.fullcloud.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class MailtimeWebView extends WebView {

    private OnBottomReachedListener listener;

    public MailtimeWebView(Context context) {
        super(context);
        configureSettings();
    }

    public MailtimeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureSettings();
    }

    public MailtimeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureSettings();
    }

    @SuppressWarnings("deprecation")
    private void configureSettings() {
        WebSettings settings = this.getSettings();

        settings.setJavaScriptEnabled(true);

        settings.setUseWideViewPort(false);

        settings.setTextZoom(100);
        settings.setDefaultFontSize(16);

        settings.setSaveFormData(false);

        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);

        settings.setDomStorageEnabled(true);

        int sdk = Build.VERSION.SDK_INT;
    }

    public interface OnBottomReachedListener {

        void onBottomReached();
    }

    public void setListener(OnBottomReachedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Content height is scaled by the current zoom to compare it with the view height in
        // screen pixels. Example: content 1000 at scale 1.5 gives 1500; a 600 high view scrolled
        // to 896 leaves 4, which fires the listener.
        int webViewContentHeight = (int) Math.floor(getContentHeight() * getScale());
        int webViewHeight = getMeasuredHeight();

        // The check runs on every scroll change, so the listener can fire repeatedly while the
        // view stays near the bottom.
        if ((webViewContentHeight - (webViewHeight + getScrollY())) < 5) {
            if (listener != null) {
                listener.onBottomReached();
            }
        }

        super.onScrollChanged(l,t,oldl,oldt);
    }
}
