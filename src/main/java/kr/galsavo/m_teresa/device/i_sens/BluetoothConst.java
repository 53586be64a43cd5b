package kr.galsavo.m_teresa.device.i_sens;

import java.util.UUID;

/**
 * GATT UUIDs GlucoseBLEActivity looks up on an i-SENS meter.
 */
public class BluetoothConst {
    /** Glucose service (0x1808). */
    public static final UUID BLE_SERVICE_GLUCOSE = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");
    /** Glucose Measurement characteristic (0x2A18). */
    public static final UUID BLE_CHAR_GLUCOSE_MEASUREMENT = UUID.fromString("00002a18-0000-1000-8000-00805f9b34fb");
    /** Glucose Measurement Context characteristic (0x2A34). */
    public static final UUID BLE_CHAR_GLUCOSE_CONTEXT = UUID.fromString("00002a34-0000-1000-8000-00805f9b34fb");
    /** Record Access Control Point characteristic (0x2A52). */
    public static final UUID BLE_CHAR_GLUCOSE_RACP = UUID.fromString("00002a52-0000-1000-8000-00805f9b34fb");

    /** Device Information service (0x180A). */
    public static final UUID BLE_SERVICE_DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /** Serial Number String characteristic (0x2A25). */
    public static final UUID BLE_CHAR_GLUCOSE_SERIAL_NUM = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    /** Software Revision String characteristic (0x2A28). */
    public static final UUID BLE_CHAR_SOFTWARE_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    /** Client Characteristic Configuration descriptor (0x2902). */
    public static final UUID BLE_DESCRIPTOR_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // The i-SENS custom service and its time-sync characteristic are the meter maker's own
    // 128-bit UUIDs, which the code does not hold. These two are values of the app's own (name
    // based UUIDs of the app's package), in place of the maker's, and must be replaced by the
    // meter's real ones to talk to a real meter.
    /** i-SENS custom service (time sync and record count). */
    public static final UUID BLE_SERVICE_CUSTOM =
            UUID.nameUUIDFromBytes("kr.galsavo.m_teresa.device.i_sens/custom-service".getBytes());
    /** i-SENS custom time characteristic (op code 0xC0 time write, op code 5 count notification). */
    public static final UUID BLE_CHAR_CUSTOM_TIME =
            UUID.nameUUIDFromBytes("kr.galsavo.m_teresa.device.i_sens/custom-time".getBytes());
}
