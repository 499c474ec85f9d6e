package com.bravotro.android.earthquakestracker.astronomy;

import java.util.Calendar;
import java.util.Date;

/**
 * The moon seen from a place at a time, from the low-precision lunar theory: the mean orbit
 * plus its largest perturbations (about 2' in longitude, 1' in latitude, a few hundred km in
 * distance). Altitudes are topocentric (parallax applied) and without refraction. Rise and set
 * are the upper limb on the horizon with 34' of refraction.
 */
public class MoonAltitude {
	/** Set by compute(): radians above the horizon. */
	public double altitude;
	public double azimuthRad;
	public double elevationRad;
	/** Julian days (UT) on the local day of the date; NaN when the event does not happen that day. */
	public double riseTime = Double.NaN;
	public double setTime = Double.NaN;
	public double transitTime = Double.NaN;
	/** In radians despite the name (MoonInfo converts it): the altitude at transit. */
	public double maxElevationDeg;
	public double distanceAu;
	public double ageDays;

	private static final double EARTH_RADIUS_KM = 6378.14;
	public static final double AU_KM = 149597870.691;
	private static final double SYNODIC_RATE = 360.0 / 29.530588853;
	private static final double STEP = 10.0 / 1440.0;

	private final Date date;
	private final double latitude;
	private final double longitude;
	private final JulianDate julianDate;

	// the last position computed by locate(jd)
	private double rightAscension;
	private double declination;
	private double distance; // Earth radii
	private double moonLongitude;
	private double sunLongitude;

	public MoonAltitude(Date d, double latitude, double longitude) {
		date = d;
		this.latitude = Math.toRadians(latitude);
		this.longitude = longitude;
		julianDate = new JulianDate(d);
	}

	public void compute() {
		altitude = horizontal(julianDate.getLocalJulianDay())[0];
	}

	public void calculate() {
		double jd = julianDate.getLocalJulianDay();
		double[] now = horizontal(jd);
		elevationRad = now[0];
		azimuthRad = now[1];
		altitude = now[0];
		distanceAu = distance * EARTH_RADIUS_KM / AU_KM;
		ageDays = jd - lastNewMoon(jd);

		// the local day of the date, midnight to midnight
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		double start = new JulianDate(c.getTime()).getLocalJulianDay();
		c.add(Calendar.DAY_OF_MONTH, 1);
		double end = new JulianDate(c.getTime()).getLocalJulianDay();

		riseTime = Double.NaN;
		setTime = Double.NaN;
		transitTime = Double.NaN;
		maxElevationDeg = -Math.PI / 2;
		double t0 = start;
		double h0 = aboveRiseLevel(t0);
		double ha0 = hourAngle(t0);
		while (t0 < end) {
			double t1 = Math.min(t0 + STEP, end);
			double h1 = aboveRiseLevel(t1);
			double ha1 = hourAngle(t1);
			maxElevationDeg = Math.max(maxElevationDeg, horizontal(t1)[0]);
			if (h0 < 0 && h1 >= 0 && Double.isNaN(riseTime)) {
				riseTime = bisect(t0, t1, 0);
			} else if (h0 >= 0 && h1 < 0 && Double.isNaN(setTime)) {
				setTime = bisect(t0, t1, 0);
			}
			// upper transit only: the hour angle passes 0, not ±π
			if (ha0 < 0 && ha1 >= 0 && ha1 - ha0 < 1.0) {
				transitTime = bisect(t0, t1, 1);
			}
			t0 = t1;
			h0 = h1;
			ha0 = ha1;
		}
		if (!Double.isNaN(transitTime)) {
			maxElevationDeg = horizontal(transitTime)[0];
		}
	}

	/**
	 * A Julian day (UT) as a Date; null for an absent time (NaN).
	 */
	public static Date toDate(double jd) {
		if (Double.isNaN(jd)) {
			return null;
		}
		return new Date(Math.round((jd - 2440587.5) * 86400000.0));
	}

	/**
	 * Narrows a sign change of aboveRiseLevel (what 0) or hourAngle (what 1) to about a second.
	 */
	private double bisect(double a, double b, int what) {
		boolean risingAtA = (what == 0 ? aboveRiseLevel(a) : hourAngle(a)) < 0;
		while (b - a > 1.0 / 86400.0) {
			double m = (a + b) / 2;
			double v = what == 0 ? aboveRiseLevel(m) : hourAngle(m);
			if ((v < 0) == risingAtA) {
				a = m;
			} else {
				b = m;
			}
		}
		return (a + b) / 2;
	}

	/** The moon's centre altitude less the rise level: zero when the upper limb rises or sets. */
	private double aboveRiseLevel(double jd) {
		double h = horizontal(jd)[0];
		return h + Math.toRadians(34.0 / 60.0) + 0.2725 / distance;
	}

	/** The geocentric local hour angle at jd, in (-π, π]. */
	private double hourAngle(double jd) {
		locate(jd);
		double h = Math.toRadians(julianDate.greenwichSiderealTime(jd) + longitude) - rightAscension;
		return Math.atan2(Math.sin(h), Math.cos(h));
	}

