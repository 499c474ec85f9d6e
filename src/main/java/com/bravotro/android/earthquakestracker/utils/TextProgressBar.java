/*
 * Draws one line of text over a ProgressBar, bold italic black at 11sp by default, either 5px from
 * the left or ending near the right edge. setText and setTextColor update the text or paint and
 * invalidate the view so that onDraw repaints; setText and onDraw are synchronized on the view.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TextProgressBar extends ProgressBar {
    private final Paint textPaint;
    private String text = "HP";
    int textOffset = 10;
    boolean alignRight = false;

    public TextProgressBar(Context context) {
        super(context);
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        textPaint.setTextSize(spToPx(context, 11));
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        textPaint.setTextSize(spToPx(context, 11));
    }

    public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        textPaint.setTextSize(spToPx(context, 11));
    }

    /**
     * Scales by the user's font scale as well as density, e.g. 11sp at scaledDensity 2.0 gives
     * 22px.
     */
    public static float spToPx(Context context, float sp) {
        return sp * context.getResources().getDisplayMetrics().scaledDensity;
    }

    synchronized public void setText(String text, boolean alignRight) {
        this.alignRight = alignRight;
        this.text = text;
        // Refreshes the drawable state and schedules a redraw so that the new text shows.
        drawableStateChanged();
        invalidate();
    }
    @Override
    synchronized protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect bounds = new Rect();
        // Measured on every draw, so changes of text or paint are picked up.
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        if (!alignRight) {
            int x = 5;
            // bounds.centerY is negative because text rises above the baseline, so this centres
            // the glyphs vertically: height 40 with bounds top -16 and bottom 0 gives y 28.
            int y = this.getHeight() / 2 - bounds.centerY();
            canvas.drawText(text, x, y, textPaint);
        } else {
            // Twice centerX approximates the text width when bounds start near 0: width 200 and
            // bounds 0 to 60 give x 135, so the text ends 5px from the right edge.
            int x = getWidth() - bounds.centerX() * 2 - 5;
            int y = this.getHeight() / 2 - bounds.centerY();
            canvas.drawText(text, x, y, textPaint);
        }
    }
    public void setTextColor(int color){
        textPaint.setColor(color);
        drawableStateChanged();
        invalidate();
    }
}
