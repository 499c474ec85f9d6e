/*
 * Draws a level meter of four equal segments whose filled amount follows the drawable's level,
 * from 0 to 10000. Segments run left to right with gaps a quarter of the bar's height, and color
 * changes take effect on the next draw.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class LevelBarDrawable extends Drawable {

	private final Paint paint = new Paint();
	private final RectF segmentBounds = new RectF();
	private int fillColor;
	private int emptyColor;

	public LevelBarDrawable(int color, int bgColor) {
		this.fillColor = color;
		this.emptyColor = bgColor;
	}

	public void setFillColor(int color) {
		this.fillColor = color;
	}

	public void setEmptyColor(int color) {
		this.emptyColor = color;
	}

	@Override
	public void draw(Canvas canvas) {
		final int level = getLevel();
		// Level 0 to 10000 maps to progress 0 to 1, and each segment covers a quarter of that
		// range.
		float progress = ((float) level) / 10000f;

		final Rect bounds = getBounds();
		final float spacer = (float) bounds.height() / 4;
		// Three gaps sit between the four segments, and the remaining width is split equally among
		// them.
		final float segmentWidth = (bounds.width() - 3 * spacer) / 4;
		segmentBounds.set(0, 0, segmentWidth, bounds.height());

		paint.setColor(fillColor);
		for (int i = 0; i < 4; i++) {
			
			// The segment that contains progress is split at the proportional point. After its
			// filled part is drawn, the paint switches to the empty color, so later segments draw
			// empty while earlier ones were drawn filled. Example: level 6000 gives progress 0.6,
			// so segments 0 and 1 are full, segment 2 is filled for 4 * (0.6 - 0.5) = 0.4 of its
			// width, and segment 3 is empty.
			if( i/4f <= progress && progress <= (i+1)/4f) {
				float split = segmentBounds.left + (segmentWidth * 4 * (progress - i / 4f));
				canvas.drawRect(segmentBounds.left, segmentBounds.top, split, segmentBounds.bottom, paint);
				
				paint.setColor(emptyColor);
				canvas.drawRect(split, segmentBounds.top, segmentBounds.right, segmentBounds.bottom, paint);
			}
			else
			{
				canvas.drawRect(segmentBounds, paint);
			}
			
			segmentBounds.offset(segmentBounds.width() + spacer, 0);
		}
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	protected boolean onLevelChange(int level) {
		// Every level change triggers a redraw; returning true reports that the appearance
		// changed.
		invalidateSelf();
		return true;
	}
}
