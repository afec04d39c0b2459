/*
 * Exercises MainActivity's remote control against MotorController fakes. It covers scanning for
 * and linking the device; the shown name, signal text and bars; the commands written while a
 * button is held; the ring; the once-a-second signal read; and the behaviour when the screen
 * stops, the link drops, or Bluetooth or location are off. Most tests begin with startConnected,
 * which NamesTest and PhotoTest also use, and then check dj.written, the list of command strings
 * the device received. Other tests start MainActivity with the search screen's extras, which link
 * the given address without a scan.
 */
package com.belterix.dj;

import static com.belterix.dj.Phone.app;
import static com.belterix.dj.Phone.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belterix.dj.activity.DeviceScanActivity;
import com.belterix.dj.activity.MainActivity;
import com.belterix.dj.activity.NameManageListActivity;
import com.belterix.dj.db.DatabaseHelper;
import com.belterix.dj.db.DeviceDao;
import com.belterix.dj.fragment.RemoteControlFragment;
import com.belterix.dj.service.BluetoothLeService;
import com.belterix.dj.util.AppConfig;
import com.belterix.dj.util.PrefsHelper;
import com.belterix.treeswitch.activity.dj.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The remote control: scan for "dj", connect, and move the motor while a button is held. */
public class RemoteControlTest extends OnPhone {
    /**
     * Built fresh for each test; its address is the one the tests link to.
     */
    private MotorController dj;
    /**
     * Set by start and connectByScan, so a test can pause, stop or destroy the last screen it
     * started.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        dj = new MotorController("A4:C1:38:00:00:01", "DJ");
    }

    /**
     * A null intent makes MainActivity scan, while the search screen's extras make it link without
     * one.
     */
    private MainActivity start(Intent intent) {
        controller = Phone.start(MainActivity.class, intent);
        return controller.get();
    }

    /**
     * MainActivity with no device: it scans, and the "dj" device answers. Waits until the screen
     * has the link too, since the service's flag outlives an earlier screen.
     */
    static ActivityController<MainActivity> startConnected(MotorController dj) {
        ActivityController<MainActivity> controller = Phone.start(MainActivity.class, null);
        // The search progress shows as soon as the screen starts, before any device answers.
        assertTrue(RemoteControlFragment.getInstance().progressDialog.isShowing());
        // Another device answers first and with a stronger signal (-40 against -55), yet the link
        // must go to dj, so the choice is not made by signal strength alone.
        new MotorController("A4:C1:38:00:00:02", "lamp").advertise(-40);
        dj.advertise(-55);
        Phone.await(() -> AppConfig.deviceConnected && BluetoothLeService.isConnected());
        return controller;
    }

