/*
 * Dialog button listener that forwards a click to the rationale callback's onRetry, ignoring which
 * button and dialog fired; a null callback makes the click a no-op.
 */
package com.pelmezo.android.fullcloud.messaging;

import android.content.DialogInterface;

final class PositiveClickListener implements DialogInterface.OnClickListener {
  private final PermissionHelper.RationaleCallback callback;

  PositiveClickListener(PermissionHelper.RationaleCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onClick(final DialogInterface dialog, final int which) {
    if (callback != null) {
      callback.onRetry();
    }
  }
}
