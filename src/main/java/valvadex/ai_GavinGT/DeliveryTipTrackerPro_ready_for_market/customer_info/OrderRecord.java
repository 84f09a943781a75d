package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.customer_info;

/**
 * An immutable record of one order. All fields are final and are set only in the constructor.
 */
public class OrderRecord {
    private final double distance, tipAmount;
    private final long timestamp, rowId;
    private final String address, dateTime;

    /**
     * Note the parameter order: address, rowId, tipAmount, dateTime, distance, timestamp. The two
     * doubles and two longs can be swapped without any compile error. dateTime is the order's
     * formattedTimeAndDate, shown as it is stored.
     */
    public OrderRecord(String address, long rowId, double tipAmount, String dateTime, double distance, long timestamp) {
        this.address = address;
        this.rowId = rowId;
        this.tipAmount = tipAmount;
        this.dateTime = dateTime;
        this.distance = distance;
        this.timestamp = timestamp;
    }

    public String getDateTime() {
        return dateTime;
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
