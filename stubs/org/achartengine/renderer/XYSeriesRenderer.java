// Stand-in for AChartEngine's org.achartengine.renderer.XYSeriesRenderer (AChartEngine is not
// served in any registry). Written from the project's callers: how one series is drawn.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {

	private int color = Color.BLUE;
	private float lineWidth = 1;
	/**
	 * The default here is null, so no marks are drawn unless a style is set; AChartEngine's
	 * default is POINT.
	 */
	private PointStyle pointStyle;
	private float pointStrokeWidth = 1;
	private boolean displayBoundingPoints;
	private int annotationsColor = Color.DKGRAY;
	private float annotationsTextSize = 10;
	private float chartValuesTextSize = 10;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	/** Null draws no point marks. */
	public PointStyle getPointStyle() {
		return pointStyle;
	}

	public void setPointStyle(PointStyle pointStyle) {
		this.pointStyle = pointStyle;
	}

	public float getPointStrokeWidth() {
		return pointStrokeWidth;
	}

	public void setPointStrokeWidth(float pointStrokeWidth) {
		this.pointStrokeWidth = pointStrokeWidth;
	}

	/**
	 * True also draws the line to the nearest point outside each end of the visible range, so the
	 * line reaches the plot's edges; false draws the visible points only.
	 */
	public boolean isDisplayBoundingPoints() {
		return displayBoundingPoints;
	}

	public void setDisplayBoundingPoints(boolean displayBoundingPoints) {
		this.displayBoundingPoints = displayBoundingPoints;
	}

	public int getAnnotationsColor() {
		return annotationsColor;
	}

	public void setAnnotationsColor(int annotationsColor) {
		this.annotationsColor = annotationsColor;
	}

	public float getAnnotationsTextSize() {
		return annotationsTextSize;
	}

	public void setAnnotationsTextSize(float annotationsTextSize) {
		this.annotationsTextSize = annotationsTextSize;
	}

	/** Kept for values written beside points, which this chart does not show. */
	public void setChartValuesTextSize(float chartValuesTextSize) {
		// There is only a setter here, unlike AChartEngine, which also has a getter.
		this.chartValuesTextSize = chartValuesTextSize;
	}
}
