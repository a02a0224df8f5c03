package com.pelmezo.android.fullcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SetQueueActivityTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = SetFixture.start();
    }

    @After
    public void tearDown() {
        SetFixture.stop(backend);
    }

    @Test
    public void pageSharesAreReportedAndEnteringWithoutAccountOpensSignIn() throws Exception {
        QueueActivity queue = Robolectric.buildActivity(QueueActivity.class,
                QueueActivity.createIntent(RuntimeEnvironment.getApplication(), "me@queue.example")).setup().get();
        assertTrue(queue.shouldOverrideUrlLoading(queue.webView, "mailtime://share?app=wechat&front=12"));
        SetFixture.waitUntil("the share report", () -> !backend.records("share").isEmpty());

        assertTrue(queue.shouldOverrideUrlLoading(queue.webView, "mailtime://enter"));
        assertEquals(LandingActivity.class.getName(), shadowOf(queue).getNextStartedActivity().getComponent().getClassName());
        assertTrue(queue.isFinishing());
    }
}
