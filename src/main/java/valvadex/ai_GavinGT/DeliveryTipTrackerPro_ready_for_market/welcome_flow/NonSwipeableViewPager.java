package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.welcome_flow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The welcome flow's pager. It ignores swipes, so the pages move only through the flow's buttons,
 * which run each page's checks first.
 */
public class NonSwipeableViewPager extends ViewPager {

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never intercepting leaves touches to the child views, so the pages' buttons still work.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming no touch means a drag never scrolls the pager.
        return false;
    }
}
