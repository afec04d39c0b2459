/*
 * Shows the timing tasks stored for the device chosen on the remote control screen, and switches
 * their on/off state through a request and reply broadcast. Tasks are read from SQLite on a worker
 * thread and passed to the UI through mHandler. The same handler is given to the adapter: messages
 * 2 and 3 carry a row index and build a text command that is broadcast. The receiver, registered
 * only while the fragment is visible and resumed, then flips that row's status, saves it and
 * refreshes the list. selectedIndex links each sent command to its reply.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belterix.dj.activity.EditTimingTaskActivity;
import com.belterix.dj.activity.MainActivity;
import com.belterix.dj.adapter.TimingTaskAdapter;
import com.belterix.dj.app.App;
import com.belterix.dj.db.DatabaseHelper;
import com.belterix.dj.db.TimingTaskDao;
import com.belterix.dj.model.Device;
import com.belterix.dj.model.TimingTask;
import com.belterix.dj.util.AppConfig;
import com.belterix.dj.util.BitmapUtil;
import com.belterix.dj.util.ImageLoadingAdapter;
import com.belterix.treeswitch.activity.dj.R;

import java.util.ArrayList;
import java.util.List;

public class TimingTaskListFragment extends BaseFragment implements OnClickListener {
	private Device currentDevice;
	private List<TimingTask> timingTasks = new ArrayList<>();
	private TimingTaskAdapter adapter;
	private LinearLayout timingTaskLayout;
	private LinearLayout remoteControlLayout;
	private LinearLayout settingsLayout;
	private ImageView timingTaskIcon;
	private ImageView remoteControlIcon;
	private ImageView settingsIcon;
	private ImageView backgroundImage;
	private ImageView backButton;
	private ImageView addButton;
	private ListView listView;
	/**
	 * -1 means no row is waiting for a reply; messages 2 and 3 set it and the receiver reads it.
	 */
	private int selectedIndex = -1;// 记录手动选择的index

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.timingtaskfragment, container, false);
		return view;
	}

	/**
	 * All changes to timingTasks and the list views happen here, so the worker threads only post
	 * messages: 1 delivers loaded tasks, 2 and 3 carry a row index, 4 means there is no current
	 * device.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				addButton.setVisibility(View.VISIBLE);
				List<TimingTask> tasks = (List<TimingTask>) msg.obj;
				// A null list from the loader leaves timingTasks empty rather than failing.
				timingTasks.clear();
				if (tasks != null) {
					timingTasks.addAll(tasks);
				}
				// The adapter wraps the timingTasks list itself, so the clear in case 4 and the
				// status flips in the receiver appear after notifyDataSetChanged.
				adapter = new TimingTaskAdapter(timingTasks, getActivity(), currentDevice, mHandler);
				listView.setAdapter(adapter);
				// With no tasks, the header and list are hidden and the no-data view is shown
				// instead.
				if (timingTasks.size() <= 0) {
					getActivity().findViewById(R.id.timingTag).setVisibility(View.GONE);
					getActivity().findViewById(R.id.timingtasklistView).setVisibility(View.GONE);
					getActivity().findViewById(R.id.timingtasknodata).setVisibility(View.VISIBLE);
				} else {
					getActivity().findViewById(R.id.timingTag).setVisibility(View.VISIBLE);
					getActivity().findViewById(R.id.timingtasklistView).setVisibility(View.VISIBLE);
					getActivity().findViewById(R.id.timingtasknodata).setVisibility(View.GONE);
				}
				break;

			case 2:// 发送定时命令，标志为1
				// msg.obj is a boxed row index into timingTasks; case 2 sends flag 1 and case 3
				// sends flag 0.
				selectedIndex = (int) msg.obj;
				sendTimingCommand(1, timingTasks.get(selectedIndex));
				break;
			case 3:// 发送定时命令，标志为0
				selectedIndex = (int) msg.obj;
				sendTimingCommand(0, timingTasks.get(selectedIndex));
				break;
			case 4:
				// Without a device the add button is hidden and the list is emptied; adapter is
				// still null if no load has finished yet.
				addButton.setVisibility(View.INVISIBLE);
				if (timingTasks != null)
					timingTasks.clear();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				break;
			}
		};
	};

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Cleared so a reply to a command sent before this show or hide is not applied to a row.
		selectedIndex = -1;
		if (!hidden) {
			loadTasks();
		}
		// onHiddenChanged and onPause can both unregister, and onHiddenChanged and onResume can both
		// register. Unregistering a receiver that is not registered throws, so the exception is
		// swallowed here.
		try {
			if (hidden) {// 隐藏时，取消指令反馈的广播接收
				getActivity().unregisterReceiver(receiver);
			} else {
				getActivity().registerReceiver(receiver, createTaskFilter());
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindViews();
		// The background is loaded from a drawable URI; if the bitmap is null or loading fails,
		// the resource is decoded directly, and if that also fails a plain background color is
		// used.
		App.getImageLoader().displayImage("drawable://" + R.drawable.image_20, backgroundImage, App.displayOptions,
				new ImageLoadingAdapter() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (view != null && loadedImage != null) {
							App.showBitmapWithFade(getActivity(), backgroundImage, loadedImage, AppConfig.fadeDuration);
						} else {
							Bitmap resLoadedImage = BitmapUtil.decodeBitmap(getResources(), R.drawable.image_20, AppConfig.decodeSize);
							if (resLoadedImage == null) {
								getActivity().findViewById(R.id.fragment_timingtask_mainid)
										.setBackgroundColor(getResources().getColor(R.color.bgcolor));
							} else {
								backgroundImage.setImageBitmap(resLoadedImage);
							}
						}
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);
						Bitmap resLoadedImage = BitmapUtil.decodeBitmap(getResources(), R.drawable.image_20, AppConfig.decodeSize);
						if (resLoadedImage == null) {
							getActivity().findViewById(R.id.fragment_timingtask_mainid)
									.setBackgroundColor(getResources().getColor(R.color.bgcolor));
						} else {
							backgroundImage.setImageBitmap(resLoadedImage);
						}
					}
				});
	}

	/**
	 * Views are looked up in the activity's hierarchy, so this must run after the layout is
	 * attached and before any handler message touches addButton or listView.
	 */
	private void bindViews() {
		backgroundImage = (ImageView) getActivity().findViewById(R.id.fragment_timingtask_bg_ImageView);
		timingTaskLayout = (LinearLayout) getActivity().findViewById(R.id.fragment_timingtask_dingshirenwu_LinearLayout);
		timingTaskIcon = (ImageView) getActivity().findViewById(R.id.fragment_timingtask_dingshirenwu_imageView);
		remoteControlLayout = (LinearLayout) getActivity().findViewById(R.id.fragment_timingtask_yaokongqi_LinearLayout);
		remoteControlIcon = (ImageView) getActivity().findViewById(R.id.fragment_timingtask_yaokongqi_imageView);
		settingsLayout = (LinearLayout) getActivity().findViewById(R.id.fragment_timingtask_shezhi_LinearLayout);
		settingsIcon = (ImageView) getActivity().findViewById(R.id.fragment_timingtask_shezhi_imageView);
		backButton = (ImageView) getActivity().findViewById(R.id.timingtask_back);
		addButton = (ImageView) getActivity().findViewById(R.id.timingtask_add);
		listView = (ListView) getActivity().findViewById(R.id.timingtasklistView);
		backButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		backButton.setVisibility(View.INVISIBLE);
		timingTaskLayout.setOnClickListener(this);
		timingTaskIcon.setOnClickListener(this);
		remoteControlLayout.setOnClickListener(this);
		remoteControlIcon.setOnClickListener(this);
		settingsLayout.setOnClickListener(this);
		settingsIcon.setOnClickListener(this);
	}

	private void loadTasks() {
		// The device comes from RemoteControlFragment; when it is null, message 4 clears the list
		// instead of querying.
		currentDevice = RemoteControlFragment.getCurrentDevice();
		if (currentDevice != null) {
			Thread taskThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Each load opens its own helper and closes the database after the query, then
					// posts the result as message 1 so the views are updated on the handler's
					// thread.
					SQLiteDatabase db = new DatabaseHelper(getActivity()).getWritableDatabase();
					List<TimingTask> tasks = TimingTaskDao.queryTimingTasksByDevice(db, currentDevice.getAddress());
					if (tasks == null) {
						tasks = new ArrayList<>();
					}
					db.close();
					Message msg = Message.obtain();
					msg.what = 1;
					msg.obj = tasks;
					mHandler.sendMessage(msg);
				}
			});
			taskThread.start();
		} else {
			mHandler.sendEmptyMessage(4);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.timingtask_back:
			getActivity().finish();
			break;
		case R.id.timingtask_add:
			Intent intent = new Intent(getActivity(), EditTimingTaskActivity.class);
			// The editor gets the current device under the key "NameManagerBean" together with
			// action "add".
			intent.putExtra("NameManagerBean", currentDevice);
			intent.putExtra("action", "add");
			startActivity(intent);
			break;
		default:
			onNavClick(v);
			break;
		}
	}

	private void onNavClick(View v) {
		switch (v.getId()) {
		// This tab is already shown, so clicks on it do nothing; the other two tabs switch to
		// fragments 1 and 2.
		case R.id.fragment_timingtask_dingshirenwu_LinearLayout:
		case R.id.fragment_timingtask_dingshirenwu_imageView:
			break;
		case R.id.fragment_timingtask_yaokongqi_LinearLayout:
		case R.id.fragment_timingtask_yaokongqi_imageView:
			((MainActivity) getActivity()).switchFragment(1);
			break;
		case R.id.fragment_timingtask_shezhi_LinearLayout:
		case R.id.fragment_timingtask_shezhi_imageView:
			((MainActivity) getActivity()).switchFragment(2);
			break;
		}
	}

	private static IntentFilter createTaskFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(AppConfig.actionTimingResponse);
		return filter;
	}

	@Override
	public void onResume() {
		// A hidden list takes no replies; onHiddenChanged(false) registers it when it is shown.
		try {
			// A hidden fragment does not register; onHiddenChanged(false) does that when it is
			// shown.
			if (!isHidden()) {
				getActivity().registerReceiver(receiver, createTaskFilter());
			}
		} catch (Exception e) {
		}
		selectedIndex = -1;
		// Reloading on every resume makes tasks added in the editor appear after returning from
		// it.
		loadTasks();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Swallowed because onHiddenChanged may already have unregistered the receiver.
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}

	/**
	 * 广播接收，接收指令的反馈
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (AppConfig.actionTimingResponse.equals(action)) {
				// A response only counts when a row was chosen through message 2 or 3. Both onHiddenChanged
				// and onResume reset selectedIndex to -1, so a response that arrives after hiding or
				// resuming is ignored.
				if (selectedIndex < 0) {
					return;
				}
				// Status "0" becomes "1" and "1" becomes "0"; any other non-empty value is saved
				// and redrawn unchanged, and an empty status skips the update.
				String status = timingTasks.get(selectedIndex).getStatus();
				if (!TextUtils.isEmpty(status)) {
					if ("0".equals(status)) {
						timingTasks.get(selectedIndex).setStatus("1");
					} else if ("1".equals(status)) {
						timingTasks.get(selectedIndex).setStatus("0");
					}
					// 本地数据库更新状态
					updateTaskInDb(timingTasks.get(selectedIndex));
					adapter.notifyDataSetChanged();
				}

			}
		}
	};

	/**
	 * 数据库更新定时任务信息
	 * 
	 * @param task
	 */
	private void updateTaskInDb(final TimingTask task) {
		// Runs on its own thread with its own helper; the task is the same object held in
		// timingTasks, so the list already shows the new status.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				SQLiteDatabase db = new DatabaseHelper(getActivity()).getWritableDatabase();
				TimingTaskDao.updateTimingTask(db, task);
				db.close();
			}
		});
		thread.start();
	}

	/**
	 * 发送定时指令：$CT + 两位编号 + 标志 + 启动时间(去掉冒号) + 七位重复位(依次为日、六、五、四、三、二、一，1为重复，0为不重复)
	 * + 任务的更新时间 + # 结束符
	 * 
	 * @param type
	 *            指令中编号之后的标志位
	 * @param task
	 */
	private void sendTimingCommand(int type, TimingTask task) {
		// The id must be numeric or parseInt throws; ids below 10 get a leading zero, so id 7
		// gives "$CT07", and ids of 100 or more use three digits.
		int id = Integer.parseInt(task.getId());
		String command = id < 10 ? "$CT0" + id : "$CT" + id;
		// 标志位
		command += type;
		// 启动时间
		command += task.getStartTime().replace(":", "");
		// 重复
		String repeatStr = task.getRepeatDay();
		// Each weekday character adds one bit, in order Sunday down to Monday. For id 7, flag 1,
		// start "08:30" and repeat days containing 一 and 三, the command is "$CT0710830" +
		// "0000101" + update time + "#".
		if (!TextUtils.isEmpty(repeatStr)) {
			command += repeatStr.indexOf("日") != -1 ? "1" : "0";
			command += repeatStr.indexOf("六") != -1 ? "1" : "0";
			command += repeatStr.indexOf("五") != -1 ? "1" : "0";
			command += repeatStr.indexOf("四") != -1 ? "1" : "0";
			command += repeatStr.indexOf("三") != -1 ? "1" : "0";
			command += repeatStr.indexOf("二") != -1 ? "1" : "0";
			command += repeatStr.indexOf("一") != -1 ? "1" : "0";
		} else {
			// A null or empty repeat value sends seven zeros, meaning no repeat.
			command += "0000000";
		}
		command += task.getUpdateTime();
		// 结束符
		command += "#";

		// The command goes out under the extra "value"; the reply arrives through the receiver on
		// actionTimingResponse.
		Intent intent = new Intent(AppConfig.actionTimingRequest);
		intent.putExtra("value", command);
		getActivity().sendBroadcast(intent);
	}
}
