// Stand-in for AChartEngine's org.achartengine.model.XYSeries (AChartEngine is not served in any
// registry). Written from the project's callers: a titled list of (x, y) points with text
// annotations placed at (x, y).
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

	private String title;
	private final List<double[]> points = new ArrayList<double[]>();
	private final List<String> annotations = new ArrayList<String>();
	private final List<double[]> annotationPoints = new ArrayList<double[]>();

	public XYSeries(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Points are kept in call order, so getX(i) follows insertion order; AChartEngine keeps a
	 * series' points sorted by x.
	 */
	public void add(double x, double y) {
		points.add(new double[] { x, y });
	}

	/** Removes the points; annotations stay until removed one by one. */
	public void clear() {
		points.clear();
	}

	public int getItemCount() {
		return points.size();
	}

	public double getX(int index) {
		return points.get(index)[0];
	}

	public double getY(int index) {
		return points.get(index)[1];
	}

	public double getMinX() {
		return extreme(0, true);
	}

	public double getMaxX() {
		return extreme(0, false);
	}

	public double getMinY() {
		return extreme(1, true);
	}

	public double getMaxY() {
		return extreme(1, false);
	}

	/** The smallest or largest coordinate of the points, NaN for an empty series. */
	private double extreme(int axis, boolean min) {
		double result = Double.NaN;
		for (double[] p : points) {
			if (Double.isNaN(result) || (min ? p[axis] < result : p[axis] > result)) {
				result = p[axis];
			}
		}
		return result;
	}

	public void addAnnotation(String text, double x, double y) {
		annotations.add(text);
		annotationPoints.add(new double[] { x, y });
	}

	public void removeAnnotation(int index) {
		annotations.remove(index);
		annotationPoints.remove(index);
	}

	public int getAnnotationCount() {
		return annotations.size();
	}

	public String getAnnotationAt(int index) {
		return annotations.get(index);
	}

	public double getAnnotationX(int index) {
		return annotationPoints.get(index)[0];
	}

	public double getAnnotationY(int index) {
		return annotationPoints.get(index)[1];
	}
}
