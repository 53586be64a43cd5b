package kr.galsavo.m_teresa.device.i_sens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.StandInMeter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import kr.galsavo.m_teresa.R;

/**
 * i-SENS meter on the FTDI OTG cable: the D2xx stand-in carries the bytes to a stand-in meter that
 * answers the frames GlucoseUSBActivity sends; the activity's own parser reads the records.
 */
@RunWith(RobolectricTestRunner.class)
public class GlucoseUSBActivityTest {
    private StandInMeter meter;

    @After
    public void unplug() {
        if (meter != null) {
            D2xxManager.unplug(meter);
        }
    }

    @Test
    public void newestRecordIsReadAndUsed() {
        meter = new StandInMeter("CN1234A56789", true);
        meter.store(2026, 12, 16, 21, 40, 0, 132);
        meter.store(2026, 12, 17, 7, 5, 30, 187);
        D2xxManager.plugIn(meter);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GlucoseUSBActivity.class);
        GlucoseUSBActivity activity = Robolectric.buildActivity(GlucoseUSBActivity.class, intent).setup().get();
        waitUntil(() -> "187".equals(text(activity, R.id.text_data)));
        assertEquals("2026-12-17 07:05:30", text(activity, R.id.text_dttm));
        assertEquals("CN1234A56789", text(activity, R.id.text_serial_num));
        assertEquals(12, meter.getClock()[1]); // the meter's clock was set from the phone (month)

        activity.findViewById(R.id.btn_get_data).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(187, shadowOf(activity).getResultIntent().getIntExtra("result_data", -1));
        assertEquals("glucose", shadowOf(activity).getResultIntent().getStringExtra("data_type"));
    }

    @Test
    public void noMeterOnTheCableShowsNoDevice() {
        GlucoseUSBActivity activity = Robolectric.buildActivity(GlucoseUSBActivity.class).setup().get();
        String noDevice = activity.getString(R.string.msg_no_device);
        waitUntil(() -> noDevice.equals(text(activity, R.id.text_serial_num)));

        activity.findViewById(R.id.btn_get_data).performClick();
        assertEquals(-1, shadowOf(activity).getResultIntent().getIntExtra("result_data", 0));
    }

    private static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
