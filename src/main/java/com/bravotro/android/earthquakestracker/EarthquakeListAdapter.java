/*
 * Binds each EarthquakeMarker to a list row. A row shows magnitude and any revision from the first
 * reported value, depth in km or miles, region, a UTC date, relative age, source, and antipode and
 * moon icons. getView reuses rows through a ViewHolder kept in the row tag. Most visual state is
 * set in both branches of each test, since a recycled row keeps what the previous quake drew.
 * Units, date formats, the selected row and the optional icons come from static AppSettings
 * values.
 */
package com.bravotro.android.earthquakestracker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.constraint.ConstraintLayout;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravotro.android.earthquakestracker.moon.MoonData;
import com.bravotro.android.earthquakestracker.utils.AppSettings;
import com.bravotro.android.earthquakestracker.utils.DateUtils2;
import com.bravotro.android.earthquakestracker.utils.EarthquakeMarker;
import com.bravotro.android.earthquakestracker.utils.QuakeUtils;

import java.util.Date;
import java.util.List;

/**
 * Renders EarthquakeMarker rows. It reads its own quakes reference, so getItem follows that list;
 * getCount is the size the list had when the adapter was last told of a change, as a download
 * refills the list off the UI thread.
 */
class EarthquakeListAdapter extends ArrayAdapter {
    /**
     * Used for inflation and resources. getView casts it to Activity, so it must be an Activity.
     */
    private final Context context;
    private final int layoutResource;
    /**
     * The list that rows are read from; the constructor keeps the same reference it passes to
     * ArrayAdapter.
     */
    public List<EarthquakeMarker> quakes = null;
    private int count;


    EarthquakeListAdapter(Context context, int layoutResource, List objects) {
        super(context, layoutResource, objects);
        this.layoutResource = layoutResource;
        this.context = context;
        this.quakes = objects;
        // Must follow the quakes assignment, because the override reads quakes.size() to set
        // count. Without this call count would stay 0 and no rows would show, so objects must be
        // non-null.
        notifyDataSetChanged();
    }

