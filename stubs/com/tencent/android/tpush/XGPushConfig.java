/*
 * Stand-in for the push SDK's configuration, an outside service: the called members only.
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {

    public static void enableDebug(Context context, boolean debug) {
    }
}
