/*
 * Computes the Moon's equatorial position, plus the Sun's longitude and equatorial coordinates,
 * for one instant held in a JulianDate, using a short series of periodic terms. Callers set the
 * instant through a constructor or setDate and then call computePositions, which fills the shared
 * fields; getIllumination, getHourAngle and getDeclination rely on those fields, so before it runs
 * they see defaults or the previous instant's results. The static moonElevation works separately,
 * handing an earthquake's time and coordinates to MoonAltitude.
 */
package com.bravotro.android.earthquakestracker.astronomy;

import android.content.Context;

import com.bravotro.android.earthquakestracker.Earthquake;
import com.bravotro.android.earthquakestracker.utils.QuakeUtils;

import java.util.Date;

public class MoonPosition {
	double sunLongitude = 0.0;
	double sunMeanAnomaly = 0.0;
	double moonLongitude = 0.0;
	double moonArgLatitude = 0.0;
	double equationOfCenter = 0.0;
	double evectionCorrection = 0.0;
	double unusedAngle = 0.0;
	final double twoPi = 2.0*Math.PI;
	final double nodeRate = 0.229971504218;
	private double rightAscension;
	public boolean visible = false;
	public boolean valid = false;
	private double declination;
	private double rightAscensionDeg;
	private double declinationDeg;
	private double sunRightAscension;
	private double sunDeclination;
	private double moonEclipticLatitude;
	private double geocentricRightAscension;
	/**
	 * Written by getIllumination as Moon minus Sun longitude in degrees, not wrapped.
	 */
	double elongationDeg = 0.0;
	private final JulianDate julianDate;
	private final JulianDate jdSunriseScratch;
	private final JulianDate jdMoonriseScratch;
	private final JulianDate jdSunsetScratch;
	private final JulianDate jdMoonsetScratch;
	Date date = null;
	
	public MoonPosition() {
		date = new Date();
		julianDate = new JulianDate();
		jdSunriseScratch = new JulianDate();
		jdMoonriseScratch = new JulianDate();
		jdSunsetScratch = new JulianDate();
		jdMoonsetScratch = new JulianDate();
	}
		
    public static double normalizeDegrees( double degrees ) {
            // Floor-based wrap into [0, 360) that also handles negatives, so -30 becomes 330.
            return( degrees - Math.floor( degrees/360 ) * 360.0 );
	}
    
    /**
     * Returns {flag, altitude in degrees}, with flag 1 when the altitude is at or above 0 and -1
     * otherwise; a null Context, a null formatted time or any exception yields {-1, 0.0}.
     */
    public static double[] moonElevation(Context ctx, Earthquake quake) {
    	double[] result = new double[2];
    	
    	if (ctx == null) {
    		result[0] = -1;
    		result[1] = 0.0;
    		return result;
    	}
	    	
	    if (QuakeUtils.formatTime(ctx, quake.time, false, "24") == null) {
	    	result[0] = -1;
    		result[1] = 0.0;
    		return result;
	    }
	    	
	    try {
	    	MoonAltitude moon  = new MoonAltitude(quake.time, quake.latitude, quake.longitude);
	    	moon.compute();
	    	result[1] = Math.toDegrees(moon.altitude);
	    	if (Double.compare(result[1], 0.0) >= 0 ) {
	    		result[0] = 1;
	    	} else {
	    		result[0] = -1;
	    	}
	    	
	    	return result;
	    	
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	result[0] = -1;
    		result[1] = 0.0;
	    	return result;
	    }
	    	    		    		
    }

	
	/**
	 * Loops instead of taking a remainder and leaves exactly twoPi unchanged, so the range is [0,
	 * twoPi].
	 */
	private double normalizeRadians( double radians ) {
		while( radians > twoPi ) radians -= twoPi;
		while( radians < 0 ) radians += twoPi;
		return( radians );
	}

	private double toRadians( double degrees ) {
		return( Math.toRadians( degrees ) );
	}
	
    private double obliquityOfEcliptic( double jd ) {
            // t counts 36525-day centuries from JD 2415020.0; the polynomial is in arcseconds,
            // hence the division by 3600 before subtracting from the degree constant.
            final double t = (jd - 2415020.0)/36525.0;
            return toRadians(
            	23.452294 - (46.845  + (0.0059 - 0.00181*t)*t)*t/3600.0 );
    }
    
    public double getIllumination() {
        // Meaningful only after computePositions. Example: an elongation of 90 gives 50, while 270
        // gives -50, the sign marking elongations past 180 degrees.
        elongationDeg = Math.toDegrees(moonLongitude - sunLongitude);
        double result = ((1.0-Math.cos(Math.toRadians(elongationDeg)))/2.0)*100;
        return (0.0 < normalizeDegrees(elongationDeg)-180) ? -result : result;        
    }
   
  	public MoonPosition(Date d) {
  		date = d;
  		julianDate = new JulianDate(date);
  		jdSunriseScratch = new JulianDate();
		jdMoonriseScratch = new JulianDate();
		jdSunsetScratch = new JulianDate();
		jdMoonsetScratch = new JulianDate();
	}
	
  	public void setDate(Date d) {
  		// Only the stored instant changes; the position fields keep the old results until
  		// computePositions runs again.
  		date = d;
  		julianDate.setDate(d);
  	}
	
