/*
 * A bound Android service that holds one GATT client connection to a BLE peripheral and links it
 * to the rest of the app through broadcasts. A client binds, gets the instance from LocalBinder,
 * calls initialize() and then connect(address). GattCallback turns link and GATT events into
 * updates of the shared connected and connectionState fields, starts service discovery once
 * connected, and broadcasts each result. While the service is bound, a receiver turns request
 * broadcasts into reads or writes of one characteristic through sendBytes, and the write callback
 * routes the written value to a response broadcast chosen by its prefix. The static
 * operationInProgress flag is set by writeCharacteristic, is cleared by each broadcast helper, and
 * is polled by waitForOperation.
 */
package com.belterix.dj.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.belterix.dj.util.AppConfig;
import com.belterix.dj.util.BleUuids;

import java.util.List;
import java.util.UUID;

/*主要功能
 * 管理蓝牙连接，断开
 * 注册并处理蓝牙广播接收器
 * 接口：
 * initialize()
 * connect(deviceAddress)
 * disconnect
 * */
// 用于处理ble的类

public class BluetoothLeService  extends Service
{
    private final static String TAG = "BluetoothLeService";

    /**
     * Every action and extra name starts with AppConfig.actionPrefix, so a receiver must match the
     * full concatenated string.
     */
    public final static String ACTION_GATT_CONNECTED = AppConfig.actionPrefix + "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = AppConfig.actionPrefix + "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = AppConfig.actionPrefix + "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = AppConfig.actionPrefix + "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = AppConfig.actionPrefix + "com.example.bluetooth.le.EXTRA_DATA";

    public final static String ACTION_READ_DESCRIPTOR_OVER = AppConfig.actionPrefix + "com.example.bluetooth.le.ACTION_READ_Descriptor_OVER";

    /**
     * Built from the same BleUuids value as the characteristicUuid field below; sendBytes looks
     * the characteristic up through that instance field.
     */
    public static final UUID defaultCharacteristicUuid = UUID.fromString(BleUuids.characteristicUuid); // 负责发送和接收数据的特征值

    // 蓝牙连接状态
    private int connectionState;

    /**
     * Fetched once by initialize() and kept; the adapter is fetched again on every initialize()
     * call.
     */
    private BluetoothManager bluetoothManager;// BluetoothManager的实例对象
    private BluetoothAdapter bluetoothAdapter;

    /**
     * The only GATT client the service holds: connect replaces it, and disconnect and close set it
     * to null, so each user must check it for null.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Read by connect to decide whether to reuse the current client; disconnect and close leave it
     * set.
     */
    private String deviceAddress;
    private String deviceName = "";

    private final IBinder binder = new LocalBinder(); //在onBind中返回，客户端通过它获取Service实例

    /**
     * Static so isConnected() can be called without the bound instance; it tracks the last
     * connection callback, not connectionState.
     */
    private static boolean connected = false; // 默认未连接

    /**
     * Volatile because it is set on the caller's thread in writeCharacteristic and cleared from
     * GATT callbacks, while waitForOperation reads it in a polling loop.
     */
    private static volatile boolean operationInProgress;

    /**
     * All the broadcast helpers put their payload under the key "value" and clear
     * operationInProgress, so any broadcast counts as the end of the pending operation.
     */
    private void broadcastIntExtra(final String action, final int value)
    {
        final Intent intent = new Intent(action);
        intent.putExtra("value", value);
        sendBroadcast(intent); // 广播
        operationInProgress = false;
    }

    private void broadcastStringExtra(final String action, final String value)
    {
        final Intent intent = new Intent(action);
        intent.putExtra("value", value);
        sendBroadcast(intent);//广播
        operationInProgress = false;
    }
    private void broadcastData(final String action, final byte[] data, String uuid){
        final Intent intent=new Intent(action);
        intent.putExtra("value", data);
        intent.putExtra("uuid", uuid);
        sendBroadcast(intent);
        operationInProgress = false;
    }

    /**
     * Polls the flag every 10 ms. For waitMillis=100, i starts at 10 and the pre-decrement allows
     * at most 9 sleeps, about 90 ms. Returns true if the flag was clear while i was still
     * positive, and false on timeout. Any waitMillis below 20 gives i of 0 or 1, so it returns
     * false at once whatever the flag holds. An interrupt is logged and the loop keeps waiting.
     */
    public static boolean waitForOperation(int waitMillis)
    {
        int i = waitMillis / 10;
        while (--i > 0 && operationInProgress) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return i > 0;
    }

