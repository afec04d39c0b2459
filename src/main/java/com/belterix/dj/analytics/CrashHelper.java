/*
 * Sets up Bugly crash reporting so that reports upload from the app's main process, and forwards
 * caught exceptions to it. The enum's single constant serves as the instance. readProcessName is a
 * static helper that initCrashReport uses to find which process it is running in.
 */
package com.belterix.dj.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public enum  CrashHelper {
    INSTANCE;
    /**
     * Reads the first line of /proc/<pid>/cmdline. trim() also strips the trailing NUL bytes that
     * pad it. Any error is printed and gives null.
     */
    private static String readProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new FileReader("/proc/" + pid + "/cmdline")
            );
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName))
                processName = processName.trim();

            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }

        }
        return null;
    }

    public void initCrashReport(Context context) {
        try {
            // 获取当前包名
            String packageName = context.getPackageName();
            // 获取当前进程名
            String processName = readProcessName(android.os.Process.myPid());
            // 设置是否为上报进程
            CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
            // Upload is on when the process name equals the package name, or when the name could
            // not be read.
            strategy.setUploadProcess(processName == null || processName.equals(packageName));
            // 初始化Bugly
            CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reportException(Exception e){
        CrashReport.postCatchedException(e);
    }
}