  	public void computePositions() {
		// days since JD 2444238.5
		final double epochFraction = julianDate.getLocalJulianDay() - 2444238.5;
		toRadians( epochFraction ); // result is not used
		// One full turn per 365.2422 days of epochFraction, wrapped into [0, twoPi].
		final double meanLongitude = normalizeRadians( twoPi*epochFraction / 365.2422 );
    	sunMeanAnomaly = meanLongitude + 4.86656333799 - 4.93223768664;
    	if (sunMeanAnomaly < 0.0) sunMeanAnomaly += twoPi;
    	equationOfCenter = 0.033436 * Math.sin( sunMeanAnomaly );
    	sunLongitude = meanLongitude + equationOfCenter + 4.86656333799;
    	if (sunLongitude > twoPi) sunLongitude += twoPi;
		// The mean terms grow linearly with days: longitude by 13.1763966 degrees per day, anomaly
		// by that less 0.1114041, while the node angle falls by 0.052953 degrees per day.
		final double moonMeanLongitude = normalizeRadians( toRadians( 13.1763966 * epochFraction ) +
          1.13403577981);
		final double moonMeanAnomaly = normalizeRadians( moonMeanLongitude - toRadians( 0.1114041 * epochFraction ) - 6.09788480005 );
      	final double moonNormalizedNodeLong = normalizeRadians( 2.65203528587 -
          toRadians( epochFraction * 0.052953 ));
	  	// These corrections read sunLongitude, so the Sun block above must run first.
	  	final double moonEvection = toRadians( 1.2739 * Math.sin( 2*(moonMeanLongitude - sunLongitude ) - moonMeanAnomaly ));
	    final double moonAnnualEquation = toRadians( 0.1858 * Math.sin( sunMeanAnomaly ));
	    moonArgLatitude = moonMeanAnomaly + moonEvection  - moonAnnualEquation  - toRadians( 0.37 * Math.sin(sunMeanAnomaly ));
	    evectionCorrection = toRadians( 6.2886 * Math.sin( moonArgLatitude ));
	    final double moonThirdCorrection = toRadians( 0.214 * Math.sin(2.0*moonArgLatitude));
	    moonLongitude = moonMeanLongitude + moonEvection + evectionCorrection  - moonAnnualEquation + 
          moonThirdCorrection;
        // This term uses the already corrected moonLongitude, so it has to follow the sum above.
        moonLongitude += toRadians( 0.6583 * Math.sin( 2*(moonLongitude - sunLongitude )));
      
		final double nodeLongitudeCorrection = toRadians( 0.16 * Math.sin( sunMeanAnomaly ) );
       	final double nodeLongitude = moonNormalizedNodeLong - nodeLongitudeCorrection;
	
		// The Moon's longitude measured from the node is tilted by a fixed angle to give an
		// ecliptic longitude, stored in geocentricRightAscension, and the ecliptic latitude; the
		// lines below convert these to declination and right ascension using the obliquity.
		geocentricRightAscension = Math.atan2( Math.sin( moonLongitude - nodeLongitude)*Math.cos( 0.0898041015189 ),
     		Math.cos( moonLongitude - nodeLongitude ) ) + nodeLongitude;
		moonEclipticLatitude = Math.asin( Math.sin( moonLongitude - nodeLongitude ) * Math.sin( 0.0898041015189 ) );
		final double obliquity = obliquityOfEcliptic( julianDate.getJulianDay() );
		declination = Math.asin( Math.sin( moonEclipticLatitude) * Math.cos( obliquity ) +
              Math.cos( moonEclipticLatitude) * Math.sin( obliquity ) * Math.sin( geocentricRightAscension) );
		declinationDeg = Math.toDegrees(declination);
		rightAscension = Math.atan2( Math.sin( geocentricRightAscension ) * Math.cos( obliquity ) -
               Math.tan( moonEclipticLatitude) * Math.sin( obliquity ), Math.cos( geocentricRightAscension) );
		rightAscensionDeg = Math.toDegrees(rightAscension);
		if (rightAscensionDeg > 180.0)
			rightAscensionDeg += -360;
		else if (rightAscensionDeg < -180.0)
			rightAscensionDeg = 360 - Math.abs(rightAscensionDeg);
		
    	// The Sun is taken at zero ecliptic latitude, so sin(obliquity) times sin(longitude) gives
    	// its declination directly; both results stay in radians.
    	sunDeclination    = Math.asin( Math.sin( obliquity ) * Math.sin( sunLongitude) );
		sunRightAscension = Math.atan2( Math.sin( sunLongitude) * Math.cos( obliquity ), Math.cos( sunLongitude) );
		
	}
  	
  	/**
  	 * Needs computePositions first. The Greenwich hour angle (sidereal time less right
  	 * ascension), in degrees and not wrapped, so it can fall outside [0, 360).
  	 */
  	public double getHourAngle() {
  		double theta0 = julianDate.greenwichSiderealTime(julianDate.getLocalJulianDay());
  		return theta0 - Math.toDegrees(rightAscension);
  	}
  	
  	/**
  	 * Degrees from the radian value set by computePositions.
  	 */
  	public double getDeclination() {
  		return Math.toDegrees(declination);
  	}

}
