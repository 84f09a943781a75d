package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.view.View;

/**
 * Click listener of the statistics row "Tips per hour": hands the figures it was given back to
 * StatisticsActivity.onTipsPerHourClick.
 */
public class TipsPerHourClickListener implements View.OnClickListener {
    private final StatisticsActivity activity;
    private final double tipsTotal;
    private final double earningsTotal;
    private final double preWageEarnings;

    /**
     * tipsTotal comes first here. The three row listeners each take the same figures in their own
     * order, so check the order when wiring one.
     */
    public TipsPerHourClickListener(StatisticsActivity activity, double tipsTotal, double earningsTotal, double preWageEarnings) {
        this.activity = activity;
        this.tipsTotal = tipsTotal;
        this.earningsTotal = earningsTotal;
        this.preWageEarnings = preWageEarnings;
    }

    @Override
    public void onClick(View view) {
        activity.onTipsPerHourClick(tipsTotal, earningsTotal, preWageEarnings, view);
    }
}
