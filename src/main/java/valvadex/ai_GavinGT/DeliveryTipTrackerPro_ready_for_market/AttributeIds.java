package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

/**
 * Attribute id arrays that custom views read their XML attributes with.
 */
public class AttributeIds {
    /** SemiCircle's attributes; index 0 is holeSize (0 to 255). */
    public static final int[] semiCircleAttributeIds = R.styleable.SemiCircle;
}
