/*
 * Lets the user create or edit a monitoring zone made of a name, three magnitude thresholds
 * (message, sound and voice) and a circular area picked on a map in a dialog. onCreate binds the
 * form and installs watchers that recheck the form on every change. When the launching intent
 * carries a zone index under "key", onCreate also prefills the form from ListZoneActivity.zones.
 * onClickShowMap opens the map dialog, where a map tap sets centerLat and centerLng, the radius
 * field sets radius, and updateMapMarker redraws the marker and circle. The form and the dialog
 * share those three fields, which gate the save button through updateSaveButton. onClickSaveButton
 * writes the zone back to ListZoneActivity.zones, persists the list and finishes with RESULT_OK.
 */
package com.bravotro.android.earthquakestracker.zones;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bravotro.android.earthquakestracker.R;
import com.bravotro.android.earthquakestracker.utils.AppSettings;
import com.bravotro.android.earthquakestracker.utils.QuakeUtils;

public class DefineZonesActivity extends AppCompatActivity
{

    /**
     * Null until the dialog's map finishes loading in onMapReady. Until then, updateMapMarker and
     * the radius watcher leave the map untouched.
     */
    GoogleMap map = null;
    Button saveButton;
    EditText nameField;
    EditText messageMagnitudeField;
    EditText soundMagnitudeField;
    EditText voiceMagnitudeField;
    TextView centerLocationText;
    TextView radiusText;
    /**
     * Each warning row below (message, sound, voice and coordinates) is a layout holding an icon
     * and a text. onCreate hides all four rows, and showMagnitudeWarnings reveals them.
     */
    LinearLayout messageErrorLayout;
    TextView messageErrorText;
    ImageView messageIcon;
    LinearLayout soundErrorLayout;
    TextView soundErrorText;
    ImageView soundErrorIcon;
    LinearLayout voiceErrorLayout;
    TextView voiceErrorText;
    ImageView voiceErrorIcon;
    LinearLayout coordErrorLayout;
    TextView coordErrorText;
    ImageView coordErrorIcon;

    // 1000 values are considered undefined.
    float centerLat = 1000;
    /**
     * Valid latitudes lie within ±90, so 1000 can never be a real value. The checks below test
     * only centerLat against it, because both coordinates are always set together.
     */
    float centerLng = 1000;

    /**
     * Radius as typed in the dialog, in the unit picked by AppSettings.unitSystem: km when it is
     * "metric", miles otherwise. A value of 0 means not yet set. The labels append the unit, and
     * updateMapMarker converts miles before drawing.
     */
    long radius = 0;
    // indicates if we edit an existing zone (>= 0). Represent the zone's index (starts from 0)
    // or if it is a new one (-1).
    int editIndex;

    public DefineZonesActivity()
    {
    }

