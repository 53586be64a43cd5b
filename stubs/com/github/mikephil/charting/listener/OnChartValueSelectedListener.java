/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), not the vendor's code: written
 * from the calls m_teresa makes (only those members), it holds the data handed to it and
 * draws it plainly on a Canvas.
 */
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/** Told when a tap on the chart selects a value, or selects nothing. */
public interface OnChartValueSelectedListener {

    void onValueSelected(Entry e, int dataSetIndex, Highlight h);

    void onNothingSelected();
}
