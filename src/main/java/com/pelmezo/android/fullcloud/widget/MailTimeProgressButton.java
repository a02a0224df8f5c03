/*
 * Wraps an inflated Button and ProgressBar in one control whose loading state hides the label,
 * shows the spinner and disables the button. The label is kept in the text field so it can be
 * restored when loading ends, and setText pushes it to the button only while the spinner is
 * hidden. The enabled, color, background and click-listener setters all forward to the inner
 * button instead of this layout.
 */
package com.pelmezo.android.fullcloud.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelmezo.android.fullcloud.StyleResources;
import com.mojing.android.R;

public class MailTimeProgressButton extends RelativeLayout {

    Button button;
    ProgressBar progressBar;

    private String text;

    private boolean enabled;
    private boolean progressShown;

    private Drawable background;
    private int backgroundColor;
    private int textColor;
    private boolean fullWidth;

    public MailTimeProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public MailTimeProgressButton(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    /**
     * The child layout must be inflated first, because every setter below reaches button or
     * progressBar. Indices 0 to 6 read the entries of
     * StyleResources.StyleableAttrs.MailTimeProgressButton by position, with white background and
     * blue text as defaults.
     */
    private void applyAttributes(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_progress_button, this, true);
        button = (Button) findViewById(R.id.button);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                StyleResources.StyleableAttrs.MailTimeProgressButton,
                0, 0);

        try {
            text = a.getString(6);
            enabled = a.getBoolean(0, false);
            progressShown = a.getBoolean(1, false);
            background = a.getDrawable(3);
            backgroundColor = a.getColor(2, getResources().getColor(R.color.white));
            textColor = a.getColor(4, getResources().getColor(R.color.mailtime_blue));
            fullWidth = a.getBoolean(5, false);

            // Order matters: setProgressBar sets enabled to !progressShown, and
            // setEnabled(enabled) then overrides it. So the button's enabled state comes from the
            // enabled attribute alone, even while the spinner shows.
            setText(text);
            setProgressBar(progressShown);
            setEnabled(enabled);
            // A background drawable takes precedence; the background color is used only when no
            // drawable attribute is set.
            if (background != null) {
                setBackgroundDrawerable(background);
            } else {
                setBackgroundColor(backgroundColor);
            }
            setTextColor(textColor);
            if(fullWidth) {
                LayoutParams layoutParams = (LayoutParams)button.getLayoutParams();
                layoutParams.width = LayoutParams.MATCH_PARENT;
                button.setLayoutParams(layoutParams);
            }
        } finally {
            // Recycled in finally so the TypedArray is released even if a setter above throws.
            a.recycle();
        }

    }

    public void setText(@StringRes int resourceId) {
        setText(getContext().getString(resourceId));
    }

    /**
     * While loading, only the stored text changes, and a later setProgressBar(false) shows it.
     */
    public void setText(String buttonText) {
        text = buttonText;
        if (progressBar.getVisibility() != View.VISIBLE) {
            button.setText(buttonText);
        }
    }

    /**
     * Overrides View.setEnabled but toggles only the inner button, leaving this layout's own
     * enabled flag unchanged.
     */
    @Override
    public void setEnabled(boolean enabled) {
        button.setEnabled(enabled);
    }

    @Override
    public void setBackgroundColor(@ColorInt int color) {
        button.setBackgroundColor(color);
    }

    public void setBackgroundDrawerable(Drawable drawable) {
        button.setBackground(drawable);
    }

    public void setTextColor(int color) {
        button.setTextColor(color);
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    /**
     * Clears the label while loading and restores the stored text afterwards. It also sets enabled
     * to !loading, so ending loading undoes any earlier setEnabled(false).
     */
    public void setProgressBar(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        button.setText(loading ? "" : text);
        button.setEnabled(!loading);
    }

    /**
     * Loading state is read from the spinner's visibility, not from a separate flag.
     */
    public final boolean isLoading() {
        return progressBar.getVisibility() == View.VISIBLE;
    }
}
