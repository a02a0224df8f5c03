/*
 * Opens the per-account settings screen for the second of two accounts and checks three things.
 * Name and notification edits reach only that account. Logout removes it, leaves the other account
 * current and starts MainActivity.
 */
package com.pelmezo.android.fullcloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.mojing.android.R;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.model.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetUserSettingActivityTest extends BackendFixture {

    @Test
    public void editsAreKeptPerAccountAndRemovingLeavesTheOther() throws Exception {
        UserSession ann = signIn("ann@user.example", "Ann");
        UserSession bo = signIn("bo@user.example", "Bo");
        // The account id in the intent selects which session the screen edits.
        Intent intent = UserSettingActivity.newIntent(RuntimeEnvironment.getApplication(), bo.mAccount.mAccountId);
        UserSettingActivity screen = Robolectric.buildActivity(UserSettingActivity.class, intent).setup().get();

        ((EditText) screen.findViewById(R.id.name)).setText("Bobby");
        ((RadioButton) screen.findViewById(R.id.important_notification)).performClick();
        // Edits take effect as they are made, with no save step: the name is read back from
        // Session right after setText.
        assertEquals("Bobby", Session.getInstance().getUserByAccountId(bo.mAccount.mAccountId).mUser.mName);
        assertEquals(UserSession.IMPORTANT_NOTIFICATION, bo.mNotificationSettings);
        // The first account keeps ALL_NOTIFICATION, so the radio choice changed only the edited
        // session.
        assertEquals(UserSession.ALL_NOTIFICATION, ann.mNotificationSettings);

        screen.findViewById(R.id.logout).performClick();
        // Logout removes one of the two accounts, leaving exactly one registered user.
        assertEquals(1, Session.getInstance().getRegisteredUserList().size());
        assertEquals(ann.mAccount.mAccountId, Session.getInstance().getCurrentUser().mAccount.mAccountId);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
