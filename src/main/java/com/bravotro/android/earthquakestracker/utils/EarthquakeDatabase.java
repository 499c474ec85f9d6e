/*
 * Stores earthquakes in a single SQLite table and aggregates them into time-bucketed series for
 * graphs. On the write side, saveAllEarthquakes replaces the whole table with the shared in-memory
 * list, and saveEarthquake inserts or updates one quake by its id. On the read side, both summary
 * methods group rows by the period chosen by the static AlertHandler.graphBy (0 hour, 1 day, 2
 * month, 3 year). They then walk the groups in time order and add zero entries for periods with no
 * rows, so the series has no gaps. Times are stored as Unix seconds, which the queries turn into
 * UTC calendar parts through strftime with 'unixepoch', and each method opens and closes its own
 * database handle.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravotro.android.earthquakestracker.AlertHandler;
import com.bravotro.android.earthquakestracker.Earthquake;
import com.bravotro.android.earthquakestracker.GcmIntentService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.GregorianCalendar;

public class EarthquakeDatabase extends SQLiteOpenHelper {
	public EarthquakeDatabase(Context context) {
		// Database file "EQdata" at schema version 1; raising the version makes onUpgrade drop and
		// recreate the table, which discards every stored row.
		super(context, "EQdata", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table has no primary key or unique constraint, so one row per eqid is kept only by
		// saveEarthquake's lookup; time holds whole Unix seconds, which is why every summary query
		// applies the 'unixepoch' modifier.
		db.execSQL("CREATE TABLE eqdata (eqid INTEGER, time DATETIME, mag REAL,energy REAL);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS eqdata");
		onCreate(db);
	}

	public void saveAllEarthquakes() {
		SQLiteDatabase db = this.getWritableDatabase();

		// The where clause "1" matches every row, so the table is emptied first and afterwards
		// mirrors the list instead of accumulating across calls.
		db.delete("eqdata", "1", null);

		// The shared list is a synchronized list; its lock is held while it is iterated, so other
		// threads cannot change it in the middle. On ConcurrentModificationException or
		// IllegalStateException the loop stops, and only the rows inserted so far remain.
		try {
			synchronized (GcmIntentService.quakes) {
				for (EarthquakeMarker curEQ : GcmIntentService.quakes) {
					// Null slots in the list are skipped, not stored.
					if (curEQ == null)
						continue;

					long energy = com.bravotro.android.earthquakestracker.utils.QuakeUtils.energyOf((float) curEQ.quake.magnitude);

					ContentValues values = new ContentValues();
					values.put("eqid", curEQ.quake.id);
					// Dividing the Date's milliseconds by 1000 gives whole Unix seconds and drops
					// the sub-second part, e.g. 1500000000999 ms is stored as 1500000000.
					values.put("time", curEQ.quake.time.getTime() / 1000);
					values.put("mag", curEQ.quake.magnitude);
					values.put("energy", energy);
					db.insert("eqdata", null, values);
				}
			}
		} catch (ConcurrentModificationException | IllegalStateException e) {
			db.close();
		}
		db.close();

	}

/**
 * Upsert keyed on eqid: a lookup decides between update and insert, and both branches write the
 * same four values, computed as in saveAllEarthquakes.
 */
