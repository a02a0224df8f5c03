package com.pelmezo.android.fullcloud.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.pelmezo.android.fullcloud.event.EmptyEvent;
import com.pelmezo.android.fullcloud.event.RefreshEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseBusTest {

    public static class Listener {
        final List<Object> events = new CopyOnWriteArrayList<>();
        volatile Thread thread;

        @Subscribe
        public void onRefresh(RefreshEvent event) {
            events.add(event);
            thread = Thread.currentThread();
        }

        @Subscribe(tags = {@Tag("inbox")})
        public void onInboxEmpty(EmptyEvent event) {
            events.add(event);
        }
    }

    public static class IoListener {
        final CountDownLatch called = new CountDownLatch(1);
        volatile Thread thread;

        @Subscribe(thread = EventThread.IO)
        public void onRefresh(RefreshEvent event) {
            thread = Thread.currentThread();
            called.countDown();
        }
    }

    @Test
    public void postReachesRegisteredSubscribersByTypeAndTag() {
        Listener registered = new Listener();
        Listener unregistered = new Listener();
        BusProvider.getBus().register(registered);
        BusProvider.getBus().register(unregistered);
        BusProvider.getBus().unregister(unregistered);
        try {
            RefreshEvent refresh = new RefreshEvent();
            BusProvider.post2(null, refresh);
            // Untagged: the tagged EmptyEvent handler is not called.
            BusProvider.post2("", new EmptyEvent());
            EmptyEvent inbox = new EmptyEvent();
            BusProvider.post2("inbox", inbox);
            // Tagged: the untagged RefreshEvent handler is not called.
            BusProvider.post2("inbox", new RefreshEvent());

            assertEquals(2, registered.events.size());
            assertSame(refresh, registered.events.get(0));
            assertSame(inbox, registered.events.get(1));
            assertTrue(unregistered.events.isEmpty());
        } finally {
            BusProvider.getBus().unregister(registered);
        }
    }

    @Test
    public void subscribersRunOnTheThreadTheyName() throws Exception {
        Listener main = new Listener();
        IoListener io = new IoListener();
        BusProvider.getBus().register(main);
        BusProvider.getBus().register(io);
        try {
            Thread poster = new Thread(new Runnable() {
                @Override
                public void run() {
                    BusProvider.getBus().post(new RefreshEvent());
                }
            });
            poster.start();
            poster.join();

            assertTrue(io.called.await(5, TimeUnit.SECONDS));
            assertNotSame(Looper.getMainLooper().getThread(), io.thread);
            assertTrue(main.events.isEmpty());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, main.events.size());
            assertSame(Looper.getMainLooper().getThread(), main.thread);
        } finally {
            BusProvider.getBus().unregister(main);
            BusProvider.getBus().unregister(io);
        }
    }
}
