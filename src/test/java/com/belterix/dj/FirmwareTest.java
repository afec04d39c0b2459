/*
 * Tests the firmware upgrade on UpdateBLEActivity, reached from a MainActivity connected to a
 * simulated MotorController. binFile writes numbered bytes into the app's bin folder, pick goes
 * through FileScanActivity and returns its result, and block builds the packet a given block must
 * be sent as. The device's replies are played with notify, and firmwareWrites holds every packet
 * that reached it. The last tests check FileScanActivity's listing and ReceiveDataDeal's block
 * arithmetic directly.
 */
package com.belterix.dj;

import static com.belterix.dj.Phone.app;
import static com.belterix.dj.Phone.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.belterix.dj.activity.FileScanActivity;
import com.belterix.dj.activity.MainActivity;
import com.belterix.dj.activity.UpdateBLEActivity;
import com.belterix.dj.model.ReceiveDataDeal;
import com.belterix.dj.service.BluetoothLeService;
import com.belterix.dj.util.AppConfig;
import com.belterix.treeswitch.activity.dj.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Firmware upgrade from a .bin file in the binFile folder. */
public class FirmwareTest extends OnPhone {
    private MotorController dj;

    @Before
    public void setUp() {
        dj = new MotorController("A4:C1:38:00:00:01", "dj");
    }

    /**
     * The bytes are valued 1, 2, 3 and so on, replacing any file of that name. A block's contents
     * therefore follow from its offset.
     */
    static File binFile(String name, int size) throws IOException {
        File file = new File(AppConfig.binFilePath, name);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i + 1);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    private UpdateBLEActivity openUpgrade() {
        MainActivity main = RemoteControlTest.startConnected(dj).get();
        // Fragment 2 of MainActivity holds the row whose click starts UpdateBLEActivity.
        main.switchFragment(2);
        idle();
        Phone.click(main, R.id.fragment_shezhi_gujianshengji_LinearLayout);
        return Phone.startNext(UpdateBLEActivity.class);
    }

    private static void pick(UpdateBLEActivity update, int row) {
        pick(update, R.id.Button_readfile, row, () -> { });
    }

    /** Opens the file list from the caller's button, runs listed, then picks the row. */
    static void pick(Activity caller, int button, int row, Runnable listed) {
        Phone.click(caller, button);
        FileScanActivity files = Phone.startNext(FileScanActivity.class);
        // listed runs after the file list opened but before a row is picked, so a test can change
        // the folder in between.
        listed.run();
        ListView list = files.findViewById(R.id.filescanactivity_listview);
        shadowOf(list).populateItems();
        list.getChildAt(row).performClick();
        assertTrue(files.isFinishing());
        // The caller reads the picked file only when this result reaches it.
        Phone.returnResult(caller, files);
    }

    /**
     * Byte 0 is the index and byte 1 stays zero. Then come count file bytes from offset from,
     * valued from + 1 onward, with zeros to the end. For example, block(2, 32, 8) carries 33 to 40
     * in bytes 2 to 9.
     */
    private static byte[] block(int index, int from, int count) {
        byte[] packet = new byte[18];
        packet[0] = (byte) index;
        for (int i = 0; i < count; i++) {
            packet[2 + i] = (byte) (from + i + 1);
        }
        return packet;
    }

