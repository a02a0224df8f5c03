/*
 * Lays out child views left to right in rows, starting a new row when the next child would
 * overflow the inner width, then places the block of rows according to a gravity. onMeasure walks
 * the children once, measuring each with a spec built from its layout params, to find the widest
 * row and the sum of row heights. onLayout repeats the row split from the measured sizes and fills
 * the lines, lineHeights and lineOffsets lists in parallel. It then places each row at its own
 * horizontal offset and shifts all rows by one shared vertical offset. Children carry
 * FlowLayoutParams, which add a per-child vertical gravity within the row.
 */
package com.pelmezo.android.fullcloud.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.pelmezo.android.fullcloud.StyleResources;

import java.util.ArrayList;
import java.util.List;

@TargetApi(14)
public class FlowLayout extends ViewGroup {

    /**
     * The default is the leading edge and top, using START where relative gravity is supported.
     */
    private int gravity = (supportsRelativeGravity() ? Gravity.START : Gravity.LEFT) | Gravity.TOP;

    /**
     * Parallel lists rebuilt on each onLayout: index i holds the children, the height and the left
     * x of row i.
     */
    private final List<List<View>> lines = new ArrayList<>();
    private final List<Integer> lineHeights = new ArrayList<>();
    private final List<Integer> lineOffsets = new ArrayList<>();

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleResources.StyleableAttrs.FlowLayout, defStyle, 0);
        try {
            // Index 0 of the styleable array is read as gravity; 0 or less, including the -1
            // returned when the attribute is absent, keeps the default.
            int gravity = a.getInt(0, -1);
            if (gravity > 0) {
                setGravity(gravity);
            }
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size set here is replaced by the setMeasuredDimension call at the end.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int totalLength;

        int maxWidth = 0;
        int maxHeight = 0;
        int lineHeight = 0;

        int horizontalPadding = getPaddingLeft() + getPaddingRight();

        int childCount = getChildCount();
        // The width budget excludes horizontal padding, while availableHeight is the raw height
        // size with padding included.
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        totalLength = paddingTop + paddingBottom;

        int lineWidth = 0;

        // Measure each view, whilst keeping track of the cumulate width and total height.
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            boolean lastView = (i == childCount - 1);

            // A gone child takes no space, but if it is the last child the open row still has to
            // be closed here, or its width and height would be left out of the totals.
            if (child.getVisibility() == View.GONE) {
                if (lastView) {
                    maxWidth = Math.max(maxWidth, lineWidth);
                    totalLength += lineHeight;
                }
                continue;
            }

            // This measurement is replaced by the explicit child.measure call below.
            measureChildWithMargins(child, widthMeasureSpec, lineWidth, heightMeasureSpec, totalLength);
            FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();

            int childWidthMeasureSpec = 0;
            int childHeightMeasureSpec = 0;

            // MATCH_PARENT fills the inner width minus margins exactly; other negative values such
            // as WRAP_CONTENT get at most the inner width; a fixed size is used exactly.
            if (lp.width == LayoutParams.MATCH_PARENT) {
                childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(availableWidth - (lp.leftMargin + lp.rightMargin),
                        MeasureSpec.EXACTLY);
            } else if (lp.width < 0) {
                childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(availableWidth,
                        MeasureSpec.AT_MOST);
            } else {
                childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.width,
                        MeasureSpec.EXACTLY);
            }

            // A fixed height is exact; otherwise the child grows freely when the parent is
            // unconstrained, or up to the parent's whole height size.
            if (lp.height >= 0) {
                childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.height,
                        MeasureSpec.EXACTLY);
            } else {
                if (heightMode == MeasureSpec.UNSPECIFIED) {
                    childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                } else {
                    childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST);
                }
            }

            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);

            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;

            lineWidth += childWidth;

            // On overflow the row before this child is closed and this child starts the next one.
            // Example: inner width 300 and children 120, 120 and 100 wide: at the third, lineWidth
            // is 340, so maxWidth becomes 240 and the new row starts at 100.
            if (lineWidth > availableWidth) {
                maxWidth = Math.max(maxWidth, lineWidth - childWidth);
                totalLength += lineHeight;

                lineWidth = childWidth;
                lineHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            } else {
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            }

            // The last child closes the final row, adding its width and height to the totals.
            if (lastView) {
                maxWidth = Math.max(maxWidth, lineWidth);
                totalLength += lineHeight;
            }
        }

        maxWidth += horizontalPadding;

        // An EXACTLY spec is honoured as given; otherwise width is the widest row plus horizontal
        // padding and height is the row heights plus vertical padding.
        setMeasuredDimension(
                widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec) : maxWidth,
                heightMode == MeasureSpec.EXACTLY ? availableHeight : totalLength
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Row data from the previous pass is discarded because the children or size may have
        // changed since.
        lines.clear();
        lineHeights.clear();
        lineOffsets.clear();

        int width = getWidth();
        int height = getHeight();

        int verticalOffset = getPaddingTop();

        // The rest of the items on the line.
        List<View> lineViews = new ArrayList<>();

        // Fraction of the leftover row width placed before the row: 0 keeps rows at the left, 0.5
        // centres them, 1 pushes them right.
        float xOffsetScalar = 0F;
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                xOffsetScalar = 0.5F;
                break;
            case Gravity.RIGHT:
                xOffsetScalar = 1F;
                break;
        }

        int currentLineHeight = 0;
        int lineWidth = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }

            FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();

            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.bottomMargin + lp.topMargin;

            // Wrapping here compares against the view width less horizontal padding.
            if (lineWidth + childWidth > width - getPaddingLeft() - getPaddingRight()) {
                // Wrap onto a new line.
                lineHeights.add(currentLineHeight);
                lines.add(lineViews);

                // Example: inner width 300, row 200, centered gives 50 plus the left padding.
                int xOffset = (int) ((width - getPaddingLeft() - getPaddingRight() - lineWidth) * xOffsetScalar) + getPaddingLeft();
                lineOffsets.add(xOffset);

                verticalOffset += currentLineHeight;

                lineViews = new ArrayList<>();

                currentLineHeight = 0;
                lineWidth = 0;
            }

            lineWidth += childWidth;
            currentLineHeight = Math.max(currentLineHeight, childHeight);
            lineViews.add(child);
        }

        // The final row is closed after the loop, so lines holds at least one row, which is empty
        // when no child is visible.
        lineHeights.add(currentLineHeight);
        lines.add(lineViews);

        int xOffset = (int) ((width - getPaddingLeft() - getPaddingRight() - lineWidth) * xOffsetScalar) + getPaddingLeft();
        lineOffsets.add(xOffset);

        verticalOffset += currentLineHeight;

        int dy = 0;

        // verticalOffset is now top padding plus all row heights. Example: height 500, top padding
        // 10 and rows totalling 200 give 210; CENTER_VERTICAL yields dy 145 and BOTTOM yields 290.
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                dy = (height - verticalOffset) / 2;
                break;
            case Gravity.BOTTOM:
                dy = height - verticalOffset;
                break;
        }

        int numLines = lines.size();

        int top = getPaddingTop();

        for (int lineIndex = 0; lineIndex < numLines; lineIndex++) {
            currentLineHeight = lineHeights.get(lineIndex);

            lineViews = lines.get(lineIndex);
            int left = lineOffsets.get(lineIndex);

            int children = lineViews.size();

            for (int childIndex = 0; childIndex < children; childIndex++) {
                View child = lineViews.get(childIndex);

                if (child.getVisibility() == GONE) continue;

                FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();

                // A MATCH_PARENT height depends on the final row height, which is only known now,
                // so the child is measured again to the row height minus its margins.
                if (lp.height == LayoutParams.MATCH_PARENT) {
                    // Re-Measure it.
                    int childWidth;
                    int childWidthMeasureSpec;
                    if (lp.width == LayoutParams.MATCH_PARENT) {
                        childWidth = width - getPaddingLeft() - getPaddingRight() - lp.leftMargin - lp.rightMargin;
                        childWidthMeasureSpec = MeasureSpec.EXACTLY;
                    } else if (lp.width < 0) {
                        childWidth = lineWidth;
                        childWidthMeasureSpec = MeasureSpec.AT_MOST;
                    } else {
                        childWidth = lp.width;
                        childWidthMeasureSpec = MeasureSpec.EXACTLY;
                    }
                    int childWidthHeight = currentLineHeight - lp.topMargin - lp.bottomMargin;
                    child.measure(
                            MeasureSpec.makeMeasureSpec(childWidth, childWidthMeasureSpec),
                            MeasureSpec.makeMeasureSpec(childWidthHeight, MeasureSpec.EXACTLY));
                }

                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                int childTop = 0;

                // Per-child gravity is compared with whole constants, so a combination such as TOP
                // with LEFT matches no case and leaves the child at the row top. Example: row 60
                // high and child 40 with no margins gives childTop 10 for CENTER_VERTICAL and 20
                // for BOTTOM.
                if (Gravity.isVertical(lp.gravity)) {
                    switch (lp.gravity) {
                        case Gravity.TOP:
                            childTop = 0;
                            break;
                        case Gravity.CENTER_VERTICAL:
                        case Gravity.CENTER:
                            int totalHeight = currentLineHeight - childHeight - lp.topMargin - lp.bottomMargin;
                            childTop += (int) ((float) (totalHeight) / 2);
                            break;
                        case Gravity.BOTTOM:
                            childTop = currentLineHeight - childHeight - lp.topMargin - lp.bottomMargin;
                            break;
                    }
                }

                // Left and top edges are offset by the margins; right and bottom come from the
                // measured size, so the child gets exactly its measured bounds.
                child.layout(
                        lp.leftMargin + left,
                        lp.topMargin + top + childTop + dy,
                        left + childWidth + lp.leftMargin,
                        top + childHeight + lp.topMargin + childTop + dy
                );

                // Advances by the full margin box so the next child starts after this one's right
                // margin.
                left += childWidth + lp.leftMargin + lp.rightMargin;
            }

            top += currentLineHeight;
        }
    }

    @TargetApi(14)
    public void setGravity(int gravity) {
        // An equal value skips both the update and the relayout request.
        if (this.gravity != gravity) {
            // If no horizontal gravity set, default to START.
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                gravity |= supportsRelativeGravity() ? Gravity.START : Gravity.LEFT;
            }
            // If no vertical gravity set, default to TOP.
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }
            this.gravity = gravity;
            // The new gravity is only read by the layout pass this request triggers.
            requestLayout();
        }
    }

    public int getGravity() {
        return gravity;
    }

    private static boolean supportsRelativeGravity() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static final class FlowLayoutParams extends MarginLayoutParams {
        /**
         * -1 means no per-child gravity; Gravity.isVertical is false for it, so the child stays at
         * the top of its row.
         */
        public int gravity = -1;

        public FlowLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            TypedArray a = c.obtainStyledAttributes(attrs, StyleResources.StyleableAttrs.FlowLayout_Layout);
            try {
                gravity = a.getInt(0, -1);
            } finally {
                a.recycle();
            }
        }

        public FlowLayoutParams(int width, int height) {
            super(width, height);
        }

        public FlowLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // A child added without params fills the inner width and is re-measured to its row height
        // in onLayout.
        return new FlowLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new FlowLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FlowLayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // This check is what lets onMeasure and onLayout cast every child's params to
        // FlowLayoutParams.
        return p instanceof FlowLayoutParams;
    }
}
