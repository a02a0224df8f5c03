// Stand-in for RxBus (com.hwangjr.rxbus), which is not served here: which threads may use a bus.
package com.hwangjr.rxbus.thread;

import android.os.Looper;

import com.hwangjr.rxbus.Bus;

public interface ThreadEnforcer {

    /** Throws when the calling thread may not use the bus. */
    void enforce(Bus bus);

    /** Any thread may register, unregister and post. */
    ThreadEnforcer ANY = new ThreadEnforcer() {
        @Override
        public void enforce(Bus bus) {
        }
    };

    /** Only the main thread may register, unregister and post. */
    ThreadEnforcer MAIN = new ThreadEnforcer() {
        @Override
        public void enforce(Bus bus) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("Bus accessed from a non-main thread " + Looper.myLooper());
            }
        }
    };
}
