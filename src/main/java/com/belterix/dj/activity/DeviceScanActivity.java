/*
 * Bluetooth LE scan screen that lists nearby devices whose lowercased names match
 * AppConfig.pageTags. onResume starts a scan if Bluetooth is on, and each scan stops itself after
 * 10 seconds. Results are filtered and de-duplicated on the main thread, then saveDevice looks up
 * or inserts each one on a worker thread and posts message 0 to adapterHandler to refresh the
 * list. Tapping a row stops scanning, starts MainActivity with the device's name, address and
 * signal, and finishes this screen. onPause stops the scan and clears the list, and an
 * AppConfig.actionMoveToBack broadcast closes the screen.
 */
package com.belterix.dj.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belterix.dj.adapter.DeviceScanAdapter;
import com.belterix.dj.app.App;
import com.belterix.dj.db.DatabaseHelper;
import com.belterix.dj.db.DeviceDao;
import com.belterix.dj.model.Device;
import com.belterix.dj.util.ActivityCollector;
import com.belterix.dj.util.AppConfig;
import com.belterix.dj.util.BitmapUtil;
import com.belterix.dj.util.ImageLoadingAdapter;
import com.belterix.dj.util.PageTracker;
import com.belterix.dj.util.TimeUtils;
import com.belterix.treeswitch.activity.dj.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备搜索页
 */
