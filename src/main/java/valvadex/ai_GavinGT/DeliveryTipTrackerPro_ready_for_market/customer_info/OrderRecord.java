package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.customer_info;

/**
 * An immutable record of one order. All fields are final and are set only in the constructor.
 */
public class OrderRecord {
    private final double distance, tipAmount;
    private final long timestamp, rowId;
    private final String address, notes;

    /**
     * Note the parameter order: address, rowId, tipAmount, notes, distance, timestamp. The two
     * doubles and two longs can be swapped without any compile error.
     */
    public OrderRecord(String address, long rowId, double tipAmount, String notes, double distance, long timestamp) {
        this.address = address;
        this.rowId = rowId;
        this.tipAmount = tipAmount;
        this.notes = notes;
        this.distance = distance;
        this.timestamp = timestamp;
    }

    public String getNotes() {
        return notes;
    }

    public double getDistance() {
        return distance;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getAddress() {
        return address;
    }

    public long getRowId() {
        return rowId;
    }

    public double getTipAmount() {
        return tipAmount;
    }
}
