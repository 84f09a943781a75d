package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.half_pie_chart;

import android.graphics.Path;
import android.graphics.Rect;

/**
 * One slice of the SemiCircle chart: its value and colour, and the path and bounds that
 * SemiCircle draws it with.
 */
public class ChartData {
    private float value;
    private int color;
    /**
     * Path and bounds are the same objects for the slice's whole life. Changes made through the
     * getters change this slice's shape.
     */
    private final Path path = new Path();
    private final Rect bounds = new Rect();

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Path getPath() {
        return path;
    }

    public Rect getBounds() {
        return bounds;
    }
}
