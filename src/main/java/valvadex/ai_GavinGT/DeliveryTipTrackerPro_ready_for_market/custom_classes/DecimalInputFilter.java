package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter for money amounts: digits with at most one decimal point and two decimals, and a
 * leading minus sign only when negative amounts are allowed. An edit that would leave other text
 * in the field is refused.
 */
public class DecimalInputFilter implements InputFilter {
    private final String pattern;

    public DecimalInputFilter(boolean negativeAllowed) {
        // The empty string, "-" and "." all match, so an amount can be typed one character at a
        // time.
        pattern = (negativeAllowed ? "-?" : "") + "[0-9]*(\\.[0-9]{0,2})?";
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // This is the text the field would hold after the edit. For example, typing "1" into
        // "12.50" gives "12.501", which fails, so nothing changes.
        String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                + dest.subSequence(dend, dest.length());
        // null keeps the edit; the replaced text itself keeps the field as it was
        return result.matches(pattern) ? null : dest.subSequence(dstart, dend);
    }
}
