/*
 * Receives pushed earthquake messages as JSON, parses them into Earthquake objects, merges them
 * into a static list of EarthquakeMarker, and decides whether to post a notification, play a
 * sound, vibrate, light up, wake the screen or start speech. onCreate loads every setting into
 * AppSettings and, on the first creation in the process, loads the saved list. onMessageReceived
 * takes the "message" entry and hands it to handleMessage. handleMessage holds a one-permit
 * semaphore while it filters the message by age and then calls showNotification. State is shared
 * across calls through statics: the list, the lock, the resync flag, the last applied sort, and
 * the magnitude-change flags that showNotification sets and buildMessageLines reads. The sort
 * helpers reorder the list in place, and each public helper then asks the list view on the UI
 * thread to redraw.
 */
package com.bravotro.android.earthquakestracker;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bravotro.android.earthquakestracker.utils.AppSettings;
import com.bravotro.android.earthquakestracker.utils.DateUtils2;
import com.bravotro.android.earthquakestracker.utils.EarthquakeMarker;
import com.bravotro.android.earthquakestracker.utils.QuakeUtils;
import com.bravotro.android.earthquakestracker.utils.RefreshPrefs;
import com.bravotro.android.earthquakestracker.utils.SpeechIntentService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All list, lock and flag state is static, so every instance of this service and the activity code
 * that reads GcmIntentService.quakes share it for as long as the process lives.
 */
public class GcmIntentService extends FirebaseMessagingService {	
	/**
	 * AppSettings.selectedQuakeIndex points at positions in this list, so every sort changes which
	 * quake an index refers to. Code that must keep a selection across a sort remembers the id
	 * instead. The list stays null until onCreate or ensureQuakeList sets it.
	 */
	public static List<EarthquakeMarker> quakes;
	/**
	 * A one-permit lock around message handling and the initial load. It is created lazily by
	 * ensureSemaphore.
	 */
	public static Semaphore semaphore;
	/**
	 * Set to true whenever the list may be missing events: a null message, a stale list, a message
	 * that arrives during sync or load, dropped messages, or the first creation of the service.
	 */
	public static boolean needsResync = true;
	/**
	 * Recomputed for each message by showNotification and read by buildMessageLines in the same
	 * call, together with the two direction flags below.
	 */
	public static boolean magnitudeChanged;
	/**
	 * The mode and order the list was last sorted by. -1 matches no real mode or order, so the
	 * first sortQuakes call always sorts.
	 */
	public static int sortOrder = -1;
	public static int sortMode = -1;
	/**
	 * At most one of these two is true. Either is set only together with magnitudeChanged.
	 */
	private static boolean magnitudeUpgraded;
	private static boolean magnitudeDowngraded;
	public static final Calendar calendar = new GregorianCalendar();

