package com.bravotro.android.earthquakestracker.zones;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravotro.android.earthquakestracker.R;
import com.bravotro.android.earthquakestracker.utils.AppSettings;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The watch zone list and the zone editor, started as the main menu starts the list. */
@RunWith(RobolectricTestRunner.class)
public class ZonesTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The health colour of each zone is judged against these globals. A message magnitude of
        // 2.5 is not above worldwideMessageMagnitude 3.0, so its icon is green; 5 is above it, so
        // its icon is orange.
        AppSettings.serverMinMagnitude = 2.0;
        AppSettings.serverMinDepth = 0;
        AppSettings.serverMaxDepth = 5000;
        AppSettings.worldwideMessageMagnitude = 3.0;
        AppSettings.worldwideSoundMagnitude = 3.0;
        AppSettings.worldwideVoiceMagnitude = 4.0;
        AppSettings.unitSystem = "metric";
    }

    /**
     * Only the name, the message magnitude and the active flag vary between zones; the other
     * fields are fixed values that keep a zone complete.
     */
    private static Zone zone(String name, double message, boolean active) {
        Zone zone = new Zone();
        zone.name = name;
        zone.magnitudeThreshold = message;
        zone.depthThreshold = 2.5;
        zone.distanceThreshold = 3.5;
        zone.latitude = 10;
        zone.longitude = 20;
        zone.period = 100;
        zone.active = active;
        return zone;
    }

    private static View row(ListZoneActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.watchZonesList);
        // Makes the shadow ListView build its child views without a layout pass, so getChildAt
        // returns rows; it is called again on each read because the adapter may have changed.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private static int icon(View row) {
        // The resource id the row's status image was created from, so the result can be compared
        // with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.imageViewHealthStatus)).getDrawable()).getCreatedFromResId();
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.textViewZoneNameRow)).getText().toString();
    }

    @Test
    public void listShowsSavedZonesWithHealthAndLongPressYesDeletes() {
        ListZoneActivity.zones = new ArrayList<Zone>();
        ListZoneActivity.zones.add(zone("Home", 2.5, true));
        // a message magnitude above the global one (worldwideMessageMagnitude) overlaps: orange
        ListZoneActivity.zones.add(zone("Coast", 5, false));
        // saveZones writes the static list and reports success.
        assertTrue(ListZoneActivity.saveZones(context));
        // Cleared so that the rows the activity shows have to come from what saveZones stored.
        ListZoneActivity.zones = null;

        ListZoneActivity activity = Robolectric.buildActivity(ListZoneActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.tvYouHaveNotZoneDefined).getVisibility());
        View home = row(activity, 0), coast = row(activity, 1);
        assertEquals("Home", name(home));
        assertEquals("Coast", name(coast));
        assertTrue(((CheckBox) home.findViewById(R.id.checkBoxZoneActive)).isChecked());
        assertFalse(((CheckBox) coast.findViewById(R.id.checkBoxZoneActive)).isChecked());
        assertEquals(R.drawable.green_circle, icon(home));
        assertEquals(R.drawable.orange_circle, icon(coast));

        ListView list = (ListView) activity.findViewById(R.id.watchZonesList);
        // Calls the long-press listener directly, then presses the positive button of the
        // confirmation dialog it opened.
        list.getOnItemLongClickListener().onItemLongClick(list, home, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper before the adapter count is read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getCount());
        // The deletion is also saved: the stored list now starts with Coast.
        assertEquals("Coast", ListZoneActivity.loadZones(context).get(0).name);
    }

    @Test
    public void newZoneNeedsEveryFieldThenSavesAndEditChangesItInPlace() {
        ListZoneActivity list = Robolectric.buildActivity(ListZoneActivity.class).setup().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.tvYouHaveNotZoneDefined).getVisibility());
        list.onClickAddNewZone(null);
        // The intent the list started for a result is used to build the editor, and later it is
        // handed back to the list through receiveResult.
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        DefineZonesActivity define = Robolectric.buildActivity(DefineZonesActivity.class, intent).setup().get();
        Button save = (Button) define.findViewById(R.id.buttonDefineZoneSave);

        ((EditText) define.findViewById(R.id.etZoneName)).setText("Coast");
        // A name alone does not enable Save; the area and all three thresholds are also needed.
        assertFalse(save.isEnabled());
        define.onClickShowMap(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        define.map.onMapClickListener.onMapClick(new LatLng(10, 20));
        ((EditText) dialog.findViewById(R.id.etRadiusDefineZone)).setText("100");
        assertEquals(1, define.map.circles.size());
        dialog.findViewById(R.id.buttonDefineZoneDialogMapSave).performClick();
        // The radius shows in km because setUp chose the metric system.
        assertEquals("100 km", ((TextView) define.findViewById(R.id.tvDefineZoneRadius)).getText().toString());
        assertFalse(save.isEnabled());

        EditText message = (EditText) define.findViewById(R.id.etZoneMessageMinMag);
        message.setText("0");
        // A magnitude of 0 gets this error text; 36 is too large, and text that is not a number
        // gets the number error.
        assertEquals("standstill", message.getError().toString());
        message.setText("36");
        assertEquals(define.getString(R.string.value_is_larger_then_a_starquake), message.getError().toString());
        message.setText("abc");
        assertEquals(define.getString(R.string.number_error), message.getError().toString());
        assertFalse(save.isEnabled());
        message.setText("5");
        // 5 is a valid message magnitude, so the field carries no error.
        assertNull(message.getError());
        assertFalse("the sound and voice thresholds are still empty", save.isEnabled());
        // The warning row shows even though the field has no error, because 5 is above the global
        // message magnitude of 3.0; the same rule later makes the row's icon orange.
        assertEquals(View.VISIBLE, define.findViewById(R.id.layoutDefZoneMinMagMessageError).getVisibility());
        ((EditText) define.findViewById(R.id.etZoneSoundMinMag)).setText("2.5");
        ((EditText) define.findViewById(R.id.etZoneVoiceMinMag)).setText("3.5");
        // Save is enabled only once the name, the area and every threshold are valid.
        assertTrue(save.isEnabled());

        save.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(define).getResultCode());
        // Robolectric does not deliver the result by itself, so RESULT_OK is handed to the list,
        // which then shows the new zone.
        shadowOf(list).receiveResult(intent, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, list.findViewById(R.id.watchZonesList).getVisibility());
        assertEquals("Coast", name(row(list, 0)));
        assertEquals(R.drawable.orange_circle, icon(row(list, 0)));

        ListView listView = (ListView) list.findViewById(R.id.watchZonesList);
        listView.performItemClick(row(list, 0), 0, 0);
        intent = shadowOf(list).getNextStartedActivityForResult().intent;
        define = Robolectric.buildActivity(DefineZonesActivity.class, intent).setup().get();
        save = (Button) define.findViewById(R.id.buttonDefineZoneSave);
        // The editor opens with the chosen zone's fields filled in, so Save is enabled at once.
        assertTrue(save.isEnabled());
        ((EditText) define.findViewById(R.id.etZoneName)).setText("Bay");
        EditText edited = (EditText) define.findViewById(R.id.etZoneMessageMinMag);
        // 2.5 is not above the global 3.0, so after saving, the icon changes from orange to green.
        edited.setText("2.5");
        save.performClick();
        shadowOf(list).receiveResult(intent, Activity.RESULT_OK, new Intent());
        // Still one stored zone: the edit replaced the zone instead of adding a new one.
        assertEquals(1, ListZoneActivity.loadZones(context).size());
        assertEquals("Bay", name(row(list, 0)));
        assertEquals(R.drawable.green_circle, icon(row(list, 0)));
    }
}
