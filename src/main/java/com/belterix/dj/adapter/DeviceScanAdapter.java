/*
 * Shows a list of scanned Device objects as rows with a label and up to five signal bars. The
 * adapter keeps the caller's list by reference, so clear() empties that same list and then asks
 * the view to redraw. getView reuses recycled rows through a holder stored in each row's tag,
 * picks the note over the name as the label, and maps the signal value to a number of visible
 * bars. getCount and getItem fall back to 0 and null instead of throwing.
 */
package com.belterix.dj.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belterix.dj.model.Device;
import com.belterix.treeswitch.activity.dj.R;

import java.util.List;

public class DeviceScanAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private Context context;
	/**
	 * This is the same list object the caller passed in, not a copy, so changes made here or by
	 * the caller show up on the next redraw.
	 */
	private List<Device> devices;
	public DeviceScanAdapter(List<Device> devices,Context context) {
		this.devices = devices;
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}
	/**
	 * Empties the shared list and then notifies the view, so the next layout pass has zero rows.
	 * If clearing throws, for example on a null list, the exception is ignored and no notification
	 * is sent.
	 */
	public void clear(){
		try {
			devices.clear();
			notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	@Override
	public int getCount() {
		try {
			// A null list raises a NullPointerException here, which is caught, so the view sees 0
			// rows.
			return this.devices.size();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		try {
			// A position outside 0..size-1, or a null list, returns null instead of throwing.
			return this.devices.get(position);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// The id is only the row index, so it changes whenever rows are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceScanViewHolder viewHolder = null;
		// A new row is inflated and its child views are looked up once, only when there is no
		// recycled view to reuse.
		if(convertView == null){
			viewHolder = new DeviceScanViewHolder();
			convertView = inflater.inflate(R.layout.devicescanactivityitem, null);
			viewHolder.deviceName = (TextView) convertView.findViewById(R.id.devicescanactivityitem_devicename_TextView);
			// 设备项整个布局
			viewHolder.mainLayout = (RelativeLayout) convertView.findViewById(R.id.devicescanactivityitem_main_relativelayout);
			// 信号强度指示图标
			viewHolder.signal1 = (ImageView) convertView.findViewById(R.id.devicescanactivityitem_signal_ImageView_1);
			viewHolder.signal2 = (ImageView) convertView.findViewById(R.id.devicescanactivityitem_signal_ImageView_2);
			viewHolder.signal3 = (ImageView) convertView.findViewById(R.id.devicescanactivityitem_signal_ImageView_3);
			viewHolder.signal4 = (ImageView) convertView.findViewById(R.id.devicescanactivityitem_signal_ImageView_4);
			viewHolder.signal5 = (ImageView) convertView.findViewById(R.id.devicescanactivityitem_signal_ImageView_5);
			// 设备项上、下分割线
			viewHolder.upLine = convertView.findViewById(R.id.devicescanactivityitem_upline);
			viewHolder.downLine = convertView.findViewById(R.id.devicescanactivityitem_downline);

			// Storing the holder in the tag lets a recycled row skip every findViewById call on
			// later binds.
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (DeviceScanViewHolder) convertView.getTag();
		}
		Device device = devices.get(position);
		// 有备注时显示备注，否则显示设备名
		String note = device.getNote();
		// TextUtils.isEmpty is true for both null and "", so in either case the device name is
		// shown instead of the note.
		if(TextUtils.isEmpty(note)){
			viewHolder.deviceName.setText(device.getName());
		}else{
			viewHolder.deviceName.setText(note);
		}
		// 隐藏上分割线
		viewHolder.upLine.setVisibility(View.GONE);
		// 设备信号强度指示 图标
		if(-100000 == device.getSignal()){
			// A signal of -100000 hides all five signal icons.
			viewHolder.signal1.setVisibility(View.GONE);
			viewHolder.signal2.setVisibility(View.GONE);
			viewHolder.signal3.setVisibility(View.GONE);
			viewHolder.signal4.setVisibility(View.GONE);
			viewHolder.signal5.setVisibility(View.GONE);
		}else{
			// A lower signal shows more bars: below 40 gives five, 40–49 four, 50–59 three, 60–69
			// two, 70 and above one. For example, 55 shows signal1 to signal3.
			if(device.getSignal() < 40){
				viewHolder.signal1.setVisibility(View.VISIBLE);
				viewHolder.signal2.setVisibility(View.VISIBLE);
				viewHolder.signal3.setVisibility(View.VISIBLE);
				viewHolder.signal4.setVisibility(View.VISIBLE);
				viewHolder.signal5.setVisibility(View.VISIBLE);
				// This early return skips the line that hides signal5, so this is the only band
				// that leaves the fifth bar visible.
				return convertView;
			}
			// Every band sets each bar explicitly because a recycled row may still have bars shown
			// or hidden from the device it showed before.
			if(device.getSignal() < 50){
				viewHolder.signal1.setVisibility(View.VISIBLE);
				viewHolder.signal2.setVisibility(View.VISIBLE);
				viewHolder.signal3.setVisibility(View.VISIBLE);
				viewHolder.signal4.setVisibility(View.VISIBLE);
			}else if(device.getSignal() < 60){
				viewHolder.signal1.setVisibility(View.VISIBLE);
				viewHolder.signal2.setVisibility(View.VISIBLE);
				viewHolder.signal3.setVisibility(View.VISIBLE);
				viewHolder.signal4.setVisibility(View.GONE);
			}else if(device.getSignal() < 70 ){
				viewHolder.signal1.setVisibility(View.VISIBLE);
				viewHolder.signal2.setVisibility(View.VISIBLE);
				viewHolder.signal3.setVisibility(View.GONE);
				viewHolder.signal4.setVisibility(View.GONE);
			}else{
				viewHolder.signal1.setVisibility(View.VISIBLE);
				viewHolder.signal2.setVisibility(View.GONE);
				viewHolder.signal3.setVisibility(View.GONE);
				viewHolder.signal4.setVisibility(View.GONE);
			}
			// Runs for every signal of 40 or above. It hides the fifth bar, which a recycled row
			// may still show from an earlier strong signal.
			viewHolder.signal5.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	class DeviceScanViewHolder{
		ImageView signal1;
		ImageView signal2;
		ImageView signal3;
		ImageView signal4;
		ImageView signal5;
		TextView deviceName;
		RelativeLayout mainLayout;
		android.view.View upLine;  // 上部分割条
		android.view.View downLine;  // 下部分割条
	}
	
}
