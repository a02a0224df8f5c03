/*
 * Walks the settings screen from its account list through the privacy and opt-out pages to a
 * confirmation dialog, and checks that confirming signs every account out. Each page started by
 * settings is taken from the ShadowActivity with nextStarted and answered with RESULT_OK through
 * receiveResult. That answer is what moves the flow on to the next step.
 */
package com.pelmezo.android.fullcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mojing.android.R;
import com.pelmezo.android.fullcloud.library.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetSettingsActivityTest extends BackendFixture {

    @Test
    public void privacyOptOutConfirmedLogsEveryAccountOut() throws Exception {
        signIn("ann@opt.example", "Ann");
        signIn("bo@opt.example", "Bo");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        LinearLayout accounts = (LinearLayout) settings.findViewById(R.id.accounts_list);
        // Each signed-in account gets a row, in sign-in order, so the first row carries the first
        // name given.
        assertEquals(2, accounts.getChildCount());
        assertEquals("Ann", ((TextView) accounts.getChildAt(0).findViewById(R.id.name)).getText().toString());

        ShadowActivity shadow = shadowOf(settings);
        settings.findViewById(R.id.legal).performClick();
        Intent privacy = nextStarted(shadow);
        assertEquals(settings.getString(R.string.link_privacy), privacy.getStringExtra("url"));
        // An OK result from the privacy page is what makes settings start the opt-out page next.
        shadow.receiveResult(privacy, Activity.RESULT_OK, new Intent());

        Intent optOutPage = nextStarted(shadow);
        assertEquals(settings.getString(R.string.link_opt_out), optOutPage.getStringExtra("url"));
        shadow.receiveResult(optOutPage, Activity.RESULT_OK, new Intent());

        // After the opt-out page returns OK, the latest dialog is the confirmation. Its positive
        // button starts MainActivity, empties the registered users and finishes settings.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent main = nextStarted(shadow);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(Session.getInstance().getRegisteredUserList().isEmpty());
        assertTrue(settings.isFinishing());
    }
}
