/*
 * Lists devices by name, each with a signal-bar group and divider lines. Tapping a row opens
 * EditNameManagerActivity with the tapped Device under the extra "nameManagerBean". Rows are
 * reused through a holder kept in the tag. A signal of -100000 hides the whole bar group instead
 * of single bars.
 */
package com.belterix.dj.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belterix.dj.activity.EditNameManagerActivity;
import com.belterix.dj.model.Device;
import com.belterix.treeswitch.activity.dj.R;

import java.util.List;

public class NameManagerAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	/**
	 * The caller's list is held by reference. getView also reads its size to find the last row.
	 */
	private List<Device> items;

	public NameManagerAdapter(List<Device> deviceNameManagers, Context context) {
		this.items = deviceNameManagers;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		try {
			// A null list gives 0 rows instead of throwing.
			return items.size();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		try {
			// A position outside the list, or a null list, returns null.
			return items.get(position);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		NameManagerViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new NameManagerViewHolder();
			convertView = inflater.inflate(R.layout.namemanagerfragmentitem,
					null);
			viewHolder.deviceName = (TextView) convertView
					.findViewById(R.id.namemanagerfragment_devicename_TextView);
			viewHolder.upLine = convertView
					.findViewById(R.id.namemanagerfragment_main_relativelayout_upline);
			viewHolder.downLine = convertView
					.findViewById(R.id.namemanagerfragment_main_relativelayout_downline);
			viewHolder.signal1 = (ImageView) convertView
					.findViewById(R.id.namemanagerfragment_signal_1_ImageView);
			viewHolder.signal2 = (ImageView) convertView
					.findViewById(R.id.namemanagerfragment_signal_2_ImageView);
			viewHolder.signal3 = (ImageView) convertView
					.findViewById(R.id.namemanagerfragment_signal_3_ImageView);
			viewHolder.signal4 = (ImageView) convertView
					.findViewById(R.id.namemanagerfragment_signal_4_ImageView);
			viewHolder.signal5 = (ImageView) convertView
					.findViewById(R.id.namemanagerfragment_signal_5_ImageView);
			viewHolder.signalLayout = (LinearLayout) convertView.findViewById(R.id.namemanagerfragment_signal_LinearLayout);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (NameManagerViewHolder) convertView.getTag();
		}

		final Device device = items.get(position);
		// Only the name is shown here, with no note fallback, unlike the device-scan rows.
		viewHolder.deviceName.setText(device.getName());

		// Turns the group back on first, because a recycled row may have hidden it for an earlier
		// device with no signal value.
		viewHolder.signalLayout.setVisibility(View.VISIBLE);
		// A signal of -100000 hides the whole signal group, which also covers icons left visible from
		// an earlier row.
		if (-100000 == device.getSignal()) {
			viewHolder.signalLayout.setVisibility(View.GONE);
		} else {
			// With no early return here, signal5 stays visible because the line that hides it runs
			// only in the else branch.
			if (device.getSignal() < 40) {
				viewHolder.signal1.setVisibility(View.VISIBLE);
				viewHolder.signal2.setVisibility(View.VISIBLE);
				viewHolder.signal3.setVisibility(View.VISIBLE);
				viewHolder.signal4.setVisibility(View.VISIBLE);
				viewHolder.signal5.setVisibility(View.VISIBLE);
			} else {
				// The bands match the scan list. For example, 65 fails the tests against 40, 50
				// and 60, passes the test against 70, and shows signal1 and signal2 only.
				if (device.getSignal() < 50) {
					viewHolder.signal1.setVisibility(View.VISIBLE);
					viewHolder.signal2.setVisibility(View.VISIBLE);
					viewHolder.signal3.setVisibility(View.VISIBLE);
					viewHolder.signal4.setVisibility(View.VISIBLE);
				} else if (device.getSignal() < 60) {
					viewHolder.signal1.setVisibility(View.VISIBLE);
					viewHolder.signal2.setVisibility(View.VISIBLE);
					viewHolder.signal3.setVisibility(View.VISIBLE);
					viewHolder.signal4.setVisibility(View.GONE);
				} else if (device.getSignal() < 70) {
					viewHolder.signal1.setVisibility(View.VISIBLE);
					viewHolder.signal2.setVisibility(View.VISIBLE);
					viewHolder.signal3.setVisibility(View.GONE);
					viewHolder.signal4.setVisibility(View.GONE);
				} else {
					viewHolder.signal1.setVisibility(View.VISIBLE);
					viewHolder.signal2.setVisibility(View.GONE);
					viewHolder.signal3.setVisibility(View.GONE);
					viewHolder.signal4.setVisibility(View.GONE);
				}
				// Hides the fifth bar for every value of 40 or above, clearing any fifth bar left
				// from an earlier strong signal.
				viewHolder.signal5.setVisibility(View.GONE);
			}
			
		}

		// Every row shows its upper line, and only the last row adds a lower line to close the
		// list. For example, with 3 items only position 2 gets both lines.
		viewHolder.upLine.setVisibility(View.VISIBLE);
		// The lower line is reset to GONE before the last-row check, because a recycled view may
		// have been the last row earlier.
		viewHolder.downLine.setVisibility(View.GONE);
		if (position == items.size()-1) {
			viewHolder.downLine.setVisibility(View.VISIBLE);
		}

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The activity is started from the adapter's context with no
				// FLAG_ACTIVITY_NEW_TASK, so that context is expected to be an Activity.
				Intent intent = new Intent(context,
						EditNameManagerActivity.class);
				intent.putExtra("nameManagerBean", device);
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	class NameManagerViewHolder {
		LinearLayout signalLayout;
		ImageView signal1;
		ImageView signal2;
		ImageView signal3;
		ImageView signal4;
		ImageView signal5;
		TextView deviceName;
		android.view.View upLine; // 上部分割条
		android.view.View downLine; // 下部分割条
	}

}
