package com.belterix.dj;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.belterix.dj.util.BleUuids;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The "dj" motor controller as Robolectric's Bluetooth shadows play it: it shows up in LE scans,
 * accepts a GATT connection, offers the motor service (fff0/fff6) and the firmware service
 * (f000ffc0: notify f000ffc1, blocks f000ffc2), and echoes every write (ShadowBluetoothGatt calls
 * onCharacteristicWrite). Each write that reaches it is kept in {@link #written}.
 */
public final class MotorController {
    public static final UUID NOTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID BLOCK = UUID.fromString(BleUuids.secondaryCharacteristicUuid);

    public final String address;
    public final BluetoothDevice device;
    public final List<String> written = new ArrayList<>();
    public final List<byte[]> firmwareWrites = new ArrayList<>();
    public BluetoothGatt gatt;
    /** When set, the device answers each write with an error instead of its echo. */
    public boolean failWrites;
    /** When above 0, the link drops as soon as this many firmware writes have reached the device. */
    public int firmwareWritesBeforeDrop;
    /** How many signal-strength readings the app has asked the radio for. */
    public int rssiReads;
    private int signal;
    private BluetoothGattCallback app;

    public MotorController(String address, String name) {
        this.address = address;
        device = Phone.adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** One LE advertisement reaching every scan that runs, at the given signal strength. */
    public void advertise(int rssi) {
        reportRssi(rssi);
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(Phone.adapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, rssi, new byte[0]);
        }
    }

    /** A reply the device sends on one of its characteristics. */
    public void notify(UUID uuid, byte... value) {
        BluetoothGattCharacteristic characteristic = characteristic(uuid);
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic);
    }

    /** The signal strength that the radio reports from now on, to each reading the app asks for. */
    public void reportRssi(int rssi) {
        signal = rssi;
        if (gatt != null) {
            shadowOf(gatt).setRssi(rssi);
        }
    }

    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    public BluetoothGattCharacteristic characteristic(UUID uuid) {
        for (BluetoothGattService service : gatt.getServices()) {
            if (service.getCharacteristic(uuid) != null) {
                return service.getCharacteristic(uuid);
            }
        }
        throw new AssertionError("no characteristic " + uuid);
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Recorder());
        shadow.setRssi(signal);
        BluetoothGattService motor = new BluetoothGattService(UUID.fromString(BleUuids.serviceUuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        motor.addCharacteristic(writable(UUID.fromString(BleUuids.characteristicUuid)));
        BluetoothGattService firmware = new BluetoothGattService(UUID.fromString(BleUuids.secondaryServiceUuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = writable(NOTIFY);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        firmware.addCharacteristic(notify);
        firmware.addCharacteristic(writable(BLOCK));
        shadow.addDiscoverableService(motor);
        shadow.addDiscoverableService(firmware);
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(newGatt).notifyConnection(address));
    }

    private static BluetoothGattCharacteristic writable(UUID uuid) {
        return new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /** Stands between the radio and the app's callback, to log what the app writes. */
    private final class Recorder extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (!gatt.getServices().contains(c.getService())) {
                // An attribute found on another device's link is not one of this device's.
                app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_FAILURE);
                return;
            }
            synchronized (written) {
                if (c.getUuid().equals(UUID.fromString(BleUuids.characteristicUuid))) {
                    written.add(c.getStringValue(0));
                } else {
                    firmwareWrites.add(c.getValue().clone());
                    if (firmwareWrites.size() == firmwareWritesBeforeDrop) {
                        dropLink();
                        return;
                    }
                }
            }
            app.onCharacteristicWrite(g, c, failWrites ? BluetoothGatt.GATT_FAILURE : status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            rssiReads++;
            app.onReadRemoteRssi(g, rssi, status);
        }
    }
}
