// Stand-in for AChartEngine's org.achartengine.ChartFactory (AChartEngine is not served in any
// registry). Written from the project's callers: the two chart views they ask for.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public final class ChartFactory {

	private ChartFactory() {
	}

	/** A view drawing each series of the dataset as a line, with renderer i for series i. */
	public static GraphicalView getLineChartView(Context context,
			XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		return new GraphicalView(context, dataset, renderer, null);
	}

	/** A view drawing each series of the dataset as bars of the given type. */
	public static GraphicalView getBarChartView(Context context,
			XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
			BarChart.Type type) {
		return new GraphicalView(context, dataset, renderer, type);
	}
}
