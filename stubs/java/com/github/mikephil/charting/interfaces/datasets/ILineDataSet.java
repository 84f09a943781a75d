package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/**
 * Stand-in for MPAndroidChart's ILineDataSet (the chart library is not served here): a data set
 * drawn as a line with a circle at each entry.
 */
public interface ILineDataSet extends IDataSet<Entry> {
    /** Line width in pixels. */
    float getLineWidth();

    /** Circle radius in pixels. */
    float getCircleRadius();

    int getCircleColor(int index);

    boolean isDrawCirclesEnabled();

    boolean isDrawCircleHoleEnabled();
}
