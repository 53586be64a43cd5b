/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), not the vendor's code: written
 * from the calls m_teresa makes (only those members), it holds the data handed to it and
 * draws it plainly on a Canvas.
 */
package com.github.mikephil.charting.data;

/** One value (y) at one position on the x-axis (the index into the chart data's x-values). */
public class Entry {

    private float mVal;
    private int mXIndex;

    public Entry(float val, int xIndex) {
        mVal = val;
        mXIndex = xIndex;
    }

    public float getVal() {
        return mVal;
    }

    public int getXIndex() {
        return mXIndex;
    }

    @Override
    public String toString() {
        return "Entry, xIndex: " + mXIndex + " val: " + mVal;
    }
}
