/*
 * Error event with two forms. The no-argument form points at a string resource and is retryable;
 * the message form carries text and is not retryable.
 */
package com.pelmezo.android.fullcloud.event;

import com.mojing.android.R;

public final class ErrorEvent extends BaseEvent {
    public int messageResId;
    public String message;
    public boolean retryable = false;

    public ErrorEvent() {
        this.messageResId = R.string.network_error_try_again;
        this.retryable = true;
    }

    public ErrorEvent(String message) {
        this.message = message;
        this.retryable = false;
    }
}
