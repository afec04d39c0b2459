/*
 * Lists every saved device from the local database and shows a live signal reading for the one
 * currently connected. On each resume, loadNames reads all devices on a worker thread, gives every
 * device except the connected one the -100000 marker, and posts the list to updateHandler. The
 * handler refills the items list shared with the adapter and switches between the list and the
 * empty view. While the fragment is resumed, valueReceiver takes RSSI broadcasts and writes the
 * reading into every item that doesn't hold the marker.
 */
package com.belterix.dj.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.belterix.dj.adapter.NameManagerAdapter;
import com.belterix.dj.app.App;
import com.belterix.dj.db.DatabaseHelper;
import com.belterix.dj.db.DeviceDao;
import com.belterix.dj.model.Device;
import com.belterix.dj.util.AppConfig;
import com.belterix.dj.util.BitmapUtil;
import com.belterix.dj.util.ImageLoadingAdapter;
import com.belterix.treeswitch.activity.dj.R;

import java.util.ArrayList;
import java.util.List;

public class NameManagerFragment extends BaseFragment implements View.OnClickListener{

	private ImageView backgroundImageView;
	private ImageView backButton;
	/**
	 * This same list object is handed to the adapter, so it is only cleared and refilled in place,
	 * never replaced.
	 */
	private List<Device> items = new ArrayList<Device>();
	private View emptyView;
	private ListView listView;
	private NameManagerAdapter adapter;

	private Handler updateHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				break;
			case 1:
				// msg.obj is the device list from loadNames. A null list leaves the screen empty.
				List<Device> listItems = (List<Device>) msg.obj;
				items.clear();
				if(listItems!=null){
					items.addAll(listItems);
				}

				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}

				if(items.size()>0){
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}else{
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};

	private void initViews() {
		backButton = (ImageView)getActivity().findViewById(R.id.namemanagerfragment_back);
		backgroundImageView=(ImageView)getActivity().findViewById(R.id.namemanagerfragment_bg_ImageView);
		listView = (ListView)getActivity().findViewById(R.id.namemanagerfragment_listview);
		emptyView = getActivity().findViewById(R.id.namemanagerfragment_emptyView);
		items.clear();
		adapter = new NameManagerAdapter(items,getActivity());
		listView.setAdapter(adapter);
		backButton.setOnClickListener(this);
	}

	private void loadNames() {
		new Thread(new Runnable(){
			@Override
			public void run() {
				// A new helper opens the database on this worker thread, and it is closed before
				// the result is posted.
				DatabaseHelper databaseHelper = new DatabaseHelper(NameManagerFragment.this.getActivity());
				SQLiteDatabase database = databaseHelper.getWritableDatabase();
				List<Device> devices = DeviceDao.queryAllDevices(database);
				// 把所有设备的信号强度值设为默认
				for(int i = 0;i<devices.size();i++){
					// -100000 is the marker valueReceiver uses to skip devices that aren't
					// connected.
					devices.get(i).setSignal(-100000);
				}
				// 遍例已经连接的设备地址,如果存在,则把强度值设置为当初值
				Device device = RemoteControlFragment.getCurrentDevice();
				String currentConnectedDevicesAddress = "";
				if(device != null){
					currentConnectedDevicesAddress = device.getAddress();
				}
				// With no connected device or an empty address, every device keeps the marker.
				if(!TextUtils.isEmpty(currentConnectedDevicesAddress)){
					for(int d=0;d<devices.size();d++){
						Device tempDevice = devices.get(d);
						if(currentConnectedDevicesAddress.equals(tempDevice.getAddress())){
							// The connected device's last signal is copied onto each stored device
							// with the same address, duplicates included.
							tempDevice.setSignal(device.getSignal());
						}
					}
				}
				database.close();
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = devices;
				// Views are never touched on this thread; updateHandler's handleMessage applies
				// the list.
				updateHandler.sendMessage(msg);
			}
		}).start();
	}

	private final BroadcastReceiver valueReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action=intent.getAction();
			if (AppConfig.actionReadRssiResponse.equals(action)) {
				String txRssi=intent.getStringExtra("value");
				// Integer.valueOf throws on a missing or non-numeric extra. A reading of -67 is
				// stored as 67.
				int rssi=Integer.valueOf(txRssi);
				if (rssi<0) {
					rssi=-rssi;
				}
				for (int i = 0; i < items.size(); i++) {
					// Every item without the marker gets the same reading, which is normally just
					// the connected device.
					if (-100000 != items.get(i).getSignal()) {
						items.get(i).setSignal(rssi);
					}
				}
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
			}

		}
	};

	private static IntentFilter createIntentFilter(){
		IntentFilter filter=new IntentFilter();
		filter.addAction(AppConfig.actionReadRssiResponse);
		return filter;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
									Bundle savedInstanceState) {
		return inflater.inflate(R.layout.namemanagerfragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
		// On a null bitmap or a load failure, the drawable is decoded directly. If that also
		// fails, the root view gets a plain background color.
		App.getImageLoader().displayImage("drawable://" + R.drawable.image_19, backgroundImageView, App.displayOptions, new ImageLoadingAdapter() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (view!=null&&loadedImage!=null) {
					App.showBitmapWithFade(getActivity(),backgroundImageView,loadedImage, AppConfig.fadeDuration);
				} else {
					Bitmap defaultImage=BitmapUtil.decodeBitmap(getResources(), R.drawable.image_19,AppConfig.decodeSize);
					if (defaultImage==null) {
						getActivity().findViewById(R.id.namemanagerfragment_mainid).setBackgroundColor(getResources().getColor(R.color.bgcolor));
					}else{
						backgroundImageView.setImageBitmap(defaultImage);
					}
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
				super.onLoadingFailed(imageUri, view, failReason);
				Bitmap defaultImage=BitmapUtil.decodeBitmap(getResources(), R.drawable.image_19,AppConfig.decodeSize);
				if (defaultImage==null) {
					getActivity().findViewById(R.id.namemanagerfragment_mainid).setBackgroundColor(getResources().getColor(R.color.bgcolor));
				}else{
					backgroundImageView.setImageBitmap(defaultImage);
				}
			}
		});
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.namemanagerfragment_back:
				getActivity().finish();
				break;
		}
	}

	@Override
	public void onResume() {
		try {
			// The list is reloaded on every resume, so it shows the database as it is each time
			// the screen returns.
			loadNames();
			// Registered here and unregistered in onPause, so the receiver is only active between the
			// two.
			getActivity().registerReceiver(valueReceiver, createIntentFilter());
		} catch (Exception e) {

		}
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Swallows the exception thrown when the receiver was never registered, for example
			// because registration failed in onResume.
			getActivity().unregisterReceiver(valueReceiver);
		} catch (Exception e) {

		}
	}
}
