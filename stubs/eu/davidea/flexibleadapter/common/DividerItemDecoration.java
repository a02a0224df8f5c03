// Stand-in for FlexibleAdapter 5's eu.davidea.flexibleadapter.common.DividerItemDecoration (support-library build):
// a 1 px line under each row, drawn under the rows or over them.
package eu.davidea.flexibleadapter.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint mPaint = new Paint();
    private boolean mDrawOver = true;

    public DividerItemDecoration(Context context) {
        // A fixed translucent black line in this stub, where the library by default draws the
        // theme's list divider drawable.
        mPaint.setColor(0x1F000000);
        mPaint.setStrokeWidth(Math.max(1f, context.getResources().getDisplayMetrics().density / 2));
    }

    public DividerItemDecoration withDrawOver(boolean drawOver) {
        mDrawOver = drawOver;
        return this;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (!mDrawOver) {
            draw(c, parent);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDrawOver) {
            draw(c, parent);
        }
    }

    private void draw(Canvas c, RecyclerView parent) {
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            float y = child.getBottom() + child.getTranslationY();
            c.drawLine(parent.getPaddingLeft(), y, parent.getWidth() - parent.getPaddingRight(), y, mPaint);
        }
    }
}
