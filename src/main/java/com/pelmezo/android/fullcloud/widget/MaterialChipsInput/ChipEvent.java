/*
 * Wraps the tapped chip for ChipListener.onChipSelected; because the constructor is
 * package-private, only code in this package, such as ChipsInput, creates one.
 */
package com.pelmezo.android.fullcloud.widget.MaterialChipsInput;

import com.pelmezo.android.fullcloud.widget.MaterialChipsInput.model.ChipData;

/**
 * Handed to ChipsInput.ChipListener.onChipSelected when a chip is tapped.
 */
public final class ChipEvent {
    private final ChipData chip;

    ChipEvent(ChipData chip) {
        this.chip = chip;
    }

    public ChipData getChip() {
        return chip;
    }
}
