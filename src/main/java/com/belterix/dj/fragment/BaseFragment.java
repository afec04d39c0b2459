/*
 * Base class for the app's fragments, holding a progress dialog, a reusable toast and a back-key
 * hook. onCreate builds the progress dialog on the host activity, and the show and dismiss helpers
 * catch every exception. Showing the dialog attaches a key listener that dismisses it on back.
 */
package com.belterix.dj.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.belterix.dj.view.CustomDialog;

public class BaseFragment extends Fragment {
    /**
     * Each fragment's own dialog, built in its onCreate on its activity.
     */
    public ProgressDialog progressDialog;
    private CustomDialog dialog;
    private Toast toast = null;

    // 监听返回键
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                dismissProgressDialog();
            }
            // Returning false leaves the back event unconsumed, so the dialog's own cancel
            // handling still runs after the dismiss.
            return false;
        }
    };

    public void dismissProgressDialog() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initProgressDialog();
    }

    public void showProgressDialog(String message, boolean cancelable) {
        try {
            if (!progressDialog.isShowing()) {
                progressDialog.setMessage(message);
                progressDialog.setCancelable(cancelable);
                progressDialog.show();
            }
            // The listener is attached even when the dialog was already showing, so a second call
            // keeps the old message and cancelable flag.
            progressDialog.setOnKeyListener(keyListener);
        } catch (Exception e) {

        }
    }

    protected void initProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("提示:");
        progressDialog.setMessage("正在读取数据,请稍候...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
    }

    public void showToast(String text) {
        // Built once with the first text. Later calls only swap the text and show again, so quick
        // calls update one toast instead of queuing several.
        if (toast == null) {
            toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
        }
        toast.setText(text);
        toast.show();
    }

    protected void dismissDialog() {
        try {
            if (dialog == null) {
                return;
            } else {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
