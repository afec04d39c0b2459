package com.belterix.dj.util;

/**
 * Request codes of the screens RemoteControlFragment starts for a result.
 */
public class RequestCodes {
    public static final int CAPTURE_PHOTO = 101;
    public static final int PICK_IMAGE = 102;
    public static final int CROP_IMAGE = 103;
    public static final int ENABLE_BLUETOOTH = 104;
}
