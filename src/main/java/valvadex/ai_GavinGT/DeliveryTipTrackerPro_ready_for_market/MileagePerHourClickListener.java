package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.view.View;

/**
 * Click listener of the statistics row "Mileage per hour": hands the figures it was given back to
 * StatisticsActivity.onMileagePerHourClick.
 */
public class MileagePerHourClickListener implements View.OnClickListener {
    private final StatisticsActivity activity;
    private final double earningsTotal;
    private final double preWageEarnings;
    private final double tipsTotal;

    /**
     * The totals are copied as they are now, so a later click hands over these values even if the
     * screen's figures have changed since.
     */
    public MileagePerHourClickListener(StatisticsActivity activity, double earningsTotal, double preWageEarnings, double tipsTotal) {
        this.activity = activity;
        this.earningsTotal = earningsTotal;
        this.preWageEarnings = preWageEarnings;
        this.tipsTotal = tipsTotal;
    }

    @Override
    public void onClick(View view) {
        activity.onMileagePerHourClick(earningsTotal, preWageEarnings, tipsTotal, view);
    }
}
