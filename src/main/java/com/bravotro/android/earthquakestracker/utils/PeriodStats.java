/*
 * A plain value holder for the totals of one period. Average magnitude is magnitudeSum divided by
 * count.
 */
package com.bravotro.android.earthquakestracker.utils;

/**
 * One period (hour, day, month or year) of EarthquakeDatabase.getEarthquakeSummaries: the
 * period's date fields, the sum of its magnitudes, its quake count and its summed energy.
 */
public class PeriodStats {
	public int year;
	public int month;
	public int day;
	public int hour;
	public double magnitudeSum;
	public int count;
	/**
	 * Summed energy of the period's quakes, kept in a long.
	 */
	public long energy;

	public PeriodStats(int year, int month, int day, int hour, double magnitudeSum, int count,
			long energy) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.magnitudeSum = magnitudeSum;
		this.count = count;
		this.energy = energy;
	}
}
