/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), not the vendor's code: written
 * from the calls m_teresa makes (only those members), it holds the data handed to it and
 * draws it plainly on a Canvas.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/** Draws each data set as a line through its values. */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected float getXRangeForCount(int count) {
        return Math.max(0, count - 1);
    }

    @Override
    protected float getXSlotCenter() {
        return 0f;
    }

    @Override
    protected void drawData(Canvas canvas, Paint paint) {
        boolean values = isDrawingValuesAllowed();
        for (int d = 0; d < mData.getDataSetCount(); d++) {
            ILineDataSet set = mData.getDataSetByIndex(d);
            if (set.getEntryCount() == 0) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = xToPixel(e.getXIndex());
                float y = yToPixel(e.getVal(), set.getAxisDependency());
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(path, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(dp(set.getValueTextSize()));
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = xToPixel(e.getXIndex());
                float y = yToPixel(e.getVal(), set.getAxisDependency());
                // Circles are drawn as solid dots in the set's line colour. In MPAndroidChart,
                // each circle has a hole drawn in it by default.
                if (set.getCircleRadius() > 0) {
                    paint.setColor(set.getColor());
                    canvas.drawCircle(x, y, dp(set.getCircleRadius()), paint);
                }
                if (values && set.isDrawValuesEnabled()) {
                    paint.setColor(set.getValueTextColor());
                    canvas.drawText(formatValue(set, e, d), x, y - dp(set.getCircleRadius()) - dp(3), paint);
                }
            }
        }
    }

    @Override
    protected int getDataSetIndexAt(float pixelX, float pixelY, int xIndex) {
        int found = -1;
        float nearest = Float.MAX_VALUE;
        for (int d = 0; d < mData.getDataSetCount(); d++) {
            ILineDataSet set = mData.getDataSetByIndex(d);
            Entry e = set.getEntryForXIndex(xIndex);
            if (e != null) {
                float distance = Math.abs(yToPixel(e.getVal(), set.getAxisDependency()) - pixelY);
                if (distance < nearest) {
                    nearest = distance;
                    found = d;
                }
            }
        }
        return found;
    }
}
