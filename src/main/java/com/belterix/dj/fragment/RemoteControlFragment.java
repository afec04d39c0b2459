/*
 * Drives the control screen for one Bluetooth LE device. It takes the device from the launching
 * intent or from a 10-second LE scan, saves the found devices to the database, connects to the
 * strongest through the bound BluetoothLeService, and shows one of five panels chosen by matching
 * the device name against AppConfig.pageTags. Commands leave as app broadcasts carrying "$...#"
 * strings, and each broadcast that comes back goes through statusReceiver, which clears
 * commandBusy and uses pendingKey to decide which power, switch or seek bar state to update. Setup
 * runs as a fixed chain: the service binds, handler messages 0 and 1 save, sort and connect,
 * services are discovered, the status is queried, the clock is synced, and then the stored timed
 * tasks go out through scheduleHandler. Motor buttons skip the busy gate and use commandQueue
 * instead, which writes one command at a time and writes the next only after the device echoes the
 * head back.
 */
package com.belterix.dj.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.belterix.dj.activity.DeviceScanActivity;
import com.belterix.dj.activity.MainActivity;
import com.belterix.dj.activity.NameManageListActivity;
import com.belterix.dj.analytics.AnalyticsHelper;
import com.belterix.dj.analytics.CrashHelper;
import com.belterix.dj.app.App;
import com.belterix.dj.db.DatabaseHelper;
import com.belterix.dj.db.DeviceDao;
import com.belterix.dj.db.TimingTaskDao;
import com.belterix.dj.model.Device;
import com.belterix.dj.model.TimingTask;
import com.belterix.dj.service.BluetoothLeService;
import com.belterix.dj.util.AppConfig;
import com.belterix.dj.util.BitmapUtil;
import com.belterix.dj.util.ImageLoadingAdapter;
import com.belterix.dj.util.PrefsHelper;
import com.belterix.dj.util.RequestCodes;
import com.belterix.dj.util.SoundPlayer;
import com.belterix.dj.util.TimeUtils;
import com.belterix.dj.util.UriUtils;
import com.belterix.dj.view.MyButton;
import com.belterix.treeswitch.activity.dj.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Implements the click, seek bar and MyButton motion listeners itself, so bindViews registers this
 * one object on every control, and onClick, the seek bar callbacks and onButtonPress,
 * onButtonRelease and onButtonStop then dispatch by view id.
 */
public class RemoteControlFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MyButton.MotionEventListener {

    /**
     * bindViews binds these three tab views and gives them click listeners, but it hides their
     * layouts. A tap on them reaches handleNavClick through the default branch of onClick.
     */
    private ImageView backgroundImage;
    private LinearLayout timerLayout;
    private ImageView timerImage;
    private LinearLayout remoteLayout;
    private ImageView remoteImage;
    private LinearLayout settingsLayout;
    private ImageView settingsImage;

    /**
     * updateConnectionView shows this panel when it gets an empty name, so it appears before any
     * device is picked and again after a disconnect. Its search button opens DeviceScanActivity.
     */
    private View disconnectedView;
    private RelativeLayout disconnectedGroupLayout;
    private ImageView disconnectedGroupImage;
    private LinearLayout disconnectedGroupTag;
    private ImageView disconnectedSearchButton;

    /**
     * These are the views of the panel for the pageTags[0] name: the group image, the signal bars,
     * two seek bars, a power button and three preset texts.
     */
    private View wujiConnectedView;
    private RelativeLayout wujiGroupLayout;
    private ImageView wujiGroupImage;
    private LinearLayout wujiGroupTag;
    private ImageView wujiSearchButton;
    private TextView wujiDeviceName;
    private TextView wujiSignalValue;
    private ImageView wujiSignal1;
    private ImageView wujiSignal2;
    private ImageView wujiSignal3;
    private ImageView wujiSignal4;
    private ImageView wujiSignal5;
    /**
     * Both seek bars hold level * progressScale, so level 500 is progress 50000.
     * sendBrightnessCommand divides back, and the reply handlers multiply again.
     */
    private SeekBar upSeekBar;
    private SeekBar downSeekBar;
    private ImageView wujiPowerButton;
    private TextView warmLightText;
    private TextView neutralLightText;
    private TextView coolLightText;

    /**
     * This panel serves the pageTags[1] name and has a single power control.
     */
    private View yiluConnectedView;
    private RelativeLayout yiluGroupLayout;
    private ImageView yiluGroupImage;
    private LinearLayout yiluGroupTag;
    private ImageView yiluSearchButton;
    private TextView yiluDeviceName;
    private TextView yiluSignalValue;
    private ImageView yiluSignal1;
    private ImageView yiluSignal2;
    private ImageView yiluSignal3;
    private ImageView yiluSignal4;
    private ImageView yiluSignal5;
    private LinearLayout yiluPowerLayout;
    private ImageView yiluPowerButton;

    /**
     * The pageTags[2], [3] and [4] names share this panel. updateSwitchVisibility shows two, three
     * or four of its switch layouts, depending on which of those names is connected.
     */
    private View otherConnectedView;
    private RelativeLayout otherGroupLayout;
    private ImageView otherGroupImage;
    private LinearLayout otherGroupTag;
    private ImageView otherSearchButton;
    private TextView otherDeviceName;
    private TextView otherSignalValue;
    private ImageView otherSignal1;
    private ImageView otherSignal2;
    private ImageView otherSignal3;
    private ImageView otherSignal4;
    private ImageView otherSignal5;
    private LinearLayout otherPowerLayout;
    private ImageView otherPowerButton;
    private LinearLayout otherSwitch1Layout;
    private ImageView otherSwitch1Button;
    private LinearLayout otherSwitch2Layout;
    private ImageView otherSwitch2Button;
    private LinearLayout otherSwitch3Layout;
    private ImageView otherSwitch3Button;
    private LinearLayout otherSwitch4Layout;
    private ImageView otherSwitch4Button;

    /**
     * This panel serves the pageTags[5] name. Its three MyButtons drive commandQueue through press
     * and release events rather than clicks.
     */
    private View motorConnectedView;
    private RelativeLayout motorGroupLayout;
    private ImageView motorGroupImage;
    private LinearLayout motorGroupTag;
    private ImageView motorSearchButton;
    private TextView motorDeviceName;
    private TextView motorSignalValue;
    private ImageView motorSignal1;
    private ImageView motorSignal2;
    private ImageView motorSignal3;
    private ImageView motorSignal4;
    private ImageView motorSignal5;
    private MyButton forwardButton;
    private MyButton reverseButton;
    private MyButton selfLockButton;
    private TextView nameManageText;
    private TextView noticeText;

    /**
     * The list is static, so it outlives this fragment instance and getCurrentDevice can read it
     * without one. Scans and the launching intent add to it, and setScanning and onDestroy clear
     * it.
     */
    private static List<Device> devices = new ArrayList<>();
    private String noDeviceText = "附近没有设备";
    /**
     * readIntentExtras lowercases this and turns "-" into "_", so it has the same form as the
     * names stored for scanned devices.
     */
    private String deviceName = "";
    private String deviceAddress = "";
    /**
     * This is the signal passed in the launching intent. onServiceConnected stores its magnitude,
     * so -67 becomes 67.
     */
    private int signal = 0;
    /**
     * This divides seek bar progress down to a command level. With 100, progress 12345 gives level
     * 123 and progress 99 gives level 0.
     */
    private int progressScale = 100;
    /**
     * Index into devices of the connected device. Handler case 1 sets it to 0 after sorting, and
     * every name lookup in the reply handlers reads devices.get(currentIndex).
     */
    private static int currentIndex = 0;
    /**
     * Records which preset text is highlighted: 0 means none, and 1, 2 and 3 are set by the three
     * preset replies in statusReceiver. sendBrightnessCommand removes the highlight and resets
     * this to 0.
     */
    private int lightMode = 0;
    /**
     * Power state as the device last reported it. Only replies set it. sendDeviceCommand and the
     * seek bar callbacks read it and refuse commands to a pageTags[0] device that is off.
     */
    private boolean powerOn = false;
    /**
     * Key of the command that is waiting for a reply. statusReceiver applies a data reply only
     * while this is non-empty, matches it against the key strings, and then resets it to "". The
     * navigation and brightness paths clear it, so their replies change nothing.
     */
    private String pendingKey = "";
    /**
     * On/off flags of the four switches, in the same order as the digits after "$CL" in the
     * commands onClick builds.
     */
    private int[] switchStates = {0, 0, 0, 0};
    /**
     * File name under AppConfig.imagePath for the camera output and the cropped image.
     * setPhotoName makes it address + ".jpg", which is the same path showDeviceImage reads.
     */
    private String photoName = "photo.jpg";
    /**
     * Fires handler message 2 ten seconds after setScanning starts a scan. A java.util.Timer
     * cannot schedule tasks after cancel, so handler case 2 replaces it with a new Timer.
     */
    private Timer scanTimer = new Timer();
    /**
     * checkBluetooth sets this, and it is null until then. setScanning and handler case 2 skip
     * their scan calls while it is null.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set when the bound service connects, and cleared on service disconnect and in onDestroy.
     * processCommandQueue writes nothing while it is null.
     */
    private BluetoothLeService bleService;
    /**
     * Holds the pending motor command strings. The head is the command last written, which is
     * waiting for its echo. A capacity of Integer.MAX_VALUE makes the queue effectively unbounded.
     */
    private LinkedBlockingDeque<String> commandQueue = new LinkedBlockingDeque<>(Integer.MAX_VALUE);

    /**
     * The Bluetooth-off dialog sets this when it sends the user to Settings. onResume then clears
     * it and runs checkBluetooth again.
     */
    private boolean returnedFromBtSettings = false;
    /**
     * Goes true when a command or status query is broadcast and stays true until statusReceiver
     * gets any broadcast. While it is true, sendDeviceCommand drops taps without any feedback.
     */
    private boolean commandBusy = false;
    /**
     * Command style learned from the status reply: 2 when the first status field is 11 characters
     * long, 1 otherwise. In mode 2 the last level command is kept in the "CURRENT_ZHILING"
     * preference, and the power button reuses it.
     */
    private int writeMode = 1;
    /**
     * Loop condition of the heartbeat thread. onDestroy sets it to false, and the loop notices
     * within about one second.
     */
    private boolean polling = true;
    /**
     * The location dialog sets this when it sends the user to settings. onResume then clears it
     * and runs checkBluetooth again.
     */
    private boolean locationRequested = false;
    /**
     * Set when the move-to-back broadcast stops the motor. While it is set, the disconnect toast
     * is different, and once commandQueue drains, processCommandQueue disconnects and finishes the
     * activity. onResume resets it.
     */
    private boolean disconnecting = false;
    /**
     * Stays true while the camera, gallery or crop screen is open. This keeps the move-to-back
     * broadcast they cause from stopping the motor and closing the connection.
     */
    private boolean awaitingResult = false;

    /**
     * Holds the last instance that ran onActivityCreated. getInstance returns it, so it is null
     * before the first instance gets there.
     */
    private static RemoteControlFragment instance;

    public static RemoteControlFragment getInstance() {
        return instance;
    }

    /**
     * Returns the connected device, or null when nothing is connected, the list is empty or
     * currentIndex is out of range. Any exception while reading also gives null.
     * loadScheduledTasks relies on that null to skip its work.
     */
    public static Device getCurrentDevice() {
        try {
            if (AppConfig.deviceConnected && devices != null && devices.size() > 0 && currentIndex >= 0) {
                if (currentIndex > devices.size() - 1) {
                    return null;
                }
                return devices.get(currentIndex);
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.remotecontrolfragment, viewGroup, false);
    }

    /**
     * Reads the device passed by the launching activity, resets the connection and busy state, and
     * loads the background image. bindViews must run first, because the image callbacks use
     * backgroundImage.
     */
    private void readIntentExtras() {
        // Starts at 0 so that no preset text is highlighted for the new session.
        lightMode = 0;
        Intent intent = getActivity().getIntent();
        deviceName = intent.getStringExtra("devicename");
        if (!TextUtils.isEmpty(deviceName)) {
            // Example: "Ab-C" becomes "ab_c". A null or empty extra is left as it is.
            deviceName = deviceName.replace("-", "_").toLowerCase();
        }
        deviceAddress = intent.getStringExtra("deviceaddress");
        // Gives 0 when the extra is absent.
        signal = intent.getIntExtra("devicesignal", 0);
        // Reset here so nothing is sent before the service reports ACTION_GATT_CONNECTED for this
        // session.
        AppConfig.deviceConnected = false;
        commandBusy = false;

        App.getImageLoader().displayImage("drawable://" + R.drawable.image_1, backgroundImage, App.displayOptions, new ImageLoadingAdapter() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                // The loader can report success with no bitmap or no view, so this case takes the
                // same fallback as a failure.
                if (view == null || bitmap == null) {
                    Bitmap defaultImage = BitmapUtil.decodeBitmap(RemoteControlFragment.this.getResources(), R.drawable.image_1, AppConfig.decodeSize);
                    if (defaultImage == null) {
                        RemoteControlFragment.this.getActivity().findViewById(R.id.remotecontrolfragment_mainid).setBackgroundColor(RemoteControlFragment.this.getResources().getColor(R.color.bgcolor));
                        return;
                    }
                    RemoteControlFragment.this.backgroundImage.setImageBitmap(defaultImage);
                    return;
                }
                // A real bitmap is faded in over AppConfig.fadeDuration.
                App.showBitmapWithFade(RemoteControlFragment.this.getActivity(), RemoteControlFragment.this.backgroundImage, bitmap, AppConfig.fadeDuration);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                Bitmap bitmap = BitmapUtil.decodeBitmap(RemoteControlFragment.this.getResources(), R.drawable.image_1, AppConfig.decodeSize);
                if (bitmap == null) {
                    RemoteControlFragment.this.getActivity().findViewById(R.id.remotecontrolfragment_mainid).setBackgroundColor(RemoteControlFragment.this.getResources().getColor(R.color.bgcolor));
                } else {
                    RemoteControlFragment.this.backgroundImage.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Binding comes first so the heartbeat can find the service. The heartbeat only sends while
     * AppConfig.deviceConnected is true, and the GATT-connected broadcast is what sets that.
     */
    private void startServices() {
        bindBleService();
        startHeartbeat();
    }

    /**
     * Runs only when heartbeatEnabled. While polling, the thread sends one RSSI read a second
     * when connected; onDestroy clears polling and so ends it.
     */
    private void startHeartbeat() {
        if (!AppConfig.heartbeatEnabled) {
            return;
        }
        // The loop sleeps one second per pass, and an interrupt ends it. Its RSSI requests go out
        // through sendBroadcastValue from this background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // polling is tested again before each send, together with the connection flag.
                    while (RemoteControlFragment.this.polling) {
                        if (AppConfig.deviceConnected && RemoteControlFragment.this.polling) {
                            RemoteControlFragment.this.sendBroadcastValue(AppConfig.actionReadRssiRequest, null, null);
                        }
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Looks up every view through the activity rather than the fragment's root view. It must
     * therefore run once the activity's view tree holds the inflated layout, which is the case by
     * onActivityCreated.
     */
    private void bindViews() {
        backgroundImage = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_bg_ImageView);
        timerLayout = (LinearLayout) getActivity().findViewById(R.id.remotecontrolfragment_dingshirenwu_LinearLayout);
        timerImage = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_dingshirenwu_imageView);
        remoteLayout = (LinearLayout) getActivity().findViewById(R.id.remotecontrolfragment_yaokongqi_LinearLayout);
        remoteImage = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_yaokongqi_imageView);
        settingsLayout = (LinearLayout) getActivity().findViewById(R.id.remotecontrolfragment_shezhi_LinearLayout);
        settingsImage = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_shezhi_imageView);

        // The tabs are hidden here, even though their listeners are set below.
        timerLayout.setVisibility(View.GONE);
        remoteLayout.setVisibility(View.GONE);
        settingsLayout.setVisibility(View.GONE);

        // There are five panels, and updateConnectionView keeps at most one of them visible for a
        // known name.
        disconnectedView = getActivity().findViewById(R.id.remotecontrolfragment_disconnected);
        wujiConnectedView = getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected);
        yiluConnectedView = getActivity().findViewById(R.id.remotecontrolfragment_danlu_yilu_connected);
        otherConnectedView = getActivity().findViewById(R.id.remotecontrolfragment_danlu_other_connected);
        motorConnectedView = getActivity().findViewById(R.id.remotecontrolfragment_dianji_connected);

        disconnectedGroupLayout = (RelativeLayout) getActivity().findViewById(R.id.remotecontrolfragment_disconnected_tuan_RelativeLayout);
        disconnectedGroupImage = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_disconnected_tuan_ImageView);
        disconnectedGroupTag = (LinearLayout) getActivity().findViewById(R.id.remotecontrolfragment_disconnected_dianjituandetag_LinearLayout);
        disconnectedSearchButton = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_disconnected_sousuo_ImageView);

