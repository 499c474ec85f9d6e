/*
 * Binds the shared zone list to list rows. The count, item and id overrides read the zones field
 * directly instead of ArrayAdapter's storage. getView reuses rows through a ViewHolder kept in the
 * row tag and colours each row's icon from ListZoneActivity.healthOf: 2 green, 1 orange, 0 red.
 */
package com.bravotro.android.earthquakestracker.zones;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravotro.android.earthquakestracker.R;

import java.util.List;

public class ZoneAdapter extends ArrayAdapter {

	public List<Zone> zones = null;

	private final Context context;
	private final int layoutId;

	/**
	 * Keeps the caller's list reference, so changes made through ListZoneActivity.zones show up
	 * here. The context must be an Activity, because getView casts it to inflate rows.
	 */
	ZoneAdapter(Context context, int resource, List objects) {
		super(context, resource, objects);

		this.layoutId = resource;
		this.context = context;
		this.zones = objects;

		notifyDataSetChanged();
	}

	public Zone getZone(int i) {
		return zones.get(i);
	}

	@Override
	public int getCount() {
		return zones.size();
	}

	@Override
	public Object getItem(int i) {
		return getZone(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so ids shift when a zone is removed.
		return (long) i;
	}

	@Override
	public View getView(int index, View row, ViewGroup parent) {
		if (context == null) { return null; }

		ViewHolder holder;

		// reuse the holder of a recycled row, otherwise inflate a new row
		if (row == null || row.getTag() == null) {
			row = ((Activity)context).getLayoutInflater().inflate(layoutId, parent, false);
			holder = new ViewHolder();

			holder.nameView = (TextView) row
					.findViewById(R.id.textViewZoneNameRow);
			holder.activeCheckBox = (CheckBox) row
					.findViewById(R.id.checkBoxZoneActive);
			holder.statusIcon = (ImageView) row
					.findViewById(R.id.imageViewHealthStatus);

			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		// If the index is beyond the list, the row is returned without being bound, and a recycled
		// row keeps its old contents.
		if (index > zones.size() - 1) { return row; }

		Zone zone = zones.get(index);
		holder.nameView.setText(zone.name);
		holder.activeCheckBox.setChecked(zone.active);

		// Health is worked out again on every bind from the current AppSettings values.
		int status = ListZoneActivity.healthOf(zone);

		if (status == 2) {
			holder.statusIcon.setImageResource(R.drawable.green_circle);
		} else if (status == 1) {
			holder.statusIcon.setImageResource(R.drawable.orange_circle);
		} else if (status == 0) {
			holder.statusIcon.setImageResource(R.drawable.red_circle);
		}

		return row;
	}

	private static class ViewHolder {
		TextView nameView;
		CheckBox activeCheckBox;
		ImageView statusIcon;
	}
}
