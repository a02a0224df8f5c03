/*
 * Shows a web page for the settings screen in one of two modes. createUrlIntent only displays the
 * page. createControlIntent adds a bottom panel with a positive button and, when a negative label
 * is given, a negative button. Each button finishes with RESULT_OK and a "result_positive"
 * boolean. With control type 2 the panel starts hidden, and onBottomReached reveals it once the
 * page has been scrolled to its end.
 */
package com.pelmezo.android.fullcloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.mojing.android.R;

public class SettingsWebViewActivity
        extends BaseWebActivity {

    private Button positiveButton;

    private boolean withControl;

    private View bottomControlPanel;
    /**
     * From the "control_type" extra, 0 when absent. Any positive value hides the panel at start,
     * and only 2 brings it back in onBottomReached.
     */
    private int controlType;

    public static Intent createUrlIntent(Context context, String url) {
        Intent intent = new Intent(context, SettingsWebViewActivity.class);
        intent.putExtra("url", url);
        return intent;
    }

    /**
     * Sets neither a negative label nor a control type; callers add "control_type" themselves.
     */
    public static Intent createControlIntent(Context context, String url, @StringRes int positiveTextRes) {
        Intent intent = new Intent(context, SettingsWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("with_control", true);
        intent.putExtra("control_text", positiveTextRes);
        return intent;
    }

    private Button negativeButton;

    @Override
    protected final void onContentLoaded(WebView view) {
        setToolbarTitle(view.getTitle());
    }

    @Override
    protected final void onUrlLoading(String url) {

    }

    // The bottom controls of control type 2 appear only once the page end is reached
    @Override
    public final void onBottomReached() {
        if (withControl && 2 == controlType) {
            bottomControlPanel.setVisibility(View.VISIBLE);
        }
    }

    public static boolean isPositiveResult(Intent data) {
        // A missing extra counts as positive.
        return data.getBooleanExtra("result_positive", true);
    }

    @Override
    protected final int getLayoutId() {
        // Reads the intent directly so the layout choice does not depend on withControl, which is
        // set only after super.onCreate.
        if (getIntent().getBooleanExtra("with_control", false)) {
            return R.layout.activity_web_view_with_control;
        }
        return super.getLayoutId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        withControl = getIntent().getBooleanExtra("with_control", false);
        if (withControl) {
            // A value of -1 means no label was passed: the positive button keeps its layout text
            // and the negative button stays hidden.
            int positiveTextRes = getIntent().getIntExtra("control_text", -1);
            int negativeTextRes = getIntent().getIntExtra("negative_control_text", -1);
            controlType = getIntent().getIntExtra("control_type", 0);
            bottomControlPanel = findViewById(R.id.bottom_control_panel);
            positiveButton = (Button) findViewById(R.id.btn_bottom_positive);
            if (positiveTextRes != -1) {
                positiveButton.setText(positiveTextRes);
            }
            if (negativeTextRes != -1) {
                negativeButton = (Button) findViewById(R.id.btn_bottom_negative);
                negativeButton.setText(negativeTextRes);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("result_positive", false);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
                negativeButton.setVisibility(View.VISIBLE);
            }
            // For example, the settings screen passes 2, so the panel stays gone until
            // onBottomReached shows it.
            if (controlType > 0) {
                bottomControlPanel.setVisibility(View.GONE);
            }
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("result_positive", true);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
        }
    }
}
