/*
 * A fixed table of month lengths, January first, with February at 28.
 */
package com.bravotro.android.earthquakestracker.utils;

/** The lengths of the months of a common year. */
public class MonthLengths {
	public static final int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
}
