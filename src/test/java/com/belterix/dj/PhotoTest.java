/*
 * Tests the device photo on MainActivity's connected panel. choose opens the picture-source dialog
 * and picks camera or gallery. answer plays the other app: it takes the app's next request for a
 * result, sends MainActivity to the background and back, and delivers RESULT_OK with the given
 * intent. The photo is then checked on screen, as the file AppConfig.imagePath + address + ".jpg",
 * and again after a fresh connect. setUp links the "dj" MotorController first, so each test begins
 * on the connected panel.
 */
package com.belterix.dj;

import static com.belterix.dj.Phone.app;
import static com.belterix.dj.Phone.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.belterix.dj.activity.MainActivity;
import com.belterix.dj.service.BluetoothLeService;
import com.belterix.dj.util.AppConfig;
import com.belterix.treeswitch.activity.dj.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The device photo: taken or picked, cropped, shown and kept for the next connect. */
public class PhotoTest extends OnPhone {
    private MotorController dj;
    /**
     * Kept so that answer can pause, stop, restart and resume MainActivity around each hand-off.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        dj = new MotorController("A4:C1:38:00:00:01", "dj");
        controller = RemoteControlTest.startConnected(dj);
        main = controller.get();
    }

    /**
     * item is the dialog's index: 0 starts the camera and 1 the gallery picker, as the tests
     * confirm from the intents' actions.
     */
    private void choose(int item) {
        Phone.click(main, R.id.remotecontrolfragment_dianji_connected_tuan_RelativeLayout);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("选择获取图片方式", shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(item);
        idle();
    }

    /** The other app (camera, gallery or crop) that the app started answers with a result. */
    private Intent answer(Intent result) {
        // Taking the request consumes it, so successive answers handle the app's requests in the
        // order they were made.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The result reaches MainActivity while it is stopped, and the activity restarts only
        // afterwards, as when another app returns.
        controller.pause().stop();
        idle();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        controller.restart().resume();
        idle();
        return request.intent;
    }

    /**
     * A crop result carries the bitmap in the "data" extra; the failure test sends an intent
     * without it.
     */
    private static Intent cropped(Bitmap bitmap) {
        return new Intent().putExtra("data", bitmap);
    }

    private ImageView photo() {
        return main.findViewById(R.id.remotecontrolfragment_dianji_connected_tuan_ImageView);
    }

    @Test
    public void aPickedAndCroppedPictureShowsAndComesBackOnTheNextConnect() {
        choose(1);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        Intent pick = answer(new Intent().setData(picked));
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Bitmap bitmap = Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Intent crop = answer(cropped(bitmap));
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());

        // Both hand-offs paused and stopped MainActivity, yet nothing was written to the device
        // and the link held, unlike the background case in RemoteControlTest.
        assertTrue(dj.written.isEmpty());
        assertTrue(BluetoothLeService.isConnected());
        // This is an identity check, not equality: the very bitmap from the crop result is shown.
        assertTrue(((BitmapDrawable) photo().getDrawable()).getBitmap() == bitmap);
        assertEquals(View.GONE, main.findViewById(R.id.remotecontrolfragment_dianji_connected_dianjituandetag_LinearLayout).getVisibility());
        File saved = new File(AppConfig.imagePath + dj.address + ".jpg");
        // await idles the looper until the saved file appears.
        Phone.await(saved::exists);

        // Destroys every activity, as when the process ends. The next connect must load the photo
        // from the saved file, and the 250-pixel width confirms that it did.
        Phone.tearDown();
        main = RemoteControlTest.startConnected(dj).get();
        assertTrue(photo().getDrawable() instanceof BitmapDrawable);
        assertEquals(250, ((BitmapDrawable) photo().getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void theCameraWritesThroughTheFileAddressAndAFailedCropSaysSo() throws IOException {
        choose(0);
        // Peeked rather than taken, so a later answer can still consume this request.
        ShadowActivity.IntentForResult capture = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing a JPEG through the EXTRA_OUTPUT Uri creates the file named after the device
        // address under AppConfig.imagePath, so that Uri points at the file.
        try (OutputStream out = app().getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertTrue(new File(AppConfig.imagePath + dj.address + ".jpg").exists());
        // The first answer replies to the camera, and the app then requests a crop of the same
        // Uri. The second answer replies to that crop with no "data" extra, and the app reports
        // the failure with a toast.
        answer(new Intent());
        Intent crop = answer(new Intent());
        assertEquals(output, crop.getData());
        assertEquals("裁剪图片失败", ShadowToast.getTextOfLatestToast());

        // With storage removed, choosing the camera only toasts, and none of these steps sent a
        // $CL1# to the device.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0);
        assertEquals("SDCard不存在，无法拍照", ShadowToast.getTextOfLatestToast());
        assertFalse(dj.written.contains("$CL1#"));
    }
}
