/*
 * Supplies what a chip shows and matches on; ChipsInput filters and displays chips by getLabel and
 * getDetail.
 */
package com.pelmezo.android.fullcloud.widget.MaterialChipsInput.model;

import android.net.Uri;

/**
 * One chip of a ChipsInput: what it shows (label, avatar) and what it stands for (detail).
 */
public interface ChipData {
    Object getId();

    Uri getAvatarUri();

    String getLabel();

    String getDetail();
}
