/*
 * Robolectric tests of the default text message screen. Saving writes the message and the price
 * option to default preferences, returns RESULT_OK and finishes, and a new instance shows the
 * saved option again. Preview starts an SMS intent built from the saved settings, or shows a
 * snackbar when no app can take it.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

@RunWith(RobolectricTestRunner.class)
public class TextMessageActivityTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Picking cash only stores 1 under include-price; reopening checks that the screen reads the
     * option back, not only writes it.
     */
    @Test
    public void messageAndPriceOptionAreSaved() {
        TextMessageActivity activity = Robolectric.buildActivity(TextMessageActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.default_text_message_alert_dialog_edit_text)).setText("I'm outside");
        ((RadioGroup) activity.findViewById(R.id.include_order_price_radioGroup)).check(R.id.include_order_price_cash_only_radioButton);

        activity.findViewById(R.id.save_text_message_button).performClick();

        assertEquals("I'm outside", prefs.getString("default-text-message", ""));
        assertEquals(1, prefs.getInt("include-price", 0));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        TextMessageActivity reopened = Robolectric.buildActivity(TextMessageActivity.class).setup().get();
        assertEquals(R.id.include_order_price_cash_only_radioButton,
                ((RadioGroup) reopened.findViewById(R.id.include_order_price_radioGroup)).getCheckedRadioButtonId());
    }

    @Test
    public void previewOpensTheSmsAppWithASamplePrice() {
        // With include-price 2, the preview's sms_body is the message, a blank line, then a total
        // with the sample price $17.23 marked credit.
        prefs.edit().putString("default-text-message", "Here with your order").putInt("include-price", 2).apply();
        TextMessageActivity activity = Robolectric.buildActivity(TextMessageActivity.class).setup().get();

        activity.findViewById(R.id.preview_text_message_button).performClick();

        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, preview.getAction());
        assertEquals("Here with your order\n\nTotal:\n$17.23 (credit)", preview.getStringExtra("sms_body"));
    }

    @Test
    public void previewWithoutAnSmsAppShowsANotice() {
        // With activity checking on and no activity registered for the SMS intent, starting it
        // fails, and the screen answers with the snackbar text checked below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        TextMessageActivity activity = Robolectric.buildActivity(TextMessageActivity.class).setup().get();

        activity.findViewById(R.id.preview_text_message_button).performClick();

        assertEquals("No SMS app installed on your device",
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
    }
}
