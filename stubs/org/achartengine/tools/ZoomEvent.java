// Stand-in for AChartEngine's org.achartengine.tools.ZoomEvent (AChartEngine is not served in any
// registry). Written from the project's callers, which read nothing from it.
package org.achartengine.tools;

/** The zoom that GraphicalView has just applied. */
public class ZoomEvent {
}
