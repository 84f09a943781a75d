package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's IDataSet (the chart library is not served here): a labelled list
 * of entries with the colours and value-label style they are drawn with.
 */
public interface IDataSet<T extends Entry> {
    String getLabel();

    int getEntryCount();

    T getEntryForIndex(int index);

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();

    List<Integer> getColors();

    int getColor();

    /** The colour of the entry at index; the colours repeat when there are fewer of them. */
    int getColor(int index);

    YAxis.AxisDependency getAxisDependency();

    void setValueFormatter(IValueFormatter formatter);

    IValueFormatter getValueFormatter();

    int getValueTextColor(int index);

    /** Value-label text size in pixels. */
    float getValueTextSize();

    boolean isDrawValuesEnabled();

    MPPointF getIconsOffset();
}
