package com.bravotro.android.earthquakestracker.utils;

/**
 * One period of EarthquakeDatabase.getMagnitudeCounts: the period's date fields, its quake count
 * and the count of each magnitude band, [2-3) to 9 and above.
 */
public class MagnitudeBin {
	public int year;
	public int month;
	public int day;
	public int hour;
	public int count;
	public int count2to3;
	public int count3to4;
	public int count4to5;
	public int count5to6;
	public int count6to7;
	public int count7to8;
	public int count8to9;
	public int count9Plus;
}
