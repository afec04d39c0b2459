/*
 * Maps Android permission names to Chinese descriptions for display. The map is built on the first
 * getDescription call and reused afterwards. Unknown permissions get an empty string.
 */
package com.belterix.dj.analytics;

import android.Manifest;

import java.util.HashMap;

public class PermissionText
{
    // 访问电话状态
    public static String permissionReadPhoneState = Manifest.permission.READ_PHONE_STATE;
    // 写入外部存储
    public static String permissionWriteExternalStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    // 相机
    public static String permissionCamera = Manifest.permission.CAMERA;

    // 粗略定位
    public static String permissionCoarseLocation = Manifest.permission.ACCESS_COARSE_LOCATION;

    // 精准定位
    public static String permissionFineLocation = Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * Stays null until initDescriptions fills it from the five permission fields as they stand at
     * that first call, so later changes to those fields don't reach it.
     */
    private static HashMap<String, String> descriptions;

    public static String getDescription(String permission)
    {
        initDescriptions();

        // Also covers a null argument, since HashMap accepts a null key and returns null for it.
        if (descriptions.get(permission) == null)
        {
            return "";
        }
        else
        {
            return descriptions.get(permission);
        }
    }

    private static void initDescriptions()
    {
        if (descriptions != null)
        {
            return;
        }

        descriptions = new HashMap<>();

        descriptions.put(permissionReadPhoneState, "访问电话状态");
        descriptions.put(permissionWriteExternalStorage, "允许程序写入外部存储，如SD卡上写文件");
        descriptions.put(permissionCamera, "允许访问摄像头进行拍照");
        descriptions.put(permissionFineLocation, "允许获取用户经纬度信息");
        descriptions.put(permissionCoarseLocation, "允许通过WiFi或移动基站的方式获取用户经纬度信息");
    }
}
