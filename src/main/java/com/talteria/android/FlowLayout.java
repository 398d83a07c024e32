/*
 * onMeasure and onLayout run the same row-breaking walk over the visible children, so the two must
 * stay in step. Measuring sizes each child and finds the widest row and the total height. Layout
 * repeats the walk with those measured sizes and places each child. Children must carry
 * FlowLayout.LayoutParams; other params passed to addView are replaced by ones with zero spacing.
 */
package com.talteria.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right, each at its wrap-content size, and starts a new row when
 * the next child does not fit the width (a tag cloud). Each child's LayoutParams give the gap
 * after it and the gap below its row.
 */
public class FlowLayout extends ViewGroup {

    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * Pixels added after this child, even when it is the last in its row; trailing gaps are
         * left out of the measured width.
         */
        public final int horizontalSpacing;
        /**
         * A row's gap below is the largest verticalSpacing among its children.
         */
        public final int verticalSpacing;

        public LayoutParams(int horizontalSpacing, int verticalSpacing) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }
    }

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an unspecified width, maxWidth is Integer.MAX_VALUE, so rows never break and all
        // children share one row.
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int maxWidth = unbounded ? Integer.MAX_VALUE
                : Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
        int childWidthSpec = unbounded ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int rowSpacing = 0;
        int usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(childWidthSpec, childHeightSpec);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth();
            // The x > 0 test keeps the first child of a row in that row, so an oversized child
            // gets a row of its own and no empty row appears above it. Example: maxWidth 100,
            // widths 40, 40, 30, spacing 10. The first sits at 0 and x becomes 50; the second sits
            // at 50 (90 fits) and x becomes 100; the third breaks (130 > 100).
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight + rowSpacing;
                rowHeight = 0;
                rowSpacing = 0;
            }
            // Measured before the spacing is added, so in the example usedWidth is 90, not 100.
            usedWidth = Math.max(usedWidth, x + w);
            x += w + lp.horizontalSpacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            rowSpacing = Math.max(rowSpacing, lp.verticalSpacing);
        }
        int width = usedWidth + getPaddingLeft() + getPaddingRight();
        // The last row's vertical spacing is not added to the height.
        int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the width actually assigned; if it differs from the width measured, rows break
        // differently than onMeasure sized them.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int rowSpacing = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight + rowSpacing;
                rowHeight = 0;
                rowSpacing = 0;
            }
            int left = getPaddingLeft() + x;
            int top = getPaddingTop() + y;
            child.layout(left, top, left + w, top + h);
            x += w + lp.horizontalSpacing;
            rowHeight = Math.max(rowHeight, h);
            rowSpacing = Math.max(rowSpacing, lp.verticalSpacing);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false makes addView replace the params through generateLayoutParams.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(0, 0);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // The incoming params are discarded, so the child gets wrap-content with zero spacing.
        return new LayoutParams(0, 0);
    }
}
