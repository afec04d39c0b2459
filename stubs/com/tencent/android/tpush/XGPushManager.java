/*
 * Stand-in for the push SDK, an outside service. There is no push server here, so registration
 * answers through onFail and nothing is sent anywhere.
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushManager {

    public static void registerPush(Context context, XGIOperateCallback callback) {
        if (callback != null) {
            callback.onFail(null, -1, "no push server");
        }
    }

    public static void setTag(Context context, String tag) {
    }
}
