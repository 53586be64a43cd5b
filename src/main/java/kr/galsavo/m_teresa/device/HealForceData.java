package kr.galsavo.m_teresa.device;

import java.io.Serializable;

/**
 * A Serializable reading of temperature, SpO2, blood pressure and pulse rate, so it can travel as
 * an Intent extra.
 */
public class HealForceData implements Serializable {

    /**
     * These are per-instance final fields, not static constants, so each serialized object carries
     * them too.
     */
    final String TEMPERATURE = "temperature";
    final String SPO2 = "spo2";
    final String SYSTOLIC = "systolic";
    final String DIASTOLIC = "diastolic";

    /**
     * The constructor does not set the patient key and id. They keep 0 and "" until their setters
     * are called.
     */
    long patient_key = 0l;
    String patient_id_value = "";
    float temperature = 0.0f;
    int spo2 = 0;
    int systolic = 0;
    int diastolic = 0;
    int pulseRate = 0;
    /**
     * Stored as given; no date format is checked or enforced here.
     */
    String dateTime = "";

    /**
     * Instantiates a new HealForceData.
     *
     * @param temperature     the temperature
     * @param spo2            the spo 2
     * @param systolic        the systolic
     * @param diastolic       the diastolic
     * @param pulseRate       the pulse rate
     * @param dateTime        the date time
     */
    public HealForceData(float temperature, int spo2, int systolic, int diastolic, int pulseRate, String dateTime) {
        this.temperature = temperature;
        this.spo2 = spo2;
        this.systolic = systolic;
        this.diastolic = diastolic;
        this.pulseRate = pulseRate;
        this.dateTime = dateTime;
    }

    /**
     * Gets temperature.
     *
     * @return the temperature
     */
    public float getTemperature() {
        return temperature;
    }

    /**
     * Sets temperature.
     *
     * @param temperature the temperature
     */
    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    /**
     * Gets spo 2.
     *
     * @return the spo 2
     */
    public int getSpo2() {
        return spo2;
    }

    /**
     * Sets spo 2.
     *
     * @param spo2 the spo 2
     */
    public void setSpo2(int spo2) {
        this.spo2 = spo2;
    }

    /**
     * Gets systolic.
     *
     * @return the systolic
     */
    public int getSystolic() {
        return systolic;
    }

    /**
     * Sets systolic.
     *
     * @param systolic the systolic
     */
    public void setSystolic(int systolic) {
        this.systolic = systolic;
    }

    /**
     * Gets diastolic.
     *
     * @return the diastolic
     */
    public int getDiastolic() {
        return diastolic;
    }

    /**
     * Sets diastolic.
     *
     * @param diastolic the diastolic
     */
    public void setDiastolic(int diastolic) {
        this.diastolic = diastolic;
    }

    public String getPatientIDValue() {
        return patient_id_value;
    }

    public void setPatientIDValue(String patient_id_value) {
        this.patient_id_value = patient_id_value;
    }

    public long getPatientKey() { return patient_key;
    }

    public void setPatientKey(long patient_key) {
        this.patient_key = patient_key;
    }

    public String getDateTime() { return dateTime; }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public int getPulseRate() {
        return pulseRate;
    }

    public void setPulseRate(int pulseRate) {
        this.pulseRate = pulseRate;
    }

    @Override
    public String toString() {
        // The four key names are written as literals rather than read from the fields, and
        // dateTime is not included.
        return "HealForceData{" +
                "TEMPERATURE='temperature'" +
                ", SPO2='spo2'" +
                ", SYSTOLIC='systolic'" +
                ", DIASTOLIC='diastolic'" +
                ", patient_key=" + patient_key +
                ", patient_id_value='" + patient_id_value + '\'' +
                ", temperature=" + temperature +
                ", spo2=" + spo2 +
                ", pulse_rate=" + pulseRate +
                ", systolic=" + systolic +
                ", diastolic=" + diastolic +
                '}';
    }

}
