/*
 * Thin static wrapper over the UMConfigure/MobclickAgent analytics SDK. initAnalytics initializes
 * it with the application context as a phone device, then sets the normal scenario through
 * setScenarioType, which skips the call when the context or the type is null. Event, resume and
 * pause reporting return early while AppConfig.debug is true. Initialization and scenario setting
 * do not check that flag.
 */
package com.belterix.dj.analytics;

import android.content.Context;

import com.belterix.dj.util.AppConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

public class AnalyticsHelper
{
    public static void initAnalytics(Context context)
    {
        UMConfigure.init(context.getApplicationContext(), UMConfigure.DEVICE_TYPE_PHONE, null);
        setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL);


    }

    public static void setScenarioType(Context context, MobclickAgent.EScenarioType scenarioType)
    {
        if(context == null)
        {
            return;
        }

        if(scenarioType == null)
        {
            return;
        }

        MobclickAgent.setScenarioType(context, scenarioType);
    }

    public static void trackEventValue(Context context, String eventId, Map paramsMap, int value)
    {
        if(AppConfig.debug)
        {
            return;
        }


        MobclickAgent.onEventValue(context, eventId, paramsMap, value);
    }

    public static void resumeSession(Context context)
    {
        if(AppConfig.debug)
        {
            return;
        }

        MobclickAgent.onResume(context);
    }

    public static void pauseSession(Context context)
    {
        if(AppConfig.debug)
        {
            return;
        }

        MobclickAgent.onPause(context);
    }
}
