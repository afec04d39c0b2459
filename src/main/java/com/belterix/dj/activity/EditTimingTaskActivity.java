/*
 * Lets the user create or edit one timing task for a device: a start time, a set of repeat days
 * and a target action. initData fills the screen from the intent extras, and clicks toggle per-day
 * flags or open a 24-hour time picker. Save and delete do their database work on a background
 * thread, which posts a result to resultHandler on the UI thread. Only a positive result makes
 * sendTimingCommand broadcast a "$CT...#" command string. A later timing-response broadcast shows
 * a toast and closes the screen.
 */
package com.belterix.dj.activity;

import android.app.TimePickerDialog;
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
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belterix.dj.app.App;
import com.belterix.dj.db.DatabaseHelper;
import com.belterix.dj.db.TimingTaskDao;
import com.belterix.dj.fragment.RemoteControlFragment;
import com.belterix.dj.model.Device;
import com.belterix.dj.model.TimingTask;
import com.belterix.dj.util.ActivityCollector;
import com.belterix.dj.util.AppConfig;
import com.belterix.dj.util.BitmapUtil;
import com.belterix.dj.util.ImageLoadingAdapter;
import com.belterix.dj.util.PageTracker;
import com.belterix.dj.util.TimeUtils;
import com.belterix.treeswitch.activity.dj.R;

import java.util.Calendar;

public class EditTimingTaskActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {
	private ImageView backImage, backgroundImage;
	private TextView startTimeText, dayOneText, dayTwoText, dayThreeText,
			dayFourText, dayFiveText, daySixText, daySevenText;
	private Spinner actionSpinner;
	private Button saveButton, deleteButton;

	/**
	 * Stays null in add mode until Save builds a new task. resultHandler and sendTimingCommand
	 * read it after the database thread reports back, so it must not be replaced while a save or
	 * delete is in flight.
	 */
	private TimingTask timeTaskBean;
	private Device nameManagerBean;

