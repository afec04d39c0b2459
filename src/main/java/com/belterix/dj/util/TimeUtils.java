/*
 * Formats the current time and weekday into strings, reads the app's version, and maps signal
 * strength to bars. buildTimeBasedId builds a yyyy-MM-dd date only to pass it to getWeekdayCode,
 * and keeps just the time and weekday in its result. Both timestamp builders read the clock afresh
 * through Calendar.getInstance, in the default time zone.
 */
package com.belterix.dj.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

public class TimeUtils {
    /**
     * Gives one digit for the weekday of a yyyy-MM-dd string: Monday 1 through Saturday 6, and
     * Sunday 7, unlike Calendar, where Sunday is 1. Exactly one of the seven checks below matches.
     */
    public static String getWeekdayCode(String dateStr) {

        String weekdayCode = "";
        String recordTime = dateStr; //年月日
        // SimpleDateFormat is lenient by default, so an out-of-range month such as 13 rolls over
        // into the next year rather than failing.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        try {
            // If parsing fails, the calendar keeps the current time, so the code returned is
            // today's weekday rather than an error.
            calendar.setTime(format.parse(recordTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            weekdayCode = weekdayCode + "7";
        }
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
            weekdayCode = weekdayCode + "1";
        }
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
            weekdayCode = weekdayCode + "2";
        }
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
            weekdayCode = weekdayCode + "3";
        }
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
            weekdayCode = weekdayCode + "4";
        }
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
            weekdayCode = weekdayCode + "5";
        }
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            weekdayCode = weekdayCode + "6";
        }

        return weekdayCode;
    }

    /**
     * Returns HHmmss followed by the weekday digit, seven characters in all. For example, 09:05:07
     * on a Sunday gives "0905077". Two calls within the same second return the same string.
     */
    public static String buildTimeBasedId() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int millisecond = calendar.get(Calendar.MILLISECOND);

        // Integers become text by concatenation with "". The zero-padding below replaces those
        // under 10.
        String yearStr = year + "";
        String monthStr = month + "";
        String dayStr = day + "";
        String hourStr = hour + "";
        String minuteStr = minute + "";
        String secondStr = second + "";
        String millisecondStr = millisecond + "";

        // Each part below 10 gets a leading zero so that every field is two digits; for example,
        // month 3 becomes "03".
        if (month < 10) {
            monthStr = "0" + month;
        }

        if (day < 10) {
            dayStr = "0" + day;
        }

        if (hour < 10) {
            hourStr = "0" + hour;
        }

        if (minute < 10) {
            minuteStr = "0" + minute;
        }

        if (second < 10) {
            secondStr = "0" + second;
        }

        if (millisecondStr.length() == 1) {
            millisecondStr += (int) new Random().nextDouble() * 1000;
        }

        if (millisecondStr.length() == 2) {
            millisecondStr += (int) new Random().nextDouble() * 100;
        }

        if (millisecondStr.length() == 3) {
            millisecondStr += (int) new Random().nextDouble() * 10;
        }

        // The date is built only to find the weekday. The year, month and day are not part of the
        // result.
        String date = yearStr + "-" + monthStr + "-" + dayStr;

        // There are no separators between hour, minute, second and weekday digit, so the parts can
        // only be split by fixed position.
        String id = hourStr +
                minuteStr +
                secondStr + getWeekdayCode(date);

        return id;
    }

    /**
     * Returns {versionName, versionCode as text} for this package, or null if the lookup throws,
     * so callers must check for null.
     */
    public static String[] getAppVersion(Context context) {
        String[] versionArr = null;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            versionArr = new String[2];

            versionArr[0] = packageInfo.versionName;

            versionArr[1] = packageInfo.versionCode + "";
        } catch (Exception ex) {
        }

        return versionArr;
    }

    /**
     * Returns "yyyy-MM-dd HH:mm:ss" with zero-padded fields. For example, hour 9, minute 5 and
     * second 7 give "09:05:07" after the date.
     */
    public static String getCurrentTimestamp() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int millisecond = calendar.get(Calendar.MILLISECOND);

        String yearStr = year + "";
        String monthStr = month + "";
        String dayStr = day + "";
        String hourStr = hour + "";
        String minuteStr = minute + "";
        String secondStr = second + "";
        String millisecondStr = millisecond + "";

        if (month < 10) {
            monthStr = "0" + month;
        }

        if (day < 10) {
            dayStr = "0" + day;
        }

        if (hour < 10) {
            hourStr = "0" + hour;
        }

        if (minute < 10) {
            minuteStr = "0" + minute;
        }

        if (second < 10) {
            secondStr = "0" + second;
        }

        if (millisecondStr.length() == 1) {
            millisecondStr += (int) new Random().nextDouble() * 1000;
        }

        if (millisecondStr.length() == 2) {
            millisecondStr += (int) new Random().nextDouble() * 100;
        }

        if (millisecondStr.length() == 3) {
            millisecondStr += (int) new Random().nextDouble() * 10;
        }

        String timeStamp = yearStr + "-" +
                monthStr + "-" +
                dayStr + " " +
                hourStr + ":" +
                minuteStr + ":" +
                secondStr;

        return timeStamp;
    }

    /**
     * Maps a signal magnitude (the RSSI without its sign) to a number of bars: under 40 gives 5,
     * 40–49 gives 4, 50–59 gives 3, 60–69 gives 2, and 70 or over gives 1. Every int falls into a
     * band, so 0 is never returned and negative values give 5.
     */
    public static int getSignalLevel(int signal) {
        // For example, a signal of 55 fails the first two checks and returns 3 from the 50–59
        // branch.
        int level = 0;

        if (signal < 40) {
            level = 5;
        } else if (signal >= 40 && signal < 50) {
            level = 4;
        } else if (signal >= 50 && signal < 60) {
            level = 3;
        } else if (signal >= 60 && signal < 70) {
            level = 2;
        } else if (signal >= 70) {
            level = 1;
        }

        return level;
    }
}