    /**
     * @param messageMagnitude check magnitude level for current zone this message threshold
     * @param soundMagnitude  check magnitude level for current zone this sound threshold
     * @param voiceMagnitude  check magnitude level for current zone this voice threshold
     */
    public void showMagnitudeWarnings(double messageMagnitude, double soundMagnitude, double voiceMagnitude)
    {

        // A value of 0 means the caller found the field empty or invalid. That row is then skipped
        // and keeps whatever visibility and text it already had.
        if (messageMagnitude != 0)
        {
            // classify weighs the zone threshold against the worldwide message threshold. Status 0
            // shows a red error citing the server-side minimum, status 1 shows an orange overlap
            // warning, and any other status hides the row. The sound and voice blocks below repeat
            // this with their own worldwide settings.
            int magnitudeMessageStatus = ListZoneActivity.classify(messageMagnitude, AppSettings.worldwideMessageMagnitude);

            if (magnitudeMessageStatus == 0)
            {
                messageErrorLayout.setVisibility(View.VISIBLE);
                messageIcon.setImageResource(R.drawable.red_circle);
                String text = "Error! Server-side filter setting Magnitude: " + AppSettings.serverMinMagnitude + ". "
                        + "The app will not receive events bellow this magnitude. Lower Magnitude by going to Main Menu::Server-side Filters";

                messageErrorText.setText(text);
            } else if (magnitudeMessageStatus == 1)
            {
                messageErrorLayout.setVisibility(View.VISIBLE);
                messageIcon.setImageResource(R.drawable.orange_circle);
                String text = "Warning: " + messageMagnitude + " is overlaping with global message magnitude " + AppSettings.worldwideMessageMagnitude + ". "
                        + "If you want to monitor both global events and defined zone(s), consider to increase Worldwide magnitude "
                        + "for message notification by visiting Main Menu::Settings::Notifications::Message Notifications. "
                        + "If you decide to monitor only defined zone(s) by checking 'Monitor only My Zones; from My Zones->Quick Settings "
                        + "you may ignore this warning.";

                messageErrorText.setText(text);
            } else
            {
                messageErrorLayout.setVisibility(View.GONE);
            }
        }

        if (soundMagnitude != 0)
        {
            int magnitudeSoundStatus = ListZoneActivity.classify(soundMagnitude, AppSettings.worldwideSoundMagnitude);

            if (magnitudeSoundStatus == 0)
            {
                soundErrorLayout.setVisibility(View.VISIBLE);
                soundErrorIcon.setImageResource(R.drawable.red_circle);
                String text = "Error! Server-side filter setting Magnitude: " + AppSettings.serverMinMagnitude + ". "
                        + "The app will not receive events bellow this magnitude. Lower Magnitude by going to Main Menu::Server-side Filters";

                soundErrorText.setText(text);
            } else if (magnitudeSoundStatus == 1)
            {
                soundErrorLayout.setVisibility(View.VISIBLE);
                soundErrorIcon.setImageResource(R.drawable.orange_circle);
                String text = "Warning: " + soundMagnitude + " is overlaping with global message magnitude " + AppSettings.worldwideSoundMagnitude + ". "
                        + "If you want to monitor both global events and defined zone(s), consider to increase Worldwide magnitude "
                        + "for sound notification by visiting Main Menu::Settings::Notifications::Voice Notifications. "
                        + "If you decide to monitor only defined zone(s) by checking 'Monitor only My Zones; from My Zones->Quick Settings "
                        + "you may ignore this warning.";

                soundErrorText.setText(text);
            } else
            {
                soundErrorLayout.setVisibility(View.GONE);
            }
        }

        if (voiceMagnitude != 0)
        {
            int magnitudeVoiceStatus = ListZoneActivity.classify(voiceMagnitude, AppSettings.worldwideVoiceMagnitude);

            if (magnitudeVoiceStatus == 0)
            {
                voiceErrorLayout.setVisibility(View.VISIBLE);
                voiceErrorIcon.setImageResource(R.drawable.red_circle);
                String text = "Error! Server-side filter setting Magnitude: " + AppSettings.serverMinMagnitude + ". "
                        + "The app will not receive events bellow this magnitude. Lower Magnitude by going to Main Menu::Server-side Filters";

                voiceErrorText.setText(text);
            } else if (magnitudeVoiceStatus == 1)
            {
                voiceErrorLayout.setVisibility(View.VISIBLE);
                voiceErrorIcon.setImageResource(R.drawable.orange_circle);
                String text = "Warning: " + voiceMagnitude + " is overlaping with global message magnitude " + AppSettings.worldwideVoiceMagnitude + ". "
                        + "If you want to monitor both global events and defined zone(s), consider to increase Worldwide magnitude "
                        + "for voice notification by visiting Main Menu::Settings::Notifications::Voice Notifications. "
                        + "If you decide to monitor only defined zone(s) by checking 'Monitor only My Zones; from My Zones->Quick Settings "
                        + "you may ignore this warning.";

                voiceErrorText.setText(text);

            } else
            {
                voiceErrorLayout.setVisibility(View.GONE);
            }
        }

        // check server-side depth range and bounds limits
        int worldStatus = ListZoneActivity.worldStatus();
        int magnitudeStatus = ListZoneActivity.magnitudeStatus();

        // A status of 1 from either check shows the coordinate row. Only onCreate hides this row,
        // so once shown here it stays visible.
        if (worldStatus == 1 || magnitudeStatus == 1)
        {
            // layout appears only if server-side limits narrow the notification requirements.
            coordErrorLayout.setVisibility(View.VISIBLE);
            coordErrorIcon.setImageResource(R.drawable.orange_circle);

            String raportText = "Check server side settings( Main Menu::Server side filters):";

            // The report gets one suffix: bounds and depth when both statuses are 1, depth range
            // when only magnitudeStatus is 1, and bounds limits when only worldStatus is 1.
            if (magnitudeStatus == 1 && worldStatus == 1)
            {
                raportText += " Depth range and Bounds limits may prevent to receive all events.";
            } else if (magnitudeStatus == 1)
            {
                raportText += " Depth range may prevent to receive all events.";
            } else if (worldStatus == 1)
            {
                raportText += " Bounds limits may prevent to receive all events";
            }

            coordErrorText.setText(raportText);
        }
    }

