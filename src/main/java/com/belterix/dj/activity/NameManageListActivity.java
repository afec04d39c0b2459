/*
 * Shows a single NameManagerFragment inside the namemanagelistactivity container and finishes
 * itself when the move-to-back action is broadcast. The receiver is registered at the end of
 * onCreate and unregistered in onDestroy. The activity also adds itself to ActivityCollector and
 * reports resume and pause to PageTracker.
 */
package com.belterix.dj.activity;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.belterix.dj.fragment.NameManagerFragment;
import com.belterix.dj.util.ActivityCollector;
import com.belterix.dj.util.AppConfig;
import com.belterix.dj.util.PageTracker;
import com.belterix.treeswitch.activity.dj.R;

public class NameManageListActivity extends BaseFragmentActivity {

    private IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConfig.actionMoveToBack);
        return intentFilter;
    }

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null action fails equalsIgnoreCase, and differences in case are ignored.
            if (AppConfig.actionMoveToBack.equalsIgnoreCase(action)) {
                NameManageListActivity.this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.namemanagelistactivity);
        ActivityCollector.getInstance().addActivity(this);
        // A recreated activity gets its fragment back from the saved state, so one is added only
        // on a first start.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.namemanagelistactivity, new NameManagerFragment());
            transaction.commit();
        }
        registerReceiver(finishReceiver, createIntentFilter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; unregistering a receiver that was never registered
        // would throw an exception.
        unregisterReceiver(finishReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageTracker.resumeTracking(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTracker.pauseTracking(this);
    }

}
