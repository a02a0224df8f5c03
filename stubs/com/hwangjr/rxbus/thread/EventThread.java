// Stand-in for RxBus (com.hwangjr.rxbus), which is not served here: where a subscriber is called.
package com.hwangjr.rxbus.thread;

public enum EventThread {
    /** Android's main thread (through the main Looper). */
    MAIN_THREAD,
    /** A background thread for blocking work. */
    IO
}
