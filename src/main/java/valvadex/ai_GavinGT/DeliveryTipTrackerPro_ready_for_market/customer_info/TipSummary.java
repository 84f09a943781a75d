/*
 * An immutable-by-interface record of one tip: a label, its timestamp, amount, payment-type code
 * and database row id, filled once through the constructor and read through getters. The
 * constructor's deliveryFee argument is not stored or returned by any getter.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.customer_info;

public class TipSummary {

    private String label;
    private long timestamp, rowId;
    private double tipAmount;
    private int paymentType;

    public TipSummary(String label, long timestamp, double tipAmount, int paymentType, long rowId, double deliveryFee) {
        this.label = label;
        this.timestamp = timestamp;
        this.tipAmount = tipAmount;
        this.paymentType = paymentType;
        this.rowId = rowId;
    }

    public long getRowId() {
        return rowId;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public String getLabel() {
        return label;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getTipAmount() {
        return tipAmount;
    }
}
