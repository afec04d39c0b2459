/*
 * Exercises the timing task pages of MainActivity and EditTimingTaskActivity against a
 * MotorController and the app's SQLite store. Each test starts connected and switches MainActivity
 * to fragment 0 for the task list, then opens the editor from the list or from its add button. In
 * the first test, each save, switch and delete must write one command, read back as the last entry
 * of dj.written, and must change what TimingTaskDao returns for the device address. Because the
 * editor is a separate activity, back pauses and resumes the list activity before the list is read
 * again. Once dj.dropLink has run, saving must write and store nothing, and the add button is
 * hidden.
 */
package com.belterix.dj;

import static com.belterix.dj.Phone.app;
import static com.belterix.dj.Phone.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belterix.dj.activity.EditTimingTaskActivity;
import com.belterix.dj.activity.MainActivity;
import com.belterix.dj.db.DatabaseHelper;
import com.belterix.dj.db.TimingTaskDao;
import com.belterix.dj.model.TimingTask;
import com.belterix.dj.util.TimeUtils;
import com.belterix.treeswitch.activity.dj.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import static org.robolectric.Shadows.shadowOf;

/** Timing tasks: add, edit, switch off and delete, each sent to the device. */
public class TimingTest extends OnPhone {
    private MotorController dj;

    @Before
    public void setUp() {
        dj = new MotorController("A4:C1:38:00:00:01", "dj");
    }

    private static List<TimingTask> stored(String address) {
        // Opens its own readable database on each call and closes it, so each call sees the stored
        // rows as they are at that moment.
        SQLiteDatabase db = new DatabaseHelper(app()).getReadableDatabase();
        List<TimingTask> tasks = TimingTaskDao.queryTimingTasksByDevice(db, address);
        db.close();
        return tasks;
    }

    private static String lastWritten(MotorController dj) {
        // Reads the latest command; with nothing written yet, get(-1) throws
        // IndexOutOfBoundsException.
        return dj.written.get(dj.written.size() - 1);
    }

    private static ListView list(MainActivity main) {
        ListView list = main.findViewById(R.id.timingtasklistView);
        // Robolectric does no layout, so populateItems builds the adapter's rows as children;
        // without it getChildAt(0) would give null.
        shadowOf(list).populateItems();
        return list;
    }

    /** Back from the editor: the list screen resumes. */
    private static void back(ActivityController<MainActivity> controller) {
        // Pausing and resuming stands for the return from the editor; the list shows a newly saved
        // task only after this.
        controller.pause().resume();
        idle();
    }