    @Test
    public void aPickedFileIsUploadedBlockByBlock() throws IOException {
        binFile("fwB.bin", 40);
        UpdateBLEActivity update = openUpgrade();
        BluetoothGattDescriptor config = dj.characteristic(MotorController.NOTIFY)
                .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        // Opening the page already enabled notifications on NOTIFY through its 2902 descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());

        Phone.click(update, R.id.Button_updata_action);
        assertEquals("请选择文件", ShadowToast.getTextOfLatestToast());

        pick(update, 0);
        // 40 bytes are reported as 48, three blocks of 16, the last padded with zeros.
        assertEquals("文件名称：fwB.bin\n文件大小：48\n分包总计：3\n",
                ((TextView) update.findViewById(R.id.textView_read_updata)).getText().toString());

        Phone.click(update, R.id.Button_updata_action);
        // The click sends only the header write; no block goes out before the device answers.
        assertEquals(1, dj.firmwareWrites.size());
        assertArrayEquals(new byte[]{0, 0, 12, 0, (byte) 0xC1, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                dj.firmwareWrites.get(0));

        // The reply (2, 0) lets blocks 0 to 2 follow in order, carrying 16, 16 and 8 file bytes.
        // The page closes within a second of success.
        dj.notify(MotorController.NOTIFY, (byte) 2, (byte) 0);
        Phone.await(() -> "固件升级成功".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(block(0, 0, 16), dj.firmwareWrites.get(1));
        assertArrayEquals(block(1, 16, 16), dj.firmwareWrites.get(2));
        assertArrayEquals(block(2, 32, 8), dj.firmwareWrites.get(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(update.isFinishing());
    }

    // The rules the upgrade rests on.

    @Test
    public void aLinkLostDuringTheUploadClosesThePageWithoutSuccess() throws IOException {
        binFile("fwB.bin", 40);
        UpdateBLEActivity update = openUpgrade();
        pick(update, 0);
        Phone.click(update, R.id.Button_updata_action);
        // The header and block 0 reach the device, then the link drops. The page shows a write
        // error, closes on OK and never reports success.
        dj.firmwareWritesBeforeDrop = 2;
        dj.notify(MotorController.NOTIFY, (byte) 2, (byte) 0);
        Phone.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "文件写入错误,请重试".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(update.isFinishing());
        assertEquals(2, dj.firmwareWrites.size());
        assertFalse(ShadowToast.showedToast("固件升级成功"));
    }

    @Test
    public void aFileThatCannotBeReadIsNotOffered() throws IOException {
        File folder = new File(AppConfig.binFilePath, "fwA.bin");
        assertTrue(folder.mkdir());
        // A folder with a .bin name yields no blocks.
        assertEquals(0, new ReceiveDataDeal(folder.getPath()).getBlockCount());

        File file = binFile("fwB.bin", 40);
        UpdateBLEActivity update = openUpgrade();
        // The file is deleted after being listed but before being picked. Reading fails, nothing
        // stays picked and nothing is written.
        pick(update, R.id.Button_readfile, 0, () -> assertTrue(file.delete()));
        assertEquals("读取文件内容出错", ShadowToast.getTextOfLatestToast());
        Phone.click(update, R.id.Button_updata_action);
        assertEquals("请选择文件", ShadowToast.getTextOfLatestToast());
        assertTrue(dj.firmwareWrites.isEmpty());
    }

    @Test
    public void aBondedDeviceDropsTheLink() {
        openUpgrade();
        // A broadcast bond change to bonded makes the service drop its connection.
        shadowOf(dj.device).setBondState(BluetoothDevice.BOND_BONDED);
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        idle();
        assertFalse(BluetoothLeService.isConnected());
    }

    @Test
    public void theDeviceAsksForABlockByItsIndex() throws IOException {
        binFile("fwB.bin", 40);
        UpdateBLEActivity update = openUpgrade();
        pick(update, 0);
        // A BLOCK notification with first byte 1 makes the app write block 1, file bytes 17 to 32,
        // without the update button.
        dj.notify(MotorController.BLOCK, (byte) 1, (byte) 0);
        idle();
        assertArrayEquals(block(1, 16, 16), dj.firmwareWrites.get(dj.firmwareWrites.size() - 1));
    }

    @Test
    public void anOddReplyRefusesABFileAndAsksForANewPick() throws IOException {
        binFile("fwB.bin", 40);
        UpdateBLEActivity update = openUpgrade();
        pick(update, 0);
        Phone.click(update, R.id.Button_updata_action);
        // The reply (1, 0) after the header refuses the file: no block is sent, and OK on the
        // dialog opens the file list again.
        dj.notify(MotorController.NOTIFY, (byte) 1, (byte) 0);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前设备为程序, 请选择正确的bin文件!", shadowOf(dialog).getMessage().toString());
        assertEquals(1, dj.firmwareWrites.size());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(FileScanActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onlyBinFilesAreListed() throws IOException {
        // Neither the .txt nor the upper-case .BIN file is listed, so the list toasts that it has
        // none. A lower-case .bin gives one row.
        binFile("notes.txt", 4);
        binFile("fwA.BIN", 4);
        FileScanActivity files = Phone.start(FileScanActivity.class, null).get();
        Phone.await(() -> "没有文件".equals(ShadowToast.getTextOfLatestToast()));

        binFile("fwA.bin", 4);
        files = Phone.start(FileScanActivity.class, null).get();
        ListView list = files.findViewById(R.id.filescanactivity_listview);
        Phone.await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void withoutStorageTheFileListSaysSoAndLeavesNoProgress() {
        // With storage unmounted, the list toasts and its progress dialog is not left showing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        FileScanActivity files = Phone.start(FileScanActivity.class, null).get();
        assertEquals("SdCard不存在", ShadowToast.getTextOfLatestToast());
        assertFalse(files.progressDialog.isShowing());
    }

    @Test
    public void anAFileStartsWithItsTagAndBlocksArePaddedWithZeros() throws IOException {
        // 33 bytes also round up to 48 and three blocks. Block 2 carries only the last byte, 33,
        // then zeros.
        ReceiveDataDeal file = new ReceiveDataDeal(binFile("fwA.bin", 33).getPath());
        assertEquals(3, file.getBlockCount());
        assertEquals(48, file.getFileLength());
        assertEquals(1 + 345 * 256, file.getTag());
        assertArrayEquals(block(2, 32, 1), file.getPacket(2));
    }
}
