/*
 * Field-free marker type outside the BaseEvent hierarchy that carries no data.
 */
package com.pelmezo.android.fullcloud.event;

public final class ResetEvent {
}
