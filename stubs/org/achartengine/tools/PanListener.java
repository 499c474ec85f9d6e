// Stand-in for AChartEngine's org.achartengine.tools.PanListener (AChartEngine is not served in any
// registry). Written from the project's callers.
package org.achartengine.tools;

/** Told by GraphicalView after a drag has moved the visible range. */
public interface PanListener {
	void panApplied();
}
