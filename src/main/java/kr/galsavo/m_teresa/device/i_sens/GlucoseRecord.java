package kr.galsavo.m_teresa.device.i_sens;

/**
 * One reading from an i-SENS meter over the Bluetooth glucose profile, as GlucoseBLEActivity
 * builds it from a Glucose Measurement notification and completes it from the Measurement
 * Context that may follow.
 */
public class GlucoseRecord {
    /** The meter's sequence number of the reading; records are keyed by it. */
    public int sequenceNumber;
    /** Time of the reading in epoch seconds, the time offset already added. */
    public long time;
    /** Time offset in minutes. */
    public int timeoffset;
    /** Glucose concentration (mg/dL). */
    public float glucoseData;

    /** 1 once the record is complete (no context follows, or its context has arrived). */
    public int flag_context;
    /** 1 for a control-solution test. */
    public int flag_cs;
    /** -1 below the meter's range (Lo), 1 above it (Hi). */
    public int flag_hilow;
    /** 1 when the reading carries no meal mark. */
    public int flag_nomark;
    /** -1 before a meal, 1 after a meal. */
    public int flag_meal;
    /** 1 for a fasting reading. */
    public int flag_fasting;
    /** 1 when the meter marked ketone. */
    public int flag_ketone;

    public GlucoseRecord() {
    }
}
