/*
 * Decides when two chips count as duplicates by comparing their labels with TextUtils.equals, so
 * chips with equal labels, or two null labels, are treated as the same chip.
 */
package com.pelmezo.android.fullcloud;

import android.text.TextUtils;

import com.pelmezo.android.fullcloud.widget.MaterialChipsInput.ChipsInput;
import com.pelmezo.android.fullcloud.widget.MaterialChipsInput.model.ChipData;

final class ComposeNewEmailActivity$3 implements ChipsInput.ChipValidator {

  final ComposeNewEmailActivity activity;

  ComposeNewEmailActivity$3(ComposeNewEmailActivity activity) {
    this.activity = activity;
  }

  @Override
  public final boolean isSameChip(ChipData chipData, ChipData chipData1) {
    return TextUtils.equals(chipData.getLabel(), chipData1.getLabel());
  }

}
