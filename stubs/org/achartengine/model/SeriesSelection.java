// Stand-in for AChartEngine's org.achartengine.model.SeriesSelection (AChartEngine is not served in
// any registry). Written from the project's callers.
package org.achartengine.model;

/** The point of a series that was touched last on a chart. */
public class SeriesSelection {

	private final int pointIndex;

	/**
	 * Takes only the point index, unlike AChartEngine, whose constructor also takes the series
	 * index and the x and y values.
	 */
	public SeriesSelection(int pointIndex) {
		this.pointIndex = pointIndex;
	}

	/** Index of the point in its series. */
	public int getPointIndex() {
		return pointIndex;
	}
}
