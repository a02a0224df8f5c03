/*
 * Lazily creates one shared rxbus Bus that accepts posts from any thread. post2 sends the event
 * untagged when the tag is null or empty, and under that tag otherwise.
 */
package com.pelmezo.android.fullcloud.bus;

import android.text.TextUtils;

import com.hwangjr.rxbus.Bus;
import com.hwangjr.rxbus.thread.ThreadEnforcer;

/**
 * 事件总线
 */

public final class BusProvider {
    private static Bus bus;

    public synchronized static Bus getBus() {
        if (bus == null) {
            bus = new Bus(ThreadEnforcer.ANY);
        }
        return bus;
    }


    public static void post2(String tag, Object event) {
        if (TextUtils.isEmpty(tag)) {
            getBus().post(event);
        } else {
            getBus().post(tag, event);
        }
    }
}
