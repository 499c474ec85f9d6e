/*
 * Checks BaseEqActivity's first-run path: EULA dialog, then a coarse-location permission request,
 * then saving the last known network location. setUp resets the AppSettings location statics and
 * gives the shadow LocationManager an enabled network provider whose last fix is 40.5, -3.25, so a
 * saved location can be told from the 0, 0 default. answerPermission() plays the user's answer to
 * the request back into the activity. The "appeula" preference records an accepted EULA and
 * decides whether the dialog appears.
 */
package com.bravotro.android.earthquakestracker;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.bravotro.android.earthquakestracker.utils.AppSettings;
import com.bravotro.android.earthquakestracker.utils.RefreshPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The EULA and the location flow from the launcher's own start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppSettings.manualLocation = false;
        AppSettings.myLatitude = 0f;
        AppSettings.myLongitude = 0f;
        // The refresh flag is cleared so every test starts from the same stored state.
        RefreshPrefs.setNeedsRefresh(context, false);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(40.5);
        location.setLongitude(-3.25);
        // Stamped with the current time.
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    private AlertDialog eula() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void answerPermission(BaseEqActivity activity, boolean grant) {
        // The request the activity made; its absence fails with the message given.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("the location permission is asked", request);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        // Granting in the application shadow makes later permission checks pass; a denial leaves
        // the permission ungranted.
        if (grant)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Robolectric does not deliver the permission result by itself, so it is passed to the
        // activity directly.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void eulaAcceptThenGrantSavesLocationAndSecondStartSkipsEula() {
        ActivityController<BaseEqActivity> controller = Robolectric.buildActivity(BaseEqActivity.class).setup();
        AlertDialog dialog = eula();
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(R.id.textViewEula);
        assertTrue(text.getText().toString().startsWith("END USER LICENSE AGREEMENT"));

        // Accepting must store "appeula" and then ask for the location permission.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("appeula", false));
        answerPermission(controller.get(), true);
        // The granted fix is saved both in the preferences and in AppSettings.
        assertEquals(40.5f, BaseEqActivity.preferences.getFloat("myLat", 0f), 0.001f);
        assertEquals(-3.25f, AppSettings.myLongitude, 0.001f);

        controller.pause().stop().destroy();
        // Dialogs from the first start are forgotten, so a later dialog could only come from the
        // second start.
        ShadowDialog.reset();
        Robolectric.buildActivity(BaseEqActivity.class).setup();
        assertNull("no EULA on a second start", ShadowDialog.getLatestDialog());
    }

    @Test
    public void deniedPermissionStillEndsTheFlowWithoutLocation() {
        // The EULA is already accepted, so the permission is asked as soon as the activity starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("appeula", true).commit();
        BaseEqActivity activity = Robolectric.buildActivity(BaseEqActivity.class).setup().get();
        answerPermission(activity, false);
        assertEquals(0f, AppSettings.myLatitude, 0f);
        // A denial saves nothing: AppSettings keeps 0 and no "myLat" key is written.
        assertFalse(BaseEqActivity.preferences.contains("myLat"));
    }

    @Test
    public void manualLocationKeepsTheSavedOne() {
        // The permission is already granted, yet with manual location on, the network fix must not
        // replace the saved 0, 0.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("appeula", true)
                .putBoolean(context.getString(R.string.PREFERENCE_KEY_MAP_LOCATION_MANUAL), true).commit();
        Robolectric.buildActivity(BaseEqActivity.class).setup();
        assertEquals(0f, AppSettings.myLatitude, 0f);
    }

    @Test
    public void eulaCancelClosesTheApp() {
        BaseEqActivity activity = Robolectric.buildActivity(BaseEqActivity.class).setup().get();
        // Cancel finishes the activity and leaves "appeula" false, so the EULA shows again next
        // time.
        eula().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("appeula", false));
    }
}
