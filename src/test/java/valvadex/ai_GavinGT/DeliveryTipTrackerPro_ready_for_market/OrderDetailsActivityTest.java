/*
 * The tests insert orders through the provider or into the history table. They open the details
 * screen either from a row tapped on the start screen or with a bare rowId extra, and open() then
 * waits until both the tip and the customer have loaded. Dialogs are opened by clicking a view,
 * taken as the latest dialog and confirmed with submit(), which idles the main looper. After the
 * save button is pressed, row() reads the order back so the test can check the stored columns,
 * such as tip, payment type, address, coordinates and customer id.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.CustomersContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.OrdersContract;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

/** The order details screen: editing an order, moving between orders, and the order's customer. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailsActivityTest {

    @Before
    public void welcomeFlowDone() {
        // commit() writes synchronously, so the flag is stored before any activity in the test
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("user-completed-welcome-flow", true).commit();
    }

    static long insertOrder(ContentValues values) {
        // The provider returns the new row's URI. Its last path segment is the id that tests pass
        // to the screen as rowId.
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(OrdersContract.contentUri, values));
    }

    /** Opens the row of the start screen's list at the position, as a tap does. */
    static Intent tapRow(Intent mainIntent, int position) {
        // The test waits for more than position rows and then lays the list out so the row view
        // exists. Clicking it with the adapter's item id gives MainActivity the arguments a real
        // tap gives. The intent it started is returned, or null if it started none.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        ListView list = main.findViewById(R.id.orders_list_view);
        TestData.idleUntil(() -> list.getAdapter().getCount() > position);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        return shadowOf(main).getNextStartedActivity();
    }

    public static OrderDetailsActivity open(Intent intent) {
        // The tip and customer loads may still be running when setup returns, so the test waits
        // for both flags.
        OrderDetailsActivity activity = Robolectric.buildActivity(OrderDetailsActivity.class, intent).setup().get();
        waitForLoad(activity);
        return activity;
    }

    static void waitForLoad(OrderDetailsActivity activity) {
        // This is reused after the previous and next buttons, since each move loads another order.
        TestData.idleUntil(() -> activity.tipLoadingComplete && activity.customerLoadingComplete);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static AlertDialog dialogFrom(Activity activity, int clickedId) {
        // The click is expected to open an androidx AlertDialog; any other dialog type fails the
        // cast.
        activity.findViewById(clickedId).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void submit(AlertDialog dialog) {
        // Idling after the positive click lets the work posted by the dialog run before the screen
        // is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void enterPhoneNumber(OrderDetailsActivity activity, String phoneNumber) {
        AlertDialog dialog = dialogFrom(activity, R.id.customer_phone_number_value_text_view);
        ((EditText) dialog.findViewById(R.id.enter_phone_number_alert_dialog_edit_text)).setText(phoneNumber);
        submit(dialog);
    }

    static ContentValues row(Uri uri) {
        // The cursor is closed by try-with-resources. The result of moveToFirst is not checked, so
        // the URI is expected to name an existing row.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            ContentValues values = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        }
    }

    @Test
    @Config(shadows = ForegroundServiceTest.AnsweringGeocoder.class)
    public void aTappedOrderGetsANewTipAndASuggestedAddress() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("number-of-store-addresses", 1)
                .putString("current-store-latitude", "40.0").putString("current-store-longitude", "-75.0").commit();
        // The shadow geocoder's answers are set to a single address, which is why the suggestion
        // list is awaited at a count of one.
        ForegroundServiceTest.AnsweringGeocoder.answers = List.of(ForegroundServiceTest.address("9 Elm Street, Springfield, PA 19064, USA", 40.03, -75.02));
        insertOrder(TestData.order(1, 1000, 2.0, 0, "1 First St"));
        long rowId = insertOrder(TestData.order(1, 2000, 4.5, 0, "12 Main St"));
        // Row 0 of the current shift's list is the order inserted second, so the screen opens the
        // 4.5 tip order whose id is rowId.
        OrderDetailsActivity activity = open(tapRow(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), 0));
        assertEquals("12 Main St", text(activity, R.id.delivery_address_value_text_view));
        assertEquals("4.50", text(activity, R.id.tip_amount_value_text_view));

        AlertDialog tip = dialogFrom(activity, R.id.tip_amount_value_linear_layout);
        ((EditText) tip.findViewById(R.id.enter_cash_amount_alert_dialog_edit_text)).setText("3");
        ((EditText) tip.findViewById(R.id.enter_credit_amount_alert_dialog_edit_text)).setText("2");
        // 3 in cash plus 2 in credit is saved as a 5.0 tip with payment type 2, the value the
        // start screen shows as a split tip.
        submit(tip);
        AlertDialog address = dialogFrom(activity, R.id.delivery_address_value_text_view);
        ((EditText) address.findViewById(R.id.address_editText)).setText("9 elm");
        ListView suggestions = address.findViewById(R.id.enter_address_alert_dialog_list_view);
        TestData.idleUntil(() -> suggestions.getAdapter().getCount() == 1);
        suggestions.performItemClick(null, 0, 0);
        address.findViewById(R.id.submit_button).performClick();
        assertEquals("9 Elm St", text(activity, R.id.delivery_address_value_text_view));
        activity.findViewById(R.id.save_tip_button).performClick();

        ContentValues saved = row(ContentUris.withAppendedId(OrdersContract.contentUri, rowId));
        assertEquals(5.0, saved.getAsDouble("tipAmount"), 0.001);
        assertEquals(2, (int) saved.getAsInteger("tipPaymentType"));
        assertEquals("9 Elm St, Springfield, PA 19064, USA", saved.getAsString("address"));
        assertEquals(40.03, saved.getAsDouble("latitude"), 0.0001);
        assertEquals(0, (int) saved.getAsInteger("geocodeStatus"));
        // No phone number was entered, so customerId keeps -3333, the value the phone-number test
        // waits to see replaced.
        assertEquals(-3333L, (long) saved.getAsLong("customerId"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyAddressIsNotTaken() {
        long rowId = insertOrder(TestData.order(1, 1000, 4.5, 0, "12 Main St"));
        // An intent carrying only rowId is enough to open an order, because Robolectric fills in
        // the component.
        OrderDetailsActivity activity = open(new Intent().putExtra("rowId", rowId));

        AlertDialog address = dialogFrom(activity, R.id.delivery_address_value_text_view);
        ((EditText) address.findViewById(R.id.address_editText)).setText("   ");
        address.findViewById(R.id.submit_button).performClick();
        assertEquals("12 Main St", text(activity, R.id.delivery_address_value_text_view));
        activity.findViewById(R.id.save_tip_button).performClick();
        assertEquals("12 Main St", row(ContentUris.withAppendedId(OrdersContract.contentUri, rowId)).getAsString("address"));
    }

    @Test
    public void previousAndNextMoveThroughThePastShift() {
        TestData.insertDirectly("order_history", TestData.order(5, 1000, 1.0, 0, "1 First St"));
        TestData.insertDirectly("order_history", TestData.order(5, 2000, 2.0, 0, "2 Second St"));
        TestData.insertDirectly("order_history", TestData.order(5, 3000, 3.0, 0, "3 Third St"));
        // Shift 6's row is in the same table, but the list is opened for shift 5 alone, so
        // navigation never reaches it.
        TestData.insertDirectly("order_history", TestData.order(6, 4000, 4.0, 0, "4 Other Shift St"));
        Intent history = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("timePeriodString", "Mon, Jan 1").putExtra("shiftIdsArray", new String[]{"5"});
        // Row 1 is the middle of the three orders, so both previous and next have somewhere to go.
        OrderDetailsActivity activity = open(tapRow(history, 1));
        assertEquals("2 Second St", text(activity, R.id.delivery_address_value_text_view));

        activity.findViewById(R.id.previous_tip_button).performClick();
        waitForLoad(activity);
        assertEquals("1 First St", text(activity, R.id.delivery_address_value_text_view));
        // At the first order, previous is disabled. Two presses of next from there reach the last
        // order, where next is disabled.
        assertFalse(activity.findViewById(R.id.previous_tip_button).isEnabled());
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.next_tip_button).performClick();
            waitForLoad(activity);
        }
        assertEquals("3 Third St", text(activity, R.id.delivery_address_value_text_view));
        assertFalse(activity.findViewById(R.id.next_tip_button).isEnabled());
    }

    @Test
    public void aPhoneNumberMakesOneCustomerThatTheNextOrderJoins() {
        long first = insertOrder(TestData.order(1, 1000, 2.0, 0, "1 First St"));
        long second = insertOrder(TestData.order(1, 2000, 3.0, 0, "2 Second St"));

        OrderDetailsActivity activity = open(new Intent().putExtra("rowId", first));
        enterPhoneNumber(activity, "5551234567");
        // The ten digits are shown formatted as a phone number. The name then entered in lowercase
        // is later shown with capitals.
        assertEquals("(555) 123-4567", text(activity, R.id.customer_phone_number_value_text_view));
        AlertDialog name = dialogFrom(activity, R.id.customer_name_value_text_view);
        ((EditText) name.findViewById(R.id.enter_customer_name_alert_dialog_edit_text)).setText("ann lee");
        submit(name);
        activity.findViewById(R.id.save_tip_button).performClick();

        OrderDetailsActivity secondOrder = open(new Intent().putExtra("rowId", second));
        // The same number typed with spaces matches the saved customer. The wait ends once
        // customerId leaves -3333, and the name is then filled in from that customer.
        enterPhoneNumber(secondOrder, "555 123 4567");
        TestData.idleUntil(() -> secondOrder.customerId != -3333L);
        assertEquals("Ann Lee", text(secondOrder, R.id.customer_name_value_text_view));
        secondOrder.findViewById(R.id.save_tip_button).performClick();

        try (Cursor customers = activity.getContentResolver().query(CustomersContract.contentUri, null, null, null, null)) {
            // There is exactly one customer row and both orders point at it, so the second order
            // joined the existing customer rather than creating another.
            assertEquals(1, customers.getCount());
            customers.moveToFirst();
            long customerId = customers.getLong(customers.getColumnIndexOrThrow("_id"));
            assertEquals(customerId, (long) row(ContentUris.withAppendedId(OrdersContract.contentUri, first)).getAsLong("customerId"));
            assertEquals(customerId, (long) row(ContentUris.withAppendedId(OrdersContract.contentUri, second)).getAsLong("customerId"));
        }
    }
}
