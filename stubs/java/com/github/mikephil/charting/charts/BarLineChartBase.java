/*
 * Unlike MPAndroidChart, which draws axes and legend through separate renderers, all of that
 * drawing happens inline in onDraw, and the right axis is kept but never drawn.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.dataprovider.BarLineScatterCandleBubbleDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

/**
 * Stand-in for MPAndroidChart's BarLineChartBase (the chart library is not served here): a chart
 * with an x axis below and a y axis on the left. It fits the axes' ranges to the data (or to the
 * minimum and maximum set on them), draws the axis labels and grid lines, then the data and value
 * labels through its renderer, then the legend in one row at the bottom.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T>
        implements BarLineScatterCandleBubbleDataProvider {
    protected final YAxis mAxisLeft = new YAxis();
    protected final YAxis mAxisRight = new YAxis();
    protected final Transformer mLeftAxisTransformer = new Transformer(mViewPortHandler);
    /**
     * These flags are only stored: no grid background is drawn and no touch is handled, unlike
     * MPAndroidChart, which acts on them.
     */
    protected boolean mDrawGridBackground;
    protected boolean mHighlightPerDragEnabled = true;
    protected boolean mPinchZoomEnabled;
    protected boolean mDoubleTapToZoomEnabled = true;
    private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /** Both sides share one transformer: every data set of the stand-in's charts is on the left. */
    @Override
    public Transformer getTransformer(YAxis.AxisDependency axis) {
        // The argument is ignored, where MPAndroidChart picks the transformer of the given axis.
        return mLeftAxisTransformer;
    }

    /** The stand-in's axes can't be inverted. */
    @Override
    public boolean isInverted(YAxis.AxisDependency axis) {
        return false;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mRenderer == null) {
            return;
        }
        boolean empty = mData.getEntryCount() == 0;
        float halfBar = this instanceof BarDataProvider && ((BarDataProvider) this).getBarData() != null
                ? ((BarDataProvider) this).getBarData().getBarWidth() / 2f : 0f;
        float xMin = mXAxis.isAxisMinCustom() ? mXAxis.getAxisMinimum() : empty ? 0f : mData.getXMin() - halfBar;
        float xMax = mXAxis.isAxisMaxCustom() ? mXAxis.getAxisMaximum() : empty ? 1f : mData.getXMax() + halfBar;
        float yMin = mAxisLeft.isAxisMinCustom() ? mAxisLeft.getAxisMinimum() : empty ? 0f : Math.min(0f, mData.getYMin());
        float yMax = mAxisLeft.isAxisMaxCustom() ? mAxisLeft.getAxisMaximum() : empty ? 1f : mData.getYMax();
        if (!mAxisLeft.isAxisMaxCustom()) {
            yMax += (yMax - yMin) * mAxisLeft.getSpaceTop() / 100f;
        }
        if (yMax <= yMin) {
            yMax = yMin + 1f;
        }

        float gap = Utils.convertDpToPixel(4f);
        mAxisPaint.setTextSize(Utils.convertDpToPixel(mAxisLeft.getTextSize()));
        float labelWidth = 0f;
        int labelCount = Math.max(mAxisLeft.getLabelCount(), 2);
        for (int i = 0; i < labelCount; i++) {
            // Labels split the range into equal steps, so 0 to 10 with six labels gives 0, 2, 4,
            // 6, 8, 10, without the rounding to round intervals MPAndroidChart does.
            float value = yMin + (yMax - yMin) * i / (labelCount - 1);
            labelWidth = Math.max(labelWidth, mAxisPaint.measureText(mAxisLeft.getValueFormatter().getFormattedValue(value, mAxisLeft)));
        }
        float xLabelHeight = Utils.convertDpToPixel(mXAxis.getTextSize()) + gap;
        float legendHeight = mLegend.isEnabled() ? Utils.convertDpToPixel(mLegend.getTextSize()) + gap * 2 : 0f;
        mViewPortHandler.setChartDimens(getWidth(), getHeight());
        mViewPortHandler.restrainViewPort(mAxisLeft.isEnabled() ? labelWidth + gap * 2 : gap, gap * 4, gap * 2,
                xLabelHeight + legendHeight + gap);
        mLeftAxisTransformer.prepareMatrixValuePx(xMin, xMax - xMin, yMax - yMin, yMin);

        if (mAxisLeft.isEnabled()) {
            mAxisPaint.setColor(mAxisLeft.getTextColor());
            mAxisPaint.setTextAlign(Paint.Align.RIGHT);
            for (int i = 0; i < labelCount; i++) {
                float[] point = {xMin, yMin + (yMax - yMin) * i / (labelCount - 1)};
                String label = mAxisLeft.getValueFormatter().getFormattedValue(point[1], mAxisLeft);
                mLeftAxisTransformer.pointValuesToPixel(point);
                canvas.drawText(label, mViewPortHandler.contentLeft() - gap, point[1], mAxisPaint);
                if (mAxisLeft.isDrawGridLinesEnabled()) {
                    // Grid lines are always light grey, where MPAndroidChart uses the axis' grid
                    // colour.
                    mAxisPaint.setColor(Color.LTGRAY);
                    canvas.drawLine(mViewPortHandler.contentLeft(), point[1], mViewPortHandler.contentRight(), point[1], mAxisPaint);
                    mAxisPaint.setColor(mAxisLeft.getTextColor());
                }
            }
        }
        if (mXAxis.isEnabled()) {
            mAxisPaint.setTextSize(Utils.convertDpToPixel(mXAxis.getTextSize()));
            mAxisPaint.setColor(mXAxis.getTextColor());
            mAxisPaint.setTextAlign(Paint.Align.CENTER);
            float step = mXAxis.getGranularity() > 0 ? mXAxis.getGranularity() : 1f;
            for (float x = (float) Math.ceil(xMin / step) * step; x <= xMax; x += step) {
                float[] point = {x, yMin};
                mLeftAxisTransformer.pointValuesToPixel(point);
                canvas.drawText(mXAxis.getValueFormatter().getFormattedValue(x, mXAxis), point[0],
                        mViewPortHandler.contentBottom() + xLabelHeight, mAxisPaint);
            }
        }

        mRenderer.drawData(canvas);
        mRenderer.drawValues(canvas);

        // Unlike MPAndroidChart, no description is drawn.
        if (mLegend.isEnabled()) {
            drawLegend(canvas, gap);
        }
    }

    private void drawLegend(Canvas canvas, float gap) {
        float textSize = Utils.convertDpToPixel(mLegend.getTextSize());
        float space = Utils.convertDpToPixel(mLegend.getXEntrySpace());
        mAxisPaint.setTextSize(textSize);
        mAxisPaint.setTextAlign(Paint.Align.LEFT);
        float width = 0f;
        for (IDataSet<? extends Entry> dataSet : mData.getDataSets()) {
            width += textSize + gap + mAxisPaint.measureText(dataSet.getLabel()) + space;
        }
        float x = (getWidth() - width + space) / 2f;
        float y = getHeight() - gap;
        for (IDataSet<? extends Entry> dataSet : mData.getDataSets()) {
            mAxisPaint.setColor(dataSet.getColor());
            canvas.drawRect(x, y - textSize, x + textSize, y, mAxisPaint);
            mAxisPaint.setColor(mLegend.getTextColor());
            canvas.drawText(dataSet.getLabel(), x + textSize + gap, y, mAxisPaint);
            x += textSize + gap + mAxisPaint.measureText(dataSet.getLabel()) + space;
        }
    }
}
