/*
 * Lets the user pick a .bin file and sends it over Bluetooth LE to a characteristic reached
 * through the bound BluetoothLeService's GATT. onActivityCreated binds the service, and once it
 * connects, findCharacteristic caches the GATT and characteristic that writeData uses. The picked
 * path lives only in updateTextView's text, which the update button parses back, clearing the log
 * files before it starts a sender thread and a polling thread. The sender advances currentIndex
 * over totalBytes, and the poller posts to progressHandler every half second until
 * transferFinished, where the handler turns the index into a percent or a failure message on the
 * button.
 */
package com.belterix.dj.fragment;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belterix.dj.activity.FileScanActivity;
import com.belterix.dj.model.KeyValue;
import com.belterix.dj.service.BluetoothLeService;
import com.belterix.dj.util.BleUuids;
import com.belterix.dj.util.FileUtils;
import com.belterix.treeswitch.activity.dj.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

public class LanguageSelectionFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout chineseLanguageLayout, englishLanguageLayout;
    private ImageView chineseFlagImageView, englishFlagImageView;
    private Button updateButton, selectFileButton;
    private TextView updateTextView;
    private BluetoothLeService bluetoothLeService;
    private BluetoothGatt bluetoothGatt;
    /**
     * Stays null until findCharacteristic finds both the service and the characteristic. Until
     * then writeData returns false, so every packet fails.
     */
    private BluetoothGattCharacteristic characteristic = null;
    /**
     * Ends the polling loop. The handler sets it at 100% or on failure, and the update button
     * clears it when a new transfer starts.
     */
    private boolean transferFinished = false;
    private boolean transferring = false;
    /**
     * Set from the label text just before startTransfer and read by the sender thread.
     */
    private String filePath = "";

    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // A transfer that has ended, done or failed, keeps its final text.
                    if (transferFinished) {
                        break;
                    }
                    // Truncated to whole percent: 1000 of 1003 bytes is 99.69, shown as "99%".
                    // Only reaching the end, where currentIndex equals totalBytes, gives exactly
                    // 100 and stops the polling thread; a failure stops it too.
                    double result = (currentIndex * 1.0 / totalBytes) * 100;
                    if (result == 100.0) {
                        transferFinished = true;
                    }
                    String resultStr = (int) result + "%";
                    if ("100%".equals(resultStr)) {
                        transferring = false;
                        // At the end currentIndex equals the file's byte count, so that count is
                        // what the completion text reports.
                        updateButton.setText("文件传输完成:共传输了" + currentIndex + "文件");
                    } else {
                        updateButton.setText(resultStr);
                    }
                    break;
                // Sent by the sender thread when the file yields no bytes or a packet fails all
                // three write attempts.
                case 2:
                    transferring = false;
                    transferFinished = true;
                    updateButton.setText("传输失败");
                    break;
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // A false initialize() closes the host activity. Otherwise the lookup runs at once, so
            // it only succeeds if the service already holds a GATT with the service discovered.
            bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!bluetoothLeService.initialize()) {
                getActivity().finish();
            } else {
                findCharacteristic();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothLeService = null;
        }
    };

    /**
     * Opens the file in rw mode, creating it if absent, and seeks to its current length to append.
     * Nothing is written when storage isn't mounted, and errors are printed and dropped, so
     * logging can't stop a transfer.
     */
    private void appendToFile(String fileName, String content) {
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File sdCardDir = Environment.getExternalStorageDirectory();
                File sdFile = new File(sdCardDir + "/大树开关/" + fileName);
                try (RandomAccessFile raf = new RandomAccessFile(sdFile, "rw")) {
                    long pos = sdFile.length();
                    raf.seek(pos);
                    raf.write(content.getBytes());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the service, its GATT or the GATT service is missing, characteristic keeps its previous
     * value, which starts as null.
     */
    private void findCharacteristic() {
        if (bluetoothLeService != null) {
            bluetoothGatt = bluetoothLeService.getBluetoothGatt();
            UUID serviceUuid = UUID.fromString(BleUuids.secondaryServiceUuid);
            UUID charUuid = UUID.fromString(BleUuids.secondaryCharacteristicUuid);
            if (bluetoothGatt == null) return;
            BluetoothGattService service = bluetoothGatt.getService(serviceUuid);
            if (service == null) return;
            characteristic = service.getCharacteristic(charUuid);
        }
    }

    /**
     * Views are looked up on the activity rather than the fragment's view, so this needs the
     * layout attached, as it is by onActivityCreated.
     */
    private void initViews() {
        chineseLanguageLayout = getActivity().findViewById(R.id.chineseLanguageRelativeLayout);
        englishLanguageLayout = getActivity().findViewById(R.id.englishLanguageRelativeLayout);
        chineseFlagImageView = getActivity().findViewById(R.id.chineseLanguageImageView);
        englishFlagImageView = getActivity().findViewById(R.id.englishLanguageImageView);
        updateButton = getActivity().findViewById(R.id.updateButton);
        selectFileButton = getActivity().findViewById(R.id.selectFileButton);
        updateTextView = getActivity().findViewById(R.id.updateTextView);
        chineseLanguageLayout.setOnClickListener(this);
        englishLanguageLayout.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        selectFileButton.setOnClickListener(this);
    }

    /**
     * Written by the sender thread and read by progressHandler to compute the percent shown on the
     * button.
     */
    int currentIndex = 0;
    int totalBytes = 0;

    /**
     * The whole file is read into memory and walked byte by byte, and each byte is appended to a
     * packet of up to nine bytes sent as uppercase hex text.
     */
    private void startTransfer() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File file = null;
                    FileInputStream fis = null;
                    byte[] datas = null;
                    try {
                        file = new File(filePath);
                        fis = new FileInputStream(file);
                    } catch (Exception ignored) {
                    }
                    try {
                        datas = FileUtils.readStreamBytes(fis);
                    } catch (Exception ignored) {
                    }
                    // A file that is missing, unreadable or empty fails the transfer.
                    if (datas == null || datas.length == 0) {
                        progressHandler.sendEmptyMessage(2);
                        return;
                    }
                    totalBytes = datas.length;
                    String hexStr = "";
                    String byteStr = "";
                    currentIndex = 0;
                    while (currentIndex < datas.length) {
                        // Masking gives 0 to 255, and single digits are padded: byte -1 becomes
                        // "ff" then "FF", and byte 10 becomes "a", then "0a", then "0A".
                        String hex = Integer.toHexString(datas[currentIndex] & 0xFF);
                        if (hex.length() == 1) {
                            hex = '0' + hex;
                        }
                        hexStr += (hex.toUpperCase());
                        // The byte log keeps the signed decimal value of each byte,
                        // dollar-separated, for example "-1$10$".
                        byteStr += (datas[currentIndex]) + "$";
                        // Eighteen hex characters are nine bytes. The last packet takes whatever
                        // is left, so a 20-byte file is sent as 9, 9 and 2 bytes.
                        if (hexStr.length() == 18 || currentIndex == datas.length - 1) {
                            // The _byte and _hex logs get each packet once. The _3 logs below get
                            // it once per attempt, so retries show up only there.
                            appendToFile(byteFileName, byteStr + "\n");
                            appendToFile(hexFileName, hexStr + "\n");
                            boolean sendOk = false;
                            // 每包数据最多发送三次,三次都失败则停止
                            for (int i = 0; i < 3; i++) {
                                try {
                                    appendToFile(byteFileName3, byteStr + "\n");
                                    appendToFile(hexFileName3, hexStr + "\n");
                                    // The result only says whether the framework accepted the
                                    // write request, not that the device received it.
                                    sendOk = writeData(hexStr);
                                } catch (Exception ignored) {
                                    // An exception counts as a failed attempt and skips the pause.
                                    continue;
                                }
                                try {
                                    // A 2 ms pause follows each attempt that didn't throw, whether
                                    // or not it succeeded.
                                    Thread.sleep(2);
                                } catch (Exception ignored) {
                                }
                                if (sendOk) {
                                    break;
                                }
                            }
                            // After three failures the thread stops, leaving currentIndex at the
                            // failed packet's last byte.
                            if (!sendOk) {
                                progressHandler.sendEmptyMessage(2);
                                return;
                            }
                            hexStr = "";
                            byteStr = "";
                        }
                        currentIndex++;
                    }
                }
            }).start();
        } catch (Exception ignored) {
        }
    }

    /**
     * setValue with a String stores the text's characters, so nine data bytes go out as 18 ASCII
     * characters. Returns false when no characteristic or GATT is cached.
     */
    private boolean writeData(String hex) {
        if (characteristic != null && bluetoothGatt != null) {
            characteristic.setValue(hex);
            return bluetoothGatt.writeCharacteristic(characteristic);
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.languageselectionfragment, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        KeyValue bean;
        String path = "";
        // Handles only the picker's reply: request code 1 is the one selectFileButton uses, and
        // result code 2 carries the chosen KeyValue.
        if (resultCode == 2 && requestCode == 1 && data != null) {
            bean = (KeyValue) data.getSerializableExtra("fileScanBean");
            if (bean != null) {
                path = bean.getValue() == null ? "" : bean.getValue();
            }
            // Only the label text keeps the path, prefixed with the Chinese label, and the update
            // button strips that prefix to get it back.
            if (path.endsWith(".bin")) {
                updateTextView.setText("你选择的文件路径是:" + path);
            } else {
                updateTextView.setText("你选择的文件不是bin文件");
                Toast.makeText(getActivity(), "你选择的文件不是bin文件", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // BIND_AUTO_CREATE creates the service if needed. The characteristic is looked up only
        // later, in onServiceConnected.
        Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
        getActivity().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        initViews();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.chineseLanguageRelativeLayout:
            case R.id.englishLanguageRelativeLayout:
                break;
            case R.id.updateButton:
                // transferring blocks a second start; it is cleared when the progress reaches 100%
                // or the transfer fails.
                if (!transferring) {
                    String resultTxt = updateTextView.getText().toString();
                    // An empty label or the not-a-bin message means there is no usable file to
                    // send.
                    if (!(TextUtils.isEmpty(resultTxt) || "你选择的文件不是bin文件".equals(resultTxt))) {
                        transferring = true;
                        transferFinished = false;
                        ((Button) view).setText("传输中...");
                        File file = new File(resultTxt.replace("你选择的文件路径是:", ""));
                        // Log names come from the file name: a.bin gives a_3byte.txt, a_3hex.txt,
                        // a_byte.txt and a_hex.txt.
                        byteFileName3 = file.getName().replace(".bin", "_3byte.txt");
                        hexFileName3 = file.getName().replace(".bin", "_3hex.txt");
                        byteFileName = file.getName().replace(".bin", "_byte.txt");
                        hexFileName = file.getName().replace(".bin", "_hex.txt");
                        // Old logs with these names are deleted so this transfer's appends start
                        // from empty files.
                        File sdCardDir = Environment.getExternalStorageDirectory();
                        File sdFile = new File(sdCardDir + "/大树开关/" + hexFileName3);
                        if (sdFile.exists()) {
                            sdFile.delete();
                        }
                        sdFile = new File(sdCardDir + "/大树开关/" + byteFileName3);
                        if (sdFile.exists()) {
                            sdFile.delete();
                        }
                        sdFile = new File(sdCardDir + "/大树开关/" + hexFileName);
                        if (sdFile.exists()) {
                            sdFile.delete();
                        }
                        sdFile = new File(sdCardDir + "/大树开关/" + byteFileName);
                        if (sdFile.exists()) {
                            sdFile.delete();
                        }
                        // The folder is created before the sender thread starts appending into it.
                        sdFile = new File(sdCardDir + "/大树开关/");
                        if (!sdFile.exists()) {
                            sdFile.mkdirs();
                        }
                        filePath = resultTxt.replace("你选择的文件路径是:", "");
                        startTransfer();
                        // Every 500 ms this thread asks the handler to refresh the button. A
                        // message still queued after the end is ignored by the handler's
                        // transferFinished check.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    while (!transferFinished) {
                                        Thread.sleep(500);
                                        progressHandler.sendEmptyMessage(1);
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }).start();
                    } else {
                        Toast.makeText(getActivity(), "请选择文件", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "正在传输文件中...", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.selectFileButton:
                // If storage isn't mounted a toast is shown, but the picker opens anyway.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File sdCardDir = Environment.getExternalStorageDirectory();
                    File sdFile = new File(sdCardDir + "/大树开关/");
                    if (!sdFile.exists()) {
                        sdFile.mkdirs();
                    }
                } else {
                    showToast("sdcard不存在");
                }
                Intent intent = new Intent(getActivity(), FileScanActivity.class);
                startActivityForResult(intent, 1);
                break;
        }
    }

    /**
     * Set by the update button before each transfer and read by the sender thread's appends.
     */
    String hexFileName3 = "", byteFileName3 = "";
    String hexFileName = "", byteFileName = "";

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Undoes the bindService made in onActivityCreated.
        getActivity().unbindService(serviceConnection);
        super.onDestroy();
    }
}
