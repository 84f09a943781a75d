package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.view.View;

/**
 * Click listener of the statistics row "Pre-wage earnings per hour": hands the figures it was given back to
 * StatisticsActivity.onPreWageEarningsPerHourClick.
 */
public class PreWageEarningsPerHourClickListener implements View.OnClickListener {
    private final StatisticsActivity activity;
    private final double preWageEarnings;
    private final double earningsTotal;
    private final double tipsTotal;

    /**
     * The arguments come in a different order from the other row listeners, with preWageEarnings
     * first. onClick passes them on in this same order.
     */
    public PreWageEarningsPerHourClickListener(StatisticsActivity activity, double preWageEarnings, double earningsTotal, double tipsTotal) {
        this.activity = activity;
        this.preWageEarnings = preWageEarnings;
        this.earningsTotal = earningsTotal;
        this.tipsTotal = tipsTotal;
    }

    @Override
    public void onClick(View view) {
        activity.onPreWageEarningsPerHourClick(preWageEarnings, earningsTotal, tipsTotal, view);
    }
}
