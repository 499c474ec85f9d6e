// Stand-in for AChartEngine's org.achartengine.chart.PointStyle (AChartEngine is not served in any
// registry). Written from the project's callers.
package org.achartengine.chart;

/** How the points of a series are marked; POINT is a small dot. */
public enum PointStyle {
	/**
	 * AChartEngine also has X, CIRCLE, TRIANGLE, SQUARE and DIAMOND.
	 */
	POINT
}
