/*
 * Shows one customer's stored details and their past orders, for the customer id passed in the
 * launching intent. The customer row is found by appending that id to the customers content URI,
 * and it fills four text views. The orders are then queried by that same id, newest first, and
 * each becomes a three-line string. A second list holds each order's _id at the same index, so a
 * tapped position opens OrderDetailsActivity for that order. Up navigation simply finishes the
 * screen.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.customer_info;

import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.ActivityHelper;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.OrderDetailsActivity;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

/**
 * A customer's profile, opened from SearchActivity with the extra customerId: the customer's row
 * from the customers table and the past orders linked to it, newest first. A tapped order opens in
 * OrderDetailsActivity, as the other history lists open them.
 */
public class CustomerProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The same preferences are read again further down to format each order's tip.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // This runs before super.onCreate. Keep that order when moving setup steps around.
        ActivityHelper.applyThemePreference(preferences);
        super.onCreate(savedInstanceState);
        ActivityHelper.applyStatusAndNavBarStyle(this);
        setContentView(R.layout.activity_customer_profile);
        setTitle("Customer profile");
        setSupportActionBar(findViewById(R.id.top_toolbar));
        // setSupportActionBar has just been called, so getSupportActionBar returns that toolbar's
        // bar here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // -3333L is the fallback when the intent has no customerId extra. Both queries below then
        // run with that id as they would with any other.
        long customerId = getIntent().getLongExtra("customerId", -3333L);
        try (Cursor customer = getContentResolver().query(ContentUris.withAppendedId(TipTrackerContract.CustomersContract.contentUri, customerId),
                null, null, null, null)) {
            // A null cursor or an empty result leaves the four views with their layout text. Only
            // the first row is read.
            if (customer != null && customer.moveToFirst()) {
                // A unit number of "#" means none and adds nothing. Any other value is appended
                // after a space and "#", so address "12 Main St" with unit "4B" shows as "12 Main
                // St #4B".
                String unitNumber = customer.getString(customer.getColumnIndexOrThrow("mostRecentAddressUnitNumber"));
                ((TextView) findViewById(R.id.customer_profile_phone_number_text_view)).setText(customer.getString(customer.getColumnIndexOrThrow("phoneNumber")));
                ((TextView) findViewById(R.id.customer_profile_name_text_view)).setText(customer.getString(customer.getColumnIndexOrThrow("name")));
                ((TextView) findViewById(R.id.customer_profile_notes_text_view)).setText(customer.getString(customer.getColumnIndexOrThrow("notes")));
                ((TextView) findViewById(R.id.customer_profile_address_text_view)).setText(customer.getString(customer.getColumnIndexOrThrow("mostRecentAddress"))
                        + (unitNumber.equals("#") ? "" : " #" + unitNumber));
            }
        }

        // Each row: "date at time", the tip with its payment type, and the address.
        List<String> rows = new ArrayList<>();
        // Filled in the same loop pass as rows, so index i in both lists is the same order. The
        // click listener depends on this.
        List<Long> rowIds = new ArrayList<>();
        // The id is bound as a string argument to "customerId=?". The sort puts the highest
        // timestamp first.
        try (Cursor orders = getContentResolver().query(TipTrackerContract.OrderHistoryContract.contentUri, null,
                "customerId=?", new String[]{String.valueOf(customerId)}, "timestamp DESC")) {
            while (orders != null && orders.moveToNext()) {
                // The stored value is split on newlines. The last piece is used as the date and
                // the first as the time, so "TIME\nDATE" becomes "DATE at TIME". With no newline
                // both indexes are 0, and the text appears twice as "X at X".
                String[] timeAndDate = orders.getString(orders.getColumnIndexOrThrow("formattedTimeAndDate")).split("\n");
                // The id is added before the display string, so an exception while building that
                // string cannot leave the two lists at different lengths for a later row.
                rowIds.add(orders.getLong(orders.getColumnIndexOrThrow("_id")));
                rows.add(timeAndDate[timeAndDate.length - 1] + " at " + timeAndDate[0] + "\n"
                        + ActivityHelper.formatTipWithPaymentType(preferences, orders.getDouble(orders.getColumnIndexOrThrow("tipAmount")),
                                orders.getInt(orders.getColumnIndexOrThrow("tipPaymentType"))) + "\n"
                        + orders.getString(orders.getColumnIndexOrThrow("address")));
            }
        }
        // When rows is empty, including when the cursor was null, the list hides and the empty
        // view shows instead.
        ListView ordersListView = findViewById(R.id.customer_profile_orders_list_view);
        ordersListView.setEmptyView(findViewById(R.id.customer_profile_empty_view));
        // simple_list_item_1 is a single TextView, so each row's embedded newlines show as three
        // lines.
        ordersListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        // The tapped position indexes rowIds to get the order's _id. The period extra is fixed at
        // "All-time" because the list is not limited to a period.
        ordersListView.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, OrderDetailsActivity.class)
                        .putExtra("timePeriodString", "All-time")
                        .putExtra("rowId", rowIds.get(position))));
    }

    /**
     * Finishing returns to whichever screen launched this one.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // True tells AppCompat the up event was handled.
        return true;
    }
}
