/*
 * Tests the tip keypad activity on its own, built without a starting intent, and checks the result
 * it sets when a dialog or the done key ends it. The static helpers keypad, openDialog and submit
 * are also used by DispatchTest. openDialog clicks a button and returns the newest dialog, and
 * submit presses the positive button, then idles the main looper so posted work has run before
 * assertions.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

@RunWith(RobolectricTestRunner.class)
public class EnterTipAmountActivityTest {

    static EnterTipAmountActivity keypad() {
        return Robolectric.buildActivity(EnterTipAmountActivity.class).setup().get();
    }

    static AlertDialog openDialog(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void submit(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void splitTipReturnsBothAmountsAndTheirSum() {
        EnterTipAmountActivity activity = keypad();
        // The positive button stays disabled while only the cash field holds a value.
        AlertDialog dialog = openDialog(activity, R.id.split_tip_button);
        ((EditText) dialog.findViewById(R.id.split_tip_cash_alert_dialog_edit_text)).setText("2");
        // both amounts are needed
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.split_tip_credit_alert_dialog_edit_text)).setText("3.50");
        submit(dialog);

        // Cash 2 and credit 3.50 come back as three extras: 2.0, 3.5 and their sum 5.5 under
        // tipAmount.
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2.0, result.getDoubleExtra("cashTipAmount", 0), 0.001);
        assertEquals(3.5, result.getDoubleExtra("creditTipAmount", 0), 0.001);
        assertEquals(5.5, result.getDoubleExtra("tipAmount", 0), 0.001);
    }

    @Test
    public void calculatedTipIsTheAmountReceivedLessTheSavedOrderPrice() {
        // The calculator reads slot 1's saved price strings and adds them: 30 + 2.50 shows as
        // 32.50. Entering 40 received gives 40 - 32.50 = 7.50 before the dialog is submitted.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user-selected-order-price-cash1", "30")
                .putString("user-selected-order-price-credit1", "2.50").apply();
        EnterTipAmountActivity activity = keypad();
        AlertDialog dialog = openDialog(activity, R.id.calculate_tip_image_button);
        assertEquals("32.50", ((EditText) dialog.findViewById(R.id.alert_order_price_value_edit_text)).getText().toString());
        ((EditText) dialog.findViewById(R.id.alert_amount_received_value_edit_text)).setText("40");
        assertEquals("7.50", ((TextView) dialog.findViewById(R.id.alert_tip_amount_value_text_view)).getText().toString());
        submit(dialog);

        assertTrue(activity.isFinishing());
        assertEquals(7.5, shadowOf(activity).getResultIntent().getDoubleExtra("tipAmount", 0), 0.001);
    }

    @Test
    public void aTipThatIsNotANumberIsNotReturned() {
        EnterTipAmountActivity activity = keypad();
        // Plus/minus on an empty amount leaves just "-", which is not a number, so done neither
        // finishes the activity nor sets a result.
        activity.findViewById(R.id.plus_minus_image_button).performClick();
        activity.findViewById(R.id.button_done).performClick();

        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
        assertEquals("-", ((TextView) activity.findViewById(R.id.tip_amount_value_text_view)).getText().toString());
    }
}
