/*
 * Runs a settings screen that shows the app version, a sound on/off preference and a
 * switch-function mode, and routes taps on its rows through one click handler. Taps open other
 * activities, toggle the ALLOWSOUND preference, ask MainActivity to switch fragments, or, when
 * BluetoothLeService reports a connection, open the firmware screen or offer a choice between two
 * switch modes. Picking a mode saves it under SWITCHFUNCTION and broadcasts a command string. The
 * on-screen label changes only when a matching response broadcast reaches switchReceiver, which
 * listens only between onResume and onPause.
 */
package com.belterix.dj.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belterix.dj.activity.AboutMeActivity;
import com.belterix.dj.activity.MainActivity;
import com.belterix.dj.activity.NameManageListActivity;
import com.belterix.dj.activity.UpdateBLEActivity;
import com.belterix.dj.app.App;
import com.belterix.dj.util.AppConfig;
import com.belterix.dj.util.BitmapUtil;
import com.belterix.dj.util.ImageLoadingAdapter;
import com.belterix.dj.util.PrefsHelper;
import com.belterix.dj.util.TimeUtils;
import com.belterix.dj.service.BluetoothLeService;
import com.belterix.treeswitch.activity.dj.R;

public class SettingCenterFragment extends BaseFragment implements
		View.OnClickListener {
	/**
	 * Set from getActivity() in onViewCreated and used only for the version lookup in initData.
	 */
	private Context context;
	private View rootView;
	private LinearLayout nameManageLayout;// 名称管理
	private LinearLayout versionUpgradeLayout;// 版本升级
	private LinearLayout firmwareUpgradeLayout;// 固件升级
	private LinearLayout languageLayout;// 语言设置
	private LinearLayout aboutUsLayout;// 关于我们
	private LinearLayout soundLayout;// 音效设置
	private LinearLayout enableFunctionLayout;// 开关功能设置
	private ImageView backgroundImageView;// 背景图
	private TextView versionTextView;// 版本升级value
	private ImageView soundToggleImageView;// 音效设置
	private TextView switchValueTextView;// 开关功能设置value
	
	private LinearLayout timingTaskLayout;
	private LinearLayout remoteControlLayout;
	private LinearLayout settingsLayout;
	private ImageView timingTaskImageView;
	private ImageView remoteControlImageView;
	private ImageView settingsImageView;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		rootView = inflater
				.inflate(R.layout.settingcenterfragment, container, false);// 加载布局文件
		return rootView;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		context = getActivity();
		// initViews must run before initData, because initData writes into the views that
		// initViews looks up.
		initViews();
		initData();
	}

	/**
	 * Looks up every view through the hosting activity's hierarchy rather than through rootView,
	 * so these ids are found in whatever the activity currently shows.
	 */
	private void initViews() {
		backgroundImageView=(ImageView) getActivity().findViewById(R.id.fragment_shezhi_bg_ImageView);
		
		nameManageLayout = (LinearLayout) getActivity().findViewById(
				R.id.fragment_shezhi_mingchengguanli_LinearLayout);
		versionUpgradeLayout = (LinearLayout) getActivity().findViewById(
				R.id.fragment_shezhi_banbenshengji_LinearLayout);
		firmwareUpgradeLayout = (LinearLayout) getActivity().findViewById(
				R.id.fragment_shezhi_gujianshengji_LinearLayout);
		languageLayout = (LinearLayout) getActivity().findViewById(
				R.id.fragment_shezhi_yuyanshezhi_LinearLayout);
		aboutUsLayout = (LinearLayout) getActivity().findViewById(
				R.id.fragment_shezhi_guanyuwomen_LinearLayout);

		versionTextView = (TextView) getActivity().findViewById(
				R.id.fragment_shezhi_banbenshengji_value_TextView);
		soundToggleImageView = (ImageView) getActivity().findViewById(
				R.id.fragment_shezhi_yinxiaoshezhi_soundtoggle_ImageView);
		soundLayout = (LinearLayout) getActivity().findViewById(
				R.id.fragment_shezhi_yinxiaoshezhi_LinearLayout);
		enableFunctionLayout = (LinearLayout) getActivity().findViewById(
				R.id.fragment_shezhi_kaiguangongnengshezhi_LinearLayout);
		switchValueTextView=(TextView) getActivity().findViewById(R.id.fragment_shezhi_kaiguangongnengshezhi_value_TextView);
				
		timingTaskLayout=(LinearLayout) getActivity().findViewById(R.id.fragment_shezhi_dingshirenwu_LinearLayout);
		remoteControlLayout=(LinearLayout) getActivity().findViewById(R.id.fragment_shezhi_yaokongqi_LinearLayout);
		settingsLayout=(LinearLayout) getActivity().findViewById(R.id.fragment_shezhi_shezhi_LinearLayout);

		timingTaskImageView=(ImageView)getActivity().findViewById(R.id.fragment_shezhi_dingshirenwu_imageView);
		remoteControlImageView=(ImageView)getActivity().findViewById(R.id.fragment_shezhi_yaokongqi_imageView);
		settingsImageView=(ImageView)getActivity().findViewById(R.id.fragment_shezhi_shezhi_imageView);
	
		// Every row and icon shares this fragment as its listener; onClick tells them apart by
		// view id.
		nameManageLayout.setOnClickListener(this);
		versionUpgradeLayout.setOnClickListener(this);
		firmwareUpgradeLayout.setOnClickListener(this);
		languageLayout.setOnClickListener(this);
		aboutUsLayout.setOnClickListener(this);
		soundToggleImageView.setOnClickListener(this);
		soundLayout.setOnClickListener(this);
		enableFunctionLayout.setOnClickListener(this);
		
		timingTaskLayout.setOnClickListener(this);
		remoteControlLayout.setOnClickListener(this);
		settingsLayout.setOnClickListener(this);
		timingTaskImageView.setOnClickListener(this);
		remoteControlImageView.setOnClickListener(this);
		settingsImageView.setOnClickListener(this);
	}

	@SuppressWarnings("deprecation")
	private void initData() {
		// Takes element 0 of the array from TimeUtils.getAppVersion and shows it after a "V"
		// prefix.
		String currentVersion=TimeUtils.getAppVersion(context)[0];//获取当前版本号
		versionTextView.setText("当前版本:V"+currentVersion);
		
		// A missing key reads as true, and writing the value back below stores that default, so a
		// first launch leaves ALLOWSOUND saved as true with the allow icon shown.
		boolean allowSound=PrefsHelper.getBoolean(getActivity(), "ALLOWSOUND", true);
		if(allowSound){//允许使用声音
			PrefsHelper.putBoolean(getActivity(), "ALLOWSOUND", true);
			soundToggleImageView.setImageResource(R.drawable.allow_sound);
		}else{
			PrefsHelper.putBoolean(getActivity(), "ALLOWSOUND", false);
			soundToggleImageView.setImageResource(R.drawable.disallow_sound);
		}
		
		//设置背景
		App.getImageLoader().displayImage("drawable://" + R.drawable.image_19, backgroundImageView,
				App.displayOptions, new ImageLoadingAdapter() {
					// Uses the loaded bitmap with a fade when both the view and the bitmap are
					// present; otherwise it decodes the same drawable directly at
					// AppConfig.decodeSize.
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap bitmap) {
						if (view != null && bitmap != null) {
							App.showBitmapWithFade(getActivity(),
									backgroundImageView, bitmap, AppConfig.fadeDuration);
						} else {
							Bitmap defaultImage = BitmapUtil.decodeBitmap(
									getResources(),
									R.drawable.image_19, AppConfig.decodeSize);
							// If the direct decode also gives null, the screen's root view gets
							// the bgcolor colour instead of an image.
							if (defaultImage == null) {
								getActivity().findViewById(R.id.settingcenterfragment_mainid)
										.setBackgroundColor(getResources().getColor(R.color.bgcolor));
							} else {
								backgroundImageView.setImageBitmap(defaultImage);
							}
						}
					}
					
					// Uses the same fallback as a null bitmap on completion: decode directly, or
					// fall back to the plain background colour.
					@Override
					public void onLoadingFailed(String imageUri,
							View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
						Bitmap defaultImage = BitmapUtil.decodeBitmap(
								getResources(),
								R.drawable.image_19, AppConfig.decodeSize);
						if (defaultImage == null) {
							getActivity().findViewById(R.id.settingcenterfragment_mainid)
									.setBackgroundColor(getResources().getColor(R.color.bgcolor));
						} else {
							backgroundImageView.setImageBitmap(defaultImage);
						}							
					}
				});
		
		// An empty or missing SWITCHFUNCTION is replaced with "变光" and saved, so later reads and
		// the dialog's current item start from that value.
		String switchFunction=PrefsHelper.getString(getActivity(), "SWITCHFUNCTION");
		if(TextUtils.isEmpty(switchFunction)){
			switchFunction="变光";
			PrefsHelper.putString(getActivity(), "SWITCHFUNCTION", switchFunction);								
		}
		switchValueTextView.setText(switchFunction);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		// Stays empty for rows that navigate or toggle; only the version and language rows set it,
		// so only those two produce the toast at the end.
		String message="";
		switch (v.getId()) {
		case R.id.fragment_shezhi_mingchengguanli_LinearLayout:
			intent = new Intent(getActivity(), NameManageListActivity.class);
			startActivity(intent);
			break;
		case R.id.fragment_shezhi_banbenshengji_LinearLayout:
			message="版本升级";
			break;
		case R.id.fragment_shezhi_gujianshengji_LinearLayout:
			// Firmware update and the switch-function dialog both need
			// BluetoothLeService.isConnected() to be true; otherwise the user sees a long toast
			// and nothing else happens.
			boolean connected=BluetoothLeService.isConnected();
			if(connected){
				intent=new Intent(getActivity(),UpdateBLEActivity.class);
				// NEW_TASK is added here, though the other activity launches in this method use
				// the fragment's startActivity without flags.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivity().startActivity(intent);
			}else{
				Toast.makeText(getActivity(), "设备未连接,请先连接设备!", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.fragment_shezhi_yuyanshezhi_LinearLayout:
			message="目前只支持中文";
			break;
		case R.id.fragment_shezhi_guanyuwomen_LinearLayout:
			intent = new Intent(getActivity(), AboutMeActivity.class);
			startActivity(intent);
			break;
		case R.id.fragment_shezhi_yinxiaoshezhi_LinearLayout:
		// The row and its icon share one branch, so a tap on either flips ALLOWSOUND and swaps the
		// icon, using true when the key is absent.
		case R.id.fragment_shezhi_yinxiaoshezhi_soundtoggle_ImageView:
			if(PrefsHelper.getBoolean(getActivity(), "ALLOWSOUND", true)){//允许使用声音->不允许使用
				PrefsHelper.putBoolean(getActivity(), "ALLOWSOUND", false);
				soundToggleImageView.setImageResource(R.drawable.disallow_sound);
			}else{//不允许使用声音->允许使用声音
				PrefsHelper.putBoolean(getActivity(), "ALLOWSOUND", true);
				soundToggleImageView.setImageResource(R.drawable.allow_sound);
			}
			break;
		case R.id.fragment_shezhi_kaiguangongnengshezhi_LinearLayout:
			if(BluetoothLeService.isConnected()){
				showSwitchFunctionDialog();//显示切换开关功能对话框
			}else{
				Toast.makeText(getActivity(), "设备未连接,请先连接设备!", Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.fragment_shezhi_dingshirenwu_LinearLayout:
		case R.id.fragment_shezhi_dingshirenwu_imageView:
			// The object returned by getActivity() must be a MainActivity, or this cast throws
			// ClassCastException. Index 0 is used here and 1 for the remote-control row.
			MainActivity mainActivity=(MainActivity) getActivity();
			mainActivity.switchFragment(0);
			break;
		case R.id.fragment_shezhi_yaokongqi_LinearLayout:
		case R.id.fragment_shezhi_yaokongqi_imageView:
			// Reuses the local declared in the timing-task case; Java switch cases share one
			// scope.
			mainActivity=(MainActivity) getActivity();
			mainActivity.switchFragment(1);
			break;
		
		}
		// TextUtils.isEmpty covers the initial "" value, so branches that leave message unset show
		// no toast.
		if (!TextUtils.isEmpty(message))
			showToast(message);
	}
	
	/** 显示切换开关功能协议对话框 */
	private void showSwitchFunctionDialog() {
		// The current mode is read from the label, not from preferences, so it reflects the last
		// confirmed response or the value shown in initData.
		final String currentItem=this.switchValueTextView.getText().toString();
		final String[] items={"变光","记忆"};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("开关功能设置");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Choosing the item already shown does nothing; for example, with the label "记忆",
				// tapping "记忆" neither saves nor broadcasts.
				if (!currentItem.equals(items[which])) {
					Intent intent=null;
					if (which == 0) {// 变光
						// The preference is saved before any device reply. The label is left as it
						// is here and is updated by switchReceiver once the response arrives.
						PrefsHelper.putString(getActivity(), "SWITCHFUNCTION", "变光");//保存到本地
						intent =new Intent(AppConfig.actionLightChangeRequest);
						intent.putExtra("value", "$FD,,,,,,,,,,,,,,,#");//设置变光指令
						getActivity().sendBroadcast(intent);	
					} else {// 记忆
						PrefsHelper.putString(getActivity(), "SWITCHFUNCTION", "记忆");//保存到本地
						intent =new Intent(AppConfig.actionMemoryRequest);
						intent.putExtra("value", "$JY,,,,,,,,,,,,,,,#");//设置记忆指令
						getActivity().sendBroadcast(intent);							
					}
					
				}
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Handles the two response actions from createReceiverFilter by updating the label and saving
	 * the same mode again, so the label and preference agree after a confirmed change.
	 */
	private final BroadcastReceiver switchReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (AppConfig.actionLightChangeResponse.equals(action)) {// 设置变光成功
				showToast("设置变光成功");
				//设置成功之后
				switchValueTextView.setText("变光");
				PrefsHelper.putString(getActivity(), "SWITCHFUNCTION", "变光");
				
			} else if (AppConfig.actionMemoryResponse.equals(action)) {// 设置记忆成功
				showToast("设置记忆成功");
				//设置成功之后
				switchValueTextView.setText("记忆");
				PrefsHelper.putString(getActivity(), "SWITCHFUNCTION", "记忆");
			}
		}
	};

	/**
	 * Builds a new filter on each call; onResume calls it for every registration.
	 */
	private static IntentFilter createReceiverFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(AppConfig.actionLightChangeResponse);
		filter.addAction(AppConfig.actionMemoryResponse);
		return filter;
	}

	@Override
	public void onResume() {
		try {
			// Exceptions from registering are ignored so that super.onResume() still runs.
			getActivity().registerReceiver(switchReceiver, createReceiverFilter());
		} catch (Exception e) {
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		// super.onPause() runs first. Unregistering a receiver that is not registered throws
		// IllegalArgumentException, which is ignored here.
		super.onPause();
		try {
			// Pairs with the registration in onResume on the same activity, so the receiver is not
			// left registered after the fragment pauses.
			getActivity().unregisterReceiver(switchReceiver);
		} catch (Exception e) {
		}
	}
}
