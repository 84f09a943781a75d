package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.data.LineData;

/**
 * Stand-in for MPAndroidChart's LineDataProvider (the chart library is not served here): a chart
 * that shows lines.
 */
public interface LineDataProvider extends BarLineScatterCandleBubbleDataProvider {
    LineData getLineData();
}
