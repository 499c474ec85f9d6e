// Stand-in for AChartEngine's org.achartengine.GraphicalView (AChartEngine is not served in any
// registry). Written from the project's callers: a plain View that draws a dataset with its
// renderer as lines or stacked bars, zooms with its +, - and 1:1 buttons or a pinch, pans with a
// drag (within the renderer's pan limits), tells its zoom and pan listeners, and on a tap keeps the
// touched position for getCurrentSeriesAndPoint and, when clicks are enabled, performs a click.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.achartengine.chart.BarChart;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class GraphicalView extends View {

	private static final double ZOOM_RATE = 1.5;
	private static final String[] BUTTON_TEXTS = { "+", "-", "1:1" };

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	/** Null for a line chart. */
	private final BarChart.Type barType;
	private final List<ZoomListener> buttonZoomListeners = new ArrayList<ZoomListener>();
	private final List<ZoomListener> pinchZoomListeners = new ArrayList<ZoomListener>();
	private final List<PanListener> panListeners = new ArrayList<PanListener>();
	private final Paint paint = new Paint();
	private final RectF plot = new RectF();
	private final RectF[] buttons = new RectF[BUTTON_TEXTS.length];
	private final ScaleGestureDetector scaleDetector;
	private final int touchSlop;
	/** The renderer's axis bounds before the first zoom or pan, restored by the 1:1 button. */
	private double[] initialBounds;
	private float downX, downY, lastX, lastY;
	private boolean dragged, scaled;
	private float touchedX = Float.NaN;

	GraphicalView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, BarChart.Type barType) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
		this.barType = barType;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						scaled = true;
						return true;
					}

					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						zoom(detector.getScaleFactor(), pinchZoomListeners);
						return true;
					}
				});
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = new RectF();
		}
	}

	/** The listener hears zooms from the buttons, from a pinch, or both. */
	public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
		if (onButtons) {
			buttonZoomListeners.add(listener);
		}
		if (onPinch) {
			pinchZoomListeners.add(listener);
		}
	}

	public void addPanListener(PanListener listener) {
		panListeners.add(listener);
	}

	/** Redraws with the dataset's and renderer's current contents; any thread may call it. */
	public void repaint() {
		postInvalidate();
	}

	/**
	 * The point nearest in x to the last tap on the plot, over all series; null before a tap or
	 * without points.
	 */
	public SeriesSelection getCurrentSeriesAndPoint() {
		if (Float.isNaN(touchedX) || !layoutPlot()) {
			return null;
		}
		double[] r = range();
		double x = r[0] + (touchedX - plot.left) / plot.width() * (r[1] - r[0]);
		int best = -1;
		double bestDistance = Double.MAX_VALUE;
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			XYSeries series = dataset.getSeriesAt(i);
			for (int k = 0; k < series.getItemCount(); k++) {
				double distance = Math.abs(series.getX(k) - x);
				if (distance < bestDistance) {
					bestDistance = distance;
					best = k;
				}
			}
		}
		return best < 0 ? null : new SeriesSelection(best);
	}

	/** Places the plot area inside the margins, above the legend; false when there is no room. */
	private boolean layoutPlot() {
		int[] m = renderer.getMargins();
		float legend = renderer.getLegendTextSize() * 1.5f;
		plot.set(m[1], m[0], getWidth() - m[3], getHeight() - m[2] - legend);
		float size = Math.max(renderer.getLabelsTextSize() * 2, 24);
		for (int i = 0; i < buttons.length; i++) {
			float right = plot.right - (buttons.length - 1 - i) * (size + 4);
			buttons[i].set(right - size, plot.bottom - size, right, plot.bottom);
		}
		return plot.width() > 0 && plot.height() > 0;
	}

	/** Min x, max x, min y and max y shown: the renderer's bounds, or the data's where unset. */
	private double[] range() {
		double[] r = { renderer.getXAxisMin(), renderer.getXAxisMax(),
				renderer.getYAxisMin(), renderer.getYAxisMax() };
		double[] d = { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			XYSeries s = dataset.getSeriesAt(i);
			for (int k = 0; k < s.getItemCount(); k++) {
				d[0] = Double.isNaN(d[0]) ? s.getX(k) : Math.min(d[0], s.getX(k));
				d[1] = Double.isNaN(d[1]) ? s.getX(k) : Math.max(d[1], s.getX(k));
				d[2] = Double.isNaN(d[2]) ? s.getY(k) : Math.min(d[2], s.getY(k));
				d[3] = Double.isNaN(d[3]) ? s.getY(k) : Math.max(d[3], s.getY(k));
			}
		}
		if (Double.isNaN(d[0])) {
			d = new double[] { 0, 1, 0, 1 };
		}
		if (barType != null) {
			// Bars are one x unit apart, so half a unit is kept on each side, and they stand on 0.
			d[0] -= 0.5;
			d[1] += 0.5;
			d[2] = Math.min(d[2], 0);
		}
		// Room above the highest point for its annotation.
		d[3] += (d[3] - d[2]) * 0.1;
		for (int i = 0; i < 4; i++) {
			if (Double.isNaN(r[i])) {
				r[i] = d[i];
			}
		}
		if (r[1] <= r[0]) {
			r[1] = r[0] + 1;
		}
		if (r[3] <= r[2]) {
			r[3] = r[2] + 1;
		}
		return r;
	}

	private float toPixelX(double x, double[] r) {
		return (float) (plot.left + (x - r[0]) / (r[1] - r[0]) * plot.width());
	}

	private float toPixelY(double y, double[] r) {
		return (float) (plot.bottom - (y - r[2]) / (r[3] - r[2]) * plot.height());
	}

	private static String format(double value) {
		return value == Math.rint(value) ? Long.toString((long) value)
				: String.format(Locale.US, "%.2f", value);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!layoutPlot()) {
			return;
		}
		double[] r = range();
		paint.reset();
		paint.setAntiAlias(true);
		paint.setColor(renderer.getMarginsColor());
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		if (renderer.isApplyBackgroundColor()) {
			paint.setColor(renderer.getBackgroundColor());
			canvas.drawRect(plot, paint);
		}
		drawAxes(canvas, r);
		canvas.save();
		canvas.clipRect(plot);
		int count = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
		for (int i = 0; i < count; i++) {
			if (barType != null) {
				drawBars(canvas, dataset.getSeriesAt(i), renderer.getSeriesRendererAt(i), r);
			} else {
				drawLine(canvas, dataset.getSeriesAt(i), renderer.getSeriesRendererAt(i), r);
			}
		}
		canvas.restore();
		for (int i = 0; i < count; i++) {
			drawAnnotations(canvas, dataset.getSeriesAt(i), renderer.getSeriesRendererAt(i), r);
		}
		drawTitlesAndLegend(canvas, count);
		if (renderer.isZoomButtonsVisible()
				&& (renderer.isZoomXEnabled() || renderer.isZoomYEnabled())) {
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(buttons[0].height() / 2);
			for (int i = 0; i < buttons.length; i++) {
				paint.setColor(Color.argb(200, 230, 230, 230));
				canvas.drawRect(buttons[i], paint);
				paint.setColor(Color.BLACK);
				canvas.drawText(BUTTON_TEXTS[i], buttons[i].centerX(),
						buttons[i].centerY() + paint.getTextSize() / 3, paint);
			}
		}
	}

	/** Axis lines, grid, the X text labels and any numeric labels. */
	private void drawAxes(Canvas canvas, double[] r) {
		paint.setStrokeWidth(1);
		paint.setTextSize(renderer.getLabelsTextSize());
		paint.setColor(renderer.getLabelsColor());
		canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
		canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
		float labelY = plot.bottom + renderer.getLabelsTextSize() + 2;
		paint.setTextAlign(renderer.getXLabelsAlign());
		for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
			drawXLabel(canvas, label.getKey(), label.getValue(), labelY, r);
		}
		for (int i = 0; renderer.getXLabels() > 0 && i <= renderer.getXLabels(); i++) {
			double x = r[0] + i * (r[1] - r[0]) / renderer.getXLabels();
			drawXLabel(canvas, x, format(x), labelY, r);
		}
		paint.setTextAlign(renderer.getYLabelsAlign());
		for (int i = 0; renderer.getYLabels() > 0 && i <= renderer.getYLabels(); i++) {
			double y = r[2] + i * (r[3] - r[2]) / renderer.getYLabels();
			float py = toPixelY(y, r);
			if (renderer.isShowGrid()) {
				paint.setColor(renderer.getGridColor());
				canvas.drawLine(plot.left, py, plot.right, py, paint);
			}
			paint.setColor(renderer.getYLabelsColor());
			canvas.drawText(format(y), plot.left - paint.getTextSize(), py + paint.getTextSize() / 3, paint);
		}
	}

	private void drawXLabel(Canvas canvas, double x, String text, float labelY, double[] r) {
		if (x < r[0] || x > r[1]) {
			return;
		}
		float px = toPixelX(x, r);
		if (renderer.isShowGrid()) {
			paint.setColor(renderer.getGridColor());
			canvas.drawLine(px, plot.top, px, plot.bottom, paint);
		}
		paint.setColor(renderer.getXLabelsColor());
		canvas.save();
		canvas.rotate(renderer.getXLabelsAngle(), px, labelY);
		canvas.drawText(text, px, labelY, paint);
		canvas.restore();
	}

	/**
	 * Joins the points in x order with straight segments, with a dot at each visible point when the
	 * series has a point style.
	 */
	private void drawLine(Canvas canvas, XYSeries series, XYSeriesRenderer sr, double[] r) {
		Path path = new Path();
		boolean started = false;
		int n = series.getItemCount();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(sr.getColor());
		for (int k = 0; k < n; k++) {
			double x = series.getX(k);
			boolean visible = x >= r[0] && x <= r[1];
			boolean bounding = sr.isDisplayBoundingPoints()
					&& ((x < r[0] && k + 1 < n && series.getX(k + 1) >= r[0])
					|| (x > r[1] && k > 0 && series.getX(k - 1) <= r[1]));
			if (!visible && !bounding) {
				continue;
			}
			float px = toPixelX(x, r);
			float py = toPixelY(series.getY(k), r);
			if (started) {
				path.lineTo(px, py);
			} else {
				path.moveTo(px, py);
				started = true;
			}
			if (visible && sr.getPointStyle() != null) {
				canvas.drawCircle(px, py, sr.getPointStrokeWidth() + sr.getLineWidth(), paint);
			}
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(sr.getLineWidth());
		canvas.drawPath(path, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	/** A bar from 0 to each visible point's y, 0.7 of an x unit wide. */
	private void drawBars(Canvas canvas, XYSeries series, XYSeriesRenderer sr, double[] r) {
		float half = Math.max(1f, 0.35f * plot.width() / (float) (r[1] - r[0]));
		float base = toPixelY(0, r);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(sr.getColor());
		for (int k = 0; k < series.getItemCount(); k++) {
			double x = series.getX(k);
			if (x < r[0] - 0.5 || x > r[1] + 0.5) {
				continue;
			}
			float px = toPixelX(x, r);
			float py = toPixelY(series.getY(k), r);
			canvas.drawRect(px - half, Math.min(py, base), px + half, Math.max(py, base), paint);
		}
	}

	private void drawAnnotations(Canvas canvas, XYSeries series, XYSeriesRenderer sr, double[] r) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(sr.getAnnotationsColor());
		paint.setTextSize(sr.getAnnotationsTextSize());
		paint.setTextAlign(Paint.Align.CENTER);
		for (int k = 0; k < series.getAnnotationCount(); k++) {
			double x = series.getAnnotationX(k);
			double y = series.getAnnotationY(k);
			if (x >= r[0] && x <= r[1] && y >= r[2] && y <= r[3]) {
				canvas.drawText(series.getAnnotationAt(k), toPixelX(x, r),
						toPixelY(y, r) - 3, paint);
			}
		}
	}

	/**
	 * The chart title above the plot, the X title's lines below the X labels (its first line shares
	 * their row), the Y title turned along the left edge, and a legend of the series along the
	 * bottom.
	 */
	private void drawTitlesAndLegend(Canvas canvas, int count) {
		paint.setColor(renderer.getLabelsColor());
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(renderer.getChartTitleTextSize());
		canvas.drawText(renderer.getChartTitle(), getWidth() / 2f, paint.getTextSize(), paint);
		paint.setTextSize(renderer.getAxisTitleTextSize());
		String[] lines = renderer.getXTitle().split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			canvas.drawText(lines[i], plot.centerX(),
					plot.bottom + (i + 1) * (paint.getTextSize() + 2), paint);
		}
		canvas.save();
		canvas.rotate(-90, paint.getTextSize(), plot.centerY());
		canvas.drawText(renderer.getYTitle(), paint.getTextSize(), plot.centerY(), paint);
		canvas.restore();
		paint.setTextSize(renderer.getLegendTextSize());
		paint.setTextAlign(Paint.Align.LEFT);
		float x = plot.left;
		float y = getHeight() - paint.getTextSize() / 2;
		for (int i = 0; i < count; i++) {
			float box = paint.getTextSize() * 0.8f;
			paint.setColor(renderer.getSeriesRendererAt(i).getColor());
			canvas.drawRect(x, y - box, x + box, y, paint);
			x += box + 4;
			paint.setColor(renderer.getLabelsColor());
			String title = dataset.getSeriesAt(i).getTitle();
			canvas.drawText(title, x, y, paint);
			x += paint.measureText(title) + paint.getTextSize();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			dragged = false;
			scaled = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (scaled || event.getPointerCount() > 1) {
				break;
			}
			if (!dragged && Math.hypot(event.getX() - downX, event.getY() - downY) < touchSlop) {
				break;
			}
			dragged = true;
			pan(event.getX() - lastX, event.getY() - lastY);
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (!dragged && !scaled) {
				tap(event.getX(), event.getY());
			}
			break;
		default:
			break;
		}
		return true;
	}

	private void tap(float x, float y) {
		if (!layoutPlot()) {
			return;
		}
		if (renderer.isZoomButtonsVisible()
				&& (renderer.isZoomXEnabled() || renderer.isZoomYEnabled())) {
			if (buttons[0].contains(x, y)) {
				zoom(ZOOM_RATE, buttonZoomListeners);
				return;
			} else if (buttons[1].contains(x, y)) {
				zoom(1 / ZOOM_RATE, buttonZoomListeners);
				return;
			} else if (buttons[2].contains(x, y)) {
				zoomReset();
				return;
			}
		}
		touchedX = x;
		if (renderer.isClickEnabled()) {
			performClick();
		}
	}

	private void keepInitialBounds() {
		if (initialBounds == null) {
			initialBounds = new double[] { renderer.getXAxisMin(), renderer.getXAxisMax(),
					renderer.getYAxisMin(), renderer.getYAxisMax() };
		}
	}

	/** Narrows (factor above 1) or widens the shown range about its centre on the enabled axes. */
	private void zoom(double factor, List<ZoomListener> listeners) {
		if (!layoutPlot()) {
			return;
		}
		double[] r = range();
		keepInitialBounds();
		if (renderer.isZoomXEnabled()) {
			double centre = (r[0] + r[1]) / 2;
			double half = (r[1] - r[0]) / 2 / factor;
			renderer.setXAxisMin(centre - half);
			renderer.setXAxisMax(centre + half);
		}
		if (renderer.isZoomYEnabled()) {
			double centre = (r[2] + r[3]) / 2;
			double half = (r[3] - r[2]) / 2 / factor;
			renderer.setYAxisMin(centre - half);
			renderer.setYAxisMax(centre + half);
		}
		repaint();
		for (ZoomListener listener : new ArrayList<ZoomListener>(listeners)) {
			listener.zoomApplied(new ZoomEvent());
		}
	}

	private void zoomReset() {
		if (initialBounds != null) {
			renderer.setXAxisMin(initialBounds[0]);
			renderer.setXAxisMax(initialBounds[1]);
			renderer.setYAxisMin(initialBounds[2]);
			renderer.setYAxisMax(initialBounds[3]);
		}
		repaint();
		for (ZoomListener listener : new ArrayList<ZoomListener>(buttonZoomListeners)) {
			listener.zoomReset();
		}
	}

	/** Moves the shown range with a drag of dx, dy pixels, on the enabled axes and within the pan limits. */
	private void pan(float dx, float dy) {
		if (!layoutPlot()) {
			return;
		}
		double[] r = range();
		double[] limits = renderer.getPanLimits();
		double shiftX = renderer.isPanXEnabled()
				? bound(-dx * (r[1] - r[0]) / plot.width(), r[0], r[1], limits, 0) : 0;
		double shiftY = renderer.isPanYEnabled()
				? bound(dy * (r[3] - r[2]) / plot.height(), r[2], r[3], limits, 2) : 0;
		if (shiftX == 0 && shiftY == 0) {
			return;
		}
		keepInitialBounds();
		if (shiftX != 0) {
			renderer.setXAxisMin(r[0] + shiftX);
			renderer.setXAxisMax(r[1] + shiftX);
		}
		if (shiftY != 0) {
			renderer.setYAxisMin(r[2] + shiftY);
			renderer.setYAxisMax(r[3] + shiftY);
		}
		repaint();
		for (PanListener listener : new ArrayList<PanListener>(panListeners)) {
			listener.panApplied();
		}
	}

	/**
	 * Cuts a shift so that the range [low, high] does not pass the limits at index i and i + 1; a
	 * range already past a limit may not move further past it.
	 */
	private static double bound(double shift, double low, double high, double[] limits, int i) {
		if (limits == null || limits.length < i + 2) {
			return shift;
		}
		if (shift < 0 && !Double.isNaN(limits[i])) {
			shift = Math.max(shift, Math.min(0, limits[i] - low));
		}
		if (shift > 0 && !Double.isNaN(limits[i + 1])) {
			shift = Math.min(shift, Math.max(0, limits[i + 1] - high));
		}
		return shift;
	}
}
