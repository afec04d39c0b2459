/*
 * Runs the launch screen: it shows the welcome image, then lets the user reach MainActivity only
 * after three checks run in order. First, the user must accept the agreement and privacy
 * statement, stored as a boolean preference. Next, external storage must be mounted, and two
 * working folders named after the app are created on it. Last, the runtime permissions that are
 * still denied are collected. Each dialog along the way either finishes the activity or starts the
 * chain again through startupCheck. If nothing is missing, MainActivity opens after one second.
 * Otherwise PermissionDialog gets PermissionHandler, which requests the permissions through Acp on
 * message 1780.
 */
package com.belterix.dj.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.belterix.dj.analytics.PermissionText;
import com.belterix.dj.app.App;
import com.belterix.dj.fragment.ProtocolDialog;
import com.belterix.dj.util.ActivityCollector;
import com.belterix.dj.util.DensityUtil;
import com.belterix.dj.util.FileUtils;
import com.belterix.dj.util.PageTracker;
import com.belterix.dj.util.PermissionDialog;
import com.belterix.dj.util.PrefsHelper;
import com.belterix.treeswitch.activity.dj.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends BaseActivity {
	private ImageView welcomeImage;
	/**
	 * Fade duration passed to App.showBitmapWithFade once the welcome image has loaded.
	 */
	private int imageDuration = 500;

	/**
	 * Created with the activity itself, so handler messages can reach missingPermissions and
	 * openMainActivity while the activity is alive.
	 */
	private PermissionHandler permissionHandler = new PermissionHandler(this);
	/**
	 * Filled by requestPermissions and read by PermissionHandler to build the Acp request; it is
	 * never cleared in this class.
	 */
	private ArrayList<String> missingPermissions = new ArrayList<>();

	private void requestPermissions() {
		if (missingPermissions == null) {
			missingPermissions = new ArrayList<>();
		}
		// Runtime permission checks apply only from Android 6.0 (M). On older versions the list
		// stays empty and the timer path runs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (isPermissionDenied(PermissionText.permissionWriteExternalStorage))
				missingPermissions.add(PermissionText.permissionWriteExternalStorage);
			if (isPermissionDenied(PermissionText.permissionReadPhoneState))
				missingPermissions.add(PermissionText.permissionReadPhoneState);
			if (isPermissionDenied(PermissionText.permissionCoarseLocation))
				missingPermissions.add(PermissionText.permissionCoarseLocation);
			if (isPermissionDenied(PermissionText.permissionFineLocation))
				missingPermissions.add(PermissionText.permissionFineLocation);
		}
		// With even one denied permission, the splash stops here and does not advance on its own;
		// PermissionHandler's Acp callbacks decide what happens next.
		if (missingPermissions.size() > 0) {
			PermissionDialog.show(WelcomeActivity.this, permissionHandler);
			return;
		}
		// The 1000 ms delay keeps the splash visible when nothing is missing; the task runs on the
		// Timer's own thread, not the main thread, and ends that thread once it has run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				openMainActivity();
			}
		}, 1000);
	}

	/**
	 * Calling finish() after starting MainActivity takes the splash off the back stack, so
	 * pressing back from MainActivity does not return here.
	 */
	private void openMainActivity() {
		startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
		finish();
	}

	/**
	 * 启动之前的检测,准备本地的各种环境目录
	 */
	private void startupCheck() {
		// checkPrivacyPolicy returns false while its dialog is open. The dialog's buttons call
		// back into startupCheck, so storage and permissions are handled only after the user
		// accepts.
		if (checkPrivacyPolicy()) {
			prepareStorage();
		}
	}

	/**
	 * If no storage is mounted, the user can only leave: the alert cannot be cancelled and its one
	 * button finishes the activity.
	 */
	private void prepareStorage() {
		boolean sd = FileUtils.isExternalStorageMounted();
		if (!sd) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("温馨提示:");
			alert.setMessage("你的手机没有安装SD卡,不能继续使用,请去安装");
			alert.setCancelable(false);
			alert.setPositiveButton("好的", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alert.create().show();
			return;
		}
		File binFolder = new File(Environment.getExternalStorageDirectory(),
			getResources().getString(R.string.app_name) + "/_Bin_File_Name");
		// Both folders are created only when absent, so running the chain again after the privacy
		// dialog does no harm. The result of mkdirs is not checked.
		if (!binFolder.exists())
			binFolder.mkdirs();

		File logFolder = new File(Environment.getExternalStorageDirectory(),
			getResources().getString(R.string.app_name) + "/LOG");
		if (!logFolder.exists())
			logFolder.mkdirs();
		// Permissions are requested only after the folders exist, so the chain reaches this call
		// only when storage is mounted.
		requestPermissions();
	}

	/**
	 * 判断用户是否同意隐私政策
	 */
	private boolean checkPrivacyPolicy() {
		// The key is read here and written as true only by the accept button below, so the dialog
		// appears on every launch until the user accepts.
		boolean privacyAccepted = PrefsHelper.getBoolean(WelcomeActivity.this, "showPrivacyPolic", false);
		if (!privacyAccepted) {
			try {
				final Dialog dialog = new Dialog(WelcomeActivity.this);
				View view = LayoutInflater.from(WelcomeActivity.this).inflate(R.layout.showprivacypilicdialog, null);
				TextView title = (TextView) view.findViewById(R.id.showprivacypilicdialog_title);
				TextView leftTextView = (TextView) view.findViewById(R.id.showprivacypilicdialog_leftTextView);
				TextView rightTextView = (TextView) view.findViewById(R.id.showprivacypilicdialog_rightTextView);
				TextView webview = (TextView) view.findViewById(R.id.showprivacypilicdialog_webview);
				title.setText("用户协议与隐私保护声明");
				// The body text is built from six pieces in display order: intro, first link,
				// clauses, closing sentence, second link, full stop.
				SpannableString text1 = new SpannableString("我们非常重视您的个人信息和隐私保护。为了有效保障您的个人权益，在使用“晴川助手”服务前，请您务必审慎阅读");
				SpannableString ss1 = new SpannableString("《晴川助手用户协议》");// 显示的内容，前后可以设置字体样式大小等
				SpannableString ss2 = new SpannableString("《远帆助手用户协议》");
				// Both link spans open the same ProtocolDialog. The isVisible check skips show()
				// while the returned dialog is already on screen.
				ss1.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View view) {
						ProtocolDialog protocolDialog = ProtocolDialog.getInstance(WelcomeActivity.this);
						if (!protocolDialog.isVisible()) {
							protocolDialog.show(getFragmentManager(), "protocolDialog");
						}
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setColor(Color.parseColor("#32afff")); // 设置文本颜色
						ds.setUnderlineText(false); // 去掉下划线
					}
				}, 0, ss1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				ss2.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View view) {
						ProtocolDialog protocolDialog = ProtocolDialog.getInstance(WelcomeActivity.this);
						if (!protocolDialog.isVisible()) {
							protocolDialog.show(getFragmentManager(), "protocolDialog");
						}
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setColor(Color.parseColor("#32afff")); // 设置文本颜色
						ds.setUnderlineText(false); // 去掉下划线
					}
				}, 0, ss2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				SpannableString text2 = new SpannableString("内的所有条款，尤其是：\n" +
					"1.我们对您的个人信息收集/保存/使用/对外提供/保护等规则条款，以及您的用户权利等条款；\n" +
					"2.约定我们的限制责任、免责条款；\n" +
					"3.其他以及颜色或者加粗进行标识的重要条款。\n\n");
				SpannableString text3 = new SpannableString("如果同意上述协议及声明的内容，请点击“同意并确认”开始使用产品和服务。以后再次使用远帆助手即表示您已同意");
				SpannableString text4 = new SpannableString("。");
				webview.append(text1);
				webview.append(ss1);
				webview.append(text2);
				webview.append(text3);
				webview.append(ss2);
				webview.append(text4);
				// Without LinkMovementMethod the TextView would ignore taps on the ClickableSpans,
				// and the links would do nothing.
				webview.setMovementMethod(LinkMovementMethod.getInstance());

				// Rejecting does not save the flag; it opens a second confirmation dialog instead.
				leftTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						showPrivacyRejectDialog();
					}
				});
				rightTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						// The flag is saved before calling startupCheck, so checkPrivacyPolicy
						// returns true on that call and the chain moves on to prepareStorage.
						PrefsHelper.putBoolean(WelcomeActivity.this, "showPrivacyPolic", true);
						startupCheck();
					}
				});
				dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());    // 设置窗口背景保持透明
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);    // 隐藏对话框标题
				// setContentView comes after requestWindowFeature because Android requires window
				// features to be requested before content is added.
				dialog.setContentView(view);
				Window window = dialog.getWindow();
				WindowManager.LayoutParams layoutParams = window.getAttributes();
				window.setGravity(Gravity.CENTER);
				// Size comes from DensityUtil.dp2px with 288 and 300; the reject dialog below sets
				// only its width.
				layoutParams.width = DensityUtil.dp2px(this, 288.0F);
				layoutParams.height = DensityUtil.dp2px(this, 300.0F);
				window.setAttributes(layoutParams);
				// The dialog cannot be cancelled, so back or an outside tap cannot skip the
				// choice; the two text buttons are the only way out.
				dialog.setCancelable(false);
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returns false right after showing the dialog. The user's choice comes later through
			// the button listeners, not through this return value.
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 用户不同意隐私政策提示框
	 */
	private void showPrivacyRejectDialog() {
		try {
			final Dialog dialog = new Dialog(WelcomeActivity.this);
			View view = LayoutInflater.from(WelcomeActivity.this).inflate(R.layout.showprivacypilicnextdialog, null);
			TextView leftTextView = (TextView) view.findViewById(R.id.showprivacypilicdialognext_leftTextView);
			TextView rightTextView = (TextView) view.findViewById(R.id.showprivacypilicdialognext_rightTextView);

			leftTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					// Confirming the rejection closes the whole screen, ending the launch.
					finish();
				}
			});
			rightTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					// Going back runs startupCheck again; because the flag is still false, the
					// privacy dialog shows once more.
					startupCheck();
				}
			});

			dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());    // 设置窗口背景保持透明
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);    // 隐藏对话框标题
			dialog.setContentView(view);
			Window window = dialog.getWindow();
			WindowManager.LayoutParams layoutParams = window.getAttributes();
			window.setGravity(Gravity.CENTER);
			layoutParams.width = DensityUtil.dp2px(this, 288.0F);
			window.setAttributes(layoutParams);
			dialog.setCancelable(false);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcomeactivity);
		ActivityCollector.getInstance().addActivity(this);

		welcomeImage = (ImageView) findViewById(R.id.imageview);
		// The image is loaded from a drawable URI. Both the success and failure paths fall back to
		// setting R.drawable.welcome directly, so the splash is never left blank.
		App.getImageLoader().displayImage("drawable://" + R.drawable.welcome, welcomeImage, new SimpleImageLoadingListener() {

			@Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			super.onLoadingComplete(imageUri, view, loadedImage);
			// A null bitmap on completion is handled like a failure: the resource is set without
			// the fade.
			if (loadedImage != null) {
				App.showBitmapWithFade(WelcomeActivity.this, welcomeImage, loadedImage, imageDuration);
			} else {
				welcomeImage.setImageResource(R.drawable.welcome);
			}
			}

			@Override public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason reason) {
			super.onLoadingFailed(imageUri, view, reason);
			welcomeImage.setImageResource(R.drawable.welcome);
			}
		});

		// The checks start at the same time as the image load and do not wait for it.
		startupCheck();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pause and resume calls come in pairs, so PageTracker brackets each visible period of the
		// screen.
		PageTracker.pauseTracking(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PageTracker.resumeTracking(this);
	}

	/**
	 * Static and holding only a weak reference, so messages still in the queue do not keep a
	 * finished activity in memory.
	 */
	static class PermissionHandler extends Handler {
		WeakReference<WelcomeActivity> activityRef;

		PermissionHandler(WelcomeActivity activity) {
			activityRef = new WeakReference<WelcomeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final WelcomeActivity activity = activityRef.get();
			switch (msg.what) {
			case 1780: // request the missing permissions
				if (activity.missingPermissions != null && activity.missingPermissions.size() > 0) {
					// Only the permissions collected in missingPermissions are requested, passed
					// to AcpOptions as an array of the same size.
					Acp.getInstance(activity).request(
						new AcpOptions.Builder().setPermissions(activity.missingPermissions.toArray(new String[activity.missingPermissions.size()])).build(),
						new AcpListener() {
							@Override
							public void onGranted() {
					// If every requested permission is granted, the app moves on at once, with no
					// timer delay.
					activity.openMainActivity();
				}

							@Override
							public void onDenied(List<String> deniedPermissions) {
					// An empty or null denied list returns early, leaving the activity open with
					// no toast.
					if (deniedPermissions == null || deniedPermissions.size() <= 0)
						return;
					// The denied permissions are joined with semicolons. For example, two denials
					// give "A;B;", and the trailing ';' is then cut to "A;B".
					String permissions = "";
					for (String permission : deniedPermissions) {
						permissions += PermissionText.getDescription(permission) + ";";
					}

					if (!TextUtils.isEmpty(permissions) && permissions.endsWith(";"))
						permissions = permissions.substring(0, permissions.length() - 1);

					// The toast appends the "permission denied" suffix to the joined descriptions;
					// it is skipped if the joined text is empty.
					if (!TextUtils.isEmpty(permissions)) {
						Toast.makeText(activity, permissions + "权限被拒绝", Toast.LENGTH_LONG).show();
					}

					// Any denial closes the splash screen, so the app cannot go on without all
					// requested permissions.
					activity.finish();
				}
			});
				}
				break;
			default:
				break;
			}
		}
	}

}
