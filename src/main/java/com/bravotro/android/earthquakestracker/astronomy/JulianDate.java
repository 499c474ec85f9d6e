/*
 * Converts the local calendar fields of a java.util.Date, or of the current time, into a Julian
 * day number through setDateTime, which rejects out-of-range fields and applies the Gregorian
 * century correction once the packed yyyymmdd value reaches 15821015. The Date's zone offset is
 * kept beside the result so getLocalJulianDay can add it, and greenwichSiderealTime turns a Julian
 * day into degrees.
 */
package com.bravotro.android.earthquakestracker.astronomy;

import com.bravotro.android.earthquakestracker.utils.MonthLengths;

import java.util.Date;

public class JulianDate {
	
	/**
	 * Minutes from getTimezoneOffset divided by 60, positive west of UTC, so UTC-5 gives 5.0.
	 */
	private double timezoneHours;
	private double julianDay = 0.0;
	private boolean valid = true;
	
	public JulianDate() {
		Date d = new Date();
		timezoneHours = d.getTimezoneOffset()/60.0;
		this.setToNow();
		
	}
	
	public JulianDate(Date d) {
		timezoneHours = d.getTimezoneOffset()/60.0;
		setFromDateFields(d);
		
	}
	
    private boolean isLeapYear(int year) {
        boolean leapYear = (year % 4 == 0);
        // Before 1600 the every-fourth-year rule alone applies; later, century years count only
        // when divisible by 400, so 1900 is not a leap year and 2000 is.
        if (year < 1600) {
            return leapYear;
        }
        return (leapYear && ((year % 400 == 0) || !(year % 400 == 100 || year % 400 == 200 || year % 400 == 300)));
    }
    
    public double getJulianDay() {
    	return julianDay;
    }
    
    double greenwichSiderealTime(double jd) {
        double d = jd - 2451545.0;
        double d100 = d/36525.0;
        return normalizeDegrees(280.46061837 + (360.98564736629 * d) + (0.000387933*d100*d100) - (d100*d100*d100/38710000.0));
    }
	
	public void setDate(Date d) {
		timezoneHours = d.getTimezoneOffset()/60.0;
		setFromDateFields(d);
		
	}
	
    public boolean setDateTime(int year, int month, double day, int hours, int minutes, int seconds) {
        boolean invalidDate = false;
        {
            if (year < -4712 || month < 1 || month > 12) {
                invalidDate = true;
            } else {
                int monthDays = isLeapYear(year) ? 29 : MonthLengths.daysInMonth[month-1];
                if (month == 2) {
                	if (day < 1.0 || (int)day >  monthDays ) {
                		invalidDate = true;
                	}
                } else {
                	if (day < 1.0 || (int)day > MonthLengths.daysInMonth[month-1] ) {
                		invalidDate = true;
                	}
                }
            }
        }
        
        if (invalidDate) {
        	return false;
        }
        
        int m, y;
        int b; // Gregorian calendar correction
            
        // January and February count as months 13 and 14 of the previous year, which puts the leap
        // day at the end of the counted year.
        y = (month > 2) ? year : (year - 1);
        m = (month > 2) ? month : (month + 12);
        
        b = 0;
       
        if ( (year*10000 + month*100 + day) >=  15821015) {
            int a = (y / 100);
            b = 2 - a + (a / 4);
        }
	    
        // Example: 2000-01-01 12:00:00 gives y=1999, m=13, b=-13, so 2452653 + 428 + 1.5 - 13 -
        // 1524.5 = 2451545.0.
        julianDay = (int)(365.25 * (y + 4716)) + (int)(30.6001 * (m + 1)) + (day + ((hours + (minutes / 60.0) + (seconds / 3600.0)) / 24.0)) + b - 1524.5;
        valid = true;
        return true;
	}
	
	public double getLocalJulianDay() {
		return julianDay + timezoneHours/24.0;
	}
	

    double normalizeDegrees(double angle) {
        // Java's % keeps the dividend's sign, so -30 stays -30 and is then lifted to 330.
        angle %= 360.0;
        if (angle < 0) {
            angle += 360.0;
        }
        return angle;
    }
    
    public void setFromDateFields(Date d) {
    	// getYear counts from 1900 and getMonth is zero-based; setDateTime's result is dropped, so
    	// on rejected fields julianDay keeps its earlier value.
    	this.setDateTime(d.getYear()+1900, d.getMonth()+1, 
    			d.getDate(), d.getHours(), d.getMinutes(), 
    			d.getSeconds());
    }
    
    public void setToNow() {
    	Date d = new Date();
    	this.setDateTime(d.getYear()+1900, d.getMonth()+1, 
    			d.getDate(), d.getHours(), d.getMinutes(), 
    			d.getSeconds());
    }

}
