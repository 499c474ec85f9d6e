/*
 * Plain serializable record of one watch zone, persisted by ListZoneActivity. The constructor sets
 * a period of 1 and marks the zone active.
 */
package com.bravotro.android.earthquakestracker.zones;

import java.io.Serializable;

public class Zone implements Serializable {
	String name = "";
	double latitude;
	double longitude;
	long period;
	double magnitudeThreshold;
	double depthThreshold;
	double distanceThreshold;
	boolean active;
	public Zone() {
		this.name = "";
		this.latitude = 0;
		this.longitude = 0;
		this.period = 1;

		// Default magnitude 2 depth 3 and distance 4
		this.magnitudeThreshold = 2;
		this.depthThreshold = 3;
		this.distanceThreshold = 4;
		this.active = true;
	}
}
