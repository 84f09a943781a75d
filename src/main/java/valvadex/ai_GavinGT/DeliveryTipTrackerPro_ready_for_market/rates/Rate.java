package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.rates;

import java.math.BigDecimal;

/**
 * Holds a rate value as a BigDecimal.
 */
public class Rate {
    public static final Rate lastKnownDefaultRate;
    public static final Rate fallbackRate;
    private final BigDecimal value;

    static {
        new Rate(108d);
        new Rate(102d);
        lastKnownDefaultRate = new Rate(96d);
        new Rate(94.5d);
        fallbackRate = new Rate(90.8333);
    }

    public Rate (double value){
        // BigDecimal.valueOf uses the double's shortest string form, so 90.8333 is stored as
        // exactly 90.8333.
        this.value = BigDecimal.valueOf(value);
    }

    public BigDecimal getValue(){
        return value;
    }
}
