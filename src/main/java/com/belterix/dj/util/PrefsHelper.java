/*
 * Reads and writes single values in the private SharedPreferences file "treeswitch". Each setter
 * uses commit(), which writes to disk synchronously on the calling thread. A null context makes
 * setters do nothing and makes getters return a fallback without touching storage.
 */
package com.belterix.dj.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {


    /**
     * Key names for stored location values. Nothing in this class reads them itself.
     */
    public static String keyLatitude = "latitude";

    public static String keyLongitude = "longitude";

    public static String keyRadius = "radius";

    /**
     * Returns "" both for a null context and for a missing key, so the two cases look alike.
     */
    public static String getString(Context context, String key) {
        if (context == null) {
            return "";
        }

        SharedPreferences prefs = context.getSharedPreferences("treeswitch", Context.MODE_PRIVATE);

        return prefs.getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        if (context == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("treeswitch", Context.MODE_PRIVATE);

        prefs.edit().putString(key, value).commit();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        if (context == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("treeswitch", Context.MODE_PRIVATE);

        prefs.edit().putBoolean(key, value).commit();
    }

    public static void putInt(Context context, String key, int value) {
        if (context == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("treeswitch", Context.MODE_PRIVATE);

        prefs.edit().putInt(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        if (context == null) {
            return defValue;
        }
        SharedPreferences prefs = context.getSharedPreferences("treeswitch", Context.MODE_PRIVATE);

        return prefs.getBoolean(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        if (context == null) {
            // Unlike getBoolean, a null context gives 0 here rather than defValue. A caller
            // passing defValue -1 still gets 0.
            return 0;
        }
        SharedPreferences prefs = context.getSharedPreferences("treeswitch", Context.MODE_PRIVATE);
        return prefs.getInt(key, defValue);
    }
}