    /**
     * Redraws the dialog map for the given center and radius. The saveButton parameter is the
     * dialog's own button, not the activity's field of that name. It ends enabled only when the
     * map is loaded, a center is set and the radius is above zero; every other path disables it.
     */
    public void updateMapMarker(long radius, float lat, float lng,
                                TextView t_coord, EditText etRadius, Button saveButton)
    {
        boolean editComplete = false;

        // Only the latitude is tested against the 1000 sentinel, because a map tap or a loaded
        // zone always sets both coordinates together.
        if (map != null && lat != 1000)
        {
            LatLng center = new LatLng(lat, lng);

            String[] coord = QuakeUtils.formatCoordinates(center.latitude, center.longitude);

            MarkerOptions centerMarker = new MarkerOptions();

            centerMarker.position(center);
            centerMarker.title(coord[0] + " : " + coord[1]);

            t_coord.setText(coord[0] + " : " + coord[1]);

            // Clearing first removes the earlier marker and circle, so each call leaves just one
            // of each on the map.
            map.clear();
            map.animateCamera(CameraUpdateFactory.newLatLng(center));
            map.addMarker(centerMarker).showInfoWindow();

            // Once a center exists, the radius field is enabled. onClickShowMap keeps it disabled
            // until then when it opens with no center.
            etRadius.setEnabled(true);

            if (radius > 0)
            {
                long displayRadius;

                // CircleOptions radius is in meters. A radius in miles is first divided by
                // 0.621371 (100 miles gives about 160.93) and passed through QuakeUtils.round with
                // 0 places before the cast to long. The value is then multiplied by 1000 below.
                if (!AppSettings.unitSystem.equals("metric"))
                {
                    displayRadius = (long) (QuakeUtils.round((radius / 0.621371), 0));
                } else
                {
                    displayRadius = radius;
                }

                CircleOptions circleOptions = new CircleOptions()
                        .strokeWidth(2)
                        .center(center)
                        .strokeColor(Color.YELLOW)
                        .radius(displayRadius * 1000);

                map.addCircle(circleOptions);

                editComplete = true;
            }
        }

        // Runs on every path, so a missing map, center or positive radius always leaves the dialog
        // button disabled.
        saveButton.setEnabled(editComplete);
    }

    /**
     * Check if save button (main activity)
     * can be clickable.
     *
     * @param field magnitude edit field, or null to check all magnitude fields
     */
    public void updateSaveButton(EditText field)
    {
        // Starts true, and any failed check turns it false. Every check still runs, so
        // isValidMagnitude refreshes the error mark on each field it examines.
        boolean editComplete = true;

        if (centerLat == 1000)
        {
            editComplete = false;
        }

        if (radius <= 0)
        {
            editComplete = false;
        }

        if (nameField.getText().toString().equals(""))
        {
            editComplete = false;
        }

        // Every call in this class passes null, so all three magnitude fields are checked. A
        // non-null field would limit the magnitude check to that one field.
        if (field == null)
        {
            if (!isValidMagnitude(messageMagnitudeField))
            {
                editComplete = false;
            }

            if (!isValidMagnitude(soundMagnitudeField))
            {
                editComplete = false;
            }

            if (!isValidMagnitude(voiceMagnitudeField))
            {
                editComplete = false;
            }
        }
        else
        {
            if (!isValidMagnitude(field))
            {
                editComplete = false;
            }
        }


        // save is enabled if center, name, magnitude and radius have proper values
        saveButton.setEnabled(editComplete);
    }

