package kr.galsavo.m_teresa.device.i_sens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.StandInMeter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import kr.galsavo.m_teresa.FormAnswerFixture;
import kr.galsavo.m_teresa.QAFormActivity;
import kr.galsavo.m_teresa.R;
import kr.galsavo.m_teresa.TestSupport;

/**
 * i-SENS meter on the FTDI OTG cable, started from a form answer: the D2xx stand-in carries the
 * bytes to a stand-in meter that answers the frames GlucoseUSBActivity sends; the activity's own
 * parser reads the records and the form saves the newest.
 */
@RunWith(RobolectricTestRunner.class)
public class GlucoseUSBActivityTest {
    /**
     * %s takes the activity's simple class name; the empty Value element is where the saved
     * reading appears.
     */
    static final String GLUCOSE_ANSWER = "<Answer type=\"num\" id=\"G1\" code=\"mg/dL\" codingScheme=\"UCUM\""
            + " meaning=\"mg/dL\" format=\"3.0\" activity_class=\"kr.galsavo.m_teresa.device.i_sens.%s\"><Value></Value></Answer>";
    private StandInMeter meter;

    @Before
    public void signIn() {
        TestSupport.signedInMain();
    }

    /**
     * plugIn and unplug are static, so a meter left plugged in would still be there in the next
     * test; noMeterOnTheCableShowsNoDevice needs the cable empty.
     */
    @After
    public void unplug() {
        if (meter != null) {
            D2xxManager.unplug(meter);
        }
    }

    @Test
    public void newestRecordIsReadAndSavedInTheForm() throws Exception {
        meter = new StandInMeter("CN1234A56789", true);
        meter.store(2026, 12, 16, 21, 40, 0, 132);
        meter.store(2026, 12, 17, 7, 5, 30, 187);
        D2xxManager.plugIn(meter);

        QAFormActivity qa = FormAnswerFixture.openForm(Files.createTempDirectory("usb").toFile(), String.format(GLUCOSE_ANSWER, "GlucoseUSBActivity"));
        while (shadowOf(qa).getNextStartedActivityForResult() != null) {
            // drops the form's own permission request
        }
        ShadowActivity.IntentForResult launch = FormAnswerFixture.click(qa, R.id.button_get_num_data);
        GlucoseUSBActivity activity = Robolectric.buildActivity(GlucoseUSBActivity.class, launch.intent).setup().get();
        // Polled rather than asserted at once, because the reading appears some time after setup()
        // returns.
        waitUntil(() -> "187".equals(text(activity, R.id.text_data)));
        assertEquals("2026-12-17 07:05:30", text(activity, R.id.text_dttm));
        assertEquals("CN1234A56789", text(activity, R.id.text_serial_num));
        assertEquals(12, meter.getClock()[1]); // the meter's clock was set from the phone (month)

        activity.findViewById(R.id.btn_get_data).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(187, shadowOf(activity).getResultIntent().getIntExtra("result_data", -1));
        assertEquals("glucose", shadowOf(activity).getResultIntent().getStringExtra("data_type"));
        shadowOf(qa).receiveResult(launch.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        ShadowLooper.idleMainLooper();
        String xml = FormAnswerFixture.save(qa);
        assertTrue(xml, xml.contains("<Value>187</Value>"));
    }

    @Test
    public void meterWithAnEmptyMemoryGivesNoValue() {
        meter = new StandInMeter("CN1234A56789", true);
        D2xxManager.plugIn(meter);
        // With no stored readings, the activity still reads the serial number and shows -1 as the
        // value.
        GlucoseUSBActivity activity = Robolectric.buildActivity(GlucoseUSBActivity.class).setup().get();
        waitUntil(() -> "CN1234A56789".equals(text(activity, R.id.text_serial_num)));
        assertEquals("-1", text(activity, R.id.text_data));

        activity.findViewById(R.id.btn_get_data).performClick();
        assertEquals(-1, shadowOf(activity).getResultIntent().getIntExtra("result_data", 0));
    }

    @Test
    public void noMeterOnTheCableShowsNoDevice() {
        // Nothing is plugged in, so the serial field must end up showing the no-device message.
        GlucoseUSBActivity activity = Robolectric.buildActivity(GlucoseUSBActivity.class).setup().get();
        String noDevice = activity.getString(R.string.msg_no_device);
        waitUntil(() -> noDevice.equals(text(activity, R.id.text_serial_num)));

        activity.findViewById(R.id.btn_get_data).performClick();
        assertEquals(-1, shadowOf(activity).getResultIntent().getIntExtra("result_data", 0));
    }

    private static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /**
     * Polls for up to 20 seconds of wall-clock time, running due main-looper tasks and then
     * sleeping 10 ms between checks, so work on other threads can post its results; fails with an
     * AssertionError on timeout or interruption.
     */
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
