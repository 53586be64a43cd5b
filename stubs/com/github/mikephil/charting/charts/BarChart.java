/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), not the vendor's code: written
 * from the calls m_teresa makes (only those members), it holds the data handed to it and
 * draws it plainly on a Canvas.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/** Draws the values of each x index as a group of bars, one per data set. */
public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected float getXRangeForCount(int count) {
        return count;
    }

    @Override
    protected float getXSlotCenter() {
        return 0.5f;
    }

    /** Share of a slot the bars take together. */
    private float getGroupWidth() {
        IBarDataSet first = mData.getDataSetByIndex(0);
        return first == null ? 0.85f : 1f - first.getBarSpace();
    }

    /**
     * Each bar is a single rectangle in the data set's one color, with its value written above it;
     * the library can also draw stacked entries, bar shadows and colors cycled per entry, and none
     * of these are drawn here.
     */
    @Override
    protected void drawData(Canvas canvas, Paint paint) {
        boolean values = isDrawingValuesAllowed();
        int sets = mData.getDataSetCount();
        float group = getGroupWidth();
        float barWidth = group / sets;
        float step = getXStep();
        for (int d = 0; d < sets; d++) {
            IBarDataSet set = mData.getDataSetByIndex(d);
            float base = yToPixel(Math.max(0f, getYRange(set.getAxisDependency())[0]), set.getAxisDependency());
            paint.setTextSize(dp(set.getValueTextSize()));
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float left = xToPixel(e.getXIndex()) + (-group / 2f + d * barWidth) * step;
                float right = left + barWidth * step;
                float top = yToPixel(e.getVal(), set.getAxisDependency());
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor());
                canvas.drawRect(left, Math.min(top, base), right, Math.max(top, base), paint);
                if (values && set.isDrawValuesEnabled()) {
                    paint.setColor(set.getValueTextColor());
                    canvas.drawText(formatValue(set, e, d), (left + right) / 2f, Math.min(top, base) - dp(3), paint);
                }
            }
        }
    }

    @Override
    protected int getDataSetIndexAt(float pixelX, float pixelY, int xIndex) {
        int sets = mData.getDataSetCount();
        if (sets == 0) {
            return -1;
        }
        float group = getGroupWidth();
        float offset = (pixelX - xToPixel(xIndex)) / Math.max(1f, getXStep()) + group / 2f;
        int d = (int) Math.floor(offset / (group / sets));
        return d < 0 || d >= sets ? -1 : d;
    }
}
