/*
 * Unlike the library, this ignores line modes and fill, always draws straight segments, and
 * punches circle holes in white at half the radius instead of using the data set's hole colour and
 * radius.
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineChartRenderer (the chart library is not served here): draws
 * each line data set as straight segments with a circle at each entry, and each value above its
 * circle.
 */
public class LineChartRenderer extends BarLineScatterCandleBubbleRenderer {
    protected LineDataProvider mChart;

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    @Override
    public void initBuffers() {
    }

    private float[] positions(ILineDataSet dataSet) {
        mXBounds.set(mChart, dataSet);
        return mChart.getTransformer(dataSet.getAxisDependency()).generateTransformedValuesLine(dataSet,
                mAnimator.getPhaseX(), mAnimator.getPhaseY(), mXBounds.min, mXBounds.max);
    }

    @Override
    public void drawData(Canvas c) {
        for (ILineDataSet dataSet : mChart.getLineData().getDataSets()) {
            float[] points = positions(dataSet);
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setStrokeWidth(dataSet.getLineWidth());
            mRenderPaint.setColor(dataSet.getColor());
            for (int j = 2; j + 1 < points.length; j += 2) {
                c.drawLine(points[j - 2], points[j - 1], points[j], points[j + 1], mRenderPaint);
            }
            if (!dataSet.isDrawCirclesEnabled()) {
                continue;
            }
            mRenderPaint.setStyle(Paint.Style.FILL);
            for (int j = 0; j + 1 < points.length; j += 2) {
                mRenderPaint.setColor(dataSet.getCircleColor(j / 2));
                c.drawCircle(points[j], points[j + 1], dataSet.getCircleRadius(), mRenderPaint);
                if (dataSet.isDrawCircleHoleEnabled()) {
                    mRenderPaint.setColor(Color.WHITE);
                    c.drawCircle(points[j], points[j + 1], dataSet.getCircleRadius() / 2f, mRenderPaint);
                }
            }
        }
    }

    @Override
    public void drawValues(Canvas c) {
        List<ILineDataSet> dataSets = mChart.getLineData().getDataSets();
        for (int i = 0; i < dataSets.size(); i++) {
            ILineDataSet dataSet = dataSets.get(i);
            if (!shouldDrawValues(dataSet)) {
                continue;
            }
            applyValueTextStyle(dataSet);
            float[] points = positions(dataSet);
            for (int j = 0; j + 1 < points.length; j += 2) {
                Entry entry = dataSet.getEntryForIndex(mXBounds.min + j / 2);
                // The offset of 1.75 radii is kept even when circles are off, where the library
                // halves it.
                drawValue(c, dataSet.getValueFormatter(), entry.getY(), entry, i, points[j],
                        points[j + 1] - dataSet.getCircleRadius() * 1.75f, dataSet.getValueTextColor(j / 2));
            }
        }
    }
}
