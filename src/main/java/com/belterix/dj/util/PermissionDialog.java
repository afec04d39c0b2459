/*
 * Shows a full-screen dialog built from persimission_layout that the back key cannot close. A
 * click on its permission_next button sends a message with what 1780 to the given handler, if one
 * is given, and then dismisses the dialog. Any failure while building or showing it is printed,
 * and no dialog appears.
 */
package com.belterix.dj.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.belterix.treeswitch.activity.dj.R;

public class PermissionDialog {
    public static void show(final Context context, final Handler handler){
        if(context == null){
            return;
        }
        try {
            final Dialog dialog = new Dialog(context);
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View dialogContent = layoutInflater.inflate(R.layout.persimission_layout, null);
            Button button = (Button) dialogContent.findViewById(R.id.permission_next);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(handler != null) {
                        Message msg = Message.obtain();
                        // The handler must match on this value to continue after the dialog.
                        msg.what = 1780;
                        handler.sendMessage(msg);
                    }
                    if(dialog != null && dialog.isShowing()){
                        dialog.dismiss();
                    }
                }
            });
            dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
            // Window features must be requested before content is set, so this stays above
            // setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogContent);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            layoutParams.width  = ScreenUtil.getScreenWidth(context);
            // The height leaves room for the status bar. For example, a screen height of 1920 and
            // a status bar of 72 give 1848.
            layoutParams.height = ScreenUtil.getScreenHeight(context) - ScreenUtil.getStatusBarHeight(context);
            window.setAttributes(layoutParams);
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
