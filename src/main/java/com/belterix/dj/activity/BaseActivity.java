/*
 * Base screen class that builds a progress dialog in onCreate, so subclasses must call
 * super.onCreate before they show or dismiss it. It also keeps one reused toast, offers a
 * permission check and a back(View) handler that finishes the screen, and pauses and resumes an
 * AnalyticsHelper session with the activity.
 */
package com.belterix.dj.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.belterix.dj.analytics.AnalyticsHelper;

/**
 * BaseActivity
 */
public class BaseActivity extends Activity
{

	/**
	 * Each activity's own dialog, built in its onCreate.
	 */
	public ProgressDialog progressDialog;

	/**
	 * Created on first use and then reused, so rapid showToast calls replace the visible text
	 * instead of queueing a new toast each time.
	 */
	private Toast toast = null;

	/**
	 * Back key down closes the dialog; returning false leaves the event unconsumed, so the
	 * dialog's own back handling still runs.
	 */
	private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
			{
				dismissProgressDialog();
				return false;
			}
			return false;
		}
	};

	/**
	 * 取消进度条对话框
	 */
	public void dismissProgressDialog()
	{
		// If the dialog was never built or its window is gone, the exception is printed instead of
		// crashing the screen.
		try
		{
			progressDialog.dismiss();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 初始化进度条对话框
	 */
	protected void initProgressDialog()
	{
		// Each call replaces the previous dialog object; onCreate calls it once.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("提示:");
		progressDialog.setMessage("正在读取数据,请稍候...");
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
	}

	public void showToast(String text)
	{
		if (toast == null)
		{
			toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		}
		toast.setText(text);
		toast.show();
	}

	/**
	 * 展现进度条
	 */
	public void showProgressDialog(String message, boolean cancelable)
	{
		try
		{
			// The message and cancelable flag change only when the dialog is hidden; while it is
			// showing, a new message is ignored. The key listener is set on every call, and any
			// exception, such as a null dialog, is caught and dropped.
			if (!progressDialog.isShowing())
			{
				progressDialog.setMessage(message);
				progressDialog.setCancelable(cancelable);
				progressDialog.show();
			}
			progressDialog.setOnKeyListener(keyListener);

		}
		catch (Exception e)
		{

		}
	}

	public boolean isPermissionDenied(String permission)
	{
		// Returns true only for PERMISSION_DENIED; a granted permission returns false.
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	public void back(View view)
	{
		finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs right after super.onCreate, so the dialog exists before any subclass onCreate body
		// that calls super first goes on.
		initProgressDialog();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		AnalyticsHelper.pauseSession(this);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AnalyticsHelper.resumeSession(this);
	}
}
