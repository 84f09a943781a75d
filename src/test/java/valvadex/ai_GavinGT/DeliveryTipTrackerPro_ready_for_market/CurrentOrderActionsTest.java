/*
 * Tests for the phone number and address of the current order on MainActivity's start screen. They
 * enter, change, clear, dial and text these values, follow the prompts that come after an entry,
 * and check what lands in the orders table. The @Before method marks the welcome flow as complete,
 * so each test builds MainActivity itself. The static helpers fill the phone-number dialog and
 * read the phone view. Tips and addresses go through DispatchTest's helpers, and saved rows are
 * read back through the orders content URI.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.OrdersContract;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

/** The current order's phone number and address on the start screen, and the actions that Advanced settings sets for them. */
@RunWith(RobolectricTestRunner.class)
public class CurrentOrderActionsTest {
    /**
     * This is the same default preferences file the activity reads, so values set here before
     * building the activity shape its start state.
     */
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Taps the current order's phone number while it has none, which asks for the numbers of the upcoming orders. */
    static void enterPhoneNumbers(MainActivity activity, String... numbers) {
        // This tap opens the number-entry dialog only while the current order has no number. With
        // a number set, the tap runs the configured shortcut instead.
        activity.findViewById(R.id.current_order_phone_text_view).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = DispatchTest.editTexts(dialog.getWindow().getDecorView());
        // Fields are filled in dialog order, one per upcoming order. Passing more numbers than
        // there are fields throws IndexOutOfBoundsException, and fields left over stay empty.
        for (int i = 0; i < numbers.length; i++) fields.get(i).setText(numbers[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's posted work, such as the saves and the view refresh, finish
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    static String phoneText(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.current_order_phone_text_view)).getText().toString();
    }

    @Before
    public void welcomeFlowDone() {
        // This runs before every test, so each one starts past the welcome flow.
        preferences.edit().putBoolean("user-completed-welcome-flow", true).apply();
    }

    @Test
    public void phoneNumbersMoveDownWithTheSlotsAndReachTheRows() {
        // Two orders taken at once gives two slots, and so two phone fields in the dialog.
        preferences.edit().putInt("orders-taken-at-once-total-value", 2).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both spellings are normalised. Digits alone and digits with spaces are each stored as
        // "(555) 123-4567" style.
        enterPhoneNumbers(activity, "5551234567", "555 765 4321");
        assertEquals("(555) 123-4567", phoneText(activity));
        // This links a customer to slot 1 only, so just the first saved row should carry a
        // customer id.
        preferences.edit().putLong("customer-id-for-user-selected-phone-number1", 7L).apply(); // as OrderDetailsActivity links a customer

        DispatchTest.enterTip(activity, keypad -> keypad.findViewById(R.id.button_done).performClick());
        // Finishing the first order moves slot 2's number up into slot 1. Finishing the second
        // leaves the placeholder text.
        assertEquals("(555) 765-4321", phoneText(activity));
        DispatchTest.enterTip(activity, keypad -> keypad.findViewById(R.id.button_done).performClick());
        assertEquals("Enter phone number", phoneText(activity));

        // Sorting by _id gives insertion order, so the first row is the first order finished.
        try (Cursor rows = activity.getContentResolver().query(OrdersContract.contentUri, null, null, null, "_id")) {
            rows.moveToFirst();
            assertEquals("(555) 123-4567", rows.getString(rows.getColumnIndexOrThrow("customerPhoneNumber")));
            assertEquals(7L, rows.getLong(rows.getColumnIndexOrThrow("customerId")));
            rows.moveToNext();
            assertEquals("(555) 765-4321", rows.getString(rows.getColumnIndexOrThrow("customerPhoneNumber")));
            // The second order had no linked customer, so its row holds -3333L, the same value
            // CustomerProfileActivity falls back to.
            assertEquals(-3333L, rows.getLong(rows.getColumnIndexOrThrow("customerId")));
        }
    }

    @Test
    public void dialsAndTextsTheCustomerWithThePriceAsIncludePriceSays() {
        // include-price 1 adds the order price to the text message only for cash orders, as the
        // card case below shows. The cash price 12.5 is shown as "$12.50 (cash)".
        preferences.edit().putString("user-selected-phone-number1", "(555) 123-4567").putString("default-text-message", "I'm outside")
                .putInt("include-price", 1).putString("user-selected-order-price-cash1", "12.5").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View phone = activity.findViewById(R.id.current_order_phone_text_view);

        phone.performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The tel: data holds the stored number exactly as saved, punctuation included.
        assertEquals("tel:(555) 123-4567", dial.getDataString());

        preferences.edit().putString("phone_shortcut", "Send text message").apply();
        phone.performClick();
        Intent text = shadowOf(activity).getNextStartedActivity();
        assertEquals("smsto:(555) 123-4567", text.getDataString());
        // The body is the default message, a blank line, "Total:", then the price with two
        // decimals and its payment type.
        assertEquals("I'm outside\n\nTotal:\n$12.50 (cash)", text.getStringExtra("sms_body"));

        // a card order's price goes only into "always"
        preferences.edit().remove("user-selected-order-price-cash1").putString("user-selected-order-price-credit1", "20").apply();
        phone.performClick();
        // With include-price 1, a credit price is left out and only the message is sent.
        assertEquals("I'm outside", shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body"));
        preferences.edit().putInt("include-price", 2).apply();
        phone.performClick();
        // include-price 2 adds any price, so the credit price "20" becomes "$20.00 (credit)".
        assertEquals("I'm outside\n\nTotal:\n$20.00 (credit)", shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body"));
    }

    @Test
    public void changesAndClearsTheNumberAndTheAddress() {
        // With quick actions all disabled, no prompt follows a change. A latitude is stored so the
        // test can check that clearing the address removes it.
        preferences.edit().putString("user-selected-phone-number1", "(555) 123-4567").putString("phone_shortcut", "Change number")
                .putString("address_shortcut", "Change address").putString("quick-actions-option-chosen", "All disabled")
                .putString("user-selected-address1", "12 Main St").putString("user-selected-latitude1", "40.0").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView order = activity.findViewById(R.id.current_order_text_view);

        activity.findViewById(R.id.current_order_phone_text_view).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = DispatchTest.editTexts(dialog.getWindow().getDecorView()).get(0);
        // The change dialog opens pre-filled with the current number.
        assertEquals("(555) 123-4567", field.getText().toString());
        field.setText("555 000 1111");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("(555) 000-1111", phoneText(activity));
        order.performClick();
        // The change-address shortcut opens the address dialog pre-filled with the stored address.
        assertEquals("12 Main St", DispatchTest.editTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0).getText().toString());

        preferences.edit().putString("phone_shortcut", "Clear number").putString("address_shortcut", "Clear address").apply();
        activity.findViewById(R.id.current_order_phone_text_view).performClick();
        order.performClick();
        assertEquals("Enter phone number", phoneText(activity));
        assertEquals("Order 1 of 1: Enter address", order.getText().toString());
        // Clearing the address must also remove its stored coordinates, not just the text.
        assertFalse(preferences.contains("user-selected-latitude1"));
    }

    @Test
    public void thePromptAfterAnEntryFollowsTheQuickActionsSetting() {
        preferences.edit().putString("quick-actions-option-chosen", "Enabled for phone numbers").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog addresses = DispatchTest.enterAddresses(activity, "12 Main St");
        // With quick actions only for phone numbers, entering an address shows no prompt. The
        // address dialog is still the latest dialog shown.
        assertSame(addresses, ShadowDialog.getLatestDialog());

        enterPhoneNumbers(activity, "5551234567");
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The phone prompt offers four actions, and item 0 dials.
        assertEquals(4, prompt.getListView().getAdapter().getCount());
        prompt.getListView().performItemClick(null, 0, 0); // "Dial number"
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        preferences.edit().putString("quick-actions-option-chosen", "All enabled").apply();
        DispatchTest.enterAddresses(activity, "40 Oak Ave");
        prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // With all enabled, an address entry is followed by a prompt whose first item starts
        // navigation.
        assertEquals("Start navigation", prompt.getListView().getAdapter().getItem(0));
        prompt.getListView().performItemClick(null, 0, 0);
        // The navigation URI carries the address URL-encoded, with spaces as "+", and asks for
        // driving mode.
        assertEquals("https://www.google.com/maps/dir/?api=1&dir_action=navigate&destination=40+Oak+Ave&travelmode=driving",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theRouteButtonShowsOnlyWithNavigateToAll() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.route_button).getVisibility());

        preferences.edit().putBoolean("nav-all", true).apply();
        // A new activity is built because the preference is read at creation, not on change.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.route_button).getVisibility());
    }

    @Test
    public void anEmptyPhoneNumberIsNotSaved() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A blank-only entry is rejected with a toast, and nothing is stored for slot 1.
        enterPhoneNumbers(activity, "  ");

        assertEquals("Enter a phone number first", ShadowToast.getTextOfLatestToast());
        assertFalse(preferences.contains("user-selected-phone-number1"));
        DispatchTest.enterTip(activity, keypad -> keypad.findViewById(R.id.button_done).performClick());
        try (Cursor rows = activity.getContentResolver().query(OrdersContract.contentUri, null, null, null, null)) {
            rows.moveToFirst();
            // With no number saved, the finished order's row holds this fixed value rather than an
            // empty string.
            assertEquals("(987)654-3210", rows.getString(rows.getColumnIndexOrThrow("customerPhoneNumber")));
        }
    }
}
