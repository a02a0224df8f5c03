/*
 * Turns touches on a TextView into clicks on the ClickableSpan under the finger. One shared
 * instance is set as the widget's movement method, and each down or up event is mapped from view
 * coordinates to a character offset. A down event selects the span's text and an up event calls
 * its onClick. Touches on plain text clear the selection and go on to the base handling.
 */
package com.pelmezo.android.fullcloud.widget;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.BaseMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A movement method that dispatches touches on ClickableSpans and leaves other text to the default handling.
 */
public final class ClickableLinkMovementMethod extends BaseMovementMethod {

    /**
     * Created on the first getInstance call and returned by every later call; the class keeps no
     * other state.
     */
    private static ClickableLinkMovementMethod instance;

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new ClickableLinkMovementMethod();
        }

        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        // Only down and up events are mapped; move, cancel and other actions go straight to the
        // base class.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts from view coordinates to layout coordinates by removing padding and adding
            // scroll, e.g. a touch at x=120 with 16 left padding and scrollX 40 gives layout x
            // 144.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            // Finds the line holding y, then the character offset on that line nearest to x.
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // An empty range at off returns the spans covering that offset; when several overlap,
            // only the first is used.
            ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);

            if (links.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    links[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
                }

                // Consuming the event keeps the base class from also handling a touch on a link.
                return true;
            } else {
                // A touch on plain text clears any highlight left by an earlier down event on a
                // link.
                Selection.removeSelection(buffer);
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }

}
