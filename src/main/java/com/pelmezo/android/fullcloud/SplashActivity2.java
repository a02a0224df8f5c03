/*
 * Launch screen that asks for phone-state and storage permissions with request code 1. If every
 * permission is granted, it calls onPermissionsGranted, which does nothing here. If any is denied,
 * it opens the next screen: the main screen for a registered user, otherwise the tutorial. The
 * next screen is started with a finish-all extra, and any instance of this activity that receives
 * that extra finishes. The event bus registration is active only between onStart and onStop.
 */
package com.pelmezo.android.fullcloud;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;

import com.pelmezo.android.fullcloud.bus.BusProvider;
import com.pelmezo.android.fullcloud.messaging.PermissionHelper;
import com.pelmezo.android.fullcloud.library.Session;

public class SplashActivity2 extends com.trello.rxlifecycle.components.support.RxAppCompatActivity {

	Toolbar toolbar;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An intent that carries the finish-all extra closes the activity before any permission is
		// requested.
		if (isFinishAllRequested(getIntent())) {
			finish();
			return;
		}

		// Results may arrive through this callback or through onRequestPermissionsResult, which
		// handles the same request code 1.
		PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1, new PermissionHelper.PermissionResultCallback() {
			@Override
			public void onAllGranted() {
				SplashActivity2.this.onPermissionsGranted();
			}

			@Override
			public void onDenied() {
				launchNextScreen();
			}

		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		BusProvider.getBus().register(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		BusProvider.getBus().unregister(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case 1:
				// One denied permission is enough to move on. An empty results array skips the
				// loop and counts as all granted.
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						launchNextScreen();
						return;
					}
				}
				onPermissionsGranted();
				break;
		}
	}

	public void onPermissionsGranted() {
		// nothing to do!
	}

	public void launchNextScreen() {
		Intent intent;
		if (Session.getInstance().hasRegisteredUser()) {
			intent = new Intent(this, MainActivity.class);
		} else {
			intent = TutorialActivity.createIntentWithFlag(this, false);
		}
		// CLEAR_TOP with NEW_TASK, together with the finish-all extra, makes an existing copy of
		// this activity finish when it receives the intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("com.pelmezo.extra.finishAll", true);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Finishing happens before the superclass call, but the superclass still receives the
		// intent.
		if (isFinishAllRequested(intent)) {
			finish();
		}
		super.onNewIntent(intent);
	}

	protected static boolean isFinishAllRequested(Intent intent) {
		return intent != null && intent.getBooleanExtra("com.pelmezo.extra.finishAll", false);
	}


}
