// Small working replacement for the SimpleRatingBar library: a row of stars (ten, the app's
// "/10" scale) holding a whole-star rating, drawn with the empty and filled drawables, set by
// touching or dragging over it while clickable (touching the current star again clears it when
// enabled); every change is reported to the listener.
package com.willy.ratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BaseRatingBar extends View {
    public interface OnRatingChangeListener {
        void onRatingChange(BaseRatingBar ratingBar, float rating, boolean fromUser);
    }

    /**
     * Fixed at ten; the library's star count is settable and it can step in fractions, while
     * touches here only give whole stars.
     */
    private static final int NUM_STARS = 10;
    private float rating;
    private float ratingAtDown;
    private int starPadding;
    private boolean clearRatingEnabled;
    private Drawable emptyDrawable;
    private Drawable filledDrawable;
    private OnRatingChangeListener listener;

    /**
     * The library's XML attributes, such as srb_numStars or srb_rating, are not read here, so
     * drawables, padding and rating must be set in code.
     */
    public BaseRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRating(float value) {
        setRating(value, false);
    }

    public float getRating() {
        return rating;
    }

    public void setStarPadding(int padding) {
        starPadding = padding;
        requestLayout();
    }

    public void setClearRatingEnabled(boolean enabled) {
        clearRatingEnabled = enabled;
    }

    public void setEmptyDrawableRes(int res) {
        emptyDrawable = getContext().getDrawable(res);
        requestLayout();
    }

    public void setFilledDrawableRes(int res) {
        filledDrawable = getContext().getDrawable(res);
        requestLayout();
    }

    public void setOnRatingChangeListener(OnRatingChangeListener l) {
        listener = l;
    }

    private void setRating(float value, boolean fromUser) {
        value = Math.max(0, Math.min(NUM_STARS, value));
        if (value == rating) {
            return;
        }
        rating = value;
        invalidate();
        if (listener != null) {
            listener.onRatingChange(this, rating, fromUser);
        }
    }

    private int starSize() {
        int fit = (getWidth() - starPadding * (NUM_STARS - 1)) / NUM_STARS;
        return Math.max(1, Math.min(getHeight(), fit));
    }

    private int starAt(float x) {
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            x = getWidth() - x;
        }
        return Math.max(1, Math.min(NUM_STARS, (int) (x / (starSize() + starPadding)) + 1));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable()) {
            return false;
        }
        int star = starAt(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ratingAtDown = rating;
                setRating(star, true);
                break;
            case MotionEvent.ACTION_MOVE:
                setRating(star, true);
                break;
            case MotionEvent.ACTION_UP:
                if (clearRatingEnabled && star == ratingAtDown && rating == ratingAtDown) {
                    setRating(0, true);
                }
                performClick();
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int size = filledDrawable != null && filledDrawable.getIntrinsicWidth() > 0
                ? filledDrawable.getIntrinsicWidth()
                : (int) (24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size * NUM_STARS + starPadding * (NUM_STARS - 1), widthSpec),
                resolveSize(size, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = starSize();
        int top = (getHeight() - size) / 2;
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        for (int i = 0; i < NUM_STARS; i++) {
            // A fraction is drawn as an empty star, so 3.5 shows three filled stars; the library
            // can draw partly filled stars.
            Drawable star = i + 1 <= rating ? filledDrawable : emptyDrawable;
            if (star == null) {
                continue;
            }
            int left = i * (size + starPadding);
            if (rtl) {
                left = getWidth() - left - size;
            }
            star.setBounds(left, top, left + size, top + size);
            star.draw(canvas);
        }
    }
}
