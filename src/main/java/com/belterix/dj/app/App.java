/*
 * Sets up shared state when the process starts: it stores the application context in a static
 * field, starts crash reporting, creates the cache, image and binary-file directories, starts
 * analytics, and registers a counter of visible activities. getImageLoader builds the shared
 * loader from that static context, so it must not run before onCreate. The counter sends the
 * move-to-back broadcast whenever the number of started activities falls back to zero.
 */
package com.belterix.dj.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.belterix.dj.analytics.AnalyticsHelper;
import com.belterix.dj.analytics.CrashHelper;
import com.belterix.dj.util.AppConfig;
import com.belterix.dj.util.FileUtils;

import java.io.File;

public class App extends Application {
	public static Context appContext;
	public static DisplayImageOptions displayOptions;
	public static ImageLoader imageLoader;
	private Handler handler = new Handler();

	/**
	 * Builds and initializes the singleton loader on the first call and returns the same instance
	 * after that; it reads appContext, which stays null until onCreate sets it.
	 */
	public static ImageLoader getImageLoader() {
		if (imageLoader == null) {
			ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(appContext);
			config.threadPriority(3);
			config.denyCacheImageMultipleSizesInMemory();
			config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
			config.diskCacheSize(52428800); // 50 Mb
			// LIFO runs the most recently requested images first, so views that just came into
			// sight load before older queued requests.
			config.tasksProcessingOrder(QueueProcessingType.LIFO);
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(config.build());
		}
		return imageLoader;
	}

	public static void showBitmapWithFade(Context context, ImageView imageView,
			Bitmap bitmap, int fadeInMillis) {
		// Layer 0 is transparent and layer 1 is the bitmap; startTransition fades from the first
		// to the second, so with 300 the image is fully shown after 300 ms.
		final TransitionDrawable transitionDrawable = new TransitionDrawable(
				new Drawable[] {
						new ColorDrawable(context.getResources().getColor(
								android.R.color.transparent)),
						new BitmapDrawable(imageView.getResources(), bitmap) });
		imageView.setImageDrawable(transitionDrawable);
		transitionDrawable.startTransition(fadeInMillis);
	}

	private void initStorageDirs() {
		String sdcardPath = FileUtils
				.getAppStoragePath(getApplicationContext());
		// If no storage path comes back, the three AppConfig paths keep their earlier values and
		// no directories are made.
		if (!TextUtils.isEmpty(sdcardPath)) {
			AppConfig.imageCachePath = sdcardPath + "/imagecache/";
			File imageCacheDir = new File(AppConfig.imageCachePath);
			if (!imageCacheDir.exists()) {
				imageCacheDir.mkdirs();
			}

			AppConfig.imagePath = sdcardPath + "/image/";
			File imageDir = new File(AppConfig.imagePath);
			if (!imageDir.exists()) {
				imageDir.mkdirs();
			}

			AppConfig.binFilePath = sdcardPath + "/binFile/";
			File binFileDir = new File(AppConfig.binFilePath);
			if (!binFileDir.exists()) {
				binFileDir.mkdirs();
			}
		}
	}



	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that getImageLoader and any other static user of appContext work during the
		// steps below.
		appContext = this;
		CrashHelper.INSTANCE.initCrashReport(getApplicationContext());
		initStorageDirs();
		AnalyticsHelper.initAnalytics(this);
		registerActivityLifecycleCallbacks(new ActivityCounter());
	}

	class ActivityCounter implements ActivityLifecycleCallbacks {

		/**
		 * When one activity opens another, the new one's onStart runs before the old one's onStop,
		 * so the count stays above zero during the switch.
		 */
		private int startedCount = 0;

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
			startedCount++;
		}

		@Override
		public void onActivityStopped(Activity activity) {
			startedCount--;
			// 所有界面都已不可见时发出广播
			if (startedCount == 0) {
				sendBroadcast(new Intent(AppConfig.actionMoveToBack));
			}
		}

	}


}
