/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), not the vendor's code: written
 * from the calls m_teresa makes (only those members), it holds the data handed to it and
 * draws it plainly on a Canvas.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.utils.ViewPortHandler;

/** Turns an x-value (label) into the text drawn on the x-axis. */
public interface XAxisValueFormatter {

    String getXValue(String original, int index, ViewPortHandler viewPortHandler);
}
