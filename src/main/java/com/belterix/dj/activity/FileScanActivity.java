/*
 * Scans one configured directory for non-directory entries whose names end in the suffix field and
 * shows them in a list. onCreate wires the views, starts the scan and registers a receiver that
 * finishes the activity on the move-to-back action, and onDestroy unregisters it. A worker thread
 * does the filtering into the shared fileList and then sends message 1 to messageHandler. The
 * handler runs on the thread that built the activity, so it can safely bind the list to the
 * adapter, or show a toast when nothing matched.
 */
package com.belterix.dj.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.belterix.dj.adapter.FileScanAdapter;
import com.belterix.dj.model.KeyValue;
import com.belterix.dj.util.ActivityCollector;
import com.belterix.dj.util.AppConfig;
import com.belterix.dj.util.PageTracker;
import com.belterix.treeswitch.activity.dj.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the files ending in ".bin" directly inside the directory named by
 * AppConfig.binFilePath. It closes itself when the move-to-back broadcast arrives.
 */
public class FileScanActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private ListView fileListView;

    private FileScanAdapter fileAdapter;
    /**
     * Filled by the scan thread with one KeyValue per match, using the file name as key and the
     * absolute path as value; the handler reads it once message 1 arrives.
     */
    private List<KeyValue> fileList = new ArrayList<KeyValue>();

    /**
     * Compared with endsWith, which is case-sensitive, so a file named "A.BIN" is not listed.
     */
    private String fileSuffix = ".bin";

    /**
     * Created as a field initializer with no looper argument, so it handles messages on the thread
     * that constructs the activity; this is how the scan thread hands its result back to the UI.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    dismissProgressDialog();
                    if (fileList.size() > 0) {
                        // The adapter is built once, around fileList itself, so later setAdapter
                        // calls reuse the same instance.
                        if (fileAdapter == null) {
                            fileAdapter = new FileScanAdapter(fileList, FileScanActivity.this);
                        }
                        fileListView.setAdapter(fileAdapter);
                    } else {
                        showToast("\u6ca1\u6709\u6587\u4ef6");
                    }
                    break;
                }
            }
        }
    };

    /**
     * True only when the storage state is exactly MEDIA_MOUNTED; a read-only mount reports a
     * different state and gives false.
     */
    public static boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.dfilescanactivity_back);
        fileListView = (ListView) findViewById(R.id.filescanactivity_listview);
        backButton.setOnClickListener(this);
    }

    private void scanFiles() {
        // The dialog is closed on every path: directly in the two branches below, or by the
        // handler once the worker thread finishes.
        showProgressDialog("\u6b63\u5728\u626b\u63cf\u6587\u4ef6\u4e2d...", false);
        String tip = "";
        if (isSdCardMounted()) {
            String path = AppConfig.binFilePath;
            // listFiles returns null when the path is not a directory or cannot be read, and that
            // case is handled the same way as an empty directory.
            final File[] files = new File(path).listFiles();
            if (files != null && files.length > 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the top level is checked; the scan does not descend into
                        // subdirectories.
                        for (int i = 0; i < files.length; i++) {
                            try {
                                File f = files[i];
                                if (f != null) {
                                    if (!f.isDirectory() && !TextUtils.isEmpty(f.getName())
                                            && f.getName().endsWith(fileSuffix)) {
                                        KeyValue kv = new KeyValue();
                                        kv.setKey(f.getName());
                                        kv.setValue(f.getAbsolutePath());
                                        fileList.add(kv);
                                    }
                                }
                            } catch (Exception e) {
                                // skip entries that cannot be read
                            }
                            // The completion message goes out after the last entry whether that
                            // entry matched or threw. For example, a directory with 3 entries and
                            // no ".bin" file still triggers the handler, which then shows the
                            // empty-list toast.
                            if (i == files.length - 1) {
                                messageHandler.sendEmptyMessage(1);
                            }
                        }
                    }
                }).start();
            } else {
                tip = "\u65e0\u6587\u4ef6";
                dismissProgressDialog();
            }
        } else {
            tip = "SdCard\u4e0d\u5b58\u5728";
            dismissProgressDialog();
        }
        // On the threaded path tip stays empty, so a toast here only reports missing storage or an
        // empty directory.
        if (!tip.isEmpty()) {
            showToast(tip);
        }
    }

    private IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConfig.actionMoveToBack);
        return intentFilter;
    }

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // equalsIgnoreCase returns false for a null action, so an intent without an action is
            // ignored.
            if (AppConfig.actionMoveToBack.equalsIgnoreCase(action)) {
                FileScanActivity.this.finish();
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dfilescanactivity_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filescanactivity);
        ActivityCollector.getInstance().addActivity(this);
        initViews();
        // initViews must run before scanFiles, because the handler sets the adapter on
        // fileListView.
        scanFiles();
        registerReceiver(finishReceiver, createIntentFilter());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver lives exactly as long as the
        // activity.
        unregisterReceiver(finishReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageTracker.resumeTracking(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTracker.pauseTracking(this);
    }

}