        wujiGroupLayout = (RelativeLayout) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_tuan_RelativeLayout);
        wujiGroupImage = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_tuan_ImageView);
        wujiGroupTag = (LinearLayout) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_dianjituandetag_LinearLayout);
        wujiSearchButton = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_sousuo_ImageView);
        wujiDeviceName = (TextView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_deviceName_TextView);
        wujiSignalValue = (TextView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_signalvalue_TextView);
        wujiSignal1 = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_signal_ImageView_1);
        wujiSignal2 = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_signal_ImageView_2);
        wujiSignal3 = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_signal_ImageView_3);
        wujiSignal4 = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_signal_ImageView_4);
        wujiSignal5 = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_signal_ImageView_5);
        upSeekBar = (SeekBar) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_seekbar_up);
        downSeekBar = (SeekBar) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_seekbar_down);
        wujiPowerButton = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_power_ImageView);
        warmLightText = (TextView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_nuanguang_TextView);
        neutralLightText = (TextView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_zhongxingguang_TextView);
        coolLightText = (TextView) getActivity().findViewById(R.id.remotecontrolfragment_wuji_connected_lengguang_TextView);

        yiluGroupLayout = (RelativeLayout) getActivity().findViewById(R.id.remotecontrolfragment_danlu_yilu_connected_tuan_RelativeLayout);
        yiluGroupImage = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_danlu_yilu_connected_tuan_ImageView);
        yiluGroupTag = (LinearLayout) getActivity().findViewById(R.id.remotecontrolfragment_danlu_yilu_connected_dianjituandetag_LinearLayout);
        yiluSearchButton = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_danlu_yilu_connected_sousuo_ImageView);
        yiluDeviceName = (TextView) getActivity().findViewById(R.id.remotecontrolfragment_danlu_yilu_connected_deviceName_TextView);
        yiluSignalValue = (TextView) getActivity().findViewById(R.id.remotecontrolfragment_danlu_yilu_connected_signalvalue_TextView);
        yiluSignal1 = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_danlu_yilu_connected_signal_ImageView_1);
        yiluSignal2 = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_danlu_yilu_connected_signal_ImageView_2);
        yiluSignal3 = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_danlu_yilu_connected_signal_ImageView_3);
        yiluSignal4 = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_danlu_yilu_connected_signal_ImageView_4);
        yiluSignal5 = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_danlu_yilu_connected_signal_ImageView_5);
        yiluPowerLayout = (LinearLayout) getActivity().findViewById(R.id.remotecontrolfragment_danlu_yilu_connected_power_LinearLayout);
        yiluPowerButton = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_danlu_yilu_connected_power_ImageView);

        otherGroupLayout = (RelativeLayout) getActivity().findViewById(R.id.remotecontrolfragment_danlu_other_connected_tuan_RelativeLayout);
        otherGroupImage = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_danlu_other_connected_tuan_ImageView);
        otherGroupTag = (LinearLayout) getActivity().findViewById(R.id.remotecontrolfragment_danlu_other_connected_dianjituandetag_LinearLayout);
        otherSearchButton = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_danlu_other_connected_sousuo_ImageView);
        otherDeviceName = (TextView) getActivity().findViewById(R.id.remotecontrolfragment_danlu_other_connected_deviceName_TextView);
        otherSignalValue = (TextView) getActivity().findViewById(R.id.remotecontrolfragment_danlu_other_connected_signalvalue_TextView);
        otherSignal1 = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_danlu_other_connected_signal_ImageView_1);
        otherSignal2 = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_danlu_other_connected_signal_ImageView_2);
        otherSignal3 = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_danlu_other_connected_signal_ImageView_3);
        otherSignal4 = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_danlu_other_connected_signal_ImageView_4);
        otherSignal5 = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_danlu_other_connected_signal_ImageView_5);
        otherPowerLayout = (LinearLayout) getActivity().findViewById(R.id.remotecontrolfragment_danlu_other_connected_power_LinearLayout);
        otherPowerButton = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_danlu_other_connected_power_ImageView);
        otherSwitch1Layout = (LinearLayout) getActivity().findViewById(R.id.remotecontrolfragment_danlu_other_connected_switch_1_LinearLayout);
        otherSwitch1Button = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_danlu_other_connected_switch_1_ImageView);
        otherSwitch2Layout = (LinearLayout) getActivity().findViewById(R.id.remotecontrolfragment_danlu_other_connected_switch_2_LinearLayout);
        otherSwitch2Button = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_danlu_other_connected_switch_2_ImageView);
        otherSwitch3Layout = (LinearLayout) getActivity().findViewById(R.id.remotecontrolfragment_danlu_other_connected_switch_3_LinearLayout);
        otherSwitch3Button = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_danlu_other_connected_switch_3_ImageView);
        otherSwitch4Layout = (LinearLayout) getActivity().findViewById(R.id.remotecontrolfragment_danlu_other_connected_switch_4_LinearLayout);
        otherSwitch4Button = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_danlu_other_connected_switch_4_ImageView);

        motorGroupLayout = (RelativeLayout) getActivity().findViewById(R.id.remotecontrolfragment_dianji_connected_tuan_RelativeLayout);
        motorGroupImage = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_dianji_connected_tuan_ImageView);
        motorGroupTag = (LinearLayout) getActivity().findViewById(R.id.remotecontrolfragment_dianji_connected_dianjituandetag_LinearLayout);
        motorSearchButton = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_dianji_connected_sousuo_ImageView);
        motorDeviceName = (TextView) getActivity().findViewById(R.id.remotecontrolfragment_dianji_connected_deviceName_TextView);
        motorSignalValue = (TextView) getActivity().findViewById(R.id.remotecontrolfragment_dianji_connected_signalvalue_TextView);
        motorSignal1 = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_dianji_connected_signal_ImageView_1);
        motorSignal2 = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_dianji_connected_signal_ImageView_2);
        motorSignal3 = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_dianji_connected_signal_ImageView_3);
        motorSignal4 = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_dianji_connected_signal_ImageView_4);
        motorSignal5 = (ImageView) getActivity().findViewById(R.id.remotecontrolfragment_dianji_connected_signal_ImageView_5);
        forwardButton = (MyButton) getActivity().findViewById(R.id.remotecontrolfragment_dianji_connected_zhengzhuanButton);
        reverseButton = (MyButton) getActivity().findViewById(R.id.remotecontrolfragment_dianji_connected_fanzhuanButton);
        selfLockButton = (MyButton) getActivity().findViewById(R.id.remotecontrolfragment_dianji_connected_zisuoButton);
        nameManageText = (TextView) getActivity().findViewById(R.id.remotecontrolfragment_dianji_connected_mingchengguanliTextView);
        noticeText = (TextView) getActivity().findViewById(R.id.remotecontrolfragment_dianji_connected_zhuyishixiangTextView);

        // The motor buttons get the MyButton motion listener instead of a click listener, so that
        // press and release can start and stop the motor.
        timerLayout.setOnClickListener(this);
        timerImage.setOnClickListener(this);
        remoteLayout.setOnClickListener(this);
        remoteImage.setOnClickListener(this);
        settingsLayout.setOnClickListener(this);
        settingsImage.setOnClickListener(this);

        wujiSearchButton.setOnClickListener(this);
        wujiGroupLayout.setOnClickListener(this);
        disconnectedSearchButton.setOnClickListener(this);

        upSeekBar.setOnSeekBarChangeListener(this);
        downSeekBar.setOnSeekBarChangeListener(this);
        wujiPowerButton.setOnClickListener(this);
        warmLightText.setOnClickListener(this);
        neutralLightText.setOnClickListener(this);
        coolLightText.setOnClickListener(this);

        yiluGroupLayout.setOnClickListener(this);
        yiluSearchButton.setOnClickListener(this);
        yiluPowerLayout.setOnClickListener(this);
        yiluPowerButton.setOnClickListener(this);

        otherGroupLayout.setOnClickListener(this);
        otherSearchButton.setOnClickListener(this);
        otherPowerLayout.setOnClickListener(this);
        otherPowerButton.setOnClickListener(this);
        otherSwitch1Layout.setOnClickListener(this);
        otherSwitch1Button.setOnClickListener(this);
        otherSwitch2Layout.setOnClickListener(this);
        otherSwitch2Button.setOnClickListener(this);
        otherSwitch3Layout.setOnClickListener(this);
        otherSwitch3Button.setOnClickListener(this);
        otherSwitch4Layout.setOnClickListener(this);
        otherSwitch4Button.setOnClickListener(this);

        motorGroupLayout.setOnClickListener(this);
        motorSearchButton.setOnClickListener(this);
        forwardButton.setOnMyButtonMotionEventListener(this);
        reverseButton.setOnMyButtonMotionEventListener(this);
        selfLockButton.setOnMyButtonMotionEventListener(this);
        nameManageText.setOnClickListener(this);
        noticeText.setOnClickListener(this);
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed. The result arrives in serviceConnection,
     * which starts either the connect or the scan.
     */
    private void bindBleService() {
        Intent intent = new Intent(getActivity(), BluetoothLeService.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // instance is published before anything else, so getInstance works as soon as the views
        // exist.
        instance = this;
        // Order matters here: views first, then the intent extras (which use backgroundImage),
        // then the service bind and heartbeat. The receiver is registered last.
        bindViews();
        readIntentExtras();
        startServices();
        if (getActivity() != null) {
            // From API 33 a runtime receiver must declare whether it is exported.
            // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app and the system, which
            // covers the broadcasts this fragment listens for.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(statusReceiver, buildStatusFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(statusReceiver, buildStatusFilter());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Maps a tapped view to a device name, a key string and a command, then passes all three to
     * sendDeviceCommand. Taps that open another screen or a dialog return early instead. No state
     * changes here; the reply handled in statusReceiver does that.
     */
    @Override
    public void onClick(View view) {
        String name;
        String actionName;
        String valueString;
        switch (view.getId()) {
            case R.id.remotecontrolfragment_danlu_other_connected_power_ImageView:
            case R.id.remotecontrolfragment_danlu_other_connected_power_LinearLayout:
                // Power toggles by sending all four switches off or all four on. The reply, not
                // this tap, updates powerOn.
                if (this.powerOn) {
                    name = this.devices.get(this.currentIndex).getName();
                    actionName = "单路_其他_电源";
                    valueString = "$CL0000,,,,,,,,,,,#";
                    break;
                }
                name = this.devices.get(this.currentIndex).getName();
                actionName = "单路_其他_电源";
                valueString = "$CL1111,,,,,,,,,,,#";
                break;
            case R.id.remotecontrolfragment_danlu_other_connected_sousuo_ImageView:
                // "搜索" is not one of the reply keys, so a data reply that arrives now only clears
                // pendingKey.
                this.pendingKey = "搜索";
                getActivity().startActivity(new Intent(getActivity(), DeviceScanActivity.class));
                return;
            case R.id.remotecontrolfragment_danlu_other_connected_switch_1_ImageView:
            case R.id.remotecontrolfragment_danlu_other_connected_switch_1_LinearLayout:
                // Each switch sends the current flags of the other three with its own flag
                // flipped. Example: switchStates {1,0,1,0} and a tap on switch 2 give
                // "$CL1110,,,,,,,,,,,#".
                if (this.switchStates[0] == 0) {
                    name = this.devices.get(this.currentIndex).getName();
                    actionName = "单路_其他_黄色按钮";
                    valueString = "$CL" + "1" + this.switchStates[1] + this.switchStates[2] + this.switchStates[3] + ",,,,,,,,,,,#";
                    break;
                }
                name = this.devices.get(this.currentIndex).getName();
                actionName = "单路_其他_黄色按钮";
                valueString = "$CL" + "0" + this.switchStates[1] + this.switchStates[2] + this.switchStates[3] + ",,,,,,,,,,,#";
                break;
            case R.id.remotecontrolfragment_danlu_other_connected_switch_2_ImageView:
            case R.id.remotecontrolfragment_danlu_other_connected_switch_2_LinearLayout:
                if (this.switchStates[1] == 0) {
                    name = this.devices.get(this.currentIndex).getName();
                    actionName = "单路_其他_绿色按钮";
                    valueString = "$CL" + this.switchStates[0] + "1" + this.switchStates[2] + this.switchStates[3] + ",,,,,,,,,,,#";
                    break;
                }
                name = this.devices.get(this.currentIndex).getName();
                actionName = "单路_其他_绿色按钮";
                valueString = "$CL" + this.switchStates[0] + "0" + this.switchStates[2] + this.switchStates[3] + ",,,,,,,,,,,#";
                break;
            case R.id.remotecontrolfragment_danlu_other_connected_switch_3_ImageView:
            case R.id.remotecontrolfragment_danlu_other_connected_switch_3_LinearLayout:
                if (this.switchStates[2] == 0) {
                    name = this.devices.get(this.currentIndex).getName();
                    actionName = "单路_其他_蓝色按钮";
                    valueString = "$CL" + this.switchStates[0] + this.switchStates[1] + "1" + this.switchStates[3] + ",,,,,,,,,,,#";
                    break;
                }
                name = this.devices.get(this.currentIndex).getName();
                actionName = "单路_其他_蓝色按钮";
                valueString = "$CL" + this.switchStates[0] + this.switchStates[1] + "0" + this.switchStates[3] + ",,,,,,,,,,,#";
                break;
            case R.id.remotecontrolfragment_danlu_other_connected_switch_4_ImageView:
            case R.id.remotecontrolfragment_danlu_other_connected_switch_4_LinearLayout:
                if (this.switchStates[3] == 0) {
                    name = this.devices.get(this.currentIndex).getName();
                    actionName = "单路_其他_粉红色按钮";
                    valueString = "$CL" + this.switchStates[0] + this.switchStates[1] + this.switchStates[2] + "1" + ",,,,,,,,,,,#";
                    break;
                }
                name = this.devices.get(this.currentIndex).getName();
                actionName = "单路_其他_粉红色按钮";
                valueString = "$CL" + this.switchStates[0] + this.switchStates[1] + this.switchStates[2] + "0" + ",,,,,,,,,,,#";
                break;
            case R.id.remotecontrolfragment_danlu_other_connected_tuan_RelativeLayout:
            case R.id.remotecontrolfragment_danlu_yilu_connected_tuan_RelativeLayout:
            case R.id.remotecontrolfragment_dianji_connected_tuan_RelativeLayout:
            case R.id.remotecontrolfragment_wuji_connected_tuan_RelativeLayout:
                // Cleared so that a data reply arriving while the image dialog is open changes
                // nothing.
                this.pendingKey = "";
                showImageSourceDialog();
                return;
            case R.id.remotecontrolfragment_danlu_yilu_connected_power_ImageView:
            case R.id.remotecontrolfragment_danlu_yilu_connected_power_LinearLayout:
                if (this.powerOn) {
                    name = this.devices.get(this.currentIndex).getName();
                    actionName = "单路_一路_电源";
                    valueString = "$CL0000,,,,,,,,,,,#";
                    break;
                }
                name = this.devices.get(this.currentIndex).getName();
                actionName = "单路_一路_电源";
                valueString = "$CL1111,,,,,,,,,,,#";
                break;
            case R.id.remotecontrolfragment_danlu_yilu_connected_sousuo_ImageView:
                this.pendingKey = "搜索";
                getActivity().startActivity(new Intent(getActivity(), DeviceScanActivity.class));
                return;
            case R.id.remotecontrolfragment_dianji_connected_mingchengguanliTextView:
                startActivity(new Intent(getActivity(), NameManageListActivity.class));
                return;
            case R.id.remotecontrolfragment_dianji_connected_sousuo_ImageView:
                this.pendingKey = "搜索";
                getActivity().startActivity(new Intent(getActivity(), DeviceScanActivity.class));
                return;
            case R.id.remotecontrolfragment_dianji_connected_zhuyishixiangTextView:
                showUsageTips();
                return;
            case R.id.remotecontrolfragment_disconnected_sousuo_ImageView:
                this.pendingKey = "搜索";
                getActivity().startActivity(new Intent(getActivity(), DeviceScanActivity.class));
                return;
            // The three preset texts send fixed level pairs, and the preset replies in
            // statusReceiver set the seek bars to the same pairs.
            case R.id.remotecontrolfragment_wuji_connected_lengguang_TextView:
                name = this.devices.get(this.currentIndex).getName();
                actionName = "无极_冷光";
                valueString = "$CP025025,,,,,,,,,#";
                break;
            case R.id.remotecontrolfragment_wuji_connected_nuanguang_TextView:
                name = this.devices.get(this.currentIndex).getName();
                actionName = "无极_暖光";
                valueString = "$CP999999,,,,,,,,,#";
                break;
            case R.id.remotecontrolfragment_wuji_connected_power_ImageView:
                // Off sends the zero pair. On in writeMode 1 sends a fixed default pair. On in
                // writeMode 2 resends the saved "CURRENT_ZHILING" command so the last levels come
                // back, falling back to the default when nothing is saved or the saved command is
                // the zero pair. Any other writeMode does nothing.
                if (this.powerOn) {
                    name = this.devices.get(this.currentIndex).getName();
                    actionName = "无极_电源";
                    valueString = "$CP000000,,,,,,,,,#";
                    break;
                } else if (this.writeMode == 1) {
                    name = this.devices.get(this.currentIndex).getName();
                    actionName = "无极_电源";
                    valueString = "$CP500500,,,,,,,,,#";
                    break;
                } else if (this.writeMode == 2) {
                    String currentZhiLing = PrefsHelper.getString(getActivity(), "CURRENT_ZHILING");
                    if (TextUtils.isEmpty(currentZhiLing) || currentZhiLing.equals("$CP000000,,,,,,,,,#")) {
                        currentZhiLing = "$CP500500,,,,,,,,,#";
                    }
                    // Sent here and then returned, because the command string was read from
                    // preferences rather than chosen by a case.
                    sendDeviceCommand(this.devices.get(this.currentIndex).getName(), "无极_电源", currentZhiLing);
                    return;
                } else {
                    return;
                }
            case R.id.remotecontrolfragment_wuji_connected_sousuo_ImageView:
                this.pendingKey = "搜索";
                getActivity().startActivity(new Intent(getActivity(), DeviceScanActivity.class));
                return;
            case R.id.remotecontrolfragment_wuji_connected_zhongxingguang_TextView:
                name = this.devices.get(this.currentIndex).getName();
                actionName = "无极_中性光";
                valueString = "$CP010555,,,,,,,,,#";
                break;
            default:
                // The tabs and any other view fall through to handleNavClick, with pendingKey
                // cleared first.
                this.pendingKey = "";
                handleNavClick(view);
                return;
        }
        sendDeviceCommand(name, actionName, valueString);
    }

    /**
     * Sends only when connected, powered on, the level (progress / progressScale) is at least 1,
     * and the change came from the user. That last test keeps setProgress calls made by replies
     * from echoing a command back. Example: progress 99 gives level 0, so nothing is sent.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!AppConfig.deviceConnected) {
            showDisconnectedDialog();
        } else if (!this.powerOn) {
            showToast("请先开启设备");
        } else if (progress / this.progressScale > 0) {
            if (!fromUser) {
                return;
            }
            sendBrightnessCommand();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Sends the final position once the finger lifts. sendBrightnessCommand skips it when the
     * levels equal the last pair sent during the drag.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (!AppConfig.deviceConnected) {
            showDisconnectedDialog();
        } else if (!this.powerOn) {
            showToast("请先开启设备");
        } else if (seekBar.getProgress() / this.progressScale > 0) {
            sendBrightnessCommand();
        }
    }

    @Override
    public void onResume() {
        // onActivityResult runs before onResume. When it has just started the crop screen
        // (cropping is true), awaitingResult must stay true for that screen, so only the flag is
        // cleared. On any other resume, awaitingResult is reset.
        if (this.cropping) {
            this.cropping = false;
        } else {
            this.awaitingResult = false;
        }
        this.disconnecting = false;
        // Coming back from the location or Bluetooth settings screen reruns the checks, which
        // start the scan if everything is now on.
        if (this.locationRequested) {
            this.locationRequested = false;
            checkBluetooth();
        } else if (this.returnedFromBtSettings) {
            this.returnedFromBtSettings = false;
            checkBluetooth();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Stops the heartbeat through polling and cancels the timer. It then sets handler to null, so
     * the timer, the scan callback and the database thread, which all test it for null, post
     * nothing to a destroyed fragment. Any exception during teardown is swallowed, so bleService
     * is still cleared at the end.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            this.polling = false;
            // Cancelling drops the pending timeout task, so it cannot post message 2 later.
            this.scanTimer.cancel();
            if (getActivity() != null) {
                getActivity().unregisterReceiver(this.statusReceiver);
                getActivity().unbindService(this.serviceConnection);
            }
            // devices is static, so it is cleared here to keep the next instance from seeing old
            // entries.
            this.devices.clear();
            this.handler.removeMessages(2);
            this.handler = null;
            AppConfig.deviceConnected = false;
        } catch (Exception e) {
        }
        this.bleService = null;
    }

    /**
     * Receives the bound BluetoothLeService. With no address from the intent it starts a scan.
     * With an address, it adds that device to devices if the address is not there yet and posts
     * message 0, which saves, sorts and connects through the handler.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BluetoothLeService.LocalBinder localBinder = (BluetoothLeService.LocalBinder) iBinder;
            RemoteControlFragment.this.bleService = localBinder.getService();
            // If the service cannot initialize, the activity is closed and nothing else runs.
            if (!RemoteControlFragment.this.bleService.initialize()) {
                Toast.makeText(RemoteControlFragment.this.getActivity(), "蓝牙设备出错!", Toast.LENGTH_LONG).show();
                RemoteControlFragment.this.getActivity().finish();
                return;
            }
            if (TextUtils.isEmpty(RemoteControlFragment.this.deviceAddress)) {
                RemoteControlFragment.this.showProgressDialog("正在搜索中...", false);
                RemoteControlFragment.this.checkBluetooth();
                return;
            }
            if (!RemoteControlFragment.this.containsAddress(RemoteControlFragment.devices, RemoteControlFragment.this.deviceAddress)) {
                Device device = new Device();
                device.setAddress(RemoteControlFragment.this.deviceAddress);
                device.setName(RemoteControlFragment.this.deviceName.toLowerCase().replace("-", "_"));
                device.setNote(RemoteControlFragment.this.deviceName.toLowerCase().replace("-", "_"));
                // Stores the magnitude so this entry sorts together with scanned devices: -67
                // becomes 67.
                device.setSignal(RemoteControlFragment.this.signal < 0 ? -RemoteControlFragment.this.signal : RemoteControlFragment.this.signal);
                RemoteControlFragment.devices.add(device);
            }
            if (RemoteControlFragment.this.handler != null) {
                RemoteControlFragment.this.handler.sendEmptyMessage(0);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            RemoteControlFragment.this.bleService = null;
        }
    };
    /**
     * Runs on the main thread and sequences the connect. Message 2 ends a scan and posts 0.
     * Message 0 either saves the found devices, which posts 1, or shows the empty state. Message 1
     * sorts, picks the first device, updates the screen and connects.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    // When devices were found, saveScannedDevices runs on a background thread and
                    // posts message 1 when it is done.
                    if (RemoteControlFragment.devices != null && RemoteControlFragment.devices.size() > 0) {
                        RemoteControlFragment.this.saveScannedDevices();
                        return;
                    }
                    RemoteControlFragment.this.updateConnectionView("");
                    RemoteControlFragment.this.dismissProgressDialog();
                    Toast.makeText(RemoteControlFragment.this.getActivity(), RemoteControlFragment.this.noDeviceText, Toast.LENGTH_LONG).show();
                    // The usage tips show automatically only once. The preference is set to 1
                    // before the dialog shows, so a failure in the dialog does not repeat it.
                    if (PrefsHelper.getInt(RemoteControlFragment.this.getActivity(), "zhuyishixiang", 0) == 0) {
                        PrefsHelper.putInt(RemoteControlFragment.this.getActivity(), "zhuyishixiang", 1);
                        RemoteControlFragment.this.showUsageTips();
                    }
                    return;
                case 1:
                    // The signal holds the RSSI magnitude, so an ascending sort puts the strongest
                    // first. A device at -45 (45) comes before one at -80 (80).
                    RemoteControlFragment.devices = RemoteControlFragment.this.sortBySignal(RemoteControlFragment.devices);
                    // An empty list after sorting leads to the same empty state as case 0.
                    if (RemoteControlFragment.devices == null || RemoteControlFragment.devices.size() <= 0) {
                        RemoteControlFragment.this.updateConnectionView("");
                        RemoteControlFragment.this.dismissProgressDialog();
                        Toast.makeText(RemoteControlFragment.this.getActivity(), RemoteControlFragment.this.noDeviceText, Toast.LENGTH_LONG).show();
                        if (PrefsHelper.getInt(RemoteControlFragment.this.getActivity(), "zhuyishixiang", 0) == 0) {
                            PrefsHelper.putInt(RemoteControlFragment.this.getActivity(), "zhuyishixiang", 1);
                            RemoteControlFragment.this.showUsageTips();
                        }
                        return;
                    }
                    // After the sort, the strongest device is at index 0, and that is the one
                    // connected.
                    RemoteControlFragment.this.deviceAddress = RemoteControlFragment.devices.get(0).getAddress();
                    RemoteControlFragment.currentIndex = 0;
                    String name = RemoteControlFragment.devices.get(RemoteControlFragment.currentIndex).getName();
                    // photoName and the cached image are keyed by address, so each device keeps
                    // its own picture.
                    RemoteControlFragment.this.setPhotoName(RemoteControlFragment.devices.get(RemoteControlFragment.currentIndex).getAddress());
                    RemoteControlFragment.this.showDeviceImage(RemoteControlFragment.devices.get(RemoteControlFragment.currentIndex).getAddress(), name, null);
                    RemoteControlFragment.this.dismissProgressDialog();
                    if (PrefsHelper.getInt(RemoteControlFragment.this.getActivity(), "zhuyishixiang", 0) == 0) {
                        PrefsHelper.putInt(RemoteControlFragment.this.getActivity(), "zhuyishixiang", 1);
                        RemoteControlFragment.this.showUsageTips();
                    }
                    // The panel is chosen by name, while the label shows the note, or the name
                    // when the note is empty.
                    RemoteControlFragment.this.updateConnectionView(name);
                    String note = RemoteControlFragment.devices.get(RemoteControlFragment.currentIndex).getNote();
                    String displayName = TextUtils.isEmpty(note) ? RemoteControlFragment.devices.get(RemoteControlFragment.currentIndex).getName() : note;
                    RemoteControlFragment.this.setDeviceNameText(name, displayName);
                    RemoteControlFragment.this.updateSwitchVisibility(name);
                    RemoteControlFragment.this.showSignalLevel(name, RemoteControlFragment.devices.get(RemoteControlFragment.currentIndex).getSignal());
                    if (RemoteControlFragment.this.getActivity() != null) {
                        HashMap paramsMap = new HashMap();
                        paramsMap.put("device_address", RemoteControlFragment.devices.get(RemoteControlFragment.currentIndex).getAddress());
                        paramsMap.put("originDeviceName", name);
                        // Reported with the address and the name used to pick the panel. It is
                        // skipped when the fragment is detached.
                        AnalyticsHelper.trackEventValue(RemoteControlFragment.this.getActivity().getApplicationContext(), "device", paramsMap, 1);
                    }

                    // The connect comes last, after the screen is ready. Its outcome arrives as
                    // GATT broadcasts in statusReceiver.
                    RemoteControlFragment.this.bleService.connect(RemoteControlFragment.devices.get(RemoteControlFragment.currentIndex).getAddress());
                    return;
                case 2:
                    // Message 2 comes from the 10-second timer and also from leScanCallback for
                    // each newly added device, so a scan usually ends at the first matching
                    // device. Any others added before this message runs stay in the list and are
                    // sorted.
                    if (RemoteControlFragment.this.scanTimer != null) {
                        RemoteControlFragment.this.scanTimer.cancel();
                        RemoteControlFragment.this.scanTimer = new Timer();
                    }
                    if (RemoteControlFragment.this.bluetoothAdapter != null) {
                        RemoteControlFragment.this.bluetoothAdapter.stopLeScan(RemoteControlFragment.this.leScanCallback);
                    }
                    if (RemoteControlFragment.this.handler != null) {
                        RemoteControlFragment.this.handler.sendEmptyMessage(0);
                    }
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * cropImage sets this and onResume consumes it; see onResume for the order it handles.
     */
    private boolean cropping = false;
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            // Keeps only named devices whose lowercased name is one of AppConfig.pageTags, and
            // keeps each address only once. The match uses the lowercased name as reported, while
            // the stored name also has "-" turned into "_". The stored signal is the magnitude of
            // rssi.
            if (bluetoothDevice != null) {
                String name = bluetoothDevice.getName();
                if (TextUtils.isEmpty(name)) {
                    return;
                }
                if (RemoteControlFragment.this.isInArray(AppConfig.pageTags, name.toLowerCase())) {
                    Log.i("deviceName", name);
                    if (!RemoteControlFragment.this.containsAddress(RemoteControlFragment.devices, bluetoothDevice.getAddress())) {
                        Device device = new Device();
                        device.setAddress(bluetoothDevice.getAddress());
                        device.setName(bluetoothDevice.getName().toLowerCase().replace("-", "_"));
                        device.setNote(bluetoothDevice.getName().toLowerCase().replace("-", "_"));
                        device.setSignal(rssi < 0 ? -rssi : rssi);
                        RemoteControlFragment.devices.add(device);
                        // Posting message 2 stops the scan on the main thread as soon as a new
                        // device is added.
                        if (RemoteControlFragment.this.handler != null) {
                            RemoteControlFragment.this.handler.sendEmptyMessage(2);
                        }
                    }
                }
            }
        }
    };
    /**
     * Each broadcast first dismisses the open dialog and clears commandBusy, so any reply, error
     * or status update unlocks sendDeviceCommand. It then dispatches on the action. Actions in
     * buildStatusFilter that no branch names, such as the per-command responses, stop after that
     * unlock.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RemoteControlFragment.this.dismissDialog();
            RemoteControlFragment.this.commandBusy = false;
            if (AppConfig.actionMoveToBack.equalsIgnoreCase(action)) {
                // While the camera, gallery or crop screen is open, this broadcast is ignored.
                // Otherwise the motor gets the stop command, and once the queue drains,
                // processCommandQueue disconnects and finishes.
                if (!RemoteControlFragment.this.awaitingResult) {
                    RemoteControlFragment.this.disconnecting = true;
                    RemoteControlFragment.this.onButtonStop(null, false);
                }
            } else if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                AppConfig.deviceConnected = true;
                // The service is told the device name. Handler case 1 set currentIndex before the
                // connect, so it points at this device.
                RemoteControlFragment.this.bleService.setDeviceName(RemoteControlFragment.devices.get(RemoteControlFragment.currentIndex).getName());
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                RemoteControlFragment.this.dismissProgressDialog();
                RemoteControlFragment.this.updateConnectionView("");
                AppConfig.deviceConnected = false;
                // The toast differs: an unexpected drop asks for a rescan, while a drop during the
                // move-to-back shutdown only reports the disconnect.
                if (!RemoteControlFragment.this.disconnecting) {
                    Toast.makeText(RemoteControlFragment.this.getActivity(), "已经断开,请重新扫描连接 ", Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(RemoteControlFragment.this.getActivity(), "已经断开连接", Toast.LENGTH_LONG).show();
            } else if (AppConfig.actionError.equals(action) || AppConfig.actionErrorResponse.equals(action)) {
                String errorValue = intent.getStringExtra("value");
                // Errors clear commandQueue through processCommandQueue, which also finishes the
                // activity if a shutdown is waiting.
                RemoteControlFragment.this.processCommandQueue(errorValue, false, true);
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // value is parsed as a number, and only a positive count continues. Every name
                // except pageTags[5] gets a status query, whose reply drives the rest of the
                // setup. pageTags[5] just shows its panel.
                if (Integer.parseInt(intent.getStringExtra("value")) > 0) {
                    String discoveredName = RemoteControlFragment.devices.get(RemoteControlFragment.currentIndex).getName();
                    if (TextUtils.isEmpty(discoveredName) || !discoveredName.equals(AppConfig.pageTags[5])) {
                        RemoteControlFragment.this.queryStatus();
                        return;
                    }
                    RemoteControlFragment.this.dismissProgressDialog();
                    RemoteControlFragment.this.updateConnectionView(RemoteControlFragment.devices.get(RemoteControlFragment.currentIndex).getName());
                }
            } else if (!BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                // Both data-available actions skip this block and reach the reply handling below.
                // Every other action is handled inside this block and returns.
                if (!AppConfig.actionDataAvailable.equals(action)) {
                    if (AppConfig.actionDeviceStatusResponse.equals(action)) {
                        String status = intent.getStringExtra("value");
                        if (TextUtils.isEmpty(status)) {
                            // A missing status is read as this all-zero status. It then passes the
                            // 11-character check below, which sets writeMode 2 with both levels at
                            // 0.
                            status = "$SL00000000,,,,,,,#";
                        }
                        String statusName = RemoteControlFragment.devices.get(RemoteControlFragment.currentIndex).getName();
                        // Only names outside pageTags[2..5] carry levels. Example:
                        // "$SL11250500,,,,,,,#" has the first field "$SL11250500" (11 characters),
                        // so up is "250" and down is "500". The seek bars go to 25000 and 50000,
                        // and "$CP250500,,,,,,,,,#" is saved for the power button.
                        if (TextUtils.isEmpty(statusName) || !(statusName.equals(AppConfig.pageTags[2]) || statusName.equals(AppConfig.pageTags[3]) || statusName.equals(AppConfig.pageTags[4]) || statusName.equals(AppConfig.pageTags[5]))) {
                            String[] parts = status.split(",");
                            // parts[0] is the text before the first comma.
                            if (parts[0].length() == 11) {
                                RemoteControlFragment.this.writeMode = 2;
                                String upText = status.substring(5, 8);
                                String downText = status.substring(8, 11);
                                int upLevel = Integer.parseInt(upText);
                                int downLevel = Integer.parseInt(downText);
                                RemoteControlFragment.this.upSeekBar.setProgress(RemoteControlFragment.this.progressScale * upLevel);
                                RemoteControlFragment.this.downSeekBar.setProgress(RemoteControlFragment.this.progressScale * downLevel);
                                PrefsHelper.putString(RemoteControlFragment.this.getActivity(), "CURRENT_ZHILING", "$CP" + upText + downText + ",,,,,,,,,#");
                            } else {
                                RemoteControlFragment.this.writeMode = 1;
                            }
                        }
                        // The fifth character decides power: "$SL00" and "$SL10" mean off, while
                        // "$SL11" and "$SL01" mean on. Any other prefix leaves the status string
                        // unchanged, and since it is not "1" it also counts as off.
                        if (status.startsWith("$SL00") || status.startsWith("$SL10")) {
                            status = "0";
                        } else if (status.startsWith("$SL11") || status.startsWith("$SL01")) {
                            status = "1";
                        }
                        if (!TextUtils.isEmpty(status) && "1".equals(status)) {
                            RemoteControlFragment.this.powerOn = true;
                            RemoteControlFragment.this.setPowerImage(RemoteControlFragment.devices.get(RemoteControlFragment.currentIndex).getName(), true);
                            // For the switch devices, power on shows all four switches on,
                            // matching the "$CL1111" that the power button sends.
                            if (!TextUtils.isEmpty(statusName) && (statusName.equals(AppConfig.pageTags[2]) || statusName.equals(AppConfig.pageTags[3]) || statusName.equals(AppConfig.pageTags[4]))) {
                                RemoteControlFragment.this.switchStates[0] = 1;
                                RemoteControlFragment.this.switchStates[1] = 1;
                                RemoteControlFragment.this.switchStates[2] = 1;
                                RemoteControlFragment.this.switchStates[3] = 1;
                                RemoteControlFragment.this.otherSwitch1Button.setImageResource(R.drawable.yellow_circle);
                                RemoteControlFragment.this.otherSwitch2Button.setImageResource(R.drawable.green_circle);
                                RemoteControlFragment.this.otherSwitch3Button.setImageResource(R.drawable.blue_circle);
                                RemoteControlFragment.this.otherSwitch4Button.setImageResource(R.drawable.pink_circle);
                            }
                        } else {
                            RemoteControlFragment.this.powerOn = false;
                            RemoteControlFragment.this.setPowerImage(RemoteControlFragment.devices.get(RemoteControlFragment.currentIndex).getName(), false);
                            if (!TextUtils.isEmpty(statusName) && (statusName.equals(AppConfig.pageTags[2]) || statusName.equals(AppConfig.pageTags[3]) || statusName.equals(AppConfig.pageTags[4]))) {
                                RemoteControlFragment.this.switchStates[0] = 0;
                                RemoteControlFragment.this.switchStates[1] = 0;
                                RemoteControlFragment.this.switchStates[2] = 0;
                                RemoteControlFragment.this.switchStates[3] = 0;
                                RemoteControlFragment.this.otherSwitch1Button.setImageResource(R.drawable.transpant_circle);
                                RemoteControlFragment.this.otherSwitch2Button.setImageResource(R.drawable.transpant_circle);
                                RemoteControlFragment.this.otherSwitch3Button.setImageResource(R.drawable.transpant_circle);
                                RemoteControlFragment.this.otherSwitch4Button.setImageResource(R.drawable.transpant_circle);
                            }
                        }
                        // Every named device except pageTags[5] gets a clock sync next, and the
                        // reply to that sync starts loadScheduledTasks.
                        if (!TextUtils.isEmpty(statusName) && !statusName.equals(AppConfig.pageTags[5])) {
                            RemoteControlFragment.this.sendTimeSync();
                        }
                        return;
                    } else if (AppConfig.actionReadRssiResponse.equals(action)) {
                        try {
                            // The RSSI sign is dropped to match the stored signal. A missing or
                            // non-numeric value is ignored.
                            int rssi = Integer.parseInt(intent.getStringExtra("value"));
                            if (rssi < 0) {
                                rssi = -rssi;
                            }
                            // Refreshes the bar count on the panel for the current device's name.
                            RemoteControlFragment.this.showSignalLevel(RemoteControlFragment.devices.get(RemoteControlFragment.currentIndex).getName(), rssi);
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    } else if (AppConfig.actionSendTimeResponse.equals(action)) {
                        // This is the last step of the setup chain: status reply, then clock sync,
                        // then the stored timed tasks are sent.
                        RemoteControlFragment.this.loadScheduledTasks();
                        return;
                    } else if (action.equals(AppConfig.actionTimingResponse)) {
                        return;
                    } else {
                        // Motor echoes go to processCommandQueue, which drops the matching head
                        // and writes the next command.
                        if (action.equals(AppConfig.actionDianjiClickResponse)) {
                            RemoteControlFragment.this.processCommandQueue(intent.getStringExtra("value"), false, false);
                        }
                        return;
                    }
                } else if (TextUtils.isEmpty(RemoteControlFragment.this.pendingKey)) {
                    // replies are only applied while a button command is pending
                    return;
                }
                // value is the device's reply. The branch is chosen first by the current device
                // name and then by pendingKey.
                String value = intent.getStringExtra("value");
                String name = RemoteControlFragment.devices.get(RemoteControlFragment.currentIndex).getName();
                if (TextUtils.isEmpty(name) || !AppConfig.pageTags[0].equals(name)) {
                    if (TextUtils.isEmpty(name) || !AppConfig.pageTags[1].equals(name)) {
                        if (!TextUtils.isEmpty(name) && (AppConfig.pageTags[2].equals(name) || AppConfig.pageTags[3].equals(name) || AppConfig.pageTags[4].equals(name))) {
                            // The power reply is compared with the exact on and off strings; any
                            // other value changes nothing.
                            if ("单路_其他_电源".equals(RemoteControlFragment.this.pendingKey)) {
                                if (!TextUtils.isEmpty(value)) {
                                    if ("$CL0000,,,,,,,,,,,#".equals(value)) {
                                        RemoteControlFragment.this.powerOn = false;
                                        RemoteControlFragment.this.otherPowerButton.setImageResource(R.drawable.image_12);
                                        RemoteControlFragment.this.otherSwitch1Button.setImageResource(R.drawable.transpant_circle);
                                        RemoteControlFragment.this.otherSwitch2Button.setImageResource(R.drawable.transpant_circle);
                                        RemoteControlFragment.this.otherSwitch3Button.setImageResource(R.drawable.transpant_circle);
                                        RemoteControlFragment.this.otherSwitch4Button.setImageResource(R.drawable.transpant_circle);
                                        RemoteControlFragment.this.switchStates[0] = 0;
                                        RemoteControlFragment.this.switchStates[1] = 0;
                                        RemoteControlFragment.this.switchStates[2] = 0;
                                        RemoteControlFragment.this.switchStates[3] = 0;
                                    } else if ("$CL1111,,,,,,,,,,,#".equals(value)) {
                                        RemoteControlFragment.this.powerOn = true;
                                        RemoteControlFragment.this.otherPowerButton.setImageResource(R.drawable.image_11);
                                        RemoteControlFragment.this.otherSwitch1Button.setImageResource(R.drawable.yellow_circle);
                                        RemoteControlFragment.this.otherSwitch2Button.setImageResource(R.drawable.green_circle);
                                        RemoteControlFragment.this.otherSwitch3Button.setImageResource(R.drawable.blue_circle);
                                        RemoteControlFragment.this.otherSwitch4Button.setImageResource(R.drawable.pink_circle);
                                        RemoteControlFragment.this.switchStates[0] = 1;
                                        RemoteControlFragment.this.switchStates[1] = 1;
                                        RemoteControlFragment.this.switchStates[2] = 1;
                                        RemoteControlFragment.this.switchStates[3] = 1;
                                    }
                                }
                            } else if ("单路_其他_黄色按钮".equals(RemoteControlFragment.this.pendingKey)) {
                                // Switch replies are not read. Instead, the flag of the pending
                                // switch is flipped locally, and the power icon is recomputed as
                                // on when any flag is on. Example: {1,0,0,0} with a reply to
                                // switch 1 becomes {0,0,0,0} and shows power off.
                                if (RemoteControlFragment.this.switchStates[0] == 0) {
                                    RemoteControlFragment.this.switchStates[0] = 1;
                                    RemoteControlFragment.this.otherSwitch1Button.setImageResource(R.drawable.yellow_circle);
                                } else {
                                    RemoteControlFragment.this.switchStates[0] = 0;
                                    RemoteControlFragment.this.otherSwitch1Button.setImageResource(R.drawable.transpant_circle);
                                }
                                if (RemoteControlFragment.this.switchStates[0] == 0 && RemoteControlFragment.this.switchStates[1] == 0 && RemoteControlFragment.this.switchStates[2] == 0 && RemoteControlFragment.this.switchStates[3] == 0) {
                                    RemoteControlFragment.this.otherPowerButton.setImageResource(R.drawable.image_12);
                                    RemoteControlFragment.this.powerOn = false;
                                } else {
                                    RemoteControlFragment.this.powerOn = true;
                                    RemoteControlFragment.this.otherPowerButton.setImageResource(R.drawable.image_11);
                                }
                            } else if ("单路_其他_绿色按钮".equals(RemoteControlFragment.this.pendingKey)) {
                                if (RemoteControlFragment.this.switchStates[1] == 0) {
                                    RemoteControlFragment.this.switchStates[1] = 1;
                                    RemoteControlFragment.this.otherSwitch2Button.setImageResource(R.drawable.green_circle);
                                } else {
                                    RemoteControlFragment.this.switchStates[1] = 0;
                                    RemoteControlFragment.this.otherSwitch2Button.setImageResource(R.drawable.transpant_circle);
                                }
                                if (RemoteControlFragment.this.switchStates[0] == 0 && RemoteControlFragment.this.switchStates[1] == 0 && RemoteControlFragment.this.switchStates[2] == 0 && RemoteControlFragment.this.switchStates[3] == 0) {
                                    RemoteControlFragment.this.powerOn = false;
                                    RemoteControlFragment.this.otherPowerButton.setImageResource(R.drawable.image_12);
                                } else {
                                    RemoteControlFragment.this.powerOn = true;
                                    RemoteControlFragment.this.otherPowerButton.setImageResource(R.drawable.image_11);
                                }
                            } else if ("单路_其他_蓝色按钮".equals(RemoteControlFragment.this.pendingKey)) {
                                if (RemoteControlFragment.this.switchStates[2] == 0) {
                                    RemoteControlFragment.this.switchStates[2] = 1;
                                    RemoteControlFragment.this.otherSwitch3Button.setImageResource(R.drawable.blue_circle);
                                } else {
                                    RemoteControlFragment.this.switchStates[2] = 0;
                                    RemoteControlFragment.this.otherSwitch3Button.setImageResource(R.drawable.transpant_circle);
                                }
                                if (RemoteControlFragment.this.switchStates[0] == 0 && RemoteControlFragment.this.switchStates[1] == 0 && RemoteControlFragment.this.switchStates[2] == 0 && RemoteControlFragment.this.switchStates[3] == 0) {
                                    RemoteControlFragment.this.powerOn = false;
                                    RemoteControlFragment.this.otherPowerButton.setImageResource(R.drawable.image_12);
                                } else {
                                    RemoteControlFragment.this.powerOn = true;
                                    RemoteControlFragment.this.otherPowerButton.setImageResource(R.drawable.image_11);
                                }
                            } else if ("单路_其他_粉红色按钮".equals(RemoteControlFragment.this.pendingKey)) {
                                if (RemoteControlFragment.this.switchStates[3] == 0) {
                                    RemoteControlFragment.this.switchStates[3] = 1;
                                    RemoteControlFragment.this.otherSwitch4Button.setImageResource(R.drawable.pink_circle);
                                } else {
                                    RemoteControlFragment.this.switchStates[3] = 0;
                                    RemoteControlFragment.this.otherSwitch4Button.setImageResource(R.drawable.transpant_circle);
                                }
                                if (RemoteControlFragment.this.switchStates[0] == 0 && RemoteControlFragment.this.switchStates[1] == 0 && RemoteControlFragment.this.switchStates[2] == 0 && RemoteControlFragment.this.switchStates[3] == 0) {
                                    RemoteControlFragment.this.powerOn = false;
                                    RemoteControlFragment.this.otherPowerButton.setImageResource(R.drawable.image_12);
                                } else {
                                    RemoteControlFragment.this.powerOn = true;
                                    RemoteControlFragment.this.otherPowerButton.setImageResource(R.drawable.image_11);
                                }
                            }
                        }
                    } else if ("单路_一路_电源".equals(RemoteControlFragment.this.pendingKey) && !TextUtils.isEmpty(value)) {
                        if ("$CL0000,,,,,,,,,,,#".equals(value)) {
                            RemoteControlFragment.this.powerOn = false;
                            RemoteControlFragment.this.yiluPowerButton.setImageResource(R.drawable.image_12);
                        } else if ("$CL1111,,,,,,,,,,,#".equals(value)) {
                            RemoteControlFragment.this.powerOn = true;
                            RemoteControlFragment.this.yiluPowerButton.setImageResource(R.drawable.image_11);
                        }
                    }
                } else if ("无极_电源".equals(RemoteControlFragment.this.pendingKey)) {
                    // Any reply other than the zero pair counts as on and is read as "$CP"
                    // followed by two 3-digit levels. Example: "$CP500500,,,,,,,,,#" gives 500 and
                    // 500, which is progress 50000 on both bars. Those setProgress calls pass
                    // fromUser false, so no command is echoed.
                    if (!TextUtils.isEmpty(value)) {
                        if ("$CP000000,,,,,,,,,#".equals(value)) {
                            RemoteControlFragment.this.powerOn = false;
                            RemoteControlFragment.this.wujiPowerButton.setImageResource(R.drawable.power_off);
                            RemoteControlFragment.this.upSeekBar.setProgress(0);
                            RemoteControlFragment.this.downSeekBar.setProgress(0);
                        } else {
                            RemoteControlFragment.this.powerOn = true;
                            RemoteControlFragment.this.wujiPowerButton.setImageResource(R.drawable.power_on);
                            String upText = value.substring(3, 6);
                            String downText = value.substring(6, 9);
                            int upLevel = Integer.parseInt(upText);
                            int downLevel = Integer.parseInt(downText);
                            RemoteControlFragment.this.upSeekBar.setProgress(RemoteControlFragment.this.progressScale * upLevel);
                            RemoteControlFragment.this.downSeekBar.setProgress(RemoteControlFragment.this.progressScale * downLevel);
                        }
                    }
                } else if ("无极_暖光".equals(RemoteControlFragment.this.pendingKey)) {
                    // Preset replies are not read. The bars are set to the pair each preset sends
                    // (999/999, 10/555 or 25/25), and only the matching text is highlighted.
                    RemoteControlFragment.this.lightMode = 1;
                    RemoteControlFragment.this.upSeekBar.setProgress(RemoteControlFragment.this.progressScale * 999);
                    RemoteControlFragment.this.downSeekBar.setProgress(RemoteControlFragment.this.progressScale * 999);
                    RemoteControlFragment.this.warmLightText.setBackgroundColor(RemoteControlFragment.this.getResources().getColor(R.color.lanse));
                    RemoteControlFragment.this.neutralLightText.setBackgroundColor(RemoteControlFragment.this.getResources().getColor(R.color.alltransparent));
                    RemoteControlFragment.this.coolLightText.setBackgroundColor(RemoteControlFragment.this.getResources().getColor(R.color.alltransparent));
                } else if ("无极_中性光".equals(RemoteControlFragment.this.pendingKey)) {
                    RemoteControlFragment.this.lightMode = 2;
                    RemoteControlFragment.this.upSeekBar.setProgress(RemoteControlFragment.this.progressScale * 10);
                    RemoteControlFragment.this.downSeekBar.setProgress(RemoteControlFragment.this.progressScale * 555);
                    RemoteControlFragment.this.warmLightText.setBackgroundColor(RemoteControlFragment.this.getResources().getColor(R.color.alltransparent));
                    RemoteControlFragment.this.neutralLightText.setBackgroundColor(RemoteControlFragment.this.getResources().getColor(R.color.lanse));
                    RemoteControlFragment.this.coolLightText.setBackgroundColor(RemoteControlFragment.this.getResources().getColor(R.color.alltransparent));
                } else if ("无极_冷光".equals(RemoteControlFragment.this.pendingKey)) {
                    RemoteControlFragment.this.lightMode = 3;
                    RemoteControlFragment.this.upSeekBar.setProgress(RemoteControlFragment.this.progressScale * 25);
                    RemoteControlFragment.this.downSeekBar.setProgress(RemoteControlFragment.this.progressScale * 25);
                    RemoteControlFragment.this.warmLightText.setBackgroundColor(RemoteControlFragment.this.getResources().getColor(R.color.alltransparent));
                    RemoteControlFragment.this.neutralLightText.setBackgroundColor(RemoteControlFragment.this.getResources().getColor(R.color.alltransparent));
                    RemoteControlFragment.this.coolLightText.setBackgroundColor(RemoteControlFragment.this.getResources().getColor(R.color.lanse));
                }
                // Cleared after every handled reply, so any later reply is ignored until the next
                // command sets a key.
                RemoteControlFragment.this.pendingKey = "";
            }
        }
    };
    /**
     * Turns the device's stored timed tasks into one timing command each and broadcasts them.
     * Message 1 comes from loadScheduledTasks and carries the list. If the connection has dropped
     * in the meantime, the disconnect dialog shows instead.
     */
    private Handler scheduleHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            if (message.what != 1) {
                return;
            }
            if (!AppConfig.deviceConnected) {
                RemoteControlFragment.this.showDisconnectedDialog();
                return;
            }
            List<TimingTask> list = (List<TimingTask>) message.obj;
            // One broadcast per task, sent back to back without waiting for replies.
            for (int i = 0; i < list.size(); i++) {
                StringBuilder builder = new StringBuilder();
                // getId is parsed here, so a non-numeric id throws NumberFormatException out of
                // handleMessage.
                int id = Integer.parseInt(list.get(i).getId());
                // The id is padded to two digits: id 3 becomes "03", and id 12 stays "12".
                builder.append(id < 10 ? "$CT0" : "$CT");
                builder.append(id);
                // Example: id 3, status 1, start "07:30", repeat days containing "一", "三" and "五",
                // and target action 0 give "$CT03" + "1" + "0730" + "0010101" + "0" + "#", which
                // is "$CT031073000101010#".
                String command = builder.toString() + list.get(i).getStatus() + list.get(i).getStartTime().replace(":", "");
                String repeatDay = list.get(i).getRepeatDay();
                // one flag per weekday, Sunday first and Monday last
                if (!TextUtils.isEmpty(repeatDay)) {
                    command += repeatDay.indexOf("日") != -1 ? "1" : "0";
                    command += repeatDay.indexOf("六") != -1 ? "1" : "0";
                    command += repeatDay.indexOf("五") != -1 ? "1" : "0";
                    command += repeatDay.indexOf("四") != -1 ? "1" : "0";
                    command += repeatDay.indexOf("三") != -1 ? "1" : "0";
                    command += repeatDay.indexOf("二") != -1 ? "1" : "0";
                    command += (repeatDay.indexOf("一") != -1 ? "1" : "0") + list.get(i).getTargetAction();
                } else {
                    // No repeat days means seven zero flags.
                    command += "0000000" + list.get(i).getTargetAction();
                }
                RemoteControlFragment.this.sendBroadcastValue(AppConfig.actionTimingRequest, "value", command + "#");
            }
        }
    };
    /**
     * Last pair that sendBrightnessCommand sent. -1 can never be a clamped level, so the first
     * pair always differs from it.
     */
    private int lastUpLevel = -1;
    private int lastDownLevel = -1;
    /**
     * Kept in a field so the button listeners can dismiss the dialog they belong to.
     */
    private AlertDialog bluetoothDialog = null;
    /**
     * Kept so showLocationDialog does not stack a second copy. The dismiss listener resets it to
     * null.
     */
    private AlertDialog locationDialog = null;

    /**
     * Shows the signal magnitude in parentheses and TimeUtils.getSignalLevel(signal) bars on the
     * panel chosen by name. Level 0 hides all five bars and level 5 shows them all. A level
     * outside 0 to 5 leaves the bars as they were, and an empty or unknown name changes nothing.
     */
    private void showSignalLevel(String name, int signal) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (AppConfig.pageTags[0].equals(name)) {
            wujiSignalValue.setText("(" + signal + ")");
            int level = TimeUtils.getSignalLevel(signal);
            if (level == 0) {
                wujiSignal1.setVisibility(View.GONE);
                wujiSignal2.setVisibility(View.GONE);
                wujiSignal3.setVisibility(View.GONE);
                wujiSignal4.setVisibility(View.GONE);
                wujiSignal5.setVisibility(View.GONE);
            } else if (1 == level) {
                wujiSignal1.setVisibility(View.VISIBLE);
                wujiSignal2.setVisibility(View.GONE);
                wujiSignal3.setVisibility(View.GONE);
                wujiSignal4.setVisibility(View.GONE);
                wujiSignal5.setVisibility(View.GONE);
            } else if (2 == level) {
                wujiSignal1.setVisibility(View.VISIBLE);
                wujiSignal2.setVisibility(View.VISIBLE);
                wujiSignal3.setVisibility(View.GONE);
                wujiSignal4.setVisibility(View.GONE);
                wujiSignal5.setVisibility(View.GONE);
            } else if (3 == level) {
                wujiSignal1.setVisibility(View.VISIBLE);
                wujiSignal2.setVisibility(View.VISIBLE);
                wujiSignal3.setVisibility(View.VISIBLE);
                wujiSignal4.setVisibility(View.GONE);
                wujiSignal5.setVisibility(View.GONE);
            } else if (4 == level) {
                wujiSignal1.setVisibility(View.VISIBLE);
                wujiSignal2.setVisibility(View.VISIBLE);
                wujiSignal3.setVisibility(View.VISIBLE);
                wujiSignal4.setVisibility(View.VISIBLE);
                wujiSignal5.setVisibility(View.GONE);
            } else if (5 == level) {
                wujiSignal1.setVisibility(View.VISIBLE);
                wujiSignal2.setVisibility(View.VISIBLE);
                wujiSignal3.setVisibility(View.VISIBLE);
                wujiSignal4.setVisibility(View.VISIBLE);
                wujiSignal5.setVisibility(View.VISIBLE);
            }
        } else if (AppConfig.pageTags[1].equals(name)) {
            yiluSignalValue.setText("(" + signal + ")");
            int level = TimeUtils.getSignalLevel(signal);
            if (level == 0) {
                yiluSignal1.setVisibility(View.GONE);
                yiluSignal2.setVisibility(View.GONE);
                yiluSignal3.setVisibility(View.GONE);
                yiluSignal4.setVisibility(View.GONE);
                yiluSignal5.setVisibility(View.GONE);
            } else if (1 == level) {
                yiluSignal1.setVisibility(View.VISIBLE);
                yiluSignal2.setVisibility(View.GONE);
                yiluSignal3.setVisibility(View.GONE);
                yiluSignal4.setVisibility(View.GONE);
                yiluSignal5.setVisibility(View.GONE);
            } else if (2 == level) {
                yiluSignal1.setVisibility(View.VISIBLE);
                yiluSignal2.setVisibility(View.VISIBLE);
                yiluSignal3.setVisibility(View.GONE);
                yiluSignal4.setVisibility(View.GONE);
                yiluSignal5.setVisibility(View.GONE);
            } else if (3 == level) {
                yiluSignal1.setVisibility(View.VISIBLE);
                yiluSignal2.setVisibility(View.VISIBLE);
                yiluSignal3.setVisibility(View.VISIBLE);
                yiluSignal4.setVisibility(View.GONE);
                yiluSignal5.setVisibility(View.GONE);
            } else if (4 == level) {
                yiluSignal1.setVisibility(View.VISIBLE);
                yiluSignal2.setVisibility(View.VISIBLE);
                yiluSignal3.setVisibility(View.VISIBLE);
                yiluSignal4.setVisibility(View.VISIBLE);
                yiluSignal5.setVisibility(View.GONE);
            } else if (5 == level) {
                yiluSignal1.setVisibility(View.VISIBLE);
                yiluSignal2.setVisibility(View.VISIBLE);
                yiluSignal3.setVisibility(View.VISIBLE);
                yiluSignal4.setVisibility(View.VISIBLE);
                yiluSignal5.setVisibility(View.VISIBLE);
            }
        } else if (AppConfig.pageTags[2].equals(name) || AppConfig.pageTags[3].equals(name) || AppConfig.pageTags[4].equals(name)) {
            otherSignalValue.setText("(" + signal + ")");
            int level = TimeUtils.getSignalLevel(signal);
            if (level == 0) {
                otherSignal1.setVisibility(View.GONE);
                otherSignal2.setVisibility(View.GONE);
                otherSignal3.setVisibility(View.GONE);
                otherSignal4.setVisibility(View.GONE);
                otherSignal5.setVisibility(View.GONE);
            } else if (1 == level) {
                otherSignal1.setVisibility(View.VISIBLE);
                otherSignal2.setVisibility(View.GONE);
                otherSignal3.setVisibility(View.GONE);
                otherSignal4.setVisibility(View.GONE);
                otherSignal5.setVisibility(View.GONE);
            } else if (2 == level) {
                otherSignal1.setVisibility(View.VISIBLE);
                otherSignal2.setVisibility(View.VISIBLE);
                otherSignal3.setVisibility(View.GONE);
                otherSignal4.setVisibility(View.GONE);
                otherSignal5.setVisibility(View.GONE);
            } else if (3 == level) {
                otherSignal1.setVisibility(View.VISIBLE);
                otherSignal2.setVisibility(View.VISIBLE);
                otherSignal3.setVisibility(View.VISIBLE);
                otherSignal4.setVisibility(View.GONE);
                otherSignal5.setVisibility(View.GONE);
            } else if (4 == level) {
                otherSignal1.setVisibility(View.VISIBLE);
                otherSignal2.setVisibility(View.VISIBLE);
                otherSignal3.setVisibility(View.VISIBLE);
                otherSignal4.setVisibility(View.VISIBLE);
                otherSignal5.setVisibility(View.GONE);
            } else if (5 == level) {
                otherSignal1.setVisibility(View.VISIBLE);
                otherSignal2.setVisibility(View.VISIBLE);
                otherSignal3.setVisibility(View.VISIBLE);
                otherSignal4.setVisibility(View.VISIBLE);
                otherSignal5.setVisibility(View.VISIBLE);
            }
        } else if (AppConfig.pageTags[5].equals(name)) {
            motorSignalValue.setText("(" + signal + ")");
            int level = TimeUtils.getSignalLevel(signal);
            if (level == 0) {
                motorSignal1.setVisibility(View.GONE);
                motorSignal2.setVisibility(View.GONE);
                motorSignal3.setVisibility(View.GONE);
                motorSignal4.setVisibility(View.GONE);
                motorSignal5.setVisibility(View.GONE);
            } else if (1 == level) {
                motorSignal1.setVisibility(View.VISIBLE);
                motorSignal2.setVisibility(View.GONE);
                motorSignal3.setVisibility(View.GONE);
                motorSignal4.setVisibility(View.GONE);
                motorSignal5.setVisibility(View.GONE);
            } else if (2 == level) {
                motorSignal1.setVisibility(View.VISIBLE);
                motorSignal2.setVisibility(View.VISIBLE);
                motorSignal3.setVisibility(View.GONE);
                motorSignal4.setVisibility(View.GONE);
                motorSignal5.setVisibility(View.GONE);
            } else if (3 == level) {
                motorSignal1.setVisibility(View.VISIBLE);
                motorSignal2.setVisibility(View.VISIBLE);
                motorSignal3.setVisibility(View.VISIBLE);
                motorSignal4.setVisibility(View.GONE);
                motorSignal5.setVisibility(View.GONE);
            } else if (4 == level) {
                motorSignal1.setVisibility(View.VISIBLE);
                motorSignal2.setVisibility(View.VISIBLE);
                motorSignal3.setVisibility(View.VISIBLE);
                motorSignal4.setVisibility(View.VISIBLE);
                motorSignal5.setVisibility(View.GONE);
            } else if (5 == level) {
                motorSignal1.setVisibility(View.VISIBLE);
                motorSignal2.setVisibility(View.VISIBLE);
                motorSignal3.setVisibility(View.VISIBLE);
                motorSignal4.setVisibility(View.VISIBLE);
                motorSignal5.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A bitmap passed in takes priority. Otherwise the cached file imagePath + key + ".jpg" is
     * used, and without it the placeholder is shown with the tag visible. An empty text changes
     * nothing.
     */
    private void showDeviceImage(String key, String text, Bitmap bitmap) {
        // A bitmap is passed in from the crop result in onActivityResult. Handler case 1 passes
        // null, which makes this use the cache.
        if (bitmap != null) {
            if (TextUtils.isEmpty(text)) {
                return;
            }
            if (AppConfig.pageTags[0].equals(text)) {
                wujiGroupImage.setImageBitmap(bitmap);
                wujiGroupTag.setVisibility(View.GONE);
            } else if (AppConfig.pageTags[1].equals(text)) {
                yiluGroupImage.setImageBitmap(bitmap);
                yiluGroupTag.setVisibility(View.GONE);
            } else if (AppConfig.pageTags[2].equals(text) || AppConfig.pageTags[3].equals(text) || AppConfig.pageTags[4].equals(text)) {
                otherGroupImage.setImageBitmap(bitmap);
                otherGroupTag.setVisibility(View.GONE);
            } else if (AppConfig.pageTags[5].equals(text)) {
                motorGroupImage.setImageBitmap(bitmap);
                motorGroupTag.setVisibility(View.GONE);
            }
        } else if (new File(AppConfig.imagePath + key + ".jpg").exists()) {
            Bitmap photo = BitmapFactory.decodeFile(AppConfig.imagePath + key + ".jpg");
            if (TextUtils.isEmpty(text)) {
                return;
            }
            if (AppConfig.pageTags[0].equals(text)) {
                wujiGroupImage.setImageBitmap(photo);
                wujiGroupTag.setVisibility(View.GONE);
            } else if (AppConfig.pageTags[1].equals(text)) {
                yiluGroupImage.setImageBitmap(photo);
                yiluGroupTag.setVisibility(View.GONE);
            } else if (AppConfig.pageTags[2].equals(text) || AppConfig.pageTags[3].equals(text) || AppConfig.pageTags[4].equals(text)) {
                otherGroupImage.setImageBitmap(photo);
                otherGroupTag.setVisibility(View.GONE);
            } else if (AppConfig.pageTags[5].equals(text)) {
                motorGroupImage.setImageBitmap(photo);
                motorGroupTag.setVisibility(View.GONE);
            }
        } else if (!TextUtils.isEmpty(text)) {
            if (AppConfig.pageTags[0].equals(text)) {
                wujiGroupImage.setImageResource(R.drawable.photobackground);
                wujiGroupTag.setVisibility(View.VISIBLE);
            } else if (AppConfig.pageTags[1].equals(text)) {
                yiluGroupImage.setImageResource(R.drawable.photobackground);
                yiluGroupTag.setVisibility(View.VISIBLE);
            } else if (AppConfig.pageTags[2].equals(text) || AppConfig.pageTags[3].equals(text) || AppConfig.pageTags[4].equals(text)) {
                otherGroupImage.setImageResource(R.drawable.photobackground);
                otherGroupTag.setVisibility(View.VISIBLE);
            } else if (AppConfig.pageTags[5].equals(text)) {
                motorGroupImage.setImageResource(R.drawable.photobackground);
                motorGroupTag.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Gate for user commands. It shows the disconnect dialog when not connected, refuses any
     * command except power to a pageTags[0] device that is off, and silently drops the tap while
     * commandBusy is set. Otherwise it marks busy, plays the sound, stores the key for the reply
     * handler, and broadcasts the command under the request action that matches the name and key.
     */
    private void sendDeviceCommand(String name, String key, String valueString) {
        if (!AppConfig.deviceConnected) {
            this.showDisconnectedDialog();
        } else if (name.equals(AppConfig.pageTags[0]) && !this.powerOn && !"无极_电源".equals(key)) {
            showToast("请先开启设备");
        } else if (!this.commandBusy) {
            this.commandBusy = true;
            if (AppConfig.soundEnabled) {
                this.playRingtone(getActivity());
            }
            this.pendingKey = key;
            String actionName;
            if (name.equals(AppConfig.pageTags[0])) {
                // In writeMode 2 a preset is saved as "CURRENT_ZHILING" so the next power-on
                // restores it. The power command itself is never saved.
                if (!key.equals("无极_电源") && this.writeMode == 2) {
                    PrefsHelper.putString(getActivity(), "CURRENT_ZHILING", valueString);
                }
                if (key.equals("无极_电源")) {
                    actionName = AppConfig.actionWujiPowerRequest;
                } else if (key.equals("无极_暖光")) {
                    actionName = AppConfig.actionWujiWarmLightRequest;
                } else if (key.equals("无极_中性光")) {
                    actionName = AppConfig.actionWujiMediumLightRequest;
                } else if (key.equals("无极_冷光")) {
                    actionName = AppConfig.actionWujiCoolLightRequest;
                } else {
                    return;
                }
            } else if (name.equals(AppConfig.pageTags[1])) {
                if (key.equals("单路_一路_电源")) {
                    actionName = AppConfig.actionDanluPowerRequest;
                } else {
                    return;
                }
            } else if (name.equals(AppConfig.pageTags[2]) || name.equals(AppConfig.pageTags[3]) || name.equals(AppConfig.pageTags[4])) {
                if (key.equals("单路_其他_电源")) {
                    actionName = AppConfig.actionDanluPowerRequest;
                } else if (key.equals("单路_其他_黄色按钮")) {
                    actionName = AppConfig.actionDanluYellowRequest;
                } else if (key.equals("单路_其他_绿色按钮")) {
                    actionName = AppConfig.actionDanluGreenRequest;
                } else if (key.equals("单路_其他_蓝色按钮")) {
                    actionName = AppConfig.actionDanluBlueRequest;
                } else if (key.equals("单路_其他_粉红色按钮")) {
                    actionName = AppConfig.actionDanluPinkRequest;
                } else {
                    return;
                }
            } else if (!name.equals(AppConfig.pageTags[5])) {
                return;
            } else {
                if (key.equals("电机_正转")) {
                    actionName = AppConfig.actionDianjiForwardRequest;
                } else if (key.equals("电机_反转")) {
                    actionName = AppConfig.actionDianjiReverseRequest;
                } else if (key.equals("电机_自锁")) {
                    actionName = AppConfig.actionDianjiSelfLockRequest;
                } else {
                    return;
                }
            }
            sendBroadcastValue(actionName, "value", valueString);
        }
    }

    // Queues motor commands, drops the head once the device echoes it back and writes the next one.
    private void processCommandQueue(String command, boolean add, boolean error) {
        // With add true, the command is appended, four times for "$CL1#". With error true, the
        // queue is cleared. Otherwise, an echo equal to the head (ignoring case) removes it. In
        // every case the method then writes the head, or, when the queue is empty or there is no
        // service, ends a pending shutdown.
        try {
            if (add) {
                if (!TextUtils.isEmpty(command)) {
                    Log.i("zhiling_String", "zhiling_String:add:" + command);
                    commandQueue.add(command);
                    // Example: self-lock queues four "$CL1#". Each echo removes one and writes the
                    // next, so the command is written four times and the fourth echo empties the
                    // queue.
                    if ("$CL1#".equalsIgnoreCase(command)) {
                        commandQueue.add(command);
                        commandQueue.add(command);
                        commandQueue.add(command);
                    }
                }
            } else if (error) {
                Log.i("zhiling_String", "zhiling_String:error:");
                commandQueue.clear();
            } else if (!TextUtils.isEmpty(command) && commandQueue.size() > 0) {
                String head = commandQueue.peekFirst();
                // An echo that does not match leaves the head in place, and the head is written
                // again below.
                if (command.equalsIgnoreCase(head)) {
                    Log.i("zhiling_String", "zhiling_String:back:" + command);
                    commandQueue.removeFirst();
                }
            }
            Log.i("zhiling_String", "zhiling_String:count:" + commandQueue.size());
            if (commandQueue.size() <= 0 || bleService == null) {
                // During the move-to-back shutdown, an empty queue means the stop command went
                // through, so the device is disconnected and the activity finished.
                if (disconnecting) {
                    updateConnectionView("");
                    locationRequested = true;
                    AppConfig.deviceConnected = false;
                    if (bleService != null) {
                        bleService.disconnect();
                    }
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
                return;
            }
            String next = commandQueue.peekFirst();
            Log.i("zhiling_String", "zhiling_String:write:" + next);
            bleService.sendString(next, true);
        } catch (Exception e) {
            // Any failure is reported to CrashHelper, and the queue is left as it is.
            Log.i("writeOrReadRXC_12", "222222");
            CrashHelper.INSTANCE.reportException(e);
        }
    }

    /**
     * Starting a scan schedules the 10-second timeout before the scan begins. It also empties
     * devices, including any device added from the intent, so only results of this scan are sorted
     * and saved.
     */
    private void setScanning(boolean enabled) {
        if (enabled) {
            scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.sendEmptyMessage(2);
                    }
                }
            }, 10000);
            // Cleared after the timer is scheduled but before the scan starts, so the callback
            // only adds fresh results.
            devices.clear();
            if (bluetoothAdapter != null) {
                bluetoothAdapter.startLeScan(leScanCallback);
            }
        } else if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Runs the checks in this order: BLE feature, adapter, location on, Bluetooth on. Only when
     * all pass does it show progress and scan. The location and Bluetooth dialogs send the user to
     * settings and set the flags that make onResume call this again.
     */
    private void checkBluetooth() {
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(getActivity(), "蓝牙不支持!", Toast.LENGTH_SHORT).show();
            dismissProgressDialog();
            return;
        }
        bluetoothAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), "蓝牙不支持!", Toast.LENGTH_SHORT).show();
            dismissProgressDialog();
            return;
        }
        if (!isLocationEnabled()) {
            dismissProgressDialog();
            showLocationDialog();
        } else if (!bluetoothAdapter.isEnabled()) {
            dismissProgressDialog();
            showBluetoothOffDialog();
        } else {
            showProgressDialog("正在搜索中...", false);
            setScanning(true);
        }
    }

    /**
     * On a background thread, matches each found device against the database by address. A known
     * address gets its stored id, add time and update time, and the stored name as its note. A new
     * address is inserted with the current time; if the insert returns -1, the device is left
     * without an id or times. Message 1 is posted after the finally block, so the connect goes
     * ahead even when the database fails.
     */
    private void saveScannedDevices() {
        new Thread(() -> {
            SQLiteDatabase db = null;
            try {
                db = new DatabaseHelper(getActivity()).getWritableDatabase();
                for (int i = 0; i < devices.size(); i++) {
                    Device device = devices.get(i);
                    Device existing = DeviceDao.queryDeviceByAddress(db, device.getAddress());
                    String time;
                    if (existing != null) {
                        device.setId(existing.getId());
                        device.setAddTime(existing.getAddTime());
                        // The note becomes the label in handler case 1, so a stored row decides
                        // what the user sees.
                        device.setNote(existing.getName());
                        time = existing.getUpdateTime();
                    } else {
                        time = TimeUtils.getCurrentTimestamp();
                        int id = DeviceDao.insertDevice(db, device.getAddress(), device.getNote(), time, time);
                        if (id == -1) {
                            // continue also skips the update time, so a failed insert leaves the
                            // device's times untouched.
                            continue;
                        }
                        device.setId(id);
                        device.setAddTime(time);
                    }
                    // A known row keeps its stored update time rather than the current time.
                    device.setUpdateTime(time);
                }
            } catch (Exception e) {
                CrashHelper.INSTANCE.reportException(e);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
            // handler is null after onDestroy, so a save that finishes late posts nothing.
            if (handler != null) {
                handler.sendEmptyMessage(1);
            }
        }).start();
    }

    /**
     * The camera writes to imagePath + photoName, which setPhotoName ties to the device address.
     * Both options need external storage in the "mounted" state and set awaitingResult before
     * leaving.
     */
    private void showImageSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("选择获取图片方式");
        String[] items = {"拍照", "从相册获取"};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Intent intent;
                switch (which) {
                    case 0:
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            awaitingResult = true;
                            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera writes the full photo to this file, and onActivityResult
                            // crops it only if the file exists.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, UriUtils.getFileUri(getActivity(), new File(AppConfig.imagePath + photoName)));
                            startActivityForResult(intent, RequestCodes.CAPTURE_PHOTO);
                            return;
                        }
                        showToast("SDCard不存在，无法拍照");
                        return;
                    case 1:
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            awaitingResult = true;
                            intent = new Intent(Intent.ACTION_PICK, null);
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            startActivityForResult(intent, RequestCodes.PICK_IMAGE);
                            return;
                        }
                        showToast("SDCard不存在，无法选择文件");
                        return;
                    default:
                        return;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Lists every action statusReceiver listens to. The per-command response actions are included,
     * although statusReceiver only uses them to dismiss the dialog and clear commandBusy.
     */
    private IntentFilter buildStatusFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConfig.actionMoveToBack);
        filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        filter.addAction(AppConfig.actionDataAvailable);
        filter.addAction(AppConfig.actionErrorResponse);
        filter.addAction(AppConfig.actionError);
        filter.addAction(AppConfig.actionDeviceStatusResponse);
        filter.addAction(AppConfig.actionReadRssiResponse);
        filter.addAction(AppConfig.actionSendTimeResponse);
        filter.addAction(AppConfig.actionTimingResponse);
        filter.addAction(AppConfig.actionWujiPowerResponse);
        filter.addAction(AppConfig.actionWujiWarmLightResponse);
        filter.addAction(AppConfig.actionWujiMediumLightResponse);
        filter.addAction(AppConfig.actionWujiCoolLightResponse);
        filter.addAction(AppConfig.actionWujiColorTempResponse);
        filter.addAction(AppConfig.actionDanluPowerResponse);
        filter.addAction(AppConfig.actionDanluYellowResponse);
        filter.addAction(AppConfig.actionDanluGreenResponse);
        filter.addAction(AppConfig.actionDanluBlueResponse);
        filter.addAction(AppConfig.actionDanluPinkResponse);
        filter.addAction(AppConfig.actionMemoryResponse);
        filter.addAction(AppConfig.actionLightChangeResponse);
        filter.addAction(AppConfig.actionDianjiClickResponse);
        return filter;
    }

    /**
     * The query sets commandBusy, so user commands wait for the reply. The status reply sets
     * power, switches, writeMode and levels, and then triggers the clock sync.
     */
    private void queryStatus() {
        if (!AppConfig.deviceConnected) {
            showDisconnectedDialog();
            return;
        }
        commandBusy = true;
        sendBroadcastValue(AppConfig.actionDeviceStatusRequest, "value", "$QS,,,,,,,,,,,,,,,#");
    }

    /**
     * The time text comes from TimeUtils.buildTimeBasedId. commandBusy is not set here, so user
     * commands can go out before the reply arrives.
     */
    private void sendTimeSync() {
        if (!AppConfig.deviceConnected) {
            showDisconnectedDialog();
            return;
        }
        String valueString = "$TC" + TimeUtils.buildTimeBasedId() + ",,,,,,,,#";
        sendBroadcastValue(AppConfig.actionSendTimeRequest, "value", valueString);
    }

    /**
     * Runs only for a connected device with a valid index, as getCurrentDevice reports. The tasks
     * are read on a background thread and posted to scheduleHandler only when there is at least
     * one.
     */
    private void loadScheduledTasks() {
        final Device device = getCurrentDevice();
        if (device != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SQLiteDatabase db = new DatabaseHelper(RemoteControlFragment.this.getActivity()).getWritableDatabase();
                    List<TimingTask> tasks = TimingTaskDao.queryTimingTasksByDevice(db, device.getAddress());
                    db.close();
                    if (tasks != null && tasks.size() > 0) {
                        Message message = new Message();
                        message.obj = tasks;
                        message.what = 1;
                        RemoteControlFragment.this.scheduleHandler.sendMessage(message);
                    }
                }
            }).start();
        }
    }

    /**
     * Sends the two seek bar levels as one command. Each level is progress / progressScale, raised
     * to at least 10 and padded to three digits; any level longer than three digits is sent as
     * "999". Example: up progress 4567 gives 45 ("045"), and down progress 800 gives 8, raised to
     * 10 ("010"), so "$CP045010,,,,,,,,,#" goes out.
     */
    private void sendBrightnessCommand() {
        if (!AppConfig.deviceConnected) {
            showDisconnectedDialog();
            return;
        }
        // The clamp runs before the duplicate check, so progress 500 and 900 both give 10 and the
        // second is not resent.
        int[] levels = {upSeekBar.getProgress() / progressScale, downSeekBar.getProgress() / progressScale};
        if (levels[0] <= 10) {
            levels[0] = 10;
        }
        if (levels[1] <= 10) {
            levels[1] = 10;
        }
        // Levels equal to the last pair sent are not resent. lastUpLevel and lastDownLevel
        // start at -1, so the first send always goes out.
        if (lastUpLevel == levels[0] && lastDownLevel == levels[1]) {
            return;
        }
        lastUpLevel = levels[0];
        lastDownLevel = levels[1];
        // Busy only once a command really goes out, since only a reply clears it.
        commandBusy = true;
        String upText;
        String downText;
        // Pads by decimal length: 10 gives "010", and 123 stays "123".
        if (("" + levels[0]).length() <= 0) {
            upText = "000";
        } else if (("" + levels[0]).length() <= 1) {
            upText = "00" + levels[0];
        } else if (("" + levels[0]).length() <= 2) {
            upText = "0" + levels[0];
        } else if (("" + levels[0]).length() <= 3) {
            upText = "" + levels[0];
        } else {
            upText = "999";
        }
        if (("" + levels[1]).length() <= 0) {
            downText = "000";
        } else if (("" + levels[1]).length() <= 1) {
            downText = "00" + levels[1];
        } else if (("" + levels[1]).length() <= 2) {
            downText = "0" + levels[1];
        } else if (("" + levels[1]).length() <= 3) {
            downText = "" + levels[1];
        } else {
            downText = "999";
        }
        String valueString = "$CP" + upText + downText + ",,,,,,,,,#";
        // pendingKey is cleared, so the reply to a brightness command changes no state in
        // statusReceiver.
        pendingKey = "";
        // Levels set by hand no longer match a preset, so the preset's highlight is removed.
        if (lightMode == 1) {
            lightMode = 0;
            warmLightText.setBackgroundColor(getResources().getColor(R.color.alltransparent));
        } else if (lightMode == 2) {
            lightMode = 0;
            neutralLightText.setBackgroundColor(getResources().getColor(R.color.alltransparent));
        } else if (lightMode == 3) {
            lightMode = 0;
            coolLightText.setBackgroundColor(getResources().getColor(R.color.alltransparent));
        }
        // In writeMode 2 the new pair becomes what the power button restores.
        if (writeMode == 2) {
            PrefsHelper.putString(getActivity(), "CURRENT_ZHILING", valueString);
        }
        sendBroadcastValue(AppConfig.actionWujiColorTempRequest, "value", valueString);
    }

    /**
     * Returns at once while connected. The dialog cannot be cancelled: one button opens the scan
     * screen and the other finishes the activity.
     */
    private void showDisconnectedDialog() {
        if (AppConfig.deviceConnected) {
            return;
        }
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示");
        builder.setMessage("设备失去连接,请扫描其他设备重新连接后再操作");
        builder.setPositiveButton("扫描", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                RemoteControlFragment.this.getActivity().startActivity(new Intent(RemoteControlFragment.this.getActivity(), DeviceScanActivity.class));
            }
        });
        builder.setNegativeButton("关闭应用", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                RemoteControlFragment.this.getActivity().finish();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * The cancel button finishes the activity. The confirm button opens the general Settings
     * screen and sets returnedFromBtSettings, so onResume runs checkBluetooth again. Back does not
     * cancel the dialog.
     */
    private void showBluetoothOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示:");
        builder.setMessage("蓝牙未开启,是否设置蓝牙?");
        bluetoothDialog = builder.create();
        bluetoothDialog.setButton2("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                bluetoothDialog.dismiss();
                RemoteControlFragment.this.getActivity().finish();
            }
        });
        bluetoothDialog.setButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                bluetoothDialog.dismiss();
                RemoteControlFragment.this.returnedFromBtSettings = true;
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_SETTINGS);
                RemoteControlFragment.this.startActivity(intent);
            }
        });
        bluetoothDialog.setCancelable(false);
        bluetoothDialog.show();
    }

    /**
     * Shown once automatically by the handler, tracked through the "zhuyishixiang" preference, and
     * on demand from the panel's text. An outside tap dismisses it.
     */
    private void showUsageTips() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("使用前必读:");
        builder.setMessage("1.升降时请人员不要靠近家具下方" + "\n" + "2.app每次搜索连接必须间隔30秒以上" + "\n" + "3.遥控距离保证在3米以内" +
                "\n" + "4.不能2台或以上手机同时控制升降" + "\n" + "5.家具不使用时关闭供电电源开关" + "\n" + "6.该app暂不支持所有手机");
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Shows nothing while a copy is still showing. Confirm sets locationRequested so onResume
     * rechecks, and cancel finishes the activity.
     */
    private void showLocationDialog() {
        if (locationDialog == null || !locationDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("重要提示");
            builder.setMessage("设备扫描需要开启位置信息,请前往开启,否则将退出App");
            builder.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    locationRequested = true;
                    openLocationSettings();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    getActivity().finish();
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    locationDialog = null;
                }
            });
            locationDialog = builder.create();
            locationDialog.show();
        }
    }

    /**
     * Below API 23, location counts as on. From API 23, only the GPS provider counts, and a
     * missing LocationManager counts as off.
     */
    private boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void openLocationSettings() {
        // API 23 and up, where isLocationEnabled checks location, open the location settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    /**
     * Compares addresses exactly and case-sensitively over the whole list; address must not be
     * null.
     */
    private boolean containsAddress(List<Device> list, String address) {
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            if (address.equals(list.get(i).getAddress())) {
                found = true;
            }
        }
        return found;
    }

    /**
     * Requires an exact match. A null or empty value and a null or empty array both give false.
     */
    private boolean isInArray(String[] array, String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        if (array == null || array.length <= 0) {
            return false;
        }
        for (String item : array) {
            if (value.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts in place by ascending signal. It swaps only on strictly less, so equal signals keep
     * their scan order, and it returns the same list.
     */
    private List<Device> sortBySignal(List<Device> list) {
        int size = list.size();
        for (int i = 0; i < size - 1; i++) {
            for (int j = 0; j < (size - i) - 1; j++) {
                int next = j + 1;
                // Example: signals 80, 45, 60 end as 45, 60, 80.
                if (list.get(next).getSignal() < list.get(j).getSignal()) {
                    Device device = list.get(next);
                    list.set(next, list.get(j));
                    list.set(j, device);
                }
            }
        }
        return list;
    }

    /**
     * name picks the panel and text is what that panel shows, so a note can replace the name on
     * screen.
     */
    private void setDeviceNameText(String name, String text) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (AppConfig.pageTags[0].equals(name)) {
            wujiDeviceName.setText(text);
        } else if (AppConfig.pageTags[1].equals(name)) {
            yiluDeviceName.setText(text);
        } else if (AppConfig.pageTags[2].equals(name) || AppConfig.pageTags[3].equals(name) || AppConfig.pageTags[4].equals(name)) {
            otherDeviceName.setText(text);
        } else if (AppConfig.pageTags[5].equals(name)) {
            motorDeviceName.setText(text);
        }
    }

    /**
     * Sends an app broadcast whose value travels in the extra named by key. It calls getActivity,
     * so the fragment must be attached.
     */
    private void sendBroadcastValue(String action, String key, String value) {
        Intent intent = new Intent(action);
        intent.putExtra(key, value);
        getActivity().sendBroadcast(intent);
    }

    /**
     * The pageTags[0] panel uses its own pair of power icons, and the single-switch and
     * multi-switch panels share another pair. A pageTags[5] or unknown name changes nothing.
     */
    private void setPowerImage(String name, boolean on) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (AppConfig.pageTags[0].equals(name)) {
            wujiPowerButton.setImageResource(on ? R.drawable.power_on : R.drawable.power_off);
        } else if (AppConfig.pageTags[1].equals(name)) {
            if (on) {
                yiluPowerButton.setImageResource(R.drawable.image_11);
            } else {
                yiluPowerButton.setImageResource(R.drawable.image_12);
            }
        } else if (AppConfig.pageTags[2].equals(name) || AppConfig.pageTags[3].equals(name) || AppConfig.pageTags[4].equals(name)) {
            if (on) {
                otherPowerButton.setImageResource(R.drawable.image_11);
            } else {
                otherPowerButton.setImageResource(R.drawable.image_12);
            }
        }
    }

    /**
     * The camera output and the cropped image are stored per device address.
     */
    private void setPhotoName(String address) {
        photoName = address + ".jpg";
    }

    /**
     * Tab taps are ignored for a pageTags[5] device. The timer views switch MainActivity to
     * fragment 0, the settings views switch to fragment 2, and the remote views do nothing. The
     * cast requires the host activity to be a MainActivity.
     */
    private void handleNavClick(View view) {
        String name = devices.get(currentIndex).getName();
        if (!TextUtils.isEmpty(name) && AppConfig.pageTags[5].equals(name)) {
            return;
        }
        switch (view.getId()) {
            case R.id.remotecontrolfragment_dingshirenwu_LinearLayout:
            case R.id.remotecontrolfragment_dingshirenwu_imageView:
                ((MainActivity) getActivity()).switchFragment(0);
                return;
            case R.id.remotecontrolfragment_shezhi_LinearLayout:
            case R.id.remotecontrolfragment_shezhi_imageView:
                ((MainActivity) getActivity()).switchFragment(2);
                return;
            case R.id.remotecontrolfragment_yaokongqi_LinearLayout:
            case R.id.remotecontrolfragment_yaokongqi_imageView:
                return;
        }
    }

    /**
     * Shows the panel for the given name. An empty name shows the disconnected panel, and each
     * known name shows its own panel and hides the rest. An unknown non-empty name leaves every
     * panel as it was. The motor panel is hidden by the shared last line, which the pageTags[5]
     * branch skips by returning early.
     */
    private void updateConnectionView(String name) {
        if (TextUtils.isEmpty(name)) {
            disconnectedView.setVisibility(View.VISIBLE);
            wujiConnectedView.setVisibility(View.GONE);
            otherConnectedView.setVisibility(View.GONE);
            yiluConnectedView.setVisibility(View.GONE);
        } else if (AppConfig.pageTags[0].equals(name)) {
            disconnectedView.setVisibility(View.GONE);
            wujiConnectedView.setVisibility(View.VISIBLE);
            otherConnectedView.setVisibility(View.GONE);
            yiluConnectedView.setVisibility(View.GONE);
        } else if (AppConfig.pageTags[1].equals(name)) {
            disconnectedView.setVisibility(View.GONE);
            wujiConnectedView.setVisibility(View.GONE);
            otherConnectedView.setVisibility(View.GONE);
            yiluConnectedView.setVisibility(View.VISIBLE);
        } else if (AppConfig.pageTags[2].equals(name) || AppConfig.pageTags[3].equals(name) || AppConfig.pageTags[4].equals(name)) {
            disconnectedView.setVisibility(View.GONE);
            wujiConnectedView.setVisibility(View.GONE);
            otherConnectedView.setVisibility(View.VISIBLE);
            yiluConnectedView.setVisibility(View.GONE);
        } else if (AppConfig.pageTags[5].equals(name)) {
            disconnectedView.setVisibility(View.GONE);
            wujiConnectedView.setVisibility(View.GONE);
            otherConnectedView.setVisibility(View.GONE);
            yiluConnectedView.setVisibility(View.GONE);
            motorConnectedView.setVisibility(View.VISIBLE);
            return;
        } else {
            return;
        }
        motorConnectedView.setVisibility(View.GONE);
    }

    /**
     * pageTags[2] shows switches 1 and 2, pageTags[3] shows switches 1 to 3, and pageTags[4] shows
     * all four. For the first two, the last line hides switch 4. Other names leave the layouts as
     * they were.
     */
    private void updateSwitchVisibility(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (AppConfig.pageTags[2].equals(name)) {
            otherSwitch1Layout.setVisibility(View.VISIBLE);
            otherSwitch2Layout.setVisibility(View.VISIBLE);
            otherSwitch3Layout.setVisibility(View.GONE);
        } else if (AppConfig.pageTags[3].equals(name)) {
            otherSwitch1Layout.setVisibility(View.VISIBLE);
            otherSwitch2Layout.setVisibility(View.VISIBLE);
            otherSwitch3Layout.setVisibility(View.VISIBLE);
        } else if (AppConfig.pageTags[4].equals(name)) {
            otherSwitch1Layout.setVisibility(View.VISIBLE);
            otherSwitch2Layout.setVisibility(View.VISIBLE);
            otherSwitch3Layout.setVisibility(View.VISIBLE);
            otherSwitch4Layout.setVisibility(View.VISIBLE);
            return;
        } else {
            return;
        }
        otherSwitch4Layout.setVisibility(View.GONE);
    }

    /**
     * Capture and pick both lead to cropImage. The crop result carries the bitmap in the "data"
     * extra; it is shown at once and saved to imagePath + photoName on a background thread. A
     * cancelled Bluetooth enable request finishes the activity, and any other result rechecks the
     * adapter and scans if Bluetooth is on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.CAPTURE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                File imageFile = new File(AppConfig.imagePath + photoName);
                if (imageFile.exists()) {
                    cropImage(UriUtils.getFileUri(getActivity(), imageFile));
                }
            }
            return;
        } else if (requestCode == RequestCodes.PICK_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                // A pick result without a URI is ignored.
                Uri imageUri = data.getData();
                if (imageUri == null) {
                    return;
                }
                cropImage(imageUri);
            }
            return;
        } else if (requestCode == RequestCodes.CROP_IMAGE) {
            if (data == null) {
                return;
            }
            Bundle extras = data.getExtras();
            if (extras != null) {
                final Bitmap cropped = extras.getParcelable("data");
                if (cropped != null) {
                    // The image goes to the panel and cache of the current device, so photoName
                    // must still hold that device's address.
                    String name = devices.get(currentIndex).getName();
                    showDeviceImage(devices.get(currentIndex).getAddress(), name, cropped);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            BitmapUtil.saveBitmap(AppConfig.imagePath + photoName, cropped);
                        }
                    }).start();
                }
            } else {
                showToast("裁剪图片失败");
            }
            return;
        } else if (requestCode == RequestCodes.ENABLE_BLUETOOTH && resultCode == Activity.RESULT_CANCELED) {
            dismissProgressDialog();
            getActivity().finish();
            return;
        } else if (!bluetoothAdapter.isEnabled()) {
            dismissProgressDialog();
            showBluetoothOffDialog();
        } else {
            showProgressDialog("正在搜索中...", false);
            setScanning(true);
        }
        // Only the last two branches reach the superclass call; every other branch returns before
        // it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets awaitingResult and cropping before leaving, so onResume and statusReceiver treat the
     * return correctly. It asks for a square 250x250 crop with return-data true, so the bitmap
     * comes back in the "data" extra that onActivityResult reads.
     */
    public void cropImage(Uri uri) {
        this.awaitingResult = true;
        this.cropping = true;
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 250);
        intent.putExtra("outputY", 250);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, RequestCodes.CROP_IMAGE);
    }

    /**
     * Drops any queued motor command first and stops the sound. It then queues the stop command
     * "$CL1#", four times through processCommandQueue, and writes it. It is called on button
     * release, on stop events, and from the move-to-back broadcast.
     */
    @Override
    public void onButtonStop(View view, boolean state) {
        if (commandQueue != null) {
            commandQueue.clear();
        }
        SoundPlayer.stop();
        Log.i("zhiling_String", "$CL1#");
        processCommandQueue("$CL1#", true, false);
    }

    /**
     * Called from outside with a new note. Only the current device's label changes; a note for any
     * other address is ignored.
     */
    public void renameDevice(String address, String note) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getAddress().equals(address) && currentIndex == i) {
                devices.get(i).setNote(note);
                setDeviceNameText(devices.get(i).getName(), note);
                showSignalLevel(devices.get(i).getName(), devices.get(i).getSignal());
            }
        }
    }

    /**
     * Plays only when the "ALLOWSOUND" preference allows it, which it does by default. Playback
     * runs on its own thread, so the caller is not held up.
     */
    public void playRingtone(final Context context) {
        if (!PrefsHelper.getBoolean(getActivity(), "ALLOWSOUND", true)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                SoundPlayer.play(context, R.raw.ring);
            }
        }).start();
    }

    /**
     * Maps the three motor buttons to their commands and queues one. pendingKey is cleared, so
     * data replies are ignored while the motor runs. Unlike sendDeviceCommand, this checks neither
     * the connection nor commandBusy.
     */
    @Override
    public void onButtonPress(View view) {
        String command;
        pendingKey = "";
        switch (view.getId()) {
            case R.id.remotecontrolfragment_dianji_connected_fanzhuanButton:
                command = "$CD1#";
                break;
            case R.id.remotecontrolfragment_dianji_connected_zhengzhuanButton:
                command = "$CD0#";
                break;
            case R.id.remotecontrolfragment_dianji_connected_zisuoButton:
                command = "$CL1#";
                break;
            default:
                command = "";
                break;
        }
        if (command == null || command.equals("")) {
            return;
        }
        playRingtone(getActivity());
        Log.i("zhiling_String", command);
        processCommandQueue(command, true, false);
    }

    /**
     * Release is handled the same way as a stop, so each release queues the stop command.
     */
    @Override
    public void onButtonRelease(View view) {
        onButtonStop(null, false);
    }
}
