/*
 * Drives the first launch from WelcomeActivity through the consent dialogs and the permission
 * request to MainActivity. launch starts the splash from the package's launcher intent, and
 * dialogHolding and tap find the latest dialog and click within it. answerPermissionDialog and
 * answer play the user's side of the AcpActivity request, including Robolectric's grant state. The
 * stored showPrivacyPolic flag and the granted permissions decide which steps appear, so tests
 * preset them to skip the consent dialog or the whole request. The tests rely on
 * getNextStartedActivity removing the intent it returns, so each check sees only activities
 * started since the one before.
 */
package com.belterix.dj;

import static com.belterix.dj.Phone.app;
import static com.belterix.dj.Phone.click;
import static com.belterix.dj.Phone.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.TransitionDrawable;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.belterix.dj.activity.MainActivity;
import com.belterix.dj.activity.WelcomeActivity;
import com.belterix.dj.fragment.RemoteControlFragment;
import com.belterix.dj.util.AppConfig;
import com.belterix.dj.util.PrefsHelper;
import com.belterix.treeswitch.activity.dj.R;
import com.mylhyl.acp.AcpActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start: splash, consent, permissions, then the remote control. */
public class StartTest extends OnPhone {
    /**
     * The four permissions the last test grants up front, so that no request screen appears before
     * MainActivity.
     */
    private static final String[] PERMISSIONS = {
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

    /** Starts the app from its launcher, the way Android does. */
    static WelcomeActivity launch() {
        // Asks the package manager for the launcher intent, so the manifest's launcher entry is
        // checked too; the test fails if that intent names anything but WelcomeActivity.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launcher.getComponent().getClassName());
        return Phone.start(WelcomeActivity.class, launcher).get();
    }

    private static Dialog dialogHolding(int id) {
        // Only the latest dialog is searched, so the assertion fails if the view sits in an older
        // dialog; this pins down which dialog is on top.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog holds the view", dialog.findViewById(id));
        return dialog;
    }

    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // idle runs what the click posted, such as the next dialog, before the caller looks for
        // it.
        idle();
    }

    private static AcpActivity answerPermissionDialog() {
        // Taps the button in the dialog holding permission_next; that tap must start AcpActivity.
        tap(dialogHolding(R.id.permission_next), R.id.permission_next);
        return Phone.startNext(AcpActivity.class);
    }

