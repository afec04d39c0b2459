/*
 * Drives the name screens end to end under Robolectric. A device is put straight into the database
 * with DatabaseHelper and DeviceDao, and the "dj" MotorController is linked through
 * RemoteControlTest.startConnected. The tests then walk from MainActivity to
 * NameManageListActivity to EditNameManagerActivity, checking the list rows, the signal icons, the
 * toasts and the stored names. Stored names are read back through fresh DatabaseHelper handles, so
 * each assertion sees what the activities wrote.
 */
package com.belterix.dj;

import static com.belterix.dj.Phone.app;
import static com.belterix.dj.Phone.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belterix.dj.activity.EditNameManagerActivity;
import com.belterix.dj.activity.MainActivity;
import com.belterix.dj.activity.NameManageListActivity;
import com.belterix.dj.db.DatabaseHelper;
import com.belterix.dj.db.DeviceDao;
import com.belterix.dj.util.TimeUtils;
import com.belterix.treeswitch.activity.dj.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Device names: list the stored devices, rename one. */
public class NamesTest extends OnPhone {
    /**
     * Built before each test, but only the tests that call startConnected link it.
     */
    private MotorController dj;
    private MainActivity main;

    @Before
    public void setUp() {
        // Stored before any screen starts; it becomes row 0 of the list, above the device the test
        // connects.
        store("A4:C1:38:00:00:09", "书房");
        dj = new MotorController("A4:C1:38:00:00:01", "dj");
    }

    /**
     * Opens its own writable handle, passes the same timestamp for both time arguments, and closes
     * the handle so the activities read the row through their own.
     */
    private static void store(String address, String name) {
        SQLiteDatabase db = new DatabaseHelper(app()).getWritableDatabase();
        String now = TimeUtils.getCurrentTimestamp();
        DeviceDao.insertDevice(db, address, name, now, now);
        db.close();
    }

    /**
     * The row must exist, since getName is called on the query result directly.
     */
    private static String name(SQLiteDatabase db, String address) {
        return DeviceDao.queryDeviceByAddress(db, address).getName();
    }

    @Test
    public void renamingTheConnectedDeviceChangesTheTableAndTheRemoteControl() {
        main = RemoteControlTest.startConnected(dj).get();
        Phone.click(main, R.id.remotecontrolfragment_dianji_connected_mingchengguanliTextView);
        NameManageListActivity names = Phone.startNext(NameManageListActivity.class);
        ImageView background = names.findViewById(R.id.namemanagerfragment_bg_ImageView);
        // Idles the looper until the background has switched to a TransitionDrawable, and only
        // then inspects the list.
        Phone.await(() -> background.getDrawable() instanceof TransitionDrawable);
        ListView list = names.findViewById(R.id.namemanagerfragment_listview);
        // Robolectric does not lay the list out by itself; populateItems creates the row views so
        // getChildAt returns them.
        shadowOf(list).populateItems();
        // Two rows: the device stored in setUp, and the connected dj, which the link saved to the
        // table.
        assertEquals(2, list.getAdapter().getCount());
        View stored = list.getChildAt(0);
        View connected = list.getChildAt(1);
        assertEquals("书房", ((TextView) stored.findViewById(R.id.namemanagerfragment_devicename_TextView)).getText().toString());
        // Only the connected row shows signal bars, and at the connect signal of -55 its fifth bar
        // is still hidden.
        assertEquals(View.GONE, stored.findViewById(R.id.namemanagerfragment_signal_LinearLayout).getVisibility());
        assertEquals(View.VISIBLE, connected.findViewById(R.id.namemanagerfragment_signal_LinearLayout).getVisibility());
        assertEquals(View.GONE, connected.findViewById(R.id.namemanagerfragment_signal_5_ImageView).getVisibility());

        // A reading of -38 lights the fifth bar; each poll repopulates the rows so that the check
        // sees views built from current data.
        dj.reportRssi(-38);
        Phone.await(() -> {
            shadowOf(list).populateItems();
            return list.getChildAt(1).findViewById(R.id.namemanagerfragment_signal_5_ImageView).getVisibility() == View.VISIBLE;
        });

        // Tapping the connected row opens the editor for that device, which shows its address and
        // current name.
        list.getChildAt(1).performClick();
        EditNameManagerActivity edit = Phone.startNext(EditNameManagerActivity.class);
        assertEquals(dj.address, ((TextView) edit.findViewById(R.id.editnamemanageractivity_IDTextView)).getText().toString());
        assertEquals("dj", ((TextView) edit.findViewById(R.id.editnamemanageractivity_nownameTextView)).getText().toString());

        // Saving with an empty field only shows a toast, and the stored name stays "dj".
        Phone.click(edit, R.id.editnamemanageractivity_save);
        assertEquals("请输入新名称", ShadowToast.getTextOfLatestToast());
        // One read handle serves every later check; each query reads the table as it is at that
        // moment.
        SQLiteDatabase db = new DatabaseHelper(app()).getReadableDatabase();
        assertEquals("dj", name(db, dj.address));

        ((EditText) edit.findViewById(R.id.editnamemanageractivity_newnameeditview)).setText("客厅");
        // A non-empty name saves and finishes the editor. It changes only the dj row and updates
        // the name on MainActivity's panel without a reconnect.
        Phone.click(edit, R.id.editnamemanageractivity_save);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        assertEquals("客厅", name(db, dj.address));
        assertEquals("书房", name(db, "A4:C1:38:00:00:09"));
        assertEquals("客厅", ((TextView) main.findViewById(
                R.id.remotecontrolfragment_dianji_connected_deviceName_TextView)).getText().toString());
    }

    @Test
    public void aRecreatedNamesScreenHoldsOneList() {
        // Started without an intent. After recreate, the root layout must still hold exactly one
        // child, so recreation does not add a second list.
        ActivityController<NameManageListActivity> names = Phone.start(NameManageListActivity.class, null);
        names.recreate();
        idle();
        assertEquals(1, ((ViewGroup) names.get().findViewById(R.id.namemanagelistactivity)).getChildCount());
    }

    @Test
    public void aRenamedDeviceShowsItsStoredNameWhenItConnects() {
        // Stored under dj's address before connecting, so the name from the table is shown rather
        // than the one the device was built with.
        store(dj.address, "卧室");
        main = RemoteControlTest.startConnected(dj).get();
        assertEquals("卧室", ((TextView) main.findViewById(
                R.id.remotecontrolfragment_dianji_connected_deviceName_TextView)).getText().toString());
    }
}
