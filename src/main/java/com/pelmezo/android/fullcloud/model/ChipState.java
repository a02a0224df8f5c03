/*
 * Mutable state for one chip: its value and display name, whether it is shown and whether it is
 * primary; new chips start visible.
 */
package com.pelmezo.android.fullcloud.model;

public final class ChipState {
    public String value;
    public String displayName;
    public boolean visible;
    public boolean primary;
    private float weight;

    public ChipState(String value, boolean primary) {
        this.value = value;
        this.visible = true;
        this.primary = primary;
        this.weight = 0f;
    }
}