    private void broadcastAction(final String action)
    {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);//广播Intent实例
        operationInProgress = false;
    }

    // Gatt回调
    class GattCallback extends BluetoothGattCallback{

        /**
         * Set from device.getAddress() when connect creates the callback, so connection broadcasts
         * carry the address of the device this callback belongs to. It hides the outer field of
         * the same name.
         */
        private String deviceAddress;

        public GattCallback(String deviceAddress){this.deviceAddress = deviceAddress;}

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            // The RSSI is sent as a decimal string. If the read fails, nothing is broadcast, but
            // the flag is still cleared below.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastStringExtra(AppConfig.actionReadRssiResponse, rssi + "");
            }
            operationInProgress = false;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // 状态二 已连接
            if (newState == BluetoothProfile.STATE_CONNECTED){
                // Only STATE_CONNECTED and STATE_DISCONNECTED are handled; the connecting and
                // disconnecting states change nothing and leave the flag as it is. The flag is set
                // before the broadcast, so receivers that call isConnected() see true.
                connected=true;
                connectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastStringExtra(ACTION_GATT_CONNECTED,deviceAddress);
                operationInProgress = false;
                // Discovery starts only after the link is up, on the outer client field rather
                // than the gatt argument. Its result arrives in onServicesDiscovered.
                if (bluetoothGatt != null)
                {
                    bluetoothGatt.discoverServices();
                }

            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) { // 断开
                connected=false;
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastStringExtra(ACTION_GATT_DISCONNECTED,deviceAddress);
                operationInProgress = false;
            }
        }
        // Gatt发现新服务
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS){
                // getSupportedGattServices may run up to twice on each of these lines, and it logs
                // each time. The payload is the service count as a string, or "0" when no client
                // exists.
                Log.i("GATT_SUCCESS",getSupportedGattServices()==null?"0":getSupportedGattServices().size()+"");
                broadcastStringExtra(ACTION_GATT_SERVICES_DISCOVERED,getSupportedGattServices()==null?"0":getSupportedGattServices().size()+"");
            }
            else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
            operationInProgress = false;
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Decodes the whole value from offset 0 as a string. The read is started by
                // actionDeviceStatusRequest through sendString(value, false), so the reply goes
                // out as the device status response.
                String value = characteristic.getStringValue(0);
                broadcastStringExtra(AppConfig.actionDeviceStatusResponse, value);
            } else {
                broadcastAction(AppConfig.actionErrorResponse);
            }
            operationInProgress = false;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            try {
                // The routing is a chain of prefix checks where the first match wins; for example,
                // "$CT..." goes to actionTimingResponse with the full string. The "$TC", "$FD" and
                // "$JY" replies send "1" instead of the value, and an unknown prefix is sent with
                // its value to actionErrorResponse.
                if (status == BluetoothGatt.GATT_SUCCESS ) { // value正常写入
                    // The value comes from the local characteristic object that sendBytes filled
                    // before the write.
                    String receivedValue = characteristic.getStringValue(0);
                    Log.i("BLE_WRITE","value:"+receivedValue);
                    if (receivedValue.startsWith("$CD") || receivedValue.startsWith("$CL") ) {
                        broadcastStringExtra(AppConfig.actionDianjiClickResponse, receivedValue);
                    } else if (receivedValue.startsWith("$CL1#")) {
                        // 此前缀不发送广播
                    } else if (receivedValue.startsWith("$CT") ) {
                        broadcastStringExtra(AppConfig.actionTimingResponse,receivedValue);
                    } else if (receivedValue.startsWith("$CL")) {
                        broadcastStringExtra(AppConfig.actionDataAvailable,receivedValue);
                    } else if (receivedValue.startsWith("$CP")) {
                        broadcastStringExtra(AppConfig.actionDataAvailable,receivedValue);
                    } else if (receivedValue.startsWith("$TC")) {
                        broadcastStringExtra(AppConfig.actionSendTimeResponse,"1");
                    }else if (receivedValue.startsWith("$FD")) {//闪光
                        broadcastStringExtra(AppConfig.actionLightChangeResponse,"1");
                    }else if (receivedValue.startsWith("$JY")) {//星光
                        broadcastStringExtra(AppConfig.actionMemoryResponse,"1");
                    } else {
                        broadcastStringExtra(AppConfig.actionErrorResponse,receivedValue);
                    }
                    operationInProgress = false;
                } else {
                    Log.i("BLE_WRITE","value:error");
                    broadcastAction(AppConfig.actionErrorResponse);
                }
            } catch (Exception e) {
                Log.i("BLE_WRITE","value:error");
                broadcastAction(AppConfig.actionError);
                operationInProgress = false;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications send the raw bytes and the characteristic UUID string under
            // ACTION_DATA_AVAILABLE, which is a different action from the
            // AppConfig.actionDataAvailable string that the write path uses.
            broadcastData(ACTION_DATA_AVAILABLE,characteristic.getValue(),characteristic.getUuid().toString());
            operationInProgress = false;
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            // Only the status code is broadcast, as an int extra; the descriptor value is not
            // sent.
            broadcastIntExtra(ACTION_READ_DESCRIPTOR_OVER, status);
            operationInProgress = false;
        }
    }
    UUID serviceUuid = UUID.fromString(BleUuids.serviceUuid);
    UUID characteristicUuid = UUID.fromString(BleUuids.characteristicUuid);
    /**
     * These are found lazily by sendBytes and cached once found. They stay null until service
     * discovery has filled the client's service list.
     */
    BluetoothGattService gattService = null;
    BluetoothGattCharacteristic gattCharacteristic = null;

    /**
     * The string is encoded with the platform default charset, and content must not be null.
     */
    public void sendString(String content, boolean isWrite)
    {
        sendBytes(content.getBytes(), isWrite);
    }

    /**
     * With isWrite true the result comes back in onCharacteristicWrite, and with false it comes
     * back in onCharacteristicRead; the value is set in both cases. The boolean results of the
     * write and read calls are not checked, and operationInProgress is not set here, unlike
     * writeCharacteristic.
     */
    public  void sendBytes(byte[] bytes, boolean isWrite)
    {
        if (bluetoothGatt != null) {
            if (gattService == null)
            {
                gattService = bluetoothGatt.getService(serviceUuid);
            }
            if (gattService != null) {
                if (gattCharacteristic == null) {
                    gattCharacteristic =  gattService.getCharacteristic(characteristicUuid);
                }
                if (gattCharacteristic != null) {
                    gattCharacteristic.setValue(bytes);
                    if (isWrite) {
                        bluetoothGatt.writeCharacteristic(gattCharacteristic);
                    } else {
                        bluetoothGatt.readCharacteristic(gattCharacteristic);
                    }
                    return;
                }
            }
        }
        // Reaching this point means there was no client, service or characteristic, so nothing was
        // sent.
        broadcastAction(AppConfig.actionError);
    }

    // 广播接收器
    private BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This may be null when the request carries no "value" extra.
            String value = intent.getStringExtra("value");//获取传入的值

            // Every action added in createGattIntentFilter has a branch here: the status request
            // is a read, RSSI is read separately, and all the rest are writes.
            if (action.equals(AppConfig.actionDeviceStatusRequest)) {
                sendString(value, false);
            } else if (action.equals(AppConfig.actionReadRssiRequest)) {
                // The RSSI result arrives in onReadRemoteRssi. With no client, the request is
                // dropped and nothing is broadcast.
                if (bluetoothGatt != null) {
                    bluetoothGatt.readRemoteRssi();
                }
            } else if (action.equals(AppConfig.actionWujiPowerRequest)
                    || action.equals(AppConfig.actionWujiWarmLightRequest)
                    || action.equals(AppConfig.actionWujiMediumLightRequest)
                    || action.equals(AppConfig.actionWujiCoolLightRequest)
                    || action.equals(AppConfig.actionWujiColorTempRequest)
                    || action.equals(AppConfig.actionDanluPowerRequest)
                    || action.equals(AppConfig.actionDanluYellowRequest)
                || action.equals(AppConfig.actionDanluGreenRequest)
                || action.equals(AppConfig.actionDanluBlueRequest)
                    || action.equals(AppConfig.actionDanluPinkRequest)
                    || action.equals(AppConfig.actionSendTimeRequest)//发送时间
                    || action.equals(AppConfig.actionTimingRequest)//定时
                    || action.equals(AppConfig.actionMemoryRequest)//星光
                    || action.equals(AppConfig.actionLightChangeRequest)//闪光
                || action.equals(AppConfig.actionDianjiForwardRequest)
                || action.equals(AppConfig.actionDianjiReverseRequest)
                || action.equals(AppConfig.actionDianjiSelfLockRequest)
            ) {
                sendString(value, true);
            }
        }

    };

    /**
     * Must succeed before connect, which returns false while bluetoothAdapter is null.
     */
    public boolean initialize()
    {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Returns false without touching the characteristic when the static connected flag is false.
     * The flag is raised just before the write, so waitForOperation blocks until a callback or
     * broadcast clears it.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!isConnected()) {
            return false;
        }
        characteristic.setValue(value);
        operationInProgress = true;
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Returns true when an attempt was started, not when the link is up. The outcome arrives later
     * as ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED.
     */
    public boolean connect(final String address)
    {
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // 正在连接同一设备
        if (deviceAddress!=null&&address.equals(deviceAddress)
                && bluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            // For the same address, the existing client is asked to reconnect instead of building
            // a new one. Its callback still carries the address it was created with.
            if (bluetoothGatt.connect()) {
                connectionState = BluetoothProfile.STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // The old client is closed before it is replaced, so only one GATT client is held at a
        // time.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        // With autoConnect false, this makes a direct connection attempt, and the new callback is
        // tied to this device's address.
        bluetoothGatt = device.connectGatt(this, false, new GattCallback(device.getAddress()));
        // The service and characteristic found on the old link belong to the old GATT.
        gattService = null;
        gattCharacteristic = null;
        Log.d(TAG, "Trying to create a new connection.");
        deviceAddress = address;
        connectionState = BluetoothProfile.STATE_CONNECTING;

        return true;
    }

    public void disconnect()
    {
        // Each step swallows its own exception, so close still runs if disconnect throws.
        // connectionState is not changed here.
        if (bluetoothGatt != null)
        {
            try {
                bluetoothGatt.disconnect();
            } catch (Exception e) { }
            try {
                bluetoothGatt.close();
            } catch (Exception e) { }
        }

        // With the client gone, a later connect to the same address builds a new client, because
        // the reuse path needs a non-null client.
        bluetoothGatt = null;
        connected = false;
    }
    public void setDeviceName(String name){
        this.deviceName = name;

    }
    // 关闭GATT客户端
    public void close() {
        // A second call returns here without doing anything.
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close(); // 关闭
        bluetoothGatt = null; // 清空
        connected = false;
    }

    // 搜索到的服务
    public List<BluetoothGattService> getSupportedGattServices(){
        // The caller gets null when no client exists. Before discovery the list has no services,
        // so callers see a count of zero.
        if (bluetoothGatt == null){
            Log.i("get","getSupportedGattServices:null");
            return null;
        }
        List<BluetoothGattService> services=bluetoothGatt.getServices();
        Log.i("get",services==null?"0":services.size()+"");
        return  services;
    }


    /**
     * Exposes the live client, which may be null and is replaced or closed by connect, disconnect
     * and close.
     */
    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    @Override
    public IBinder onBind(Intent intent) {
        //绑定时注册广播接收器，以便随时接收发给本服务的广播
        // Only this app may send the requests: below Android 13 through a signature permission
        // that only this app holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The receiver is registered on each bind and unregistered in onUnbind.
            registerReceiver(gattUpdateReceiver, createGattIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(gattUpdateReceiver, createGattIntentFilter(), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        // Clients call getService() on this binder to reach the public methods directly.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unregistering pairs with the registration in onBind. close() then drops the client, so
        // unbinding ends the connection.
        unregisterReceiver(gattUpdateReceiver);
        close();
        return super.onUnbind(intent);
    }
    public static boolean isConnected()
    {
        // It reports the last connection callback or disconnect/close, not connectionState, which
        // can also be STATE_CONNECTING.
        return connected;
    }

    // 创建GATT广播意图过滤器
    // 过滤器用于筛选出本服务要处理的请求广播
    private static IntentFilter createGattIntentFilter()
    {
        // It holds the same 19 request actions that onReceive handles; an action added to one of
        // them must also be added to the other.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConfig.actionDeviceStatusRequest);
        intentFilter.addAction(AppConfig.actionReadRssiRequest);
        intentFilter.addAction(AppConfig.actionSendTimeRequest);
        intentFilter.addAction(AppConfig.actionTimingRequest);
        intentFilter.addAction(AppConfig.actionWujiPowerRequest);
        intentFilter.addAction(AppConfig.actionWujiWarmLightRequest);
        intentFilter.addAction(AppConfig.actionWujiMediumLightRequest);
        intentFilter.addAction(AppConfig.actionWujiCoolLightRequest);
        intentFilter.addAction(AppConfig.actionWujiColorTempRequest);
        intentFilter.addAction(AppConfig.actionDanluPowerRequest);
        intentFilter.addAction(AppConfig.actionDanluYellowRequest);
        intentFilter.addAction(AppConfig.actionDanluGreenRequest);
        intentFilter.addAction(AppConfig.actionDanluBlueRequest);
        intentFilter.addAction(AppConfig.actionDanluPinkRequest);
        intentFilter.addAction(AppConfig.actionMemoryRequest);//星光
        intentFilter.addAction(AppConfig.actionLightChangeRequest);//闪光
        intentFilter.addAction(AppConfig.actionDianjiForwardRequest);
        intentFilter.addAction(AppConfig.actionDianjiReverseRequest);
        intentFilter.addAction(AppConfig.actionDianjiSelfLockRequest);
        return intentFilter;

    }

    //获取的BluetoothLeService的实例，这样可以允许客户端调用本地Service的公共方法
    // 通过LocalBinder提供Service获取
    public class LocalBinder extends Binder{
        /**
         * Hands out the outer service instance itself, which works only for clients running in the
         * same process.
         */
        public BluetoothLeService getService(){ return BluetoothLeService.this;} //返回当前BluetoothLeService的实例
    }
}
