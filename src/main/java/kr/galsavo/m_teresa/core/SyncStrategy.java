package kr.galsavo.m_teresa.core;

/**
 * Batch sizes and the interval of MySyncManager's push and fetch loops. A failed push halves the
 * patient batch (MySyncManager), never below the minimum.
 */
public class SyncStrategy {
    private static final int DEFAULT_PATIENT_PUSH_SIZE = 50;
    private static final int MIN_PATIENT_PUSH_SIZE = 1;
    private static final int DOCSET_PUSH_SIZE = 10;
    private static final int PATIENT_FETCH_SIZE = 50;
    private static final int DOCSET_FETCH_SIZE = 10;
    private static final long INTERVAL_MS = 60 * 1000L;

    private int mPatientPushSize = DEFAULT_PATIENT_PUSH_SIZE;

    public int getPatientPushSize() {
        return mPatientPushSize;
    }

    public void setPatientPushSize(int size) {
        mPatientPushSize = size;
    }

    public int getMinPatientPushSize() {
        return MIN_PATIENT_PUSH_SIZE;
    }

    public int getDocsetPushSize() {
        return DOCSET_PUSH_SIZE;
    }

    public int getPatientFetchSize(long localVgroupKey) {
        return PATIENT_FETCH_SIZE;
    }

    public int getDocsetFetchSize(long localVgroupKey) {
        return DOCSET_FETCH_SIZE;
    }

    public long getIntervalMS() {
        return INTERVAL_MS;
    }
}
