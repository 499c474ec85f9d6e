/*
 * Keeps a process-wide list of quake notices, each tagged 0 for a nearby quake or 1 for a
 * significant one, and stores it in an app-private file between runs. checkForNewAlerts scans the
 * downloaded quakes in GcmIntentService.quakes and adds a notice for each new quake that meets the
 * distance, age and magnitude settings. It then saves, sorts newest first, trims to 100, marks old
 * notices notified and recounts the unnotified ones per type. computeAlertPercentages walks the
 * same quakes to refresh stored notices, pick the quakes to highlight and rate the past day's
 * activity against fixed expected values. Each method that reads or changes the list's contents
 * holds a lock on that list.
 */
package com.bravotro.android.earthquakestracker;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;

import com.bravotro.android.earthquakestracker.utils.AppSettings;
import com.bravotro.android.earthquakestracker.utils.EarthquakeMarker;
import com.bravotro.android.earthquakestracker.utils.QuakeNotice;
import com.bravotro.android.earthquakestracker.utils.QuakeUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

public class AlertManager {


    /**
     * Shared by every AlertManager instance and loaded from disk by the first constructor given a
     * non-null context. The list object itself is the lock for all list operations.
     */
    static ArrayList<QuakeNotice> alerts;

    private Context appContext;
    /**
     * Counts of unnotified nearby (type 0) and significant (type 1) notices. countAlerts sets them
     * at the end of checkForNewAlerts, and they are zero until then.
     */
    int nearbyAlertCount;
    int significantAlertCount;

    /**
     * Counters start at 0 on each instance. With a null context nothing is loaded and appContext
     * stays null. computeAlertPercentages then returns zeros, and checkForNewAlerts returns all
     * false once at least one alert kind is enabled.
     */
    public AlertManager(Context paramContext) {

        nearbyAlertCount=0;
        significantAlertCount=0;

        if (paramContext == null) return;

        appContext = paramContext;
        // The null check and the load run under the class lock, so two managers built at the same
        // moment cannot both load the file and replace each other's list.
        synchronized (AlertManager.class) {
            if (alerts == null) {
                alerts = loadAlerts(appContext);
            }
        }

    }

    /**
     * Appends with no duplicate check; checkForNewAlerts skips quakes whose id already has a
     * notice before it calls this. A null context drops the notice.
     */
    private void addAlert(android.content.Context paramContext, QuakeNotice paramQuakeNotice)
    {
        if (paramContext == null) return;

        synchronized (alerts) {
            alerts.add(paramQuakeNotice);
        }
    }

    /**
     * Linear scan that returns the list position of the first notice whose quake id matches, or
     * -1. The lock is reentrant, so a caller that already holds it, as computeAlertPercentages
     * does, can call this.
     */
    private int findAlertIndex(long paramLong) {

        int quakeId=0;synchronized (alerts) {
            for(final QuakeNotice alert : alerts){
                Earthquake quake=alert.quake;
                if (quake.id == paramLong) return quakeId;
                quakeId++;
            }
            return -1;
        }
    }



