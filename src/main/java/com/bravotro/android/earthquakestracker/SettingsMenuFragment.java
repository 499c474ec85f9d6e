/*
 * Shows a settings menu of four buttons, each opening a separate settings activity. Every launch
 * goes through the host activity with request code 11, so results arrive in the activity's
 * onActivityResult, not in this fragment.
 */
package com.bravotro.android.earthquakestracker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravotro.android.earthquakestracker.utils.SettingsAlerts;
import com.bravotro.android.earthquakestracker.utils.SettingsGeneral;
import com.bravotro.android.earthquakestracker.utils.SettingsNotification;
import com.bravotro.android.earthquakestracker.utils.SettingsVoice;

public class SettingsMenuFragment extends android.support.v4.app.Fragment {
    
	/**
	 * Taken from the container in onCreateView and used to build each Intent.
	 */
	private Context context;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// When there is no container, no view is returned, so onViewCreated is not called and no
		// listeners are attached.
		if (container == null) {
            return null;
        }
        context = container.getContext();
        return inflater.inflate(R.layout.settingsmenu_layout, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button generalButton = (Button) view.findViewById(R.id.buttonSettingsGeneral);
        Button notificationButton = (Button) view.findViewById(R.id.buttonSettingsNotification);
        Button alertsButton = (Button) view.findViewById(R.id.buttonSettingsAlerts);
        Button voiceButton = (Button) view.findViewById(R.id.buttonSettingsVoice);
        generalButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View button) {
                Intent intent = new Intent(context, SettingsGeneral.class);
                // The activity's startActivityForResult is used, so request code 11 reaches the
                // activity unchanged. Because all four buttons share code 11, the result cannot
                // tell which screen was closed.
                getActivity().startActivityForResult(intent, 11);
            }
            });

        notificationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View button) {
                Intent intent = new Intent(context, SettingsNotification.class);
                getActivity().startActivityForResult(intent, 11);
            }
        });

        alertsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View button) {
                Intent intent = new Intent(context, SettingsAlerts.class);
                getActivity().startActivityForResult(intent, 11);
            }
        });
        
        voiceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View button) {
                Intent intent = new Intent(context, SettingsVoice.class);
                getActivity().startActivityForResult(intent, 11);
            }
         });
        }
    }
