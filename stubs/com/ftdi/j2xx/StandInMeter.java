/*
 * Stand-in for the i-SENS glucose meter on the far end of the FTDI OTG cable, not the vendor's
 * code or firmware: a plain meter played for runs (part of the FTDI stand-in, not of the D2xx
 * API). It answers the frames GlucoseUSBActivity sends, as that file lays them out, in the framed
 * protocol its parser reads as revision 3:
 *   echo      0x80                       -> 0x80 0x1F 0x2F (revision 3)
 *   a frame   0x02 'i' 'S' 'P' 'c' len <4-letter command> <operands> crcHi crcLo 0x03, where len is
 *             the frame length less 6 and the CRC (CRC-16, polynomial 0x1021, start 0xFFFF) is taken
 *             over the frame without its CRC bytes, 0x03 included. Answers use the same framing:
 *   RSNB      -> serial number: 0x0C, the 12 characters, one reserved byte (27 bytes)
 *   WTIM y m d h m s (year less 2000) -> sets the meter clock and echoes it (19 bytes)
 *   NCOT      -> number of stored readings, big-endian (15 bytes)
 *   GLU? hi lo+1 n -> n readings from that 1-based index, newest first, 9 bytes each:
 *             year less 2000, month, day, hour, minute, second, flags, value high, value low (mg/dL)
 *   an answer of 13 bytes carrying HEAD, SIZE or ECRC reports a bad header, length or CRC.
 * A meter built with answering=false hears the frames and says nothing.
 */
package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StandInMeter {
    static final int BAUD_RATE = 9600;
    private static final byte[] HEADER = {0x02, 0x69, 0x53, 0x50, 0x63};

    private final String serialNumber;
    private final boolean answering;
    /** Readings, newest first: {year, month, day, hour, minute, second, mg/dL}. */
    private final List<int[]> memory = new ArrayList<>();
    private final int[] clock = new int[6];

    /** serialNumber: the meter's 12-character serial. */
    public StandInMeter(String serialNumber, boolean answering) {
        if (serialNumber.length() != 12) {
            throw new IllegalArgumentException("serial number must have 12 characters");
        }
        this.serialNumber = serialNumber;
        this.answering = answering;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /** Stores a reading taken at the given time; it becomes the newest one. */
    public synchronized void store(int year, int month, int day, int hour, int minute, int second, int mgdl) {
        memory.add(0, new int[]{year, month, day, hour, minute, second, mgdl});
    }

    /** The clock last set by the host (year less 2000, month, day, hour, minute, second). */
    public synchronized int[] getClock() {
        return clock.clone();
    }

    synchronized byte[] receive(byte[] frame) {
        if (!answering || frame.length == 0) {
            return null;
        }
        if (frame.length == 1 && (frame[0] & 0xFF) == 0x80) {
            return new byte[]{(byte) 0x80, 0x1F, 0x2F};
        }
        if (frame.length < 13 || frame[0] != 0x02 || frame[frame.length - 1] != 0x03) {
            return error("HEAD");
        }
        for (int i = 0; i < HEADER.length; i++) {
            if (frame[i] != HEADER[i]) {
                return error("HEAD");
            }
        }
        if ((frame[5] & 0xFF) != frame.length - 6) {
            return error("SIZE");
        }
        int crc = crc(frame, frame.length - 3);
        if ((frame[frame.length - 3] & 0xFF) != (crc >> 8) || (frame[frame.length - 2] & 0xFF) != (crc & 0xFF)) {
            return error("ECRC");
        }
        String command = new String(frame, 6, 3, StandardCharsets.US_ASCII);
        String command4 = new String(frame, 6, 4, StandardCharsets.US_ASCII);
        if ("RSNB".equals(command4)) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(0x0C);
            byte[] sn = serialNumber.getBytes(StandardCharsets.US_ASCII);
            body.write(sn, 0, sn.length);
            body.write(0x00);
            return answer(command4, body.toByteArray());
        } else if ("WTIM".equals(command4) && frame.length == 19) {
            byte[] time = new byte[6];
            for (int i = 0; i < 6; i++) {
                clock[i] = frame[10 + i] & 0xFF;
                time[i] = frame[10 + i];
            }
            return answer(command4, time);
        } else if ("NCOT".equals(command4)) {
            int n = memory.size();
            return answer(command4, new byte[]{(byte) (n >> 8), (byte) n});
        } else if ("GLU".equals(command) && frame.length == 16) {
            int from = (((frame[10] & 0xFF) << 8) | (frame[11] & 0xFF)) - 1;
            int count = frame[12] & 0xFF;
            if (from < 0 || count == 0 || from + count > memory.size()) {
                return error("SIZE");
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int k = from; k < from + count; k++) {
                int[] r = memory.get(k);
                body.write(r[0] - 2000);
                for (int i = 1; i < 6; i++) {
                    body.write(r[i]);
                }
                body.write(0x00);
                body.write(r[6] >> 8);
                body.write(r[6]);
            }
            return answer(command4, body.toByteArray());
        }
        return error("HEAD");
    }

    private static byte[] error(String what) {
        return answer(what, new byte[0]);
    }

    private static byte[] answer(String command, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(HEADER, 0, HEADER.length);
        out.write(body.length + 7); // frame length less 6: command 4 + body + CRC 2 + end 1
        byte[] c = command.getBytes(StandardCharsets.US_ASCII);
        out.write(c, 0, 4);
        out.write(body, 0, body.length);
        out.write(0x03);
        byte[] unsigned = out.toByteArray();
        int crc = crc(unsigned, unsigned.length - 1);
        byte[] frame = new byte[unsigned.length + 2];
        System.arraycopy(unsigned, 0, frame, 0, unsigned.length - 1);
        frame[frame.length - 3] = (byte) (crc >> 8);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = 0x03;
        return frame;
    }

    /** CRC-16 (0x1021, start 0xFFFF) over frame[0..length) followed by the closing 0x03. */
    private static int crc(byte[] frame, int length) {
        int crc = 0xFFFF;
        for (int j = 0; j <= length; j++) {
            int b = j < length ? frame[j] & 0xFF : 0x03;
            for (int i = 7; i >= 0; i--) {
                boolean bit = ((b >> i) & 1) == 1;
                boolean c15 = ((crc >> 15) & 1) == 1;
                crc <<= 1;
                if (c15 ^ bit) {
                    crc ^= 0x1021;
                }
            }
        }
        return crc & 0xFFFF;
    }
}
