/*
 * Checks the settings screen of MainActivity and the about screen against a connected
 * MotorController. Each test reaches settings through startConnected and the settings helper. It
 * then clicks rows and reads back toasts, drawables, started intents, dialogs and the last entry
 * of dj.written. The sound choice is also read from the ALLOWSOUND preference and from a second
 * MainActivity, so it must outlast one screen. Once dj.dropLink has run, rows that need the device
 * must answer with a toast and write nothing.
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
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.belterix.dj.activity.AboutMeActivity;
import com.belterix.dj.activity.MainActivity;
import com.belterix.dj.activity.NameManageListActivity;
import com.belterix.dj.fragment.SettingCenterFragment;
import com.belterix.dj.fragment.TimingTaskListFragment;
import com.belterix.dj.util.PrefsHelper;
import com.belterix.treeswitch.activity.dj.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings and about. */
public class SettingsTest extends OnPhone {
    /**
     * A new controller for each test, built in setUp; the tests read its written list and call
     * dropLink on it.
     */
    private MotorController dj;

    @Before
    public void setUp() {
        dj = new MotorController("A4:C1:38:00:00:01", "dj");
    }

    private static MainActivity settings(MainActivity main) {
        // Index 2 is the page this class treats as settings; idle runs the posted work before the
        // caller reads any view.
        main.switchFragment(2);
        idle();
        return main;
    }

    private static int soundIcon(MainActivity main) {
        ImageView icon = main.findViewById(R.id.fragment_shezhi_yinxiaoshezhi_soundtoggle_ImageView);
        // Compares resource ids, not images: Robolectric's shadow remembers which drawable
        // resource built the image, so allow_sound and disallow_sound can be told apart.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsRowsAnswerAndTheSoundChoiceIsKept() {
        MainActivity main = settings(RemoteControlTest.startConnected(dj).get());
        assertEquals("当前版本:V1.0", text(main, R.id.fragment_shezhi_banbenshengji_value_TextView));
        Phone.click(main, R.id.fragment_shezhi_banbenshengji_LinearLayout);
        assertEquals("版本升级", ShadowToast.getTextOfLatestToast());
        Phone.click(main, R.id.fragment_shezhi_yuyanshezhi_LinearLayout);
        assertEquals("目前只支持中文", ShadowToast.getTextOfLatestToast());

        // With nothing stored yet, the icon shows allow_sound.
        assertEquals(R.drawable.allow_sound, soundIcon(main));
        Phone.click(main, R.id.fragment_shezhi_yinxiaoshezhi_LinearLayout);
        assertEquals(R.drawable.disallow_sound, soundIcon(main));
        // The default of true means this passes only if false was really stored, not merely left
        // absent.
        assertFalse(PrefsHelper.getBoolean(app(), "ALLOWSOUND", true));
        // A second MainActivity, started without the connected helper, must build its icon from
        // the stored choice alone.
        MainActivity again = settings(Phone.start(MainActivity.class, null).get());
        assertEquals(R.drawable.disallow_sound, soundIcon(again));
        // Tapping the icon itself, not only its row, toggles the choice back.
        Phone.click(again, R.id.fragment_shezhi_yinxiaoshezhi_soundtoggle_ImageView);
        assertEquals(R.drawable.allow_sound, soundIcon(again));

        Phone.click(main, R.id.fragment_shezhi_mingchengguanli_LinearLayout);
        // getNextStartedActivity removes the intent it returns, so each check sees only the intent
        // from the click just before it.
        assertEquals(NameManageListActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        Phone.click(main, R.id.fragment_shezhi_guanyuwomen_LinearLayout);
        assertEquals(AboutMeActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        Phone.click(main, R.id.fragment_shezhi_dingshirenwu_LinearLayout);
        // The timing row swaps fragments inside MainActivity instead of starting an activity, and
        // the settings fragment must be hidden afterwards.
        assertTrue(isShown(main, TimingTaskListFragment.class));
        assertFalse(isShown(main, SettingCenterFragment.class));
    }

    /**
     * Checks only the first added fragment of the given type and reports whether it is not hidden.
     * It gives false when no such fragment was added, so a page that was never opened counts as
     * not shown.
     */
    private static boolean isShown(MainActivity main, Class<?> type) {
        for (android.app.Fragment fragment : main.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return !fragment.isHidden();
            }
        }
        return false;
    }

    @Test
    public void theSwitchFunctionReachesTheDeviceAndItsEchoChangesTheRow() {
        MainActivity main = settings(RemoteControlTest.startConnected(dj).get());
        assertEquals("变光", text(main, R.id.fragment_shezhi_kaiguangongnengshezhi_value_TextView));
        Phone.click(main, R.id.fragment_shezhi_kaiguangongnengshezhi_LinearLayout);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("开关功能设置", shadowOf(dialog).getTitle().toString());
        // Picks the second item of the list dialog; the row text and the command written both
        // follow from that choice.
        shadowOf(dialog).clickOnItem(1);
        idle();
        // The exact command for item 1, read as the last entry written to the device.
        assertEquals("$JY,,,,,,,,,,,,,,,#", dj.written.get(dj.written.size() - 1));
        assertEquals("设置记忆成功", ShadowToast.getTextOfLatestToast());
        assertEquals("记忆", text(main, R.id.fragment_shezhi_kaiguangongnengshezhi_value_TextView));

        dj.dropLink();
        idle();
        // Counts the commands sent so far; the final check proves that neither the switch row nor
        // the firmware row wrote anything after dropLink.
        int sent = dj.written.size();
        Phone.click(main, R.id.fragment_shezhi_kaiguangongnengshezhi_LinearLayout);
        assertEquals("设备未连接,请先连接设备!", ShadowToast.getTextOfLatestToast());
        Phone.click(main, R.id.fragment_shezhi_gujianshengji_LinearLayout);
        assertEquals("设备未连接,请先连接设备!", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, dj.written.size());
    }

    @Test
    public void aboutShowsTheVersionAndAsksBeforeCalling() {
        AboutMeActivity about = Phone.start(AboutMeActivity.class, null).get();
        assertEquals("v1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        TextView phone = about.findViewById(R.id.about_phone);
        // Exactly one underline span must cover each of the phone and mail texts.
        assertEquals(1, ((Spanned) phone.getText()).getSpans(0, phone.length(), UnderlineSpan.class).length);
        TextView mail = about.findViewById(R.id.about_mail);
        assertEquals(1, ((Spanned) mail.getText()).getSpans(0, mail.length(), UnderlineSpan.class).length);

        phone.performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定拨打电话(12345678900)?", shadowOf(dialog).getMessage().toString());
        // No call intent may exist until the user confirms the dialog.
        assertTrue(shadowOf(app()).getNextStartedActivity() == null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent call = shadowOf(app()).getNextStartedActivity();
        // ACTION_CALL dials at once, unlike ACTION_DIAL, which only opens the dialer; the number
        // must match the one in the dialog's message.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:12345678900", call.getDataString());

        Phone.tap(about, "返回");
        assertTrue(about.isFinishing());
    }
}
