/*
 * Wraps the input method service to hide or show the soft keyboard, and defines a global layout
 * listener that infers keyboard moves from changes in the height of the activity's content view.
 * The watcher keeps the last content height it saw. On each layout, while the listener reports it
 * is watching, it compares that height with the current one: a drop of more than 100 pixels is
 * reported as the keyboard coming up, and a rise of more than 100 as it going down.
 */
package com.pelmezo.android.fullcloud.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils {
	/**
	 * Receives keyboard moves from KeyboardHeightWatcher; isWatching decides whether a layout pass
	 * is measured at all.
	 */
	public interface KeyboardListener {
		void onKeyboardUp(int keyboardHeight);

		void onKeyboardDown(int keyboardHeight);

		void onRootHeightChanged(int height);
		
		boolean isWatching();
	}

	/**
	 * Hides the keyboard from the window of the activity the context is; a keyboard that is down
	 * stays down.
	 */
	public static void hideKeyboard(Context context) {
		// The context must be an Activity, because the cast is what supplies the window token; any
		// other Context throws ClassCastException.
		getInputMethodManager(context).hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(), 0);
	}

	public static void showKeyboard(Context context, View view) {
		// better use this one when you know, which view would be the focused;
		getInputMethodManager(context).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static InputMethodManager getInputMethodManager(Context context) {
		return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public static final class KeyboardHeightWatcher {

		public Activity activity;
		public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
		/**
		 * -1 means no height has been seen yet, so the first measured layout only records a
		 * baseline; keyboardHeight holds the last difference reported.
		 */
		int prevRootHeight = -1, keyboardHeight;

		public KeyboardHeightWatcher(final Activity activity, final KeyboardListener listener) {
			this.activity = activity;
			this.layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					final Window win = activity.getWindow();
					final View rootView = win.getDecorView().findViewById(android.R.id.content);
					// While not watching, prevRootHeight is not updated either, so the first
					// layout after watching resumes is compared with the height from before the
					// pause.
					if (listener.isWatching()) {
						if (prevRootHeight != -1) {
							// Example: content height going from 1800 to 1100 gives 700, passed to
							// onKeyboardUp; a change of 100 or less, such as 60, is not reported
							// but still becomes the new baseline.
							if (prevRootHeight - rootView.getHeight() > 100) {
								keyboardHeight = prevRootHeight - rootView.getHeight();
								Logger.logDebug("keyboard up!!!!!!! - height: " + keyboardHeight
										+ ", prevRootViewHeight: " + prevRootHeight + ", curRootViewHeight: " + rootView.getHeight());
								listener.onKeyboardUp(keyboardHeight);
							} else if (rootView.getHeight() - prevRootHeight > 100) {
								keyboardHeight = rootView.getHeight() - prevRootHeight;
								Logger.logDebug("keyboard down!!!!!!! - height: " + keyboardHeight
										+ ", prevRootViewHeight: " + prevRootHeight + ", curRootViewHeight: " + rootView.getHeight());
								listener.onKeyboardDown(keyboardHeight);
							}
						}
						prevRootHeight = rootView.getHeight();
					}
				}
			};
		}
	}
}
