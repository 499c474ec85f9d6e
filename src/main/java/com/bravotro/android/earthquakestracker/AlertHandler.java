/*
 * Shows earthquake statistics as an achartengine chart in a fragment: seismic activity, estimated
 * energy, or counts per magnitude band, grouped by hour, day, month or year and drawn as lines or
 * stacked bars. onViewCreated restores the saved choices, picks a grouping from the time span of
 * GcmIntentService.quakes, wires three spinners and builds an empty chart. startLoading runs
 * GraphLoadTask, which saves all earthquakes to EarthquakeDatabase in the background and then,
 * under GcmIntentService's lock, runs clearChart, initChart and drawChart. Each spinner change
 * runs that same sequence. Zoom and pan call refreshAnnotations, which only re-places labels and
 * annotations. The chart choices and the loading flag are static.
 */
package com.bravotro.android.earthquakestracker;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.bravotro.android.earthquakestracker.utils.AppSettings;
import com.bravotro.android.earthquakestracker.utils.EarthquakeDatabase;
import com.bravotro.android.earthquakestracker.utils.MagnitudeBin;
import com.bravotro.android.earthquakestracker.utils.PeriodStats;
import com.bravotro.android.earthquakestracker.utils.QuakeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * Fragment whose view holds the chart layout, a progress bar and three spinners. onAttach checks
 * that the host activity implements OnFragmentInteractionListener.
 */
public class AlertHandler extends Fragment {

	/**
	 * Set in GraphLoadTask.onPreExecute and cleared by the next initChart after it adds the chart
	 * view. Only the first rebuild after a load picks the grouping from the data's time span;
	 * later rebuilds keep the spinner choice.
	 */
	private static boolean pendingAutoGraphBy;
	/**
	 * While true, startLoading, drawChart, refreshAnnotations and applyFilter return at once. It
	 * is set in onPreExecute and cleared by finishLoad, onCancelled and cancelLoading.
	 */
	private static boolean loading; /* To manage overlapping loads */

	/**
	 * Unit name and divisor chosen by the energy chart in drawChart from the largest period
	 * energy. refreshAnnotations reuses energyScale so its annotated values match the plotted
	 * points.
	 */
	private static String energyUnit = "";
	private static double energyScale = 1.0;
	/**
	 * While its flag is true, each spinner ignores its first onItemSelected call, so the callback
	 * for its initial selection does not trigger an extra rebuild. The flags are static and
	 * nothing here sets them back to true.
	 */
	private static boolean graphBySpinnerPrimed = true;
	private static boolean graphTypeSpinnerPrimed = true;
	/**
	 * Grouping of the x axis: 0 hour, 1 day, 2 month, 3 year. It decides which PeriodStats or
	 * MagnitudeBin field labels each point, and year grouping also tilts labels and enables
	 * clicks.
	 */
	public static int graphBy;
	private static boolean graphFormSpinnerPrimed = true;
	/**
	 * Text size in sp for labels, titles, legend and annotations; initChart converts it with
	 * spToPx when it builds the renderers.
	 */
	public static int textSizeSp = 11;
	/**
	 * Chart kind: 0 activity, 1 energy, 2 counts per magnitude band. The initial 1 stands until
	 * loadGraphPrefs reads the saved value, which defaults to 2.
	 */
	private static int graphType = 1;
	/**
	 * Chart form: 0 line chart, 1 stacked bar chart. It also sets how far each magnitude band is
	 * lifted in the stacking.
	 */
	private static int graphForm;

	private ProgressBar progressBar;
	private Spinner graphBySpinner;
	private LinearLayout graphLayout;
	private EarthquakeDatabase quakeStore;
	private Context context;
	private OnFragmentInteractionListener listener;

	/**
	 * One dataset instance is reused for every chart: drawChart and clearChart empty it rather
	 * than replace it, and initChart hands this same instance to each new chart view.
	 */
	private final XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	/**
	 * Replaced by a fresh renderer in every initChart. drawChart adds one series renderer for each
	 * series it adds to dataset, in the same order, so each renderer draws the series at its
	 * index.
	 */
	private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();

	/**
	 * Series used by the activity chart. The energy chart reuses frequencySeries and
	 * frequencyRenderer for its scaled energy values.
	 */
	private XYSeries energySeries = null;
	private XYSeries frequencySeries = null;
	private XYSeries averageMagSeries = null;
	private XYSeriesRenderer energyRenderer = null;
	private XYSeriesRenderer frequencyRenderer = null;
	private XYSeriesRenderer averageRenderer = null;

	/**
	 * One series per magnitude band for the magnitude chart, titled [2-3) through >=9 by
	 * initChart.
	 */
	private XYSeries bin2to3Series = null;
	private XYSeries bin3to4Series = null;
	private XYSeries bin4to5Series = null;
	private XYSeries bin5to6Series = null;
	private XYSeries bin6to7Series = null;
	private XYSeries bin7to8Series = null;
	private XYSeries bin8to9Series = null;
	private XYSeries bin9PlusSeries = null;
	private XYSeriesRenderer bin2to3Renderer = null;
	private XYSeriesRenderer bin3to4Renderer = null;
	private XYSeriesRenderer bin4to5Renderer = null;
	private XYSeriesRenderer bin5to6Renderer = null;
	private XYSeriesRenderer bin6to7Renderer = null;
	private XYSeriesRenderer bin7to8Renderer = null;
	private XYSeriesRenderer bin8to9Renderer = null;
	private XYSeriesRenderer bin9PlusRenderer = null;

	/**
	 * Largest count of each band across all periods, recomputed by drawChart. A band whose maximum
	 * is 0 is left out of the chart, and refreshAnnotations reads these values to rebuild the same
	 * stacked heights.
	 */
	private int maxBin2to3 = 0;
	private int maxBin3to4 = 0;
	private int maxBin4to5 = 0;
	private int maxBin5to6 = 0;
	private int maxBin6to7 = 0;
	private int maxBin7to8 = 0;
	private int maxBin8to9 = 0;
	private int maxBin9Plus = 0;

	/**
	 * Recreated by initChart, which first removes the previous view from graphLayout; drawChart
	 * and refreshAnnotations repaint it only when it is not null.
	 */
	GraphicalView chartView = null;

	/**
	 * Per-period summaries read by the activity and energy charts and read again by
	 * refreshAnnotations after a zoom or pan.
	 */
	private ArrayList<PeriodStats>
			quakeList = null;
	/**
	 * Per-period band counts for the magnitude chart; the click listener maps a selected point
	 * index back into this list.
	 */
	private ArrayList<MagnitudeBin>
			binnedQuakes = null;
	/**
	 * The task most recently started by startLoading, or null after cancelLoading.
	 */
	private GraphLoadTask loadTask = null;

