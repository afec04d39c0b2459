/*
 * Holds Bluetooth UUIDs as text in canonical 8-4-4-4-12 form: two service/characteristic pairs and
 * one descriptor, all mutable static strings.
 */
package com.belterix.dj.util;

public class BleUuids {
    public static String serviceUuid = "0000fff0-0000-1000-8000-00805f9b34fb";

    public static String characteristicUuid = "0000fff6-0000-1000-8000-00805f9b34fb";

    public static String secondaryServiceUuid = "f000ffc0-0451-4000-b000-000000000000";

    public static String secondaryCharacteristicUuid = "f000ffc2-0451-4000-b000-000000000000";

    public static String descriptorUuid = "00002901-0000-1000-8000-00805f9b34fb";
}
