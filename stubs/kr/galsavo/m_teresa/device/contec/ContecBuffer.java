/*
 * Stand-in for Contec's packet parser, not the vendor's code. Contec's byte protocols are not
 * in this project, so this stand-in reads a plain text record instead: one reading per line
 * ('\n'), fields separated by ';', each field "key=value" with the keys that
 * ContecActivity.getResult reads (receive_number, the data type, spo2, pulse_rate,
 * blood_pressure_systolic, waveform_result, ...). Example from a weight scale:
 * "receive_number=2;weight_scale=65.4;dateTime=2026-12-17 10:00\n".
 * For the fetal Doppler the field "pcm" carries the recorded sound as hex bytes (8-bit unsigned
 * mono, 8000 Hz); it is written as a .wav file to the path/name the activity was given, and
 * "fetal_doppler" becomes R.string.success (or R.string.not_saved when the file cannot be written).
 * Each complete line ends in ContecActivity.getResult(map) of the activity given as Context.
 */
package kr.galsavo.m_teresa.device.contec;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Vector;

import kr.galsavo.m_teresa.R;

public class ContecBuffer {
    private static final String TAG = ContecBuffer.class.getName();

    private static final int SAMPLE_RATE = 8000;

    public static Vector<Integer> m_buf = new Vector<>();

    private final String mDataType;
    private final String mClassName;
    private final Context mContext;

    public ContecBuffer(String dataType, String className, Context context) {
        mDataType = dataType;
        mClassName = className;
        mContext = context;
        m_buf.clear();
    }

    void add(byte[] bytes, int length) {
        for (int i = 0; i < length; i++) {
            m_buf.add(bytes[i] & 0xff);
        }
    }

    /** Takes every complete line out of m_buf and hands it to the activity as a reading. */
    void parse() {
        while (true) {
            byte[] line;
            synchronized (m_buf) {
                int end = m_buf.indexOf((int) '\n');
                if (end < 0) {
                    return;
                }
                line = new byte[end];
                for (int i = 0; i < end; i++) {
                    line[i] = (byte) (int) m_buf.get(i);
                }
                m_buf.subList(0, end + 1).clear();
            }
            String text = new String(line, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) {
                continue;
            }
            HashMap<String, String> map = new HashMap<>();
            for (String field : text.split(";")) {
                int eq = field.indexOf('=');
                if (eq > 0) {
                    map.put(field.substring(0, eq).trim(), field.substring(eq + 1).trim());
                }
            }
            Log.d(TAG, "parse: " + mClassName + " (" + mDataType + "): " + map.keySet());
            if (mContext instanceof ContecActivity) {
                ContecActivity activity = (ContecActivity) mContext;
                if (map.containsKey("pcm")) {
                    String pcm = map.remove("pcm");
                    boolean written = writeWave(activity.getmFetalDopplerFilePath()
                            + activity.getmFetalDopplerFileName() + ".wav", pcm);
                    map.put("fetal_doppler", activity.getString(written ? R.string.success : R.string.not_saved));
                }
                activity.getResult(map);
            }
        }
    }

    private static boolean writeWave(String path, String hex) {
        byte[] pcm = new byte[hex.length() / 2];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        byte[] header = new byte[44];
        putAscii(header, 0, "RIFF");
        putInt(header, 4, 36 + pcm.length);
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        putInt(header, 16, 16);
        header[20] = 1;                      // PCM
        header[22] = 1;                      // mono
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, SAMPLE_RATE);     // byte rate: 1 byte per sample
        header[32] = 1;                      // block align
        header[34] = 8;                      // bits per sample
        putAscii(header, 36, "data");
        putInt(header, 40, pcm.length);
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            out.write(header);
            out.write(pcm);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writeWave: " + path, e);
            return false;
        }
    }

    private static void putAscii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }
}
