// Small working replacement for the PhotoView library: an ImageView that zooms in steps
// (minimum, medium, maximum) on double tap around the tapped point, and pans by dragging
// while zoomed.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private float minimumScale = 1f;
    private float mediumScale = 1.75f;
    private float maximumScale = 3f;
    private float scale = 1f;
    private float dx;
    private float dy;
    private OnMatrixChangedListener matrixListener;
    private final GestureDetector detector;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Jumps to the next scale at once, where the library animates the zoom.
                float next = scale < mediumScale ? mediumScale
                        : scale < maximumScale ? maximumScale : minimumScale;
                // keep the content point under the finger in place
                dx = e.getX() - (e.getX() - dx) * next / scale;
                dy = e.getY() - (e.getY() - dy) * next / scale;
                scale = next;
                changed();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                dx -= distanceX;
                dy -= distanceY;
                changed();
                return true;
            }
        });
    }

    public void setMinimumScale(float value) {
        // Any value is accepted here, unlike the library, which throws IllegalArgumentException
        // unless minimum < medium < maximum.
        minimumScale = value;
    }

    public void setMediumScale(float value) {
        mediumScale = value;
    }

    public void setMaximumScale(float value) {
        maximumScale = value;
    }

    public float getScale() {
        return scale;
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        matrixListener = listener;
    }

    private void changed() {
        dx = Math.min(0, Math.max(getWidth() * (1 - scale), dx));
        dy = Math.min(0, Math.max(getHeight() * (1 - scale), dy));
        invalidate();
        if (matrixListener != null) {
            matrixListener.onMatrixChanged(
                    new RectF(dx, dy, dx + getWidth() * scale, dy + getHeight() * scale));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(dx, dy);
        canvas.scale(scale, scale);
        super.onDraw(canvas);
        canvas.restore();
    }
}