    @Test
    public void addEditSwitchOffAndDeleteATask() {
        ActivityController<MainActivity> controller = RemoteControlTest.startConnected(dj);
        MainActivity main = controller.get();
        main.switchFragment(0);
        idle();
        // With an empty store, the no-data view is visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.timingtasknodata).getVisibility());

        Phone.click(main, R.id.timingtask_add);
        EditTimingTaskActivity add = Phone.startNext(EditTimingTaskActivity.class);
        Phone.click(add, R.id.edittimingtaskactivity_starttime);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time is given in 24-hour form and must show zero-padded as 07:30.
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("07:30", ((TextView) add.findViewById(R.id.edittimingtaskactivity_starttime)).getText().toString());
        // Tapping the yi and san views marks them as chosen, and a chosen view is drawn in the
        // lvse color.
        Phone.click(add, R.id.edittimingtaskactivity_yi);
        Phone.click(add, R.id.edittimingtaskactivity_san);
        assertEquals(add.getResources().getColor(R.color.lvse),
                ((TextView) add.findViewById(R.id.edittimingtaskactivity_san)).getCurrentTextColor());
        Phone.click(add, R.id.edittimingtaskactivity_save);
        // The exact command for this task, read as the last entry written.
        assertEquals("$CT011073000001011#", lastWritten(dj));
        assertEquals("发送指令成功", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        TimingTask task = stored(dj.address).get(0);
        // Days are stored comma-separated as 一,三, while the list row shows them space-separated
        // after 重复:.
        assertEquals("一,三", task.getRepeatDay());
        // A newly added task is stored with status 1.
        assertEquals("1", task.getStatus());

        back(controller);
        ListView list = list(main);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("07:30", ((TextView) row.findViewById(R.id.timingtaskfragmentitem_time)).getText().toString());
        assertEquals("重复:一 三", ((TextView) row.findViewById(R.id.timingtaskfragmentitem_repeatday)).getText().toString());
        assertEquals("开", ((TextView) row.findViewById(R.id.timingtaskfragmentitem_targetaction)).getText().toString());
        // frameLayout_2 is the view shown while status is 1; after the switch-off, frameLayout_1
        // shows instead.
        assertEquals(View.VISIBLE, row.findViewById(R.id.timingtaskfragmentitem_frameLayout_2).getVisibility());

        row.performClick();
        EditTimingTaskActivity edit = Phone.startNext(EditTimingTaskActivity.class);
        ((Spinner) edit.findViewById(R.id.edittimingtaskactivity_chooseTimeAction)).setSelection(1);
        Phone.click(edit, R.id.edittimingtaskactivity_save);
        assertEquals("$CT011073000001010#", lastWritten(dj));
        assertTrue(edit.isFinishing());
        assertEquals("0", stored(dj.address).get(0).getTargetAction());

        back(controller);
        list(main).getChildAt(0).findViewById(R.id.timingtaskfragmentitem_frameLayout_2).performClick();
        // Polls the database until status reads 0 instead of checking once, since the change may
        // land after the click returns.
        Phone.await(() -> "0".equals(stored(dj.address).get(0).getStatus()));
        // The command carries the task's update time, so the expected string can only be built
        // after reading that time back.
        String updateTime = stored(dj.address).get(0).getUpdateTime();
        assertEquals("$CT01007300000101" + updateTime + "#", lastWritten(dj));
        assertEquals(View.VISIBLE, list(main).getChildAt(0).findViewById(R.id.timingtaskfragmentitem_frameLayout_1).getVisibility());

        list(main).getChildAt(0).performClick();
        EditTimingTaskActivity delete = Phone.startNext(EditTimingTaskActivity.class);
        Phone.click(delete, R.id.edittimingtaskactivity_delete);
        // Deleting sends the same prefix as the switch-off command but ends in 0 instead of the
        // update time; afterwards the row is gone from the store.
        assertEquals("$CT01007300000101" + "0#", lastWritten(dj));
        assertTrue(delete.isFinishing());
        assertTrue(stored(dj.address).isEmpty());
    }

    @Test
    public void aTaskSwitchedOnAListShownAgainFlipsOnce() {
        // Stored directly through TimingTaskDao before any activity starts, switched on with
        // status 1 and target action 1.
        TimingTask task = new TimingTask();
        task.setDeviceAddress(dj.address);
        task.setStartTime("07:30");
        task.setRepeatDay("一");
        task.setStatus("1");
        task.setTargetAction("1");
        task.setAddTime(TimeUtils.getCurrentTimestamp());
        task.setUpdateTime(task.getAddTime());
        SQLiteDatabase db = new DatabaseHelper(app()).getWritableDatabase();
        TimingTaskDao.insertTimingTask(db, task);
        db.close();
        ActivityController<MainActivity> controller = RemoteControlTest.startConnected(dj);
        MainActivity main = controller.get();
        main.switchFragment(0);
        idle();
        // Leaving and re-entering the list, with a pause and resume between, builds the list more
        // than once before the tap.
        main.switchFragment(1);
        back(controller);
        main.switchFragment(0);
        idle();

        // One tap on the on-state view must leave status 0 and frameLayout_1 showing; if the tap
        // were acted on twice, status would go back to 1.
        list(main).getChildAt(0).findViewById(R.id.timingtaskfragmentitem_frameLayout_2).performClick();
        idle();
        assertEquals(View.VISIBLE, list(main).getChildAt(0).findViewById(R.id.timingtaskfragmentitem_frameLayout_1).getVisibility());
        assertEquals("0", stored(dj.address).get(0).getStatus());
    }

    @Test
    public void withoutAConnectedDeviceNothingIsSavedOrSent() {
        ActivityController<MainActivity> controller = RemoteControlTest.startConnected(dj);
        MainActivity main = controller.get();
        main.switchFragment(0);
        idle();
        Phone.click(main, R.id.timingtask_add);
        EditTimingTaskActivity add = Phone.startNext(EditTimingTaskActivity.class);
        // The link drops only after the editor is open, so the editor was reached while connected.
        dj.dropLink();
        idle();
        int sent = dj.written.size();
        Phone.click(add, R.id.edittimingtaskactivity_save);
        assertEquals("设备已经断开连接,请连接后再试!", ShadowToast.getTextOfLatestToast());
        // The editor still closes, even though nothing was sent or stored.
        assertTrue(add.isFinishing());
        assertEquals(sent, dj.written.size());
        assertTrue(stored(dj.address).isEmpty());

        main.switchFragment(1);
        idle();
        main.switchFragment(0);
        idle();
        // Back on the list while disconnected, the add button is INVISIBLE and the list is empty,
        // because nothing was stored.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.timingtask_add).getVisibility());
        assertEquals(0, list(main).getAdapter().getCount());
    }
}
