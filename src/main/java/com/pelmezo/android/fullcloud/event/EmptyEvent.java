/*
 * Field-free marker type that does not extend BaseEvent.
 */
package com.pelmezo.android.fullcloud.event;

public final class EmptyEvent {
}
