/*
 * Event telling subscribers that a folder label was switched on or off, as the enabled flag says.
 */
package com.pelmezo.android.fullcloud.event;

import com.pelmezo.android.fullcloud.model.Label;

public final class FolderToggleEvent extends BaseEvent {
    public Label folder;
    public boolean enabled;

    public FolderToggleEvent(Label folder, boolean enabled) {
        this.folder = folder;
        this.enabled = enabled;
    }

}
