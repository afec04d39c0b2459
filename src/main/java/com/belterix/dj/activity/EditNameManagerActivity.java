/*
 * Lets the user rename one device passed in through the launching Intent. It shows the device's
 * address, current name and signal bar, then stores the trimmed new name in the local database.
 * onCreate builds the views before initData fills them, then registers a receiver that keeps the
 * signal bar current from RSSI broadcasts and closes the screen on a move-to-back broadcast.
 * Saving runs the database lookup and write on a new thread and posts the result to the handler.
 * The handler updates the remote control list and finishes the screen only on success.
 */
package com.belterix.dj.activity;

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
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belterix.dj.app.App;
import com.belterix.dj.db.DeviceDao;
import com.belterix.dj.db.DatabaseHelper;
import com.belterix.dj.fragment.RemoteControlFragment;
import com.belterix.dj.model.Device;
import com.belterix.dj.util.ActivityCollector;
import com.belterix.dj.util.AppConfig;
import com.belterix.dj.util.BitmapUtil;
import com.belterix.dj.util.ImageLoadingAdapter;
import com.belterix.dj.util.PageTracker;
import com.belterix.dj.util.TimeUtils;
import com.belterix.treeswitch.activity.dj.R;

public class EditNameManagerActivity extends BaseActivity implements View.OnClickListener{
	/** 布局定义  **/
	private ImageView backgroundImageView;
	/**
	 * Five bars of the signal meter. Bars are shown from the first upward, so more visible bars
	 * mean a smaller signal value.
	 */
	private ImageView signal1ImageView;
	private ImageView signal2ImageView;
	private ImageView signal3ImageView;
	private ImageView signal4ImageView;
	private ImageView signal5ImageView;
	
	private ImageView backButton;
	private ImageView saveButton;
	private EditText newNameEditText;
	
	/** 变量定义 **/
	private Device nameManagerBean;	//通过Intent传入的设备对象
	
