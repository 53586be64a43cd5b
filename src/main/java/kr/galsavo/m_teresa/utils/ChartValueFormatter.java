package kr.galsavo.m_teresa.utils;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

/**
 * Writes a time-series value on the chart as the number was entered: whole numbers without a
 * decimal part, others with up to two decimals (120 -> "120", 36.5 -> "36.5").
 */
public class ChartValueFormatter implements ValueFormatter {

    private final DecimalFormat mFormat = new DecimalFormat("0.##");

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return mFormat.format(value);
    }
}
