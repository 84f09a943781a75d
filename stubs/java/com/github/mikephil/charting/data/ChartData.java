package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's ChartData (the chart library is not served here): the data sets a
 * chart shows, and the range of their values.
 */
public class ChartData<T extends IDataSet<? extends Entry>> {
    protected List<T> mDataSets;

    @SafeVarargs
    public ChartData(T... dataSets) {
        mDataSets = new ArrayList<>(Arrays.asList(dataSets));
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public void addDataSet(T dataSet) {
        mDataSets.add(dataSet);
    }

    /** Sets the formatter of the value labels of every data set. */
    public void setValueFormatter(IValueFormatter formatter) {
        // A null formatter reaches every set and restores its default here, while the library
        // ignores null.
        for (T dataSet : mDataSets) {
            dataSet.setValueFormatter(formatter);
        }
    }

    /** The number of entries in all data sets together. */
    public int getEntryCount() {
        int count = 0;
        for (T dataSet : mDataSets) count += dataSet.getEntryCount();
        return count;
    }

    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (T dataSet : mDataSets) min = Math.min(min, dataSet.getXMin());
        return min;
    }

    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (T dataSet : mDataSets) max = Math.max(max, dataSet.getXMax());
        return max;
    }

    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (T dataSet : mDataSets) min = Math.min(min, dataSet.getYMin());
        return min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (T dataSet : mDataSets) max = Math.max(max, dataSet.getYMax());
        return max;
    }
}
