/*
 * Empty supertype with no fields or behavior that event classes extend.
 */
package com.pelmezo.android.fullcloud.event;

public class BaseEvent {
}
