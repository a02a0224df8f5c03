package com.pelmezo.android.fullcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetQueueActivityTest extends BackendFixture {

    @Test
    public void pageSharesAreReportedAndEnteringWithoutAccountOpensSignIn() throws Exception {
        QueueActivity queue = Robolectric.buildActivity(QueueActivity.class,
                QueueActivity.createIntent(RuntimeEnvironment.getApplication(), "me@queue.example")).setup().get();
        assertTrue(queue.shouldOverrideUrlLoading(queue.webView, "mailtime://share?app=wechat&front=12"));
        waitUntil("the share report", () -> !backend.records("share").isEmpty());

        assertTrue(queue.shouldOverrideUrlLoading(queue.webView, "mailtime://enter"));
        assertEquals(LandingActivity.class.getName(), shadowOf(queue).getNextStartedActivity().getComponent().getClassName());
        assertTrue(queue.isFinishing());
    }
}