	/**
	 * Each flag is 0 or 1. The flags are seeded from the task's repeat days and flipped by clicks,
	 * and getSelectedDays turns them into a string. dayOne to daySix map to the characters 一 to 六,
	 * and daySeven maps to 日.
	 */
	private int dayOneSelected = 0;
	private int dayTwoSelected = 0;
	private int dayThreeSelected = 0;
	private int dayFourSelected = 0;
	private int dayFiveSelected = 0;
	private int daySixSelected = 0;
	private int daySevenSelected = 0;
	/**
	 * Only the exact value "add" creates a new task. Any other value, including a missing extra
	 * that yields null, edits the task passed in the intent.
	 */
	private String actionType = "";
	private String operation = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edittimingtaskactivity);

		ActivityCollector.getInstance().addActivity(this);

		initViews();
		initData();
		// A failed registration is swallowed, and onDestroy likewise ignores a failed unregister,
		// so the pair cannot crash the screen.
		try {
			registerReceiver(screenReceiver, buildScreenFilter());
		} catch (Exception e) {
		}
	}

	private void initViews() {
		backgroundImage = (ImageView) findViewById(R.id.edittimingtaskactivity_bg_ImageView);
		backImage = (ImageView) findViewById(R.id.edittimingtaskactivity_back);
		startTimeText = (TextView) findViewById(R.id.edittimingtaskactivity_starttime);
		actionSpinner = (Spinner) findViewById(R.id.edittimingtaskactivity_chooseTimeAction);
		dayOneText = (TextView) findViewById(R.id.edittimingtaskactivity_yi);
		dayTwoText = (TextView) findViewById(R.id.edittimingtaskactivity_er);
		dayThreeText = (TextView) findViewById(R.id.edittimingtaskactivity_san);
		dayFourText = (TextView) findViewById(R.id.edittimingtaskactivity_si);
		dayFiveText = (TextView) findViewById(R.id.edittimingtaskactivity_wu);
		daySixText = (TextView) findViewById(R.id.edittimingtaskactivity_liu);
		daySevenText = (TextView) findViewById(R.id.edittimingtaskactivity_qi);
		saveButton = (Button) findViewById(R.id.edittimingtaskactivity_save);
		deleteButton = (Button) findViewById(R.id.edittimingtaskactivity_delete);

		backImage.setOnClickListener(this);
		startTimeText.setOnClickListener(this);
		actionSpinner.setOnItemSelectedListener(this);
		dayOneText.setOnClickListener(this);
		dayTwoText.setOnClickListener(this);
		dayThreeText.setOnClickListener(this);
		dayFourText.setOnClickListener(this);
		dayFiveText.setOnClickListener(this);
		daySixText.setOnClickListener(this);
		daySevenText.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
	}

	private void initData() {
		// All three extras are read by fixed keys. In edit mode timeTaskBean must arrive non-null;
		// in add mode the Device must be present, because Save reads its address.
		actionType = getIntent().getStringExtra("action");
		nameManagerBean = (Device) getIntent().getSerializableExtra(
				"NameManagerBean");
		timeTaskBean = (TimingTask) getIntent().getSerializableExtra(
				"TimeTaskBean");
		if (null != timeTaskBean) {
			startTimeText.setText(timeTaskBean.getStartTime());
			String targetAction = timeTaskBean.getTargetAction();
			// The spinner position mirrors the stored value: "1" selects entry 0, and anything
			// else, including empty or null, selects entry 1. Save applies the same mapping in
			// reverse.
			if (!TextUtils.isEmpty(targetAction) && "1".equals(targetAction)) {
				actionSpinner.setSelection(0, true);
			} else {
				actionSpinner.setSelection(1, true);
			}

			String days = timeTaskBean.getRepeatDay();
			if (!TextUtils.isEmpty(days)) {
				// Tokens are matched exactly against the day characters. Unknown tokens are
				// skipped, and a repeated token just sets the same flag again.
				String[] dayArray = days.split(",");
				for (int i = 0; i < dayArray.length; i++) {
					if ("一".equals(dayArray[i])) {
						dayOneSelected = 1;
						dayOneText.setTextColor(getResources().getColor(
								R.color.lvse));
					} else if ("二".equals(dayArray[i])) {
						dayTwoSelected = 1;
						dayTwoText.setTextColor(getResources().getColor(
								R.color.lvse));
					} else if ("三".equals(dayArray[i])) {
						dayThreeSelected = 1;
						dayThreeText.setTextColor(getResources().getColor(
								R.color.lvse));
					} else if ("四".equals(dayArray[i])) {
						dayFourSelected = 1;
						dayFourText.setTextColor(getResources().getColor(
								R.color.lvse));
					} else if ("五".equals(dayArray[i])) {
						dayFiveSelected = 1;
						dayFiveText.setTextColor(getResources().getColor(
								R.color.lvse));
					} else if ("六".equals(dayArray[i])) {
						daySixSelected = 1;
						daySixText.setTextColor(getResources().getColor(
								R.color.lvse));
					} else if ("日".equals(dayArray[i])) {
						daySevenSelected = 1;
						daySevenText.setTextColor(getResources().getColor(
								R.color.lvse));
					}
				}
			}
		} else {
			Calendar calendar = Calendar.getInstance();
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			// New tasks start at the current time, zero-padded so showTimePicker can split it
			// later; 9:05 becomes "09:05".
			String hourString = hour < 10 ? ("0" + hour) : ("" + hour);
			String minuteString = minute < 10 ? ("0" + minute) : ("" + minute);
			startTimeText.setText(hourString + ":" + minuteString);
		}
		// Loads the background drawable through the image loader and fades it in. If the loader
		// yields no view or no bitmap, or fails, the drawable is decoded directly at
		// AppConfig.decodeSize. If that also returns null, the root view gets a plain background
		// colour instead.
		App.getImageLoader().displayImage("drawable://" + R.drawable.image_20,
				backgroundImage, App.displayOptions,
				new ImageLoadingAdapter() {

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						if (null == view || null == loadedImage) {
							Bitmap bitmap = BitmapUtil.decodeBitmap(getResources(),
									R.drawable.image_20,
									AppConfig.decodeSize);
							if (null == bitmap) {
								findViewById(R.id.edittimingtaskactivity_mainid)
										.setBackgroundColor(
												getResources()
														.getColor(
																R.color.bgcolor));
							} else {
								backgroundImage.setImageBitmap(bitmap);
							}
						} else {
							App.showBitmapWithFade(EditTimingTaskActivity.this,
									backgroundImage, loadedImage,
									AppConfig.fadeDuration);
						}

					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							com.nostra13.universalimageloader.core.assist.FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);

						Bitmap bitmap = BitmapUtil.decodeBitmap(getResources(),
								R.drawable.image_20, AppConfig.decodeSize);
						if (null == bitmap) {
							findViewById(R.id.edittimingtaskactivity_mainid)
									.setBackgroundColor(
											getResources().getColor(
													R.color.bgcolor));
						} else {
							backgroundImage.setImageBitmap(bitmap);
						}
					}
				});
	}

	/**
	 * Database access runs off the UI thread. The outcome reaches the screen only through
	 * resultHandler, with message code 2.
	 */
	private void saveTimeTask(TimingTask bean, boolean add) {
		Thread thread = new SaveTimeTaskThread(bean, add);
		thread.start();
	}

	private class SaveTimeTaskThread extends Thread {
		private TimingTask bean;
		private boolean add;

		public SaveTimeTaskThread(TimingTask bean, boolean add) {
			this.bean = bean;
			this.add = add;
		}

		@Override
		public void run() {
			DatabaseHelper helper = new DatabaseHelper(
					EditTimingTaskActivity.this);
			SQLiteDatabase database = helper.getWritableDatabase();
			// Insert and update both return an int that resultHandler treats as success only when
			// positive. For an insert, that value also becomes the task id if the task has none
			// yet.
			int result = add ? TimingTaskDao.insertTimingTask(database, bean)
					: TimingTaskDao.updateTimingTask(database, bean);
			// The database is closed before posting, so the handler never touches this connection.
			database.close();

			Message message = new Message();
			message.obj = result;
			message.what = 2;
			resultHandler.sendMessage(message);
		}

	}

	/**
	 * The id must parse as an integer, which holds for tasks loaded from storage. The row count
	 * comes back through resultHandler with code 1.
	 */
	private void deleteLocalTask(int id) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				DatabaseHelper helper = new DatabaseHelper(
						EditTimingTaskActivity.this);
				SQLiteDatabase db = helper.getWritableDatabase();
				int result = TimingTaskDao.deleteTimingTask(db, id);
				db.close();
				Message message = new Message();
				message.obj = result;
				message.what = 1;
				resultHandler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * Created with the no-argument Handler constructor while the activity is being built, so
	 * messages run on the UI thread and may touch views and timeTaskBean. Code 1 is a delete and
	 * code 2 is a save, and each carries an Integer result.
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				int result = (Integer) msg.obj;
				if (result > 0) {
					// A successful local delete is followed by a device command with action digit
					// 0.
					sendTimingCommand(0, timeTaskBean);
				} else {
					showToast("本地数据删除失败");
				}
			}
				break;
			case 2: {
				int result = (Integer) msg.obj;
				if (result > 0) {
					// A freshly inserted task has no id yet, so the positive insert result is
					// stored as its id before the command is built. sendTimingCommand needs a
					// numeric id.
					if (TextUtils.isEmpty(timeTaskBean.getId())) {
						timeTaskBean.setId("" + result);
					}
					sendTimingCommand(1, timeTaskBean);
				} else {
					showToast("本地数据保存失败");
				}
			}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Builds "$CT" + two-digit id + action digit + HHmm + seven day bits + target action + "#".
	 * For example, id 5, action 1, "07:30", days "一,三,日" and target "1" give
	 * "$CT051073010001011#". The string is then broadcast for another component to send.
	 */
	private void sendTimingCommand(int action, TimingTask timeTaskBean) {
		String command = "";
		int id = Integer.valueOf(timeTaskBean.getId());
		// Ids below 10 get a leading zero, so 7 becomes "07"; ids of 10 or more are written as is.
		if (id < 10) {
			command = "$CT" + "0" + id + action;
		} else {
			command = "$CT" + id + action;
		}
		// The colon is dropped from the "HH:mm" text, so "07:30" becomes "0730".
		command += timeTaskBean.getStartTime().replace(":", "");

		String days = timeTaskBean.getRepeatDay();
		if (TextUtils.isEmpty(days)) {
			// No repeat days encode as seven zeros.
			command += "0000000";
		} else {
			// Bit order runs from 日 first, then 六 down to 一. This is the reverse of the order
			// getSelectedDays writes, so each character is found with indexOf rather than by
			// position.
			if (days.indexOf("日") != -1) {
				command += "1";
			} else {
				command += "0";
			}
			if (days.indexOf("六") != -1) {
				command += 1;
			} else {
				command += 0;
			}
			if (days.indexOf("五") != -1) {
				command += 1;
			} else {
				command += 0;
			}
			if (days.indexOf("四") != -1) {
				command += 1;
			} else {
				command += 0;
			}
			if (days.indexOf("三") != -1) {
				command += 1;
			} else {
				command += 0;
			}
			if (days.indexOf("二") != -1) {
				command += 1;
			} else {
				command += 0;
			}
			if (days.indexOf("一") != -1) {
				command += 1;
			} else {
				command += 0;
			}
		}
		command += timeTaskBean.getTargetAction();
		command += "#";

		// Sent as a broadcast with the command under the "value" extra. The reply arrives as
		// AppConfig.actionTimingResponse and is handled by screenReceiver.
		Intent intent = new Intent(AppConfig.actionTimingRequest);
		intent.putExtra("value", command);
		sendBroadcast(intent);
	}

	/**
	 * Expects the text to hold "HH:mm", which initData and this picker's own callback always
	 * write. The dialog opens at that time in 24-hour mode and writes the picked time back
	 * zero-padded.
	 */
	private void showTimePicker(final TextView timeText) {
		final String time = timeText.getText().toString();
		int hour = Integer.parseInt(time.split(":")[0]);
		int minute = Integer.parseInt(time.split(":")[1]);

		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				String hourString = ("" + hourOfDay);
				if (hourOfDay < 10) {
					hourString = "0" + hourOfDay;
				}

				String minuteString = ("" + minute);
				if (minute < 10) {
					minuteString = "0" + minute;
				}
				timeText.setText(hourString + ":" + minuteString);
			}
		}, hour, minute, true).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edittimingtaskactivity_back:
			finish();
			break;
		case R.id.edittimingtaskactivity_delete:
			// Both Save and Delete refuse to work without a current device, and close the screen
			// after the toast.
			if (null == RemoteControlFragment.getCurrentDevice()) {
				showToast("设备已经断开连接,请连接后再试!");
				finish();
				return;
			}
			// Deleting is only possible for an existing task. In add mode nothing is stored yet,
			// so Delete just closes the screen.
			if (!"add".equals(actionType)) {
				operation = "删除";
				deleteLocalTask(Integer.valueOf(timeTaskBean.getId()));
				return;
			}
			finish();
			break;
		case R.id.edittimingtaskactivity_yi:
			// The day toggles share one pattern: flip the flag between 0 and 1 and recolour the
			// clicked label to match.
			if (dayOneSelected == 0) {
				dayOneSelected = 1;
				((TextView) v).setTextColor(getResources().getColor(
						R.color.lvse));
			} else {
				dayOneSelected = 0;
				((TextView) v).setTextColor(getResources().getColor(
						R.color.darkgray));
			}
			break;
		case R.id.edittimingtaskactivity_er:
			if (dayTwoSelected == 0) {
				dayTwoSelected = 1;
				((TextView) v).setTextColor(getResources().getColor(
						R.color.lvse));
			} else {
				dayTwoSelected = 0;
				((TextView) v).setTextColor(getResources().getColor(
						R.color.darkgray));
			}
			break;
		case R.id.edittimingtaskactivity_san:
			if (dayThreeSelected == 0) {
				dayThreeSelected = 1;
				((TextView) v).setTextColor(getResources().getColor(
						R.color.lvse));
			} else {
				dayThreeSelected = 0;
				((TextView) v).setTextColor(getResources().getColor(
						R.color.darkgray));
			}
			break;
		case R.id.edittimingtaskactivity_si:
			if (dayFourSelected == 0) {
				dayFourSelected = 1;
				((TextView) v).setTextColor(getResources().getColor(
						R.color.lvse));
			} else {
				dayFourSelected = 0;
				((TextView) v).setTextColor(getResources().getColor(
						R.color.darkgray));
			}
			break;
		case R.id.edittimingtaskactivity_wu:
			if (dayFiveSelected == 0) {
				dayFiveSelected = 1;
				((TextView) v).setTextColor(getResources().getColor(
						R.color.lvse));
			} else {
				dayFiveSelected = 0;
				((TextView) v).setTextColor(getResources().getColor(
						R.color.darkgray));
			}
			break;
		case R.id.edittimingtaskactivity_liu:
			if (daySixSelected == 0) {
				daySixSelected = 1;
				((TextView) v).setTextColor(getResources().getColor(
						R.color.lvse));
			} else {
				daySixSelected = 0;
				((TextView) v).setTextColor(getResources().getColor(
						R.color.darkgray));
			}
			break;
		case R.id.edittimingtaskactivity_qi:
			if (daySevenSelected == 0) {
				daySevenSelected = 1;
				((TextView) v).setTextColor(getResources().getColor(
						R.color.lvse));
			} else {
				daySevenSelected = 0;
				((TextView) v).setTextColor(getResources().getColor(
						R.color.darkgray));
			}
			break;
		case R.id.edittimingtaskactivity_starttime:
			showTimePicker(startTimeText);
			break;
		case R.id.edittimingtaskactivity_save:
			if (null == RemoteControlFragment.getCurrentDevice()) {
				showToast("设备已经断开连接,请连接后再试!");
				finish();
				return;
			}
			// Add mode builds a new task from the screen's current state. Its id stays empty until
			// the insert result fills it in resultHandler.
			if ("add".equals(actionType)) {
				// 新建定时任务
				timeTaskBean = new TimingTask();
				timeTaskBean.setAddTime(TimeUtils.getCurrentTimestamp());
				timeTaskBean.setDeviceAddress(nameManagerBean.getAddress());
				timeTaskBean.setRepeatDay(getSelectedDays());
				timeTaskBean.setStartTime(startTimeText.getText().toString());
				timeTaskBean.setStatus("1");
				timeTaskBean.setUpdateTime(TimeUtils.getCurrentTimestamp());
				if (actionSpinner.getSelectedItemPosition() == 0) {
					timeTaskBean.setTargetAction("1");
				} else {
					timeTaskBean.setTargetAction("0");
				}
				operation = "保存";
				saveTimeTask(timeTaskBean, true);
			} else {
				// 更新定时任务
				timeTaskBean.setRepeatDay(getSelectedDays());
				// Edit mode keeps the passed-in task and its id, so the update and the later
				// command target the same record.
				timeTaskBean.setStartTime(startTimeText.getText().toString());
				timeTaskBean.setStatus("1");
				timeTaskBean.setUpdateTime(TimeUtils.getCurrentTimestamp());
				if (actionSpinner.getSelectedItemPosition() == 0) {
					timeTaskBean.setTargetAction("1");
				} else {
					timeTaskBean.setTargetAction("0");
				}
				operation = "保存";
				saveTimeTask(timeTaskBean, false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Joins the selected day characters with commas in the order 一 to 六, then 日. For example,
	 * flags one, three and seven give ",一,三,日", and the strip below turns it into "一,三,日".
	 */
	private String getSelectedDays() {
		String days = "";
		if (dayOneSelected == 0 && dayTwoSelected == 0
				&& dayThreeSelected == 0 && dayFourSelected == 0
				&& dayFiveSelected == 0 && daySixSelected == 0
				&& daySevenSelected == 0) {
			// No day selected yields an empty string, which sendTimingCommand encodes as
			// "0000000".
			return "";
		}
		if (dayOneSelected == 1) {
			days += "," + "一";
		}
		if (dayTwoSelected == 1) {
			days += "," + "二";
		}
		if (dayThreeSelected == 1) {
			days += "," + "三";
		}
		if (dayFourSelected == 1) {
			days += "," + "四";
		}
		if (dayFiveSelected == 1) {
			days += "," + "五";
		}
		if (daySixSelected == 1) {
			days += "," + "六";
		}
		if (daySevenSelected == 1) {
			days += "," + "日";
		}
		if (!TextUtils.isEmpty(days)) {
			if (days.startsWith(",")) {
				days = days.substring(1, days.length());
			}
			if (days.endsWith(",")) {
				days = days.substring(0, days.length() - 1);
			}
		}
		return days;
	}

	// Closes the page after a timing response, a system dialog close or screen off
	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Screen-on and any other action return here without closing the screen.
			String action = intent.getAction();
			if (AppConfig.actionTimingResponse.equals(action)) {
				showToast("发送指令成功");
			} else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
				// The home and recent-apps keys close the page too.
			} else if (!Intent.ACTION_SCREEN_OFF.equals(action)) {
				return;
			}
			finish();
		}
	};

	/**
	 * Lists the four actions screenReceiver reacts to; it is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private static IntentFilter buildScreenFilter() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(AppConfig.actionTimingResponse);
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		return filter;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// A failed unregister is ignored, matching the swallowed registration in onCreate.
			unregisterReceiver(screenReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * Centres and enlarges the selected spinner label each time a selection is made, including the
	 * one set programmatically in initData.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		((TextView) view).setGravity(Gravity.CENTER);
		((TextView) view).setTextSize(25f);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with resumeTracking in onResume, so time on this screen is counted only while it
		// is in the foreground.
		PageTracker.pauseTracking(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PageTracker.resumeTracking(this);
	}
}
