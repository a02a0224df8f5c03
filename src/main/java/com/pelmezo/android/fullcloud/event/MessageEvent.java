/*
 * Event carrying an optional text message; the no-argument form leaves it null.
 */
package com.pelmezo.android.fullcloud.event;

public final class MessageEvent extends BaseEvent {

    public String message;

    public MessageEvent() {
    }

    public MessageEvent(String message) {
        this.message = message;
    }
}
