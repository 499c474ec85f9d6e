/*
 * Computes the Moon's position and timings for one date and location by running MoonAltitude once
 * in the constructor, then turns the results into localized display strings through the Context's
 * string resources. Each text method reads the stored MoonAltitude result, and time, date and unit
 * formats come from AppSettings. The rise, set and transit texts share one pattern: a relative
 * phrase from Android DateUtils, cut at its comma, followed by the absolute time and date.
 * speedText differs because it keeps static state across calls and instances, so its output
 * depends on the previous call.
 */
package com.bravotro.android.earthquakestracker.moon;

import android.content.Context;
import android.text.format.DateUtils;

import com.bravotro.android.earthquakestracker.astronomy.MoonAltitude;
import com.bravotro.android.earthquakestracker.R;
import com.bravotro.android.earthquakestracker.utils.AppSettings;
import com.bravotro.android.earthquakestracker.utils.DateUtils2;
import com.bravotro.android.earthquakestracker.utils.QuakeUtils;

import java.util.Date;

public class MoonInfo {
	public double azimuth;
	public double elevation;
	public double elevationDegrees;
	public double maxElevation;
	public final double meanDistanceKm = 384402;
	Context context;
	public Date moonrise;
	public Date moonset;
	MoonAltitude moon;
	/**
	 * Shared by every instance: the time and Moon distance recorded at the last speedText call,
	 * where 0 means no call has happened yet.
	 */
	public static long lastTimeMillis = 0;
	public static double lastDistanceKm = 0;
	/**
	 * Any failure during calculation is printed and swallowed, so the fields keep their defaults
	 * and the caller gets no signal.
	 */
	public MoonInfo(Context context, Date date, double latitude, double longitude) {
		this.context = context;
		try {
			moon = new MoonAltitude(date, latitude, longitude);
			moon.calculate();
		
			moonrise = MoonAltitude.toDate(moon.riseTime);
			moonset = MoonAltitude.toDate(moon.setTime);
		
			this.azimuth = moon.azimuthRad;
			this.elevation = moon.elevationRad;
			this.elevationDegrees = Math.toDegrees(this.elevation);
			this.maxElevation = Math.toDegrees(moon.maxElevationDeg);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public  String azimuthText() {
		return " "+context.getString(R.string.azimuth) + ":   "
				+ QuakeUtils.round(Math.toDegrees(moon.azimuthRad), 2) + "º";
	}

	 
	/**
	 * Converts the stored radians to degrees by multiplying by 180/PI; the maximum is the value
	 * set in the constructor.
	 */
	public  String elevationText() {
		return " "+context.getString(R.string.elevation)+": "
				+ QuakeUtils.round(moon.elevationRad * (180 / Math.PI), 2) + "º" + " of max: "+ QuakeUtils.round(maxElevation , 2)+ "º";
	}

 
	public  String riseText() {
		String rise = "";
		try {
		rise = "" + DateUtils.getRelativeDateTimeString(context,
				MoonAltitude.toDate(moon.riseTime).getTime(),
		         DateUtils.MINUTE_IN_MILLIS, 
		         DateUtils.WEEK_IN_MILLIS, 0);
		 
		// getRelativeDateTimeString returns a relative phrase and a time separated by a comma.
		// When exactly two parts come back, the phrase is kept and the time is reformatted with
		// the app's time format; otherwise only the formatted time is used.
		String[] items = rise.split(",");
		if (items != null){      
			if (items.length == 2){
				
				rise = items[0] + " "+context.getString(R.string.at) + " "
						+ DateUtils2.formatDate(MoonAltitude.toDate(moon.riseTime), AppSettings.timeFormat);
			}else {
				
				rise= " "+ context.getString(R.string.at) + " "
						+ DateUtils2.formatDate(MoonAltitude.toDate(moon.riseTime), AppSettings.timeFormat);
			}
		}
		return   " "+context.getString(R.string.rise) + ": "+
		rise  + " " + context.getString(R.string.on) + " "
		+ DateUtils2.formatDate(MoonAltitude.toDate(moon.riseTime), AppSettings.dateFormat);
		
		} catch (Exception e) {
			// Any conversion or formatting failure returns an empty string rather than a partial
			// label.
			e.printStackTrace();
			return "";
		}
	}

 
	public  String setText() {
		String set = "";
		try {
		set = "" + DateUtils.getRelativeDateTimeString(context,
				MoonAltitude.toDate(moon.setTime).getTime(),
		         DateUtils.MINUTE_IN_MILLIS, 
		         DateUtils.WEEK_IN_MILLIS, 0);
		 
		// Same comma split as in riseText, applied to the set time.
		String[] items = set.split(",");
		if (items != null){      
			if (items.length == 2){
				
				set = items[0] + " "+context.getString(R.string.at) + " "
						+ DateUtils2.formatDate(MoonAltitude.toDate(moon.setTime), AppSettings.timeFormat);
			}else {
				
				set= " "+ context.getString(R.string.at) + " "
						+ DateUtils2.formatDate(MoonAltitude.toDate(moon.setTime), AppSettings.timeFormat);
			}
		}
		
		return   " "+ context.getString(R.string.set) + ": "
				+ set + " "+context.getString(R.string.on)+ " "
				+ DateUtils2.formatDate(
						MoonAltitude.toDate(moon.setTime), AppSettings.dateFormat);
		
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

 
	public  String distanceText() {
		// Multiplies the AU distance by AU_KM and rounds to one decimal. Non-metric settings scale
		// the km value by 0.62137, so 384402 km becomes 238855.9 mi.
		double distanceKm = QuakeUtils.round(moon.distanceAu * MoonAltitude.AU_KM, 1);
		String res = " "+context.getString(R.string.distance)+":  "
				+ distanceKm
				+ " km";
		if (! AppSettings.unitSystem.equals("metric")){
			res = " "+context.getString(R.string.distance)+":  "
			+ QuakeUtils.round(distanceKm*0.62137, 1)
			+ " mi";
		}
		return res; 
	}
	
 
	public  String speedText() {
		// the first call only records the starting time and distance
		if (lastTimeMillis  == 0) {
			lastTimeMillis = System.currentTimeMillis();
			lastDistanceKm  =  moon.distanceAu * MoonAltitude.AU_KM;
			return "";
		}
			// Milliseconds since the previous call. Both statics are then overwritten, so the next
			// call measures from this moment.
			double  diff = System.currentTimeMillis() - lastTimeMillis;
			
			lastTimeMillis = System.currentTimeMillis();
			// Previous distance minus current distance: a positive value means the Moon came
			// closer, so zero or a negative value is labelled receding.
			double differnce =	 (lastDistanceKm - moon.distanceAu * MoonAltitude.AU_KM);
			lastDistanceKm  =  moon.distanceAu * MoonAltitude.AU_KM;
			String unit;
			if (Double.compare(differnce, 0) <= 0){
				unit = context.getString(R.string.receding_with);
			} else {
				unit = context.getString(R.string.aaproaching_with);
			}
			
			
			String res=  " "+ unit +" ";
			try {
				// Turns the change per elapsed second into km/h. For example, 10 km closer over
				// 20000 ms gives 10*3600/20 = 1800 km/h. The sign is dropped with abs because the
				// label already carries the direction.
				double kmph =  differnce *3600 / (diff/1000);
			
				// A zero rate, as when the distance did not change, yields no text.
				if (Double.compare(kmph, 0) == 0)
					return "";
				if (! AppSettings.unitSystem.equals("metric")){
				
					res =  res + Math.abs(QuakeUtils.round(kmph*0.62137, 1)) + " mi/h";
				}else
					res =  res + Math.abs(QuakeUtils.round(kmph, 1)) + " km/h";
				return res;
			} catch (Exception e) {
				return "";
			}
		 
		
	}
	 
	public   String ageText() {
		return " "+ context.getString(R.string.age) + ":     "
				+ QuakeUtils.round(moon.ageDays, 2) + " "+context.getString(R.string.days);
	}

 
	/**
	 * Unlike rise and set, a failure here still returns the label and the maximum elevation, with
	 * an empty time part.
	 */
	public  String transitRelativeText() {

		String set = "";
		try {
			String relative = ""
					+ DateUtils.getRelativeDateTimeString(context,
							MoonAltitude.toDate(moon.transitTime).getTime(),
							DateUtils.MINUTE_IN_MILLIS,
							DateUtils.WEEK_IN_MILLIS, 0);
	
			String[] items = relative.split(",");
			if (items != null) {
				if (items.length == 2) {
	
					relative = items[0] + " "+ context.getString(R.string.at) + " "
							+ DateUtils2.formatDate(
									MoonAltitude.toDate(moon.transitTime), AppSettings.timeFormat);
				} else {
	
					relative = " "+context.getString(R.string.at) + " "
							+ DateUtils2.formatDate(
									MoonAltitude.toDate(moon.transitTime) , AppSettings.timeFormat);
				}
			}
			set = relative + " " +context.getString(R.string.on)+ " "
					+ DateUtils2.formatDate(
							MoonAltitude.toDate(moon.transitTime), AppSettings.dateFormat);
	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return " "+ context.getString(R.string.transit)+ ": " + set
				+ " (" + context.getString(R.string.max_elev) + " "+ QuakeUtils.round(maxElevation, 2) + "º)";
	}

 
	/**
	 * Gives only the absolute time and date, without the relative phrase used by
	 * transitRelativeText.
	 */
	public  String transitTimeText() {
		String set = "";
		try {
		set = context.getString(R.string.at) + " "
				+ DateUtils2.formatDate(
						MoonAltitude.toDate(moon.transitTime), AppSettings.timeFormat)
				+ " on "
				+ DateUtils2.formatDate(
						MoonAltitude.toDate(moon.transitTime), AppSettings.dateFormat);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return " "+context.getString(R.string.transit)+ ": " + set + " (" + context.getString(R.string.max_elev) + " "
				+ QuakeUtils.round(maxElevation, 2) + "º)";
	}
}
