// Stand-in for RxBus (com.hwangjr.rxbus), which is not served here: which threads may use a bus.
package com.hwangjr.rxbus.thread;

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
}
