/*
 * Holds process-wide settings as mutable static fields: the debug switch, storage folders and
 * database name, display options, live remote-control state, and a set of action strings. Each
 * action string is built once at class initialization from actionPrefix, mostly in
 * request/response pairs.
 */
package com.belterix.dj.util;

public class AppConfig {
    /**
     * When true, AnalyticsHelper's event, resume and pause methods and both PageTracker methods
     * return without calling MobclickAgent. AnalyticsHelper.initAnalytics still runs.
     */
    public static boolean debug = false;
    /**
     * Also names the folder that FileUtils.getAppStoragePath creates under external storage, so
     * changing it changes that path.
     */
    public static String appName = "智能遥控";
    /**
     * Static fields initialize in textual order, so each action below copies this value once.
     * Reassigning actionPrefix at run time leaves them unchanged.
     */
    public static String actionPrefix = "com.belterix.treeswitch.activity.dj";

    public static String databaseName = "dianji.db";

    public static int databaseVersion = 3;
    /**
     * Background images are decoded at 1/decodeSize of their size and fade in over fadeDuration
     * ms.
     */
    public static int decodeSize = 4;
    /**
     * At 0, the fade-in described above takes no time.
     */
    public static int fadeDuration = 0;

    /**
     * Folder of the device photos under the app storage path. Like binFilePath and imageCachePath
     * below, it stays null when storage isn't mounted at start.
     */
    public static String imagePath;

    /**
     * Six tags, and only the last, at index 5, is non-empty. The trailing comma adds no element.
     */
    public static String[] pageTags = new String[]{"", "", "", "", "", "dj",};

    /**
     * heartbeatEnabled lets the remote control read the signal each second, and soundEnabled lets
     * it ring on each command.
     */
    public static boolean heartbeatEnabled = true;
    public static boolean soundEnabled = true;

    /**
     * True while the remote control has a GATT link to its device.
     */
    public static boolean deviceConnected = false;

    /**
     * Folders of the firmware files and of the image cache, beside imagePath.
     */
    public static String binFilePath;
    public static String imageCachePath;

    /**
     * Stands alone, with no matching response string.
     */
    public static String actionMoveToBack = actionPrefix + ".moveTaskToBack_action";

    public static String actionReadRssiRequest = actionPrefix + ".readRemoteRssi_request_action";
    public static String actionReadRssiResponse = actionPrefix + ".readRemoteRssi_response_action";

    public static String actionDeviceStatusRequest = actionPrefix + ".getCurrentDeviceStatus_request_action";
    public static String actionDeviceStatusResponse = actionPrefix + ".getCurrentDeviceStatus_response_action";

    /**
     * This pair ends in _action and _response, unlike the other pairs' _request_action and
     * _response_action, so neither string can be made from the other by swapping one shared
     * suffix.
     */
    public static String actionError = actionPrefix + ".error_action";
    public static String actionErrorResponse = actionPrefix + ".error_response";

    public static String actionSendTimeRequest = actionPrefix + ".sendCurrentTimeToDevice_request_action";
    public static String actionSendTimeResponse = actionPrefix + ".sendCurrentTimeToDevice_response_action";

    public static String actionTimingRequest = actionPrefix + ".sendTimingOpenAndCloseToDevice_request_action";
    public static String actionTimingResponse = actionPrefix + ".sendTimingOpenAndCloseToDevice_response_action";

    /**
     * Also has no request or response partner.
     */
    public static String actionDataAvailable = actionPrefix + ".ACTION_DATA_AVAILABLE";

    public static String actionLightChangeRequest = actionPrefix + ".SwitchFunction_bianguang_request_action";
    public static String actionLightChangeResponse = actionPrefix + ".SwitchFunction_bianguang_response_action";

    public static String actionMemoryRequest = actionPrefix + ".SwitchFunction_jiyi_request_action";
    public static String actionMemoryResponse = actionPrefix + ".SwitchFunction_jiyi_response_action";

    /**
     * The groups below add a second segment (.wuji, .danlu, .dianji) after the prefix, so the
     * power actions of two groups differ only in that segment.
     */
    public static String actionWujiPowerRequest = actionPrefix + ".wuji.clickPower_request_action";
    public static String actionWujiPowerResponse = actionPrefix + ".wuji.clickPower_response_action";

    public static String actionWujiWarmLightRequest = actionPrefix + ".wuji.clicknuanguang_request_action";
    public static String actionWujiWarmLightResponse = actionPrefix + ".wuji.clicknuanguang_response_action";

    public static String actionWujiMediumLightRequest = actionPrefix + ".wuji.clickzhongxingguang_request_action";
    public static String actionWujiMediumLightResponse = actionPrefix + ".wuji.clickzhongxingguang_response_action";

    public static String actionWujiCoolLightRequest = actionPrefix + ".wuji.clicklengguang_request_action";
    public static String actionWujiCoolLightResponse = actionPrefix + ".wuji.clicklengguang_response_action";


    public static String actionWujiColorTempRequest = actionPrefix + ".wuji.SeDuLiangDu_request_action";
    public static String actionWujiColorTempResponse = actionPrefix + ".wuji.SeDuLiangDu_response_action";

    public static String actionDanluPowerRequest = actionPrefix + ".danlu.clickPower_request_action";
    public static String actionDanluPowerResponse = actionPrefix + ".danlu.clickPower_response_action";

    public static String actionDanluYellowRequest = actionPrefix + ".danlu.clickYellow_request_action";
    public static String actionDanluYellowResponse = actionPrefix + ".danlu.clickYellow_response_action";

    public static String actionDanluGreenRequest = actionPrefix + ".danlu.clickGreen_request_action";
    public static String actionDanluGreenResponse = actionPrefix + ".danlu.clickGreen_response_action";

    public static String actionDanluBlueRequest = actionPrefix + ".danlu.clickBlue_request_action";
    public static String actionDanluBlueResponse = actionPrefix + ".danlu.clickBlue_response_action";


    public static String actionDanluPinkRequest = actionPrefix + ".danlu.clickPink_request_action";
    public static String actionDanluPinkResponse = actionPrefix + ".danlu.clickPink_response_action";

    public static String actionDianjiForwardRequest = actionPrefix + ".dianji.zhengzhuan_request_action";
    public static String actionDianjiReverseRequest = actionPrefix + ".dianji.fanzhuan_request_action";
    public static String actionDianjiSelfLockRequest = actionPrefix + ".dianji.zisuo_request_action";
    /**
     * The only response in the dianji group, shared by the forward, reverse and self-lock
     * requests, so its action alone doesn't tell which request it answers.
     */
    public static String actionDianjiClickResponse = actionPrefix + ".dianji.dianji_click_response_action";

}
