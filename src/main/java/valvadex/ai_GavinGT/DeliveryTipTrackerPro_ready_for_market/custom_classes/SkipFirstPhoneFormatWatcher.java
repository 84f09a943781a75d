/*
 * Phone-number formatting watcher that ignores the first beforeTextChanged call it gets and hands
 * every later call to the platform formatter.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes;

import android.telephony.PhoneNumberFormattingTextWatcher;

public class SkipFirstPhoneFormatWatcher extends PhoneNumberFormattingTextWatcher {

    private boolean skipNextChange = true;

    public SkipFirstPhoneFormatWatcher() {
        super();
    }

    public SkipFirstPhoneFormatWatcher(String countryCode) {
        super(countryCode);
    }

    @Override
    public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
        // The flag is cleared on the first call and never set again, so only one change per
        // watcher instance is skipped.
        if (skipNextChange) {
            skipNextChange = false;
        } else super.beforeTextChanged(charSequence, start, count, after);
    }
}
