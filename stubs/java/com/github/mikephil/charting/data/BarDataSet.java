package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's BarDataSet (the chart library is not served here): bars with the
 * border and shadow colours they are given.
 */
public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    private float mBarBorderWidth;
    private int mBarBorderColor = Color.BLACK;
    /**
     * Fixed in this stub, which lacks the library's setBarShadowColor.
     */
    private final int mBarShadowColor = Color.LTGRAY;

    public BarDataSet(List<BarEntry> values, String label) {
        super(values, label);
    }

    /** Border width in dp. */
    public void setBarBorderWidth(float width) {
        mBarBorderWidth = width;
    }

    @Override
    public float getBarBorderWidth() {
        return mBarBorderWidth;
    }

    public void setBarBorderColor(int color) {
        mBarBorderColor = color;
    }

    @Override
    public int getBarBorderColor() {
        return mBarBorderColor;
    }

    @Override
    public int getBarShadowColor() {
        return mBarShadowColor;
    }
}
