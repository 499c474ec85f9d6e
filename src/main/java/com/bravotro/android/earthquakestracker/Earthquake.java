package com.bravotro.android.earthquakestracker;

import java.io.Serializable;
import java.util.Date;

/**
 * One earthquake as the feed and the push messages describe it. Serializable, because the saved
 * list and the alert notices are written with Java serialization.
 */
public class Earthquake implements Serializable {
	private static final long serialVersionUID = 1L;

	public long id;
	public String type = "";
	public String action = "";
	public String auth = "";
	public String region = "";
	public String magType = "";
	public String timeNote = "";
	public Date time;
	public double magnitude;
	public double previousMagnitude;
	public double initialMagnitude;
	public double depth;
	public double latitude;
	public double longitude;
	public int moonVisible;
	public double moonElevation;
	public int hasAntipode;
	public double primaryScore;
	public double secondaryScore;

	public Earthquake() {
	}

	public Earthquake(Earthquake other) {
		update(other);
	}

	/** Takes every value of the other quake. */
	public void update(Earthquake other) {
		id = other.id;
		type = other.type;
		action = other.action;
		auth = other.auth;
		region = other.region;
		magType = other.magType;
		timeNote = other.timeNote;
		time = other.time;
		magnitude = other.magnitude;
		previousMagnitude = other.previousMagnitude;
		initialMagnitude = other.initialMagnitude;
		depth = other.depth;
		latitude = other.latitude;
		longitude = other.longitude;
		moonVisible = other.moonVisible;
		moonElevation = other.moonElevation;
		hasAntipode = other.hasAntipode;
		primaryScore = other.primaryScore;
		secondaryScore = other.secondaryScore;
	}
}
