/*
 * Shows the earthquake list in a swipe-to-refresh list and passes taps, long presses and swipe
 * refreshes to the host activity, which onAttach requires to implement all three callback
 * interfaces. When its view is created and the shared GcmIntentService.quakes list is still null,
 * it loads the stored quakes into that list under the service's lock. It flags a resync when the
 * list is still null or empty. The checked row is kept in selectedPosition, saved under
 * "curChoice" and restored in onActivityCreated.
 */
package com.bravotro.android.earthquakestracker;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bravotro.android.earthquakestracker.utils.QuakeUtils;
import com.bravotro.android.earthquakestracker.utils.RefreshListFragment;
import com.bravotro.android.earthquakestracker.utils.RefreshPrefs;

/*
 * fragment for earthquakes data list
 */
public class EqListFragment extends RefreshListFragment {
    private static final String TAG = EqListFragment.class.getSimpleName();

    interface OnFragmentInteractionListener {
        void onFragmentInteraction(int position);
    }

    interface OnFragmentSwipeRefreshListener {
        void onRefresh();
    }

    interface OnFragmentLongClickListener {
        void onLongClickItem(int position);
    }

    private OnFragmentInteractionListener interactionListener;
    private OnFragmentSwipeRefreshListener swipeRefreshListener;
    private OnFragmentLongClickListener longClickListener;

    private boolean mapVisible; // true if the map fragment is shown next to the list

    /**
     * Row checked in single-choice mode; taps set it, onSaveInstanceState saves it, and it
     * defaults to 0, the first row.
     */
    private int selectedPosition = 0;

    /**
     * Package-visible so EqMapsActivity.refreshEqList can call notifyDataSetChanged on it; nothing
     * in this class assigns it, so each use checks for null.
     */
    EarthquakeListAdapter adapter = null;

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Recorded before the activity is told, so a later save keeps the latest choice.
        selectedPosition = position;

        if (null != interactionListener) {
            interactionListener.onFragmentInteraction(position);
        }
    }

    // true while the fragment is attached and not being removed
    public boolean isFragmentActive() {
        return isAdded() && !isDetached() && !isRemoving();
    }

    // supports long click on items
    @SuppressWarnings("UnusedAssignment")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View v = getActivity().findViewById(R.id.map_fragment);
        // A missing or hidden map_fragment view in the activity layout leaves mapVisible false.
        mapVisible = (v != null && v.getVisibility() == View.VISIBLE);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        if (savedInstanceState != null) {
            // Restore last state for checked position.
            selectedPosition = savedInstanceState.getInt("curChoice", 0);
        }
        // Checks the restored row, or row 0 when there is no saved state.
        getListView().setItemChecked(selectedPosition, true);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (null != longClickListener) {
                    longClickListener.onLongClickItem(position);
                }
                // Returning true consumes the long press, so the item click does not also fire.
                return true;
            }
        });
    }

    /**
     * All the user of this fragment must implement this interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each cast fails at attach with a message naming the missing interface, rather than
        // failing later on first use.
        try {
            interactionListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        try {
            swipeRefreshListener = (OnFragmentSwipeRefreshListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentSwipeRefresh");
        }
        try {
            longClickListener = (OnFragmentLongClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentLongClick");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Drops the listener references when the fragment is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
        swipeRefreshListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("curChoice", selectedPosition); // selection aware if app is restarted
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loading from storage happens only while the shared list is still null; the lock guards
        // that list while it is replaced.
        if (GcmIntentService.quakes == null) {
            GcmIntentService.acquireLock();
            GcmIntentService.ensureQuakeList();
            // loads stored quakes
            GcmIntentService.quakes = QuakeUtils.loadQuakes(getActivity().getApplicationContext(),
                    "eqData");
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            GcmIntentService.releaseLock();
        }
        // A list that is still null or empty after loading means nothing to show, so the resync
        // flag is set both on the service and in the stored refresh preference.
        if (GcmIntentService.quakes == null || GcmIntentService.quakes.size() == 0) {
            GcmIntentService.needsResync = true;
            RefreshPrefs.setNeedsRefresh(getActivity().getApplicationContext(),
                    GcmIntentService.needsResync);
        }
        // Configure the SwipeRefreshLayout
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
                // Hands the swipe to the host activity through the interface checked in onAttach.
                swipeRefreshListener.onRefresh();
            }
        });
        // Set the color scheme of the SwipeRefreshLayout
        setColorScheme(
                R.color.color_scheme_2_1, R.color.color_scheme_2_2,
                R.color.color_scheme_2_3, R.color.color_scheme_2_4);
    }
}