    /**
     * Check if the edit field contain proper values.
     *
     * @param field edit field
     * @return true if edit field has proper value. False otherwise.
     */
    public boolean isValidMagnitude(EditText field)
    {
        if (field == null)
        {
            return false;
        }

        Editable editable = field.getEditableText();

        // An empty field returns false without setting any error mark.
        if (!editable.toString().equals(""))
        {
            try
            {
                // The accepted range is above 0 up to 35 inclusive. "0" or "-2" gets the
                // standstill error, "35.1" gets the starquake message, and "6.5" passes and clears
                // any earlier error.
                double value = Double.parseDouble(editable.toString());
                if (value <= 0)
                {
                    field.setError("standstill");

                    return false;
                } else if (value > 35)
                {
                    field.setError(getString(R.string.value_is_larger_then_a_starquake));

                    return false;
                } else
                {
                    field.setError(null);

                    return true;
                }
            }
            catch (NumberFormatException nfe)
            {
                // Text that does not parse as a double, such as "abc", gets the number error.
                field.setError(getString(R.string.number_error));

                return false;
            }
        } else
        {

            return false;
        }
    }

    public void onClickSaveButton(View view)
    {
        // editIndex is -1 for a new zone and otherwise the index given in the "key" extra. The
        // parseDouble calls below rely on the save button being enabled only after
        // isValidMagnitude accepted all three fields.
        if (editIndex == -1)
        {// create zone
            Zone newZone = new Zone();

            newZone.name = nameField.getText().toString();
            // The message threshold goes into magnitudeThreshold, sound into depthThreshold, voice
            // into distanceThreshold and the radius into period. onCreate reads them back with the
            // same mapping when editing.
            newZone.magnitudeThreshold = Double.parseDouble(messageMagnitudeField.getText().toString());
            newZone.depthThreshold = Double.parseDouble(soundMagnitudeField.getText().toString());
            newZone.distanceThreshold = Double.parseDouble(voiceMagnitudeField.getText().toString());
            newZone.latitude = centerLat;
            newZone.longitude = centerLng;
            newZone.period = radius;
            newZone.active = true;

            // reload the stored zones before adding the new one
            ListZoneActivity.zones = ListZoneActivity.loadZones(getApplicationContext());

            // The new zone is appended to the freshly loaded list, so it lands after every stored
            // zone.
            ListZoneActivity.zones.add(newZone);

        } else
        {
            // edit zone
            ListZoneActivity.zones.get(editIndex).name = nameField.getText().toString();

            // Editing changes the entry in the in-memory list in place, without reloading it.
            // editIndex must therefore still point at the zone onCreate read.
            ListZoneActivity.zones.get(editIndex).magnitudeThreshold = Double.parseDouble(messageMagnitudeField.getText().toString());
            ListZoneActivity.zones.get(editIndex).depthThreshold = Double.parseDouble(soundMagnitudeField.getText().toString());
            ListZoneActivity.zones.get(editIndex).distanceThreshold = Double.parseDouble(voiceMagnitudeField.getText().toString());

            ListZoneActivity.zones.get(editIndex).latitude = centerLat;
            ListZoneActivity.zones.get(editIndex).longitude = centerLng;
            ListZoneActivity.zones.get(editIndex).period = radius;
            ListZoneActivity.zones.get(editIndex).active = ListZoneActivity.zones.get(editIndex).active;
        }

        // Persists ListZoneActivity.zones, then returns RESULT_OK with an empty intent and closes
        // the activity.
        ListZoneActivity.saveZones(getApplicationContext());

        Intent returnIntent = new Intent();

        setResult(Activity.RESULT_OK, returnIntent);

        finish();
    }

