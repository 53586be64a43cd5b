/*
 * Stand-in for the HealForce (fennolor) SDK's data holders (the SDK spells it "BaseDate"), not
 * the vendor's code: only the two nested types and fields HealForceActivity reads.
 */
package com.fennolor.base;

import java.util.ArrayList;
import java.util.List;

public class BaseDate {

    /** One sample of a waveform (ECG or SpO2 pleth). */
    public static class Wave {
        public int data;

        public Wave(int data) {
            this.data = data;
        }
    }

    /** One frame of real-time ECG samples. */
    public static class ECGData {
        public List<Wave> data = new ArrayList<>();
    }
}