public class DeviceScanActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Holds only the pending auto-stop; created in onCreate before any scan can start.
	 */
	private Handler scanHandler;
	/**
	 * True from a start until a stop; the item click reads it to decide whether to stop the scan
	 * itself.
	 */
	private boolean scanning;
	private ProgressBar progressBar;
	private BluetoothAdapter bluetoothAdapter;

	private ListView deviceListView;
	/**
	 * The same list object is passed to DeviceScanAdapter, so the scan callback, the row positions
	 * and the adapter all see one list.
	 */
	private List<Device> devices = new ArrayList<Device>();
	private DeviceScanAdapter deviceAdapter;

	private ImageView backgroundView;
	private TextView scanButton;
	private ImageView backButton;

	/**
	 * Built as a field during construction on the main thread, so message 0 sent by saveDevice's
	 * worker thread runs notifyDataSetChanged on the UI thread.
	 */
	private Handler adapterHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
				{
					deviceAdapter.notifyDataSetChanged();
				}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * 扫描设备的回调
	 */
	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, byte[] scanRecord)
		{
			// Scan results can arrive off the main thread; posting here keeps every change to
			// devices on the UI thread.
			DeviceScanActivity.this.runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (bluetoothDevice != null)
					{
						// Empty names are dropped; otherwise the lowercased name must exactly
						// equal one entry of AppConfig.pageTags, so "Ab_1" passes only if "ab_1"
						// is listed.
						String deviceName = bluetoothDevice.getName();
						// 对设备名称进行验证
						if (TextUtils.isEmpty(deviceName))
						{
							return;
						}
						else
						{
							deviceName = deviceName.toLowerCase();
							if (!containsName(AppConfig.pageTags, deviceName))
							{
								return;
							}

						}

						// Devices repeat advertisements many times per scan; the address check
						// keeps each device in the list once.
						if (containsAddress(devices, bluetoothDevice.getAddress()))
						{
							return;
						}
						// The name keeps its case with underscores turned into hyphens, so "Ab_1"
						// becomes "Ab-1". RSSI is negative dBm and is stored as a magnitude, so
						// -67 becomes 67.
						Device device = new Device();
						device.setAddress(bluetoothDevice.getAddress());
						device.setName(bluetoothDevice.getName().replace("_", "-"));
						device.setNote(bluetoothDevice.getName().replace("_", "-"));
						device.setSignal(rssi < 0 ? -rssi : rssi);
						// The device is added right away, but the list only redraws when
						// saveDevice posts message 0 after its database work.
						devices.add(device);
						saveDevice(device);
					}
				}
			});
		}
	};

	/**
	 * Runs the lookup off the main thread: a stored row supplies id, add time, update time and the
	 * note, while a new address is inserted with the current time as both add and update time. The
	 * database is closed before the refresh message is sent.
	 */
	private void saveDevice(final Device device)
	{

		new Thread(new Runnable() {

			@Override
			public void run()
			{
				SQLiteDatabase db = new DatabaseHelper(DeviceScanActivity.this).getWritableDatabase();
				Device storedDevice = DeviceDao.queryDeviceByAddress(db, device.getAddress());
				if (storedDevice != null)
				{// 数据库已存有
					device.setId(storedDevice.getId());
					device.setAddTime(storedDevice.getAddTime());
					// The note is replaced with the stored record's name field, not with the name
					// from this scan.
					device.setNote(storedDevice.getName());
					device.setUpdateTime(storedDevice.getUpdateTime());
				}
				else
				{
					String currentTime = TimeUtils.getCurrentTimestamp();
					int id = DeviceDao.insertDevice(db, device.getAddress(), device.getNote(), currentTime, currentTime);
					// A return of -1 means the insert failed; the device then stays in the list
					// without an id or timestamps.
					if (id != -1)
					{
						device.setId(id);
						device.setAddTime(currentTime);
						device.setUpdateTime(currentTime);
					}

				}
				db.close();
				adapterHandler.sendEmptyMessage(0);

			}
		}).start();
	}

	/**
	 * Starting also schedules a stop 10000 ms later. That stop resets the button text and switches
	 * between the list and the no-data view. Each start or stop drops the stop an earlier start
	 * scheduled.
	 */
	private void setScanning(final boolean enable)
	{
		scanHandler.removeCallbacksAndMessages(null);
		if (enable)
		{
			scanHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// Runs 10000 ms after a start unless another setScanning call removes it
					// first; it also switches between the list and the no-data view by how many
					// devices were found.
					scanning = false;
					bluetoothAdapter.stopLeScan(scanCallback);
					progressBar.setVisibility(View.GONE);
					scanButton.setText("搜索");
					if (devices.size() <= 0)
					{
						findViewById(R.id.devicescanactivity_listview).setVisibility(View.GONE);
						findViewById(R.id.devicescanactivity_nodata).setVisibility(View.VISIBLE);
					}
					else
					{
						findViewById(R.id.devicescanactivity_listview).setVisibility(View.VISIBLE);
						findViewById(R.id.devicescanactivity_nodata).setVisibility(View.GONE);
					}

				}
			}, 10000L);
			scanning = true;
			bluetoothAdapter.startLeScan(scanCallback);
			progressBar.setVisibility(View.VISIBLE);
			scanButton.setText("停止");
			// setScanning is called on the main thread and results reach devices through
			// runOnUiThread, so they queue behind this method, and clearing after startLeScan
			// drops nothing from the new scan.
			deviceAdapter.clear();
		}
		else
		{
			// This stop branch leaves the list and no-data views alone; handleScanClick sets them
			// before it calls stop.
			scanning = false;
			bluetoothAdapter.stopLeScan(scanCallback);
			progressBar.setVisibility(View.GONE);
			scanButton.setText("搜索");
		}

	}

	/**
	 * Linear search, one pass per advertisement over the devices found so far.
	 */
	private boolean containsAddress(List<Device> list, String address)
	{
		for (int i = 0; i < list.size(); i++)
		{
			if (address.equals(list.get(i).getAddress()))
			{
				return true;
			}
		}
		return false;
	}

	// 遍历匹配设备
	private boolean containsName(String[] tags, String tag)
	{
		if (TextUtils.isEmpty(tag))
		{
			return false;
		}
		else
		{
			if (tags == null || tags.length <= 0)
			{
				return false;
			}
			for (int i = 0; i < tags.length; i++)
			{
				if (tag.equals(tags[i]))
				{
					return true;
				}
			}
			return false;
		}
	}

	private void initViews()
	{
		backgroundView = (ImageView) findViewById(R.id.devicescanactivity_bg_ImageView);
		progressBar = (ProgressBar) findViewById(R.id.devicescanactivity_ProgressBar);
		backButton = (ImageView) findViewById(R.id.devicescanactivity_back);
		scanButton = (TextView) findViewById(R.id.devicescanactivity_scan);
		deviceListView = (ListView) findViewById(R.id.devicescanactivity_listview);
		backButton.setOnClickListener(this);
		scanButton.setOnClickListener(this);
		deviceAdapter = new DeviceScanAdapter(devices, this);
		deviceListView.setAdapter(deviceAdapter);
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Calls exitApp on any current MainActivity first, then starts a new one with this
				// device.
				if (MainActivity.getInstance() != null)
				{
					MainActivity.getInstance().exitApp();
				}
				// Row positions index straight into devices because the adapter was built on this
				// same list.
				Device device = devices.get(position);
				if (device == null)
				{
					return;
				}
				Intent intent = new Intent(DeviceScanActivity.this, MainActivity.class);
				intent.putExtra("devicename", device.getName());
				intent.putExtra("deviceaddress", device.getAddress());
				// The stored signal is already non-negative from the scan callback, so 67 stays
				// 67.
				intent.putExtra("devicesignal", Math.abs(device.getSignal()));
				if (scanning)
				{
					bluetoothAdapter.stopLeScan(scanCallback);
					scanning = false;
				}
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * The button label doubles as the scan state: the search label starts a scan and shows the
	 * list even while it is empty, and the stop label stops it and shows the no-data view when 0
	 * devices were found.
	 */
	private void handleScanClick(String text)
	{
		if ("搜索".equals(text))
		{
			progressBar.setVisibility(View.VISIBLE);
			scanButton.setText("停止");
			deviceAdapter.clear();
			findViewById(R.id.devicescanactivity_listview).setVisibility(View.VISIBLE);
			findViewById(R.id.devicescanactivity_nodata).setVisibility(View.GONE);
			setScanning(true);
		}
		else if ("停止".equals(text))
		{
			progressBar.setVisibility(View.GONE);
			scanButton.setText("搜索");
			if (devices.size() <= 0)
			{
				findViewById(R.id.devicescanactivity_listview).setVisibility(View.GONE);
				findViewById(R.id.devicescanactivity_nodata).setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(R.id.devicescanactivity_listview).setVisibility(View.VISIBLE);
				findViewById(R.id.devicescanactivity_nodata).setVisibility(View.GONE);
			}
			setScanning(false);
		}
	}

	private void loadBackground()
	{
		// The same fallback chain as the About page applies: fade in the loaded image, otherwise
		// decode image_1 directly, otherwise fill the root view with bgcolor.
		App.getImageLoader().displayImage("drawable://" + R.drawable.image_1, backgroundView, App.displayOptions,
				new ImageLoadingAdapter() {

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
					{
						if (view != null && loadedImage != null)
						{
							App.showBitmapWithFade(DeviceScanActivity.this, backgroundView, loadedImage, AppConfig.fadeDuration);
						}
						else
						{
							Bitmap bitmap = BitmapUtil.decodeBitmap(getResources(), R.drawable.image_1, AppConfig.decodeSize);
							if (bitmap == null)
							{
								findViewById(R.id.devicescanactivity_mainid).setBackgroundColor(
										getResources().getColor(R.color.bgcolor));
							}
							else
							{
								backgroundView.setImageBitmap(bitmap);
							}

						}
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason)
					{

						super.onLoadingFailed(imageUri, view, failReason);
						Bitmap bitmap = BitmapUtil.decodeBitmap(getResources(), R.drawable.image_1, AppConfig.decodeSize);
						if (bitmap == null)
						{
							findViewById(R.id.devicescanactivity_mainid).setBackgroundColor(
									getResources().getColor(R.color.bgcolor));
						}
						else
						{
							backgroundView.setImageBitmap(bitmap);
						}

					}

				});
	}

	/**
	 * The dialog cannot be cancelled, so the user must pick: cancel closes this screen, and OK
	 * opens the system Settings. On return, onResume checks again and shows the dialog once more
	 * if Bluetooth is still off.
	 */
	private void showEnableBluetoothDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示:");
		builder.setMessage("蓝牙未开启,是否设置蓝牙?");
		final AlertDialog dialog = builder.create();
		dialog.setButton2("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				dialog.dismiss();
				finish();
			}
		});
		dialog.setButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				dialog.dismiss();
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_SETTINGS);
				startActivity(intent);
			}
		});
		dialog.setCancelable(false);
		dialog.show();
	}

	// 关闭页面
	private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Compared case-insensitively, and any match closes this screen.
			if (AppConfig.actionMoveToBack.equalsIgnoreCase(action))
			{
				finish();
			}

		}
	};

	private IntentFilter createFinishFilter()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(AppConfig.actionMoveToBack);
		return filter;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i("ZSS", "onActivityResult");
		// The request code is not checked; any returning result re-checks Bluetooth and either
		// asks again or starts a scan.
		if (!bluetoothAdapter.isEnabled())
		{

			showEnableBluetoothDialog();
		}
		else
		{
			setScanning(true);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// Stops the scan and drops the pending auto-stop before the screen closes.
		setScanning(false);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.devicescanactivity_back:
				setScanning(false);
				finish();
				break;
			case R.id.devicescanactivity_scan:
				// The current button label decides whether this click starts or stops a scan.
				handleScanClick(scanButton.getText().toString());
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devicescanactivity);
		ActivityCollector.getInstance().addActivity(this);
		scanHandler = new Handler();
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			Toast.makeText(this, "蓝牙不支持", Toast.LENGTH_SHORT).show();
			finish();

		}
		bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		// Without an adapter the method returns before initViews and before the receiver is
		// registered, so nothing below runs.
		if (bluetoothAdapter == null)
		{
			Toast.makeText(this, "蓝牙不支持", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		initViews();
		loadBackground();
		registerReceiver(finishReceiver, createFinishFilter());

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Without an adapter onCreate returned before registering.
		if (bluetoothAdapter != null)
		{
			unregisterReceiver(finishReceiver);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		PageTracker.pauseTracking(this);
		// Stopping and clearing here means each resume begins a fresh scan on an empty list.
		setScanning(false);
		deviceAdapter.clear();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		PageTracker.resumeTracking(this);
		// With Bluetooth off the scan is skipped and the dialog takes over; a scan starts only on
		// a later resume or result once Bluetooth is on.
		if (!bluetoothAdapter.isEnabled())
		{

			showEnableBluetoothDialog();
			return;
		}
		setScanning(true);
	}
}