    public void onClickShowMap(View view)
    {
        // Builds a dialog with no title and no background dim, holding the map, a radius field and
        // its own save button. The values it changes (centerLat, centerLng and radius) are
        // activity fields, so they stay set after the dialog closes.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setContentView(R.layout.dialog_maps_define_zone);

        final Button button = (Button) dialog.findViewById(R.id.buttonDefineZoneDialogMapSave);

        TextView tv = (TextView) dialog.findViewById(R.id.tvZoneMapUnit);
        // "metric" gives km, and any other unit setting gives miles.
        tv.setText(AppSettings.unitSystem.equals("metric") ? "km" : "miles");

        final TextView coordinatesText = (TextView) dialog.findViewById(R.id.tvZoneMapCoordinates);
        final EditText radiusField = (EditText) dialog.findViewById(R.id.etRadiusDefineZone);

        // With no center, the radius field stays disabled until a map tap. With a center, a stored
        // radius above zero is prefilled. This runs before the watcher is attached, so prefilling
        // does not fire it.
        if (centerLat == 1000)
        {
            radiusField.setEnabled(false);
        } else
        {
            if (radius > 0)
            {
                radiusField.getText().append(String.valueOf(radius));
            }
        }

        radiusField.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Typing before the map loads is ignored entirely, and radius keeps its old value.
                if (map != null)
                {
                    if (!editable.toString().equals(""))
                    {
                        try
                        {
                            Long value = Long.parseLong(editable.toString());

                            // Values above 12000 are rejected and disable the dialog button. Any
                            // other value, zero or negative included, becomes the new radius, and
                            // updateMapMarker then enables the button only when that radius is
                            // above zero.
                            if (value > 12000)
                            {
                                radiusField.setError(getString(R.string.value_to_large));
                                button.setEnabled(false);
                            } else
                            {
                                radius = value;

                                updateMapMarker(radius, centerLat, centerLng, coordinatesText, radiusField, button);
                                radiusField.setError(null);
                            }
                        }
                        catch (NumberFormatException nfe)
                        {
                            radiusField.setError(getString(R.string.number_error));
                            button.setEnabled(false);
                        }
                    } else
                    {
                        // An empty field disables the button but leaves radius at its previous
                        // value.
                        button.setEnabled(false);
                    }
                }
            }

            @Override
            public void beforeTextChanged(
                    CharSequence charSequence, int start,
                    int count, int after)
            {
            }

