/*
 * Draws the recycler_divider drawable under each laid-out child of a RecyclerView except the last,
 * spanning the list's width inside its left and right padding.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

public class DividerItemDecorator extends RecyclerView.ItemDecoration {

    Activity activity;

    public DividerItemDecorator(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int dividerLeft = parent.getPaddingLeft();
        int dividerRight = parent.getWidth() - parent.getPaddingRight();

        // The bound childCount - 2 leaves out the last child, so with 5 children dividers go under
        // indexes 0 to 3, and with 0 or 1 child the loop does not run.
        for (int i = 0; i <= parent.getChildCount() - 2; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            Drawable divider = ContextCompat.getDrawable(activity, R.drawable.recycler_divider);
            // The divider starts just below the child's bottom margin and is as tall as the
            // drawable's intrinsic height.
            int dividerTop = child.getBottom() + params.bottomMargin;
            int dividerBottom = dividerTop + divider.getIntrinsicHeight();

            divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
            divider.draw(c);
        }
    }
}
