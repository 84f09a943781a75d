package com.github.mikephil.charting.buffer;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Stand-in for MPAndroidChart's BarBuffer (the chart library is not served here): holds the
 * left, top, right and bottom of each bar of a data set, in chart values until a Transformer turns
 * them into pixels.
 */
public class BarBuffer {
    public final float[] buffer;
    protected float phaseX = 1f;
    protected float phaseY = 1f;
    protected int mDataSetIndex;
    protected boolean mInverted;
    protected float mBarWidth = 1f;

    public BarBuffer(int size) {
        buffer = new float[size];
    }

    public void setPhases(float phaseX, float phaseY) {
        this.phaseX = phaseX;
        this.phaseY = phaseY;
    }

    public void setDataSet(int index) {
        mDataSetIndex = index;
    }

    public void setInverted(boolean inverted) {
        mInverted = inverted;
    }

    public void setBarWidth(float barWidth) {
        mBarWidth = barWidth;
    }

    /** Fills the buffer with one rectangle per entry, reaching from zero to the entry's value. */
    public void feed(IBarDataSet data) {
        int count = (int) Math.ceil(data.getEntryCount() * phaseX);
        for (int i = 0, index = 0; i < count && index + 3 < buffer.length; i++) {
            // Stacked values are not split, unlike the library, which gives a rectangle for each
            // value of a stack.
            BarEntry entry = data.getEntryForIndex(i);
            float y = entry.getY() * phaseY;
            float high = Math.max(y, 0f);
            float low = Math.min(y, 0f);
            buffer[index++] = entry.getX() - mBarWidth / 2f;
            buffer[index++] = mInverted ? low : high;
            buffer[index++] = entry.getX() + mBarWidth / 2f;
            buffer[index++] = mInverted ? high : low;
        }
    }

    public int size() {
        return buffer.length;
    }
}