	/**
	 * Does nothing until onViewCreated has found the progress bar.
	 */
	private void setProgressVisible(boolean visible) {
		if (progressBar == null) {
			return;
		}
		progressBar.setVisibility((visible) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reads the three chart choices. When a key is absent the defaults are magnitude (2), hour (0)
	 * and bar (1); when BaseEqActivity.preferences is null the static values stay as they are.
	 */
	private void loadGraphPrefs() {
		if (BaseEqActivity.preferences != null) {
			graphType = BaseEqActivity.preferences.getInt("GRAPH_TYPE_SELECTED", 2);
			graphBy = BaseEqActivity.preferences.getInt("GRAPH_BY_SELECTED", 0);
			graphForm = BaseEqActivity.preferences.getInt("GRAPH_FORM_SELECTED", 1);
		}
	}

	/**
	 * Writes the three choices in separate commits joined with &&. A failed commit skips the
	 * writes after it, and the method then returns false.
	 */
	private boolean saveGraphPrefs() {
		return BaseEqActivity.preferences.edit().putInt("GRAPH_TYPE_SELECTED", graphType)
				.commit()
				&& BaseEqActivity.preferences.edit().putInt("GRAPH_BY_SELECTED", graphBy)
						.commit()
				&& BaseEqActivity.preferences.edit()
						.putInt("GRAPH_FORM_SELECTED", graphForm).commit();
	}

	/* Removes all annotations from every series */
	private void clearAnnotations() {
		// Annotations are removed from the last index down until none remain, so each removal uses
		// a valid index as the count shrinks.
		if (frequencySeries != null) {
			while (frequencySeries.getAnnotationCount() > 0) {
				frequencySeries.removeAnnotation(frequencySeries
						.getAnnotationCount() - 1);
			}
		}
		if (energySeries != null) {
			while (energySeries.getAnnotationCount() > 0) {
				energySeries.removeAnnotation(energySeries
						.getAnnotationCount() - 1);
			}
		}
		if (averageMagSeries != null) {
			while (averageMagSeries.getAnnotationCount() > 0) {
				averageMagSeries.removeAnnotation(averageMagSeries
						.getAnnotationCount() - 1);
			}
		}
		if (bin2to3Series != null) {
			while (bin2to3Series.getAnnotationCount() > 0) {
				bin2to3Series.removeAnnotation(bin2to3Series
						.getAnnotationCount() - 1);
			}
		}
		if (bin3to4Series != null) {
			while (bin3to4Series.getAnnotationCount() > 0) {
				bin3to4Series.removeAnnotation(bin3to4Series
						.getAnnotationCount() - 1);
			}
		}
		if (bin4to5Series != null) {
			while (bin4to5Series.getAnnotationCount() > 0) {
				bin4to5Series.removeAnnotation(bin4to5Series
						.getAnnotationCount() - 1);
			}
		}
		if (bin5to6Series != null) {
			while (bin5to6Series.getAnnotationCount() > 0) {
				bin5to6Series.removeAnnotation(bin5to6Series
						.getAnnotationCount() - 1);
			}
		}
		if (bin6to7Series != null) {
			while (bin6to7Series.getAnnotationCount() > 0) {
				bin6to7Series.removeAnnotation(bin6to7Series
						.getAnnotationCount() - 1);
			}
		}
		if (bin7to8Series != null) {
			while (bin7to8Series.getAnnotationCount() > 0) {
				bin7to8Series.removeAnnotation(bin7to8Series
						.getAnnotationCount() - 1);
			}
		}
		if (bin8to9Series != null) {
			while (bin8to9Series.getAnnotationCount() > 0) {
				bin8to9Series.removeAnnotation(bin8to9Series
						.getAnnotationCount() - 1);
			}
		}
		if (bin9PlusSeries != null) {
			while (bin9PlusSeries.getAnnotationCount() > 0) {
				bin9PlusSeries.removeAnnotation(bin9PlusSeries
						.getAnnotationCount() - 1);
			}
		}
	}

	// Removes the annotations and then the points of every series.
	private void clearSeries() {
		// Annotations go first, then points. The series objects themselves stay, so the fields
		// still refer to them when drawChart adds them back to the dataset.
		clearAnnotations();
		if (frequencySeries != null) {
			frequencySeries.clear();
		}
		if (energySeries != null) {
			energySeries.clear();
		}
		if (averageMagSeries != null) {
			averageMagSeries.clear();
		}
		if (bin2to3Series != null) {
			bin2to3Series.clear();
		}
		if (bin3to4Series != null) {
			bin3to4Series.clear();
		}
		if (bin4to5Series != null) {
			bin4to5Series.clear();
		}
		if (bin5to6Series != null) {
			bin5to6Series.clear();
		}
		if (bin6to7Series != null) {
			bin6to7Series.clear();
		}
		if (bin7to8Series != null) {
			bin7to8Series.clear();
		}
		if (bin8to9Series != null) {
			bin8to9Series.clear();
		}
		if (bin9PlusSeries != null) {
			bin9PlusSeries.clear();
		}
	}

	/**
	 * Fills dataset and renderer for the current graphType from quakeStore and repaints, reading
	 * the data again on every call. Each case uses the series and renderers without null checks,
	 * so initChart must have created them first.
	 */
	private void drawChart() {
		// Nothing is drawn while this fragment's load or the app-wide sync or load is running;
		// finishLoad draws once the load ends.
		if ((loading) || (AppSettings.syncing) || (AppSettings.loading)) {
			return;
		}

		// Renderers and series are removed together so that each case below can add them back in
		// matching pairs.
		if (this.chartRenderer != null) {
			this.chartRenderer.removeAllRenderers();
		}

		if (this.dataset != null) {
			this.clearSeries();
			int numSeries = this.dataset.getSeriesCount();
			// Removes the head numSeries times. The count is read once before the loop because it
			// shrinks with each removal.
			for (int i = 0; i < numSeries; i++) {
				this.dataset.removeSeries(0);
			}
		}

		// Title suffix naming the minimum magnitude when it is above 2.0, for example " +M4.5 "
		// for a server minimum of 4.5. Historical mode uses its own minimum instead.
		String labelFilter = "";
		if (AppSettings.historicalMode) {
			if (AppSettings.historicalMinMagnitude > 2.0) {
				labelFilter += labelFilter + " +M" + AppSettings.historicalMinMagnitude + " ";
			}
		} else {
			if (AppSettings.serverMinMagnitude > 2.0) {
				labelFilter += labelFilter + " +M" + AppSettings.serverMinMagnitude + " ";
			}
		}

		// Year labels are tilted 45 degrees.
		if (graphBy == 3 && this.chartRenderer != null) {
			this.chartRenderer.setXLabelsAngle(45.0f);
		}

		// Each case sets the titles, reads its data from quakeStore again, adds its series with
		// their renderers and fills the points. It then places labels and annotations on an evenly
		// spaced subset of periods and sets the pan limits.
		switch (graphType) {
		case 0: // activity
			this.chartRenderer.setChartTitle(this.context
					.getString(R.string.seismic_activity));
			this.energyRenderer.setColor(Color.GRAY);
			if (this.quakeList == null) {
				this.quakeList = new ArrayList<PeriodStats>();
			} else {
				this.quakeList.clear();
			}
			if (this.quakeStore == null) {
				this.quakeStore = new EarthquakeDatabase(this.getActivity());
			}
			this.quakeList = this.quakeStore.getEarthquakeSummaries();
			// When the store returns no summaries, only the plain title set above is drawn.
			if (this.quakeList.size() > 0) {
				// The title and the x axis title follow the grouping. The title also shows
				// BaseEqActivity.lastMessage and the magnitude suffix.
				if (graphBy == 0) {
					this.chartRenderer
							.setChartTitle(this.context
									.getString(R.string.seismic_by_hour)
									+ ": " + BaseEqActivity.lastMessage + labelFilter);
					this.chartRenderer.setXTitle("\n"
							+ this.context.getString(R.string.hours));
				} else if (graphBy == 1) {
					this.chartRenderer
							.setChartTitle(this.context
									.getString(R.string.seismic_by_day)
									+ ": " + BaseEqActivity.lastMessage + labelFilter);
					this.chartRenderer.setXTitle("\n"
							+ this.context.getString(R.string.days));
				} else if (graphBy == 2) {
					this.chartRenderer
							.setChartTitle(this.context
									.getString(R.string.seismic_by_month)
									+ ": " + BaseEqActivity.lastMessage + labelFilter);
					this.chartRenderer.setXTitle("\n"
							+ this.context.getString(R.string.months));
				} else if (graphBy == 3) {
					this.chartRenderer
							.setChartTitle(this.context
									.getString(R.string.seismic_by_year)
									+ ": " + BaseEqActivity.lastMessage + labelFilter);
					this.chartRenderer.setXTitle("\n"
							+ this.context.getString(R.string.years));
				}
				// Series and renderers are added in pairs: energy (cumulative magnitude), then
				// average magnitude, then frequency.
				this.dataset.addSeries(energySeries);
				this.chartRenderer.addSeriesRenderer(energyRenderer);
				energyRenderer.setDisplayBoundingPoints(true);
				energyRenderer.setPointStyle(PointStyle.POINT);
				energyRenderer.setPointStrokeWidth(1);
				energySeries.setTitle(this.context
						.getString(R.string.mag_cumulative));

				this.dataset.addSeries(averageMagSeries);
				this.chartRenderer.addSeriesRenderer(averageRenderer);
				averageRenderer.setDisplayBoundingPoints(true);
				averageRenderer.setPointStyle(PointStyle.POINT);
				averageRenderer.setPointStrokeWidth(1);
				averageMagSeries.setTitle(this.context
						.getString(R.string.average_magnitude));
				frequencyRenderer.setAnnotationsColor(Color.RED);
				averageRenderer.setAnnotationsColor(Color.BLACK);

				this.dataset.addSeries(frequencySeries);
				this.chartRenderer.addSeriesRenderer(frequencyRenderer);
				frequencyRenderer.setDisplayBoundingPoints(true);
				frequencyRenderer.setPointStyle(PointStyle.POINT);
				frequencyRenderer.setPointStrokeWidth(1);
				frequencySeries.setTitle(this.context
						.getString(R.string.frequency));

				this.chartRenderer.setYAxisMin(0);
				// Number of labels that fit across the layout: its measured width less 10 px,
				// divided by the width of the sample text. A 1010 px layout with a 25 px sample
				// gives 40 slots. An unmeasured layout gives (0 - 10) / 25, which truncates to 0.
				// The method then returns with the series added but empty; any exception, such as
				// from a missing layout, also ends the draw.
				int barOutOf6 = 1;
				try {
					Paint paintText = new Paint();
					barOutOf6 = (int) ((this.graphLayout.getMeasuredWidth() - 10) / paintText
							.measureText("2.55"));
					if (barOutOf6 == 0) {
						return;
					}
				} catch (Exception e) {
					return;
				}

				// Periods per label. With 200 periods and 40 slots graphRatio is 5, so points 0,
				// 5, 10 and so on get labels. With fewer periods than slots it is 0, and every
				// point gets a label.
				int graphRatio = quakeList.size() / barOutOf6;
				int count = 0;
				int counter = 0;
				for (PeriodStats quakeSet : quakeList) {
					// Hour is the default; graphBy selects day, month or year instead.
					int period = quakeSet.hour;
					if (graphBy == 1) {
						period = quakeSet.day;
					} else if (graphBy == 2) {
						period = quakeSet.month;
					} else if (graphBy == 3) {
						period = quakeSet.year;
					}
					// X is the running position, not the period value, so points are evenly spaced
					// and the period shows only through the text labels.
					frequencySeries.add(counter, quakeSet.count);
					energySeries.add(counter, quakeSet.magnitudeSum);
					double average = 0.0;
					if (quakeSet.count != 0) {
						average = quakeSet.magnitudeSum / quakeSet.count;
						average = QuakeUtils.round(average, 1);
					}
					// Averages are multiplied by 4 so they show on the same y axis as the counts.
					// The annotation gives the unscaled value at the scaled height: an average of
					// 4.5 is plotted at 18 but labelled 4.5.
					averageMagSeries.add(counter, average * 4);
					// count runs from 1 up to graphRatio between labels. The first point gets a
					// label. Each time count reaches graphRatio the point gets a label, and count
					// is reset to 0 and then incremented back to 1.
					if (count == 0) {
						this.chartRenderer.addXTextLabel(counter, ""
								+ period);
						// Empty periods get an axis label but no value annotations.
						if (quakeSet.count != 0) {
							frequencySeries.addAnnotation(
									String.valueOf(quakeSet.count), counter,
									quakeSet.count);
							averageMagSeries.addAnnotation(
									String.valueOf(average), counter,
									average * 4);
						}
					}
					// If we're grouping the graph, make sure the count bars are
					// added to the x axis at each group placement
					else if ((count == graphRatio) || (graphRatio == 0)) {
						this.chartRenderer.addXTextLabel(counter, ""
								+ period);
						if (quakeSet.count != 0) {
							frequencySeries.addAnnotation(
									String.valueOf(quakeSet.count), counter,
									quakeSet.count);
							averageMagSeries.addAnnotation(
									String.valueOf(average), counter,
									average * 4);
						}
						count = 0;
					}
					count++;
					counter++;
				}

				// Panning is limited to the bounds of the cumulative-magnitude series.
				this.chartRenderer.setPanLimits(new double[] {
						energySeries.getMinX(), energySeries.getMaxX(),
						energySeries.getMinY(), energySeries.getMaxY() });
				// Returns before the first initChart has created a view, leaving the filled series
				// in place.
				if (chartView == null) {
					return;
				}
				this.chartView.repaint();
			}
			break;
		case 1: // energy
			this.chartRenderer.setChartTitle(this.context
					.getString(R.string.estimated_energy));
			if (quakeList == null) {
				quakeList = new ArrayList<PeriodStats>();
			} else {
				quakeList.clear();
			}

			if (quakeStore == null) {
				quakeStore = new EarthquakeDatabase(this.getActivity());
			}
			quakeList = quakeStore.getEarthquakeSummaries();
			// In this chart the frequency series and renderer carry the energy values, drawn in
			// blue.
			frequencyRenderer.setColor(Color.BLUE);

			if (quakeList.size() > 0) {
				double maxEnergy = 0.0;
				for (PeriodStats quakeSet : quakeList) {
					if (maxEnergy < quakeSet.energy) {
						maxEnergy = quakeSet.energy;
					}
				}

				// Chooses the unit from the largest period energy: order is the whole number of
				// factors of 1000 it contains. For 2.5e9, log base 1000 is about 3.13, so order is
				// 3, energyScale 1e9 and the prefix 'G', giving Gigajoule. Below 1000 the values
				// stay in Joules with scale 1. A maxEnergy of 0 has a log of negative infinity,
				// whose int cast is negative, so the prefix stays empty.
				String units = "kMGTPEZY";
				int UNIT_PREFIX = 1000;
				int order = (int) (Math.log(maxEnergy) / Math.log(UNIT_PREFIX));

				if (maxEnergy >= UNIT_PREFIX) {
					energyScale = Math.pow(UNIT_PREFIX, order);
				} else {
					energyScale = 1.0;
					energyUnit = "Joules";
				}
				// order - 1 indexes the prefix string, so order 1 maps to 'k' and order 3 to 'G'.
				String prefix = order > 0 ? units.charAt(order - 1) + "" : "";
				switch (prefix) {
				case "k":
					energyUnit = "Kilojoules";
					break;
				case "M":
					energyUnit = "Megajoule";
					break;
				case "G":
					energyUnit = "Gigajoule";
					break;
				case "T":
					energyUnit = "Terajoule";
					break;
				case "P":
					energyUnit = "Petajoule";
					break;
				case "E":
					energyUnit = "Exajoule";
					break;
				case "Z":
					energyUnit = "Zettajoule";
					break;
				case "Y":
					energyUnit = "Yottajoule";
					break;
				}

				this.chartRenderer.setYTitle(energyUnit);

				if (graphBy == 0) {
					this.chartRenderer.setChartTitle(this.context
							.getString(R.string.est_energy_by_hour)
							+ ": " + BaseEqActivity.lastMessage + labelFilter);
					this.chartRenderer.setXTitle("\n"
							+ this.context.getString(R.string.hours));
				} else if (graphBy == 1) {
					this.chartRenderer.setChartTitle(this.context
							.getString(R.string.est_energy_by_day)
							+ ": " + BaseEqActivity.lastMessage + labelFilter);
					this.chartRenderer.setXTitle("\n"
							+ this.context.getString(R.string.days));
				} else if (graphBy == 2) {
					this.chartRenderer.setChartTitle(this.context
							.getString(R.string.est_energy_by_month)
							+ ": " + BaseEqActivity.lastMessage + labelFilter);
					this.chartRenderer.setXTitle("\n"
							+ this.context.getString(R.string.months));
				} else if (graphBy == 3) {
					this.chartRenderer.setChartTitle(this.context
							.getString(R.string.est_energy_by_year)
							+ ": " + BaseEqActivity.lastMessage + labelFilter);
					this.chartRenderer.setXTitle("\n"
							+ this.context.getString(R.string.years));
				}

				this.dataset.addSeries(frequencySeries);
				this.chartRenderer.addSeriesRenderer(frequencyRenderer);
				this.chartRenderer.setYAxisMin(0);
				frequencyRenderer.setDisplayBoundingPoints(true);
				frequencyRenderer.setPointStyle(PointStyle.POINT);
				frequencyRenderer.setPointStrokeWidth(1);
				frequencyRenderer.setAnnotationsColor(Color.BLACK);
				// Same label spacing as the activity chart, but measured with the wider sample
				// "1200".
				int barOutOf6 = 0;
				try {
					Paint paintText = new Paint();
					barOutOf6 = (int) ((graphLayout.getMeasuredWidth() - 10) / paintText
							.measureText("1200"));
					if (barOutOf6 == 0) {
						return;
					}
				} catch (Exception e) {
					return;
				}
				int graphRatio = quakeList.size() / barOutOf6;

				frequencySeries.setTitle(this.context
						.getString(R.string.energy)
						+ "( "
						+ energyUnit
						+ ")");
				int count = 0;
				int counter = 0;
				for (PeriodStats quakeSet : quakeList) {
					// Energy is divided by the chosen scale and rounded to one decimal; with a
					// scale of 1e9, a period of 2.5e9 is plotted as 2.5.
					double energy = quakeSet.energy;
					energy = energy / energyScale;
					energy = QuakeUtils.round(energy, 1);
					frequencySeries.add(counter, energy);
					int period = quakeSet.hour;
					if (graphBy == 1) {
						period = quakeSet.day;
					} else if (graphBy == 2) {
						period = quakeSet.month;
					} else if (graphBy == 3) {
						period = quakeSet.year;
					}
					if (count == 0) {
						frequencySeries.addAnnotation(
								Double.toString(energy), counter, energy);
						this.chartRenderer.addXTextLabel(counter, ""
								+ period);
					}

					// If we're grouping the graph, make sure the count bars
					// are
					// added to the x axis at each group placement
					else if ((count == graphRatio) || (graphRatio == 0)) {
						this.chartRenderer.addXTextLabel(counter, ""
								+ period);
						frequencySeries.addAnnotation(
								Double.toString(energy), counter, energy);

						count = 0;
					}
					count++;
					counter++;

				}
				// The y pan range starts at 0 rather than at the series minimum.
				this.chartRenderer.setPanLimits(new double[] {
						frequencySeries.getMinX(), frequencySeries.getMaxX(),
						0, frequencySeries.getMaxY() });
				if (chartView == null) {
					return;
				}
				this.chartView.repaint();
			}
			break;
		case 2: // frequency by magnitude
			// Counts per magnitude band: one series per band that has any nonzero count, stacked
			// above one another at each period.
			this.chartRenderer.setYTitle(this.context
					.getString(R.string.Count));

			if (this.binnedQuakes == null) {
				this.binnedQuakes = new ArrayList<MagnitudeBin>();
			} else {
				this.binnedQuakes.clear();
			}

			if (this.quakeStore == null) {
				this.quakeStore = new EarthquakeDatabase(this.getActivity());
			}
			this.binnedQuakes = this.quakeStore.getMagnitudeCounts();
			this.chartRenderer.setChartTitle(this.context
					.getString(R.string.mag_freq));
			if (this.binnedQuakes.size() > 0) {
				if (graphBy == 0) {
					this.chartRenderer.setChartTitle(this.context
							.getString(R.string.mag_freq_by_hour)
							+ ": " + BaseEqActivity.lastMessage + labelFilter);
					this.chartRenderer.setXTitle("\n"
							+ this.context.getString(R.string.hours));
				} else if (graphBy == 1) {
					this.chartRenderer.setChartTitle(this.context
							.getString(R.string.mag_freq_by_day)
							+ ": " + BaseEqActivity.lastMessage + labelFilter);
					this.chartRenderer.setXTitle("\n"
							+ this.context.getString(R.string.days));
				} else if (graphBy == 2) {
					this.chartRenderer.setChartTitle(this.context
							.getString(R.string.mag_freq_by_month)
							+ ": " + BaseEqActivity.lastMessage + labelFilter);
					this.chartRenderer.setXTitle("\n"
							+ this.context.getString(R.string.months));
				} else if (graphBy == 3) {
					this.chartRenderer.setChartTitle(this.context
							.getString(R.string.mag_freq_by_year)
							+ ": " + BaseEqActivity.lastMessage + labelFilter);
					this.chartRenderer.setXTitle("\n"
							+ this.context.getString(R.string.years));
				}

				// The maxima are reset before the scan so that a band that is now empty is hidden.
				maxBin2to3 = 0;
				maxBin3to4 = 0;
				maxBin4to5 = 0;
				maxBin5to6 = 0;
				maxBin6to7 = 0;
				maxBin7to8 = 0;
				maxBin8to9 = 0;
				maxBin9Plus = 0;

				// Scans every period for each band's maximum count.
				for (MagnitudeBin bin : binnedQuakes) {
					if (maxBin2to3 < bin.count2to3) {
						maxBin2to3 = bin.count2to3;
					}
					if (maxBin3to4 < bin.count3to4) {
						maxBin3to4 = bin.count3to4;
					}
					if (maxBin4to5 < bin.count4to5) {
						maxBin4to5 = bin.count4to5;
					}
					if (maxBin5to6 < bin.count5to6) {
						maxBin5to6 = bin.count5to6;
					}
					if (maxBin6to7 < bin.count6to7) {
						maxBin6to7 = bin.count6to7;
					}
					if (maxBin7to8 < bin.count7to8) {
						maxBin7to8 = bin.count7to8;
					}
					if (maxBin8to9 < bin.count8to9) {
						maxBin8to9 = bin.count8to9;
					}
					if (maxBin9Plus < bin.count9Plus) {
						maxBin9Plus = bin.count9Plus;
					}
				}
				// panEnd sums the maximum of each shown band, plus 1 each in line form, and
				// becomes the top of the y pan range. Band maxima of 10 and 5 give 15 for bars and
				// 17 for lines, which covers the tallest possible stack.
				int panEnd = 0;
				// Bands are added from 9+ down to [2-3). In the dataset the highest band, whose
				// bar values hold the full stack, therefore comes first.
				if (maxBin9Plus != 0) {
					int currentBinMax = (graphForm == 0) ? maxBin9Plus + 1
							: maxBin9Plus;
					panEnd += currentBinMax;
					this.bin9PlusRenderer.setDisplayBoundingPoints(true);
					this.bin9PlusRenderer.setPointStyle(PointStyle.POINT);
					this.bin9PlusRenderer.setAnnotationsColor(Color.BLACK);
					this.dataset.addSeries(this.bin9PlusSeries);
					this.chartRenderer.addSeriesRenderer(this.bin9PlusRenderer);
				}
				if (maxBin8to9 != 0) {
					int currentBinMax = (graphForm == 0) ? maxBin8to9 + 1
							: maxBin8to9;
					panEnd += currentBinMax;
					this.bin8to9Renderer.setDisplayBoundingPoints(true);
					this.bin8to9Renderer.setPointStyle(PointStyle.POINT);
					this.bin8to9Renderer.setAnnotationsColor(Color.BLACK);
					this.dataset.addSeries(this.bin8to9Series);
					this.chartRenderer.addSeriesRenderer(this.bin8to9Renderer);
				}
				if (maxBin7to8 != 0) {
					int currentBinMax = (graphForm == 0) ? maxBin7to8 + 1
							: maxBin7to8;
					panEnd += currentBinMax;
					this.bin7to8Renderer.setDisplayBoundingPoints(true);
					this.bin7to8Renderer.setPointStyle(PointStyle.POINT);
					this.bin7to8Renderer.setAnnotationsColor(Color.BLACK);
					this.dataset.addSeries(this.bin7to8Series);
					this.chartRenderer.addSeriesRenderer(this.bin7to8Renderer);
				}
				if (maxBin6to7 != 0) {
					int currentBinMax = (graphForm == 0) ? maxBin6to7 + 1
							: maxBin6to7;
					panEnd += currentBinMax;
					this.bin6to7Renderer.setDisplayBoundingPoints(true);
					this.bin6to7Renderer.setPointStyle(PointStyle.POINT);
					this.bin6to7Renderer.setAnnotationsColor(Color.BLACK);
					this.dataset.addSeries(this.bin6to7Series);
					this.chartRenderer.addSeriesRenderer(this.bin6to7Renderer);
				}
				if (maxBin5to6 != 0) {
					int currentBinMax = (graphForm == 0) ? maxBin5to6 + 1
							: maxBin5to6;
					panEnd += currentBinMax;
					this.bin5to6Renderer.setDisplayBoundingPoints(true);
					this.bin5to6Renderer.setPointStyle(PointStyle.POINT);
					this.bin5to6Renderer.setAnnotationsColor(Color.BLACK);
					this.dataset.addSeries(this.bin5to6Series);
					this.chartRenderer.addSeriesRenderer(this.bin5to6Renderer);
				}
				if (maxBin4to5 != 0) {
					int currentBinMax = (graphForm == 0) ? maxBin4to5 + 1
							: maxBin4to5;
					panEnd += currentBinMax;
					this.bin4to5Renderer.setDisplayBoundingPoints(true);
					this.bin4to5Renderer.setPointStyle(PointStyle.POINT);
					this.bin4to5Renderer.setAnnotationsColor(Color.BLACK);
					this.dataset.addSeries(this.bin4to5Series);
					this.chartRenderer.addSeriesRenderer(this.bin4to5Renderer);
				}
				if (maxBin3to4 != 0) {
					int currentBinMax = (graphForm == 0) ? maxBin3to4 + 1
							: maxBin3to4;
					panEnd += currentBinMax;
					this.bin3to4Renderer.setDisplayBoundingPoints(true);
					this.bin3to4Renderer.setPointStyle(PointStyle.POINT);
					this.bin3to4Renderer.setAnnotationsColor(Color.BLACK);
					this.dataset.addSeries(this.bin3to4Series);
					this.chartRenderer.addSeriesRenderer(this.bin3to4Renderer);
				}
				if (maxBin2to3 != 0) {
					int currentBinMax = (graphForm == 0) ? maxBin2to3 + 1
							: maxBin2to3;
					panEnd += currentBinMax;
					this.bin2to3Renderer.setDisplayBoundingPoints(true);
					this.bin2to3Renderer.setPointStyle(PointStyle.POINT);
					this.bin2to3Renderer.setAnnotationsColor(Color.BLACK);
					this.dataset.addSeries(this.bin2to3Series);
					this.chartRenderer.addSeriesRenderer(this.bin2to3Renderer);
				}

				this.chartRenderer.setYAxisMin(0);

				int barOutOf6 = 1;
				try {
					Paint paintText = new Paint();
					barOutOf6 = (int) ((this.graphLayout.getMeasuredWidth() - 10) / paintText
							.measureText("2.55"));
					if (barOutOf6 == 0) {
						return;
					}
				} catch (Exception e) {
					return;
				}
				int graphRatio = binnedQuakes.size() / barOutOf6;
				int counter = 0;
				int count = 0;
				for (MagnitudeBin bin : binnedQuakes) {
					// barTotal is the offset for the next band at this period. In bar form it is
					// the sum of the counts below, so the values are running totals: counts 4, 2
					// and 1 are plotted at 4, 6 and 7. In line form each band is lifted by the
					// maxima plus 1 of the bands below, which keeps each line in its own strip;
					// with a [2-3) maximum of 10, a [3-4) count of 2 is plotted at 13.
					int barTotal = 0;
					if (maxBin2to3 != 0) {
						this.bin2to3Series
								.add(counter, (bin.count2to3 + barTotal));
						barTotal += (graphForm == 0) ? maxBin2to3 + 1 : bin.count2to3;
					}
					if (maxBin3to4 != 0) {
						this.bin3to4Series
								.add(counter, (bin.count3to4 + barTotal));
						barTotal += (graphForm == 0) ? maxBin3to4 + 1 : bin.count3to4;
					}
					if (maxBin4to5 != 0) {
						this.bin4to5Series
								.add(counter, (bin.count4to5 + barTotal));
						barTotal += (graphForm == 0) ? maxBin4to5 + 1 : bin.count4to5;
					}
					if (maxBin5to6 != 0) {
						this.bin5to6Series
								.add(counter, (bin.count5to6 + barTotal));
						barTotal += (graphForm == 0) ? maxBin5to6 + 1 : bin.count5to6;
					}
					if (maxBin6to7 != 0) {
						this.bin6to7Series
								.add(counter, bin.count6to7 + barTotal);
						barTotal += (graphForm == 0) ? maxBin6to7 + 1 : bin.count6to7;
					}
					if (maxBin7to8 != 0) {
						this.bin7to8Series
								.add(counter, bin.count7to8 + barTotal);
						barTotal += (graphForm == 0) ? maxBin7to8 + 1 : bin.count7to8;
					}
					if (maxBin8to9 != 0) {
						this.bin8to9Series
								.add(counter, bin.count8to9 + barTotal);
						barTotal += (graphForm == 0) ? maxBin8to9 + 1 : bin.count8to9;
					}
					// The top band adds nothing to barTotal because no band lies above it.
					if (maxBin9Plus != 0) {
						this.bin9PlusSeries
								.add(counter, bin.count9Plus + barTotal);
					}
					int period = bin.hour;
					if (graphBy == 1) {
						period = bin.day;
					} else if (graphBy == 2) {
						period = bin.month;
					} else if (graphBy == 3) {
						period = bin.year;
					}
					// Labelled periods get annotations at the same stacked heights as their
					// points. barTotal is rebuilt from 0 because the pass above already advanced
					// it.
					if (count == 0) {
						this.chartRenderer.addXTextLabel(counter, ""
								+ period);
						barTotal = 0;

						if (maxBin2to3 != 0) {
							// A zero count gets no annotation but still advances barTotal, so the
							// bands above stay at their plotted heights.
							if (bin.count2to3 != 0) {
								this.bin2to3Series.addAnnotation(
										String.valueOf(bin.count2to3), counter,
										(bin.count2to3 + barTotal));
							}
							barTotal += (graphForm == 0) ? maxBin2to3 + 1
									: bin.count2to3;
						}
						if (maxBin3to4 != 0) {
							if (bin.count3to4 != 0) {
								this.bin3to4Series.addAnnotation(
										String.valueOf(bin.count3to4), counter,
										(bin.count3to4 + barTotal));
							}
							barTotal += (graphForm == 0) ? maxBin3to4 + 1
									: bin.count3to4;
						}
						if (maxBin4to5 != 0) {
							if (bin.count4to5 != 0) {
								this.bin4to5Series.addAnnotation(
										String.valueOf(bin.count4to5), counter,
										(bin.count4to5 + barTotal));
							}
							barTotal += (graphForm == 0) ? maxBin4to5 + 1
									: bin.count4to5;
						}
						if (maxBin5to6 != 0) {
							if (bin.count5to6 != 0) {
								this.bin5to6Series.addAnnotation(
										String.valueOf(bin.count5to6), counter,
										(bin.count5to6 + barTotal));
							}
							barTotal += (graphForm == 0) ? maxBin5to6 + 1
									: bin.count5to6;
						}
						if (maxBin6to7 != 0) {
							if (bin.count6to7 != 0) {
								this.bin6to7Series.addAnnotation(
										String.valueOf(bin.count6to7), counter,
										(bin.count6to7 + barTotal));
							}
							barTotal += (graphForm == 0) ? maxBin6to7 + 1
									: bin.count6to7;
						}
						if (maxBin7to8 != 0) {
							if (bin.count7to8 != 0) {
								this.bin7to8Series.addAnnotation(
										String.valueOf(bin.count7to8), counter,
										(bin.count7to8 + barTotal));
							}
							barTotal += (graphForm == 0) ? maxBin7to8 + 1
									: bin.count7to8;
						}
						if (maxBin8to9 != 0) {
							if (bin.count8to9 != 0) {
								this.bin8to9Series.addAnnotation(
										String.valueOf(bin.count8to9), counter,
										(bin.count8to9 + barTotal));
							}
							barTotal += (graphForm == 0) ? maxBin8to9 + 1
									: bin.count8to9;
						}
						if (maxBin9Plus != 0) {
							if (bin.count9Plus != 0) {
								this.bin9PlusSeries.addAnnotation(
										String.valueOf(bin.count9Plus), counter,
										(bin.count9Plus + barTotal));
							}
						}
					} else if ((count == graphRatio) || (graphRatio == 0)) {
						// Same annotation pass as for the first point, applied to every
						// graphRatio-th period.
						this.chartRenderer.addXTextLabel(counter, ""
								+ period);
						barTotal = 0;

						if (maxBin2to3 != 0) {
							if (bin.count2to3 != 0) {
								this.bin2to3Series.addAnnotation(
										String.valueOf(bin.count2to3), counter,
										(bin.count2to3 + barTotal));
							}
							barTotal += (graphForm == 0) ? maxBin2to3 + 1
									: bin.count2to3;
						}
						if (maxBin3to4 != 0) {
							if (bin.count3to4 != 0) {
								this.bin3to4Series.addAnnotation(
										String.valueOf(bin.count3to4), counter,
										(bin.count3to4 + barTotal));
							}
							barTotal += (graphForm == 0) ? maxBin3to4 + 1
									: bin.count3to4;
						}
						if (maxBin4to5 != 0) {
							if (bin.count4to5 != 0) {
								this.bin4to5Series.addAnnotation(
										String.valueOf(bin.count4to5), counter,
										(bin.count4to5 + barTotal));
							}
							barTotal += (graphForm == 0) ? maxBin4to5 + 1
									: bin.count4to5;
						}
						if (maxBin5to6 != 0) {
							if (bin.count5to6 != 0) {
								this.bin5to6Series.addAnnotation(
										String.valueOf(bin.count5to6), counter,
										(bin.count5to6 + barTotal));
							}
							barTotal += (graphForm == 0) ? maxBin5to6 + 1
									: bin.count5to6;
						}
						if (maxBin6to7 != 0) {
							if (bin.count6to7 != 0) {
								this.bin6to7Series.addAnnotation(
										String.valueOf(bin.count6to7), counter,
										(bin.count6to7 + barTotal));
							}
							barTotal += (graphForm == 0) ? maxBin6to7 + 1
									: bin.count6to7;
						}
						if (maxBin7to8 != 0) {
							if (bin.count7to8 != 0) {
								this.bin7to8Series.addAnnotation(
										String.valueOf(bin.count7to8), counter,
										(bin.count7to8 + barTotal));
							}
							barTotal += (graphForm == 0) ? maxBin7to8 + 1
									: bin.count7to8;
						}
						if (maxBin8to9 != 0) {
							if (bin.count8to9 != 0) {
								this.bin8to9Series.addAnnotation(
										String.valueOf(bin.count8to9), counter,
										(bin.count8to9 + barTotal));
							}
							barTotal += (graphForm == 0) ? maxBin8to9 + 1
									: bin.count8to9;
						}
						if (maxBin9Plus != 0) {
							if (bin.count9Plus != 0) {
								this.bin9PlusSeries.addAnnotation(
										String.valueOf(bin.count9Plus), counter,
										(bin.count9Plus + barTotal));
							}
						}
						count = 0;
					}
					count++;
					counter++;

				}

				// Panning spans bin indexes 0 to size - 1 on x and 0 to panEnd on y.
				this.chartRenderer.setPanLimits(new double[] { 0,
						binnedQuakes.size() - 1, 0, panEnd });
				if (chartView == null) {
					return;
				}
				this.chartView.repaint();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a new renderer, empty series, and series renderers whose text is sized from
	 * textSizeSp. It then replaces the chart view in graphLayout with a line or stacked bar view
	 * over dataset. It adds no series to the dataset; drawChart does that.
	 */
	private void initChart() {
		if (this.chartRenderer != null) {
			this.chartRenderer.removeAllRenderers();
		}

		this.chartRenderer = new XYMultipleSeriesRenderer();
		chartRenderer.setLabelsTextSize(spToPx(textSizeSp));
		chartRenderer.setAxisTitleTextSize(spToPx(textSizeSp));
		chartRenderer.setChartTitleTextSize(spToPx(textSizeSp));
		chartRenderer.setLegendTextSize(spToPx(textSizeSp));
		this.energySeries = new XYSeries(this.context
				.getString(R.string.estimated_energy));
		this.frequencySeries = new XYSeries(this.context
				.getString(R.string.frequency));
		this.averageMagSeries = new XYSeries(this.context
				.getString(R.string.average_magnitude));

		this.bin2to3Series = new XYSeries("[2-3)");
		this.bin3to4Series = new XYSeries("[3-4)");
		this.bin4to5Series = new XYSeries("[4-5)");
		this.bin5to6Series = new XYSeries("[5-6)");
		this.bin6to7Series = new XYSeries("[6-7)");
		this.bin7to8Series = new XYSeries("[7-8)");
		this.bin8to9Series = new XYSeries("[8-9)");
		this.bin9PlusSeries = new XYSeries(">=9");

		energyRenderer = new XYSeriesRenderer();
		// Half an sp for most lines and twice that for the average magnitude line; at a scaled
		// density of 2, 0.5 sp becomes 1 px.
		float lineWidth = spToPx(0.5f);
		energyRenderer.setLineWidth(lineWidth);
		energyRenderer.setColor(Color.GRAY);
		applyTextSize(energyRenderer, textSizeSp);

		frequencyRenderer = new XYSeriesRenderer();
		frequencyRenderer.setLineWidth(lineWidth);
		frequencyRenderer.setColor(Color.RED);
		applyTextSize(frequencyRenderer, textSizeSp);

		averageRenderer = new XYSeriesRenderer();
		averageRenderer.setLineWidth(2 * lineWidth);
		averageRenderer.setColor(Color.BLACK);
		applyTextSize(averageRenderer, textSizeSp);

		bin2to3Renderer = new XYSeriesRenderer();
		bin2to3Renderer.setLineWidth(lineWidth);
		bin2to3Renderer.setColor(Color.DKGRAY);
		applyTextSize(bin2to3Renderer, textSizeSp);

		bin3to4Renderer = new XYSeriesRenderer();
		bin3to4Renderer.setLineWidth(lineWidth);
		bin3to4Renderer.setColor(Color.GREEN);
		applyTextSize(bin3to4Renderer, textSizeSp);

		bin4to5Renderer = new XYSeriesRenderer();
		bin4to5Renderer.setLineWidth(lineWidth);
		bin4to5Renderer.setColor(Color.CYAN);
		applyTextSize(bin4to5Renderer, textSizeSp);

		bin5to6Renderer = new XYSeriesRenderer();
		bin5to6Renderer.setLineWidth(lineWidth);
		bin5to6Renderer.setColor(Color.BLUE);
		applyTextSize(bin5to6Renderer, textSizeSp);

		bin6to7Renderer = new XYSeriesRenderer();
		bin6to7Renderer.setLineWidth(lineWidth);
		bin6to7Renderer.setColor(Color.YELLOW);
		applyTextSize(bin6to7Renderer, textSizeSp);

		bin7to8Renderer = new XYSeriesRenderer();
		bin7to8Renderer.setLineWidth(lineWidth);
		bin7to8Renderer.setColor(Color.RED);
		applyTextSize(bin7to8Renderer, textSizeSp);

		bin8to9Renderer = new XYSeriesRenderer();
		bin8to9Renderer.setLineWidth(lineWidth);
		bin8to9Renderer.setColor(Color.MAGENTA);
		applyTextSize(bin8to9Renderer, textSizeSp);

		bin9PlusRenderer = new XYSeriesRenderer();
		bin9PlusRenderer.setLineWidth(lineWidth);
		bin9PlusRenderer.setColor(Color.WHITE);
		applyTextSize(bin9PlusRenderer, textSizeSp);

		// Fully transparent margins (alpha 0).
		this.chartRenderer.setMarginsColor(Color.argb(0, 255, 0, 0));
		// The energy chart zooms on both axes, while activity and magnitude zoom only on x; all
		// three pan only on x.
		if (graphType == 1) {
			this.chartRenderer.setZoomEnabled(true, true);
			this.chartRenderer.setPanEnabled(true, false);
			this.chartRenderer.setZoomButtonsVisible(true);
		} else if ((graphType == 0) || (graphType == 2)) {
			this.chartRenderer.setZoomEnabled(true, false);
			this.chartRenderer.setPanEnabled(true, false);
			this.chartRenderer.setZoomButtonsVisible(true);
		}
		this.chartRenderer.setClickEnabled(false);
		this.chartRenderer.setShowGrid(true);
		this.chartRenderer.setGridColor(Color.GRAY);
		// Automatic numeric labels are turned off on both axes, so the x axis shows only the text
		// labels added by drawChart and refreshAnnotations.
		this.chartRenderer.setXLabels(0);
		this.chartRenderer.setYLabels(0);
		this.chartRenderer.setXLabelsColor(Color.BLACK);
		this.chartRenderer.setYLabelsColor(0, Color.BLACK);
		this.chartRenderer.setXLabelsAlign(Paint.Align.CENTER);
		this.chartRenderer.setYLabelsAlign(Paint.Align.CENTER);
		this.chartRenderer.setLabelsColor(Color.BLACK);
		this.chartRenderer.setApplyBackgroundColor(true);
		this.chartRenderer.setBackgroundColor(Color.argb(100, 50, 50, 50));

		if ((dataset != null) && (this.chartRenderer != null)) {
			if (chartView != null) {
				graphLayout.removeView(chartView);
			}
			// graphForm selects the view type; the previous view was removed above, so the layout
			// holds one chart.
			if (graphForm == 0) { // line chart
				chartView = ChartFactory.getLineChartView(getActivity()
						.getApplicationContext(), dataset, chartRenderer);
			} else if (graphForm == 1) { // bar chart
				chartView = ChartFactory.getBarChartView(getActivity()
						.getApplicationContext(), dataset, chartRenderer,
						BarChart.Type.STACKED);
			}
			// Zoom and pan only re-space labels and annotations for the visible range; the points
			// are not reloaded.
			chartView.addZoomListener(new ZoomListener() {
				@Override
				public void zoomApplied(ZoomEvent e) {
					refreshAnnotations();
				}

				@Override
				public void zoomReset() {
				}
			}, true, true);
			chartView.addPanListener(new PanListener() {
				@Override
				public void panApplied() {
					refreshAnnotations();
				}

			});
			// Clicks are enabled only when grouping by year, and the click handler acts only for
			// the magnitude chart.
			if (graphBy == 3) {
				chartRenderer.setClickEnabled(true);
			}
			chartView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each band series has one point per bin at x equal to its index, so the point
					// index selects the entry in binnedQuakes; the clicked bin's year goes to the
					// host.
					SeriesSelection selection = chartView
							.getCurrentSeriesAndPoint();
					if (selection != null) {
						if ((graphType == 2) && (graphBy == 3)) {
							int quakeId = binnedQuakes.get(
									selection.getPointIndex()).year;
							if (listener != null) {
								listener.onPointSelected(quakeId);
							}
						}
					}
				}
			});

			graphLayout.addView(chartView);
			// After a load the grouping is chosen again from the span of GcmIntentService.quakes,
			// as in onViewCreated, and the spinner is set to match.
			if (pendingAutoGraphBy) {
				if (GcmIntentService.quakes.size() > 0) {
					Date minDate = null;
					Date maxDate = null;
					// The code takes sort field 0 with order 1 to put the latest time first and
					// the earliest last. In any other order the list is sorted that way to read
					// both ends, then sorted back to the user's field and order.
					if ((AppSettings.sortField == 0) && (AppSettings.sortOrder == 1)) {
						minDate = GcmIntentService.quakes.get(GcmIntentService.quakes.size() - 1).quake.time;
						maxDate = GcmIntentService.quakes.get(0).quake.time;
					} else {
						GcmIntentService.sortQuakes(0, 1, GcmIntentService.quakes);
						minDate = GcmIntentService.quakes.get(GcmIntentService.quakes.size() - 1).quake.time;
						maxDate = GcmIntentService.quakes.get(0).quake.time;
						GcmIntentService.sortQuakes(AppSettings.sortField, AppSettings.sortOrder,
								GcmIntentService.quakes);
					}
					long diff = maxDate.getTime() - minDate.getTime();
					// Whole days between the earliest and latest quake. The milliseconds are
					// divided by 86,400,000 in integer arithmetic before rounding, so a span of
					// 5.5 days gives 5.
					int totalDays = Math.round(diff / (1000 * 60 * 60 * 24));

					// Auto grouping by hr, day, month, or yr based on the days in the set
					if (totalDays <= 3) {
						// Spans up to 3 days group by hour, up to 60 by day, up to 730 by month,
						// and longer spans by year; 45 days gives day.
						graphBy = 0; // hr
					} else if ((totalDays > 3) && (totalDays <= 60)) {
						graphBy = 1; // day
					} else if ((totalDays > 60) && (totalDays <= 730)) {
						graphBy = 2; // month
					} else {
						graphBy = 3; // year
					}
				}
				// Cleared so that later initChart calls leave graphBy to the spinner.
				pendingAutoGraphBy = false;
				if (graphBy == 0) {
					graphBySpinner.setSelection(0); // select hr in spinner
				} else if (graphBy == 1) {
					graphBySpinner.setSelection(1); // select day in spinner
				} else if (graphBy == 2) {
					graphBySpinner.setSelection(2); // select month in spinner
				} else if (graphBy == 3) {
					graphBySpinner.setSelection(3); // select year in spinner
				}
			}

			// Margins in top, left, bottom, right order, converted from sp to pixels.
			chartRenderer.setMargins(new int[] { (int) spToPx(25), (int) spToPx(30),
					(int) spToPx(15), (int) spToPx(20)});

		}
	}

	// The only expected time this will be called by user is during zoom and pan. So, no
	// need to reload the dataset. Only annotations.
	private void refreshAnnotations() {
		// No re-labelling while a load is running.
		if (loading) {
			return;
		}
		// Returns while quakeList is null, which holds until drawChart has run the activity or
		// energy chart.
		if (quakeList != null) {
			// The magnitude chart reads binnedQuakes; the activity and energy charts read quakeList.
			if (binnedQuakes == null && graphType == 2) {
				return;
			}
			// Each branch works out the label spacing for the visible x range, then adds labels
			// and annotations again for the points inside it and repaints.
			if (graphType == 0) { // activity
				// Recalculate the label spacing for the currently visible bounds.
				double xMin = this.chartRenderer.getXAxisMin();
				double xMax = this.chartRenderer.getXAxisMax();
				int barOutOf6 = 1;
				try {
					Paint paintText = new Paint();
					barOutOf6 = (int) ((this.graphLayout.getMeasuredWidth() - 10) / paintText
							.measureText("2.55"));
					if (barOutOf6 == 0) {
						return;
					}
				} catch (Exception e) {
					return;
				}

				// Points per label for the visible range: x from 10 to 110 with 20 slots gives div
				// 5. Only points inside [xMin, xMax] advance count, so the spacing restarts at the
				// left edge of the view.
				int div = (int) ((xMax - xMin) / barOutOf6);

				// Old labels and annotations are dropped before the visible ones are added; the
				// points themselves are left untouched.
				clearAnnotations();
				this.chartRenderer.clearXTextLabels();
				int count = 0;
				int counter = 0;
				for (PeriodStats quakeSet : quakeList) {
					int period = quakeSet.hour;
					if (graphBy == 1) {
						period = quakeSet.day;
					} else if (graphBy == 2) {
						period = quakeSet.month;
					} else if (graphBy == 3) {
						period = quakeSet.year;
					}
					double average = 0.0;
					if (quakeSet.count != 0) {
						average = quakeSet.magnitudeSum / quakeSet.count;
						average = QuakeUtils.round(average, 1);
					}

					// Points outside the visible range still advance counter, so x positions match
					// those drawChart used.
					if ((counter >= xMin) && (counter <= xMax)) {
						if (count == 0) {
							this.chartRenderer.addXTextLabel(counter, ""
									+ period);

							if (quakeSet.count != 0) {
								frequencySeries.addAnnotation(
										String.valueOf(quakeSet.count), counter,
										quakeSet.count);
								averageMagSeries.addAnnotation(
										String.valueOf(average), counter,
										average * 4);
							}
						}
						// If we're grouping the graph, make sure the count bars are
						// added to the x axis at each group placement
						else if ((count == div) || (div == 0)) {
							this.chartRenderer.addXTextLabel(counter, ""
									+ period);
							if (quakeSet.count != 0) {
								frequencySeries.addAnnotation(
										String.valueOf(quakeSet.count), counter,
										quakeSet.count);
								averageMagSeries.addAnnotation(
										String.valueOf(average), counter,
										average * 4);
							}
							count = 0;
						}
						count++;
					}
					counter++;
				}
				if (chartView == null) {
					return;
				}
				this.chartView.repaint();
			} else if (graphType == 2) { // frequency by mag
				// Recalculate the label spacing for the currently visible bounds.
				double xMin = this.chartRenderer.getXAxisMin();
				double xMax = this.chartRenderer.getXAxisMax();
				int barOutOf6 = 1;
				try {
					Paint paintText = new Paint();
					barOutOf6 = (int) ((this.graphLayout.getMeasuredWidth() - 10) / paintText
							.measureText("2.55"));
					if (barOutOf6 == 0) {
						return;
					}
				} catch (Exception e) {
					return;
				}

				// Same spacing for the magnitude chart. The stacked heights are recomputed from
				// the stored band maxima so that annotations sit on the drawn points.
				int div = (int) ((xMax - xMin) / barOutOf6);
				clearAnnotations();
				this.chartRenderer.clearXTextLabels();
				int count = 0;
				int counter = 0;
				for (MagnitudeBin bin : binnedQuakes) {
					if ((counter >= xMin) && (counter <= xMax)) {

						int barTotal = 0;
						int period = bin.hour;
						if (graphBy == 1) {
							period = bin.day;
						} else if (graphBy == 2) {
							period = bin.month;
						} else if (graphBy == 3) {
							period = bin.year;
						}
						if (count == 0) {
							this.chartRenderer.addXTextLabel(counter, ""
									+ period);
							barTotal = 0;
							if (maxBin2to3 != 0) {
								if (bin.count2to3 != 0) {
									this.bin2to3Series.addAnnotation(
											String.valueOf(bin.count2to3), counter,
											(bin.count2to3 + barTotal));
								}
								barTotal += (graphForm == 0) ? maxBin2to3 + 1
										: bin.count2to3;
							}
							if (maxBin3to4 != 0) {
								if (bin.count3to4 != 0) {
									this.bin3to4Series.addAnnotation(
											String.valueOf(bin.count3to4), counter,
											(bin.count3to4 + barTotal));
								}
								barTotal += (graphForm == 0) ? maxBin3to4 + 1
										: bin.count3to4;
							}
							if (maxBin4to5 != 0) {
								if (bin.count4to5 != 0) {
									this.bin4to5Series.addAnnotation(
											String.valueOf(bin.count4to5), counter,
											(bin.count4to5 + barTotal));
								}
								barTotal += (graphForm == 0) ? maxBin4to5 + 1
										: bin.count4to5;
							}
							if (maxBin5to6 != 0) {
								if (bin.count5to6 != 0) {
									this.bin5to6Series.addAnnotation(
											String.valueOf(bin.count5to6), counter,
											(bin.count5to6 + barTotal));
								}
								barTotal += (graphForm == 0) ? maxBin5to6 + 1
										: bin.count5to6;
							}
							if (maxBin6to7 != 0) {
								if (bin.count6to7 != 0) {
									this.bin6to7Series.addAnnotation(
											String.valueOf(bin.count6to7), counter,
											(bin.count6to7 + barTotal));
								}
								barTotal += (graphForm == 0) ? maxBin6to7 + 1
										: bin.count6to7;
							}
							if (maxBin7to8 != 0) {
								if (bin.count7to8 != 0) {
									this.bin7to8Series.addAnnotation(
											String.valueOf(bin.count7to8), counter,
											(bin.count7to8 + barTotal));
								}
								barTotal += (graphForm == 0) ? maxBin7to8 + 1
										: bin.count7to8;
							}
							if (maxBin8to9 != 0) {
								if (bin.count8to9 != 0) {
									this.bin8to9Series.addAnnotation(
											String.valueOf(bin.count8to9), counter,
											(bin.count8to9 + barTotal));
								}
								barTotal += (graphForm == 0) ? maxBin8to9 + 1
										: bin.count8to9;
							}
							if (maxBin9Plus != 0) {
								if (bin.count9Plus != 0) {
									this.bin9PlusSeries.addAnnotation(
											String.valueOf(bin.count9Plus), counter,
											(bin.count9Plus + barTotal));
								}
							}
						}
						// If we're grouping the graph, make sure the count bars are
						// added to the x axis at each group placement
						else if ((count == div) || (div == 0)) {
							this.chartRenderer.addXTextLabel(counter, ""
									+ period);
							barTotal = 0;
							if (maxBin2to3 != 0) {
								if (bin.count2to3 != 0) {
									this.bin2to3Series.addAnnotation(
											String.valueOf(bin.count2to3), counter,
											(bin.count2to3 + barTotal));
								}
								barTotal += (graphForm == 0) ? maxBin2to3 + 1
										: bin.count2to3;
							}
							if (maxBin3to4 != 0) {
								if (bin.count3to4 != 0) {
									this.bin3to4Series.addAnnotation(
											String.valueOf(bin.count3to4), counter,
											(bin.count3to4 + barTotal));
								}
								barTotal += (graphForm == 0) ? maxBin3to4 + 1
										: bin.count3to4;
							}
							if (maxBin4to5 != 0) {
								if (bin.count4to5 != 0) {
									this.bin4to5Series.addAnnotation(
											String.valueOf(bin.count4to5), counter,
											(bin.count4to5 + barTotal));
								}
								barTotal += (graphForm == 0) ? maxBin4to5 + 1
										: bin.count4to5;
							}
							if (maxBin5to6 != 0) {
								if (bin.count5to6 != 0) {
									this.bin5to6Series.addAnnotation(
											String.valueOf(bin.count5to6), counter,
											(bin.count5to6 + barTotal));
								}
								barTotal += (graphForm == 0) ? maxBin5to6 + 1
										: bin.count5to6;
							}
							if (maxBin6to7 != 0) {
								if (bin.count6to7 != 0) {
									this.bin6to7Series.addAnnotation(
											String.valueOf(bin.count6to7), counter,
											(bin.count6to7 + barTotal));
								}
								barTotal += (graphForm == 0) ? maxBin6to7 + 1
										: bin.count6to7;
							}
							if (maxBin7to8 != 0) {
								if (bin.count7to8 != 0) {
									this.bin7to8Series.addAnnotation(
											String.valueOf(bin.count7to8), counter,
											(bin.count7to8 + barTotal));
								}
								barTotal += (graphForm == 0) ? maxBin7to8 + 1
										: bin.count7to8;
							}
							if (maxBin8to9 != 0) {
								if (bin.count8to9 != 0) {
									this.bin8to9Series.addAnnotation(
											String.valueOf(bin.count8to9), counter,
											(bin.count8to9 + barTotal));
								}
								barTotal += (graphForm == 0) ? maxBin8to9 + 1
										: bin.count8to9;
							}
							if (maxBin9Plus != 0) {
								if (bin.count9Plus != 0) {
									this.bin9PlusSeries.addAnnotation(
											String.valueOf(bin.count9Plus), counter,
											(bin.count9Plus + barTotal));
								}
							}

							count = 0;
						}
						count++;
					}
					counter++;
				}
				if (chartView == null) {
					return;
				}
				this.chartView.repaint();
			} else if (graphType == 1) { // energy
				// Recalculate the label spacing for the currently visible bounds.
				double xMin = this.chartRenderer.getXAxisMin();
				double xMax = this.chartRenderer.getXAxisMax();
				int barOutOf6 = 1;
				try {
					Paint paintText = new Paint();
					barOutOf6 = (int) ((this.graphLayout.getMeasuredWidth() - 10) / paintText
							.measureText("1200"));
					if (barOutOf6 == 0)
						return;
				} catch (Exception e) {
					return;
				}

				// Values are divided by the energyScale chosen in the last drawChart, so the
				// annotations match the plotted points.
				int div = (int) ((xMax - xMin) / barOutOf6);
				this.chartRenderer.clearXTextLabels();
				clearAnnotations();
				int count = 0;
				int counter = 0;
				for (PeriodStats quakeSet : quakeList) {
					double energy = quakeSet.energy;
					energy = energy / energyScale;
					energy = QuakeUtils.round(energy, 1);

					if ((counter >= xMin) && (counter <= xMax)) {
						int period = quakeSet.hour;
						if (graphBy == 1) {
							period = quakeSet.day;
						} else if (graphBy == 2) {
							period = quakeSet.month;
						} else if (graphBy == 3) {
							period = quakeSet.year;
						}
						if (count == 0) {
							this.chartRenderer.addXTextLabel(counter, ""
									+ period);
							frequencySeries.addAnnotation(
									Double.toString(energy), counter, energy);
						}
						// If we're grouping the graph, make sure the count bars are
						// added to the x axis at each group placement
						else if ((count == div) || (div == 0)) {
							this.chartRenderer.addXTextLabel(counter, ""
									+ period);
							frequencySeries.addAnnotation(
									Double.toString(energy), counter, energy);
							count = 0;
						}
						count++;
					}
					counter++;
				}

				if (chartView == null) {
					return;
				}
				this.chartView.repaint();
			}
		}
	}

	/**
	 * Empties the renderer and dataset without touching the chart view; callers follow it with
	 * initChart and drawChart.
	 */
	private void clearChart() {
		if (this.chartRenderer != null) {
			this.chartRenderer.removeAllRenderers();
		}
		if (this.dataset != null) {
			this.clearSeries();
			int numSeries = this.dataset.getSeriesCount();
			for (int i = 0; i < numSeries; i++) {
				this.dataset.removeSeries(0);
			}
		}
	}

	/**
	 * Called at the end of onViewCreated, after initChart. drawChart and loadQuakeData also create
	 * the store when it is missing.
	 */
	private void createQuakeStore() {
		quakeStore = new EarthquakeDatabase(this.getActivity());
	}

	private void loadQuakeData() {
		// runs on the load task's background thread
		if (quakeStore == null) {
			quakeStore = new EarthquakeDatabase(this.getActivity());
		}
		// Runs under the GcmIntentService lock taken by loadInBackground; onDestroyView closes the
		// store under the same lock.
		quakeStore.saveAllEarthquakes();
	}

	// Converts a size in sp to pixels.
	public float spToPx(float sp) {
		Resources r = this.context.getResources();
		// 11 sp at a scaled density of 2.0 gives 22 px. Needs context, which onCreateView sets.
		return sp * r.getDisplayMetrics().scaledDensity;
	}

	/**
	 * Does nothing while a load or an app-wide sync or load is running. Otherwise it cancels any
	 * previous task and starts a new one.
	 */
	public void startLoading() {
		if ((loading) || (AppSettings.syncing) || (AppSettings.loading)) {
			return;
		}
		cancelLoading();

		this.loadTask = new GraphLoadTask();
		this.loadTask.execute();
	}

	/**
	 * Saves all earthquakes to the store on a background thread, then rebuilds the chart on the
	 * main thread. onPreExecute marks the load and shows progress; onPostExecute or onCancelled
	 * clears the mark.
	 */
	private class GraphLoadTask extends AsyncTask<Void, Void, Void> {

		/* | In Background | */
		protected Void loadInBackground(Void... params) {

			// finishLoad and onDestroyView take this same lock, so the save, the redraw and
			// closing the store do not overlap.
			GcmIntentService.acquireLock();
			loadQuakeData();
			GcmIntentService.releaseLock();

			return null;

		}

		/* || Post Execute || */
		protected void finishLoad(Void result) {

			super.onPostExecute(result);
			GcmIntentService.acquireLock();
			// loading is cleared before drawChart, which returns at once while it is set.
			loading = false;
			clearChart();
			initChart();
			drawChart();
			setProgressVisible(false);
			GcmIntentService.releaseLock();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// doInBackground and onPostExecute hand off to loadInBackground and finishLoad.
			return loadInBackground(params);
		}

		/* | OnCancelled | */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			loading = false;
			// Clears the flag and hides progress; the chart is not redrawn.
			setProgressVisible(false);
		}

		/* | On Post Execute | */
		@Override
		protected void onPostExecute(Void result) {
			finishLoad(result);
		}

		/* | Pre Execute | */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Requests the automatic grouping in the initChart that finishLoad runs.
			pendingAutoGraphBy = true;
			loading = true;
			setProgressVisible(true);
		}

	}

