/*
 * Runs onDebouncedClick only when more than throttleMillis have passed since the last accepted
 * click on the same view, keeping one time per view in a map with weak keys.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class DebouncedClickListener implements View.OnClickListener {
    private final long throttleMillis;
    private Map<View, Long> lastClickTimes;

    public DebouncedClickListener(long throttleMillis) {
        this.throttleMillis = throttleMillis;
        this.lastClickTimes = new WeakHashMap<>();
    }

    @Override
    public void onClick(View view) {
        Long lastClickTime = lastClickTimes.get(view);
        long currentTimeMillis = System.currentTimeMillis();

        // With a 500 ms throttle, clicks at 0, 300 and 600 ms fire at 0 and 600 only, because a
        // dropped click does not update the stored time.
        if (lastClickTime == null || Math.abs(currentTimeMillis - lastClickTime) > throttleMillis) {
            lastClickTimes.put(view, currentTimeMillis);
            onDebouncedClick(view);
        }
    }

    public abstract void onDebouncedClick(View view);
}
