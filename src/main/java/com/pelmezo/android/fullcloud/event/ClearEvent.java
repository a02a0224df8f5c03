/*
 * Field-free event subtype; subscribers can tell it apart only by its type.
 */
package com.pelmezo.android.fullcloud.event;

public final class ClearEvent extends BaseEvent {
}
