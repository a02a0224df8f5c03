/*
 * Exercises the two web-page activities on their own, with no backend. One is the settings page
 * with a bottom control panel; the other is the wallet page that reports a send request. Both hand
 * their answer back through setResult, which is read here from ShadowActivity.
 */
package com.pelmezo.android.fullcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.mojing.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SetWebPagesTest {

    @Test
    public void controlPageShowsItsButtonAtTheEndAndReturnsOk() {
        // control_type 2 is added on top of the intent from createControlIntent. With it, the test
        // expects the panel to stay hidden until the bottom is reached.
        Intent intent = SettingsWebViewActivity.createControlIntent(RuntimeEnvironment.getApplication(),
                "https://service.example/opt-out.html", R.string.opt_out_confirm).putExtra("control_type", 2);
        SettingsWebViewActivity page = Robolectric.buildActivity(SettingsWebViewActivity.class, intent).setup().get();
        View panel = page.findViewById(R.id.bottom_control_panel);
        assertEquals(View.GONE, panel.getVisibility());
        // onBottomReached is called directly in place of scrolling, and only after it does the
        // panel show.
        page.onBottomReached();
        assertEquals(View.VISIBLE, panel.getVisibility());

        page.findViewById(R.id.btn_bottom_positive).performClick();
        ShadowActivity shadow = shadowOf(page);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // isPositiveResult inspects the result intent, so the check goes beyond the OK result
        // code.
        assertTrue(SettingsWebViewActivity.isPositiveResult(shadow.getResultIntent()));
    }

    @Test
    public void walletPageCarriesTheTokensAndReportsASendRequest() {
        Intent intent = MDTWebViewActivity.createIntent(RuntimeEnvironment.getApplication(),
                new String[] {"tok1", "tok2"}, new String[] {"ann@w.example", "bo@w.example"});
        // createIntent joins each array with commas, keeping array order, into the tokens and
        // emails query parameters of the url extra.
        Uri url = Uri.parse(intent.getStringExtra("url"));
        assertEquals("tok1,tok2", url.getQueryParameter("tokens"));
        assertEquals("ann@w.example,bo@w.example", url.getQueryParameter("emails"));

        MDTWebViewActivity wallet = Robolectric.buildActivity(MDTWebViewActivity.class, intent).setup().get();
        assertTrue(wallet.shouldOverrideUrlLoading(wallet.webView, "mailtime://send_email?sender=bo%40w.example"));
        ShadowActivity shadow = shadowOf(wallet);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("bo@w.example", shadow.getResultIntent().getStringExtra("send_email_sender"));
        assertTrue(wallet.isFinishing());
    }
}
