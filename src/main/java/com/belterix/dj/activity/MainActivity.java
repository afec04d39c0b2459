/*
 * Hosts three fragments in the main_content container and switches between them by showing one and
 * hiding the others. Each fragment is created the first time it is needed and kept in a field
 * afterwards. onCreate records the instance for static access, shows the remote-control fragment,
 * hides the bottom bar and sets up analytics and push. switchFragment switches by position for
 * other callers, onClick switches from the bar icons, and onNewIntent uses position 1 when a
 * specific extra arrives. Back must be pressed twice within three seconds to leave.
 */
package com.belterix.dj.activity;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.belterix.dj.fragment.RemoteControlFragment;
import com.belterix.dj.fragment.SettingCenterFragment;
import com.belterix.dj.fragment.TimingTaskListFragment;
import com.belterix.dj.util.ActivityCollector;
import com.belterix.dj.util.AppConfig;
import com.belterix.dj.util.PageTracker;
import com.belterix.treeswitch.activity.dj.R;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
     * after destruction; callers have to check for null.
     */
    private static MainActivity instance;

    public static MainActivity getInstance() {
        return instance;
    }

    private RemoteControlFragment remoteControlFragment;
    private TimingTaskListFragment timingTaskFragment;
    private SettingCenterFragment settingFragment;

    /**
     * Adds the remote-control fragment on first use and commits. The bar holding the switch icons
     * is set to GONE, and a GONE view receives no taps.
     */
    private void initFragments() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (remoteControlFragment == null) {
            remoteControlFragment = new RemoteControlFragment();
            transaction.add(R.id.main_content, remoteControlFragment);
        }
        transaction.show(remoteControlFragment);
        transaction.commit();
        findViewById(R.id.main_down_bar).setVisibility(View.GONE);
    }

    private void initPlaceholder() {
    }

    /**
     * Debug mode of the analytics library follows AppConfig.debug; when debug is off, automatic
     * activity duration tracking is turned off and encryption is enabled.
     */
    private void initAnalytics() {
        MobclickAgent.setDebugMode(AppConfig.debug);
        if (!AppConfig.debug) {
            MobclickAgent.openActivityDurationTrack(false);
            MobclickAgent.enableEncrypt(true);
        }
    }

    /**
     * Push registration and the tag happen only when debug is off; in a debug build only the push
     * library's debug flag is set.
     */
    private void initPush() {
        XGPushConfig.enableDebug(this, AppConfig.debug);
        if (!AppConfig.debug) {
            // push
            final Context context = getApplicationContext();
            XGPushManager.registerPush(context, new XGIOperateCallback() {
                @Override
                public void onSuccess(Object data, int i) {
                    if (AppConfig.debug)
                        Log.i("Token:", data.toString());
                }

                @Override
                public void onFail(Object data, int errCode, String msg) {
                }
            });
            // tag
            XGPushManager.setTag(context, "dashukaiguan");
        }
    }

    /**
     * Maps 0 to the timing task list, 1 to remote control and 2 to settings; any other value
     * commits an empty transaction and leaves the screen unchanged. Because fragments are hidden
     * rather than replaced, each keeps its state. For example, switchFragment(2) followed by
     * switchFragment(1) shows the same RemoteControlFragment instance again.
     */
    public void switchFragment(int pos) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        switch (pos) {
            case 0:
                if (timingTaskFragment == null) {
                    timingTaskFragment = new TimingTaskListFragment();
                    transaction.add(R.id.main_content, timingTaskFragment);
                }
                transaction.show(timingTaskFragment);
                if (remoteControlFragment != null) {
                    transaction.hide(remoteControlFragment);
                }
                if (settingFragment != null) {
                    transaction.hide(settingFragment);
                }
                break;
            case 1:
                if (remoteControlFragment == null) {
                    remoteControlFragment = new RemoteControlFragment();
                    transaction.add(R.id.main_content, remoteControlFragment);
                }
                transaction.show(remoteControlFragment);
                if (timingTaskFragment != null) {
                    transaction.hide(timingTaskFragment);
                }
                if (settingFragment != null) {
                    transaction.hide(settingFragment);
                }
                break;
            case 2:
                if (settingFragment == null) {
                    settingFragment = new SettingCenterFragment();
                    transaction.add(R.id.main_content, settingFragment);
                }
                transaction.show(settingFragment);
                if (remoteControlFragment != null) {
                    transaction.hide(remoteControlFragment);
                }
                if (timingTaskFragment != null) {
                    transaction.hide(timingTaskFragment);
                }
                break;
            default:
                break;
        }
        // Any exception thrown by commit is swallowed, so a failed commit leaves the previous
        // fragment showing and reports no error to the caller.
        try {
            transaction.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Because the base method is skipped, neither view nor fragment state is written to outState.
     * A recreated activity therefore starts with empty fields, and initFragments adds a new
     * remote-control fragment.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Intentionally does not call super.
    }

    /**
     * Finishes only this activity; other activities on the stack are not closed here.
     */
    public void exitApp() {
        finish();
    }

    /**
     * Set on the main thread and reset by a background thread three seconds later.
     */
    private boolean exiting = false;

    @Override
    public void onBackPressed() {
        // The first press sets the flag and shows a toast, and a second press within 3000 ms
        // reaches super and closes the activity. For example, presses at 0 s and 2 s exit, while
        // presses at 0 s and 4 s show the toast twice.
        if (!exiting) {
            exiting = true;
            showToast("\u518d\u4e00\u6b21\u9000\u51fa");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                        exiting = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Uses the same show/hide mapping as switchFragment, keyed by the three bar icon ids; an
        // unknown id commits an empty transaction.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        switch (v.getId()) {
            case R.id.mainactivity_yaokongqi_imageView:
                if (remoteControlFragment == null) {
                    remoteControlFragment = new RemoteControlFragment();
                    transaction.add(R.id.main_content, remoteControlFragment);
                }
                transaction.show(remoteControlFragment);
                if (timingTaskFragment != null) {
                    transaction.hide(timingTaskFragment);
                }
                if (settingFragment != null) {
                    transaction.hide(settingFragment);
                }
                break;
            case R.id.mainactivity_dingshirenwu_imageView:
                if (timingTaskFragment == null) {
                    timingTaskFragment = new TimingTaskListFragment();
                    transaction.add(R.id.main_content, timingTaskFragment);
                }
                transaction.show(timingTaskFragment);
                if (remoteControlFragment != null) {
                    transaction.hide(remoteControlFragment);
                }
                if (settingFragment != null) {
                    transaction.hide(settingFragment);
                }
                break;
            case R.id.mainactivity_shezhi_imageView:
                if (settingFragment == null) {
                    settingFragment = new SettingCenterFragment();
                    transaction.add(R.id.main_content, settingFragment);
                }
                transaction.show(settingFragment);
                if (remoteControlFragment != null) {
                    transaction.hide(remoteControlFragment);
                }
                if (timingTaskFragment != null) {
                    transaction.hide(timingTaskFragment);
                }
                break;
            default:
                break;
        }
        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActivityCollector.getInstance().addActivity(this);
        instance = this;
        initFragments();
        initPlaceholder();
        initAnalytics();
        initPush();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that started
        // the activity.
        setIntent(intent);
        if (intent != null) {
            String extra = intent.getStringExtra("myCloseScreenBroadcastReceiver");
            // The extra's key and its expected value are the same string. Only an exact match
            // switches to the remote-control fragment; any other intent changes nothing visible.
            if (!TextUtils.isEmpty(extra) && "myCloseScreenBroadcastReceiver".equals(extra)) {
                switchFragment(1);
            }
        }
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