	/**
	 * Stores one quake and redraws from the store without rebuilding the view; skipped while a
	 * load is running.
	 */
	public void applyFilter(Earthquake quake) {
		if (loading) {
			return;
		}
		if (this.quakeStore == null) {
			this.quakeStore = new EarthquakeDatabase(this.getActivity());
		}
		this.quakeStore.saveEarthquake(quake);
		this.drawChart();
	}

	public void applyTextSize(XYSeriesRenderer renderer, float size) {
		renderer.setAnnotationsTextSize(spToPx(size));
		renderer.setChartValuesTextSize(spToPx(size));
	}

	public void cancelLoading() {
		if (loadTask != null) {
			// cancel(true) may interrupt the background save. loading is cleared here rather than
			// waiting for onCancelled.
			loadTask.cancel(true);
			loadTask = null;
		}
		loading = false;
		setProgressVisible(false);
	}

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		// The cast fails for a host that does not implement OnFragmentInteractionListener, and the
		// exception thrown in its place names the host.
		try {
			listener = (OnFragmentInteractionListener) act;
		} catch (ClassCastException cce) {
			throw new ClassCastException(act.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is rebuilt with its activity; the chart choices still carry over through
		// the static fields and preferences.
		setRetainInstance(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// context comes from the container, so it stays null when there is none; spToPx and the
		// draw code use it.
		if (container != null) {
			this.context = container.getContext();
		}
		View v = inflater.inflate(R.layout.graphics_layout, container,
				false);

		return v;
	}

	@Override
	public void onDestroyView() {
		// The task is cancelled before the store is closed and the chart is cleared. The store is
		// closed under the load task's lock, so a save that is still running ends first.
		cancelLoading();
		if (quakeStore != null) {
			GcmIntentService.acquireLock();
			quakeStore.close();
			GcmIntentService.releaseLock();
		}
		clearChart();
		setProgressVisible(false);
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the click handler stops reporting to the old host.
		listener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the existing chart on return; the data is not reloaded.
		if (chartView != null) {
			this.chartView.repaint();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Saved choices load first so the spinners below can be set to them. The span of
		// GcmIntentService.quakes may then override the grouping.
		loadGraphPrefs();
		// Same span-based grouping as in initChart; an empty list keeps the saved grouping.
		if (GcmIntentService.quakes.size() > 0) {
			Date minDate = null;
			Date maxDate = null;
			if ((AppSettings.sortField == 0) && (AppSettings.sortOrder == 1)) {
				minDate = GcmIntentService.quakes.get(GcmIntentService.quakes.size() - 1).quake.time;
				maxDate = GcmIntentService.quakes.get(0).quake.time;
			} else {
				GcmIntentService.sortQuakes(0, 1, GcmIntentService.quakes);
				minDate = GcmIntentService.quakes.get(GcmIntentService.quakes.size() - 1).quake.time;
				maxDate = GcmIntentService.quakes.get(0).quake.time;
				GcmIntentService.sortQuakes(AppSettings.sortField, AppSettings.sortOrder,
						GcmIntentService.quakes);
			}
			long diff = maxDate.getTime() - minDate.getTime();
			int totalDays = Math.round(diff / (1000 * 60 * 60 * 24));

			// Auto grouping by hr, day, month, or yr based on the days in the set
			if (totalDays <= 3) {
				graphBy = 0; // hr
			} else if ((totalDays > 3) && (totalDays <= 60)) {
				graphBy = 1; // day
			} else if ((totalDays > 60) && (totalDays <= 730)) {
				graphBy = 2; // month
			} else {
				graphBy = 3; // year
			}
		}

		graphLayout = (LinearLayout) view.findViewById(R.id.graph_layout);
		progressBar = (ProgressBar) view
				.findViewById(R.id.progressBarLoadGraph);

		Resources res = getResources();

		Spinner spinnerGraphType = (Spinner) view
				.findViewById(R.id.spinnerGraphType);
		List<String> list = new ArrayList<String>();
		Collections.addAll(list,
				res.getStringArray(R.array.graph_type_array));
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				this.getActivity(), android.R.layout.simple_spinner_item, list);
		spinnerGraphType.setAdapter(dataAdapter);
		spinnerGraphType
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						// Skips the spinner's first callback, as described at the primed flags.
						if (graphTypeSpinnerPrimed) {
							graphTypeSpinnerPrimed = false;
							return;
						}
						boolean changed = false;
						// Matching the text maps Activity to 0, Magnitude to 2 and Energy to 1,
						// which differ from the spinner positions set below. The local String
						// shadows the static field, hence AlertHandler.graphType.
						String graphType = (String) parent.getSelectedItem();

						if (graphType.equals(context.getString(R.string.Activity))) {
							graphType = "0";
							changed = true;
						} else if (graphType.equals(context.getString(R.string.Magnitude))) {
							graphType = "2";
							changed = true;
						} else if (graphType.equals(context.getString(R.string.Energy))) {
							graphType = "1";
							changed = true;
						}
						// Any match is saved and the chart rebuilt in full; text that matches
						// nothing changes nothing.
						if (changed) {
							AlertHandler.graphType = Integer
									.parseInt(graphType);
							saveGraphPrefs();
							clearChart();
							initChart();
							drawChart();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		graphBySpinner = (Spinner) view
				.findViewById(R.id.spinnerGraphBy);
		list = new ArrayList<String>();
		Collections.addAll(list,
				res.getStringArray(R.array.graph_by_array));
		dataAdapter = new ArrayAdapter<String>(this.getActivity(),
				android.R.layout.simple_spinner_item, list);
		graphBySpinner.setAdapter(dataAdapter);
		graphBySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						if (graphBySpinnerPrimed) {
							graphBySpinnerPrimed = false;
							return;
						}
						boolean changed = false;
						// The local String shadows the static graphBy, so the field is reached as
						// AlertHandler.graphBy.
						String graphBy = (String) parent.getSelectedItem();
						if (graphBy.equals(context.getString(R.string.Hour))) {
							graphBy = "0";
							changed = true;
						} else if (graphBy.equals(context.getString(R.string.Day))) {
							graphBy = "1";
							changed = true;
						} else if (graphBy.equals(context.getString(R.string.Month))) {
							graphBy = "2";
							changed = true;
						} else if (graphBy.equals(context.getString(R.string.Year))) {
							graphBy = "3";
							changed = true;
						}
						if (changed) {
							AlertHandler.graphBy = Integer.parseInt(graphBy);
							saveGraphPrefs();
							clearChart();
							initChart();
							drawChart();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		Spinner spinnerGraphForm = (Spinner) view
				.findViewById(R.id.spinnerGraphForm);
		list = new ArrayList<String>();
		Collections.addAll(list,
				res.getStringArray(R.array.graph_form_array));
		dataAdapter = new ArrayAdapter<String>(this.getActivity(),
				android.R.layout.simple_spinner_item, list);
		spinnerGraphForm.setAdapter(dataAdapter);
		spinnerGraphForm
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						if (graphFormSpinnerPrimed) {
							graphFormSpinnerPrimed = false;
							return;
						}
						boolean changed = false;
						String graphForm = (String) parent.getSelectedItem();
						if (graphForm.equals(context.getString(R.string.Line))) {
							graphForm = "0";
							changed = true;
						} else if (graphForm.equals(context.getString(R.string.Bar))) {
							graphForm = "1";
							changed = true;
						}
						if (changed) {
							AlertHandler.graphForm = Integer.parseInt(graphForm);
							saveGraphPrefs();
							clearChart();
							initChart();
							drawChart();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// Spinner positions are activity 0, magnitude 1, energy 2; any other graphType shows
		// activity.
		if (graphType == 0) {
			spinnerGraphType.setSelection(0); // select activity in spinner
		} else if (graphType == 2) {
			spinnerGraphType.setSelection(1); // select magnitude in spinner
		} else if (graphType == 1) {
			spinnerGraphType.setSelection(2); // select energy in spinner
		} else { // activity
			spinnerGraphType.setSelection(0); // select activity in spinner
		}

		if (graphBy == 0) {
			graphBySpinner.setSelection(0); // select hr in spinner
		} else if (graphBy == 1) {
			graphBySpinner.setSelection(1); // select day in spinner
		} else if (graphBy == 2) {
			graphBySpinner.setSelection(2); // select month in spinner
		} else if (graphBy == 3) {
			graphBySpinner.setSelection(3); // select year in spinner
		}

		if (graphForm == 0) {
			spinnerGraphForm.setSelection(0); // select line in spinner
		} else if (graphForm == 1) {
			spinnerGraphForm.setSelection(1); // select bar in spinner
		}

		// The chart view is built now, with no series; data arrives when drawChart runs after a
		// load or a spinner change.
		initChart();
		createQuakeStore();
	}

	/**
	 * Implemented by the host activity; the click handler calls onPointSelected with the year of
	 * the clicked magnitude bin.
	 */
	interface OnFragmentInteractionListener {
		void onPointSelected(int quakeId);
	}
}
