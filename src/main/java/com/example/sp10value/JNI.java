/*
 * Declares static native methods backed by the sp10inport library, which the static initializer
 * loads on first use of the class, plus one plain Java helper.
 */
package com.example.sp10value;

public class JNI {
    public static native long GetData(byte[] data, int length);
    public static native int GetnScaler(byte[] data, int length);

    public static native double GetPtVolume(int index, int mode);
    public static native double GetPtTime(long eoir_id);
    public static native double GetPtRate(long eoir_id, long ptVolume,int mode);
    public static native boolean GetPredicted(PatientInfo patientInfo,Param param);

    /**
     * Plain double division, so a zero time yields Infinity or NaN rather than an exception.
     */
    public static double getFlowVelocity(double volume,double time){
        return volume/time;
    }

    static {
        System.loadLibrary("sp10inport");
    }
}
