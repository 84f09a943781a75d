package com.github.mikephil.charting.utils;

import android.graphics.RectF;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Stand-in for MPAndroidChart's Transformer (the chart library is not served here): maps chart
 * values linearly onto the content area of the view port, y growing upwards.
 */
public class Transformer {
    protected final ViewPortHandler mViewPortHandler;
    private float xMin;
    private float xRange = 1f;
    private float yMin;
    private float yRange = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        xMin = xChartMin;
        xRange = deltaX == 0 ? 1f : deltaX;
        yMin = yChartMin;
        yRange = deltaY == 0 ? 1f : deltaY;
    }

    /**
     * No zoom or pan enters this mapping, unlike the library's transformer, which also applies the
     * view port's touch matrix.
     */
    private float xToPixel(float x) {
        float width = mViewPortHandler.contentRight() - mViewPortHandler.contentLeft();
        return mViewPortHandler.contentLeft() + (x - xMin) / xRange * width;
    }

    private float yToPixel(float y) {
        float height = mViewPortHandler.contentBottom() - mViewPortHandler.contentTop();
        return mViewPortHandler.contentBottom() - (y - yMin) / yRange * height;
    }

    /** Turns x, y pairs of chart values into pixels, in place. */
    public void pointValuesToPixel(float[] pts) {
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = xToPixel(pts[i]);
            pts[i + 1] = yToPixel(pts[i + 1]);
        }
    }

    /** Turns a rectangle of chart values (top the higher value) into pixels, in place. */
    public void rectValueToPixel(RectF r) {
        r.set(xToPixel(r.left), yToPixel(r.top), xToPixel(r.right), yToPixel(r.bottom));
    }

    /** The pixel positions of the entries from index min to max, as x, y pairs. */
    public float[] generateTransformedValuesLine(ILineDataSet data, float phaseX, float phaseY, int min, int max) {
        int count = max < min ? 0 : ((int) ((max - min) * phaseX) + 1) * 2;
        float[] values = new float[count];
        for (int j = 0; j < count; j += 2) {
            Entry entry = data.getEntryForIndex(j / 2 + min);
            values[j] = entry.getX();
            values[j + 1] = entry.getY() * phaseY;
        }
        pointValuesToPixel(values);
        return values;
    }
}
