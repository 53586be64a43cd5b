package kr.galsavo.m_teresa.device.i_sens;

/**
 * Reads the advertising data of a scanned device.
 */
public class ScannerServiceParser {
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int GLUCOSE_SERVICE = 0x1808;
    /** First 12 bytes of 0000xxxx-0000-1000-8000-00805f9b34fb as advertised (little-endian). */
    private static final byte[] BASE_UUID_LE = {(byte) 0xFB, 0x34, (byte) 0x9B, 0x5F, (byte) 0x80, 0x00, 0x00,
            (byte) 0x80, 0x00, 0x10, 0x00, 0x00};

    /**
     * Walks the advertising structures (length, type, data) of a scan record and returns true when
     * the device advertises the Glucose service (0x1808), as a glucose meter does. A structure of
     * length 0 ends the record.
     */
    public static boolean decodeDeviceAdvData(byte[] scanRecord) {
        if (scanRecord == null) {
            return false;
        }
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            int dataStart = index + 2;
            int dataEnd = index + 1 + length;
            if (type == DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL || type == DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE) {
                for (int i = dataStart; i + 1 < dataEnd; i += 2) {
                    if (((scanRecord[i] & 0xFF) | ((scanRecord[i + 1] & 0xFF) << 8)) == GLUCOSE_SERVICE) {
                        return true;
                    }
                }
            } else if (type == DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL || type == DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE) {
                // A 128-bit UUID is sent little-endian: the Bluetooth base UUID's bytes with the
                // 16-bit number at bytes 12 and 13.
                for (int i = dataStart; i + 15 < dataEnd; i += 16) {
                    boolean onBase = scanRecord[i + 14] == 0 && scanRecord[i + 15] == 0;
                    for (int k = 0; k < 12 && onBase; k++) {
                        onBase = scanRecord[i + k] == BASE_UUID_LE[k];
                    }
                    if (onBase && ((scanRecord[i + 12] & 0xFF) | ((scanRecord[i + 13] & 0xFF) << 8)) == GLUCOSE_SERVICE) {
                        return true;
                    }
                }
            }
            index += length + 1;
        }
        return false;
    }
}
