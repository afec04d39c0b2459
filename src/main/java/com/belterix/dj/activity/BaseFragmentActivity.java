/*
 * Same pattern as BaseActivity, with a progress dialog, a reused toast and AnalyticsHelper session
 * calls tied to pause and resume, but the progress dialog is a static field shared by every
 * instance. Each onCreate builds a new dialog and overwrites the shared one, so the static
 * dismissProgressDialog, callable without an instance, acts on whichever dialog was built last.
 */
package com.belterix.dj.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.belterix.dj.analytics.AnalyticsHelper;

/**
 * BaseFragmentActivity
 */
public class BaseFragmentActivity extends Activity
{

	/**
	 * Static, so there is one dialog for the whole class, and the most recent onCreate decides
	 * which activity owns it.
	 */
	public static ProgressDialog progressDialog;

	private Toast toast = null;

	/**
	 * Back key down closes the shared dialog and returns false so the dialog still gets the key.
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
	public static void dismissProgressDialog()
	{
		// A null dialog or a closed window only prints the exception.
		try
		{
			progressDialog.dismiss();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void showToast(String text)
	{
		// Made once and reused, so repeated calls swap the text of a single toast.
		if (toast == null)
		{
			toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		}
		toast.setText(text);
		toast.show();
	}

	/**
	 * 初始化进度条对话框
	 */
	protected void initProgressDialog()
	{
		// Writes the static field, replacing the dialog any other instance built.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("提示:");
		progressDialog.setMessage("正在读取数据,请稍候...");
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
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
