// Stand-in for AChartEngine's org.achartengine.tools.ZoomListener (AChartEngine is not served in any
// registry). Written from the project's callers.
package org.achartengine.tools;

/** Told by GraphicalView after a zoom has changed the visible range, or after it was reset. */
public interface ZoomListener {
	void zoomApplied(ZoomEvent e);

	void zoomReset();
}
