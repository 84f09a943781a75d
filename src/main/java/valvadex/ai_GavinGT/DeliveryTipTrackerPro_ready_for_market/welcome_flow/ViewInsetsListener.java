package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.welcome_flow;

import android.view.View;

import c.f.j.c0;
import c.f.j.q;
import c.f.j.u;

/**
 * A singleton that dispatches the received window insets to the view it is set on.
 */
public final class ViewInsetsListener implements q {
    
    /**
     * This is stateless, so one shared instance serves every view.
     */
    public static final ViewInsetsListener INSTANCE = new ViewInsetsListener();
    
    private ViewInsetsListener() { }
    
    @Override
    public final c0 a(View view, c0 insets) {
        u.S(view, insets);
        // The insets are returned unconsumed, so they can still pass on to other views.
        return insets;
    }
    
} // ViewInsetsListener!