            @Override
            public void onTextChanged(
                    CharSequence charSequence, int start,
                    int before, int count)
            {
            }
        });

        MapView mapView = (MapView) dialog.findViewById(R.id.mapViewZoneDefine);
        // The MapView lives inside a dialog, so its lifecycle is driven by hand in this order:
        // initialize, onCreate, onResume, then getMapAsync.
        MapsInitializer.initialize(this);
        mapView.onCreate(dialog.onSaveInstanceState());
        mapView.onResume();

        mapView.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                // Storing the map here is what allows updateMapMarker and the radius watcher to
                // draw.
                map = googleMap;

                map.setOnMapClickListener(new GoogleMap.OnMapClickListener()
                {
                    @Override
                    public void onMapClick(LatLng point)
                    {
                        // A tap moves the center and redraws the map with the current radius.
                        centerLat = (float) point.latitude;
                        centerLng = (float) point.longitude;

                        updateMapMarker(radius, centerLat, centerLng, coordinatesText, radiusField, button);
                    }
                });

                // The map type preference is matched against string resources. An unmatched value
                // falls back to hybrid, the same type used for the satellite choice.
                if (AppSettings.mapType.equals(getApplicationContext().getResources().getString(R.string.PREFERENCE_VALUE_MAP_TYPE_MAP)))
                {
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                } else if (AppSettings.mapType.equals(getApplicationContext().getResources().getString(R.string.PREFERENCE_VALUE_MAP_TYPE_SATELLITE)))
                {
                    map.setMapType((GoogleMap.MAP_TYPE_HYBRID));
                } else if (AppSettings.mapType.equals(getApplicationContext().getResources().getString(R.string.PREFERENCE_VALUE_MAP_TYPE_SATELLITE_SYMPLE)))
                {
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                } else if (AppSettings.mapType.equals(getApplicationContext().getResources().getString(R.string.PREFERENCE_VALUE_MAP_TYPE_TERRAIN)))
                {
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                } else
                {
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }

                LatLng location;

                // With no center, the camera goes to 0,0. Otherwise the existing center and circle
                // are drawn at once.
                if (centerLat == 1000)
                {// no defined place was selected from the main activity
                    location = new LatLng(0, 0);
                } else
                {
                    location = new LatLng(centerLat, centerLng);
                    updateMapMarker(radius, centerLat, centerLng, coordinatesText, radiusField, button);
                }

                map.getUiSettings().setZoomControlsEnabled(true);

                // zoom out to the minimum level around the location
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, map.getMinZoomLevel()));
            }
        });

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // write location and radius in main activity
                if (centerLat != 1000 && radius != 0)
                {
                    // Reached only with a center and a nonzero radius. The label shows the radius
                    // in the unit the user typed, with no conversion.
                    String[] coordinates = QuakeUtils.formatCoordinates(centerLat, centerLng);

                    centerLocationText.setText(coordinates[0] + " : " + coordinates[1]);
                    String text = String.valueOf(radius) + (AppSettings.unitSystem.equals("metric") ? " km" : " miles");
                    radiusText.setText(text);
                }

                // Closing the dialog reruns the full save check and recomputes all three warnings,
                // passing 0 for any field that isValidMagnitude rejects. The center and radius may
                // have changed while the dialog was open.
                updateSaveButton(null);

                double messageMagnitude = (isValidMagnitude(messageMagnitudeField)) ?
                        Double.parseDouble(messageMagnitudeField.getEditableText().toString()) : 0;

                double soundMagnitude = (isValidMagnitude(soundMagnitudeField)) ?
                        Double.parseDouble(soundMagnitudeField.getEditableText().toString()) : 0;

                double voiceMagnitude = (isValidMagnitude(voiceMagnitudeField)) ?
                        Double.parseDouble(voiceMagnitudeField.getEditableText().toString()) : 0;

                showMagnitudeWarnings(messageMagnitude, soundMagnitude, voiceMagnitude);

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.define_zone);

        messageErrorLayout = (LinearLayout) findViewById(R.id.layoutDefZoneMinMagMessageError);
        // All four warning rows start hidden until showMagnitudeWarnings decides otherwise.
        messageErrorLayout.setVisibility(View.GONE);
        messageErrorText = (TextView) findViewById(R.id.tvDefZoneMinMagMessageError);
        messageIcon = (ImageView) findViewById(R.id.imageDefZoneMinMagMessageError);

        soundErrorLayout = (LinearLayout) findViewById(R.id.layoutDefZoneMinMagSoundError);
        soundErrorLayout.setVisibility(View.GONE);
        soundErrorText = (TextView) findViewById(R.id.tvDefZoneMinMagSoundError);
        soundErrorIcon = (ImageView) findViewById(R.id.imageDefZoneMinMagSoundError);

        voiceErrorLayout = (LinearLayout) findViewById(R.id.layoutDefZoneMinMagVoiceError);
        voiceErrorLayout.setVisibility(View.GONE);
        voiceErrorText = (TextView) findViewById(R.id.tvDefZoneMinMagVoiceError);
        voiceErrorIcon = (ImageView) findViewById(R.id.imageDefZoneMinMagVoiceError);

        coordErrorLayout = (LinearLayout) findViewById(R.id.layoutDefZoneCoordError);
        coordErrorLayout.setVisibility(View.GONE);
        coordErrorText = (TextView) findViewById(R.id.tvDefZoneCoordError);
        coordErrorIcon = (ImageView) findViewById(R.id.imageDefZoneCoordError);

        centerLocationText = (TextView) findViewById(R.id.tvDefineZoneCenterLocation);
        radiusText = (TextView) findViewById(R.id.tvDefineZoneRadius);

        saveButton = (Button) findViewById(R.id.buttonDefineZoneSave);
        nameField = (EditText) findViewById(R.id.etZoneName);
        messageMagnitudeField = (EditText) findViewById(R.id.etZoneMessageMinMag);
        soundMagnitudeField = (EditText) findViewById(R.id.etZoneSoundMinMag);
        voiceMagnitudeField = (EditText) findViewById(R.id.etZoneVoiceMinMag);

        // This watcher and the three below rerun the save check on every change to their field.
        nameField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                // save is enabled if center, name, magnitude and radius have proper values
                updateSaveButton(null);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
            }
        });

        messageMagnitudeField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                // All three fields are validated for the save button, and the warnings are
                // recomputed from all three values.
                updateSaveButton(null);

                // A field that fails validation is passed as 0, which makes showMagnitudeWarnings
                // skip its row.
                double messageMagnitude = (isValidMagnitude(messageMagnitudeField))
                        ? Double.parseDouble(messageMagnitudeField.getEditableText().toString()) : 0;
                double soundMagnitude = (isValidMagnitude(soundMagnitudeField))
                        ? Double.parseDouble(soundMagnitudeField.getEditableText().toString()) : 0;
                double voiceMagnitude = (isValidMagnitude(voiceMagnitudeField))
                        ? Double.parseDouble(voiceMagnitudeField.getEditableText().toString()) : 0;

                showMagnitudeWarnings(messageMagnitude, soundMagnitude, voiceMagnitude);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        });

        soundMagnitudeField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                // Same sequence as the message watcher: a full save check, then warnings from all
                // three values.
                updateSaveButton(null);

                double messageMagnitude = (isValidMagnitude(messageMagnitudeField))
                        ? Double.parseDouble(messageMagnitudeField.getEditableText().toString()) : 0;
                double soundMagnitude = (isValidMagnitude(soundMagnitudeField))
                        ? Double.parseDouble(soundMagnitudeField.getEditableText().toString()) : 0;
                double voiceMagnitude = (isValidMagnitude(voiceMagnitudeField))
                        ? Double.parseDouble(voiceMagnitudeField.getEditableText().toString()) : 0;

                showMagnitudeWarnings(messageMagnitude, soundMagnitude, voiceMagnitude);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        });

        voiceMagnitudeField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                // Same sequence as the message watcher: a full save check, then warnings from all
                // three values.
                updateSaveButton(null);

                double messageMagnitude = (isValidMagnitude(messageMagnitudeField))
                        ? Double.parseDouble(messageMagnitudeField.getEditableText().toString()) : 0;
                double soundMagnitude = (isValidMagnitude(soundMagnitudeField))
                        ? Double.parseDouble(soundMagnitudeField.getEditableText().toString()) : 0;
                double voiceMagnitude = (isValidMagnitude(voiceMagnitudeField))
                        ? Double.parseDouble(voiceMagnitudeField.getEditableText().toString()) : 0;

                showMagnitudeWarnings(messageMagnitude, soundMagnitude, voiceMagnitude);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        });

        Intent intent = getIntent();

        if (intent != null)
        {
            // A missing "key" extra yields -1, which marks a new zone.
            int key = intent.getIntExtra("key", -1);

            editIndex = key;

            if (key != -1)
            {// Edit zone
                // The index is used directly on ListZoneActivity.zones, which must already hold
                // the list. An index outside it makes List.get throw.
                Zone zone = ListZoneActivity.zones.get(key);

                if (zone != null)
                {
                    // Each append fires the watchers above, which run the save check while
                    // centerLat and radius are still unset. The button therefore stays disabled
                    // until the last updateSaveButton call at the end of onCreate.
                    nameField.getText().append(zone.name);
                    messageMagnitudeField.getText().append(String.valueOf(zone.magnitudeThreshold));
                    soundMagnitudeField.getText().append(String.valueOf(zone.depthThreshold));
                    voiceMagnitudeField.getText().append(String.valueOf(zone.distanceThreshold));

                    centerLat = (float) zone.latitude;
                    centerLng = (float) zone.longitude;
                    radius = zone.period;

                    // Warnings are computed straight from the stored values, after the watchers
                    // fired by the appends have run.
                    showMagnitudeWarnings(zone.magnitudeThreshold, zone.depthThreshold, zone.distanceThreshold);
                }
            }
        }

        // Fills the center and radius labels for an edited zone. For a new zone both values stay
        // unset, and the labels keep their layout text.
        if (centerLat != 1000 && radius != 0)
        {
            String[] coord = QuakeUtils.formatCoordinates(centerLat, centerLng);

            centerLocationText.setText(coord[0] + " : " + coord[1]);
            String value = String.valueOf(radius) + (AppSettings.unitSystem.equals("metric") ? " km" : " miles");
            radiusText.setText(value);
        }

        // This final check runs with center, radius and all fields loaded. An edited zone with
        // valid values therefore opens with save enabled.
        updateSaveButton(null);
    }
}
