package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.welcome_flow;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * A singleton that dispatches the received window insets to the view it is set on.
 */
public final class ViewInsetsListener implements OnApplyWindowInsetsListener {
    
    /**
     * This is stateless, so one shared instance serves every view.
     */
    public static final ViewInsetsListener INSTANCE = new ViewInsetsListener();
    
    private ViewInsetsListener() { }
    
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        ViewCompat.onApplyWindowInsets(view, insets);
        // The insets are returned unconsumed, so they can still pass on to other views.
        return insets;
    }
    
} // ViewInsetsListener!