	/**
	 * Runs on the main thread, so the result from the save thread is applied to the views here.
	 * Message 1 carries the Integer result of the database write.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:	//保存名称 
				dismissProgressDialog();
				// Only -1 counts as a failure and any other value is taken as success. On failure
				// the screen stays open, so the user can try again.
				if ((Integer)msg.obj == -1) {
					showToast("修改失败");
					return;
				}
				// The name shown in the remote control list is read from the field again and
				// trimmed, as the stored name was when save was tapped.
				RemoteControlFragment.getInstance().renameDevice(nameManagerBean.getAddress(), newNameEditText.getText().toString().trim());
				showToast("修改成功");
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	private void initViews(){
		backgroundImageView = (ImageView)findViewById(R.id.editnamemanageractivity_bg_ImageView);
		signal1ImageView = (ImageView)findViewById(R.id.editnamemanageractivity_signal_1_ImageView);
		signal2ImageView = (ImageView)findViewById(R.id.editnamemanageractivity_signal_2_ImageView);
		signal3ImageView = (ImageView)findViewById(R.id.editnamemanageractivity_signal_3_ImageView);
		signal4ImageView = (ImageView)findViewById(R.id.editnamemanageractivity_signal_4_ImageView);
		signal5ImageView = (ImageView)findViewById(R.id.editnamemanageractivity_signal_5_ImageView);
		
		backButton = (ImageView)findViewById(R.id.editnamemanageractivity_back);
		saveButton = (ImageView)findViewById(R.id.editnamemanageractivity_save);
		newNameEditText = (EditText)findViewById(R.id.editnamemanageractivity_newnameeditview);
		
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
	}
	
	private void initData(){
		Intent intent = getIntent();
		// May be null if the extra is missing. The views then keep their layout defaults, and save
		// refuses with an error toast.
		nameManagerBean = (Device)intent.getSerializableExtra("nameManagerBean");
		if (nameManagerBean != null) {
			((TextView)findViewById(R.id.editnamemanageractivity_IDTextView)).setText(nameManagerBean.getAddress());
			// A non-empty note is shown as the current name in place of the device name.
			String name = nameManagerBean.getNote();
			if (TextUtils.isEmpty(name)) {
				((TextView)findViewById(R.id.editnamemanageractivity_nownameTextView)).setText(nameManagerBean.getName());
			}else {
				((TextView)findViewById(R.id.editnamemanageractivity_nownameTextView)).setText(name);
			}

			// Made visible first, so that only the -100000 case below hides it.
			findViewById(R.id.editnamemanageractivity_signalLinearLayout).setVisibility(View.VISIBLE);
			// A signal of -100000 hides the whole signal bar. The receiver also ignores RSSI
			// updates for such a device, so the bar stays hidden.
			if (-100000 == nameManagerBean.getSignal()) {
				findViewById(R.id.editnamemanageractivity_signalLinearLayout).setVisibility(View.GONE);
			}else {
				// The stored signal is compared as it is, and smaller values show more bars. For
				// example, 45 fails the first test and passes the second, so four bars show.
				if (nameManagerBean.getSignal() < 40) {
					signal1ImageView.setVisibility(View.VISIBLE);
					signal2ImageView.setVisibility(View.VISIBLE);
					signal3ImageView.setVisibility(View.VISIBLE);
					signal4ImageView.setVisibility(View.VISIBLE);
					signal5ImageView.setVisibility(View.VISIBLE);
				}else if (nameManagerBean.getSignal() < 50) {
					signal1ImageView.setVisibility(View.VISIBLE);
					signal2ImageView.setVisibility(View.VISIBLE);
					signal3ImageView.setVisibility(View.VISIBLE);
					signal4ImageView.setVisibility(View.VISIBLE);
					signal5ImageView.setVisibility(View.GONE);
				}else if (nameManagerBean.getSignal() < 60) {
					signal1ImageView.setVisibility(View.VISIBLE);
					signal2ImageView.setVisibility(View.VISIBLE);
					signal3ImageView.setVisibility(View.VISIBLE);
					signal4ImageView.setVisibility(View.GONE);
					signal5ImageView.setVisibility(View.GONE);
				}else if (nameManagerBean.getSignal() < 70) {
					signal1ImageView.setVisibility(View.VISIBLE);
					signal2ImageView.setVisibility(View.VISIBLE);
					signal3ImageView.setVisibility(View.GONE);
					signal4ImageView.setVisibility(View.GONE);
					signal5ImageView.setVisibility(View.GONE);
				}else {
					signal1ImageView.setVisibility(View.VISIBLE);
					signal2ImageView.setVisibility(View.GONE);
					signal3ImageView.setVisibility(View.GONE);
					signal4ImageView.setVisibility(View.GONE);
					signal5ImageView.setVisibility(View.GONE);
				}
			}
		}

		// The background goes through the image loader. If the loader gives no bitmap or fails,
		// the same drawable is decoded directly at AppConfig.decodeSize. If that also yields
		// nothing, the root layout gets the plain background colour.
		App.getImageLoader().displayImage("drawable://" + R.drawable.image_19, backgroundImageView,App.displayOptions,new ImageLoadingAdapter() {
		
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				if (view != null && loadedImage != null) {
					App.showBitmapWithFade(EditNameManagerActivity.this,backgroundImageView, loadedImage,AppConfig.fadeDuration);
				}else {
					Bitmap loadBitmap = BitmapUtil.decodeBitmap(getResources(), R.drawable.image_19, AppConfig.decodeSize);
					if (loadBitmap == null) {
						findViewById(R.id.editnamemanageractivity_mainid).setBackgroundColor(getResources().getColor(R.color.bgcolor));
					}else {
						backgroundImageView.setImageBitmap(loadBitmap);
					}
				}
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view,
					com.nostra13.universalimageloader.core.assist.FailReason failReason) {
				super.onLoadingFailed(imageUri, view, failReason);
				Bitmap loadBitmap = BitmapUtil.decodeBitmap(getResources(), R.drawable.image_19, AppConfig.decodeSize);
				if (loadBitmap == null) {
					findViewById(R.id.editnamemanageractivity_mainid).setBackgroundColor(getResources().getColor(R.color.bgcolor));
				}else {
					backgroundImageView.setImageBitmap(loadBitmap);					
				}
			}
		});
	}
	
	/**
	 * Covers both actions handled by signalReceiver, so an action added there must also be added
	 * here to be delivered.
	 */
	private static IntentFilter createIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AppConfig.actionReadRssiResponse);
		intentFilter.addAction(AppConfig.actionMoveToBack);
		return intentFilter;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.editnamemanageractivity_back:
			finish();
			break;
		case R.id.editnamemanageractivity_save:
			final String name = newNameEditText.getText().toString().trim();
			// The name is stored trimmed, as the remote control shows it, so a name made only of
			// spaces is rejected.
			if (TextUtils.isEmpty(name)) {
				showToast("请输入新名称");
				return;
			}
			// Checked after the name, so an empty name is reported first even when the device is
			// missing.
			if (nameManagerBean == null) {
				showToast("数据出错");
				return;
			}
			// Not cancellable, so it stays up while the write is pending. The handler dismisses it
			// when the result arrives.
			showProgressDialog("保存中...", false);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// A database is opened for each save and closed before the result is posted.
					SQLiteDatabase database = new DatabaseHelper(EditNameManagerActivity.this).getWritableDatabase();
					// Looks the device up by address, so a device renamed before is updated
					// instead of being inserted a second time.
					Device device = DeviceDao.queryDeviceByAddress(database, nameManagerBean.getAddress());
					int result;
					if (device!= null) {
						// Keeps the original add time and stamps only the update time. The row id
						// is passed as a string.
						result = DeviceDao.updateDevice(database, device.getAddress(), name, device.getAddTime(), TimeUtils.getCurrentTimestamp(), device.getId()+"");
					}else {
						// A new row gets the same timestamp as both its add time and its update
						// time.
						String currTime = TimeUtils.getCurrentTimestamp();
						result = DeviceDao.insertDevice(database, nameManagerBean.getAddress(), name, currTime, currTime);
					}
					database.close(); 
					// The result travels back as msg.obj with what set to 1, the only case the
					// handler acts on.
					Message msg = new Message();
					msg.what = 1;
					msg.obj = result;
					handler.sendMessage(msg);
				}
			}).start();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editnamemanageractivity);
		ActivityCollector.getInstance().addActivity(this);
		initViews();
		initData();
		// Paired with unregisterReceiver in onDestroy, so each created screen registers once and
		// unregisters once.
		registerReceiver(signalReceiver, createIntentFilter());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(signalReceiver);
	}
	
	private final BroadcastReceiver signalReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			//收到信号
			if (AppConfig.actionReadRssiResponse.equals(action)) {
				// The value arrives as a decimal string and may be negative, and its magnitude is
				// used. For example, "-55" becomes 55, fails the first two tests and passes the
				// third, so three bars show.
				int rssiDb = Integer.valueOf(intent.getStringExtra("value"));
				if (rssiDb < 0) {
					rssiDb = -rssiDb;
				}
				if (-100000 == nameManagerBean.getSignal()) {
					return;
				}
				if (rssiDb < 40) {
					signal1ImageView.setVisibility(View.VISIBLE);
					signal2ImageView.setVisibility(View.VISIBLE);
					signal3ImageView.setVisibility(View.VISIBLE);
					signal4ImageView.setVisibility(View.VISIBLE);
					signal5ImageView.setVisibility(View.VISIBLE);
				}else if (rssiDb < 50) {
					signal1ImageView.setVisibility(View.VISIBLE);
					signal2ImageView.setVisibility(View.VISIBLE);
					signal3ImageView.setVisibility(View.VISIBLE);
					signal4ImageView.setVisibility(View.VISIBLE);
					signal5ImageView.setVisibility(View.GONE);
				}else if (rssiDb < 60) {
					signal1ImageView.setVisibility(View.VISIBLE);
					signal2ImageView.setVisibility(View.VISIBLE);
					signal3ImageView.setVisibility(View.VISIBLE);
					signal4ImageView.setVisibility(View.GONE);
					signal5ImageView.setVisibility(View.GONE);
				}else if (rssiDb < 70) {
					signal1ImageView.setVisibility(View.VISIBLE);
					signal2ImageView.setVisibility(View.VISIBLE);
					signal3ImageView.setVisibility(View.GONE);
					signal4ImageView.setVisibility(View.GONE);
					signal5ImageView.setVisibility(View.GONE);
				}else {
					signal1ImageView.setVisibility(View.VISIBLE);
					signal2ImageView.setVisibility(View.GONE);
					signal3ImageView.setVisibility(View.GONE);
					signal4ImageView.setVisibility(View.GONE);
					signal5ImageView.setVisibility(View.GONE);
				}
			}else if (AppConfig.actionMoveToBack.equalsIgnoreCase(action)) {
				finish();
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// Tracking pauses after the framework pause, and in onResume it resumes before the
		// framework resume.
		PageTracker.pauseTracking(this);
	}

	@Override
	public void onResume() {
		PageTracker.resumeTracking(this);
		super.onResume();
	}
	
}
