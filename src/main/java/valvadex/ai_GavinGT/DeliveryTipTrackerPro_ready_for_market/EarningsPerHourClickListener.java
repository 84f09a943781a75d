package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.view.View;

/**
 * Click listener of the statistics row "Earnings per hour": hands the figures it was given back to
 * StatisticsActivity.onEarningsPerHourClick.
 */
public class EarningsPerHourClickListener implements View.OnClickListener {
    /**
     * The figures are copied in when the row is set up, so a click passes them as they were then,
     * even if the activity's totals have changed since.
     */
    private final StatisticsActivity activity;
    private final double earningsTotal;
    private final double preWageEarnings;
    private final double tipsTotal;

    public EarningsPerHourClickListener(StatisticsActivity activity, double earningsTotal, double preWageEarnings, double tipsTotal) {
        this.activity = activity;
        this.earningsTotal = earningsTotal;
        this.preWageEarnings = preWageEarnings;
        this.tipsTotal = tipsTotal;
    }

    @Override
    public void onClick(View view) {
        activity.onEarningsPerHourClick(earningsTotal, preWageEarnings, tipsTotal, view);
    }
}
