/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), not the vendor's code: written
 * from the calls m_teresa makes (only those members), it holds the data handed to it and
 * draws it plainly on a Canvas.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.List;

/**
 * A chart with an x-axis of labelled positions and a left and right y-axis. It keeps the data it
 * is given, draws axes, grid, labels, data, description and legend on the Canvas, pans on drag
 * and reports a tapped value to the OnChartValueSelectedListener.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {

    /** Values are written above the points only while fewer entries than this are visible. */
    private static final int MAX_VISIBLE_VALUE_COUNT = 100;

    protected T mData;
    private String mDescription = "Description";
    private float mDescriptionTextSize = 9f;
    private int mDescriptionColor = Color.BLACK;
    private String mNoDataText = "No chart data available.";
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    /**
     * These two flags are stored but never read in this stub, so they change nothing; in the
     * library they let the user zoom the chart by gesture.
     */
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom;
    /**
     * This color is kept but never painted in this stub; the library fills the content rectangle
     * with it when grid background drawing is on.
     */
    private int mGridBackgroundColor = Color.rgb(240, 240, 240);
    private boolean mDrawBorders;
    private int mBorderColor = Color.BLACK;

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private OnChartValueSelectedListener mSelectionListener;
    private Highlight mHighlight;

    // Zoom along x: the visible x range is the chart's x range divided by mScaleX.
    private float mScaleX = 1f;
    private float mMinScaleX = 1f;
    private float mMaxScaleX = Float.MAX_VALUE;
    private float mLowestVisibleX;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat mDefaultValueFormat = new DecimalFormat("###,###,##0.#");
    private float mTouchDownX;
    private float mLastTouchX;
    private boolean mDragging;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(T data) {
        mData = data;
        mHighlight = null;
        notifyDataSetChanged();
    }

    public T getData() {
        return mData;
    }

    /** Drops the data; the chart then shows the no-data text. */
    public void clear() {
        mData = null;
        mHighlight = null;
        invalidate();
    }

    /** Takes in changes made to the data (entries, x-values, data sets) and redraws. */
    public void notifyDataSetChanged() {
        applyScaleLimits();
        prepareContent();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        prepareContent();
    }

    /** Places the content rectangle for the current size and data (drawing and taps use it). */
    private void prepareContent() {
        if (mData != null && getWidth() > 0 && getHeight() > 0) {
            calculateOffsets();
        }
    }

    public void setDescription(String desc) {
        mDescription = desc;
    }

    /** Text size in dp. */
    public void setDescriptionTextSize(float size) {
        mDescriptionTextSize = size;
    }

    public void setDescriptionColor(int color) {
        mDescriptionColor = color;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setGridBackgroundColor(int color) {
        mGridBackgroundColor = color;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public void setBorderColor(int color) {
        mBorderColor = color;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    /**
     * At most this many x positions are shown at once (limits zooming out). Like the original it
     * acts on the data present at the call: without data it has no effect.
     */
    public void setVisibleXRangeMaximum(float maxXRange) {
        float range = getXChartRange();
        if (range > 0 && maxXRange > 0) {
            mMinScaleX = Math.max(1f, range / maxXRange);
            applyScaleLimits();
        }
    }

    /** At least this many x positions are shown at once (limits zooming in). */
    public void setVisibleXRangeMinimum(float minXRange) {
        float range = getXChartRange();
        if (range > 0 && minXRange > 0) {
            mMaxScaleX = Math.max(1f, range / minXRange);
            applyScaleLimits();
        }
    }

    /** Scrolls so that the given x index is the leftmost visible one. */
    public void moveViewToX(float xIndex) {
        mLowestVisibleX = xIndex;
        invalidate();
    }

    /** The lowest x position shown (after clamping to the data). */
    public float getLowestVisibleX() {
        return Math.max(0f, Math.min(mLowestVisibleX, getXChartRange() - getVisibleXRange()));
    }

    /** Number of x positions shown at once. */
    public float getVisibleXRange() {
        return getXChartRange() / mScaleX;
    }

    private void applyScaleLimits() {
        mScaleX = Math.max(mMinScaleX, Math.min(mScaleX, Math.max(mMinScaleX, mMaxScaleX)));
    }

    /** Width of the x-axis in x positions. */
    protected float getXChartRange() {
        if (mData == null) {
            return 0;
        }
        int count = mData.getXValCount();
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                count = Math.max(count, set.getEntryForIndex(i).getXIndex() + 1);
            }
        }
        return getXRangeForCount(count);
    }

    /** Width in x positions of count x-values: count - 1 for points, count for bar slots. */
    protected abstract float getXRangeForCount(int count);

    /** Where within its slot an x index is drawn (0 for points, 0.5 for bars). */
    protected abstract float getXSlotCenter();

    /** Draws the data sets inside the content rectangle. */
    protected abstract void drawData(Canvas canvas, Paint paint);

    /** The data set index hit by a tap at pixel x on the given x index, or -1. */
    protected abstract int getDataSetIndexAt(float pixelX, float pixelY, int xIndex);

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    protected float xToPixel(float x) {
        RectF c = mViewPortHandler.getContentRect();
        float range = getVisibleXRange();
        if (range <= 0) {
            return c.centerX();
        }
        return c.left + (x + getXSlotCenter() - getLowestVisibleX()) * c.width() / range;
    }

    protected float pixelToX(float px) {
        RectF c = mViewPortHandler.getContentRect();
        float range = getVisibleXRange();
        if (range <= 0 || c.width() <= 0) {
            return 0;
        }
        return (px - c.left) * range / c.width() + getLowestVisibleX() - getXSlotCenter();
    }

    /** Width in pixels of one x position. */
    protected float getXStep() {
        float range = getVisibleXRange();
        return range <= 0 ? mViewPortHandler.contentWidth() : mViewPortHandler.contentWidth() / range;
    }

    protected YAxis getAxis(YAxis.AxisDependency dependency) {
        return dependency == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
    }

    /** {min, max} of the y-axis the given side draws, from its fixed values or the data. */
    protected float[] getYRange(YAxis.AxisDependency dependency) {
        float min = mData.getYMin(dependency);
        float max = mData.getYMax(dependency);
        if (min > max) {
            // No set uses this side: it follows the other side's values.
            YAxis.AxisDependency other = dependency == YAxis.AxisDependency.LEFT ? YAxis.AxisDependency.RIGHT : YAxis.AxisDependency.LEFT;
            min = mData.getYMin(other);
            max = mData.getYMax(other);
        }
        if (min > max) {
            min = 0;
            max = 1;
        }
        if (min >= 0) {
            min = 0;
        }
        float range = max - min;
        if (range == 0) {
            range = Math.abs(max) > 0 ? Math.abs(max) : 1;
        }
        YAxis axis = getAxis(dependency);
        max += range * axis.getSpaceTop() / 100f;
        if (min < 0) {
            min -= range * axis.getSpaceTop() / 100f;
        }
        if (axis.getAxisMinValue() != null) {
            min = axis.getAxisMinValue();
        }
        if (axis.getAxisMaxValue() != null) {
            max = axis.getAxisMaxValue();
        }
        if (max <= min) {
            max = min + 1;
        }
        return new float[]{min, max};
    }

    protected float yToPixel(float y, YAxis.AxisDependency dependency) {
        float[] r = getYRange(dependency);
        RectF c = mViewPortHandler.getContentRect();
        return c.bottom - (y - r[0]) / (r[1] - r[0]) * c.height();
    }

    protected String formatValue(IDataSet<? extends Entry> set, Entry e, int dataSetIndex) {
        ValueFormatter formatter = set.getValueFormatter();
        if (formatter != null) {
            return formatter.getFormattedValue(e.getVal(), e, dataSetIndex, mViewPortHandler);
        }
        return mDefaultValueFormat.format(e.getVal());
    }

    /** Whether values are written on the chart: only while few entries are visible. */
    protected boolean isDrawingValuesAllowed() {
        return mData.getEntryCount() * getVisibleXRange() / Math.max(1f, getXChartRange()) < MAX_VISIBLE_VALUE_COUNT;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStyle(Paint.Style.FILL);
        if (mData == null || mData.getEntryCount() == 0) {
            mPaint.setColor(Color.rgb(247, 189, 51));
            mPaint.setTextSize(dp(12));
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText == null ? "" : mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        applyScaleLimits();
        prepareContent();
        RectF c = mViewPortHandler.getContentRect();

        drawYAxis(canvas, mAxisLeft, YAxis.AxisDependency.LEFT, c);
        drawYAxis(canvas, mAxisRight, YAxis.AxisDependency.RIGHT, c);
        drawXAxis(canvas, c);

        canvas.save();
        canvas.clipRect(c);
        drawData(canvas, mPaint);
        // In this stub the selection is marked by one vertical line across the content area for
        // every chart type; the library's bar chart instead repaints the selected bar in the
        // highlight color.
        if (mHighlight != null) {
            IDataSet<? extends Entry> set = mData.getDataSetByIndex(mHighlight.getDataSetIndex());
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(1));
            mPaint.setColor(set instanceof com.github.mikephil.charting.data.DataSet
                    ? ((com.github.mikephil.charting.data.DataSet<?>) set).getHighLightColor() : Color.GRAY);
            float x = xToPixel(mHighlight.getXIndex());
            canvas.drawLine(x, c.top, x, c.bottom, mPaint);
        }
        canvas.restore();

        if (mDrawBorders) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(1));
            mPaint.setColor(mBorderColor);
            canvas.drawRect(c, mPaint);
        }
        drawDescription(canvas);
        drawLegend(canvas, c);
    }

    private void calculateOffsets() {
        float left = dp(10), right = dp(10), top = dp(10), bottom = dp(10);
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled()) {
            left += getYLabelWidth(mAxisLeft, YAxis.AxisDependency.LEFT) + dp(mAxisLeft.getXOffset());
        }
        if (mAxisRight.isEnabled() && mAxisRight.isDrawLabelsEnabled()) {
            right += getYLabelWidth(mAxisRight, YAxis.AxisDependency.RIGHT) + dp(mAxisRight.getXOffset());
        }
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            float labelHeight = dp(mXAxis.getTextSize()) + dp(4);
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom += labelHeight;
            } else {
                top += labelHeight;
            }
        }
        if (mLegend.getPosition() == Legend.LegendPosition.BELOW_CHART_RIGHT && mData.getDataSetCount() > 0) {
            bottom += dp(mLegend.getTextSize()) + dp(6);
        }
        mViewPortHandler.setChartDimens(getWidth(), getHeight(), left, top, right, bottom);
    }

    private float getYLabelWidth(YAxis axis, YAxis.AxisDependency dependency) {
        float[] r = getYRange(dependency);
        mPaint.setTextSize(dp(axis.getTextSize()));
        return Math.max(mPaint.measureText(mDefaultValueFormat.format(r[0])), mPaint.measureText(mDefaultValueFormat.format(r[1])));
    }

    private void drawYAxis(Canvas canvas, YAxis axis, YAxis.AxisDependency dependency, RectF c) {
        if (!axis.isEnabled()) {
            return;
        }
        float[] r = getYRange(dependency);
        int count = axis.getLabelCount();
        mPaint.setStrokeWidth(dp(0.5f));
        mPaint.setTextSize(dp(axis.getTextSize()));
        boolean isLeft = dependency == YAxis.AxisDependency.LEFT;
        mPaint.setTextAlign(isLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
        for (int i = 0; i < count; i++) {
            // Labels split the axis range into equal steps from its min to its max, so they can
            // land on uneven values: an axis from 0 to 110 with 6 labels gets 0, 22, 44, 66, 88
            // and 110, since 110 * 1 / 5 = 22. The library instead rounds the interval to a round
            // number.
            float value = r[0] + (r[1] - r[0]) * i / (count - 1);
            float y = yToPixel(value, dependency);
            if (axis.isDrawGridLinesEnabled()) {
                mPaint.setColor(axis.getGridColor());
                canvas.drawLine(c.left, y, c.right, y, mPaint);
            }
            boolean top = i == count - 1;
            if (axis.isDrawLabelsEnabled() && (!top || axis.isDrawTopYLabelEntryEnabled())) {
                mPaint.setColor(axis.getTextColor());
                float x = isLeft ? c.left - dp(axis.getXOffset()) : c.right + dp(axis.getXOffset());
                canvas.drawText(mDefaultValueFormat.format(value), x, y + mPaint.getTextSize() / 3f, mPaint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            mPaint.setColor(axis.getAxisLineColor());
            mPaint.setStrokeWidth(dp(1));
            float x = isLeft ? c.left : c.right;
            canvas.drawLine(x, c.top, x, c.bottom, mPaint);
        }
    }

    private void drawXAxis(Canvas canvas, RectF c) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        List<String> xVals = mData.getXVals();
        mPaint.setTextSize(dp(mXAxis.getTextSize()));
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setStrokeWidth(dp(0.5f));
        int step;
        if (mXAxis.getLabelsToSkip() >= 0) {
            step = mXAxis.getLabelsToSkip() + 1;
        } else {
            float widest = 0;
            for (String xVal : xVals) {
                widest = Math.max(widest, mPaint.measureText(xVal == null ? "" : xVal));
            }
            float needed = widest + mXAxis.getSpaceBetweenLabels() * mPaint.measureText("h");
            step = Math.max(1, (int) Math.ceil(needed / Math.max(1f, getXStep())));
        }
        boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float labelY = bottom ? c.bottom + dp(2) + mPaint.getTextSize() : c.top - dp(4);
        int first = Math.max(0, (int) Math.floor(getLowestVisibleX()));
        int last = Math.min(xVals.size() - 1, (int) Math.ceil(getLowestVisibleX() + getVisibleXRange()));
        for (int i = first - first % step; i <= last; i += step) {
            if (i < first) {
                continue;
            }
            float x = xToPixel(i);
            if (mXAxis.isDrawGridLinesEnabled()) {
                mPaint.setColor(mXAxis.getGridColor());
                canvas.drawLine(x, c.top, x, c.bottom, mPaint);
            }
            if (mXAxis.isDrawLabelsEnabled()) {
                mPaint.setColor(mXAxis.getTextColor());
                String label = mXAxis.getFormattedLabel(xVals.get(i), i, mViewPortHandler);
                canvas.drawText(label == null ? "" : label, x, labelY, mPaint);
            }
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            mPaint.setColor(mXAxis.getAxisLineColor());
            mPaint.setStrokeWidth(dp(1));
            float y = bottom ? c.bottom : c.top;
            canvas.drawLine(c.left, y, c.right, y, mPaint);
        }
    }

    private void drawDescription(Canvas canvas) {
        if (mDescription == null || mDescription.length() == 0) {
            return;
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mDescriptionColor);
        mPaint.setTextSize(dp(Math.max(6f, Math.min(16f, mDescriptionTextSize))));
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(mDescription, getWidth() - dp(10), getHeight() - dp(4), mPaint);
    }

    private void drawLegend(Canvas canvas, RectF c) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(dp(mLegend.getTextSize()));
        mPaint.setTextAlign(Paint.Align.LEFT);
        float formSize = dp(8);
        float gap = dp(6);
        float width = 0;
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            width += formSize + dp(3) + mPaint.measureText(set.getLabel() == null ? "" : set.getLabel()) + gap;
        }
        // Only RIGHT_OF_CHART_INSIDE is placed inside the chart; every other position is drawn at
        // the bottom right, and only BELOW_CHART_RIGHT gets room reserved below the chart in
        // calculateOffsets. The library places the legend at each position it offers.
        boolean inside = mLegend.getPosition() == Legend.LegendPosition.RIGHT_OF_CHART_INSIDE;
        float x = inside ? c.right - width : getWidth() - width - dp(10);
        float y = inside ? c.top + mPaint.getTextSize() : getHeight() - dp(mDescriptionTextSize) - dp(8);
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            mPaint.setColor(set.getColor());
            if (mLegend.getForm() == Legend.LegendForm.LINE) {
                canvas.drawRect(x, y - formSize / 2f - dp(1), x + formSize, y - formSize / 2f + dp(1), mPaint);
            } else {
                canvas.drawRect(x, y - formSize, x + formSize, y, mPaint);
            }
            x += formSize + dp(3);
            mPaint.setColor(mLegend.getTextColor());
            String label = set.getLabel() == null ? "" : set.getLabel();
            canvas.drawText(label, x, y, mPaint);
            x += mPaint.measureText(label) + gap;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) {
            return super.onTouchEvent(event);
        }
        // Only a horizontal drag that pans and a tap that selects are handled here; the library
        // also zooms on pinch and double tap and keeps scrolling after a fling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                prepareContent();
                mTouchDownX = event.getX();
                mLastTouchX = event.getX();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(event.getX() - mTouchDownX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    mDragging = mDragEnabled;
                }
                if (mDragging) {
                    mLowestVisibleX = getLowestVisibleX() - (event.getX() - mLastTouchX) / Math.max(1f, getXStep());
                    mLastTouchX = event.getX();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    selectValueAt(event.getX(), event.getY());
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Selects the value under the tap and tells the listener; a tap on nothing clears it. */
    private void selectValueAt(float x, float y) {
        int xIndex = Math.round(pixelToX(x));
        int dataSetIndex = getDataSetIndexAt(x, y, xIndex);
        Entry e = null;
        if (dataSetIndex >= 0) {
            e = mData.getDataSetByIndex(dataSetIndex).getEntryForXIndex(xIndex);
        }
        if (e == null) {
            mHighlight = null;
            if (mSelectionListener != null) {
                mSelectionListener.onNothingSelected();
            }
        } else {
            mHighlight = new Highlight(xIndex, dataSetIndex);
            if (mSelectionListener != null) {
                mSelectionListener.onValueSelected(e, dataSetIndex, mHighlight);
            }
        }
        invalidate();
    }
}
