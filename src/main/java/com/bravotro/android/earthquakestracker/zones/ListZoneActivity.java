/*
 * Shows the user's watch zones in a list backed by the static zones list, which the adapter shares
 * and which is stored by Java serialization in a private file. Tapping a row, or the add button,
 * opens DefineZonesActivity with request code 1. That screen gets the row position, or -1 for a
 * new zone, and a RESULT_OK return reloads the file. A long press asks for confirmation, then
 * removes the zone and saves. The static helpers combine several partial statuses into a health
 * value of 0, 1 or 2, which ZoneAdapter shows for each row.
 */
package com.bravotro.android.earthquakestracker.zones;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravotro.android.earthquakestracker.R;
import com.bravotro.android.earthquakestracker.utils.AppSettings;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Watch zones activity
 */

public class ListZoneActivity extends AppCompatActivity {

	public static List<Zone> zones;

	ListView zoneListView;

	ZoneAdapter adapter = null;

	/**
	 * Writes the whole static list to myzones.dat and returns false on any exception. The flush
	 * pushes the object stream's buffer to the file before try-with-resources closes it.
	 */
	public static boolean saveZones(Context context) {
		try (FileOutputStream fos = context.openFileOutput("myzones.dat", Context.MODE_PRIVATE)) {
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(ListZoneActivity.zones);
			oos.flush();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Reads back what saveZones wrote. Any failure, such as no file yet on first run, prints the
	 * trace and returns a new empty ArrayList instead.
	 */
	public static List<Zone> loadZones(Context context) {

		try (FileInputStream fis = context.openFileInput("myzones.dat")) {
			ObjectInputStream ois = new ObjectInputStream(fis);

			List<Zone> s = (List<Zone>) ois.readObject();

			return s;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new ArrayList<Zone>();
	}

	/**
	 * Replaces the static list and builds a new adapter over that same list object, so later
	 * in-place changes to zones reach the adapter. zoneListView must already be assigned.
	 */
	public void reloadZones() {
		// reload zones
		ListZoneActivity.zones = loadZones(getApplicationContext());

		adapter = new ZoneAdapter(this, R.layout.raw_list_zone,
				ListZoneActivity.zones);
		zoneListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Code 1 is used for both adding and editing, so either path reloads from the file.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			reloadZones();
		}
	}

	public void onClickAddNewZone(View v) {
		Intent intent = new Intent(this, DefineZonesActivity.class);
		intent.putExtra("key", -1);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
                setContentView(R.layout.zone_listview);

		zoneListView = (ListView)findViewById(R.id.watchZonesList);
		reloadZones();
		zoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				Intent intent = new Intent(ListZoneActivity.this, DefineZonesActivity.class);
				intent.putExtra("key", i);
				startActivityForResult(intent, 1);
			}
		});

		zoneListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {

				AlertDialog.Builder builder = new AlertDialog.Builder(ListZoneActivity.this);
				builder.setTitle("Alert!!");
				builder.setMessage("Are you sure to delete record");
				builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The adapter holds this same list, so removing here and notifying redraws
						// the rows. Saving afterwards keeps the next reload from bringing the zone
						// back.
						zones.remove(position);
						adapter.notifyDataSetChanged();

						ListZoneActivity.saveZones(getApplicationContext());
						dialog.dismiss();
					}
				});

				builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				builder.show();
				return true;
			}
		});

		boolean youHaveNoZone = zones == null || zones.isEmpty();
		TextView tvYouHaveNotZoneDefined = (TextView) findViewById(R.id.tvYouHaveNotZoneDefined);
		if (youHaveNoZone) {
			tvYouHaveNotZoneDefined.setVisibility(View.VISIBLE);
			zoneListView.setVisibility(View.GONE);
		} else {
			tvYouHaveNotZoneDefined.setVisibility(View.GONE);
			zoneListView.setVisibility(View.VISIBLE);
		}
		// from now on the list itself switches to the placeholder and back as zones come and go
		zoneListView.setEmptyView(tvYouHaveNotZoneDefined);

	}

	/**
	 * Order matters: a value below serverMinMagnitude gives 0 even when it reaches the threshold. With
	 * step 1 and threshold 5: 0.5 gives 0, 6 gives 1, 3 gives 2.
	 */
	public static int classify(double value, double threshold) {
		if (value < AppSettings.serverMinMagnitude)
			return 0;
		if (value >= threshold)
			return 1;
		return 2;
	}

	/**
	 * 2 only when serverMinDepth is 0 and serverMaxDepth is exactly 5000; anything else gives 1.
	 */
	public static int magnitudeStatus() {
		if (AppSettings.serverMinDepth != 0 || AppSettings.serverMaxDepth != 5000)
			return 1;
		else
			return 2;
	}

	public static int worldStatus() {
		// Uses exact double comparison, so a bound of -89.8 instead of -89.9 already gives 1.
		if (AppSettings.minLatitude != -89.9 || AppSettings.minLongitude != -179.9 || AppSettings.maxLatitude != 89.9 || AppSettings.maxLongitude != 179.9)
			return 1;
		else
			return 2;
	}

	/**
	 * Each step takes the minimum with the previous result, so any 0 forces 0. For example,
	 * partial statuses 2, 2, 1, 2, 2 give 1.
	 */
	public static int healthOf(Zone z) {
		// the health status is the lowest of all partial statuses
		int de = Math.min(
				classify(z.magnitudeThreshold, AppSettings.worldwideMessageMagnitude), 2);
		int ma = Math.min(
				classify(z.depthThreshold, AppSettings.worldwideSoundMagnitude), de);
		int di = Math.min(
				classify(z.distanceThreshold, AppSettings.worldwideVoiceMagnitude), ma);
		int mag = Math.min(magnitudeStatus(), di);
		int world = Math.min(worldStatus(), mag);

		return world;

	}
}