	/**
	 * Updates the listed quake that has the id of the received one.
	 * @return the index of the quake in the list or -1 if it is not there
	 * */
	public static int updateEarthquake(Earthquake receivedQuake, Context context, GoogleMap markerMap, 
			List<EarthquakeMarker> quakes, boolean fullEqUpdate, boolean reorder) {
		
		// Finds the listed quake with the received id by a linear scan, where count tracks the
		// position. For ids [7, 12, 30] and a received id of 12, count is 1 when the match is
		// reached, so 1 is returned. -1 means no match, and in that case the list is not changed
		// apart from the optional sort.
		int foundIt = -1;
		int count = 0;
		// Sorting before the search makes the returned index match the list as displayed under the
		// current AppSettings sort. sortQuakes skips the work when that sort is already the
		// recorded one.
		if (fullEqUpdate)
			sortQuakes(AppSettings.sortField, AppSettings.sortOrder, quakes);
		
		for (EarthquakeMarker q : quakes) {
			if (q.quake.id != receivedQuake.id) {
				count++;
				continue;
			}
			foundIt = count;
			// reorder only decides whether the received fields are copied into the listed quake.
			// The list order itself is not changed here.
			if (reorder) {
				EarthquakeMarker m = q; 

				m.quake.type = receivedQuake.type;
				m.quake.auth = receivedQuake.auth;
				m.quake.depth = receivedQuake.depth;
				m.quake.region = receivedQuake.region;
				m.quake.latitude = receivedQuake.latitude;
				m.quake.longitude = receivedQuake.longitude;
				// This must come before magnitude is overwritten on the next line.
				// quakes.get(foundIt) is the same object as m, so this read captures the value
				// from before this message. A listed 4.3 and a received 4.6 leave
				// previousMagnitude at 4.3 and magnitude at 4.6.
				m.quake.previousMagnitude = quakes.get(foundIt).quake.magnitude;
				m.quake.magnitude = receivedQuake.magnitude;
				m.quake.initialMagnitude = receivedQuake.initialMagnitude;
				m.quake.time = receivedQuake.time;
				m.quake.magType = receivedQuake.magType;
				m.quake.action = receivedQuake.action;
			}
			// The marker is refreshed on every match, even when no fields were copied. Callers in
			// this file pass null for both context and map.
			q.updateMarkerOptions(context, markerMap, true);
			break;
		}
		// Without the activity instance, or on a thread that has no Looper, the method returns
		// before touching the adapter. sortQuakes, ensureQuakeList and onCreate use the same
		// refresh block.
		if (BaseEqActivity.instance == null  || Looper.myLooper() == null || Looper.getMainLooper() == null)
			return foundIt;
		
		// The adapter is notified directly only on the main thread. From any other thread the
		// notify is posted to the activity's UI thread, and the Runnable checks the fragment and
		// adapter again because they may be gone by the time it runs.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			if (BaseEqActivity.instance.listFragment != null && BaseEqActivity.instance.listFragment.adapter != null)
				BaseEqActivity.instance.listFragment.adapter.notifyDataSetChanged();
		}
		else {
			final Runnable r = new Runnable() {
				public void run() {
					if (BaseEqActivity.instance.listFragment != null && BaseEqActivity.instance.listFragment.adapter != null)
						BaseEqActivity.instance.listFragment.adapter.notifyDataSetChanged();
				}
			};
			BaseEqActivity.instance.runOnUiThread(r);
		}
		return foundIt;
	}
	/**
	 * Runs the same id search as updateEarthquake but only reads. It returns the position, or -1
	 * when the id is absent or the list is empty. With fullEqUpdate the list is first put into the
	 * AppSettings sort, so the index matches the list view.
	 */
	public static int indexOfQuake(List<EarthquakeMarker> quakes, long eqId, boolean fullEqUpdate) {
		int foundIt = -1;
		int count = 0;
		if (fullEqUpdate)
			sortQuakes(AppSettings.sortField, AppSettings.sortOrder, quakes);
		for (EarthquakeMarker q : quakes) {
			if (q.quake.id == eqId) {
				foundIt = count;
				break;
			}
			else
				count++;
		}
		return foundIt;
	}
	
	/**
	 * Returns -1L for a null or empty list and for any index outside 0..size-1, such as the -1
	 * held by selectedQuakeIndex when nothing is selected. The bounds check stays valid after the
	 * sort because sorting keeps the size.
	 */
	public static long quakeIdAt(int index, boolean reloaded) {
		if (quakes != null && quakes.size() > 0 
				&& index >= 0 && index < quakes.size()) {
			if (reloaded)
				sortQuakes(AppSettings.sortField, AppSettings.sortOrder, quakes);
			return quakes.get(index).quake.id;
		}
		else
			return -1L;
	}
	/**@return the parsed Earthquake; fields the message lacks, or that fail to parse, stay unset.
	 * A null message requests a resync.
	 * */
	public static Earthquake parseMessage(Context context, String msg) {
		// Two message shapes are read: a "delete" whose "data" is the bare numeric id, and a
		// create or update whose "data" object holds id and type plus a "properties" object with
		// the measurements. optString gives "" for a missing key, so a message without "action"
		// matches none of "delete", "create" or "update" in showNotification.
		Earthquake q = new Earthquake();
		try {
			if (msg != null) {
				JSONObject nObject = new JSONObject(msg);
				q.action = nObject.optString("action");
				// For a delete only action and id are set. optLong gives 0 when "data" is missing
				// or not numeric.
				if (q.action.equals("delete")) {
					q.id = nObject.optLong("data");
					return q;
				}
				else {
					JSONObject data = nObject.optJSONObject("data");
					// Without a data object, or below without properties, the quake is returned
					// with only the fields read so far.
					if (data == null)
						return q;
					q.id = data.optLong("id");
					q.type = data.optString("type");				
					JSONObject prop = data.optJSONObject("properties");
					if (prop == null)
						return q;
					String auth = prop.optString("auth");
					q.auth = auth;
					// QuakeUtils.round keeps 0 decimals for depth and 1 for magnitude. Latitude
					// and longitude are taken unrounded, and optDouble gives NaN for any missing
					// number.
					q.depth = QuakeUtils.round(prop.optDouble("depth"), 0);
					String flynn_region = prop.optString("flynn_region");
					// The region text goes through formatRegion only when auth is non-empty. With
					// an empty auth the raw flynn_region text is kept.
					if (!q.auth.equals(""))
						flynn_region = QuakeUtils.formatRegion(flynn_region);
					q.region = flynn_region;
					q.latitude = prop.optDouble("lat");
					q.longitude = prop.optDouble("lon");
					q.magnitude = QuakeUtils.round(prop.optDouble("mag"), 1);
					if (q.previousMagnitude == 0.0)	// set previous magnitude to be magnitude if not yet set
						q.previousMagnitude = q.magnitude;
					// isNull is true both for a missing key and for a JSON null, so
					// initialMagnitude keeps its default unless the message carries a value.
					if (!prop.isNull("magIni"))	// initial magnitude
						q.initialMagnitude = QuakeUtils.round(prop.optDouble("magIni"), 1);
					// handleMessage and isOlderThanHour both handle a null time: the first drops
					// the message when a list exists, and the second counts the quake as old.
					q.time = DateUtils2.parseDateUtc(prop.optString("time"), null);
					q.magType = prop.optString("magtype");
				}
			}
			else {
				// A null message means the payload had no "message" entry. The list is marked for
				// a full reload both in the static flag and, when a context is given, in the
				// stored refresh preference.
				needsResync = true;
				if (context != null)
					RefreshPrefs.setNeedsRefresh(context, true);
			}
		} catch (final JSONException e) {
			// Malformed JSON is only logged. q is returned with whatever fields were set before
			// the failure.
			e.printStackTrace();
		}
		return q;
	}
	/**
	 * Returns exactly two lines, title then body, which showNotification reads with get(0) and
	 * get(1). The message is parsed again rather than passed in, and the magnitude flags are the
	 * ones showNotification set just before the call.
	 */
	private ArrayList<String> buildMessageLines(String message, Earthquake quakeFromList) {
		Earthquake receivedQuake = parseMessage(getApplicationContext(), message);
		ArrayList<String> lines = new ArrayList<String>();
		
		// For magnitude 4.6 with magType "mb" the title is "4.6mb " followed by the region.
		String col1 = Double.toString(receivedQuake.magnitude)
				+ receivedQuake.magType + " " + receivedQuake.region;
		// For a magnitude change the body names the direction and the old value and leaves out
		// date and distance. A listed previousMagnitude of 4.3 and a received 4.6mb give
		// "Upgraded: 4.6mb from 4.3". oldMag stays empty when the quake is not listed.
		if (magnitudeChanged) {
			String col2 = "";
			String oldMag = "";
			if (quakeFromList != null)
				oldMag = Double.toString(quakeFromList.previousMagnitude);
			if (magnitudeUpgraded)
				col2 = "Upgraded: " + Double.toString(receivedQuake.magnitude) + receivedQuake.magType + " " 
						+ "from" + " " + oldMag;
			else if (magnitudeDowngraded)
				col2 = "Downgraded: " + Double.toString(receivedQuake.magnitude) + receivedQuake.magType + " " 
					+ "from" + " " + oldMag; 
			
			lines.add(col1);
			lines.add(col2);
			return lines;
		}
		String dateString = DateUtils2.formatDateUtc(receivedQuake.time,	AppSettings.timeFormat);
		String displayRoundedDistance = "";
		
		// A saved location of exactly (0,0) counts as unset and leaves the distance part out.
		if(AppSettings.myLatitude != 0.0F || AppSettings.myLongitude != 0.0F) {
			int distanceInKm = QuakeUtils.distanceKm(receivedQuake);
			// Any unitSystem other than "metric" is shown in miles. 100 km times 0.621371 rounds
			// to 62 mi, and the conversion starts from the whole kilometres returned by
			// distanceKm.
			if (AppSettings.unitSystem.equals("metric"))
				displayRoundedDistance = ", " + getString(R.string.distancePrefix) + distanceInKm + " km"
						+ getString(R.string.away);			
			else
				displayRoundedDistance = ", " + getString(R.string.distancePrefix) + Math.round(distanceInKm * 0.621371) + " mi"
						+ getString(R.string.away);
		}
		// With depth 10.0 the body is the depth label, ": 10.0 km  @", the formatted UTC time,
		// then the optional distance part.
		String col2 = getString(R.string.depth) + ": " + Double.toString(receivedQuake.depth) + " km  @"
					+ dateString + displayRoundedDistance;
		
		lines.add(col1);
		lines.add(col2);
		return lines;
	}
	/** sort modes: 0 is time, 1 is magnitude, 2 is depth, 3 is distance, 4 and 5 are the score fields.
	 * Order 0 sorts ascending, other orders descending; modes 4 and 5 always sort descending.
	 * */
	public static void sortQuakes(int mode, int order, List<EarthquakeMarker> quakes) {
		// Sorting runs only when mode or order differs from the pair recorded by the previous
		// call. Until that pair changes, the list keeps its current order even if items were added
		// or changed. A mode outside 0..5 sorts nothing but is still recorded.
		if (sortOrder != order || sortMode != mode) {
			if (mode == 0)
				sortByTime(order, quakes);
			else if (mode == 1)
				sortByMagnitude(order, quakes);
			else if (mode == 2)
				sortByDepth(order, quakes);
			else if (mode == 3)
				sortByDistance(order, quakes);
			else if (mode == 4)
				sortByPrimaryScore(quakes);
			else if (mode == 5)
				sortBySecondaryScore(quakes);			
		}
		// The recorded pair is what the check above compares against. isStaleQuakeList and
		// getLatestQuakeDate switch to time order and back, and they rely on it.
		sortOrder = order;
		sortMode = mode;
		// After every call the adapter is notified, so the list view redraws in the new order.
		if (BaseEqActivity.instance == null || Looper.myLooper() == null || Looper.getMainLooper() == null)
			return;
		
		if (Looper.myLooper() == Looper.getMainLooper()) {
			if (BaseEqActivity.instance.listFragment != null && BaseEqActivity.instance.listFragment.adapter != null)
				BaseEqActivity.instance.listFragment.adapter.notifyDataSetChanged();
		}
		else {
			final Runnable r = new Runnable() {
				public void run() {
					if (BaseEqActivity.instance.listFragment != null && BaseEqActivity.instance.listFragment.adapter != null)
						BaseEqActivity.instance.listFragment.adapter.notifyDataSetChanged();
				}
			};
			BaseEqActivity.instance.runOnUiThread(r);
		}
	}
	
	/**
	 * The comparator puts the newer time first, so any non-zero order gives newest first, and
	 * order 0 gives oldest first through reverseOrder. A quake without a time compares equal to
	 * every other, and Collections.sort is stable, so such pairs keep their relative order.
	 */
	private static void sortByTime(final int order,	List<EarthquakeMarker> quakes) {
		Comparator<EarthquakeMarker> comparator = new Comparator<EarthquakeMarker> () {
			@Override
			public int compare(EarthquakeMarker q1, EarthquakeMarker q2) {
				if (q1.quake.time == null || q2.quake.time == null)
					return 0;
				else {
					int res = q2.quake.time.compareTo(q1.quake.time);
					return res;
				}
			}
		};
		if (order == 0)
			Collections.sort(quakes, Collections.reverseOrder(comparator));
		else
			Collections.sort(quakes, comparator);
	}
	
	/**
	 * Handles one message end to end. It merges the quake into the list unless historical mode is
	 * on, detects a magnitude change, checks age and the three magnitude thresholds, then posts
	 * the notification and drives sound, vibration, lights, wake lock and speech. handleMessage
	 * calls it with the lock held and passes AppSettings.firstLaunch as startingApp. startingApp
	 * turns on field copying, saving and sound.
	 */
	@SuppressLint("WrongConstant")
	private void showNotification(final String message, boolean startingApp) { // show a notification if the conditions are right
		logStep("Begin Notification");
		
		Earthquake receivedQuake = parseMessage(getApplicationContext(), message);
		
		if (receivedQuake == null) {
			return;
		}
		if (receivedQuake.action == null) {
			return;
		}
		
		// save the quake in the list
		boolean hasAntipode = false;
		// foundIt stays -1 for a delete message and for a create in historical mode, so those
		// continue as a quake that is not in the list.
		int foundIt = -1;
		if (!receivedQuake.action.equals("delete")) {
			// it's a create or update
			if (!QuakeUtils.isValidQuake(receivedQuake)) {
				return;
			}
			// The selected position (selectedQuakeIndex is used as a list index) is remembered by id, so
			// it can be found again after the list is updated or re-sorted. It is -1 when
			// autoMap is on, where the selection follows the received quake instead.
			long fromId = AppSettings.autoMap ? -1L : quakeIdAt(AppSettings.selectedQuakeIndex, true); 
			if (receivedQuake.action.equals("create")) {
				if (!AppSettings.historicalMode) {
					// On the startingApp path the list is sorted first and the received fields are
					// copied into a match. Otherwise only the index is looked up and the marker
					// refreshed.
					foundIt = updateEarthquake(receivedQuake, null, null, quakes, startingApp, startingApp);
					if (foundIt == -1) {
						// A quake not in the list only gets the antipode check on the startingApp
						// path. Element [1] of the result becomes hasAntipode, which is later
						// passed to speech.
						if (startingApp)
							hasAntipode = QuakeUtils.checkAntipodes(getApplicationContext(), receivedQuake)[1];
					}
					else {
						// For a listed quake on the startingApp path the list is saved under
						// "eqData", with element [1] of the result taken as hasAntipode. The index
						// is then looked up again so the selection lands on the quake.
						if (startingApp) {
							hasAntipode = QuakeUtils.saveQuakes(getApplicationContext(), "eqData", quakes, null)[1];
							foundIt = updateEarthquake(receivedQuake, null, null, quakes, false, false);
							AppSettings.selectedQuakeIndex = foundIt;
						}
						else {
							// Without startingApp, autoMap moves the selection to the received
							// quake. Otherwise the earlier selection is found again by the id kept
							// in fromId, after re-sorting.
							if (AppSettings.autoMap) {
								foundIt = updateEarthquake(receivedQuake, null, null, quakes, false, false);
								AppSettings.selectedQuakeIndex = foundIt;
							}
							else
								AppSettings.selectedQuakeIndex = indexOfQuake(quakes, fromId, true);
						}
					}
				}
			}
			else if (receivedQuake.action.equals("update")) {
				if (!AppSettings.historicalMode) {
					// Unlike create, an update never sorts before the search because fullEqUpdate
					// is false, but it still copies the fields on the startingApp path.
					foundIt = updateEarthquake(receivedQuake, null, null, quakes, false, startingApp);
					if (foundIt == -1) {
						if (startingApp)
							hasAntipode = QuakeUtils.checkAntipodes(getApplicationContext(), receivedQuake)[1];
					}
					else {
						if (startingApp) {
							hasAntipode = QuakeUtils.saveQuakes(getApplicationContext(), "eqData", quakes, null)[1];
							foundIt = updateEarthquake(receivedQuake, null, null, quakes, false, false);
							AppSettings.selectedQuakeIndex = foundIt;
						}
						else {
							if (AppSettings.autoMap) {
								foundIt = updateEarthquake(receivedQuake, null, null, quakes, false, false);
								AppSettings.selectedQuakeIndex = foundIt;
							}
							else
								AppSettings.selectedQuakeIndex = indexOfQuake(quakes, fromId, true);
						}
					}
				}
				else
					foundIt = indexOfQuake(quakes, receivedQuake.id, false);
			}
		}
		
		logStep("After Save");
		Earthquake quakeFromList; // previous state of the quake or null if not in quakes

		// Reset for each message because buildMessageLines and the icon and sound choices below
		// read these static flags. Values left from the previous message would mislabel this one.
		magnitudeUpgraded = false;
		magnitudeDowngraded = false;
		magnitudeChanged = false;
		boolean announceChange;
		boolean isUpdate;
		if (foundIt >= 0) {
			// quakeFromList is the list's own object, not a copy. On the startingApp path
			// updateEarthquake has already written the new values into it and moved the earlier
			// magnitude into previousMagnitude.
			quakeFromList = quakes.get(foundIt).quake;
			if (quakeFromList == null)
				quakeFromList = new Earthquake();
			// A previousMagnitude of 0.0 counts as unknown and never flags a change. Previous 4.3
			// and received 4.6 give a negative compare, which marks an upgrade. Previous 5.1 and
			// received 4.8 mark a downgrade.
			if (Double.compare(quakeFromList.previousMagnitude, 0.0) != 0 && Double.compare(quakeFromList.previousMagnitude, receivedQuake.magnitude) != 0) { // has magnitude been changed?
				if (Double.compare(quakeFromList.previousMagnitude, receivedQuake.magnitude) > 0) {
					magnitudeChanged = true;
					magnitudeDowngraded = true;
				}
				else if (Double.compare(quakeFromList.previousMagnitude, receivedQuake.magnitude) < 0) {
					magnitudeChanged = true;
					magnitudeUpgraded = true;
				}
			}
			if (!AppSettings.historicalMode && AppSettings.autoMap)
				AppSettings.selectedQuakeIndex = foundIt;
			// Updates are announced only with notifyUpdated on and when isOlderThanHour is false.
			// A recent change is also announced with notifyUpdated off when the listed
			// initialMagnitude 4.3 and magnitude 4.6 differ by 0.3, which meets the default
			// threshold of 0.2.
			announceChange = AppSettings.notifyUpdated && !isOlderThanHour(receivedQuake);
			isUpdate = true;
			// a magnitude change above the threshold is announced as well
			if (magnitudeChanged && AppSettings.voiceUpDownEnabled && !isOlderThanHour(receivedQuake)
					&& Double.compare(Math.abs(quakeFromList.initialMagnitude - quakeFromList.magnitude), AppSettings.magnitudeChangeThreshold) >= 0)
				announceChange = true;
		}
		else {
			// A quake not in the list reaches buildMessageLines with a null quakeFromList, so no
			// old magnitude is shown.
			quakeFromList = null;
			isUpdate = false;
			// New quakes use the separate notifyAdded switch. A quake without a time
			// counts as old and is never announced.
			announceChange = AppSettings.notifyAdded && !isOlderThanHour(receivedQuake);
		}
		
		boolean okToAnnounce = false;
		boolean okToBeat = false;
		boolean okToSay = false;
		// Nearby quakes use the nearby thresholds, whose defaults are all 2.0. Worldwide defaults
		// are 3.0 for message and sound and 4.0 for voice. A worldwide 3.5 passes message and
		// sound but not voice, while a nearby 2.5 passes all three. If none passes, nothing below
		// runs.
		if (announceChange) {
			boolean nearby = isNearby(receivedQuake);
			double minMag = nearby? AppSettings.nearbyMessageMagnitude: AppSettings.worldwideMessageMagnitude;
			double minGoodMag = nearby? AppSettings.nearbySoundMagnitude: AppSettings.worldwideSoundMagnitude;
			double minBadMag = nearby? AppSettings.nearbyVoiceMagnitude: AppSettings.worldwideVoiceMagnitude;
		
			okToAnnounce = Double.compare(receivedQuake.magnitude, minMag) >= 0;
			okToBeat = Double.compare(receivedQuake.magnitude, minGoodMag) >= 0;
			okToSay = Double.compare(receivedQuake.magnitude, minBadMag) >= 0;
			
			announceChange = okToAnnounce || okToBeat || okToSay;
		}
		
		if (announceChange) {
			// flag is both the notification id and the PendingIntent request code. Each kind (10
			// normal, 20 magnitude change, 30 for magnitude 6.5 or more) therefore replaces its
			// own previous notification instead of stacking. With collapseNotification on, everything uses
			// 10.
			int flag = 10;
			if (!AppSettings.collapseNotification) {
				if (Double.compare(receivedQuake.magnitude, 6.5) >= 0)
					flag = 30;
				else if (magnitudeChanged)
					flag = 20;
			}
			logStep("Announce: true");
			
			// The bands are up to 4.9 gives 1, above 4.9 up to 6.9 gives 2, and above 6.9 gives 3,
			// so 5.3 gives 2 and 7.0 gives 3. Every real number falls in a band, so 0 is reached
			// only for NaN, where every comparison is false. The channel name and pulse colour
			// below use the different cut-offs 5.0 and 6.0.
			int mColorIndex = (receivedQuake.magnitude <= 3.9 || (receivedQuake.magnitude > 3.9
			        && receivedQuake.magnitude <= 4.9) ? 1
					: (receivedQuake.magnitude > 4.9 && receivedQuake.magnitude <= 5.9)
					|| (receivedQuake.magnitude > 5.9 && receivedQuake.magnitude <= 6.9) ? 2
					: (receivedQuake.magnitude > 6.9 && receivedQuake.magnitude <= 7.9)
					|| receivedQuake.magnitude > 7.9 ? 3
					: 0);
			
			ArrayList<String> msgLns = buildMessageLines(message, quakeFromList);
			
			// display notification
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The target class name is the package name with the notification_class_name resource
			// appended directly, so that resource must hold the rest of the fully qualified name.
			// The raw JSON is passed on under "message".
			Intent notificationIntent = new Intent();
			String appNameLAuthority = getApplicationContext().getPackageName();
			String notificationClass = getApplicationContext().getResources().getString(R.string.notification_class_name);
			notificationIntent.setComponent(new ComponentName(appNameLAuthority, appNameLAuthority + notificationClass));
			
			notificationIntent.putExtra("message", message);
			notificationIntent.putExtra("isvoice", AppSettings.voiceOnOpenNotification);
			// SINGLE_TOP with CLEAR_TOP makes an instance of that activity already on top receive
			// the intent instead of a new one being stacked.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// The request code is the notification id flag. FLAG_UPDATE_CURRENT replaces the
			// extras of an existing PendingIntent with that code, so a notification that replaces
			// its predecessor under the same id also carries the newest message.
			PendingIntent contentIntent = PendingIntent
					.getActivity(getApplicationContext(), flag, notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			
			boolean quietHours = QuakeUtils.isQuietHours(getApplicationContext());
			// Sound is allowed only on the first-launch path. Quiet hours and the muteSoundVoice
			// setting always mute it.
			boolean soundEnabled = startingApp;
			if (quietHours)
				soundEnabled = false;
			if (AppSettings.muteSoundVoice)
				soundEnabled = false;
			
			Notification.Builder mBuilder;
			Uri soundUri = RingtoneManager.getDefaultUri(
	                RingtoneManager.TYPE_NOTIFICATION);
			boolean sayRecent;
			// When sound is allowed and okToBeat holds, an up or down change uses the upgrade or
			// downgrade sound, any other update uses the update sound, and a new quake uses the
			// sound of its colour band. Without okToBeat there is no sound. Speech follows okToSay
			// only on this path.
			if (soundEnabled) {
				if (okToBeat) {
					if (magnitudeChanged) {
						if (magnitudeUpgraded)
							soundUri = Uri.parse(AppSettings.upgradeSoundUri);
						else if (magnitudeDowngraded)
							soundUri = Uri.parse(AppSettings.downgradeSoundUri);
					}
					else if (isUpdate)
						soundUri = Uri.parse(AppSettings.updateSoundUri);
					else  {
						soundUri = mColorIndex == 1 ? Uri.parse(AppSettings.greenSoundUri) 
								: mColorIndex == 2 ? Uri.parse(AppSettings.yellowSoundUri)
								: mColorIndex == 3 ? Uri.parse(AppSettings.redSoundUri)
								: Uri.parse(AppSettings.greenSoundUri);
					}
				}
				else 
					soundUri = null;
				sayRecent = okToSay;
			}
			else {
				sayRecent = false;
				soundUri = null;
			}
			if (quietHours) {
				sayRecent = false;
				soundUri = null;
			}
			
			// On API 26 and above a channel's sound cannot change once the channel exists, so each
			// sound gets its own channel id, taken from the URI path. For a bundled sound that
			// path is "/" plus the raw resource id, and silent notifications share "mute".
			String channelId = "mute";
			if (soundUri != null) {
				channelId = soundUri.getEncodedPath();
			}
			
			Notification mNotification;
			if (Build.VERSION.SDK_INT >= 26) {
				NotificationChannel channel = mNotificationManager.getNotificationChannel(channelId);
				// The length grows exponentially as 150 times e^(0.53 times magnitude) ms. That is
				// about 735 ms for 3.0, 2123 ms for 5.0 and 6128 ms for 7.0. It also serves as the
				// light on and off time.
				double vibTime = Math.exp(receivedQuake.magnitude * 0.53) * 150.0;
				long[] pattern = { 100L, 100L, (long) vibTime };
				String channelName;
				int pulseColor;
				// The channel name only takes effect when the channel is created, because an
				// existing channel for this sound is reused unchanged.
				if (receivedQuake.magnitude < 5.0) {
					pulseColor = Color.GREEN;
					channelName = "Small to moderate earthquakes";
				}
				else if (receivedQuake.magnitude < 6.0) {
					pulseColor = Color.YELLOW;
					channelName = "Strong earthquakes";
				}
				else {
					pulseColor = Color.RED;
					channelName = "Very Strong earthquakes";
				}
				
				// On API 26 and above vibration is started directly through Vibrator, and the
				// channel's own pattern is cleared below. In muted mode it vibrates even when
				// okToAnnounce is false. Otherwise only announced messages vibrate.
				if (AppSettings.muteSoundVoice) {
					if (AppSettings.vibrateOnNotification) {
						Vibrator vib = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
						vib.vibrate(VibrationEffect.createWaveform(pattern, -1 /*no repeat*/));
					}
					soundEnabled = false;
				}
				else if (okToAnnounce && AppSettings.vibrateOnNotification) {
					Vibrator vib = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
					vib.vibrate(VibrationEffect.createWaveform(pattern, -1 /*no repeat*/));
				}
				// A new channel is created once per id, with high importance and alarm usage for
				// its sound. Later notifications on the same id reuse these settings.
				if (channel == null) {
					int importance = NotificationManager.IMPORTANCE_HIGH;
					channel = new NotificationChannel(channelId, channelName, importance);
					channel.setDescription("Earthquake Alerts");
					channel.setVibrationPattern(null);
					if (AppSettings.muteSoundVoice)
						soundEnabled = false;
					channel.setSound(soundUri,
			                new AudioAttributes.Builder()
            		        	.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
			                    .setUsage(AudioAttributes.USAGE_ALARM)
            		            .build());
					mNotificationManager.createNotificationChannel(channel);
				}
				mBuilder = new Notification.Builder(this, channelId);
				
				if (AppSettings.muteSoundVoice) {
					if (AppSettings.notificationLights)
						mBuilder.setLights(pulseColor, (int)vibTime, (int)vibTime);
					soundEnabled = false;
				}
				else if (okToAnnounce && AppSettings.notificationLights) {
					mBuilder.setLights(pulseColor, (int)vibTime, (int)vibTime);
				}
			}
			else {
				mBuilder = new Notification.Builder(this);
			}
	
			// Title, text, icon and tap action are set only when okToAnnounce holds. A
			// notification built without them is never posted, because notify below requires
			// okToAnnounce too.
			if (okToAnnounce) {
				mBuilder.setContentTitle(msgLns.get(0));
				mBuilder.setStyle(new Notification.BigTextStyle().bigText(msgLns.get(1)));
				mBuilder.setContentText(msgLns.get(1));
				mBuilder.setAutoCancel(true);
				mBuilder.setOnlyAlertOnce(false);
				mBuilder.setContentIntent(contentIntent);
				// An up or down arrow icon wins over the colour bands. Only band 3 raises the
				// priority to maximum, and setColor is applied only from API 21 on.
				if (magnitudeUpgraded) {
					mBuilder.setSmallIcon(R.drawable.arrow_up_not);
					int iconId = R.drawable.arrow_up_not_large;
					mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), iconId));
				}
				else if (magnitudeDowngraded) {
					mBuilder.setSmallIcon(R.drawable.arrow_down_not);
					int iconId = R.drawable.arrow_down_not_large;
					mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), iconId));
				}
				else if (mColorIndex == 1) {
					mBuilder.setSmallIcon(R.drawable.green_light_status_not);
					int iconId = R.drawable.green_light_status_not_large;
					mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), iconId));
					if (Build.VERSION.SDK_INT >=21)
						mBuilder.setColor(Color.GREEN);
				} else if (mColorIndex == 2) {
					mBuilder.setSmallIcon(R.drawable.yellow_light_status_not);
					int iconId = R.drawable.yellow_light_status_not_large;
					mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), iconId));
					if (Build.VERSION.SDK_INT >=21)
						mBuilder.setColor(Color.YELLOW);
				} else if (mColorIndex == 3) {
					mBuilder.setSmallIcon(R.drawable.red_light_status_not);
					int iconId = R.drawable.red_light_status_not_large;
					mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), iconId));
					if (okToAnnounce)
						mBuilder.setPriority(Notification.PRIORITY_MAX);
					if (Build.VERSION.SDK_INT >=21)
						mBuilder.setColor(Color.RED);
				}
				else {
					mBuilder.setSmallIcon(R.drawable.green_light_status_not);
					if (Build.VERSION.SDK_INT >=21)
						mBuilder.setColor(Color.GREEN);
					int iconId = R.drawable.green_light_status_not_large;
					mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), iconId));
				}
			}
			// vibration and light length grow exponentially with the magnitude
			double vF = Math.exp(receivedQuake.magnitude * 0.53) * 150.0;
			long vT = (long) vF;
			long[] pat = new long[]{100, 100, vT};
			// The pulse colour uses the same 5.0 and 6.0 cut-offs as the channel path.
			int pColor = (receivedQuake.magnitude < 5.0)? Color.GREEN : (receivedQuake.magnitude < 6.0)? 
					Color.YELLOW : Color.RED;
			// Before API 26 vibration and lights are set on the notification itself. Muted mode
			// keeps them even when the message is not announced.
			if (Build.VERSION.SDK_INT < 26) {
				if (AppSettings.muteSoundVoice) {
					if (AppSettings.vibrateOnNotification)
						mBuilder.setVibrate(pat);
					if (AppSettings.notificationLights)
						mBuilder.setLights(pColor, (int)vF, (int)vF);
					soundEnabled = false;
				}
				else if (okToAnnounce) {
               		if (AppSettings.vibrateOnNotification)
               				mBuilder.setVibrate(pat);
               		if (AppSettings.notificationLights)
               				mBuilder.setLights(pColor, (int)vF, (int)vF);
				}
			}
			if (Build.VERSION.SDK_INT < 26 && !soundEnabled)
				mBuilder.setSound(null);
			
			mNotification = mBuilder.build();
			// Writing the sound field after build means that before API 26 the notification plays
			// soundUri, or nothing when it is null, whatever the builder held.
			if (Build.VERSION.SDK_INT < 26)
				mNotification.sound = soundUri;

			logStep("Notify");
			
			if (okToAnnounce) {
				// Posting with flag as the id replaces the earlier notification of the same kind.
				mNotificationManager.notify(flag, mNotification);
				if (AppSettings.wakeScreen) {
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					// The wake lock is acquired with a timeout of vT ms, so it releases itself
					// after the vibration length, about 2.1 s for magnitude 5.0.
					PowerManager.WakeLock w = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,"My Tag");
					w.acquire(vT);
				}
			}
			else if (soundUri != null) {
				try {
					Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
					r.play();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Speech needs sayRecent, which is true only when sound was enabled on the startingApp
			// path. The extras give the speech service the raw message, the list position, the
			// antipode result and the listed previousMagnitude, read from a blank Earthquake when
			// the quake is new. From API 26 on it is started as a foreground service.
			if (AppSettings.voiceEnabled && AppSettings.firstLaunch && 
					AppSettings.voiceInBackground && sayRecent) {
				Intent intent = new Intent(getApplicationContext(),	SpeechIntentService.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				intent.putExtra("text",	message);
				intent.putExtra("foundit",	foundIt);
				intent.putExtra("hasAntipode",	hasAntipode);
				Earthquake q = quakeFromList != null? quakeFromList : new Earthquake();
				float oldMag = (float) q.previousMagnitude;
				intent.putExtra("oldMag", oldMag);
				if (Build.VERSION.SDK_INT >= 26)
				{					    
					ContextCompat.startForegroundService(getApplicationContext(), intent);
				}
				else // Pre-O behavior.
					getApplicationContext().startService(intent);
			}
		}
		else
			logStep("Announce: false");
	}

	/**
	 * Highest primaryScore comes first, whatever order was requested. Double.compare ranks NaN
	 * above every number, so a NaN score sorts first.
	 */
	private static void sortByPrimaryScore(List<EarthquakeMarker> quakes) {
		Comparator<EarthquakeMarker> comparator = new Comparator<EarthquakeMarker> () {
	    	@Override
	    	public int compare(EarthquakeMarker q1, EarthquakeMarker q2) { 
	    		int res = Double.compare(q2.quake.primaryScore, q1.quake.primaryScore);
	    		return res;
	    	}
		};
		Collections.sort(quakes, comparator);
	}
	private void logStep(String string) {
	}
	/**
	 * The list is stale when its newest quake is more than 10800000 ms (3 hours) old, for example
	 * newest at 4 hours ago. A stale result is also written to the refresh preference, while a
	 * fresh result leaves that preference unchanged.
	 */
	public static boolean isStaleQuakeList(Context con) {
		if (con == null)
			return false;

		boolean isStale = false;
		// Never stale when historicalMode; a null context also returns false.
		if (AppSettings.historicalMode)
			return isStale;
		// the age is taken from the first quake in time order
		if(quakes.size() > 0) {
			long delta;
			// Under time mode with order 1 the first element is already the newest. Any other sort
			// is switched to that order, read, and then switched back to the user's sort.
			if(AppSettings.sortField == 0 && AppSettings.sortOrder == 1)
				delta = System.currentTimeMillis() - quakes.get(0).quake.time.getTime();
			else {
				sortQuakes(0, 1, quakes);
				delta = System.currentTimeMillis() - quakes.get(0).quake.time.getTime();
				sortQuakes(AppSettings.sortField, AppSettings.sortOrder, quakes);
			}
			isStale = (delta > 10800000L);
			if (isStale)
				RefreshPrefs.setNeedsRefresh(con, isStale);
		}	
		return isStale;
	}
	
	/** true if the quake has no time, or is older than an hour and not within the proximity distance */
	static boolean isOlderThanHour(Earthquake q) {
		Date time = q.time;
		if (time == null)
			return true;
		
		// 3600000 ms is one hour. A saved location of (0,0) counts as unset. distanceTo gives
		// meters, and proximityDistanceMeters holds the proximity distance in meters (default 350000).
		if (System.currentTimeMillis() - time.getTime() > 3600000L) {
			if(AppSettings.myLatitude != 0.0F || AppSettings.myLongitude != 0.0F) {
				Location currentLocation = new Location(""); 
				currentLocation.setLatitude(AppSettings.myLatitude);
				currentLocation.setLongitude(AppSettings.myLongitude);
				
				Location quakeLocation = new Location("");
				quakeLocation.setLatitude(q.latitude);
				quakeLocation.setLongitude(q.longitude);
				
				// is nearby
				if ((int) currentLocation.distanceTo(quakeLocation) <= AppSettings.proximityDistanceMeters) {
					return false;
				}
			}
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Creates the list only when none exists, wrapped with Collections.synchronizedList so that
	 * single calls on it are synchronized. An existing list, even an empty one, is kept. The view
	 * refresh runs on every call.
	 */
	public static void ensureQuakeList() {
		if (quakes == null) 
			quakes = Collections.synchronizedList(new ArrayList<EarthquakeMarker>());
		
		if (BaseEqActivity.instance == null  || Looper.myLooper() == null || Looper.getMainLooper() == null)
			return;
		
		if (Looper.myLooper() == Looper.getMainLooper()) {
			if (BaseEqActivity.instance.listFragment != null && BaseEqActivity.instance.listFragment.adapter != null)
				BaseEqActivity.instance.listFragment.adapter.notifyDataSetChanged();
		}
		else {
			final Runnable r = new Runnable() {
				public void run() {
					if (BaseEqActivity.instance.listFragment != null && BaseEqActivity.instance.listFragment.adapter != null)
						BaseEqActivity.instance.listFragment.adapter.notifyDataSetChanged();
				}
			};
			BaseEqActivity.instance.runOnUiThread(r);
		}
	}
	
	/**
	 * Largest magnitude first for any non-zero order, smallest first for order 0. [4.1, 6.0, 5.2]
	 * becomes [6.0, 5.2, 4.1] with order 1.
	 */
	private static void sortByMagnitude(final int order, final List<EarthquakeMarker> quakes) {
		Comparator<EarthquakeMarker> comparator = new Comparator<EarthquakeMarker> () {
			@Override
			public int compare(EarthquakeMarker q1, EarthquakeMarker q2) {
				return Double.compare(q2.quake.magnitude, q1.quake.magnitude);
			}
		};
		if (order == 0)
			Collections.sort(quakes, Collections.reverseOrder(comparator));
		else
			Collections.sort(quakes, comparator);
	}

	/**
	 * Sends the raw JSON under "message" with a fixed action string to any receiver registered for
	 * that action. handleMessage calls it only outside sync and load.
	 */
	private static void broadcastMessage(Context context, String message) {
		if (context == null)
			return;
		// notify the UI via broadcast
		Intent intent = new Intent("com.bravotro.android.earthquakestracker.DISPLAY_MESSAGE");
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}

	/**
	 * Highest secondaryScore comes first, whatever order was requested, in the same way as the
	 * primary score sort.
	 */
	private static void sortBySecondaryScore(List<EarthquakeMarker> quakes) {
		Comparator<EarthquakeMarker> comparator = new Comparator<EarthquakeMarker> () {
	    	@Override
	    	public int compare(EarthquakeMarker q1, EarthquakeMarker q2) {
	    		int res = Double.compare(q2.quake.secondaryScore, q1.quake.secondaryScore);
	    		return res;
	    	}
		};
		Collections.sort(quakes, comparator);
	}
	
	public static boolean isExpired(Earthquake q) {
		Date time = q.time;
		if (time == null)
			return true;
		
		// The age limit is whole days from daysToLoad; for example, 2 gives 172800000 ms. A quake
		// without a time is always expired.
		long maxAge = AppSettings.daysToLoad * 24L * 60L * 60L * 1000L;
		// The 24L literal makes the product long before any step can overflow int. 25 days is
		// 2160000000 ms, beyond Integer.MAX_VALUE.
		return System.currentTimeMillis() - time.getTime() > maxAge;
	}
	
	/**
	 * Creates the semaphore with one permit in fair mode, so waiting threads get the permit in
	 * arrival order. Every lock helper calls this first, so none of them reads a null semaphore.
	 */
	public static void ensureSemaphore() {
		if (semaphore == null)
			semaphore = new Semaphore(1, true);
	}
	
	/**
	 * Deepest first for any non-zero order, shallowest first for order 0.
	 */
	private static void sortByDepth(final int order, final List<EarthquakeMarker> quakes) {
		Comparator<EarthquakeMarker> comparator = new Comparator<EarthquakeMarker> () {
			@Override
			public int compare(EarthquakeMarker q1, EarthquakeMarker q2) {
				return Double.compare(q2.quake.depth, q1.quake.depth);
			}
		};
		if (order == 0)
			Collections.sort(quakes, Collections.reverseOrder(comparator));
		else
			Collections.sort(quakes, comparator);
	}
	
	/**
	 * Runs each message under the lock. It marks a stale list for resync, drops messages older
	 * than the loaded list, then either notifies and broadcasts or, during sync or load, only asks
	 * for a reload. Every early return releases the lock first, because the next message waits on
	 * it in acquireLock.
	 */
	private void handleMessage(final String message) {
		acquireLock();
		if(isStaleQuakeList(getApplicationContext()))
			needsResync = true;
		
		Earthquake q = parseMessage(getApplicationContext(), message);
		
		// With an empty list there is no reference date and every message goes on. Otherwise a
		// message without a time is dropped.
		Date latestLoaded = getLatestQuakeDate();
		if (latestLoaded != null) {
			if (q.time == null) {
				releaseLock();
				return;
			}
			// skip quakes older than the loaded ones
			if ((q.time.getTime() - latestLoaded.getTime()) < 0L) {
				releaseLock();
				return;
			}
		}
		
		// While first launch is set the message goes to showNotification with startingApp true and
		// is not broadcast. Outside first launch a message that arrives during sync or load is not
		// shown, and the list is marked for reload instead.
		if (!AppSettings.firstLaunch) {
			if (!AppSettings.syncing && !AppSettings.loading) {
				// The broadcast is sent whatever the notification switches are, so the UI receives
				// every message outside sync and load.
				if (AppSettings.notifyEnabled || AppSettings.vibrateOnAlert || AppSettings.historicalMode) {
					showNotification(message, false);
				}
				broadcastMessage(getApplicationContext(), message);
			}
			else  {
				needsResync = true;
				RefreshPrefs.setNeedsRefresh(getApplicationContext(), needsResync);
			}
		}
		else {
			showNotification(message, true);
		}
		releaseLock();
	}
	
	// true if within the proximity alert distance of the saved location
	public static boolean isNearby(Earthquake q) {
		// With the default 350 km, a quake 120 km away gives 120000 <= 350000, so it is nearby. An
		// unset location at (0,0) always gives false, so the worldwide thresholds apply.
		if(AppSettings.myLatitude != 0.0F || AppSettings.myLongitude != 0.0F) {
			Location currentLocation = new Location(""); 
			currentLocation.setLatitude(AppSettings.myLatitude);
			currentLocation.setLongitude(AppSettings.myLongitude);
			
			Location quakeLocation = new Location("");
			quakeLocation.setLatitude(q.latitude);
			quakeLocation.setLongitude(q.longitude);
			
			if ((int) currentLocation.distanceTo(quakeLocation) <= AppSettings.proximityDistanceMeters)
				return true;
		}
		return false;
	}

	/**
	 * Waits up to 3 seconds for the permit. If it is still held, one permit is added and then
	 * taken, so a holder that keeps it longer no longer blocks. Traced: the holder leaves 0
	 * permits, the waiter's release makes 1, and its acquire makes 0 again, so both now run. On
	 * interrupt a permit is released and the method returns without holding one.
	 */
	public static void acquireLock() {
		ensureSemaphore();
		try {
			int start = semaphore.availablePermits();
			if(!semaphore.tryAcquire(3L, TimeUnit.SECONDS)) {
			    Log.d("semaphore", "TryAquire: B:" + start + " A:" + semaphore.availablePermits());
				semaphore.release();
			    Log.d("semaphore", "Release: B:" + start + " A:" + semaphore.availablePermits());
				semaphore.acquire();
			    Log.d("semaphore", "Aquire: B:" + start + " A:" + semaphore.availablePermits());
			}
			else
			    Log.d("semaphore", "Acq: B:" + start + " A:" + semaphore.availablePermits());

		}
		catch (InterruptedException e) {
			e.printStackTrace();
			semaphore.release();
		}
	}
	/**
	 * Farthest from the saved location first for any non-zero order, nearest first for order 0.
	 * The Location objects are rebuilt on each comparison, and an unset location measures from
	 * (0,0).
	 */
	private static void sortByDistance(final int order, List<EarthquakeMarker> quakes) {
		Comparator<EarthquakeMarker> comparator = new Comparator<EarthquakeMarker> () {
			@Override
			public int compare(EarthquakeMarker q1, EarthquakeMarker q2) {
				Location currentLocation = new Location(""); 
				currentLocation.setLatitude(AppSettings.myLatitude);
				currentLocation.setLongitude(AppSettings.myLongitude);
				
				Location s1Location = new Location("");
				s1Location.setLatitude(q1.quake.latitude);
				s1Location.setLongitude(q1.quake.longitude);
				
				float d1 = currentLocation.distanceTo(s1Location);
				
				Location s2Location = new Location("");
				s2Location.setLatitude(q2.quake.latitude);
				s2Location.setLongitude(q2.quake.longitude);
				
				float d2 = currentLocation.distanceTo(s2Location);
				return Float.compare(d2, d1);
			}
		};
		if (order == 0)
			Collections.sort(quakes, Collections.reverseOrder(comparator));
		else
			Collections.sort(quakes, comparator);
	}

	/**
	 * Brings the count back to exactly one free permit. 0 becomes 1 by release, more than 1 is
	 * drained to 0 and then released to 1, and exactly 1 is left alone and only logged. After the
	 * two-holder case in acquireLock, the first release makes 1 and the second finds 1 and adds
	 * nothing.
	 */
	public static void releaseLock() {
		ensureSemaphore();
		if (semaphore.availablePermits() == 0) {
			int start = semaphore.availablePermits();
			semaphore.release();
		    Log.d("semaphore", "Release: B:" + start + " A:" + semaphore.availablePermits());
		}
		else if (semaphore.availablePermits() > 1) {
		    Log.d("semaphore", "Drain: " + semaphore.availablePermits());
			semaphore.drainPermits();
			semaphore.release();
		}
		else {
		    Log.d("semaphore", "Call twice release: " + semaphore.availablePermits());
		}
		    
	}
	/**
	 * Firebase calls this when pending messages were dropped before delivery. The missed quakes
	 * can only come back through a full reload, so both the stored flag and the static flag are
	 * set.
	 */
	@Override
	public void onDeletedMessages() {
		super.onDeletedMessages();
		// request a full server data resync
		Log.i("MyFirebaseMsgService", "onDeleteMessage: request full resync");
		RefreshPrefs.setNeedsRefresh(getApplicationContext(), true);
		needsResync = true;
	}

	/**
	 * 1 means the lock is free and 0 means it is held. Other values can appear only between the
	 * extra release in acquireLock and the next releaseLock.
	 */
	public static int availablePermits() {
		ensureSemaphore();
		return semaphore.availablePermits();
	}

	/** Loads the stored settings into AppSettings; the main activity calls it too. */
	public static void loadPreferences(Context context) {
		// An instance created with new is not started by the system. Attaching the application
		// context gives it the getResources() that the instance method needs.
		// BaseEqActivity.preferences and AppSettings.packageName must already be set, as onCreate
		// does before its own call.
		GcmIntentService loader = new GcmIntentService();
		loader.attachBaseContext(context.getApplicationContext());
		loader.loadPreferences();
	}

	/**
	 * Reads every setting into AppSettings. Numeric settings are stored as strings and parsed
	 * here, so a non-numeric stored value throws NumberFormatException.
	 */
	private void loadPreferences() {
		AppSettings.moonPhaseDisplay = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_MOON_PHASE_DISPLAY), true);
		AppSettings.isLive = BaseEqActivity.preferences.getInt("isLive", 1);
		AppSettings.myLatitude = BaseEqActivity.preferences.getFloat("myLat", 0f);
		AppSettings.myLongitude = BaseEqActivity.preferences.getFloat("myLon", 0f);
		AppSettings.proximityAlertEnabled = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_PROXY_ALERT_ENABLED), true);
		AppSettings.magnitudeAlertEnabled = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_MAGNITUDE_ALERT_ENABLED), true);
		AppSettings.autoDismissOlderAlerts = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_ALERTS_AUTO_DISMISS_OLDER), true);
		AppSettings.proximityMinMagnitude = Double.parseDouble(BaseEqActivity.preferences.getString(getResources()
				.getString(R.string.PREFERENCE_KEY_PROXY_MINMAG), "3.0"));
		AppSettings.magnitudeAlertMinMagnitude = Double.parseDouble(BaseEqActivity.preferences.getString(getResources()
				.getString(R.string.PREFERENCE_KEY_MAGNITUDE_MINMAG), "5.5"));
		// The setting is stored in km and kept in metres. The default "350" gives 350000, the unit
		// isNearby and isOlderThanHour compare distanceTo against.
		AppSettings.proximityDistanceMeters = Long.parseLong(BaseEqActivity.preferences.getString(getResources()
				.getString(R.string.PREFERENCE_KEY_PROXY_DISTANCE), "350")) * 1000L;
		// Both are fixed at 24 h, which is 86400000 ms. Neither is a user setting.
		AppSettings.dataTtlMs = 24 * 60 * 60 * 1000;
		AppSettings.refreshExpiryMs = 24 * 60 * 60 * 1000;
		AppSettings.unitSystem = BaseEqActivity.preferences.getString(getResources()
				.getString(R.string.PREFERENCE_KEY_UNITS_TYPE), "metric");
		AppSettings.dateFormat = BaseEqActivity.preferences.getString(getResources()
				.getString(R.string.PREFERENCE_KEY_DATE_FORMAT), "dd-MM-yyyy");
		AppSettings.timeFormat = BaseEqActivity.preferences.getString(getResources()
				.getString(R.string.PREFERENCE_KEY_TIME_FORMAT), "HH:mm:ss");
		AppSettings.eventTimeUtc = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_EVENT_TIME_UTC), true);
		AppSettings.notifyAdded = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_NOTIF_ADDED_NOU), true);
		AppSettings.notifyUpdated = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_NOTIF_UPDATED), false);
		AppSettings.voiceEnabled = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_VOICE_ENABLED), true);
		AppSettings.proximityVoice = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_PROXY_VOICE), false);
		AppSettings.magnitudeVoice = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_MAGNITUDE_VOICE), false);
		AppSettings.voiceInBackground = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_VOICE_INBACKGROUND), true);
		AppSettings.voiceOnClick = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_VOICE_ONCLICK), false);
		AppSettings.voiceOnOpenNotification = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_VOICE_ONOPENNOTIF), false);
		AppSettings.historicalMode = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_IS_HISTORICAL_MODE), false);
		// The default number of days to load is 1 at API 20 or lower and 2 above.
		AppSettings.daysToLoad = Build.VERSION.SDK_INT<=20 ? BaseEqActivity.preferences.getInt(getResources().getString(R.string.PREFERENCE_KEY_TIME_AGO_LOAD_QUAKES), 1)
				 : BaseEqActivity.preferences.getInt(getResources().getString(R.string.PREFERENCE_KEY_TIME_AGO_LOAD_QUAKES), 2);

		AppSettings.eyeOfHorus = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_IS_EYE_OF_HORUS), false);
		AppSettings.hideAllEventsOnMap = !BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_SHOW_ON_MAP_ALL_EVENTS), true);	// inverted
		
		// The default interval is today in UTC from 00:00:01 to 23:59:59. An empty stored string
		// falls back to the same values.
		String todaysdate = DateUtils2.formatDateUtc(new Date(),"yyyy-MM-dd");
		AppSettings.dateFromInterval = BaseEqActivity.preferences.getString(getResources()
				.getString(R.string.PREFERENCE_KEY_DATE_FROM_INTERVAL), todaysdate+"T00:00:01Z");
		AppSettings.dateToInterval = BaseEqActivity.preferences.getString(getResources()
				.getString(R.string.PREFERENCE_KEY_DATE_TO_INTERVAL), todaysdate+"T23:59:59Z");
		if(AppSettings.dateFromInterval.equals(""))
			AppSettings.dateFromInterval = todaysdate+"T00:00:01Z";
		if(AppSettings.dateToInterval.equals(""))
			AppSettings.dateToInterval = todaysdate+"T23:59:59Z";
		
		AppSettings.graphActive = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_IS_GRAPH_ACTIVE), false);
		AppSettings.mapActive = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_IS_MAP_ACTIVE), true);
		AppSettings.quietHoursEnabled = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_IS_QUIET_HOURS), true);
		
		AppSettings.quietHoursStart = BaseEqActivity.preferences.getLong(getResources()
				.getString(R.string.PREFERENCE_KEY_QUIET_HOURS_START), 0L); 
		AppSettings.quietHoursEnd = BaseEqActivity.preferences.getLong(getResources()
				.getString(R.string.PREFERENCE_KEY_QUIET_HOURS_END), 0L);
		// Both times at 0 means they were never set. The defaults become 23:00 and 08:00 of the
		// current day on the device clock, keeping the current seconds, and are stored so later
		// loads read them back.
		if (AppSettings.quietHoursStart == 0 && AppSettings.quietHoursEnd == 0) { 
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 0);
			AppSettings.quietHoursStart = cal.getTimeInMillis();
			
			cal.set(Calendar.HOUR_OF_DAY, 8);
			cal.set(Calendar.MINUTE, 0);
			AppSettings.quietHoursEnd = cal.getTimeInMillis();
			BaseEqActivity.preferences.edit().putLong(getResources()
					.getString(R.string.PREFERENCE_KEY_QUIET_HOURS_START), AppSettings.quietHoursStart).apply(); 
			BaseEqActivity.preferences.edit().putLong(getResources()
					.getString(R.string.PREFERENCE_KEY_QUIET_HOURS_END), AppSettings.quietHoursEnd).apply();
		}
		
		AppSettings.keepScreenOn = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_KEEP_SCREEN_ON), false);
		AppSettings.greenSoundUri = BaseEqActivity.preferences.getString(getResources()
				.getString(R.string.PREFERENCE_KEY_RINGTONE_MINOR), "");
		if (AppSettings.greenSoundUri.equals("")) {
			AppSettings.greenSoundUri = "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_green_notification;
		}
		AppSettings.yellowSoundUri = BaseEqActivity.preferences.getString(getResources()
				.getString(R.string.PREFERENCE_KEY_RINGTONE_MODERATE), "");
		if (AppSettings.yellowSoundUri.equals("")) {
			AppSettings.yellowSoundUri = "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_yellow_notification;
		}
		AppSettings.redSoundUri = BaseEqActivity.preferences.getString(getResources()
				.getString(R.string.PREFERENCE_KEY_RINGTONE_MAJOR), "");
		if (AppSettings.redSoundUri.equals("")) {
			AppSettings.redSoundUri = "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_red_notification;
		}
		AppSettings.proximitySoundUri = BaseEqActivity.preferences.getString(getResources()
				.getString(R.string.PREFERENCE_KEY_RINGTONE_PROXYALERT), ""); 
		if (AppSettings.proximitySoundUri.equals("")) {
			AppSettings.proximitySoundUri = "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_proximity_alert;
		}
		AppSettings.magnitudeSoundUri = BaseEqActivity.preferences.getString(getResources()
				.getString(R.string.PREFERENCE_KEY_RINGTONE_MAGALERT), "");
		if (AppSettings.magnitudeSoundUri.equals("")) {
			AppSettings.magnitudeSoundUri = "android.resource://" + AppSettings.packageName + "/" + R.raw.sound_alert_magnitude;
		}
		AppSettings.manualLocation = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_MAP_LOCATION_MANUAL), false);
		AppSettings.mapType = BaseEqActivity.preferences.getString(getResources()
				.getString(R.string.PREFERENCE_KEY_MAP_TYPE), "satellite");
		AppSettings.markerStyle = BaseEqActivity.preferences.getString(getResources()
				.getString(R.string.PREFERENCE_KEY_MAP_MARKER_STYLE), "markerClassic");
		AppSettings.circleMinMagnitude = Integer.parseInt(BaseEqActivity.preferences.getString(getResources()
				.getString(R.string.PREFERENCE_KEY_MAP_SHOW_CIRCLE), "4"));

		AppSettings.bypassQuietForProximity = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_BYPASS_QUIET_FOR_PROXY), true); 
		AppSettings.bypassQuietForMagnitude = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_BYPASS_QUIET_FOR_MAGNITUDE), true);
		AppSettings.voiceShortMessageFront = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_VOICE_SHORT_MESSAGE_FRONT), false);
		AppSettings.voiceShortMessageBack = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_VOICE_SHORT_MESSAGE_BACK), true);
		AppSettings.firstTime = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_IS_FIRST_TIME), true);
		AppSettings.voiceUpDownEnabled = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_VOICE_UP_DOWN_ENABLED), true); 
		AppSettings.antipodalWatch = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_ANTIPODAL_WATCH), true); 
		AppSettings.collapseNotification = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_COLLAPSE_NOTIFICATION), false);
		AppSettings.autoMap = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_IS_AUTO_MAP), true);
		AppSettings.nearbyMessageMagnitude = Double.parseDouble(BaseEqActivity.preferences.getString(getResources()
				.getString(R.string.PREFERENCE_KEY_MESSAGE_NOTIF_NEARBY), "2.0"));
		AppSettings.worldwideMessageMagnitude = Double.parseDouble(BaseEqActivity.preferences.getString(getResources()
				.getString(R.string.PREFERENCE_KEY_MESSAGE_NOTIF_WORLDWIDE), "3.0"));
		AppSettings.nearbySoundMagnitude = Double.parseDouble(BaseEqActivity.preferences.getString(getResources()
				.getString(R.string.PREFERENCE_KEY_SOUND_NOTIF_NEARBY), "2.0"));
		AppSettings.worldwideSoundMagnitude = Double.parseDouble(BaseEqActivity.preferences.getString(getResources()
				.getString(R.string.PREFERENCE_KEY_SOUND_NOTIF_WORLDWIDE), "3.0"));
		AppSettings.nearbyVoiceMagnitude = Double.parseDouble(BaseEqActivity.preferences.getString(getResources()
				.getString(R.string.PREFERENCE_KEY_VOICE_NOTIF_NEARBY), "2.0"));
		AppSettings.worldwideVoiceMagnitude = Double.parseDouble(BaseEqActivity.preferences.getString(getResources()
				.getString(R.string.PREFERENCE_KEY_VOICE_NOTIF_WORLDWIDE), "4.0"));
		AppSettings.vibrateOnNotification = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_VIBRATE_ON_NOTIFICATION), true);
		AppSettings.muteSoundVoice = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_MUTE_SOUND_VOICE), false);
		// These three sounds are not user settings and always point to bundled resources.
		AppSettings.upgradeSoundUri = "android.resource://" + AppSettings.packageName + "/" + R.raw.upgrade;
		AppSettings.downgradeSoundUri = "android.resource://" + AppSettings.packageName + "/" + R.raw.downgrade;
		AppSettings.updateSoundUri = "android.resource://" + AppSettings.packageName + "/" + R.raw.update;
		AppSettings.filterByMessageNotif = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_FILTER_BY_MESSAGE_NOTIF), false);
		// The default change threshold of 0.2 is compared in showNotification against the listed
		// quake's initial and current magnitude.
		AppSettings.magnitudeChangeThreshold = Double.parseDouble(BaseEqActivity.preferences.getString(getResources()
				.getString(R.string.PREFERENCE_KEY_UPDOWN_TRE), "0.2"));
		AppSettings.realtimeStatistic = BaseEqActivity.preferences.getBoolean(getResources()
				.getString(R.string.PREFERENCE_KEY_REALTIME_STATISTIC), true);
	}
	/**
	 * Every branch reads the element at the oldest end of time order: the last element under
	 * newest-first order 1, and the first under ascending order 0. The date returned is therefore
	 * the earliest loaded time, provided the recorded sort matches the list.
	 */
	private Date getLatestQuakeDate() {
		try {
			Date foundDate = null;
			if (quakes.size() > 0) {
				if(AppSettings.sortField == 0 && AppSettings.sortOrder == 1) 
					// already newest first
					foundDate = quakes.get(quakes.size()-1).quake.time;
				else if (AppSettings.sortField != 0 || AppSettings.sortOrder != 0) {
					sortQuakes(0, 1, quakes);
					foundDate = quakes.get(quakes.size()-1).quake.time;
					sortQuakes(AppSettings.sortField, AppSettings.sortOrder, quakes);
				}
				else
					foundDate = quakes.get(0).quake.time;
			}
			return foundDate;
		}
		catch (IndexOutOfBoundsException ex) {
			// An index failure yields null, the same result as an empty list, so handleMessage
			// skips its age check.
			return null;
		}
	}
	
	/**
	 * The quake arrives as JSON in the data map under "message". A payload without that key gives
	 * null, which parseMessage turns into a resync request.
	 */
	@Override
	public void onMessageReceived(final RemoteMessage remoteMessage) {		
		Log.i("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
		Log.i("MyFirebaseMsgService", "Notification Message Body: " + remoteMessage.getData());
		Map<String,String> extra = remoteMessage.getData();
		
		AppSettings.OFFICIAL_BUILD = true;
		final String message = extra.get("message");
		handleMessage(message);
	}

	@Override
	public void onCreate() {
		// The order matters: loadPreferences reads both the shared preferences and packageName, so
		// they are set first.
		super.onCreate();
		ensureSemaphore();
		BaseEqActivity.preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		AppSettings.packageName = getApplicationContext().getPackageName();
		loadPreferences();
		// On the first creation in the process the saved "eqData" list is loaded under the lock,
		// and a resync is requested anyway. ensureQuakeList creates an empty list before the load
		// replaces it.
		if (quakes == null) {
			acquireLock();
			needsResync = true;
			RefreshPrefs.setNeedsRefresh(getApplicationContext(), true);
	        ensureQuakeList();
			quakes =  QuakeUtils.loadQuakes(getApplicationContext(), "eqData");
			// Each exit from this block releases the lock taken above.
			if (BaseEqActivity.instance  == null || Looper.myLooper() == null || Looper.getMainLooper() == null) {
				releaseLock();
				return;
			}
			
			if (Looper.myLooper() == Looper.getMainLooper()) {
				if (BaseEqActivity.instance.listFragment != null && BaseEqActivity.instance.listFragment.adapter != null)
					BaseEqActivity.instance.listFragment.adapter.notifyDataSetChanged();
			}
			else {
				final Runnable r = new Runnable() {
					public void run() {
						if (BaseEqActivity.instance.listFragment != null && BaseEqActivity.instance.listFragment.adapter != null)
							BaseEqActivity.instance.listFragment.adapter.notifyDataSetChanged();
					}
				};
				BaseEqActivity.instance.runOnUiThread(r);
			}
			releaseLock();
		}	
		else {
			// Later creations keep the list in memory and ask for a reload only when it is empty
			// or the stored refresh has expired.
			needsResync = quakes.size() == 0 || RefreshPrefs.isRefreshExpired(getApplicationContext());
			if (needsResync)
				RefreshPrefs.setNeedsRefresh(getApplicationContext(), needsResync);
		}
	}
}