    private MainActivity connectByScan() {
        controller = startConnected(dj);
        return controller.get();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static boolean shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * dispatchTouchEvent, unlike performClick, carries the action, so DOWN, UP and CANCEL can be
     * sent separately; the point (1, 1) lies inside the view.
     */
    private static void touch(MainActivity main, int id, int action) {
        long now = SystemClock.uptimeMillis();
        main.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /**
     * Reads the newest AlertDialog, so an older dialog that is still open does not mask the one
     * just shown.
     */
    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void scansConnectsAndDrivesTheMotorWhileAButtonIsHeld() {
        MainActivity main = connectByScan();

        assertTrue(shown(main, R.id.remotecontrolfragment_dianji_connected));
        assertFalse(shown(main, R.id.remotecontrolfragment_disconnected));
        // Although built as "DJ", the device is shown and stored as "dj". The -55 advertisement
        // reads "(55)", with the third bar shown and the fourth hidden.
        assertEquals("dj", text(main, R.id.remotecontrolfragment_dianji_connected_deviceName_TextView));
        assertEquals("(55)", text(main, R.id.remotecontrolfragment_dianji_connected_signalvalue_TextView));
        assertTrue(shown(main, R.id.remotecontrolfragment_dianji_connected_signal_ImageView_3));
        assertFalse(shown(main, R.id.remotecontrolfragment_dianji_connected_signal_ImageView_4));
        assertFalse(RemoteControlFragment.getInstance().progressDialog.isShowing());
        // A notice dialog opens once the link is up.
        assertEquals("使用前必读:", dialogTitle());
        assertTrue(AppConfig.deviceConnected);
        assertTrue(BluetoothLeService.isConnected());
        // Linking stored exactly one row, under dj's address.
        SQLiteDatabase db = new DatabaseHelper(app()).getReadableDatabase();
        assertEquals("dj", DeviceDao.queryDeviceByAddress(db, dj.address).getName());
        assertEquals(1, DeviceDao.queryAllDevices(db).size());

        touch(main, R.id.remotecontrolfragment_dianji_connected_zhengzhuanButton, MotionEvent.ACTION_DOWN);
        // The press writes $CD0# at once, with no looper idle in between.
        assertEquals(Collections.singletonList("$CD0#"), dj.written);
        idle();
        touch(main, R.id.remotecontrolfragment_dianji_connected_zhengzhuanButton, MotionEvent.ACTION_UP);
        // Release writes the first $CL1# at once. The other three follow only as the looper runs
        // and each echo arrives, making four stops in all.
        assertEquals(Arrays.asList("$CD0#", "$CL1#"), dj.written);
        idle();
        assertEquals(Arrays.asList("$CD0#", "$CL1#", "$CL1#", "$CL1#", "$CL1#"), dj.written);

        // Each view opens its own screen. getNextStartedActivity takes each start intent, so the
        // next check sees only the following one.
        Phone.click(main, R.id.remotecontrolfragment_dianji_connected_zhuyishixiangTextView);
        assertEquals("使用前必读:", dialogTitle());
        Phone.click(main, R.id.remotecontrolfragment_dianji_connected_mingchengguanliTextView);
        assertEquals(NameManageListActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        Phone.click(main, R.id.remotecontrolfragment_dianji_connected_sousuo_ImageView);
        assertEquals(DeviceScanActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRingPlaysOnAPressUnlessSoundIsOff() {
        // Collects each player's shadow as it is created; a 60000 ms duration keeps the ring
        // playing long enough to be seen in STARTED.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity main = connectByScan();
        touch(main, R.id.remotecontrolfragment_dianji_connected_zhengzhuanButton, MotionEvent.ACTION_DOWN);
        Phone.await(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        touch(main, R.id.remotecontrolfragment_dianji_connected_zhengzhuanButton, MotionEvent.ACTION_UP);
        idle();

        players.clear();
        // With ALLOWSOUND false, the press creates no player but still writes $CD0#.
        PrefsHelper.putBoolean(app(), "ALLOWSOUND", false);
        touch(main, R.id.remotecontrolfragment_dianji_connected_zhengzhuanButton, MotionEvent.ACTION_DOWN);
        idle();
        assertTrue(players.isEmpty());
        assertEquals("$CD0#", dj.written.get(dj.written.size() - 1));
    }

    @Test
    public void aRingThatHasEndedIsReleased() {
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // A 100 ms duration lets the ring finish during the wait. The next press creates a second
        // player, and by then the first must be in END.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity main = connectByScan();
        touch(main, R.id.remotecontrolfragment_dianji_connected_zhengzhuanButton, MotionEvent.ACTION_DOWN);
        Phone.await(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        touch(main, R.id.remotecontrolfragment_dianji_connected_zhengzhuanButton, MotionEvent.ACTION_UP);
        idle();
        touch(main, R.id.remotecontrolfragment_dianji_connected_zhengzhuanButton, MotionEvent.ACTION_DOWN);
        Phone.await(() -> players.size() == 2);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void theSignalIsReadEachSecondWhileLinkedAndNoMoreOnceTheScreenIsGone() throws InterruptedException {
        MainActivity main = connectByScan();
        // A reading of -38 shows as "(38)" and lights the fifth bar.
        dj.reportRssi(-38);
        Phone.await(() -> "(38)".equals(text(main, R.id.remotecontrolfragment_dianji_connected_signalvalue_TextView)));
        assertTrue(shown(main, R.id.remotecontrolfragment_dianji_connected_signal_ImageView_5));

        // After the screen is destroyed, 2.5 s of real time would cover two once-a-second reads,
        // yet the read count must not change.
        controller.destroy();
        idle();
        int reads = dj.rssiReads;
        Thread.sleep(2500);
        idle();
        assertEquals(reads, dj.rssiReads);
    }

    @Test
    public void theSearchScreensDeviceIsConnectedWithoutAScan() {
        // The extras give dj's address and signal 45, and the reported -45 matches, so "(45)" is
        // shown whichever source the screen uses.
        dj.reportRssi(-45);
        Intent intent = new Intent(app(), MainActivity.class)
                .putExtra("devicename", "dj").putExtra("deviceaddress", dj.address).putExtra("devicesignal", 45);
        MainActivity main = start(intent);
        // No LE scan callback was registered; the address from the intent is linked directly.
        assertTrue(shadowOf(Phone.adapter()).getLeScanCallbacks().isEmpty());
        assertTrue(shown(main, R.id.remotecontrolfragment_dianji_connected));
        assertEquals("(45)", text(main, R.id.remotecontrolfragment_dianji_connected_signalvalue_TextView));
        assertTrue(BluetoothLeService.isConnected());
    }

    @Test
    public void theNextDeviceIsDrivenOnItsOwnLink() {
        // Same name but a different address. After the first screen is destroyed, a press on the
        // second screen must reach only other, whose log holds just the new $CD0#.
        MotorController other = new MotorController("A4:C1:38:00:00:03", "dj");
        MainActivity main = start(new Intent(app(), MainActivity.class)
                .putExtra("devicename", "dj").putExtra("deviceaddress", dj.address).putExtra("devicesignal", 45));
        touch(main, R.id.remotecontrolfragment_dianji_connected_zhengzhuanButton, MotionEvent.ACTION_DOWN);
        idle();
        controller.destroy();
        main = start(new Intent(app(), MainActivity.class)
                .putExtra("devicename", "dj").putExtra("deviceaddress", other.address).putExtra("devicesignal", 45));
        touch(main, R.id.remotecontrolfragment_dianji_connected_zhengzhuanButton, MotionEvent.ACTION_DOWN);
        idle();
        assertEquals(Collections.singletonList("$CD0#"), other.written);
    }

    @Test
    public void aServiceLeftByAllItsScreensIsNoLongerLinked() {
        connectByScan();
        // Unbinding the last client ends the link: isConnected turns false and a write to the
        // BLOCK characteristic is refused.
        Phone.service.onUnbind(new Intent(app(), BluetoothLeService.class));
        assertFalse(BluetoothLeService.isConnected());
        assertFalse(Phone.service.writeCharacteristic(dj.characteristic(MotorController.BLOCK), new byte[]{1}));
    }

    @Test
    public void theSearchProgressClosesThoughAnotherPanelWasOpenedMeanwhile() {
        MainActivity main = start(null);
        Dialog searching = ShadowDialog.getLatestDialog();
        assertTrue(searching.isShowing());
        // Switches to panel 2 while the progress is showing; the connect must still close that
        // dialog.
        main.switchFragment(2);
        idle();
        dj.advertise(-55);
        Phone.await(() -> AppConfig.deviceConnected);
        assertFalse(searching.isShowing());
    }

    @Test
    public void goingToTheBackgroundStopsTheMotorThenDropsTheLink() {
        MainActivity main = connectByScan();
        // The fanzhuanButton press writes $CD1#. Stopping the screen then sends the four $CL1#,
        // drops the link, clears the flag and finishes MainActivity.
        touch(main, R.id.remotecontrolfragment_dianji_connected_fanzhuanButton, MotionEvent.ACTION_DOWN);
        idle();
        controller.pause().stop();
        idle();
        assertEquals(Arrays.asList("$CD1#", "$CL1#", "$CL1#", "$CL1#", "$CL1#"), dj.written);
        assertFalse(BluetoothLeService.isConnected());
        assertFalse(AppConfig.deviceConnected);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aLinkDroppedByTheDeviceShowsTheDisconnectedPanel() {
        MainActivity main = connectByScan();
        // A drop from the device's side shows a toast, swaps to the disconnected panel and clears
        // AppConfig.deviceConnected.
        dj.dropLink();
        idle();
        assertEquals("已经断开,请重新扫描连接 ", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main, R.id.remotecontrolfragment_disconnected));
        assertFalse(shown(main, R.id.remotecontrolfragment_dianji_connected));
        assertFalse(AppConfig.deviceConnected);
    }

    @Test
    public void bluetoothOffOrLocationOffStopBeforeTheScan() {
        // With Bluetooth off, a prompt asks to turn it on and no scan starts. With Bluetooth on
        // but GPS off, a different prompt appears and still no scan starts. Both screens stay open
        // until tearDown, so the latest dialog belongs to the second one.
        shadowOf(Phone.adapter()).setEnabled(false);
        start(null);
        assertEquals("提示:", dialogTitle());
        assertEquals("蓝牙未开启,是否设置蓝牙?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(shadowOf(Phone.adapter()).getLeScanCallbacks().isEmpty());

        shadowOf(Phone.adapter()).setEnabled(true);
        Phone.setLocation(false);
        start(null);
        assertEquals("重要提示", dialogTitle());
        assertTrue(shadowOf(Phone.adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void aScanThatFindsNothingEndsOnTheDisconnectedPanel() throws InterruptedException {
        MainActivity main = start(null);
        // The scan has begun: its callback is registered.
        assertFalse(shadowOf(Phone.adapter()).getLeScanCallbacks().isEmpty());
        // After 10.3 s of real time and an idle, the scan has ended: a toast shows, the
        // disconnected panel is up and the callback is gone.
        Thread.sleep(10300);
        idle();
        assertEquals("附近没有设备", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main, R.id.remotecontrolfragment_disconnected));
        assertTrue(shadowOf(Phone.adapter()).getLeScanCallbacks().isEmpty());
    }

    // The command queue: each echo drops the head and writes the next; an error clears it.

    @Test
    public void theStopIsSentFourTimesEachAfterTheEchoOfTheOneBefore() {
        MainActivity main = connectByScan();
        touch(main, R.id.remotecontrolfragment_dianji_connected_zhengzhuanButton, MotionEvent.ACTION_DOWN);
        idle();
        touch(main, R.id.remotecontrolfragment_dianji_connected_zhengzhuanButton, MotionEvent.ACTION_UP);
        assertEquals(2, dj.written.size());
        // Runs the main looper one task at a time, for at most 50 tasks, and no task may write
        // more than one command: each stop goes out only after the previous one's echo.
        for (int task = 0; task < 50 && dj.written.size() < 5; task++) {
            int before = dj.written.size();
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertTrue(dj.written.size() - before <= 1);
        }
        idle();
        assertEquals(Arrays.asList("$CD0#", "$CL1#", "$CL1#", "$CL1#", "$CL1#"), dj.written);
    }

    @Test
    public void selfLockIsSentAsTheStopSequenceToo() {
        MainActivity main = connectByScan();
        // A press on the zisuoButton sends only the stop sequence, four $CL1# with no $CD command.
        touch(main, R.id.remotecontrolfragment_dianji_connected_zisuoButton, MotionEvent.ACTION_DOWN);
        idle();
        assertEquals(Arrays.asList("$CL1#", "$CL1#", "$CL1#", "$CL1#"), dj.written);
    }

    @Test
    public void anErrorReplyClearsTheQueue() {
        MainActivity main = connectByScan();
        touch(main, R.id.remotecontrolfragment_dianji_connected_zhengzhuanButton, MotionEvent.ACTION_DOWN);
        idle();
        // failWrites is set after the press. The first $CL1# is still recorded, but once it fails
        // no further stop is sent.
        dj.failWrites = true;
        touch(main, R.id.remotecontrolfragment_dianji_connected_zhengzhuanButton, MotionEvent.ACTION_UP);
        idle();
        assertEquals(Arrays.asList("$CD0#", "$CL1#"), dj.written);
    }

    @Test
    public void aCancelledTouchStopsTheMotor() {
        MainActivity main = connectByScan();
        touch(main, R.id.remotecontrolfragment_dianji_connected_fanzhuanButton, MotionEvent.ACTION_DOWN);
        idle();
        // A cancelled touch ends like a release: four $CL1# follow the $CD1#.
        touch(main, R.id.remotecontrolfragment_dianji_connected_fanzhuanButton, MotionEvent.ACTION_CANCEL);
        idle();
        assertEquals(Arrays.asList("$CD1#", "$CL1#", "$CL1#", "$CL1#", "$CL1#"), dj.written);
    }
}
