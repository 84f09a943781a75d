/*
 * Tests searching past orders and customers and viewing a customer's profile. Setting the search
 * text starts the search, and searchFor waits for the expected number of results before laying out
 * the list so rows can be read. One test opens the search from the start screen's menu, finds an
 * order by address words in any order and opens its details. The other switches the search type to
 * phone number through a dialog, matches by digits alone and opens the customer's profile, which
 * lists only orders linked to that customer.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.customer_info;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.MainActivity;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.OrderDetailsActivity;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.OrderDetailsActivityTest;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.TestData;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.CustomersContract;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

/** Finding past orders and customers, and a customer's profile. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    static ListView searchFor(SearchActivity activity, String text, int expectedResults) {
        ((EditText) activity.findViewById(R.id.search_edit_text)).setText(text);
        ListView list = activity.findViewById(R.id.find_customer_list_view);
        // Waiting on the count also lets results from earlier text settle before the rows are
        // read.
        TestData.idleUntil(() -> list.getAdapter().getCount() == expectedResults);
        // measure(0, 0) with unspecified specs, then a fixed layout, so the ListView creates the
        // row views that rowText reads.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void findsPastOrdersByAddressFromTheStartScreen() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("user-completed-welcome-flow", true).commit();
        long main = TestData.insertDirectly("order_history", TestData.order(1, 1000, 4.5, 0, "12 Main St"));
        TestData.insertDirectly("order_history", TestData.order(1, 2000, 6.0, 0, "40 Oak Ave"));
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(start).clickMenuItem(R.id.search_menu_item);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();

        // "main 12" matches "12 Main St" though the words are reversed and in other case, and does
        // not match "40 Oak Ave", so one result.
        ListView list = searchFor(activity, "main 12", 1);
        assertEquals("Jan 1 at 12:00 PM", rowText(list, 0, R.id.search_list_item_first_line_text_view));
        // Three lines per order row: time and date, tip with its kind, then the address.
        assertEquals("$4.50 cash tip", rowText(list, 0, R.id.search_list_item_second_line_text_view));
        assertEquals("12 Main St", rowText(list, 0, R.id.search_list_item_third_line_text_view));

        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(main, details.getLongExtra("rowId", -1));
        // The details intent is handed to OrderDetailsActivityTest's own opener to check that the
        // tapped order's tip is shown.
        OrderDetailsActivity order = OrderDetailsActivityTest.open(details);
        assertEquals("4.50", OrderDetailsActivityTest.text(order, R.id.tip_amount_value_text_view));
    }

    @Test
    public void findsACustomerByPhoneNumberAndShowsTheProfile() {
        ContentValues customer = new ContentValues();
        customer.put("phoneNumber", "(555) 123-4567");
        // The digits-only copy is what phone searches match: "555.123" and "1234" both give digits
        // found in 5551234567 and not in 5559876543, so each search finds one customer.
        customer.put("phoneNumberNumbersOnly", "5551234567");
        customer.put("name", "Ann Lee");
        customer.put("notes", "Leave at the door");
        customer.put("mostRecentAddress", "12 Main St");
        customer.put("mostRecentAddressUnitNumber", "4B");
        customer.put("mostRecentOrderTimestamp", 2000);
        long customerId = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(CustomersContract.contentUri, customer));
        ContentValues order = TestData.order(1, 2000, 3.0, 0, "12 Main St");
        // Only this order is linked to the customer; the 40 Oak Ave order below is not, so the
        // profile lists one order.
        order.put("customerId", customerId);
        TestData.insertDirectly("order_history", order);
        TestData.insertDirectly("order_history", TestData.order(1, 1000, 9.0, 0, "40 Oak Ave"));
        ContentValues other = new ContentValues();
        other.put("phoneNumber", "(555) 987-6543");
        other.put("phoneNumberNumbersOnly", "5559876543");
        other.put("name", "Bo Ray");
        other.put("mostRecentAddress", "40 Oak Ave");
        // The other customer's unit is "#", so that customer's result line would read differently.
        other.put("mostRecentAddressUnitNumber", "#");
        RuntimeEnvironment.getApplication().getContentResolver().insert(CustomersContract.contentUri, other);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        activity.findViewById(R.id.choose_search_type_image_view).performClick();
        // Picking this radio button in the search-type dialog switches the search to customer
        // phone numbers.
        ShadowDialog.getLatestDialog().findViewById(R.id.search_option_customer_phone_number_radio_button).performClick();

        assertEquals("(555) 123-4567", rowText(searchFor(activity, "555.123", 1), 0, R.id.search_list_item_first_line_text_view));
        ListView list = searchFor(activity, "1234", 1);
        assertEquals("(555) 123-4567", rowText(list, 0, R.id.search_list_item_first_line_text_view));
        assertEquals("Ann Lee", rowText(list, 0, R.id.search_list_item_second_line_text_view));
        // The result line joins the address and "#" with the unit using two spaces, while the
        // profile below uses one.
        assertEquals("12 Main St  #4B", rowText(list, 0, R.id.search_list_item_third_line_text_view));
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        CustomerProfileActivity profile = Robolectric.buildActivity(CustomerProfileActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Ann Lee", ((TextView) profile.findViewById(R.id.customer_profile_name_text_view)).getText().toString());
        assertEquals("12 Main St #4B", ((TextView) profile.findViewById(R.id.customer_profile_address_text_view)).getText().toString());
        ListView orders = profile.findViewById(R.id.customer_profile_orders_list_view);
        assertEquals(1, orders.getAdapter().getCount());
        // Each profile item is one string with the date and time, the tip line and the address on
        // separate lines.
        assertEquals("Jan 1 at 12:00 PM\n$3.00 cash tip\n12 Main St", orders.getAdapter().getItem(0));
    }
}
