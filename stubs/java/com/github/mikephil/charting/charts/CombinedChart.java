package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.renderer.CombinedChartRenderer;

/**
 * Stand-in for MPAndroidChart's CombinedChart (the chart library is not served here): bars and
 * lines in one chart, drawn in the draw order by a CombinedChartRenderer (or a subclass that is
 * set). Setting data rebuilds the renderer's sub-renderers for that data.
 */
public class CombinedChart extends BarLineChartBase<CombinedData> implements BarDataProvider, LineDataProvider {
    /**
     * Only BAR and LINE exist here, while the library also orders bubble, candle and scatter
     * layers.
     */
    public enum DrawOrder { BAR, LINE }

    private DrawOrder[] mDrawOrder = {DrawOrder.BAR, DrawOrder.LINE};
    private boolean mDrawBarShadow;
    private boolean mHighlightFullBarEnabled;

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRenderer = new CombinedChartRenderer(this, mAnimator, mViewPortHandler);
    }

    @Override
    public void setData(CombinedData data) {
        mData = data;
        ((CombinedChartRenderer) mRenderer).createRenderers();
        super.setData(data);
    }

    @Override
    public BarData getBarData() {
        return mData == null ? null : mData.getBarData();
    }

    @Override
    public LineData getLineData() {
        return mData == null ? null : mData.getLineData();
    }

    public void setDrawOrder(DrawOrder[] order) {
        mDrawOrder = order;
    }

    public DrawOrder[] getDrawOrder() {
        return mDrawOrder;
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    @Override
    public boolean isDrawBarShadowEnabled() {
        return mDrawBarShadow;
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
        mHighlightFullBarEnabled = enabled;
    }
}
