package com.pelmezo.android.fullcloud;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.mojing.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the QQ and Netease set-up screens open on their layout (nothing routes to them yet). */
@RunWith(RobolectricTestRunner.class)
public class OnbWebScreensTest {

    @Test
    public void qqAndNeteaseScreensOpenWithTheirFirstStep() {
        QQAuthCodeExtractionActivity qq = Robolectric.buildActivity(QQAuthCodeExtractionActivity.class,
                QQAuthCodeExtractionActivity.createIntent(RuntimeEnvironment.getApplication(), "https://mail.qq.com/",
                        "https://mail.qq.com/cgi-bin/loginpage?", "amy@qq.com")).setup().get();
        Button next = qq.findViewById(R.id.btn_next);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(qq.getString(R.string.setup_to_get_auth_code), next.getText().toString());
        WebView web = qq.findViewById(R.id.web_view);
        // The QQ login page is replaced by the local start page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://mail.qq.com/cgi-bin/loginpage?x=1"));
        assertEquals("file:///android_asset/qq.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://mail.qq.com/");
        assertEquals(qq.getString(R.string.qq_mail_login), ((Toolbar) qq.findViewById(R.id.web_view_toolbar)).getTitle().toString());

        NeteaseAppPasswordSetupActivity netease = Robolectric.buildActivity(NeteaseAppPasswordSetupActivity.class,
                NeteaseAppPasswordSetupActivity.createIntent(RuntimeEnvironment.getApplication(),
                        NeteaseAppPasswordSetupActivity.getWebMailUrl(1), NeteaseAppPasswordSetupActivity.getWebMailUrl(1), "amy@163.com", 1))
                .setup().get();
        Button setUp = netease.findViewById(R.id.btn_next);
        assertEquals(netease.getString(R.string.setup_app_password), setUp.getText().toString());
        setUp.performClick();
        assertEquals(NeteaseAppPasswordSetupActivity.getWebMailUrl(1), shadowOf((WebView) netease.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
