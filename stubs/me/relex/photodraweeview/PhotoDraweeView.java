// Stand-in for me.relex:photodraweeview's PhotoDraweeView (not served here): a Fresco
// SimpleDraweeView that zooms (pinch, double tap) and pans its image. Only the members the app calls.
package me.relex.photodraweeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.view.SimpleDraweeView;

public class PhotoDraweeView extends SimpleDraweeView {
    private static final float MAX_SCALE = 3f;

    private final Matrix matrix = new Matrix();
    private float scale = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PhotoDraweeView(Context context) {
        super(context);
        init(context);
    }

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
                factor = target / scale;
                scale = target;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInBounds();
                invalidate();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (scale > 1f) {
                    resetZoom();
                } else {
                    // A double tap here toggles between 1x and 2x, whereas the library steps from
                    // its medium scale to its maximum and then back to the minimum.
                    scale = 2f;
                    matrix.setScale(2f, 2f, e.getX(), e.getY());
                    keepInBounds();
                }
                invalidate();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scale <= 1f) {
                    return false;
                }
                matrix.postTranslate(-dx, -dy);
                keepInBounds();
                invalidate();
                return true;
            }
        });
    }

    /** Called once the image is loaded, with its size in pixels; the zoom starts over. */
    public void update(int imageInfoWidth, int imageInfoHeight) {
        // The image size is ignored: the pan limits in keepInBounds come from the view's own size,
        // whereas the library's update passes the size on so the limits follow the image.
        resetZoom();
        invalidate();
    }

    private void resetZoom() {
        scale = 1f;
        matrix.reset();
    }

    private void keepInBounds() {
        float[] values = new float[9];
        matrix.getValues(values);
        float minX = getWidth() - getWidth() * scale;
        float minY = getHeight() - getHeight() * scale;
        float tx = Math.max(minX, Math.min(0f, values[Matrix.MTRANS_X]));
        float ty = Math.max(minY, Math.min(0f, values[Matrix.MTRANS_Y]));
        matrix.postTranslate(tx - values[Matrix.MTRANS_X], ty - values[Matrix.MTRANS_Y]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = scaleDetector.onTouchEvent(event);
        handled = gestureDetector.onTouchEvent(event) || handled;
        if (scale > 1f && getParent() != null) {
            // While zoomed in, the pager must not take the drag.
            getParent().requestDisallowInterceptTouchEvent(event.getActionMasked() != MotionEvent.ACTION_UP);
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.concat(matrix);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
