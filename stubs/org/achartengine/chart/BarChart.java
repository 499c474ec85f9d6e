// Stand-in for AChartEngine's org.achartengine.chart.BarChart (AChartEngine is not served in any
// registry). Written from the project's callers: only the bar chart type they pass to ChartFactory.
package org.achartengine.chart;

public final class BarChart {

	/**
	 * STACKED draws the bars of every series at the same x, each from the axis up to its value, in
	 * dataset order, so a later series is drawn over an earlier one.
	 */
	public enum Type {
		/**
		 * AChartEngine's Type also has DEFAULT, which draws the series side by side.
		 */
		STACKED
	}

	private BarChart() {
	}
}