    /**
     * Reads back the list written by saveAlerts. Any failure, including no file yet on first run
     * or data that cannot be deserialized, prints the trace and yields an empty list.
     */
    private ArrayList<QuakeNotice> loadAlerts(Context paramContext) {

        if (paramContext == null) return null;
        try (FileInputStream in = paramContext.openFileInput("alertsData.dat")) {
            return (ArrayList<QuakeNotice>) new ObjectInputStream(in).readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<QuakeNotice>();
    }

    /**
     * Marks a notice notified once its quake is older than dataTtlMs (significant) or
     * refreshExpiryMs (nearby), counted from the quake time. Runs only when
     * AppSettings.autoDismissOlderAlerts is true.
     */
    private void removeExpiredAlerts() {

        long time=0;
        if (AppSettings.autoDismissOlderAlerts) {
            synchronized (alerts) {

                for (final QuakeNotice alert : alerts) {
                    Earthquake quake=alert.quake;
                    time=quake.time.getTime();

                    // For example, with refreshExpiryMs of one hour, a nearby notice for a
                    // 61-minute-old quake is marked notified. The notice stays in the list and
                    // only stops being counted.
                    if (alert.index==1) {
                        if (System.currentTimeMillis() - time > AppSettings.dataTtlMs) alert.markNotified();
                    }
                    else {
                        if (System.currentTimeMillis() - time > AppSettings.refreshExpiryMs) alert.markNotified();
                    }
                }
            }
        }

    }

    /**
     * Recomputes both counters from scratch. Notices already notified are skipped, and a type
     * other than 0 or 1 is counted in neither.
     */
    private void countAlerts() {
        synchronized (alerts) {
            significantAlertCount = 0;
            nearbyAlertCount = 0;

            for(final QuakeNotice alert : alerts){
                if (alert.notified==false) {
                    if (alert.index==1) significantAlertCount++;
                    if (alert.index==0) nearbyAlertCount++;
                }
            }

        }
    }


    private void sortAlerts()
    {
        synchronized (alerts) {
            // Sorts newest quake first. A notice with no time compares equal to every other, so
            // time does not decide its place.
            Collections.sort(alerts, new Comparator<QuakeNotice>() {
                @Override
                public int compare(QuakeNotice first, QuakeNotice second) {
                    if ((first.quake.time == null)|| (second.quake.time == null)) return 0;
                    return second.quake.time.compareTo(first.quake.time);
                }
            });
        }
    }

    /**
     * Relies on sortAlerts having run first, so removing from the end drops the oldest notices;
     * for example, 103 notices lose the three oldest.
     */
    private void trimAlerts() {

        synchronized (alerts) {

            while (alerts.size() > 100) {
                alerts.remove(alerts.size() - 1);
            }
        }
    }

    /**
     * Marks every notice of the given type notified: 0 for nearby, 1 for significant.
     */
    void dismissAlertsOfType(int paramInt)
    {
        synchronized (alerts) {

            for(final QuakeNotice alert : alerts){
                if (alert.index==paramInt)
                    alert.markNotified();
            }
        }
    }

    /**
     * Marks every notice whose quake has the given id as notified; an unknown id changes nothing.
     */
    void dismissAlert(long paramLong)
    {
        synchronized (alerts) {

            for(final QuakeNotice alert : alerts){
                Earthquake quake=alert.quake;
                if (quake.id==paramLong)
                    alert.markNotified();
            }
        }
    }


    /**
     * Serializes the whole list into the app-private file, replacing what it held, while the list
     * lock keeps the snapshot consistent. Returns false for a null context or for any I/O or
     * serialization failure, after printing the trace.
     */
    boolean saveAlerts(Context paramContext) {
        if (paramContext == null) return false;
        try (FileOutputStream out = paramContext.openFileOutput("alertsData.dat", Context.MODE_PRIVATE)) {
            ObjectOutputStream objectOut = new ObjectOutputStream(out);

            synchronized (alerts) {

                objectOut.writeObject(alerts);

            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Returns {count percent, energy percent} for the past 24 hours. On the way it refreshes each
     * stored notice with the newest data for its quake, passes the chosen quakes to
     * QuakeUtils.updateHighlightedQuakes and saves the notices.
     */
    int[] computeAlertPercentages() {
        int[] arrayOfInt = {0, 0}; // % time count , % energy


        if (appContext == null) return arrayOfInt;

        Earthquake largestQuake=null,closestQuake=null;
        int index=-1;int largestQuakeIndex=-1;int closestQuakeIndex=-1;

        int quakesSizeInPast24Hours=0; double maxLikelyCountInPast24Hours=0,maxLikelyEnargyInPast24Hours=0,totalEnergyInPast24Hours=0;
        double maxMag=0,minDist=0;
        synchronized (alerts) {
            try {
                // Each of these three settings turns the statistics off. Returning here also skips
                // the notice refresh, the highlight update and the save.
                if (AppSettings.historicalMode) return arrayOfInt;
                if (!AppSettings.realtimeStatistic) return arrayOfInt;
                if (AppSettings.filterByMessageNotif) return arrayOfInt;

                // figure out % count only when at least one side of the area reaches the edge of the world
                boolean worldArea = !((Double.compare(AppSettings.maxLatitude, 89.9)!=0) && (Double.compare(AppSettings.maxLongitude, 179.9)!=0) && (Double.compare(AppSettings.minLongitude, -179.9)!=0) && (Double.compare(AppSettings.minLatitude, -89.9)!=0));

                // The cutoff is 86,400,000 ms before now; only quakes at or after it feed the
                // statistics and highlights.
                long t = System.currentTimeMillis() - (24 * 60 * 60 * 1000); // 24 hours


                // Expected values are set only for a threshold of exactly 0, 2, 3, 4, 5 or 6. Any
                // other threshold leaves them 0, and both percentages then stay 0.
                if (worldArea) {
                    // expected quake count and energy for the minimum magnitude
                    if (Double.compare(AppSettings.nearbySoundMagnitude, 0) == 0) {
                        maxLikelyCountInPast24Hours = 137.5341;
                        maxLikelyEnargyInPast24Hours = 4322.493;
                    } else if (Double.compare(AppSettings.nearbySoundMagnitude, 2) == 0) {
                        maxLikelyCountInPast24Hours = 112.17;
                        maxLikelyEnargyInPast24Hours = 4211.244;
                    } else if (Double.compare(AppSettings.nearbySoundMagnitude, 3) == 0) {
                        maxLikelyCountInPast24Hours = 47.3177;
                        maxLikelyEnargyInPast24Hours = 3473.592;
                    } else if (Double.compare(AppSettings.nearbySoundMagnitude, 4) == 0) {
                        maxLikelyCountInPast24Hours = 22.909;
                        maxLikelyEnargyInPast24Hours = 2755.034;
                    } else if (Double.compare(AppSettings.nearbySoundMagnitude, 5) == 0) {
                        maxLikelyCountInPast24Hours = 4.6657;
                        maxLikelyEnargyInPast24Hours = 1125.8;
                    } else if (Double.compare(AppSettings.nearbySoundMagnitude, 6) == 0) {
                        maxLikelyCountInPast24Hours = 0.3875;
                        maxLikelyEnargyInPast24Hours = 1.8816;
                    }
                }

                // Walks the downloaded list directly. If that list changes during the loop, the
                // ConcurrentModificationException caught below skips the highlights, the save and
                // the percentages, so zeros are returned.
                Iterator itr = (Iterator) GcmIntentService.quakes.iterator();
                EarthquakeMarker marker = null;
                index=-1;
                while (itr.hasNext()) {
                    marker = (EarthquakeMarker) itr.next();
                    if (marker == null) continue;
                    index++;
                    if (marker.quake.time.getTime() >= t) {

                        // make sure largest quake in past hours time frame is computed
                        if (Double.compare(maxMag, marker.quake.magnitude) < 0) {
                            maxMag = marker.quake.magnitude; largestQuakeIndex=index;
                        }


                        // The reference point is myLatitude as latitude and myLongitude as longitude.
                        // At (0, 0) the range test is skipped.
                        if ((AppSettings.myLatitude!=0) || (AppSettings.myLongitude!=0)) {
                            Location locationA = new Location("");
                            locationA.setLatitude(AppSettings.myLatitude);
                            locationA.setLongitude(AppSettings.myLongitude);
                            Location locationB = new Location("");
                            locationB.setLatitude(marker.quake.latitude);
                            locationB.setLongitude(marker.quake.longitude);
                            int dist = (int) locationA.distanceTo(locationB); // meters
                            // Distance is in meters and is compared directly with proximityDistanceMeters.
                            if (dist <= AppSettings.proximityDistanceMeters) {
                                // Among quakes within range, this keeps the one with the greatest
                                // magnitude; minDist holds that magnitude and starts from 0.
                                if (Double.compare(minDist, marker.quake.magnitude) < 0) {
                                    minDist = marker.quake.magnitude; closestQuakeIndex=index;
                                }
                            }
                        }
                        if (worldArea) {
                            if (Double.compare(marker.quake.magnitude, AppSettings.nearbySoundMagnitude) >= 0) {
                                quakesSizeInPast24Hours++;

                                // Energy is taken as about e raised to the magnitude, so each
                                // extra unit of magnitude weighs roughly 2.7 times more.
                                totalEnergyInPast24Hours += Math.pow(2.718, marker.quake.magnitude);
                            }
                        }
                    }

                    // refresh the stored alert with the latest data of the same quake
                    int alertIndex = findAlertIndex(marker.quake.id);
                    // Runs for every non-null marker, not only those of the past 24 hours, so any
                    // quake still in the download refreshes its notice.
                    if (alertIndex != -1) alerts.get(alertIndex).quake.update(marker.quake);

                }

                largestQuake=null;closestQuake=null;
                // Without a qualifying quake the index stays -1, and null is passed for that
                // highlight.
                if (largestQuakeIndex>=0) largestQuake=GcmIntentService.quakes.get(largestQuakeIndex).quake;
                if (closestQuakeIndex>=0) closestQuake=GcmIntentService.quakes.get(closestQuakeIndex).quake;
                QuakeUtils.updateHighlightedQuakes(appContext,largestQuake,closestQuake);
                saveAlerts(appContext);
                if (worldArea) {

                    if (maxLikelyCountInPast24Hours != 0) {
                        double rt = (double)quakesSizeInPast24Hours;
                        // Scaled against twice the expected count, so 100 means double the usual
                        // activity. With threshold 4 and 46 quakes, 4600 / 45.818 gives 100.
                        arrayOfInt[0] = (int) (rt * 100 / (2*maxLikelyCountInPast24Hours));

                    }

                    if (maxLikelyEnargyInPast24Hours != 0)
                        arrayOfInt[1] = (int) (totalEnergyInPast24Hours * 100 / (2*maxLikelyEnargyInPast24Hours));
                }


                }  catch (ConcurrentModificationException ex) {

            }
        }
        return arrayOfInt;
    }


    /**
     * Returns {new nearby notice added, new significant notice added, quake data available}. With
     * both alert kinds disabled it returns {false, false, true} and does nothing else. With no
     * context, or a missing or empty quake list, all three are false.
     */
    public boolean[] checkForNewAlerts() {

        final boolean[] arrayOfBool={false,false,true};

        if (!AppSettings.proximityAlertEnabled) // nearby quake alerts
            if (!AppSettings.magnitudeAlertEnabled) // significant quake alerts
                return  arrayOfBool;

        if (appContext == null) {
            arrayOfBool[0]=false; arrayOfBool[1]=false; arrayOfBool[2]=false;
            return  arrayOfBool;
        }

        if (GcmIntentService.quakes==null) {
            arrayOfBool[0]=false; arrayOfBool[1]=false; arrayOfBool[2]=false;
            return  arrayOfBool;
        }

        if (GcmIntentService.quakes.size()==0) {
            arrayOfBool[0]=false; arrayOfBool[1]=false; arrayOfBool[2]=false;
            return  arrayOfBool;
        }

        // The user's position from settings is the fixed point for every distance. quakeLocation
        // is a single object refilled for each marker.
        Location epicenterLocation = new Location("");
        epicenterLocation.setLatitude(AppSettings.myLatitude);
        epicenterLocation.setLongitude(AppSettings.myLongitude);

        Location quakeLocation= new Location("");

        // cal holds the time of this call and is not moved during the loop, so every quake is aged
        // against the same instant.
        Calendar cal = Calendar. getInstance();
        Calendar time = Calendar. getInstance();
        try {

            for(final EarthquakeMarker marker : GcmIntentService.quakes){

                if (marker==null) continue;

                // A quake that already has a notice of either type is skipped, so a quake can gain
                // notices only in the first pass where it qualifies.
                if (findAlertIndex(marker.quake.id) != -1) continue;
                time.setTime(marker.quake.time);
                // Only quakes of the past 24 hours pass, so a quake at 23:59 checked at 00:01 is
                // still taken.
                long diff = cal.getTimeInMillis() - time.getTimeInMillis();

                // Age is measured from cal, so a quake exactly 86,400,000 ms old is already
                // skipped.
                if (diff >= 24 * 60 * 60 * 1000) continue;

                if (AppSettings.proximityAlertEnabled) { // alert nearby quakes
                    // check if quake is within the marker scale radius and within
                    // refresh time


                    if ((AppSettings.myLatitude != 0) || (AppSettings.myLongitude != 0)) {
                        // Reached only when the user's position is not exactly (0, 0), which is
                        // treated as unset.
                        quakeLocation.setLatitude(marker.quake.latitude);
                        quakeLocation.setLongitude(marker.quake.longitude);
                        int dist = (int) epicenterLocation.distanceTo(quakeLocation); // meters

                        // A nearby alert needs a distance within proximityDistanceMeters meters, an age
                        // under refreshExpiryMs and a magnitude of at least proximityMinMagnitude.
                        if (dist <= AppSettings.proximityDistanceMeters)
                            if (System.currentTimeMillis() - marker.quake.time.getTime() < AppSettings.refreshExpiryMs)
                                if (marker.quake.magnitude >= AppSettings.proximityMinMagnitude) {
                                    QuakeNotice alert = new QuakeNotice(marker.quake, 0);
                                    addAlert(appContext, alert);
                                    arrayOfBool[0] = true;
                                }
                    }
                }
                // A significant alert needs a magnitude of at least magnitudeAlertMinMagnitude and an age under
                // dataTtlMs, regardless of distance.
                if (AppSettings.magnitudeAlertEnabled) {
                    // alert significant quakes
                    if  (marker.quake.magnitude >= AppSettings.magnitudeAlertMinMagnitude)
                        if (System.currentTimeMillis() - marker.quake.time.getTime() < AppSettings.dataTtlMs) {
                            // Type 1 marks a significant notice. Neither branch skips the other,
                            // so one quake can get both a nearby and a significant notice in the
                            // same pass.
                            QuakeNotice alert=new QuakeNotice(marker.quake, 1);
                            addAlert(appContext, alert);
                            arrayOfBool[1]=true;
                        }
                }

            }

            // Saving happens before sorting, trimming and expiry, so the file holds the list as it
            // was just after the additions.
            saveAlerts(appContext);
            sortAlerts();
            trimAlerts();
            removeExpiredAlerts();

            // On first run every notice just loaded or added is marked notified, so none of them
            // counts as pending. The cleared flag is written to the default shared preferences.
            if (AppSettings.firstTime) {
                AppSettings.firstTime=false;

                BaseEqActivity.preferences=PreferenceManager.getDefaultSharedPreferences(appContext);
                BaseEqActivity.preferences.edit().putBoolean(appContext.getResources().getString(R.string.PREFERENCE_KEY_IS_FIRST_TIME),AppSettings.firstTime).commit();
                dismissAlertsOfType(1);
                dismissAlertsOfType(0);
            }
            // Runs last so the counters reflect the additions, the expiry and any first-run
            // dismissal.
            countAlerts();
        }
        catch (Exception ex) {}

        // If any step above throws, the flags set up to that point are still returned.
        return arrayOfBool;
    }





}
