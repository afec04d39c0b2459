/*
 * Runs a firmware upload to a connected BLE device. The screen binds BluetoothLeService, then
 * setupGatt finds one GATT service holding a notify characteristic and a block characteristic, and
 * turns on notifications. The user picks a .bin file through FileScanActivity, which is parsed
 * into firmwareFile. The update button then writes a start frame to the notify characteristic. The
 * device's reply on that UUID either rejects the file or starts a PacketSender thread, which feeds
 * packets through sendNextPacket. The device can also ask for a single block by index on the block
 * UUID. The background thread reports to the UI only through updateHandler message codes, sharing
 * the updating, destroyed and progressState fields with the UI thread.
 */
package com.belterix.dj.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belterix.dj.model.KeyValue;
import com.belterix.dj.model.ReceiveDataDeal;
import com.belterix.dj.service.BluetoothLeService;
import com.belterix.dj.util.ActivityCollector;
import com.belterix.dj.util.AppConfig;
import com.belterix.dj.util.BleUuids;
import com.belterix.dj.util.PageTracker;
import com.belterix.treeswitch.activity.dj.R;

import java.util.UUID;

/**
 * 蓝牙固件升级
 */

public class UpdateBLEActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Both UUID strings come from BleUuids. BLOCK_UUID names the characteristic that receives
     * packets, and it is also the UUID whose two-byte notifications ask for a specific block.
     */
    public final static String SERVICE_UUID = BleUuids.secondaryServiceUuid;
    public final static String BLOCK_UUID = BleUuids.secondaryCharacteristicUuid;
    private BluetoothLeService bleService;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic dataCharacteristic = null;
    /**
     * Filled in setupGatt. It receives the start frame, and its notifications carry the device's
     * reply that decides whether the upload begins.
     */
    public BluetoothGattCharacteristic notifyCharacteristic = null;
    /**
     * Filled in setupGatt. sendNextPacket and sendFirmwarePacket both write packets through this
     * characteristic.
     */
    public BluetoothGattCharacteristic writeCharacteristic = null;
    private TextView fileInfoText;
    private TextView actionText;
    private TextView receiveText;
    private Button readFileButton;
    private Button reconnectButton;
    private Button updateButton;
    private ProgressBar progressBar;
    /**
     * Stays null until a .bin file is chosen in onActivityResult. showReselectDialog sets it back
     * to null when the user picks again.
     */
    private ReceiveDataDeal firmwareFile;
    /**
     * Once bound, the service must initialize before setupGatt runs. If it fails, or the service
     * drops later, the screen closes.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            bleService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            if (!bleService.initialize()) {
                Toast.makeText(UpdateBLEActivity.this, "初始化蓝牙失败!", Toast.LENGTH_LONG).show();
                UpdateBLEActivity.this.finish();
            } else setupGatt();
        }

        public void onServiceDisconnected(ComponentName componentName) {
            bleService = null;
            Toast.makeText(UpdateBLEActivity.this, "设备断开你连接,请重新连接后重试!", Toast.LENGTH_LONG).show();
            UpdateBLEActivity.this.finish();
        }
    };

    private BroadcastReceiver bleReceiver = null;
    private Handler disconnectHandler = new Handler() {
        public void handleMessage(Message message) {
            bleService.disconnect();
            Toast.makeText(UpdateBLEActivity.this.getApplicationContext(), "连接失败", Toast.LENGTH_SHORT).show();
            UpdateBLEActivity.this.finish();
        }
    };
    private Handler dialogHandler = new Handler() {
        public void handleMessage(Message message) {
            Bundle bundle = message.getData();
            // The text comes from the "msg" key. progressDialog must be set before a message is
            // sent here.
            progressDialog.setMessage(bundle.getString("msg"));
        }
    };
    /**
     * Set in onDestroy. PacketSender checks it on each loop pass, so a running upload thread exits
     * after the screen is gone.
     */
    private boolean destroyed = false;
    /**
     * True only when the chosen file ends in .bin and yields at least one block. The update button
     * will not send a start frame without it.
     */
    private boolean fileSelected = false;
    private ProgressDialog progressDialog;

    /**
     * Sequential cursor for the upload. The broadcast receiver resets it on the UI thread before
     * starting a sender, and the sender thread advances packetIndex toward packetCount.
     */
    private class FirmwareProgress {
        int packetIndex = 0;
        int packetCount = 0;

        void resetProgress() {
            packetIndex = 0;
            // The block count goes through a short cast, so it is kept unchanged only while it
            // fits in 16 signed bits, for example 300 stays 300.
            packetCount = (short) firmwareFile.getBlockCount();
        }
    }

    /**
     * Runs off the UI thread. Every 30 ms it sends up to four packets, re-checking updating before
     * each so a stop takes effect mid-burst. It ends once the screen is destroyed.
     */
    private class PacketSender implements Runnable
    {
        public void run() {
            try {
                while (updating && !destroyed) {
                    try {
                        // The pause comes before each burst, so the first packet goes out about 30
                        // ms after the thread starts.
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    for (int i = 0; i < 4; i++) {
                        if (updating == false) {
                            break;
                        }
                        // Each call can block for up to 400 ms while waiting for the previous
                        // write. A burst of four can therefore take well over the 30 ms pause.
                        sendNextPacket();
                    }
                }
            } catch (Exception ex) {
                // Any exception ends polling through what=2, which closes the screen without
                // reporting success.
                updateHandler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Answers a block request from the device. It writes directly through gatt rather than
     * bleService, and it does not move progressState. A null file or an index outside 0 to
     * blockCount minus 1 is ignored; with 100 blocks, id 100 is dropped.
     */
    private void sendFirmwarePacket(int id) {
        if (firmwareFile == null || id < 0 || id >= firmwareFile.getBlockCount()) {
            return;
        }
        byte[] txValue = firmwareFile.getPacket(id);
        receiveText.setText("开始更新固件" + id);
        // The bar's maximum is the block count set in onActivityResult, so the block index is used
        // directly as the position.
        progressBar.setProgress(id);//更新进度条
        writeCharacteristic.setValue(txValue);
        gatt.writeCharacteristic(writeCharacteristic);
    }

    /**
     * Each of the three buttons routes to onClick, which switches on the view id.
     */
    private void bindViews() {
        fileInfoText = (TextView) findViewById(R.id.textView_read_updata);
        actionText = (TextView) findViewById(R.id.TextView_action_updata);
        receiveText = (TextView) findViewById(R.id.TextView_action_receive);
        readFileButton = (Button) findViewById(R.id.Button_readfile);
        reconnectButton = (Button) findViewById(R.id.Button_Reconnect_action);
        updateButton = (Button) findViewById(R.id.Button_updata_action);
        progressBar = (ProgressBar) findViewById(R.id.progressBar_updata);
        readFileButton.setOnClickListener(this);
        reconnectButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
    }

    /**
     * Asks the user to pick another file after the device rejects one. The dialog cannot be
     * cancelled, so it closes only through reselect or abort. Reselect clears the file state and
     * calls onClick with the read button, which runs the same connection and updating checks as a
     * real tap.
     */
    private void showReselectDialog(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("提示");
        dialog.setMessage(message);
        dialog.setPositiveButton("重新选择", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                UpdateBLEActivity.this.fileSelected = false;
                UpdateBLEActivity.this.firmwareFile = null;
                UpdateBLEActivity.this.fileInfoText.setText("文件显示内容");
                UpdateBLEActivity.this.onClick(UpdateBLEActivity.this.readFileButton);
            }
        });
        dialog.setNegativeButton("取消升级", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                UpdateBLEActivity.this.finish();
            }
        });
        dialog.setCancelable(false);
        dialog.create().show();
    }

    //绑定服务
    private void connectService() {
        // The receiver is registered before binding, so it is already listening when the service
        // connects and setupGatt writes the descriptor.
        registerBleReceiver();
        Intent intent = new Intent(this, BluetoothLeService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Used for write failures. The dialog is not cancellable, and its only button closes the
     * screen.
     */
    private void showFinishDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage(message);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                UpdateBLEActivity.this.finish();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    //硬件连接
    private void setupGatt() {
        // Each lookup must succeed in turn: gatt, service, notify characteristic, write
        // characteristic. Success returns early after the descriptor write. Any missing piece
        // falls through to the error toast and closes the screen.
        if (bleService != null) {
            gatt = bleService.getBluetoothGatt();
            UUID serviceUuid = UUID.fromString(SERVICE_UUID);
            // This literal must match the UUID compared in the broadcast receiver, or the device's
            // reply to the start frame is never acted on.
            UUID notifyCharUuid = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
            UUID writeCharUuid = UUID.fromString(BLOCK_UUID);
            if (gatt != null) {
                device = gatt.getDevice();
                BluetoothGattService service = gatt.getService(serviceUuid);
                if (service != null) {
                    notifyCharacteristic = service.getCharacteristic(notifyCharUuid);
                    if (notifyCharacteristic != null) {
                        writeCharacteristic = service.getCharacteristic(writeCharUuid);
                        if (writeCharacteristic != null) {
                            // Enabling notification locally is paired with writing
                            // ENABLE_NOTIFICATION_VALUE to the descriptor below. The descriptor
                            // write asks the device itself to send notifications.
                            gatt.setCharacteristicNotification(notifyCharacteristic, true);
                            BluetoothGattDescriptor clientConfigDescriptor = notifyCharacteristic
                                    .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            clientConfigDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(clientConfigDescriptor);
                            return;
                        }
                    }
                }
            }
            this.showToast("获取蓝牙服务出错，请重试");
            UpdateBLEActivity.this.finish();
        } else {
            Toast.makeText(this, "设备断开你连接,请重新连接后重试!", Toast.LENGTH_LONG).show();
            this.finish();
        }
    }

    /**
     * One receiver handles data, descriptor, connection, bond and move-to-back broadcasts for the
     * life of the screen. onDestroy unregisters it.
     */
    private void registerBleReceiver() {
        IntentFilter filter = new IntentFilter(
                BluetoothLeService.ACTION_READ_DESCRIPTOR_OVER);
        filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        filter.addAction(AppConfig.actionMoveToBack);
        this.bleReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The uuid and value extras are read for every action, but only the data-available
                // branch uses them.
                String uuid = intent.getStringExtra("uuid");
                byte[] value = intent.getByteArrayExtra("value");
                String replyText;
                //接收返回数据响应
                if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                    // 通过比对uuid 判断是哪一个特征改变并获取特征值
                    if (uuid.equals("f000ffc1-0451-4000-b000-000000000000")) {
                        replyText = "返回身份数：";
                        // Builds a hex dump with each byte as two lowercase digits. For example,
                        // byte 0x0A becomes "0a" after the leading zero is added.
                        for (int i = 0; i < value.length; i++) {
                            String hex = Integer.toHexString(value[i] & 0xFF);
                            if (hex.length() == 1) {
                                hex = "0" + hex;
                            }
                            replyText += " " + hex;
                        }
                        receiveText.setText(replyText);
                        // Combines the first two bytes as a little-endian value and keeps its
                        // parity. For 0x03, 0x01 this is 3 + 256 = 259, and 259 % 2 = 1. Because
                        // 256 is even, only the low bit of value[0] decides the mode.
                        int mode = ((value[0] & 0xFF) + (value[1] & 0xFF) * 256) % 2;
                        switch (mode) {
                            case 1:
                                if (firmwareFile == null) {
                                    replyText = "选择文件错误!";
                                    fileSelected = false;
                                } else if (!firmwareFile.getFileName().toLowerCase().endsWith("b.bin")) {
                                    updating = true;
                                    // The index is reset before the sender thread starts, so every
                                    // upload begins at packet 0.
                                    progressState.resetProgress();
                                    // A new sender thread starts for each accepted reply. The
                                    // updating flag and the shared progressState are all that
                                    // coordinate them.
                                    new Thread(new PacketSender()).start();
                                    replyText = "升级工作准备完成，\n请确保手机电量超过两格\n或者已连接至电源\n待设备重启后\n重新连接完成升级！";
                                } else {
                                    replyText = "选择文件错误!";
                                    fileSelected = false;
                                    showReselectDialog("当前设备为程序, 请选择正确的bin文件!");
                                }
                                break;
                            case 0:
                                if (firmwareFile == null) {
                                    replyText = "选择文件错误!";
                                    fileSelected = false;
                                } else if (!firmwareFile.getFileName().toLowerCase().endsWith("a.bin")) {
                                    updating = true;
                                    progressState.resetProgress();
                                    new Thread(new PacketSender()).start();
                                    replyText = "当前正在升级，\n大约需要2分钟左右的时间，\n请勿关闭程序或锁定手机！\n请勿以任何形式覆盖当前界面！";
                                } else {
                                    replyText = "选择文件错误!";
                                    fileSelected = false;
                                    showReselectDialog("当前设备为程序, 请选择正确的bin文件!");
                                }
                                break;
                        }
                        actionText.setText(replyText);
                    }
                    // 数据包序号
                    if (uuid.equals(BLOCK_UUID)) {
                        // A block request is a two-byte little-endian index. For example, 0x05,
                        // 0x01 asks for block 5 + 256 = 261. Payloads of any other length are
                        // ignored.
                        if (value.length == 2) {
                            int id = (value[0] & 0xFF) + (value[1] & 0xFF) * 256;
                            sendFirmwarePacket(id);
                            actionText.setText("索取包:" + id);
                        }
                    }
                }

                if (BluetoothLeService.ACTION_READ_DESCRIPTOR_OVER.equals(action)) {
                    int status = intent.getIntExtra("value", -1);
                    // Only a successful read (GATT_SUCCESS) marks ready. A missing extra reads as -1.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        ready = true;
                    }
                    /* 发现服务*/
                    //当前连接状态显示
                } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                    // Service discovery only relabels the reconnect button. The characteristics
                    // are not looked up again here.
                    reconnectButton.setText("链接成功");
                } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                    if (bleService == null) {
                        Toast.makeText(UpdateBLEActivity.this, "设备断开你连接,请重新连接后重试!", Toast.LENGTH_LONG).show();
                        UpdateBLEActivity.this.finish();
                        return;
                    }
                    // With the service still bound, a disconnect only tears down the link and
                    // relabels the button, so the screen stays open for a reconnect.
                    bleService.disconnect();
                    reconnectButton.setText("重新连接");
                    Toast.makeText(getApplicationContext(), "已断开连接", Toast.LENGTH_SHORT).show();
                }
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    // The bond state is read from the device captured in setupGatt, not from the
                    // broadcast's extras.
                    if (BluetoothDevice.BOND_BONDED == UpdateBLEActivity.this.device.getBondState()) {
                        if (bleService == null) {
                            Toast.makeText(UpdateBLEActivity.this, "设备断开你连接,请重新连接后重试!", Toast.LENGTH_LONG).show();
                            UpdateBLEActivity.this.finish();
                            return;
                        }
                        bleService.disconnect();
                    } else if (BluetoothDevice.BOND_BONDING == UpdateBLEActivity.this.device.getBondState()) {
                        bonding = true;
                        System.out.println("正在配对");
                    }
                } else if (AppConfig.actionMoveToBack.equalsIgnoreCase(action)) {
                    finish();
                }
            }
        };
        registerReceiver(this.bleReceiver, filter);
    }

    private FirmwareProgress progressState = new FirmwareProgress();
    /**
     * Set true by the broadcast receiver when the device accepts the file. It is cleared by
     * sendNextPacket on completion or error. The sender thread reads it, and onClick reads it to
     * block new selections or starts.
     */
    private boolean updating = false;

    /**
     * The sender thread writes these two strings, and updateHandler shows them on the UI thread
     * when it receives what=0.
     */
    String statusText = "";
    String buttonText = "";
    String lastMessage = null;
    /**
     * Message codes: 0 refreshes the status text, 1 reports success and closes after one second, 2
     * closes, 3 shows the write-error dialog, and 4 toasts a disconnect.
     */
    private Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(UpdateBLEActivity.this, "固件升级成功", Toast.LENGTH_LONG).show();
                    updating = false;
                    statusText = "固件升级成功，请重新连接设备使用！";
                    buttonText = "升级完成";
                    updateButton.setText(buttonText);
                    receiveText.setText(statusText);
                    postDelayed(new Runnable() {
                        public void run() {
                            finish();
                        }
                    }, 1000);
                    break;
                case 0:
                    updateButton.setText(buttonText);
                    receiveText.setText(statusText);
                    break;
                case 2:
                    finish();
                    break;
                case 3:
                    showFinishDialog("文件写入错误,请重试");
                    break;
                case 4:
                    Toast.makeText(UpdateBLEActivity.this, "设备断开你连接,请重新连接后重试!", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
    private boolean ready = false;
    private boolean bonding = false;

    /**
     * Sends the packet at packetIndex and waits for it to finish. It then advances the index, or
     * reports completion once packetIndex reaches packetCount. It returns at once when updating is
     * false.
     */
    private void sendNextPacket() {
        if (!updating)
            return;
        if (progressState.packetIndex < progressState.packetCount) {
            boolean success;
            updating = true;
            byte[] packetBytes = firmwareFile.getPacket(progressState.packetIndex);
            statusText = "升级固件中，当前固件包：" + progressState.packetIndex
                    + "\n距升级完成大约还需时间：" + (120 - progressState.packetIndex * 120 / progressState.packetCount) + "秒";
            buttonText = "升级中";
            updateHandler.sendEmptyMessage(0);
            progressBar.setProgress(progressState.packetIndex);
            if (bleService != null && writeCharacteristic != null) {
                // A false result from the service stops the upload with what=3, and the index
                // stays on the packet that failed.
                success = bleService.writeCharacteristic(writeCharacteristic, packetBytes);
                if (!success) {
                    updating = false;
                    // Dialogs and toasts are shown by updateHandler on the UI thread.
                    updateHandler.sendEmptyMessage(3);
                    return;
                }
                // The index advances before the wait, so a timeout below leaves it past the packet
                // whose completion was not confirmed.
                progressState.packetIndex += 1;
                if (bleService != null) {
                    // Blocks the sender thread for up to 400 ms. A false result stops the upload
                    // with the write-error code.
                    success = BluetoothLeService.waitForOperation(400);
                    if (!success) {
                        updating = false;
                        updateHandler.sendEmptyMessage(3);
                    }
                } else {
                    updating = false;
                    updateHandler.sendEmptyMessage(4);
                    finish();
                }

            } else {
                updating = false;
                // Without the service or the write characteristic, the upload stops with the
                // disconnect code and the screen closes.
                updateHandler.sendEmptyMessage(4);
                finish();

            }
        } else {

            // Reaching packetCount clears updating, which ends the sender, and posts what=1 once.
            updating = false;
            updateHandler.sendEmptyMessage(1);
        }

    }

    /**
     * Builds a 16-byte start frame whose first six bytes hold three little-endian 16-bit fields:
     * tag, file length in 4-byte words, and packet limit. The remaining bytes stay zero. A length
     * of 8192 gives 2048 words, which are sent as 0x00, 0x08.
     */
    private void sendUpdateStart() {
        byte[] updateStart = new byte[16];
        String startText = "开始通信：";
        updateStart[0] = (byte) (firmwareFile.getTag() % 256);
        updateStart[1] = (byte) (firmwareFile.getTag() / 256);
        updateStart[2] = (byte) (firmwareFile.getFileLength() / 4 % 256);
        updateStart[3] = (byte) (firmwareFile.getFileLength() / 4 / 256);
        updateStart[4] = (byte) (firmwareFile.getPacketLimit() % 256);
        updateStart[5] = (byte) (firmwareFile.getPacketLimit() / 256);
        for (int i = 0; i < updateStart.length; i++) {
            String hex = Integer.toHexString(updateStart[i] & 0xFF);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            startText += " " + hex;
        }
        startText += "\n";
        // The hex dump of the frame is shown briefly before the ready text below replaces it.
        actionText.setText(startText);
        if (notifyCharacteristic != null) {
            notifyCharacteristic.setValue(updateStart);
            if (gatt != null) {
                // The start frame goes to the notify characteristic, not the block one. The
                // device's reply on that same UUID is what starts the sender in the receiver.
                gatt.writeCharacteristic(notifyCharacteristic);
                actionText.setText("升级工作准备完成，\n请确保手机电量超过两格\n或者已连接至电源\n待设备重启后\n重新连接完成升级！");
                receiveText.setText("等待连接");
            } else {
                Toast.makeText(this, "设备断开连接,请重新连接设备后重试", Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            Toast.makeText(this, "设备断开连接,请重新连接设备后重试", Toast.LENGTH_LONG).show();
            finish();
        }

    }

    private void openFileScan() {
        // Request code 1 pairs with the check in onActivityResult, which also expects result code
        // 2.
        Intent intent = new Intent(this, FileScanActivity.class);
        UpdateBLEActivity.this.startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Toast toast;
        if (bleService == null) {
            toast = Toast.makeText(this, "设备断开你连接,请重新连接后重试!", Toast.LENGTH_LONG);
        } else if (!BluetoothLeService.isConnected()) { // 断开连接直接退出
            toast = Toast.makeText(getApplicationContext(), "已断开连接", Toast.LENGTH_SHORT);
        } else if (resultCode == 2 && requestCode == 1 && data != null) {
            KeyValue fileScanBean = (KeyValue) data.getSerializableExtra("fileScanBean");
            String filePath;
            String message;
            if (fileScanBean != null)
                filePath = fileScanBean.getValue() == null ? "" : fileScanBean.getValue();
            else {
                filePath = "";
            }
            if (filePath.endsWith(".bin")) {
                fileSelected = true;
                // The file is parsed at selection time. Its block count sets both the progress
                // bar's maximum and whether the file counts as selected.
                firmwareFile = new ReceiveDataDeal(filePath);
                fileInfoText.setText("文件名称：" + firmwareFile.getFileName() + "\n文件大小："
                        + firmwareFile.getFileLength() + "\n分包总计："
                        + firmwareFile.getBlockCount() + "\n");
                progressBar.setMax(firmwareFile.getBlockCount());
                // A file that gave no blocks, such as one that could not be read, is not offered.
                fileSelected = firmwareFile.getBlockCount() > 0;
                message = fileSelected ? "准备完成" : "读取文件内容出错";
            } else {
                fileSelected = false;
                message = "你选择的文件不是bin文件";
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            return;
        } else {
            return;
        }
        // Reached only from the two disconnect branches, which show their toast and close.
        toast.show();
        finish();
    }

    @Override
    public void onClick(View view) {
        // Both buttons check the service and connection first and close the screen if either is
        // gone.
        switch (view.getId()) {
            case R.id.Button_readfile:
                if (bleService == null) {
                    Toast.makeText(this, "设备断开你连接,请重新连接后重试!", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                if (!BluetoothLeService.isConnected()) { // 断开连接直接退出
                    Toast.makeText(getApplicationContext(), "请连接设备", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                // File selection is refused while an upload runs, so firmwareFile cannot change
                // under the sender.
                if (this.updating) {
                    Toast.makeText(getApplicationContext(), "正在升级中...", Toast.LENGTH_SHORT).show();
                    return;
                }
                openFileScan();
                break;
            case R.id.Button_updata_action:
                if (bleService != null && BluetoothLeService.isConnected()) {
                    if (!this.fileSelected) {
                        Toast.makeText(getApplicationContext(), "请选择文件", Toast.LENGTH_SHORT).show();
                    } else if (this.updating) {
                        Toast.makeText(getApplicationContext(), "正在升级中...", Toast.LENGTH_SHORT).show();
                    } else {
                        // Only the start frame is sent here. Packets flow only after the device
                        // replies on the notify characteristic.
                        sendUpdateStart();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "请连接设备", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updatebleactivity);

        // ActivityCollector is given this screen as soon as it is created.
        ActivityCollector.getInstance().addActivity(this);
        // Keeps the display on so the phone does not lock during the upload.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bindViews();
        connectService();
    }

    @Override
    protected void onDestroy() {
        try {
            this.unbindService(this.serviceConnection);
            // Setting destroyed makes the sender thread exit at its next loop check.
            this.destroyed = true;
            this.unregisterReceiver(this.bleReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // PageTracker is paused here and resumed in onResume, following the screen's visibility.
        PageTracker.pauseTracking(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageTracker.resumeTracking(this);
    }

}
