package com.belterix.dj;

import com.belterix.dj.app.App;

/**
 * The app's own Application, started in a phone whose hardware is ready before the process
 * starts (robolectric.properties names this class).
 */
public class PhoneApp extends App {
    @Override
    public void onCreate() {
        Phone.prepareHardware(this);
        super.onCreate();
    }
}
