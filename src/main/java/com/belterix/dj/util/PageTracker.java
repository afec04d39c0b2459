/*
 * Reports resume and pause to MobclickAgent unless AppConfig.debug is true. These are the same
 * calls AnalyticsHelper.resumeSession and pauseSession make.
 */
package com.belterix.dj.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class PageTracker {
    public static void resumeTracking(Context context) {
        if (AppConfig.debug) {
            return;
        }

        MobclickAgent.onResume(context);
    }

    public static void pauseTracking(Context context) {
        if (AppConfig.debug) {
            return;
        }

        MobclickAgent.onPause(context);
    }
}