    private static void answer(AcpActivity acp, boolean grant) {
        // AcpActivity's requestPermissions appears in Robolectric as a started activity with this
        // action; reading it also removes it from the queue.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app()).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(acp).getLastRequestedPermission();
        // One result for each requested permission, all granted or all denied; for example, a
        // request for 2 permissions with grant false gives two PERMISSION_DENIED entries.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            // The result array does not change what Robolectric reports as held, so granting here
            // keeps later checkSelfPermission calls in line with the answer.
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        // Robolectric never delivers the answer itself, so the test calls the callback with the
        // request's own code and permissions.
        acp.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    @Test
    public void consentThenGrantedPermissionsOpenTheRemoteControl() {
        WelcomeActivity welcome = launch();
        ImageView splash = welcome.findViewById(R.id.imageview);
        // Waits until the splash image has been replaced by a TransitionDrawable.
        Phone.await(() -> splash.getDrawable() instanceof TransitionDrawable);
        // These folders must already exist before any consent is given.
        for (String folder : new String[]{"imagecache", "image", "binFile"}) {
            assertTrue(folder, new File(Environment.getExternalStorageDirectory(), AppConfig.appName + "/" + folder).isDirectory());
        }
        Dialog consent = dialogHolding(R.id.showprivacypilicdialog_title);
        assertEquals("用户协议与隐私保护声明",
                ((TextView) consent.findViewById(R.id.showprivacypilicdialog_title)).getText().toString());

        TextView text = consent.findViewById(R.id.showprivacypilicdialog_webview);
        // The first clickable span in the consent text opens the agreement as a DialogFragment
        // tagged protocolDialog.
        ClickableSpan link = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0];
        link.onClick(text);
        idle();
        DialogFragment protocol = (DialogFragment) welcome.getFragmentManager().findFragmentByTag("protocolDialog");
        assertTrue(((TextView) protocol.getView().findViewById(R.id.tv_protocol)).getText().toString().contains("智能遥控"));
        protocol.getView().findViewById(R.id.iv_protocol_close).performClick();
        idle();
        // The close button must remove the fragment, not just hide it.
        assertNull(welcome.getFragmentManager().findFragmentByTag("protocolDialog"));

        // The left button opens a second dialog whose right button brings a consent dialog back,
        // and that dialog's right button gives consent; declining can be undone this way.
        tap(consent, R.id.showprivacypilicdialog_leftTextView);
        tap(dialogHolding(R.id.showprivacypilicdialognext_rightTextView), R.id.showprivacypilicdialognext_rightTextView);
        tap(dialogHolding(R.id.showprivacypilicdialog_rightTextView), R.id.showprivacypilicdialog_rightTextView);

        // Consent is stored as true under showPrivacyPolic.
        assertTrue(PrefsHelper.getBoolean(app(), "showPrivacyPolic", false));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "智能遥控/_Bin_File_Name").isDirectory());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "智能遥控/LOG").isDirectory());

        answer(answerPermissionDialog(), true);
        // With every permission granted, the splash finishes and MainActivity opens on
        // RemoteControlFragment.
        assertTrue(welcome.isFinishing());
        MainActivity main = Phone.startNext(MainActivity.class);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_content) instanceof RemoteControlFragment);
        assertNotNull(main.findViewById(R.id.remotecontrolfragment_mainid));
    }

    @Test
    public void declinedThenExitClosesTheSplash() {
        WelcomeActivity welcome = launch();
        // Left in the consent dialog, then left in the dialog that follows, exits without storing
        // consent.
        tap(dialogHolding(R.id.showprivacypilicdialog_leftTextView), R.id.showprivacypilicdialog_leftTextView);
        tap(dialogHolding(R.id.showprivacypilicdialognext_leftTextView), R.id.showprivacypilicdialognext_leftTextView);
        assertTrue(welcome.isFinishing());
        assertTrue(!PrefsHelper.getBoolean(app(), "showPrivacyPolic", false));
    }

    @Test
    public void storedConsentSkipsTheDialogAndARefusalClosesTheSplash() {
        // With consent preset, the launch must go straight to the dialog holding permission_next;
        // dialogHolding fails if a consent dialog is on top instead.
        PrefsHelper.putBoolean(app(), "showPrivacyPolic", true);
        WelcomeActivity welcome = launch();
        answer(answerPermissionDialog(), false);
        // getTextOfLatestToast sees only the last toast, so the denial wording and the denied
        // permission's name must come in one message.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("权限被拒绝"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("访问电话状态"));
        assertTrue(welcome.isFinishing());
        // No activity follows the request screen: the splash closes instead of opening
        // MainActivity.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void withNothingMissingMainOpensAfterASecondAndBackTwiceLeaves() throws InterruptedException {
        PrefsHelper.putBoolean(app(), "showPrivacyPolic", true);
        shadowOf(app()).grantPermissions(PERMISSIONS);
        WelcomeActivity welcome = launch();
        // Nothing starts at once; MainActivity comes only after a delay.
        assertNull(shadowOf(app()).getNextStartedActivity());
        // Sleeps in real time, 300 ms past the one second named by the test, before MainActivity
        // is looked for.
        Thread.sleep(1300);
        MainActivity main = Phone.startNext(MainActivity.class);
        assertTrue(welcome.isFinishing());

        main.onBackPressed();
        // The first back press only shows this toast and keeps the activity open; the second one
        // finishes it.
        assertEquals("再一次退出", ShadowToast.getTextOfLatestToast());
        assertTrue(!main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
