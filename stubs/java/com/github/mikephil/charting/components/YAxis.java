package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's YAxis (the chart library is not served here): a vertical axis.
 * Without a set maximum, the axis reaches spaceTop percent of the range above the highest value.
 */
public class YAxis extends AxisBase {
    /**
     * Only LEFT exists here, while the library also has RIGHT.
     */
    public enum AxisDependency { LEFT }

    protected float mSpaceTop = 10f;

    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }

    public float getSpaceTop() {
        return mSpaceTop;
    }
}
