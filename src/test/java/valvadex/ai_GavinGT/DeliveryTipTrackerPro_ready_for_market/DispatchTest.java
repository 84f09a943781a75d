/*
 * Exercises the start screen's dispatch flow end to end under Robolectric: choosing how many
 * orders are taken at once, typing their addresses, entering each tip through the keypad activity,
 * and reading back the rows saved through the orders content provider. Static helpers do the UI
 * steps. editTexts walks a view tree for input fields, and enterAddresses fills and confirms the
 * address dialog. enterTip launches the keypad from the intent MainActivity started for a result
 * and feeds its result back, while enterOrderPrice fills the price dialog. State within a test
 * lives in default SharedPreferences, which the @Before step marks as past the welcome flow so the
 * start screen opens directly.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.OrdersContract;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

/** The current dispatch on the start screen: orders taken at once, their addresses and tips. */
@RunWith(RobolectricTestRunner.class)
public class DispatchTest {
    /**
     * Built when the test instance is created, this field points at the same default preferences
     * the activities in that test read and write.
     */
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Depth-first search that collects EditText views in child order, so index 0 is the first
     * field in layout order; a tree with no fields gives an empty list.
     */
    static List<EditText> editTexts(View view) {
        List<EditText> found = new ArrayList<>();
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(editTexts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    /**
     * Fills the first addresses.length fields in order and confirms with the positive button; more
     * addresses than fields throws IndexOutOfBoundsException, and extra fields are left untouched.
     * Idling the main looper lets work posted by the confirm click run before the caller asserts.
     */
    static AlertDialog enterAddresses(MainActivity activity, String... addresses) {
        activity.findViewById(R.id.enter_addresses_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = editTexts(dialog.getWindow().getDecorView());
        for (int i = 0; i < addresses.length; i++) fields.get(i).setText(addresses[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    /** Opens the keypad from the start screen, lets the test use it, and hands its result back. */
    static void enterTip(MainActivity activity, java.util.function.Consumer<EnterTipAmountActivity> useKeypad) {
        activity.findViewById(R.id.add_tip_button).performClick();
        // MainActivity must start the keypad with startActivityForResult; otherwise this returns
        // null and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        EnterTipAmountActivity keypad = Robolectric.buildActivity(EnterTipAmountActivity.class, started.intent).setup().get();
        useKeypad.accept(keypad);
        // Returns the keypad's result code and intent with the same intent MainActivity started,
        // so its result handling sees the request it made.
        shadowOf(activity).receiveResult(started.intent, shadowOf(keypad).getResultCode(), shadowOf(keypad).getResultIntent());
    }

    @Before
    public void welcomeFlowDone() {
        // apply() updates the in-memory preferences at once, so activities built later in the test
        // already see the flag.
        preferences.edit().putBoolean("user-completed-welcome-flow", true).apply();
    }

    @Test
    public void aDispatchOfTwoOrdersEndsAsTwoRows() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Position 1 in the orders-taken-at-once list gives a set of two orders, as the later text
        // "Order 2 of 2" shows.
        activity.findViewById(R.id.orders_taken_at_once_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        enterAddresses(activity, "12 Main St", "40 Oak Ave");
        // Once addresses are entered, the second slot's geocode status key holds 1, the same value
        // the first saved row later carries in geocodeStatus.
        assertEquals(1, preferences.getInt("user-selected-geocode-status2", 0));

        // Keys 4, decimal, 5 give a tip of 4.5; one press of the payment-type button first leaves
        // the saved first row with tipPaymentType 0.
        enterTip(activity, keypad -> {
            keypad.findViewById(R.id.change_payment_type_button).performClick();
            keypad.findViewById(R.id.button_4).performClick();
            keypad.findViewById(R.id.button_decimal).performClick();
            keypad.findViewById(R.id.button_5).performClick();
            keypad.findViewById(R.id.button_done).performClick();
        });
        // After the first tip the screen moves on to the second slot and shows its address.
        assertEquals("Order 2 of 2: 40 Oak Ave", ((TextView) activity.findViewById(R.id.current_order_text_view)).getText().toString());
        // Read right after the first tip so the end of the test can show that the second tip did
        // not change it.
        long firstTipTime = preferences.getLong("timestamp-of-first-tip-of-shift", 0);
        enterTip(activity, keypad -> {
            // A split of 1 cash and 2 credit becomes one row with tipAmount 3.0, tipPaymentType 2
            // and 1.0 paid in cash.
            AlertDialog split = EnterTipAmountActivityTest.openDialog(keypad, R.id.split_tip_button);
            ((EditText) split.findViewById(R.id.split_tip_cash_alert_dialog_edit_text)).setText("1");
            ((EditText) split.findViewById(R.id.split_tip_credit_alert_dialog_edit_text)).setText("2");
            EnterTipAmountActivityTest.submit(split);
        });

        // Sorting by _id returns rows in insertion order, so the first row is the first order of
        // the dispatch.
        try (Cursor rows = activity.getContentResolver().query(OrdersContract.contentUri, null, null, null, "_id")) {
            assertEquals(2, rows.getCount());
            rows.moveToFirst();
            assertEquals(4.5, rows.getDouble(rows.getColumnIndexOrThrow("tipAmount")), 0.001);
            assertEquals(0, rows.getInt(rows.getColumnIndexOrThrow("tipPaymentType")));
            assertEquals("12 Main St", rows.getString(rows.getColumnIndexOrThrow("address")));
            assertEquals(1, rows.getInt(rows.getColumnIndexOrThrow("geocodeStatus")));
            // The first and last rows of the set carry -5556.0 and -5555.0 in milesDriven, the
            // same pair ForegroundServiceTest seeds before measuring a set.
            assertEquals(-5556.0, rows.getDouble(rows.getColumnIndexOrThrow("milesDriven")), 0.001);
            rows.moveToNext();
            assertEquals(3.0, rows.getDouble(rows.getColumnIndexOrThrow("tipAmount")), 0.001);
            assertEquals(2, rows.getInt(rows.getColumnIndexOrThrow("tipPaymentType")));
            assertEquals(1.0, rows.getDouble(rows.getColumnIndexOrThrow("tipAmountPaidInCash")), 0.001);
            assertEquals("40 Oak Ave", rows.getString(rows.getColumnIndexOrThrow("address")));
            assertEquals(2, rows.getInt(rows.getColumnIndexOrThrow("ordersTakenAtOnceCurrentValue")));
            assertEquals(-5555.0, rows.getDouble(rows.getColumnIndexOrThrow("milesDriven")), 0.001);
        }
        // Saving the last order of the set resets the screen to a single slot with no address.
        assertEquals("Order 1 of 1: Enter address", ((TextView) activity.findViewById(R.id.current_order_text_view)).getText().toString());
        // the shift's first tip dates a shift that was never started
        assertTrue(firstTipTime > 0);
        assertEquals(firstTipTime, preferences.getLong("timestamp-of-first-tip-of-shift", 0));
        ListView list = activity.findViewById(R.id.orders_list_view);
        // The list is not filled at once, so the test waits through TestData.idleUntil for both
        // rows instead of asserting directly.
        TestData.idleUntil(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void navigatesToTheCurrentOrderAlongTheRouteToTheStoreAndOpensTheMap() {
        // Two slots with saved addresses, a store address and nav-all true. Navigate targets slot
        // 1, route targets the last slot with slot 1 as a waypoint, and navigate-to-store targets
        // the store, with spaces encoded as plus signs.
        preferences.edit().putInt("orders-taken-at-once-total-value", 2).putString("store-address", "1 Store Rd").putBoolean("nav-all", true)
                .putString("user-selected-address1", "12 Main St").putString("user-selected-address2", "40 Oak Ave").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.navigate_button).performClick();
        assertEquals("https://www.google.com/maps/dir/?api=1&dir_action=navigate&destination=12+Main+St&travelmode=driving",
                shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.route_button).performClick();
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=40+Oak+Ave&dir_action=navigate&travelmode=driving&waypoints=12+Main+St",
                shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.navigate_to_store_button).performClick();
        assertEquals("https://www.google.com/maps/dir/?api=1&dir_action=navigate&destination=1+Store+Rd&travelmode=driving",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // The map button opens DispatchMapActivity by an explicit intent; building the activity
        // from that intent keeps any extras MainActivity added.
        activity.findViewById(R.id.dispatch_map_button).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(DispatchMapActivity.class.getName(), map.getComponent().getClassName());

        DispatchMapActivity mapActivity = Robolectric.buildActivity(DispatchMapActivity.class, map).setup().get();
        // The info button on the map screen shows a dialog titled "About dispatch map".
        mapActivity.findViewById(R.id.show_current_trip_map_info_image_button).performClick();
        assertEquals("About dispatch map",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
    }

    @Test
    public void anEmptyAddressIsNotSaved() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An address of only spaces counts as empty: a toast is shown, slot 1 stays unsaved, and
        // navigating afterwards is refused with its own toast.
        enterAddresses(activity, "   ");

        assertEquals("Enter an address first", ShadowToast.getTextOfLatestToast());
        assertFalse(preferences.contains("user-selected-address1"));
        activity.findViewById(R.id.navigate_button).performClick();
        assertEquals("Enter the address of this order first", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Fills the price dialog's cash and credit fields; a side left as an empty string is saved as
     * -8888.0 in the row, as the test below shows.
     */
    static void enterOrderPrice(MainActivity activity, String cash, String credit) {
        AlertDialog dialog = EnterTipAmountActivityTest.openDialog(activity, R.id.order_price_button);
        ((EditText) dialog.findViewById(R.id.enter_order_total_cash_alert_dialog_edit_text)).setText(cash);
        ((EditText) dialog.findViewById(R.id.enter_order_total_credit_alert_dialog_edit_text)).setText(credit);
        EnterTipAmountActivityTest.submit(dialog);
    }

    @Test
    public void eachOrderKeepsItsPricePaymentTypeAndUnit() {
        preferences.edit().putInt("orders-taken-at-once-total-value", 2).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The typed "unit 4" is split off. The screen shows "#4" and the row stores address "12
        // Main St" with addressUnitNumber "4", while the second address, with no unit, stores "#".
        enterAddresses(activity, "12 Main St unit 4", "40 Oak Ave");
        enterOrderPrice(activity, "22.50", "");
        // One press turns the first order's payment type from Card to Cash; the second order later
        // shows Card again.
        activity.findViewById(R.id.payment_type_button).performClick();
        assertEquals("Cash", ((TextView) activity.findViewById(R.id.payment_type_button)).getText().toString());
        assertEquals("Order 1 of 2: 12 Main St #4", ((TextView) activity.findViewById(R.id.current_order_text_view)).getText().toString());
        enterTip(activity, keypad -> {
            // The calculator is prefilled with the saved cash price 22.50; 27.50 received minus
            // 22.50 gives the 5.0 tip stored as paid in cash.
            AlertDialog calculator = EnterTipAmountActivityTest.openDialog(keypad, R.id.calculate_tip_image_button);
            assertEquals("22.50", ((EditText) calculator.findViewById(R.id.alert_order_price_value_edit_text)).getText().toString());
            ((EditText) calculator.findViewById(R.id.alert_amount_received_value_edit_text)).setText("27.50");
            EnterTipAmountActivityTest.submit(calculator);
        });
        // the second order starts with its own payment type and no price
        assertEquals("Card", ((TextView) activity.findViewById(R.id.payment_type_button)).getText().toString());
        assertEquals("Price", ((TextView) activity.findViewById(R.id.order_price_button)).getText().toString());
        // Second order: price 18 on card only and a keyed tip of 3, stored as 3.0 paid in credit
        // with tipPaymentType 1.
        enterOrderPrice(activity, "", "18");
        enterTip(activity, keypad -> {
            keypad.findViewById(R.id.button_3).performClick();
            keypad.findViewById(R.id.button_done).performClick();
        });

        try (Cursor rows = activity.getContentResolver().query(OrdersContract.contentUri, null, null, null, "_id")) {
            rows.moveToFirst();
            assertEquals(5.0, rows.getDouble(rows.getColumnIndexOrThrow("tipAmountPaidInCash")), 0.001);
            assertEquals(0, rows.getInt(rows.getColumnIndexOrThrow("tipPaymentType")));
            assertEquals(22.5, rows.getDouble(rows.getColumnIndexOrThrow("orderPriceAmountPaidInCash")), 0.001);
            assertEquals(-8888.0, rows.getDouble(rows.getColumnIndexOrThrow("orderPriceAmountPaidInCredit")), 0.001);
            assertEquals("12 Main St", rows.getString(rows.getColumnIndexOrThrow("address")));
            assertEquals("4", rows.getString(rows.getColumnIndexOrThrow("addressUnitNumber")));
            rows.moveToNext();
            assertEquals(3.0, rows.getDouble(rows.getColumnIndexOrThrow("tipAmountPaidInCredit")), 0.001);
            assertEquals(1, rows.getInt(rows.getColumnIndexOrThrow("tipPaymentType")));
            assertEquals(-8888.0, rows.getDouble(rows.getColumnIndexOrThrow("orderPriceAmountPaidInCash")), 0.001);
            assertEquals(18.0, rows.getDouble(rows.getColumnIndexOrThrow("orderPriceAmountPaidInCredit")), 0.001);
            assertEquals("#", rows.getString(rows.getColumnIndexOrThrow("addressUnitNumber")));
        }
    }

    @Test
    public void aZeroTipWithoutPriceAtTheChosenDualRate() {
        // With dual_rates the rate button offers the two comma-separated rates 2.00 and 3.50;
        // position 1 picks 3.50.
        preferences.edit().putString("mileage-option-data", "dual_rates,2.00,3.50").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.mileage_rate_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("Rate 3.50", ((TextView) activity.findViewById(R.id.mileage_rate_button)).getText().toString());
        // Done on an untouched keypad returns a zero tip. The row gets tipPaymentType 3, 0.0 in
        // credit, -8888.0 for both price sides and the chosen rate 3.5 in mileage.
        enterTip(activity, keypad -> keypad.findViewById(R.id.button_done).performClick());

        try (Cursor rows = activity.getContentResolver().query(OrdersContract.contentUri, null, null, null, "_id")) {
            rows.moveToFirst();
            assertEquals(3, rows.getInt(rows.getColumnIndexOrThrow("tipPaymentType")));
            assertEquals(0.0, rows.getDouble(rows.getColumnIndexOrThrow("tipAmountPaidInCredit")), 0.001);
            assertEquals(-8888.0, rows.getDouble(rows.getColumnIndexOrThrow("orderPriceAmountPaidInCash")), 0.001);
            assertEquals(-8888.0, rows.getDouble(rows.getColumnIndexOrThrow("orderPriceAmountPaidInCredit")), 0.001);
            assertEquals(3.5, rows.getDouble(rows.getColumnIndexOrThrow("mileage")), 0.001);
        }
        // the next order starts again on the short-trip rate
        assertEquals("Rate 2.00", ((TextView) activity.findViewById(R.id.mileage_rate_button)).getText().toString());
    }

    @Test
    public void aSlotTakesTheAddressAndUnitPickedOnTheMap() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        enterAddresses(activity, "12 Main St unit 4");
        activity.findViewById(R.id.enter_addresses_button).performClick();
        // Reopening the address dialog shows the saved address in the first field; its sibling at
        // index 1 in the same row opens the map picker.
        ViewGroup fieldRow = (ViewGroup) editTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0).getParent();
        assertEquals("12 Main St unit 4", ((EditText) fieldRow.getChildAt(0)).getText().toString());
        fieldRow.getChildAt(1).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is started for a result with request code 1441 and is handed the current unit
        // "4".
        assertEquals(1441, picker.requestCode);
        assertEquals("4", picker.intent.getStringExtra("newUnitNumberString"));

        // A made-up picker result with a new address, coordinates and unit 4B; it echoes the order
        // number the picker was given so MainActivity fills that same slot.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra("addressString", "7 Elm St, Springfield").putExtra("latitude", 40.5).putExtra("longitude", -74.25)
                .putExtra("upcomingOrderNumber", picker.intent.getIntExtra("upcomingOrderNumber", -1))
                .putExtra("newUnitNumberString", "4B").putExtra("isCustomAddress", false));
        assertEquals("Order 1 of 1: 7 Elm St, Springfield #4B", ((TextView) activity.findViewById(R.id.current_order_text_view)).getText().toString());
        assertEquals("40.5", preferences.getString("user-selected-latitude1", ""));
        // The default of 1 in this read makes the check prove the slot's geocode status was
        // actually written as 0.
        assertEquals(0, preferences.getInt("user-selected-geocode-status1", 1));
    }
}
