/*
 * Holds one statistics row's totals from the moment the listener is built until the row is tapped.
 * The constructor captures the order count and the three earnings figures.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.view.View;

/**
 * Click listener of the statistics row "Earnings per order": hands the figures it was given back to
 * StatisticsActivity.onEarningsPerOrderClick.
 */
public class EarningsPerOrderClickListener implements View.OnClickListener {
    private final StatisticsActivity activity;
    private final int totalOrders;
    private final double earningsTotal;
    private final double preWageEarnings;
    private final double tipsTotal;

    public EarningsPerOrderClickListener(StatisticsActivity activity, int totalOrders, double earningsTotal, double preWageEarnings, double tipsTotal) {
        this.activity = activity;
        this.totalOrders = totalOrders;
        this.earningsTotal = earningsTotal;
        this.preWageEarnings = preWageEarnings;
        this.tipsTotal = tipsTotal;
    }

    @Override
    public void onClick(View view) {
        // Every tap forwards the captured values unchanged, plus the tapped view, so the activity
        // needs no state of its own for the row.
        activity.onEarningsPerOrderClick(totalOrders, earningsTotal, preWageEarnings, tipsTotal, view);
    }
}
