package com.pelmezo.android.fullcloud.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseKeyboardUtilsTest {

    @Test
    public void hideKeyboardHidesAndNeverShows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText input = new EditText(activity);
        activity.setContentView(input);

        KeyboardUtils.hideKeyboard(activity);
        assertFalse(shadowOf(KeyboardUtils.getInputMethodManager(activity)).isSoftInputVisible());

        KeyboardUtils.showKeyboard(activity, input);
        KeyboardUtils.hideKeyboard(activity);
        assertFalse(shadowOf(KeyboardUtils.getInputMethodManager(activity)).isSoftInputVisible());
    }

    @Test
    public void watcherReportsKeyboardMovesButNotTheFirstLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        KeyboardUtils.KeyboardHeightWatcher watcher = new KeyboardUtils.KeyboardHeightWatcher(activity,
                new KeyboardUtils.KeyboardListener() {
                    public void onKeyboardUp(int keyboardHeight) { calls.add("up " + keyboardHeight); }
                    public void onKeyboardDown(int keyboardHeight) { calls.add("down " + keyboardHeight); }
                    public void onRootHeightChanged(int height) { }
                    public boolean isWatching() { return true; }
                });
        View content = activity.findViewById(android.R.id.content);

        content.layout(0, 0, 1080, 1800);
        watcher.layoutListener.onGlobalLayout();
        assertTrue(calls.isEmpty());

        content.layout(0, 0, 1080, 1100);
        watcher.layoutListener.onGlobalLayout();
        content.layout(0, 0, 1080, 1150);
        watcher.layoutListener.onGlobalLayout();
        content.layout(0, 0, 1080, 1800);
        watcher.layoutListener.onGlobalLayout();
        assertEquals("[up 700, down 650]", calls.toString());
    }
}
