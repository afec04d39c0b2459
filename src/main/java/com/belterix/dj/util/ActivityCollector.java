package com.belterix.dj.util;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every activity the app opens, held weakly so a finished one can be collected.
 */
public class ActivityCollector {
    private static final ActivityCollector instance = new ActivityCollector();

    private final List<WeakReference<Activity>> activities = new ArrayList<>();

    public static ActivityCollector getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(new WeakReference<>(activity));
    }
}