public void saveEarthquake(Earthquake curEQ) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db
				.rawQuery("SELECT eqid FROM eqdata WHERE eqid=" + curEQ.id, null );
		
		// Any existing row with this id selects the update; its where clause matches all rows with
		// that id, so each of them receives the new values.
		if (cursor.getCount() > 0) {
			// update
			String where = "eqid" + "=" + curEQ.id;
			
			long energy = com.bravotro.android.earthquakestracker.utils.QuakeUtils.energyOf((float) curEQ.magnitude);

			ContentValues values = new ContentValues();
			values.put("eqid", curEQ.id);
			values.put("time", curEQ.time.getTime() / 1000);
			values.put("mag", curEQ.magnitude);
			values.put("energy", energy);
			db.update("eqdata", values, where, null);
			
		} else {
			// insert
			long energy = com.bravotro.android.earthquakestracker.utils.QuakeUtils.energyOf((float) curEQ.magnitude);

			ContentValues values = new ContentValues();
			values.put("eqid", curEQ.id);
			values.put("time", curEQ.time.getTime() / 1000);
			values.put("mag", curEQ.magnitude);
			values.put("energy", energy);
			db.insert("eqdata", null, values);
		}
		
		// The cursor is only needed for its row count, so it is closed after the write and before
		// the database handle.
		cursor.close();
		db.close();

	}

	/**
	 * Returns one PeriodStats per period from the earliest grouped row to the latest, with
	 * zero-valued entries for periods that have no rows in between.
	 */
	public ArrayList<PeriodStats> getEarthquakeSummaries() {
		String orientation = "";

		// graphBy picks the GROUP BY columns: 0 groups by day and hour, 1 by month and day, 2 by
		// year and month, 3 by year alone.
		if (AlertHandler.graphBy == 0) {
			orientation = "valDay, valHour";
		} else if (AlertHandler.graphBy == 1) {
			orientation = "valMonth, valDay";
		} else if (AlertHandler.graphBy == 2) {
			orientation = "valYear, valMonth";
		} else if (AlertHandler.graphBy == 3) {
			orientation = "valYear";
		}

		ArrayList<PeriodStats> statlist = new ArrayList<PeriodStats>();

		// Each result row carries the zero-padded year, month, day and hour strings of its time in
		// UTC, then the row count, magnitude sum and energy sum of its group; columns 0 to 6 are
		// read by position below, so this order must stay fixed.
		String query = "SELECT strftime('%Y', datetime(eqdata.time, 'unixepoch')) as valYear, "
				+ "strftime('%m', datetime(eqdata.time, 'unixepoch')) as valMonth,"
				+ "strftime('%d', datetime(eqdata.time, 'unixepoch')) as valDay,"
				+ "strftime('%H', datetime(eqdata.time, 'unixepoch')) as valHour, "
				+ "COUNT(eqid) as sCount, SUM(mag) as sumMag, SUM(energy) as sumEnergy from eqdata GROUP BY "
				+ orientation + " ORDER BY time";

		// A readable handle suffices for the SELECT; it is closed before returning, and the
		// returned list is built entirely from plain values.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		// previousCal holds the period of the row being read; currentCal is the running position
		// on the continuous timeline, stepped one period at a time.
		Calendar previousCal = new GregorianCalendar();
		Calendar currentCal = new GregorianCalendar();
		if (cursor.moveToFirst()) {

			// period is the Calendar field used both for stepping and for the gap comparison,
			// matching the grouping granularity, e.g. graphBy 1 steps by Calendar.DATE.
			int period = Calendar.HOUR_OF_DAY;

			if (AlertHandler.graphBy == 0) {
				period = Calendar.HOUR_OF_DAY;
			} else if (AlertHandler.graphBy == 1) {
				period = Calendar.DATE;
			} else if (AlertHandler.graphBy == 2) {
				period = Calendar.MONTH;
			} else if (AlertHandler.graphBy == 3) {
				period = Calendar.YEAR;
			}

			boolean frist = true;

			do {
				int year = Integer.parseInt(cursor.getString(0));
				int month = Integer.parseInt(cursor.getString(1));
				int day = Integer.parseInt(cursor.getString(2));
				int hour = Integer.parseInt(cursor.getString(3));

				int sCount = cursor.getInt(4);
				double sMag = cursor.getDouble(5);
				long sEnergy = cursor.getLong(6);

				// Calendar months are zero-based, hence month - 1 here and + 1 wherever a month is
				// read back.
				previousCal.set(year, month - 1, day, hour, 0);

				// The first row seeds the timeline at its own period; each later row first
				// advances the timeline one period past the last entry emitted, so it points at
				// the next expected period.
				if (frist == true) {
					currentCal.set(year, month - 1, day, hour, 0);
					frist = false;
				} else {
					currentCal.add(period, 1);
				}

				// Only the single field named by period is compared, not the full date. Example
				// with graphBy 0: previous row at hour 5, next row at hour 7; currentCal steps to
				// 6, and 6 != 7 adds an empty hour-6 entry; it then steps to 7, the loop stops,
				// and the row itself is added for hour 7.
				int curDay = currentCal.get(period);
				int preDay = previousCal.get(period);

				// fill the periods without records with empty entries
				int guard = 0;
				while (curDay != preDay) {
					statlist.add(new PeriodStats(currentCal.get(Calendar.YEAR), currentCal
							.get(Calendar.MONTH) + 1, currentCal.get(Calendar.DATE), currentCal
							.get(Calendar.HOUR_OF_DAY), 0, 0, 0));
					currentCal.add(period, 1);
					curDay = currentCal.get(period);
					preDay = previousCal.get(period);

					// The guard caps filler entries for one gap at 101, so the loop always ends;
					// the real row is still added after it.
					guard++;

					if (guard > 100) {
						break;
					}
				}

				// The row's own totals are added last at previousCal's period; when the fill loop
				// ends without the guard, currentCal equals this period, so the next row steps on
				// from here.
				statlist.add(new PeriodStats(previousCal.get(Calendar.YEAR), previousCal
						.get(Calendar.MONTH) + 1, previousCal.get(Calendar.DATE), previousCal
						.get(Calendar.HOUR_OF_DAY), sMag, sCount, sEnergy));

			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		// An empty table yields an empty list.
		return statlist;
	}

	/**
	 * Builds a continuous timeline of MagnitudeBin entries holding total counts, then runs one
	 * query per magnitude band and writes each band's count into the matching bin; all queries
	 * share one database handle, which is closed only at the end.
	 */
	public ArrayList<MagnitudeBin> getMagnitudeCounts() {
		ArrayList<MagnitudeBin> emptyResult = new ArrayList<MagnitudeBin>();

		// Same graphBy-to-grouping mapping as getEarthquakeSummaries; the band queries below reuse
		// this string so their groups line up with the timeline's bins.
		String orientation = "";

		if (AlertHandler.graphBy == 0) {
			orientation = "valDay, valHour";
		} else if (AlertHandler.graphBy == 1) {
			orientation = "valMonth, valDay";
		} else if (AlertHandler.graphBy == 2) {
			orientation = "valYear, valMonth";
		} else if (AlertHandler.graphBy == 3) {
			orientation = "valYear";
		}

		String query = "SELECT strftime('%Y', datetime(eqdata.time, 'unixepoch')) as valYear, "
				+ "strftime('%m', datetime(eqdata.time, 'unixepoch')) as valMonth,"
				+ "strftime('%d', datetime(eqdata.time, 'unixepoch')) as valDay,"
				+ "strftime('%H', datetime(eqdata.time, 'unixepoch')) as valHour, COUNT(eqid) as sCount from eqdata GROUP BY "
				+ orientation + " ORDER BY time";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		Calendar previousCal = new GregorianCalendar();
		Calendar currentCal = new GregorianCalendar();
		// Timeline construction mirrors getEarthquakeSummaries: seed at the first row, step one
		// period per row, and add bins for skipped periods with no count set, capped by the same
		// guard.
		if (cursor.moveToFirst()) {

			int period = Calendar.HOUR_OF_DAY;

			if (AlertHandler.graphBy == 0) {
				period = Calendar.HOUR_OF_DAY;
			} else if (AlertHandler.graphBy == 1) {
				period = Calendar.DATE;
			} else if (AlertHandler.graphBy == 2) {
				period = Calendar.MONTH;
			} else if (AlertHandler.graphBy == 3) {
				period = Calendar.YEAR;
			}

			boolean frist = true;

			do {
				int year = Integer.parseInt(cursor.getString(0));
				int month = Integer.parseInt(cursor.getString(1));
				int day = Integer.parseInt(cursor.getString(2));
				int hour = Integer.parseInt(cursor.getString(3));

				int sCount = cursor.getInt(4);

				previousCal.set(year, month - 1, day, hour, 0);

				if (frist == true) {
					currentCal.set(year, month - 1, day, hour, 0);
					frist = false;
				} else {
					currentCal.add(period, 1);
				}

				int curDay = currentCal.get(period);
				int preDay = previousCal.get(period);

				// fill the periods without records with empty entries
				int guard = 0;
				while (curDay != preDay) {

					MagnitudeBin mag = new MagnitudeBin();
					mag.year = currentCal.get(Calendar.YEAR);
					mag.month = currentCal.get(Calendar.MONTH) + 1;
					mag.day = currentCal.get(Calendar.DATE);
					mag.hour = currentCal.get(Calendar.HOUR_OF_DAY);

					emptyResult.add(mag);

					currentCal.add(period, 1);
					curDay = currentCal.get(period);
					preDay = previousCal.get(period);

					guard++;

					if (guard > 100) {
						break;
					}
				}

				MagnitudeBin mag = new MagnitudeBin();
				mag.year = previousCal.get(Calendar.YEAR);
				mag.month = previousCal.get(Calendar.MONTH) + 1;
				mag.day = previousCal.get(Calendar.DATE);
				mag.hour = previousCal.get(Calendar.HOUR_OF_DAY);
				mag.count = sCount;

				emptyResult.add(mag);

			} while (cursor.moveToNext());
		}
		cursor.close();

		// mag 2
		String queryMag = "SELECT strftime('%Y', datetime(eqdata.time, 'unixepoch')) as valYear, "
				+ "strftime('%m', datetime(eqdata.time, 'unixepoch')) as valMonth,"
				+ "strftime('%d', datetime(eqdata.time, 'unixepoch')) as valDay,"
				+ "strftime('%H', datetime(eqdata.time, 'unixepoch')) as valHour, COUNT(eqid) as sCount from eqdata WHERE mag>=2 AND mag<=2.9 GROUP BY "
				+ orientation + " ORDER BY time";
		// Band bounds are inclusive, so this query counts magnitudes from 2 through 2.9; rows
		// below magnitude 2 appear only in the total count.
		Cursor cursorMag = db.rawQuery(queryMag, null);
		if (cursorMag.moveToFirst()) {
			do {
				int year = Integer.parseInt(cursorMag.getString(0));
				int month = Integer.parseInt(cursorMag.getString(1));
				int day = Integer.parseInt(cursorMag.getString(2));
				int hour = Integer.parseInt(cursorMag.getString(3));
				int sCount = cursorMag.getInt(4);

				// Band groups are placed into timeline bins by their date fields; a group that
				// findBucketIndex cannot match returns -1 and is dropped.
				int index = findBucketIndex(year, month, day, hour, emptyResult);

				if (index >= 0) {
					emptyResult.get(index).count2to3 = sCount;
				}
			} while (cursorMag.moveToNext());
		}

		cursorMag.close();

		// mag 3
		queryMag = "SELECT strftime('%Y', datetime(eqdata.time, 'unixepoch')) as valYear, "
				+ "strftime('%m', datetime(eqdata.time, 'unixepoch')) as valMonth,"
				+ "strftime('%d', datetime(eqdata.time, 'unixepoch')) as valDay,"
				+ "strftime('%H', datetime(eqdata.time, 'unixepoch')) as valHour, COUNT(eqid) as sCount from eqdata WHERE mag>=3 AND mag<=3.9 GROUP BY "
				+ orientation + " ORDER BY time";

		// The remaining bands repeat this pattern with the same cursor handling, each writing its
		// own count field, for 3 to 3.9, 4 to 4.9 and so on up to 8 to 8.9.
		Cursor cursorRecords = db.rawQuery(queryMag, null);
		if (cursorRecords.moveToFirst()) {
			do {
				int year = Integer.parseInt(cursorRecords.getString(0));
				int month = Integer.parseInt(cursorRecords.getString(1));
				int day = Integer.parseInt(cursorRecords.getString(2));
				int hour = Integer.parseInt(cursorRecords.getString(3));
				int sCount = cursorRecords.getInt(4);

				int index = findBucketIndex(year, month, day, hour, emptyResult);

				if (index >= 0) {
					emptyResult.get(index).count3to4 = sCount;
				}
			} while (cursorRecords.moveToNext());
		}
		cursorRecords.close();
		// mag 4
		queryMag = "SELECT strftime('%Y', datetime(eqdata.time, 'unixepoch')) as valYear, "
				+ "strftime('%m', datetime(eqdata.time, 'unixepoch')) as valMonth,"
				+ "strftime('%d', datetime(eqdata.time, 'unixepoch')) as valDay,"
				+ "strftime('%H', datetime(eqdata.time, 'unixepoch')) as valHour, COUNT(eqid) as sCount from eqdata WHERE mag>=4 AND mag<=4.9 GROUP BY "
				+ orientation + " ORDER BY time";

		Cursor cursorMag4 = db.rawQuery(queryMag, null);
		if (cursorMag4.moveToFirst()) {
			do {
				int year = Integer.parseInt(cursorMag4.getString(0));
				int month = Integer.parseInt(cursorMag4.getString(1));
				int day = Integer.parseInt(cursorMag4.getString(2));
				int hour = Integer.parseInt(cursorMag4.getString(3));
				int sCount = cursorMag4.getInt(4);

				int index = findBucketIndex(year, month, day, hour, emptyResult);

				if (index >= 0) {
					emptyResult.get(index).count4to5 = sCount;
				}
			} while (cursorMag4.moveToNext());
		}
		cursorMag4.close();

		// mag 5
		queryMag = "SELECT strftime('%Y', datetime(eqdata.time, 'unixepoch')) as valYear, "
				+ "strftime('%m', datetime(eqdata.time, 'unixepoch')) as valMonth,"
				+ "strftime('%d', datetime(eqdata.time, 'unixepoch')) as valDay,"
				+ "strftime('%H', datetime(eqdata.time, 'unixepoch')) as valHour, COUNT(eqid) as sCount from eqdata WHERE mag>=5 AND mag<=5.9 GROUP BY "
				+ orientation + " ORDER BY time";

		Cursor cursorMag5 = db.rawQuery(queryMag, null);
		if (cursorMag5.moveToFirst()) {
			do {
				int year = Integer.parseInt(cursorMag5.getString(0));
				int month = Integer.parseInt(cursorMag5.getString(1));
				int day = Integer.parseInt(cursorMag5.getString(2));
				int hour = Integer.parseInt(cursorMag5.getString(3));
				int sCount = cursorMag5.getInt(4);
				int index = findBucketIndex(year, month, day, hour, emptyResult);

				if (index >= 0) {
					emptyResult.get(index).count5to6 = sCount;
				}
			} while (cursorMag5.moveToNext());
		}

		cursorMag5.close();
		// mag 6
		queryMag = "SELECT strftime('%Y', datetime(eqdata.time, 'unixepoch')) as valYear, "
				+ "strftime('%m', datetime(eqdata.time, 'unixepoch')) as valMonth,"
				+ "strftime('%d', datetime(eqdata.time, 'unixepoch')) as valDay,"
				+ "strftime('%H', datetime(eqdata.time, 'unixepoch')) as valHour, COUNT(eqid) as sCount from eqdata WHERE mag>=6 AND mag<=6.9 GROUP BY "
				+ orientation + " ORDER BY time";

		Cursor cursorMag6 = db.rawQuery(queryMag, null);
		if (cursorMag6.moveToFirst()) {
			do {
				int year = Integer.parseInt(cursorMag6.getString(0));
				int month = Integer.parseInt(cursorMag6.getString(1));
				int day = Integer.parseInt(cursorMag6.getString(2));
				int hour = Integer.parseInt(cursorMag6.getString(3));
				int sCount = cursorMag6.getInt(4);

				int index = findBucketIndex(year, month, day, hour, emptyResult);

				if (index >= 0) {
					emptyResult.get(index).count6to7 = sCount;
				}
			} while (cursorMag6.moveToNext());
		}
		cursorMag6.close();
		// mag 7
		queryMag = "SELECT strftime('%Y', datetime(eqdata.time, 'unixepoch')) as valYear, "
				+ "strftime('%m', datetime(eqdata.time, 'unixepoch')) as valMonth,"
				+ "strftime('%d', datetime(eqdata.time, 'unixepoch')) as valDay,"
				+ "strftime('%H', datetime(eqdata.time, 'unixepoch')) as valHour, COUNT(eqid) as sCount from eqdata WHERE mag>=7 AND mag<=7.9 GROUP BY "
				+ orientation + " ORDER BY time";

		Cursor cursorMag7 = db.rawQuery(queryMag, null);
		if (cursorMag7.moveToFirst()) {
			do {
				int year = Integer.parseInt(cursorMag7.getString(0));
				int month = Integer.parseInt(cursorMag7.getString(1));
				int day = Integer.parseInt(cursorMag7.getString(2));
				int hour = Integer.parseInt(cursorMag7.getString(3));
				int sCount = cursorMag7.getInt(4);

				int index = findBucketIndex(year, month, day, hour, emptyResult);

				if (index >= 0) {
					emptyResult.get(index).count7to8 = sCount;
				}

			} while (cursorMag7.moveToNext());
		}
		cursorMag7.close();
		// mag 8
		queryMag = "SELECT strftime('%Y', datetime(eqdata.time, 'unixepoch')) as valYear, "
				+ "strftime('%m', datetime(eqdata.time, 'unixepoch')) as valMonth,"
				+ "strftime('%d', datetime(eqdata.time, 'unixepoch')) as valDay,"
				+ "strftime('%H', datetime(eqdata.time, 'unixepoch')) as valHour, COUNT(eqid) as sCount from eqdata WHERE mag>=8 AND mag<=8.9 GROUP BY "
				+ orientation + " ORDER BY time";

		Cursor cursorMag8 = db.rawQuery(queryMag, null);
		if (cursorMag8.moveToFirst()) {
			do {
				int year = Integer.parseInt(cursorMag8.getString(0));
				int month = Integer.parseInt(cursorMag8.getString(1));
				int day = Integer.parseInt(cursorMag8.getString(2));
				int hour = Integer.parseInt(cursorMag8.getString(3));
				int sCount = cursorMag8.getInt(4);

				int index = findBucketIndex(year, month, day, hour, emptyResult);

				if (index >= 0) {
					emptyResult.get(index).count8to9 = sCount;
				}

			} while (cursorMag8.moveToNext());
		}
		cursorMag8.close();
		// mag 9
		queryMag = "SELECT strftime('%Y', datetime(eqdata.time, 'unixepoch')) as valYear, "
				+ "strftime('%m', datetime(eqdata.time, 'unixepoch')) as valMonth,"
				+ "strftime('%d', datetime(eqdata.time, 'unixepoch')) as valDay,"
				+ "strftime('%H', datetime(eqdata.time, 'unixepoch')) as valHour, COUNT(eqid) as sCount from eqdata WHERE mag>=9 GROUP BY "
				+ orientation + " ORDER BY time";

		// The top band has no upper bound, so any magnitude of 9 or more is counted here.
		Cursor cursorMag9 = db.rawQuery(queryMag, null);
		if (cursorMag9.moveToFirst()) {
			do {
				int year = Integer.parseInt(cursorMag9.getString(0));
				int month = Integer.parseInt(cursorMag9.getString(1));
				int day = Integer.parseInt(cursorMag9.getString(2));
				int hour = Integer.parseInt(cursorMag9.getString(3));
				int sCount = cursorMag9.getInt(4);

				int index = findBucketIndex(year, month, day, hour, emptyResult);

				if (index >= 0) {
					emptyResult.get(index).count9Plus = sCount;
				}

			} while (cursorMag9.moveToNext());
		}
		cursorMag9.close();
		// Each cursor was closed after its band; closing the handle here ends the work of every
		// query in this method.
		db.close();

		return emptyResult;
	}

	/**
	 * Linear scan returning the position of the first bin whose fields match at the granularity of
	 * graphBy, e.g. under graphBy 2 only year and month are compared. Returns -1 when nothing
	 * matches, and for every call when graphBy is outside 0 to 3, since no branch can match then.
	 */
	private int findBucketIndex(int year, int month, int day, int hour,
			ArrayList<MagnitudeBin> emptyResult) {
		int index = 0;
		for (MagnitudeBin calBucket : emptyResult) {
			if (AlertHandler.graphBy == 0) {
				if (calBucket.year == year && calBucket.month == month
						&& calBucket.day == day && calBucket.hour == hour) {
					return index;
				}
			} else if (AlertHandler.graphBy == 1) {
				if (calBucket.year == year && calBucket.month == month
						&& calBucket.day == day) {
					return index;
				}
			} else if (AlertHandler.graphBy == 2) {
				if (calBucket.year == year && calBucket.month == month) {
					return index;
				}
			} else if (AlertHandler.graphBy == 3) {
				if (calBucket.year == year) {
					return index;
				}
			}
			index++;
		}
		return -1;
	}


}
