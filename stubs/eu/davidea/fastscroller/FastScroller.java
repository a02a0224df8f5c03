// Stand-in for FlexibleAdapter 5's eu.davidea.fastscroller.FastScroller (support-library build): a strip at the
// right edge of a list with a handle; dragging it scrolls the RecyclerView and shows a bubble with the text the
// adapter gives for the row reached. It hides itself after a delay when the list stops scrolling.
package eu.davidea.fastscroller;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FastScroller extends FrameLayout {

    public interface BubbleTextCreator {
        String onCreateBubbleText(int position);
    }

    private final View mHandle;
    private final TextView mBubble;
    private RecyclerView mRecyclerView;
    private BubbleTextCreator mBubbleTextCreator;
    private boolean mAutoHideEnabled = true;
    private long mAutoHideDelayInMillis = 1000;
    private boolean mIgnoreTouchesOutsideHandle;
    private int mMinimumScrollThreshold;

    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            // Hides at once with no animation, where the library animates the bar away.
            setVisibility(INVISIBLE);
        }
    };

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        // attrs reach only FrameLayout in this stub: the library's fastScroller XML attributes,
        // such as auto-hide, its delay and ignoring touches outside the handle, are not read, so
        // only the setters change them.
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mHandle = new View(context);
        addView(mHandle, new LayoutParams((int) (6 * density), (int) (48 * density), Gravity.END | Gravity.TOP));
        mBubble = new TextView(context);
        mBubble.setGravity(Gravity.CENTER);
        mBubble.setTextSize(24);
        mBubble.setTextColor(0xFFFFFFFF);
        mBubble.setVisibility(INVISIBLE);
        LayoutParams bubbleParams = new LayoutParams((int) (64 * density), (int) (64 * density), Gravity.END | Gravity.TOP);
        bubbleParams.rightMargin = (int) (16 * density);
        addView(mBubble, bubbleParams);
        setBubbleAndHandleColor(0xFF888888);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (Math.abs(dy) < mMinimumScrollThreshold && getVisibility() != VISIBLE) {
                    return;
                }
                showAndScheduleHide();
                int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
                float proportion = range <= 0 ? 0 : rv.computeVerticalScrollOffset() / (float) range;
                placeHandle(proportion);
            }
        });
    }

    public void setBubbleTextCreator(BubbleTextCreator creator) {
        mBubbleTextCreator = creator;
    }

    public void setAutoHideEnabled(boolean enabled) {
        mAutoHideEnabled = enabled;
        if (!enabled) {
            removeCallbacks(mHide);
            setVisibility(VISIBLE);
        }
    }

    public void setAutoHideDelayInMillis(long delay) {
        mAutoHideDelayInMillis = delay;
    }

    public void setIgnoreTouchesOutsideHandle(boolean ignore) {
        mIgnoreTouchesOutsideHandle = ignore;
    }

    public void setMinimumScrollThreshold(int threshold) {
        mMinimumScrollThreshold = threshold;
    }

    public void setBubbleAndHandleColor(int color) {
        GradientDrawable handle = new GradientDrawable();
        handle.setColor(color);
        handle.setCornerRadius(8);
        mHandle.setBackground(handle);
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(color);
        bubble.setShape(GradientDrawable.OVAL);
        mBubble.setBackground(bubble);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mRecyclerView == null || mRecyclerView.getAdapter() == null) {
            return super.onTouchEvent(event);
        }
        // Only the bar at the right edge takes touches; the bubble's area lets them through.
        if (event.getAction() == MotionEvent.ACTION_DOWN && (event.getX() < getWidth() - 3 * mHandle.getWidth()
                || (mIgnoreTouchesOutsideHandle
                && (event.getY() < mHandle.getY() || event.getY() > mHandle.getY() + mHandle.getHeight())))) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                removeCallbacks(mHide);
                setVisibility(VISIBLE);
                float proportion = Math.max(0f, Math.min(1f, event.getY() / Math.max(1, getHeight())));
                int count = mRecyclerView.getAdapter().getItemCount();
                int position = Math.min(count - 1, (int) (proportion * count));
                if (position >= 0) {
                    if (mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                        ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
                    } else {
                        mRecyclerView.scrollToPosition(position);
                    }
                    if (mBubbleTextCreator != null) {
                        mBubble.setText(mBubbleTextCreator.onCreateBubbleText(position));
                        mBubble.setVisibility(VISIBLE);
                    }
                }
                placeHandle(proportion);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mBubble.setVisibility(INVISIBLE);
                showAndScheduleHide();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void placeHandle(float proportion) {
        float y = proportion * (getHeight() - mHandle.getHeight());
        mHandle.setY(y);
        mBubble.setY(Math.max(0, y - mBubble.getHeight() / 2f));
    }

    private void showAndScheduleHide() {
        setVisibility(VISIBLE);
        removeCallbacks(mHide);
        if (mAutoHideEnabled) {
            postDelayed(mHide, mAutoHideDelayInMillis);
        }
    }
}