    public EarthquakeMarker getQuake(int position) {
        return quakes.get(position);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void notifyDataSetChanged() {
        count = quakes.size();
        // count is updated before the base class notifies observers, so they already see the new
        // size.
        super.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return getQuake(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id refers to a different quake after a refill that
        // reorders the list.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Without a context nothing can be inflated, so no row is returned.
        if (context==null) return null;

        //======================================================================================================

        View row = convertView;
        ViewHolder viewHolder = null;

        // On the first use of a row slot, the child views are inflated and cached in the tag so
        // later binds skip findViewById.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResource, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.magnitudeView = (TextView) row.findViewById(R.id.tvMag);
            viewHolder.locationView = (TextView) row.findViewById(R.id.tvLocation);
            viewHolder.depthView = (TextView) row.findViewById(R.id.tvDepth);
            viewHolder.dateView = (TextView) row.findViewById(R.id.tvTimeDate);
            viewHolder.timeAgoView = (TextView) row.findViewById(R.id.tvTimeAgo);
            viewHolder.sourceView = (TextView) row.findViewById(R.id.tvSource);
            viewHolder.magnitudeImage = (ImageView) row.findViewById(R.id.list_image);
            viewHolder.rowLayout = (ConstraintLayout) row.findViewById(R.id.relLayoutRow);
            viewHolder.arrowImage = (ImageView) row.findViewById(R.id.list_image_arrow);
            viewHolder.magnitudeIniView = (TextView) row.findViewById(R.id.tvMagIni);
            viewHolder.antipodeImage = (ImageView) row.findViewById(R.id.imageHasAntipode);
            viewHolder.moonImage=(ImageView) row.findViewById(R.id.imageHasMoonProxy);
            row.setTag(viewHolder);

        } else {
            if (row.getTag() != null) {

                viewHolder = (ViewHolder) row.getTag();
            } else {

                // A recycled view that carries no holder is replaced by a fresh inflation.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResource, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.magnitudeView = (TextView) row.findViewById(R.id.tvMag);
                viewHolder.locationView = (TextView) row.findViewById(R.id.tvLocation);
                viewHolder.depthView = (TextView) row.findViewById(R.id.tvDepth);
                viewHolder.dateView = (TextView) row.findViewById(R.id.tvTimeDate);
                viewHolder.timeAgoView = (TextView) row.findViewById(R.id.tvTimeAgo);
                viewHolder.sourceView = (TextView) row.findViewById(R.id.tvSource);
                viewHolder.magnitudeImage = (ImageView) row.findViewById(R.id.list_image);
                viewHolder.rowLayout = (ConstraintLayout) row.findViewById(R.id.relLayoutRow);
                viewHolder.arrowImage = (ImageView) row.findViewById(R.id.list_image_arrow);
                viewHolder.magnitudeIniView = (TextView) row.findViewById(R.id.tvMagIni);
                viewHolder.antipodeImage = (ImageView) row.findViewById(R.id.imageHasAntipode);
                row.setTag(viewHolder);

            }
        }

        //========================================================================================================


        if (position>quakes.size()-1) return row;

        // The size check above covers a list that shrank after count was cached; such a row comes
        // back still showing its previous content.
        EarthquakeMarker marker = quakes.get(position);
        // ========= code to display magnitude ini and arrow showing how it is getting revised
        if (Double.compare(marker.quake.initialMagnitude,0)!=0) {

            // An initial magnitude of 0 means none was recorded. A revision from 4.8 to 5.1 shows
            // the up arrow with "(4.8)", a downward revision shows the down arrow, and an
            // unchanged value hides both.
            if (Double.compare(marker.quake.initialMagnitude,marker.quake.magnitude)!=0) {

                if (Double.compare(marker.quake.initialMagnitude,marker.quake.magnitude)<0) {
                    viewHolder.arrowImage.setVisibility(View.VISIBLE);
                    viewHolder.arrowImage.setImageResource(R.drawable.arrow_up_16);
                    viewHolder.magnitudeIniView.setText("("+marker.quake.initialMagnitude+")");
                }
                else {
                    if (Double.compare(marker.quake.initialMagnitude,marker.quake.magnitude) > 0) {
                        viewHolder.arrowImage.setVisibility(View.VISIBLE);
                        viewHolder.arrowImage.setImageResource(R.drawable.arrow_down_16);
                        viewHolder.magnitudeIniView.setText("("+marker.quake.initialMagnitude+")");
                    }
                    else {
                        viewHolder.arrowImage.setVisibility(View.GONE);
                        viewHolder.magnitudeIniView.setText("");
                    }
                }

            }
            else {
                viewHolder.arrowImage.setVisibility(View.GONE);
                viewHolder.magnitudeIniView.setText("");
            }

        }
        else {
            viewHolder.magnitudeIniView.setText("");
            viewHolder.arrowImage.setVisibility(View.GONE);
        }
        //=======================================================================


        if (AppSettings.unitSystem.equals("metric")) {
            String dist = QuakeUtils.formatNumber(QuakeUtils.round(marker.quake.depth, 1)) + "km";
            viewHolder.depthView.setText(dist);
        } else {

            // For example, 10 km becomes 6.2 mi after rounding to one decimal.
            double d = QuakeUtils.round(marker.quake.depth * 0.62137, 1); // convert to miles
            String dist = QuakeUtils.formatNumber(d) + "mi";
            viewHolder.depthView.setText(dist);
        }

        viewHolder.locationView.setText(marker.quake.region);
        viewHolder.magnitudeView.setText(marker.quake.magnitude + " " + marker.quake.magType);

        // convert and set UTC time
        Date d = marker.quake.time;
        // The pattern is the user's date format and time format joined by a space, and " UTC" is
        // appended to the formatted result.
        String dx = DateUtils2.formatDate(d, AppSettings.dateFormat + " " + AppSettings.timeFormat) + " UTC";
        viewHolder.dateView.setText(dx);

        // Gives the relative age at minute resolution and switches to a date-style string once the
        // quake is more than a week old.
        String timeSpan = String.valueOf(DateUtils.getRelativeDateTimeString(context, marker.quake.time.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
        if (timeSpan.equals("0 minutes ago"))
            timeSpan = context.getString(R.string.a_minute_ago);
        // Only the text before the first '*' in timeNote is appended. "abc*def" adds "abc", a note
        // without '*' is added whole, and an empty note adds nothing.
        String[] splitTimeSpan = marker.quake.timeNote.split("[*]");
        if (splitTimeSpan.length > 0) {
            String selectedTab = splitTimeSpan[0];
            timeSpan = timeSpan + selectedTab;
        }


        viewHolder.timeAgoView.setText(timeSpan);

        // setting a gradient background for the quake in summary panel that is currently displayed in quake details panel
        int i=-1;
        // The highlighted row index comes from selectedListIndex in Eye of Horus mode and from selectedQuakeIndex
        // otherwise.
        if (AppSettings.eyeOfHorus)  i=AppSettings.selectedListIndex; else i=AppSettings.selectedQuakeIndex;
        // Both branches set a background, so a recycled row loses a highlight that belonged to
        // another position.
        if (i==position) {
            viewHolder.rowLayout.setBackgroundResource(R.drawable.gradient_bg_selected);
        }

        else {
            viewHolder.rowLayout.setBackgroundResource(R.drawable.list_selector);
        }

        // setting right magnitude icon
        if (marker.quake.magnitude <= 4.9)
            viewHolder.magnitudeImage.setImageResource(R.drawable.green_light);
        else if (marker.quake.magnitude > 4.9 && marker.quake.magnitude <= 6.9)
            viewHolder.magnitudeImage.setImageResource(R.drawable.yellow_light);
        else if (marker.quake.magnitude > 6.9)
            viewHolder.magnitudeImage.setImageResource(R.drawable.red_light);

        //---------changing text style by magnitude---------
        if (marker.quake.magnitude < 4.5) {
            // Text bands: below 4.5 plain black, from 4.5 up to 5.9 bold black, 5.9 to 6.9 bold
            // italic dark red, above 6.9 bold dark red. The icon bands above split at 4.9 and 6.9,
            // so a 5.5 quake gets the yellow icon and bold black text.
            viewHolder.magnitudeView.setTypeface(Typeface.DEFAULT);
            viewHolder.locationView.setTypeface(Typeface.DEFAULT);
            viewHolder.magnitudeView.setTextColor(context.getResources().getColor(R.color.black));
            viewHolder.locationView.setTextColor(context.getResources().getColor(R.color.black));
        } else if (marker.quake.magnitude >= 4.5 && marker.quake.magnitude < 5.9) {//bold
            viewHolder.magnitudeView.setTypeface(Typeface.DEFAULT_BOLD);
            viewHolder.locationView.setTypeface(Typeface.DEFAULT_BOLD);
            viewHolder.magnitudeView.setTextColor(context.getResources().getColor(R.color.black));
            viewHolder.locationView.setTextColor(context.getResources().getColor(R.color.black));

        } else if (marker.quake.magnitude >= 5.9 && marker.quake.magnitude <= 6.9) {

            // A null typeface with a style makes TextView use the default family in bold italic.
            viewHolder.magnitudeView.setTypeface(null, Typeface.BOLD_ITALIC);
            viewHolder.locationView.setTypeface(null, Typeface.BOLD_ITALIC);
            viewHolder.magnitudeView.setTextColor(context.getResources().getColor(R.color.darkred));
            viewHolder.locationView.setTextColor(context.getResources().getColor(R.color.darkred));

        } else if (marker.quake.magnitude > 6.9) {

            viewHolder.magnitudeView.setTypeface(Typeface.DEFAULT_BOLD);
            viewHolder.locationView.setTypeface(Typeface.DEFAULT_BOLD);
            viewHolder.magnitudeView.setTextColor(context.getResources().getColor(R.color.darkred));
            viewHolder.locationView.setTextColor(context.getResources().getColor(R.color.darkred));
        }

        // An empty auth is shown as USGS.
        if (marker.quake.auth.equals(""))
            viewHolder.sourceView.setText("USGS");
        else
            viewHolder.sourceView.setText(marker.quake.auth);

        // A hasAntipode of 1 takes precedence over the recent-quake icon below.
        if (marker.quake.hasAntipode==1) {
            viewHolder.antipodeImage.setVisibility(View.VISIBLE);
            viewHolder.antipodeImage.setImageResource(R.drawable.antipode16_2);
        }
        else {
            // Without an antipode, a quake of magnitude 5 or more that is younger than 2 hours
            // (7,200,000 ms) gets the other icon when antipodalWatch is on.
            if ((AppSettings.antipodalWatch) && ((Double.compare(marker.quake.magnitude, 5) >= 0) && (System.currentTimeMillis() - marker.quake.time.getTime() <= 2 * 60 * 60 * 1000))) {
                viewHolder.antipodeImage.setVisibility(View.VISIBLE);
                viewHolder.antipodeImage.setImageResource(R.drawable.gwenview16);
            }
            else {
                    viewHolder.antipodeImage.setVisibility(View.GONE);
            }
        }

        if ((marker.quake.moonVisible==1) && (AppSettings.moonPhaseDisplay)) {
            // m.index is used directly as the drawable resource for the moon image.
            MoonData m=QuakeUtils.getMoonData(context, marker.quake.time, false, "24");
            if (m!=null) {
                viewHolder.moonImage.setVisibility(View.VISIBLE);
                viewHolder.moonImage.setImageResource(m.index);
                // Alpha is the moon elevation divided by 45, capped at fully opaque: 18 gives 0.4,
                // and 60 gives 1.
                float alpha=(float)(marker.quake.moonElevation/45.0);
                if (Float.compare(alpha,1)>0) alpha=1;
                viewHolder.moonImage.setAlpha(alpha);
            }
            else
                viewHolder.moonImage.setVisibility(View.GONE);
        }
        else
            viewHolder.moonImage.setVisibility(View.GONE);

        return row;
    }

    /**
     * Holds a row's child views in its tag so binding avoids repeated view lookups.
     */
    private static class ViewHolder {
        TextView magnitudeView;
        TextView locationView;
        TextView dateView;
        TextView timeAgoView;
        TextView sourceView;
        TextView depthView;
        TextView magnitudeIniView;
        ImageView magnitudeImage;
        ImageView arrowImage;
        ImageView antipodeImage;
        ImageView moonImage;
        ConstraintLayout rowLayout;
    }


}//end class def
