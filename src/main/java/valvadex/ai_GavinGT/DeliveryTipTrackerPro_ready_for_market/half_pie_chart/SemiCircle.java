/*
 * Draws a half-donut chart in which each slice's share of the total value sets its share of a
 * 180-degree sweep, starting at the left edge and running over the top. addSlice appends a slice
 * and requests a redraw. onDraw rebuilds each slice's Path from an outer arc and a reversed inner
 * arc, fills it, and stores the outer square in the slice's bounds. startAngle advances across
 * slices during a pass and is reset to 180 at the end, so every draw starts from the left.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.half_pie_chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.AttributeIds;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

import java.util.ArrayList;

public class SemiCircle extends View {

  public SemiCircle(Context context, AttributeSet attrs) {
    super(context, attrs);

    final TypedArray attribs = context.getTheme().obtainStyledAttributes(attrs, AttributeIds.semiCircleAttributeIds, 0, 0);
    try {
      // The value is read as 0 to 255 and scaled against the view height in onDraw.
      holeSize = attribs.getInt(R.styleable.SemiCircle_holeSize, 0);
    } finally {
      attribs.recycle();
    }
  }

  public ArrayList<ChartData> slices = new ArrayList<>();
  private Paint paint = new Paint();
  private RectF boundingRectangle = new RectF();
  private float startAngle = 180;
  private int sweepAngle = 180;
  private int holeSize;

  // A slice spanning the full sweep starts a new contour; otherwise the arc is joined to the current one
  private void addArcSegment(Path path, RectF boundingRectangle,float sliceSweep, float start, float angle){
    if (sliceSweep == sweepAngle){
      path.addArc(boundingRectangle, start, angle);
    } else {
      path.arcTo(boundingRectangle, start, angle);
    }
  }

  public void addSlice(ChartData slice) {
    slices.add(slice);
    postInvalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawColor(Color.TRANSPARENT);
    paint.reset();
    paint.setAntiAlias(true);
    float centerX=getWidth()/2;
    // The center sits on the bottom edge, so with radius equal to the height, angles 180 to 360
    // trace the upper half across the view.
    float centerY=getHeight();
    float boundingLimit=getHeight();
    // The hole radius is height times holeSize over 255, e.g. holeSize 128 with height 200 gives
    // about 100.4.
    float innerLimit = (holeSize*boundingLimit)/255;
    float total=0;
    for (ChartData slice: slices) {
      total+=slice.getValue();
    }
    for(int i=0; i<slices.size(); i++) {
      Path curPath=slices.get(i).getPath();
      curPath.reset();
      paint.setColor(slices.get(i).getColor());
      // With values 30 and 10 the total is 40, so the first slice gets 0.75 of 180 = 135 degrees
      // (180 to 315) and the second gets 45 (315 to 360).
      float ratio=slices.get(i).getValue()/total;
      float sliceSweep=ratio*sweepAngle;
      boundingRectangle.set(
          centerX-boundingLimit,
          centerY-boundingLimit,
          centerX+boundingLimit,
          centerY+boundingLimit);

      addArcSegment(curPath, boundingRectangle, sliceSweep, startAngle, sliceSweep);

      boundingRectangle.set(centerX-innerLimit, centerY-innerLimit, centerX+innerLimit, centerY+innerLimit);
      // The inner arc runs backwards from the slice's end angle, so after close the path outlines
      // a ring segment rather than a filled wedge.
      addArcSegment(curPath, boundingRectangle, sliceSweep, startAngle+sliceSweep, -sliceSweep);
      curPath.close();
      slices.get(i).getBounds().set((int)(centerX-boundingLimit), (int)(centerY-boundingLimit),
          (int)(centerX+boundingLimit), (int)(centerY+ boundingLimit));
      canvas.drawPath(curPath,paint);
      startAngle+=sliceSweep;
    }
    // startAngle accumulated each slice's sweep, so it must return to 180 or the next draw would
    // start where this one ended.
    startAngle = 180;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Width is at least padding plus the suggested minimum, while height is taken straight from
    // the parent's spec.
    setMeasuredDimension(
        Math.max(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(),
            View.MeasureSpec.getSize(widthMeasureSpec)),
        View.MeasureSpec.getSize(heightMeasureSpec));
  }
}
