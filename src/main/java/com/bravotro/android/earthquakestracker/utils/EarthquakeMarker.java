/*
 * Keeps one Earthquake together with the Google Maps marker and optional outline circle drawn for
 * it. The icon is picked by magnitude band (up to 4.9 green, above 4.9 up to 6.9 orange, above 6.9
 * red) and by AppSettings.markerStyle. showOnMap clears earlier map objects, builds MarkerOptions
 * through prepareMarker and updateMarkerOptions, then adds the marker and, if the magnitude
 * qualifies, a circle. showInfoWindow rebuilds the options with an HTML snippet, switches to the
 * larger icon and sets infoWindowShown. refreshMarker switches back to the small icon, hides the
 * window and clears that flag, which updateMarkerOptions reads to choose between icon sets.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import com.bravotro.android.earthquakestracker.Earthquake;
import com.bravotro.android.earthquakestracker.R;

import java.io.Serializable;

import static android.text.format.DateUtils.MINUTE_IN_MILLIS;
import static android.text.format.DateUtils.WEEK_IN_MILLIS;
import static android.text.format.DateUtils.getRelativeDateTimeString;
import static com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource;

public class EarthquakeMarker implements Serializable {
    /**
     * Built fresh in the constructor and changed in place by updateQuake, so the final reference
     * stays the same for the life of the marker.
     */
    final public Earthquake quake;
    /**
     * Null until showOnMap adds the marker to the map, and null again after clearMapObjects;
     * refreshMarker and showInfoWindow do nothing while it is null.
     */
    public Marker marker;
    /**
     * Built lazily; a null value tells prepareMarker to rebuild it, and clearMapObjects resets it
     * to null whenever it removes a marker.
     */
    public MarkerOptions markerOptions = null;
    public boolean visible = true;
    public boolean highlighted = false;
    /**
     * HTML text rebuilt only when updateMarkerOptions runs with iwindow true; refreshMarker and
     * showInfoWindow copy it onto the marker as its snippet.
     */
    private String  snippet = "";
    /**
     * True after showInfoWindow and false after refreshMarker; updateMarkerOptions uses it to pick
     * the medium icons (true) or the small ones (false).
     */
    private boolean infoWindowShown = false;
    public boolean pending = false;
    /**
     * Set by showOnMap only when a circle is drawn for this quake; clearMapObjects removes it from
     * the map.
     */
    Circle circle = null;

    public EarthquakeMarker(Earthquake newQuake) {
        // Stores a new Earthquake built from newQuake rather than the caller's reference.
        quake = new Earthquake(newQuake);
        visible = true;
    }

    /**
     * Options are dropped only when a marker existed, so the next prepareMarker call after a
     * removal always rebuilds them from current settings.
     */
    public void clearMapObjects() {
        if (marker != null) {
            marker.remove();
            marker = null;
            if (markerOptions != null)
                markerOptions = null;
        }
        if (circle != null)
            circle.remove();
    }

    /**
     * Builds options without a snippet (iwindow false) and only when none exist, so options
     * already built are reused as they are.
     */
    public void prepareMarker(Context context, GoogleMap googleMap) {
        if (googleMap == null) return;
        if (context == null) return;
        if (markerOptions == null) {
            updateMarkerOptions(context, googleMap, false);
        }
    }

    /**
     * Returns without changes if either argument is null. Otherwise it sets icon, anchor and
     * position, and with iwindow true it also rebuilds snippet.
     */
    public void updateMarkerOptions(Context context, GoogleMap googleMap, boolean iwindow) {
        if (googleMap == null) return;
        if (context == null) return;
        double lat1 = quake.latitude;
        double lon1 = quake.longitude;
        LatLng latlng = new LatLng(quake.latitude, quake.longitude);
        if (markerOptions == null) markerOptions = new MarkerOptions();
        // Band edges, for example: 4.9 is green, 5.0 is orange, 6.9 is orange, 6.95 is red. A NaN
        // magnitude matches no band and leaves the icon as it was.
        if (quake.magnitude <= 4.9) {
            if (infoWindowShown) {
                if (AppSettings.markerStyle.equals(
                        context.getString(R.string.PREFERENCE_VALUE_MAP_MARKER_STYLE_DOT))) {
                    markerOptions.icon(fromResource(R.drawable.green_circle));
                } else
                    markerOptions.icon(fromResource(R.drawable.squat_marker_green_medium));
            } else {
                if (AppSettings.markerStyle.equals(
                        context.getString(R.string.PREFERENCE_VALUE_MAP_MARKER_STYLE_DOT))) {
                    markerOptions.icon(fromResource(R.drawable.green_circle_dis2));
                } else
                    markerOptions.icon(fromResource(R.drawable.squat_marker_green_small));
            }
        } else if (quake.magnitude > 4.9 && quake.magnitude <= 6.9) {
            if (infoWindowShown) {
                if (AppSettings.markerStyle.equals(
                        context.getString(R.string.PREFERENCE_VALUE_MAP_MARKER_STYLE_DOT))) {
                    markerOptions.icon(fromResource(R.drawable.orange_circle));
                } else
                    markerOptions.icon(fromResource(R.drawable.squat_marker_orange_medium));
            } else {
                if (AppSettings.markerStyle.equals(
                        context.getString(R.string.PREFERENCE_VALUE_MAP_MARKER_STYLE_DOT))) {
                    markerOptions.icon(fromResource(R.drawable.orange_circle_dis));
                } else
                    markerOptions.icon(fromResource(R.drawable.squat_marker_orange_small));
            }
        } else if (quake.magnitude > 6.9) {
            if (infoWindowShown) {
                if (AppSettings.markerStyle.equals(
                        context.getString(R.string.PREFERENCE_VALUE_MAP_MARKER_STYLE_DOT))) {
                    markerOptions.icon(fromResource(R.drawable.red_circle));
                } else
                    markerOptions.icon(fromResource(R.drawable.squat_marker_red_medium));
            } else {
                if (AppSettings.markerStyle.equals(
                        context.getString(R.string.PREFERENCE_VALUE_MAP_MARKER_STYLE_DOT))) {
                    markerOptions.icon(fromResource(R.drawable.red_circle_dis));
                } else {
                    markerOptions.icon(fromResource(R.drawable.squat_marker_red_small));
                }
            }
        }

        // Dot icons are centred on the epicentre; pin-style icons put their bottom centre on it.
        if (AppSettings.markerStyle.equals(
                context.getString(R.string
                        .PREFERENCE_VALUE_MAP_MARKER_STYLE_DOT)))
            markerOptions.anchor(0.5f, 0.5f);
        else {
            markerOptions.anchor(0.5f, 1f);
        }
        markerOptions.position(latlng);

        if (iwindow) {
            // Reset first because every line below is appended with +=.
            snippet = "";
            CharSequence relTime =
                    getRelativeDateTimeString(context,
                            quake.time.getTime(), MINUTE_IN_MILLIS, WEEK_IN_MILLIS, 0);
            snippet += "<b>" + relTime + "</b><br />";
            snippet += "UTC: " + "<b>"
                    + DateUtils2.formatDate(quake.time,
                    AppSettings.dateFormat + " " + AppSettings.timeFormat) + "</b><br />";
            snippet += context.getString(R.string.magnitude_str) + quake.magnitude + " " + quake.magType
                    + "</b><br />";

            // Any unitSystem value other than "metric" is treated as imperial.
            if (AppSettings.unitSystem.equals("metric")) {
                snippet += context.getString(R.string.depth_str) + quake.depth + " km</b><br />";
            } else {
                // Uses a km-to-miles factor rounded to one decimal, e.g. depth 10 km gives 6.2137,
                // shown as 6.2 mi.
                double mi = QuakeUtils.round((quake.depth * 0.62137), 1);
                snippet += context.getString(R.string.depth_str) + QuakeUtils.formatNumber(mi) + " mi</b><br />";
            }
            // Coordinates and distance are shown only when both coordinates are nonzero, so a
            // quake with a latitude or longitude of exactly 0 gets neither line.
            if ((quake.longitude != 0) && (quake.latitude != 0)) {
                String[] lonLatStr = QuakeUtils.formatCoordinates(lat1, lon1);
                snippet += context.getString(R.string.latitude_str) + lonLatStr[0] + "</b><br />";
                snippet += context.getString(R.string.longitude_str) + lonLatStr[1] + "</b><br />";
                // Distance is shown only once myLongitude or myLatitude is nonzero; until then a
                // waiting-for-location text appears.
                if (AppSettings.myLongitude != 0 || AppSettings.myLatitude != 0) {
                    int dist = QuakeUtils.distanceKm(quake);
                    if (AppSettings.unitSystem.equals("metric")) {
                        snippet += context.getString(R.string.distance_str) + Integer.toString(dist) + " km</b> ";
                    } else {
                        // Converts the whole-km distance and rounds, e.g. 100 km becomes
                        // Math.round(62.1371) = 62 mi.
                        snippet += context.getString(R.string.distance_str) + Math.round(dist * 0.621371) + " mi</b> ";
                    }
                    snippet += context.getString(R.string.away_str) + "<br />";
                } else {
                    snippet += context.getString(R.string.distance_waiting_for_location);
                }
            }
            // The magnitude is narrowed to float before the energy estimate.
            long estimatedEnergy = QuakeUtils.energyOf((float) quake.magnitude);
            snippet += context.getString(R.string.estimated_energu_str) + ": <b>"
                    + QuakeUtils.formatEnergy(estimatedEnergy) + "</b><br />";
            // The explanatory notes below are added only while the tutorial setting is off.
            if (!AppSettings.showTutorial) {
                String magScaleText = "";
                String magNotes = "";
                // Only the listed types add a scale heading and note; any other magType leaves
                // both strings empty.
                switch (quake.magType) {
                    case "ml":
                        magScaleText += "<br /><b>Richter magnitude (Local Magnitude ML):</b><br />";
                        magNotes += context.getString(R.string.richter_original)
                                + "";
                        break;
                    case "ms":
                        magScaleText += "<br /><b>Surface wave magnitude (Ms):</b><br />";
                        magNotes += context.getString(R.string.is_one_of)
                                + "";
                        break;
                    case "md":
                        magScaleText += "<br /><b>Earthquake Duration Magnitude Md:</b><br />";
                        magNotes += context.getString(R.string.use_total_duration)
                                + "";
                        break;
                    case "mb":
                        magScaleText += "<br /><b>Body wave magnitude Mb:</b><br />";
                        magNotes += context.getString(R.string.for_eq_measured)
                                + "";
                        break;
                    case "m":
                    case "mw":
                        magScaleText += "<br /><b>Moment magnitude M or Mw:</b><br />";
                        magNotes += context.getString(R.string.used_by_seismo)
                                + "";
                        break;
                }
                String magDepthnotes = "";
                // Exact comparisons, so only depths of exactly 10.0, 5.0 or 33.0 km get a note;
                // 10.1 gets none.
                if (Double.compare(quake.depth, 10.0d) == 0) {
                    magDepthnotes += "<br /><b>* " + context.getString(R.string.depth) + " 10 km:</b> "
                            + context.getString(R.string.usually_this_means) + ".";
                } else if (Double.compare(quake.depth, 5.0d) == 0) {
                    magDepthnotes += "<br /><b>* " + context.getString(R.string.depth) + " 5 km:</b> "
                            + context.getString(R.string.usually_this_means) + ".";
                } else if (Double.compare(quake.depth, 33.0d) == 0) {
                    magDepthnotes += "<br /><b>* " + context.getString(R.string.depth) + " 33 km:</b> "
                            + context.getString(R.string.usually_this_means) + ".";
                }
                String minMaxMagsText = "";
                // An initial magnitude of 0 counts as unknown. With initial 4.5 and current 4.8
                // the text reads "up from 4.5 to 4.8"; with initial 5.2 and current 4.9 it reads
                // "down to 4.9 from 5.2".
                if (Double.compare(quake.initialMagnitude, 0d) != 0) {
                    if (Double.compare(quake.initialMagnitude, quake.magnitude) != 0) {
                        if (Double.compare(quake.initialMagnitude, quake.magnitude) < 0) {
                            minMaxMagsText += "<br /><b>*</b> " +
                                    context.getString(R.string.eq_up_from)
                                    + " " + quake.initialMagnitude + " " + context.getString(R.string.to)
                                    + " <b>" + quake.magnitude + "</b>";
                        } else if (Double.compare(quake.initialMagnitude, quake.magnitude) > 0) {
                            minMaxMagsText += "<br /><b>*</b> " +
                                    context.getString(R.string.eq_down_to)
                                    + " " + quake.magnitude + " " + context.getString(R.string.from_eq_up_down)
                                    + " <b>" + quake.initialMagnitude + "</b>"
                            ;
                        }
                    }
                }
                // magNotes and the magnitude change text are appended only inside this block. A
                // change note is left out whenever there is no scale text and no depth note.
                if (!magScaleText.equals("") ||
                        !magDepthnotes.equals("")) {
                    snippet += "<br />";
                    if (!magScaleText.equals("")) {
                        snippet += "<b>*</b> " + context.getString(R.string.mag_scale_used)
                                + ": <b>" + quake.magType + "</b>";
                        snippet += magScaleText;
                    }
                    snippet += magNotes;
                    snippet += magDepthnotes;
                    snippet += minMaxMagsText;
                }
                // An antipode-related quake gets its own line, and the method returns before the
                // watch-mode checks.
                if (quake.hasAntipode == 1) {
                    snippet += context.getString(R.string.earthq_antipod_related);
                    return;
                }
                if (!AppSettings.antipodalWatch)
                    return;
                // The watch-mode text needs antipodalWatch, a magnitude of at least 5.0 and an age of
                // at most 7,200,000 ms (2 hours). A 4.95 quake is orange but gets no watch text.
                if (Double.compare(quake.magnitude, 5.0d) < 0)
                    return;
                // Age is measured against the device clock; a quake time later than now gives a
                // negative age and passes this check.
                if ((System.currentTimeMillis() - quake.time.getTime()) > (60 * 60 * 2 * 1000L))
                    return;
                snippet += context.getString(R.string.eq_antipode_whach_mode);
            }
        }
    }

    /**
     * Only the wrapped data changes; the marker, options and circle keep their old look until
     * refreshMarker or showOnMap runs.
     */
    void updateQuake(Earthquake newQuake) {
        quake.update(newQuake);
    }

    /**
     * Puts the marker back in its collapsed state: small icon, current title and snippet, info
     * window hidden. It does nothing when there is no marker.
     */
    public void refreshMarker() {
        if (marker == null) return;
        BitmapDescriptor myIcon = null;
        if (quake.magnitude <= 4.9) {
            // Dot style is matched here against the literal "markerDot", not the string resource
            // the other methods compare against.
            if (AppSettings.markerStyle.equals(
                    "markerDot")) {
                myIcon = fromResource(R.drawable.green_circle_dis2);
            } else
                myIcon = fromResource(R.drawable.squat_marker_green_small);
        } else if (quake.magnitude > 4.9 && quake.magnitude <= 6.9) {
            if (AppSettings.markerStyle.equals(
                    "markerDot")) {
                myIcon = fromResource(R.drawable.orange_circle_dis);
            } else
                myIcon = fromResource(R.drawable.squat_marker_orange_small);
        } else if (quake.magnitude > 6.9) {
            if (AppSettings.markerStyle.equals(
                    "markerDot")) {
                myIcon = fromResource(R.drawable.red_circle_dis);
            } else {
                myIcon = fromResource(R.drawable.squat_marker_red_small);
            }
        }
        // An IllegalArgumentException from any of these calls is ignored, and the remaining calls
        // in the block are skipped; infoWindowShown is still cleared below.
        try {
            markerOptions.icon(myIcon);
            marker.setIcon(myIcon);
            // Title format is magnitude, magType, a dash, then region, e.g. "5.4 mb-" followed by
            // the region.
            marker.setTitle(quake.magnitude + " " + quake.magType + "-" + quake.region);
            marker.setSnippet(snippet);
            marker.hideInfoWindow();
        } catch (IllegalArgumentException ex) {
        }
        infoWindowShown = false;
    }

    /**
     * Always starts by removing the previous marker and circle, so calling it again redraws
     * instead of adding duplicates.
     */
    public void showOnMap(Context context, GoogleMap googleMap) {
        if (context == null) return;
        clearMapObjects();
        prepareMarker(context, googleMap);
        // Stays null when prepareMarker returned early, and then nothing is added.
        if (markerOptions != null) {
            marker = googleMap.addMarker(markerOptions);
            // No circle is drawn when circleMinMagnitude is -1 or 0, or when the magnitude is below
            // circleMinMagnitude.
            if (AppSettings.circleMinMagnitude == -1) return;
            if (AppSettings.circleMinMagnitude == 0) return;
            if (!(quake.magnitude >= AppSettings.circleMinMagnitude)) return;
            // circle radius in metres, growing exponentially with magnitude
            long area = (long) (Math.exp(quake.magnitude / 0.999) * 1000.0);
            // Kept as the stroke colour only when the magnitude falls in no band.
            int color = 0xFF00FF00; // default color
            String clr;
            // Map types other than terrain and the standard map get the brighter shade; those two
            // get the darker one. The same rule applies to all three bands.
            if (quake.magnitude <= 4.9) {
                clr = !AppSettings.mapType.equals(context.getString(R.string
                        .PREFERENCE_VALUE_MAP_TYPE_TERRAIN)) &&
                        !AppSettings.mapType.equals(context.getString(R.string
                                .PREFERENCE_VALUE_MAP_TYPE_MAP)) ? "#00e676" : "#388e3c";
                color = Color.parseColor(clr);
            } else if (quake.magnitude > 4.9 && quake.magnitude <= 6.9) {
                clr = !AppSettings.mapType.equals(context.getString(R.string
                        .PREFERENCE_VALUE_MAP_TYPE_TERRAIN)) &&
                        !AppSettings.mapType.equals(context.getString(R.string
                                .PREFERENCE_VALUE_MAP_TYPE_MAP)) ? "#ffff00" : "#f9a825";
                color = Color.parseColor(clr);
            } else if (quake.magnitude > 6.9) {
                clr = !AppSettings.mapType.equals(context.getString(R.string
                        .PREFERENCE_VALUE_MAP_TYPE_TERRAIN)) &&
                        !AppSettings.mapType.equals(context.getString(R.string
                                .PREFERENCE_VALUE_MAP_TYPE_MAP)) ? "#ef5350" : "#d50000";
                color = Color.parseColor(clr);
            }
            circle = googleMap.addCircle(
                    new CircleOptions()
                            .strokeWidth(1)
                            .center(new LatLng(quake.latitude, quake.longitude))
                            .strokeColor(color)
                            .radius(area)
            );
        }
    }

    /**
     * Rebuilds options and snippet with iwindow true, then sets the medium icon straight on the
     * marker. It does nothing without a marker or context.
     */
    public void showInfoWindow(Context context, GoogleMap googleMap) {
        if (marker == null) {
            return;
        }
        if (context == null) {
            return;
        }
        // infoWindowShown is still false here on a first opening, so the options get the small
        // icon while the marker itself gets the medium one below.
        updateMarkerOptions(context, googleMap, true);
        BitmapDescriptor myIcon = null;
        if (quake.magnitude <= 4.9) {
            if (AppSettings.markerStyle.equals(
                    context.getString(R.string.PREFERENCE_VALUE_MAP_MARKER_STYLE_DOT))) {
                myIcon = fromResource(R.drawable.green_circle);
            } else
                myIcon = fromResource(R.drawable.squat_marker_green_medium);
        } else if (quake.magnitude > 4.9 && quake.magnitude <= 6.9) {
            if (AppSettings.markerStyle.equals(
                    context.getString(R.string.PREFERENCE_VALUE_MAP_MARKER_STYLE_DOT))) {
                myIcon = fromResource(R.drawable.orange_circle);
            } else
                myIcon = fromResource(R.drawable.squat_marker_orange_medium);
        } else if (quake.magnitude > 6.9) {
            if (AppSettings.markerStyle.equals(
                    context.getString(R.string.PREFERENCE_VALUE_MAP_MARKER_STYLE_DOT))) {
                myIcon = fromResource(R.drawable.red_circle);
            } else
                myIcon = fromResource(R.drawable.squat_marker_red_medium);
        }

        marker.setIcon(myIcon);
        marker.setTitle(quake.magnitude + " " + quake.magType + "-" + quake.region);
        marker.setSnippet(snippet);
        // The info window opens only when quakesDownloaded is set; an OutOfMemoryError while opening
        // it is swallowed.
        if (AppSettings.quakesDownloaded)
            try {
                marker.showInfoWindow();
            } catch (java.lang.OutOfMemoryError ignored) {
                System.gc();
            }
        // Set even when quakesDownloaded kept the window closed, so updateMarkerOptions will pick
        // the medium icons from now on.
        infoWindowShown = true;
    }

}