	/** {topocentric altitude, azimuth from north through east}, in radians. */
	private double[] horizontal(double jd) {
		locate(jd);
		double h = Math.toRadians(julianDate.greenwichSiderealTime(jd) + longitude) - rightAscension;
		// the observer at sea level on the ellipsoid, in Earth radii
		double u = Math.atan(0.99664719 * Math.tan(latitude));
		double x = distance * Math.cos(declination) * Math.cos(h) - Math.cos(u);
		double y = distance * Math.cos(declination) * Math.sin(h);
		double z = distance * Math.sin(declination) - 0.99664719 * Math.sin(u);
		double ht = Math.atan2(y, x);
		double dt = Math.atan2(z, Math.sqrt(x * x + y * y));
		double alt = Math.asin(Math.sin(latitude) * Math.sin(dt)
				+ Math.cos(latitude) * Math.cos(dt) * Math.cos(ht));
		double az = Math.atan2(-Math.cos(dt) * Math.sin(ht),
				Math.sin(dt) * Math.cos(latitude) - Math.cos(dt) * Math.cos(ht) * Math.sin(latitude));
		if (az < 0) {
			az += 2 * Math.PI;
		}
		return new double[] {alt, az};
	}

	/** Days since the new moon before jd: steps back by the elongation until it is zero. */
	private double lastNewMoon(double jd) {
		locate(jd);
		double t = jd - julianDate.normalizeDegrees(moonLongitude - sunLongitude) / SYNODIC_RATE;
		for (int i = 0; i < 10; i++) {
			locate(t);
			double e = julianDate.normalizeDegrees(moonLongitude - sunLongitude + 180) - 180;
			t -= e / SYNODIC_RATE;
			if (Math.abs(e) < 1e-6) {
				break;
			}
		}
		return t;
	}

	/**
	 * Geocentric right ascension and declination (radians), distance (Earth radii) and the
	 * ecliptic longitudes of moon and sun (degrees) at jd (UT).
	 */
	private void locate(double jd) {
		double d = jd - 2451543.5;
		// the sun
		double ws = 282.9404 + 4.70935E-5 * d;
		double es = 0.016709 - 1.151E-9 * d;
		double ms = Math.toRadians(julianDate.normalizeDegrees(356.0470 + 0.9856002585 * d));
		double es0 = ms + es * Math.sin(ms) * (1.0 + es * Math.cos(ms));
		double vs = Math.atan2(Math.sqrt(1.0 - es * es) * Math.sin(es0), Math.cos(es0) - es);
		sunLongitude = julianDate.normalizeDegrees(Math.toDegrees(vs) + ws);
		// the moon's orbit
		double n = Math.toRadians(125.1228 - 0.0529538083 * d);
		double i = Math.toRadians(5.1454);
		double w = Math.toRadians(318.0634 + 0.1643573223 * d);
		double e = 0.054900;
		double m = Math.toRadians(julianDate.normalizeDegrees(115.3654 + 13.0649929509 * d));
		double ea = m + e * Math.sin(m) * (1.0 + e * Math.cos(m));
		for (int k = 0; k < 5; k++) {
			ea -= (ea - e * Math.sin(ea) - m) / (1.0 - e * Math.cos(ea));
		}
		double xv = 60.2666 * (Math.cos(ea) - e);
		double yv = 60.2666 * Math.sqrt(1.0 - e * e) * Math.sin(ea);
		double v = Math.atan2(yv, xv);
		double r = Math.sqrt(xv * xv + yv * yv);
		double xh = Math.cos(n) * Math.cos(v + w) - Math.sin(n) * Math.sin(v + w) * Math.cos(i);
		double yh = Math.sin(n) * Math.cos(v + w) + Math.cos(n) * Math.sin(v + w) * Math.cos(i);
		double zh = Math.sin(v + w) * Math.sin(i);
		double lon = Math.toDegrees(Math.atan2(yh, xh));
		double lat = Math.toDegrees(Math.atan2(zh, Math.sqrt(xh * xh + yh * yh)));
		// the main perturbations, from the mean anomalies, elongation and argument of latitude
		double lm = m + w + n;
		double dm = lm - (ms + Math.toRadians(ws));
		double f = lm - n;
		lon += -1.274 * Math.sin(m - 2 * dm) + 0.658 * Math.sin(2 * dm) - 0.186 * Math.sin(ms)
				- 0.059 * Math.sin(2 * m - 2 * dm) - 0.057 * Math.sin(m - 2 * dm + ms)
				+ 0.053 * Math.sin(m + 2 * dm) + 0.046 * Math.sin(2 * dm - ms)
				+ 0.041 * Math.sin(m - ms) - 0.035 * Math.sin(dm) - 0.031 * Math.sin(m + ms)
				- 0.015 * Math.sin(2 * f - 2 * dm) + 0.011 * Math.sin(m - 4 * dm);
		lat += -0.173 * Math.sin(f - 2 * dm) - 0.055 * Math.sin(m - f - 2 * dm)
				- 0.046 * Math.sin(m + f - 2 * dm) + 0.033 * Math.sin(f + 2 * dm)
				+ 0.017 * Math.sin(2 * m + f);
		r += -0.58 * Math.cos(m - 2 * dm) - 0.46 * Math.cos(2 * dm);
		moonLongitude = julianDate.normalizeDegrees(lon);
		distance = r;
		// ecliptic to equatorial
		double ecl = Math.toRadians(23.4393 - 3.563E-7 * d);
		double lo = Math.toRadians(lon);
		double la = Math.toRadians(lat);
		double x = Math.cos(lo) * Math.cos(la);
		double y = Math.sin(lo) * Math.cos(la) * Math.cos(ecl) - Math.sin(la) * Math.sin(ecl);
		double z = Math.sin(lo) * Math.cos(la) * Math.sin(ecl) + Math.sin(la) * Math.cos(ecl);
		rightAscension = Math.atan2(y, x);
		declination = Math.atan2(z, Math.sqrt(x * x + y * y));
	}
}
