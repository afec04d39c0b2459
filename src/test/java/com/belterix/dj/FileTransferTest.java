/*
 * Tests how LanguageSelectionFragment, hosted on a bare Activity, sends a picked .bin file.
 * FirmwareTest's helpers write and pick the file, a fresh MotorController records what reaches the
 * device, and sent reads those writes back as text. It also checks FileUtils.readStreamBytes on a
 * stream whose available count stops short of its end.
 */
package com.belterix.dj;

import static com.belterix.dj.Phone.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.belterix.dj.fragment.LanguageSelectionFragment;
import com.belterix.dj.util.FileUtils;
import com.belterix.treeswitch.activity.dj.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The language page's file transfer: a picked .bin file goes out as hex text, 9 bytes a packet. */
public class FileTransferTest extends OnPhone {
    private MotorController dj;

    @Before
    public void setUp() {
        dj = new MotorController("A4:C1:38:00:00:01", "dj");
    }

    /** The page on a screen of its own, with the first file of the list picked. */
    private static Activity openWithFilePicked() {
        Activity host = Phone.start(Activity.class, null).get();
        // commitNow attaches the fragment at once so its views can be found; idle runs what it
        // posted.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, new LanguageSelectionFragment()).commitNow();
        idle();
        FirmwareTest.pick(host, R.id.selectFileButton, 0, () -> { });
        return host;
    }

    private static String button(Activity host) {
        return ((TextView) host.findViewById(R.id.updateButton)).getText().toString();
    }

    private List<String> sent() {
        List<String> packets = new ArrayList<>();
        for (byte[] packet : dj.firmwareWrites) {
            // This page writes hex characters, not raw bytes, so each packet reads back as text.
            packets.add(new String(packet));
        }
        return packets;
    }

    @Test
    public void aPickedFileGoesOutOncePacketByPacket() throws IOException {
        FirmwareTest.binFile("fwB.bin", 20);
        RemoteControlTest.startConnected(dj);
        Activity host = openWithFilePicked();
        Phone.click(host, R.id.updateButton);
        Phone.await(() -> "文件传输完成:共传输了20文件".equals(button(host)));
        // Bytes 1 to 20, nine to a packet as two upper-case hex digits each, give packets of 9, 9
        // and 2 bytes.
        assertEquals(Arrays.asList("010203040506070809", "0AAE22EE0B95775C40", "1314"), sent());
    }

    @Test
    public void aFailedTransferSaysSoAndANewOneCanStart() throws IOException, InterruptedException {
        File file = FirmwareTest.binFile("fwB.bin", 20);
        // No device is connected here, so the transfer fails. A second of real time and an idle
        // later, the failure text still stands.
        Activity host = openWithFilePicked();
        Phone.click(host, R.id.updateButton);
        Phone.await(() -> "传输失败".equals(button(host)));
        Thread.sleep(1000);
        idle();
        assertEquals("传输失败", button(host));

        // With the file gone the next click fails too. No in-progress toast appears, so the first
        // failure left no transfer marked as running.
        assertTrue(file.delete());
        Phone.click(host, R.id.updateButton);
        Phone.await(() -> "传输失败".equals(button(host)));
        assertFalse(ShadowToast.showedToast("正在传输文件中..."));
    }

    @Test
    public void aStreamIsReadToItsEndWhateverItSaysIsAvailable() throws IOException {
        // SequenceInputStream's available reports only its current part, 2 here. A reader stopping
        // there would miss the third byte.
        byte[] read = FileUtils.readStreamBytes(new SequenceInputStream(
                new ByteArrayInputStream(new byte[]{1, 2}), new ByteArrayInputStream(new byte[]{3})));
        assertArrayEquals(new byte[]{1, 2, 3}, read);
    }
}
