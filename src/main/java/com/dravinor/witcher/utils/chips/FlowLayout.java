/*
 * Measures child views into rows that wrap and then places them in those rows. onMeasure and
 * onLayout must use the same fit test, so the rows that get measured are the rows that get laid
 * out. A row's first child is always accepted. Each later child fits only if row width plus
 * spacing plus its width stays within the inner width. The setters change the shared gravity and
 * spacing fields and request a new pass, and GONE children are skipped in both passes and take no
 * spacing.
 */
package com.dravinor.witcher.utils.chips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in rows, starting a new row when the next child no longer fits. Rows are
 * packed against the left or the right edge; children in a row are at least minHorizontalSpacing
 * apart and rows are verticalSpacing apart.
 */
public class FlowLayout extends ViewGroup {

    public enum Gravity {
        LEFT, RIGHT
    }

    private Gravity gravity = Gravity.LEFT;
    private int minHorizontalSpacing;
    private int verticalSpacing;

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGravity(Gravity gravity) {
        this.gravity = gravity;
        requestLayout();
    }

    public void setMinimumHorizontalSpacing(int spacing) {
        minHorizontalSpacing = spacing;
        requestLayout();
    }

    public void setVerticalSpacing(int spacing) {
        verticalSpacing = spacing;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // An UNSPECIFIED width means no limit, so every child fits on one row; MAX_VALUE minus the
        // padding stays positive.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int available = maxWidth - getPaddingLeft() - getPaddingRight();
        // Children may be at most the inner width; clamping to 0 keeps the spec valid when the
        // padding is larger than the given width.
        int childSpec = MeasureSpec.makeMeasureSpec(Math.max(available, 0),
                widthMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);

        int rowWidth = 0, rowHeight = 0, widest = 0, height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // Each child's height is unconstrained; the row then takes the height of its tallest
            // child.
            child.measure(childSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            // Example with available 300 and spacing 8: 120 then 120 gives 248 and fits, a third
            // 120 gives 376 and wraps. A child wider than the row still gets a row of its own,
            // because rowWidth is 0 there.
            if (rowWidth > 0 && rowWidth + minHorizontalSpacing + w > available) {
                widest = Math.max(widest, rowWidth);
                height += rowHeight + verticalSpacing;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += (rowWidth > 0 ? minHorizontalSpacing : 0) + w;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // The last row is never closed inside the loop, so it is folded in here; with no visible
        // children both width and height stay 0.
        widest = Math.max(widest, rowWidth);
        height += rowHeight;

        // EXACTLY keeps the given width; otherwise the view wraps to its widest row plus padding,
        // capped at the limit.
        int width = widthMode == MeasureSpec.EXACTLY ? maxWidth
                : Math.min(widest + getPaddingLeft() + getPaddingRight(), maxWidth);
        setMeasuredDimension(width,
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the final bounds rather than the measure spec, which normally agree with the
        // measured width.
        int available = r - l - getPaddingLeft() - getPaddingRight();
        int top = getPaddingTop();
        int rowStart = 0;
        while (rowStart < getChildCount()) {
            // Collect one row: the children that fit side by side.
            int rowEnd = rowStart, rowWidth = 0, rowHeight = 0;
            // rowEnd stops at the first child that does not fit and becomes the next rowStart.
            // GONE children inside the span are skipped again when placing.
            for (; rowEnd < getChildCount(); rowEnd++) {
                View child = getChildAt(rowEnd);
                if (child.getVisibility() == GONE) continue;
                int w = child.getMeasuredWidth();
                if (rowWidth > 0 && rowWidth + minHorizontalSpacing + w > available) break;
                rowWidth += (rowWidth > 0 ? minHorizontalSpacing : 0) + w;
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
            // RIGHT starts at the inner right edge and walks leftward, so the first child of a row
            // ends up rightmost.
            int x = gravity == Gravity.RIGHT
                    ? r - l - getPaddingRight() : getPaddingLeft();
            for (int i = rowStart; i < rowEnd; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                int w = child.getMeasuredWidth();
                if (gravity == Gravity.RIGHT) {
                    child.layout(x - w, top, x, top + child.getMeasuredHeight());
                    x -= w + minHorizontalSpacing;
                } else {
                    child.layout(x, top, x + w, top + child.getMeasuredHeight());
                    x += w + minHorizontalSpacing;
                }
            }
            // The spacing added after the last row is never used, because no row follows it.
            top += rowHeight + verticalSpacing;
            rowStart = rowEnd;
        }
    }
}
