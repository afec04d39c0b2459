/*
 * Shows the app version and underlined support phone and mail texts, and loads a background image
 * with two fallbacks: decoding the drawable directly, then a plain background color. Tapping the
 * phone text opens a confirm dialog, and only its positive button places the call. A broadcast
 * receiver is registered in onCreate and unregistered in onDestroy, so the two must stay paired;
 * its only visible effect is a toast when the home key closes system dialogs. onPause and onResume
 * report to PageTracker on top of the analytics session calls that BaseActivity already makes
 * through super.
 */
package com.belterix.dj.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belterix.dj.app.App;
import com.belterix.dj.util.ActivityCollector;
import com.belterix.dj.util.BitmapUtil;
import com.belterix.dj.util.AppConfig;
import com.belterix.dj.util.ImageLoadingAdapter;
import com.belterix.dj.util.TimeUtils;
import com.belterix.dj.util.PageTracker;
import com.belterix.treeswitch.activity.dj.R;

/**
 * 关于页面
 */
public class AboutMeActivity extends BaseActivity
{

	private ImageView backgroundView;
	private TextView phoneView;
	private TextView versionView;
	private TextView mailView;

	/**
	 * The same value is shown underlined in phoneView and used to build the tel: URI in
	 * showCallDialog, so changing it changes both.
	 */
	private String phoneNumber = "12345678900";

	private Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{

				default:
					break;
			}

		}
	};

	/**
	 * ACTION_CALL starts the call directly instead of opening the dialer, so this dialog is the
	 * only confirm step; the negative button has a null listener and just closes the dialog.
	 */
	private void showCallDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示:");
		builder.setMessage("确定拨打电话(" + phoneNumber + ")?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{

				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
				startActivity(intent);
			}
		});
		builder.setNegativeButton("取消", null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutme);
		ActivityCollector.getInstance().addActivity(this);
		backgroundView = (ImageView) findViewById(R.id.activity_aboutme_bg_ImageView);
		phoneView = (TextView) findViewById(R.id.about_phone);
		versionView = (TextView) findViewById(R.id.about_version);
		mailView = (TextView) findViewById(R.id.about_mail);

		// The first element of the returned array is shown after a "v" prefix, so "1.2" would
		// display as "v1.2".
		String version = TimeUtils.getAppVersion(this)[0];
		versionView.setText("v" + version);
		// Html.fromHtml with a u tag renders the number underlined, so it reads as a tappable
		// link.
		phoneView.setText(Html.fromHtml("<u>" + phoneNumber + "</u>"));
		mailView.setText(Html.fromHtml("<u>" + "support@mail.example" + "</u>"));
		App.getImageLoader().displayImage("drawable://" + R.drawable.image_19, backgroundView, App.displayOptions,
				new ImageLoadingAdapter() {

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
					{
						// A fade is only possible when both the view and the bitmap exist;
						// otherwise the drawable is decoded at AppConfig.decodeSize, and if that
						// also returns null the root view gets the plain bgcolor instead.
						if (view != null && loadedImage != null)
						{
							App.showBitmapWithFade(AboutMeActivity.this, backgroundView, loadedImage, AppConfig.fadeDuration);
						}
						else
						{
							Bitmap bitmap = BitmapUtil.decodeBitmap(getResources(), R.drawable.image_19, AppConfig.decodeSize);
							if (bitmap == null)
							{
								findViewById(R.id.activity_aboutme_mainid).setBackgroundColor(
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
						// Failure takes the same two-step fallback as an empty result: decode the
						// drawable directly, else fill the root with bgcolor.
						super.onLoadingFailed(imageUri, view, failReason);
						Bitmap bitmap = BitmapUtil.decodeBitmap(getResources(), R.drawable.image_19, AppConfig.decodeSize);
						if (bitmap == null)
						{
							findViewById(R.id.activity_aboutme_mainid).setBackgroundColor(
									getResources().getColor(R.color.bgcolor));
						}
						else
						{
							backgroundView.setImageBitmap(bitmap);
						}

					}
				});
		// Registered here and unregistered in onDestroy; moving either call to another lifecycle
		// method breaks the pairing.
		registerReceiver(homeKeyReceiver, createReceiverFilter());
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(homeKeyReceiver);
	}

	/**
	 * For ACTION_CLOSE_SYSTEM_DIALOGS the cause is read from the "reason" extra; only "homekey"
	 * leads to any action, a long toast.
	 */
	private final BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent)
		{
			String action = intent.getAction();
			if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action))
			{
				String reason = intent.getStringExtra("reason");
				if (TextUtils.equals(reason, "homekey"))
				{
					Toast.makeText(AboutMeActivity.this, "智能遥控切换至后台", Toast.LENGTH_LONG).show();
				}
				else if (TextUtils.equals(reason, "recentapps"))
				{

				}
			}
			else if (Intent.ACTION_SCREEN_OFF.equals(action))
			{

			}
		}
	};

	/**
	 * Three actions are listed, but only ACTION_CLOSE_SYSTEM_DIALOGS reaches a branch in
	 * homeKeyReceiver that does anything.
	 */
	private IntentFilter createReceiverFilter()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		return filter;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Page tracking runs in addition to the AnalyticsHelper session that super.onPause already
		// pauses.
		PageTracker.pauseTracking(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		PageTracker.resumeTracking(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Opens the confirm dialog rather than dialing, so a tap alone never places a call.
	 */
	public void phone(View view)
	{
		showCallDialog();
	}
}
