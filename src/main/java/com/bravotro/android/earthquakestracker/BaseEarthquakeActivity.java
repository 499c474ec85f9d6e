/*
 * A base activity that gates location tracking behind a one-time EULA. onCreate clears the shared
 * shake flag and shows the EULA dialog unless its acceptance flag is already stored. Accepting the
 * dialog, or having accepted it before, calls startLocationTracking. That asks for coarse location
 * through EasyPermissions and then hands control to the subclass's onLocationPermissionGranted.
 * Declining the EULA finishes the activity.
 */
package com.bravotro.android.earthquakestracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravotro.android.earthquakestracker.utils.AppSettings;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public abstract class BaseEarthquakeActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

	private static final int LOCATION_PERMISSION = 1;

	private ProgressDialog progressDialog = null;

	/**
	 * EasyPermissions calls this method again once the location request is granted, so a grant
	 * reaches onLocationPermissionGranted through the else branch.
	 */
	@AfterPermissionGranted(LOCATION_PERMISSION)
	private void gpsTrackerStartGetLocationPermission() {
		String[] perms = {android.Manifest.permission.ACCESS_COARSE_LOCATION};
		if (!EasyPermissions.hasPermissions(this, perms[0])) {
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_coarse_location),
					LOCATION_PERMISSION, perms[0]);
		} else {

			onLocationPermissionGranted();

		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// Only logs. The grant itself is handled when the annotated method runs again.
		Log.d("EqMain", "onPermissionsGranted:" + requestCode + ":" + perms.size());

	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		Log.d("EqMain", "onPermissionsDenied:" + requestCode + ":" + perms.size());

		// For the location request, a denial also continues into onLocationPermissionGranted, so
		// subclasses must cope with running without the coarse location permission.
		switch (requestCode) {
			case LOCATION_PERMISSION:

				onLocationPermissionGranted();

					break;
		}

	}

	public void startLocationTracking() {

		gpsTrackerStartGetLocationPermission();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppSettings.shakeEnabled = false;

		// Location tracking starts from this dialog: at once if the EULA was accepted before,
		// otherwise only after the user accepts.
		new EulaDialog(this).showEulaIfNeeded();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Forwards the result so EasyPermissions can call onPermissionsGranted or
		// onPermissionsDenied and run the annotated method again.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

	}

	public abstract void onLocationPermissionGranted();

	 public class EulaDialog {

		private final Activity activity;

		public EulaDialog(Activity activity) {
			this.activity = activity;

		}

		/**
		 * Reads the EULA_ES asset for an "es" locale and EULA otherwise, appending a newline after
		 * every line. Any IOException returns an empty string, so the dialog still shows, with an
		 * empty body.
		 */
		private CharSequence readEulaText(final Activity activity) {
			BufferedReader in = null;
			try {
				if (Locale.getDefault().getLanguage().equals("es"))
					in = new BufferedReader(new InputStreamReader(activity.getAssets().open("EULA_ES")));
				else
					in = new BufferedReader(new InputStreamReader(activity.getAssets().open("EULA")));

				String line;
				final StringBuilder buffer = new StringBuilder();
				final String newLine = "\n";
				while ((line = in.readLine()) != null)
					buffer.append(line).append(newLine);

				return buffer;
			} catch (final IOException e) {
				return "";
			} finally {
				closeQuietly(in);
			}
		}

		private void closeQuietly(final Closeable closeable) {
			try {
				if (closeable != null) {
					closeable.close();
				}
			} catch (final IOException ioe) {
				// ignore
			}
		}

		/**
		 * Returns null when the package lookup fails, which leaves the dialog without a title.
		 */
		private PackageInfo getPackageInfo2() {
			if (this.activity == null)
				return null;

			PackageInfo packageInfo = null;
			try {
				packageInfo = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(),
						PackageManager.GET_ACTIVITIES);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return packageInfo;
		}

		public void showEulaIfNeeded() {

			if (this.activity == null)
				return;

			final PackageInfo packageInfo = getPackageInfo2();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
			// The "appeula" flag is the only record of acceptance. Once it is true, the dialog is
			// no longer shown and tracking starts directly.
			boolean hasBeenShown = prefs.getBoolean("appeula", false);

			if (hasBeenShown == false) {
				// Show the Eula
				String title = null;
				if (packageInfo != null)
					title = this.activity.getString(R.string.app_name) + " v" + packageInfo.versionName;

				final String message = readEulaText(this.activity).toString();

				View view = this.activity.getLayoutInflater().inflate(R.layout.eulafriend, null);
				((ScrollView) view.findViewById(R.id.scrollViewEula)).setVisibility(View.VISIBLE);
				((ScrollView) view.findViewById(R.id.scrollViewNice)).setVisibility(View.GONE);

				TextView  tx = (TextView) view.findViewById(R.id.textViewTermsLink);
				tx.setPaintFlags(tx.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				((TextView) view.findViewById(R.id.textViewEula)).setText(message);

				final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, R.style.AlertDialogCustom).setTitle(title)
						.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Mark the EULA as accepted.
						final SharedPreferences.Editor editor = prefs.edit();
						// The flag is committed synchronously before tracking starts, so a restart
						// right after acceptance skips the dialog.
						editor.putBoolean("appeula", true);
						editor.commit();
						try {
							dialogInterface.dismiss();
						} catch (IllegalArgumentException ignored) {
						}
						startLocationTracking();

					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Declining closes the activity, so no location tracking is started.
						EulaDialog.this.activity.finish();
					}
				});

				builder.setView(view);
				// Returning true consumes the key, so Back cannot close the dialog. Together with
				// setCancelable(false), this leaves the two buttons as the only way out.
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Consume every key except Home
						return keyCode != KeyEvent.KEYCODE_HOME;
					}
				});

				builder.setCancelable(false);
				final AlertDialog dialog = builder.create();
				dialog.show();

			} else {

				startLocationTracking();

			}
		}

	}

}
