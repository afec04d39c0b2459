/*
 * Tests DeviceScanActivity against simulated MotorController devices. Each test opens the screen,
 * which starts a scan at once. It then feeds advertisements and runs the main looper with idle or
 * idleFor. Finally it reads the list rows, the scan button text, the adapter's registered LE scan
 * callbacks, the stored devices or the started intent. The timing tests rest on a scan ending
 * itself after ten seconds of looper time.
 */
package com.belterix.dj;

import static com.belterix.dj.Phone.app;
import static com.belterix.dj.Phone.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belterix.dj.activity.DeviceScanActivity;
import com.belterix.dj.activity.MainActivity;
import com.belterix.dj.db.DatabaseHelper;
import com.belterix.dj.db.DeviceDao;
import com.belterix.treeswitch.activity.dj.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** The device search screen: scan for "dj" devices, list them with their bars, pick one. */
public class DeviceScanTest extends OnPhone {
    /**
     * The five signal-bar images of a list row; bars counts how many are visible.
     */
    private static final int[] BARS = {
            R.id.devicescanactivityitem_signal_ImageView_1, R.id.devicescanactivityitem_signal_ImageView_2,
            R.id.devicescanactivityitem_signal_ImageView_3, R.id.devicescanactivityitem_signal_ImageView_4,
            R.id.devicescanactivityitem_signal_ImageView_5};

    private static DeviceScanActivity open() {
        DeviceScanActivity scan = Phone.start(DeviceScanActivity.class, null).get();
        return scan;
    }

    private static ListView list(DeviceScanActivity scan) {
        ListView list = scan.findViewById(R.id.devicescanactivity_listview);
        // Robolectric's ListView shadow lays the adapter's rows out as child views, so getChildAt
        // has rows to return.
        shadowOf(list).populateItems();
        return list;
    }

    private static int bars(View row) {
        int shown = 0;
        for (int id : BARS) {
            shown += row.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }

    @Test
    public void listsTheDjDevicesStoresThemAndOpensThePickedOne() {
        DeviceScanActivity scan = open();
        ImageView background = scan.findViewById(R.id.devicescanactivity_bg_ImageView);
        // Waiting for the background's TransitionDrawable lets the opening work run first. The
        // button already shows its stop text because opening starts a scan.
        Phone.await(() -> background.getDrawable() instanceof TransitionDrawable);
        TextView button = scan.findViewById(R.id.devicescanactivity_scan);
        assertEquals("停止", button.getText().toString());

        MotorController first = new MotorController("A4:C1:38:00:00:11", "DJ");
        MotorController second = new MotorController("A4:C1:38:00:00:12", "dj");
        first.advertise(-35);
        // The lamp has the strongest signal but is not named dj, so it gets no row. DJ and dj both
        // get rows, so the name match ignores case.
        new MotorController("A4:C1:38:00:00:13", "lamp").advertise(-30);
        second.advertise(-65);
        // This is a weaker repeat from the first address. The list keeps two rows, and that row
        // keeps the 5 bars of its -35 reading, so a repeated address neither adds a row nor
        // changes its bars.
        first.advertise(-80);
        idle();

        ListView list = list(scan);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("DJ", ((TextView) row.findViewById(R.id.devicescanactivityitem_devicename_TextView)).getText().toString());
        assertEquals(5, bars(row));
        assertEquals(2, bars(list.getChildAt(1)));
        // Both listed devices are also saved, the second under the name it advertised.
        SQLiteDatabase db = new DatabaseHelper(app()).getReadableDatabase();
        assertEquals(2, DeviceDao.queryAllDevices(db).size());
        assertEquals("dj", DeviceDao.queryDeviceByAddress(db, second.address).getName());

        Phone.click(scan, R.id.devicescanactivity_scan);
        assertEquals("搜索", button.getText().toString());
        // Stopping unregisters the scan's callback, so later advertisements reach no scan.
        assertTrue(shadowOf(Phone.adapter()).getLeScanCallbacks().isEmpty());

        // Picking row 1, the -65 device, hands its name, address and signal to MainActivity and
        // finishes the scan screen. The signal extra is 65, the reading without its sign.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("dj", intent.getStringExtra("devicename"));
        assertEquals(second.address, intent.getStringExtra("deviceaddress"));
        assertEquals(65, intent.getIntExtra("devicesignal", 0));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void eachSignalBandShowsItsBars() {
        DeviceScanActivity scan = open();
        // Rows follow advertising order, so row i expects 5 - i bars. -39 gives 5, -40 already
        // gives 4, and each further ten down costs one bar, down to 1 at -70.
        int[] rssi = {-39, -40, -50, -60, -70};
        for (int i = 0; i < rssi.length; i++) {
            new MotorController("A4:C1:38:00:01:0" + i, "dj").advertise(rssi[i]);
        }
        idle();
        ListView list = list(scan);
        for (int i = 0; i < rssi.length; i++) {
            assertEquals("rssi " + rssi[i], 5 - i, bars(list.getChildAt(i)));
        }
    }

    @Test
    public void anEmptyScanEndsOnTheNoDataViewAndBackStopsTheScan() {
        DeviceScanActivity scan = open();
        // With no advertisements, ten seconds let the scan end on its own. The no-data view then
        // replaces the list and no callback stays registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(scan.findViewById(R.id.devicescanactivity_nodata).getVisibility() == View.VISIBLE);
        assertFalse(scan.findViewById(R.id.devicescanactivity_listview).getVisibility() == View.VISIBLE);
        assertTrue(shadowOf(Phone.adapter()).getLeScanCallbacks().isEmpty());

        // The button restarts a stopped scan, and back stops it again.
        Phone.click(scan, R.id.devicescanactivity_scan);
        assertFalse(shadowOf(Phone.adapter()).getLeScanCallbacks().isEmpty());
        scan.onBackPressed();
        assertTrue(shadowOf(Phone.adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void aScanStartedAgainRunsItsFullTenSeconds() {
        DeviceScanActivity scan = open();
        TextView button = scan.findViewById(R.id.devicescanactivity_scan);
        // The first scan would time out at 10 s. It is stopped and restarted at 6 s, so at 12 s it
        // must still run, which holds only if the old timeout was dropped. At 16 s, ten seconds
        // after the restart, it has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Phone.click(scan, R.id.devicescanactivity_scan);
        Phone.click(scan, R.id.devicescanactivity_scan);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("停止", button.getText().toString());
        assertFalse(shadowOf(Phone.adapter()).getLeScanCallbacks().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("搜索", button.getText().toString());
    }

    @Test
    public void aPhoneWithoutBluetoothClosesThePage() {
        // Without LE or Bluetooth support the screen toasts and finishes inside onCreate, so only
        // create is driven.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Android goes from an onCreate that finishes straight to onDestroy.
        ActivityController<DeviceScanActivity> scan = Robolectric.buildActivity(DeviceScanActivity.class).create();
        assertEquals("蓝牙不支持", ShadowToast.getTextOfLatestToast());
        assertTrue(scan.get().isFinishing());
        scan.destroy();
    }

    @Test
    public void bluetoothOffAsksToOpenTheSettings() {
        // With Bluetooth off, opening asks to open the settings. Yes starts the system settings
        // and keeps the page; no, on a second opening, finishes it.
        shadowOf(Phone.adapter()).setEnabled(false);
        DeviceScanActivity scan = open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("蓝牙未开启,是否设置蓝牙?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        assertFalse(scan.isFinishing());

        DeviceScanActivity again = open();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(again.isFinishing());
    }
}
