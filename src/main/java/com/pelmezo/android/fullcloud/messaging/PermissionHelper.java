/*
 * Runtime permission request flow for an activity. requestPermissions reports success at once when
 * nothing needs asking, requests the missing permissions directly when the system suggests no
 * explanation, and otherwise shows an explanation dialog whose buttons, through
 * PositiveClickListener and NegativeClickListener, either re-request or report denial. The
 * request's own outcome goes to the activity's onRequestPermissionsResult under requestCode, not
 * to callback.
 */
package com.pelmezo.android.fullcloud.messaging;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.pelmezo.android.fullcloud.util.ActivityUtil;
import com.mojing.android.R;

import java.util.ArrayList;
import java.util.List;

public final class PermissionHelper {

  public interface PermissionResultCallback {

    void onAllGranted();

    void onDenied();
  }

  public interface RationaleCallback {

    void onRetry();

    void onCancel();
  }

  public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode,
      final PermissionHelper.PermissionResultCallback callback) {
    // Before API 23 permissions are granted at install, so success is reported without checking;
    // callback must be non-null here and in the all-granted branch.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      callback.onAllGranted();
    } else {
      final List<String> toRequest = new ArrayList<>();
      for (String permission : permissions) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
          toRequest.add(permission);
        }
      }

      if (!toRequest.isEmpty()) {
        final String[] permissionArray = new String[toRequest.size()];
        toRequest.toArray(permissionArray);

        // Example: asking for CAMERA and RECORD_AUDIO with CAMERA already granted leaves
        // RECORD_AUDIO; if the user denied it before, it lands here and the dialog uses the
        // record-audio message.
        List<String> rationales = new ArrayList<>();
        for (String permission : toRequest) {
          final boolean shouldShowRequestPermissionRationale =
              ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
          if (shouldShowRequestPermissionRationale) {
            rationales.add(permission);
          }
        }

        if (rationales.isEmpty()) {
          ActivityCompat.requestPermissions(activity, permissionArray, requestCode);
        } else {
          RationaleCallback rationaleCallback = new RationaleCallback() {
            @Override
            public void onRetry() {
              ActivityCompat.requestPermissions(activity, permissionArray, requestCode);
            }

            @Override
            public void onCancel() {
              if (callback != null) {
                callback.onDenied();
              }
            }
          };

          // The dialog needs at least one permission name, and a lone entry must be non-empty;
          // otherwise neither a request nor a callback follows.
          if (!rationales.isEmpty() && (rationales.size() > 1 || !TextUtils.isEmpty(rationales.get(0)))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MailtimeAlertDialog)
                .setPositiveButton(R.string.dialog_button_positive, new PositiveClickListener(rationaleCallback))
                .setNegativeButton(R.string.dialog_button_negative, new NegativeClickListener(rationaleCallback))
                .setCancelable(false);

            // A specific message is used only for a single camera or microphone permission; two or
            // more permissions get the default text.
            int messageId = R.string.permission_request_rationale_message_default;
            if (rationales.size() == 1) {
              switch (rationales.get(0)) {
                case Manifest.permission.CAMERA:
                  messageId = R.string.permission_request_rationale_message_camera;
                  break;
                case Manifest.permission.RECORD_AUDIO:
                  messageId = R.string.permission_request_rationale_message_record_audio;
                  break;
                default:
                  break;
              }
            }
            builder.setMessage(messageId);

            // When the activity is no longer active the dialog is skipped and callback is never
            // called.
            if (ActivityUtil.isActivityActive(activity)) {
              builder.show();
            }
          }
        }
      } else {
        callback.onAllGranted();
      }
    }
  }
}
