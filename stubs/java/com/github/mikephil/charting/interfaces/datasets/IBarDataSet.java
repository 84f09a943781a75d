package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

/**
 * Stand-in for MPAndroidChart's IBarDataSet (the chart library is not served here): a data set
 * drawn as bars, with their border and shadow.
 */
public interface IBarDataSet extends IDataSet<BarEntry> {
    int getBarBorderColor();

    /** Border width in dp. */
    float getBarBorderWidth();

    int getBarShadowColor();
}
