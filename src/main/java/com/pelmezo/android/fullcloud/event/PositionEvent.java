/*
 * Event carrying one integer position; it does not extend BaseEvent.
 */
package com.pelmezo.android.fullcloud.event;

public final class PositionEvent {
    public int position;

    public PositionEvent(int position) {
        this.position = position;
    }
}
