/*
 * Draws a run of text as a pill: the text is shrunk to 85% of the line's size and centered inside
 * a rounded rectangle with its own colors. getSize reserves the scaled text width plus padding on
 * both sides, and draw measures the same way, so the box fills exactly that space.
 */
package com.dravinor.witcher;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class RoundedBackgroundSpan extends ReplacementSpan {

    private final float textScale = 0.85f;

    private final int backgroundColor;
    private final int textColor;

    private final float horizontalPadding = 15;
    private final float verticalPadding = 8;
    private final float radius = 30;

    public RoundedBackgroundSpan(int backgroundColor, int textColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    /**
     * Leaves fm untouched, so line height still comes from the surrounding text; for example,
     * scaled text measuring 100 px gives 100 + 2 × 15 = 130.
     */
    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end, Paint.FontMetricsInt fm) {
        // Scale the text
        Paint textPaint = new Paint(paint);
        textPaint.setTextSize(paint.getTextSize() * textScale);

        // Get width of text and include horizontal padding
        return (int) (textPaint.measureText(text, start, end) + horizontalPadding * 2);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text,
                     int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Paint backgroundPaint;

        // Scale the text
        Paint textPaint = new Paint(paint);
        // Working on copies leaves the caller's paint unchanged for the rest of the line.
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(paint.getTextSize() * textScale);

        // Measure text
        float textWidth = textPaint.measureText(text, start, end);
        Paint.FontMetrics textFm = textPaint.getFontMetrics();

        // Build rectangle for background
        float rectWidth = textWidth + (horizontalPadding * 2); // Add padding
        float rectHeight = textFm.descent - textFm.ascent + (verticalPadding * 2); // Add padding

        // height should be align to center vertically
        float centerY = (top + bottom) / 2f;

        // The box is centered on the line's vertical midpoint and may reach past top and bottom
        // when it is taller than the line.
        RectF rect = new RectF(x, centerY - (rectHeight / 2), x + rectWidth,
                centerY + (rectHeight / 2));

        // Draw rectangle
        backgroundPaint = new Paint(paint);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, radius, radius, backgroundPaint);

        // Draw text
        float textX = rect.left + horizontalPadding; // use rect as base and add padding
        // Puts the middle of the glyph box on the rectangle's center; with ascent −30 and descent
        // 8, the baseline sits 11 px below centerY.
        float textY = rect.centerY() - (textFm.ascent + textFm.descent) / 2;

        canvas.drawText(text, start, end, textX, textY, textPaint);
    }

}
