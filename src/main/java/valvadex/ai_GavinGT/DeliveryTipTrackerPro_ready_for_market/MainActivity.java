package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.customer_info.SearchActivity;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.welcome_flow.WelcomeFlowActivity;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

/**
 * The start screen. It lists the current shift's orders, or, when started with the extras
 * timePeriodString and shiftIdsArray (as the statistics' list button forwards them), the orders of
 * those past shifts. Above the list it runs the current dispatch: how many orders were taken at
 * once, an address for each (slot 1 is always the current order), navigation, and the tip of the
 * current order, which is saved and moves the dispatch on to its next order.
 */
public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    SharedPreferences preferences;
    String timePeriod;
    String[] shiftIds;
    OrderListAdapter adapter;
    static final int ENTER_TIP_REQUEST = 1450;
    TextView currentOrderTextView;
    TextView averageTipTextView;

    // ForegroundService geocodes and measures orders while bound, and finishes in the foreground
    // once unbound.
    final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // a host without the service hands no binder
            if (binder instanceof ForegroundService.LocalBinder) {
                ((ForegroundService.LocalBinder) binder).getService().startLocationUpdates(1);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    // The service sends the average tip once it has geocoded an upcoming order's address.
    final BroadcastReceiver averageTipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String averageTip = intent.getStringExtra("average-tip-for-address");
            String address = intent.getStringExtra("address-string");
            averageTipTextView.setText(averageTip.isEmpty() ? "No past tips at " + address
                    : "Average tip at " + address + ": " + ActivityHelper.getCurrencySymbol(preferences) + averageTip);
            showCurrentOrder();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ActivityHelper.applyThemePreference(preferences);
        super.onCreate(savedInstanceState);
        ActivityHelper.applyStatusAndNavBarStyle(this);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.top_toolbar);
        setSupportActionBar(toolbar);

        timePeriod = getIntent().getStringExtra("timePeriodString");
        shiftIds = getIntent().getStringArrayExtra("shiftIdsArray");
        setTitle(timePeriod == null ? "Current shift" : timePeriod);

        adapter = new OrderListAdapter(this);
        ListView listView = findViewById(R.id.orders_list_view);
        listView.setEmptyView(findViewById(R.id.orders_empty_view));
        listView.setAdapter(adapter);
        // A row opens that order; past shifts' orders open from history.
        listView.setOnItemClickListener((parent, view, position, id) -> startActivity(timePeriod == null
                ? new Intent(this, OrderDetailsActivity.class).putExtra("rowId", id)
                : new Intent(this, OrderDetailsActivity.class).putExtra("rowId", id).putExtra("timePeriodString", timePeriod)));

        LoaderManager.getInstance(this).initLoader(0, null, this);
        bindOrderControls();
        // Past shifts' orders are only listed: the dispatch belongs to the current shift.
        if (timePeriod != null) findViewById(R.id.main_orders_panel).setVisibility(View.GONE);
        // Until the driver has been through the welcome flow once, the start opens it instead; the
        // flow opens this screen again when it is done.
        if (!preferences.getBoolean("user-completed-welcome-flow", false)) {
            startActivity(new Intent(this, WelcomeFlowActivity.class));
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // A shift is under way once started, or once it has orders; a single past shift can be edited.
        boolean shiftStarted = preferences.getBoolean("user-started-current-shift", false);
        try (Cursor orders = getContentResolver().query(TipTrackerContract.OrdersContract.contentUri, new String[]{"_id"}, null, null, null)) {
            shiftStarted |= orders != null && orders.getCount() > 0;
        }
        menu.findItem(R.id.start_shift_menu_item).setVisible(!shiftStarted);
        menu.findItem(R.id.end_shift_menu_item).setVisible(shiftStarted);
        menu.findItem(R.id.edit_shift_menu_item).setVisible(getIntent().getBooleanExtra("dailyView", false));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.start_shift_menu_item || item.getItemId() == R.id.end_shift_menu_item) {
            boolean starting = item.getItemId() == R.id.start_shift_menu_item;
            startActivityForResult(new Intent(this, ShiftSetupActivity.class)
                    .putExtra("startingOrEndingShift", starting ? "startingShift" : "endingShift"), starting ? 1 : 2);
            return true;
        }
        if (item.getItemId() == R.id.edit_shift_menu_item) {
            startActivity(new Intent(this, ShiftSetupActivity.class)
                    .putExtra("shiftId", shiftIds[0]).putExtra("timePeriodString", timePeriod));
            return true;
        }
        if (item.getItemId() == R.id.transactions_menu_item) {
            // In the past shifts' list the transactions are those shifts' too.
            startActivity(new Intent(this, TransactionActivity.class).putExtras(getIntent()));
            return true;
        }
        if (item.getItemId() == R.id.search_menu_item) {
            startActivity(new Intent(this, SearchActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.settings_menu_item) {
            // Settings locks the store and mileage options once the current shift has orders.
            try (Cursor orders = getContentResolver().query(TipTrackerContract.OrdersContract.contentUri, new String[]{"_id"}, null, null, null)) {
                startActivity(new Intent(this, SettingsActivity.class).putExtra("bTipsAddedForCurrentShift", orders != null && orders.getCount() > 0));
            }
            return true;
        }
        if (item.getItemId() == R.id.main_menu_statistics) {
            startActivity(new Intent(this, StatisticsActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.shift_history_menu_item) {
            startActivity(new Intent(this, OrderHistoryMetadataActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (timePeriod == null) {
            return new CursorLoader(this, TipTrackerContract.OrdersContract.contentUri, null, null, null, "timestamp DESC");
        }
        String[] ids = shiftIds == null ? new String[0] : shiftIds;
        String[] marks = new String[ids.length];
        Arrays.fill(marks, "?");
        String selection = "shiftID IN (" + TextUtils.join(", ", marks) + ")";
        Uri uri = TipTrackerContract.OrderHistoryContract.contentUri;
        return new CursorLoader(this, uri, null, selection, ids, "timestamp DESC");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    private void bindOrderControls() {
        currentOrderTextView = findViewById(R.id.current_order_text_view);
        averageTipTextView = findViewById(R.id.average_tip_text_view);
        findViewById(R.id.orders_taken_at_once_button).setOnClickListener(view -> chooseOrdersTakenAtOnce());
        findViewById(R.id.enter_addresses_button).setOnClickListener(view -> enterAddresses());
        findViewById(R.id.add_tip_button).setOnClickListener(view ->
                startActivityForResult(new Intent(this, EnterTipAmountActivity.class), ENTER_TIP_REQUEST));
        findViewById(R.id.navigate_button).setOnClickListener(view -> {
            if (!slotHasAddress(1)) {
                Toast.makeText(this, "Enter the address of this order first", Toast.LENGTH_SHORT).show();
            } else {
                ActivityHelper.openNavigation(this, preferences, 1, false);
            }
        });
        findViewById(R.id.route_button).setOnClickListener(view -> {
            ArrayList<String> addresses = enteredAddresses(upcomingOrderCount());
            if (addresses.isEmpty()) {
                Toast.makeText(this, "Enter the addresses of your orders first", Toast.LENGTH_SHORT).show();
            } else {
                ActivityHelper.openGoogleMapsRoute(this, addresses);
            }
        });
        findViewById(R.id.navigate_to_store_button).setOnClickListener(view -> ActivityHelper.openNavigation(this, preferences, 1, true));
        findViewById(R.id.dispatch_map_button).setOnClickListener(view -> startActivity(new Intent(this, DispatchMapActivity.class)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        invalidateOptionsMenu(); // the shift may have been started or ended meanwhile
        showCurrentOrder();
        bindService(new Intent(this, ForegroundService.class), serviceConnection, BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(averageTipReceiver, new IntentFilter("average-tip-message"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(serviceConnection);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(averageTipReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2: the shift setup screen has saved the end of the shift
        if (requestCode == 2 && resultCode == RESULT_OK) ActivityHelper.closeShift(this, preferences);
        if (requestCode == ENTER_TIP_REQUEST && resultCode == RESULT_OK) {
            saveCurrentOrder(data);
            moveToNextOrder();
            showCurrentOrder();
        }
    }

    private int upcomingOrderCount() {
        return preferences.getInt("orders-taken-at-once-total-value", 1) - preferences.getInt("orders-taken-at-once-current-value", 1) + 1;
    }

    private String slotAddress(int slot) {
        return preferences.getString("user-selected-address" + slot, getString(R.string.enter_address_default_text));
    }

    private boolean slotHasAddress(int slot) {
        return !slotAddress(slot).equals(getString(R.string.enter_address_default_text));
    }

    /** The addresses entered for slots 1 to lastSlot. */
    private ArrayList<String> enteredAddresses(int lastSlot) {
        ArrayList<String> addresses = new ArrayList<>();
        for (int slot = 1; slot <= lastSlot; slot++) {
            if (slotHasAddress(slot)) {
                addresses.add(slotAddress(slot));
            }
        }
        return addresses;
    }

    private void showCurrentOrder() {
        currentOrderTextView.setText("Order " + preferences.getInt("orders-taken-at-once-current-value", 1) + " of "
                + preferences.getInt("orders-taken-at-once-total-value", 1) + ": " + slotAddress(1));
    }

    private void chooseOrdersTakenAtOnce() {
        String[] counts = new String[12];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = String.valueOf(i + 1);
        }
        new AlertDialog.Builder(this)
                .setTitle("Orders taken at once")
                .setItems(counts, (dialog, which) -> {
                    // the orders already delivered in this dispatch stay counted
                    preferences.edit().putInt("orders-taken-at-once-total-value",
                            Math.max(which + 1, preferences.getInt("orders-taken-at-once-current-value", 1))).apply();
                    showCurrentOrder();
                })
                .show();
    }

    private void enterAddresses() {
        LinearLayout fieldsLayout = new LinearLayout(this);
        fieldsLayout.setOrientation(LinearLayout.VERTICAL);
        EditText[] fields = new EditText[upcomingOrderCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new EditText(this);
            fields[i].setHint("Address of order " + (preferences.getInt("orders-taken-at-once-current-value", 1) + i));
            if (slotHasAddress(i + 1)) {
                fields[i].setText(slotAddress(i + 1));
            }
            fieldsLayout.addView(fields[i]);
        }
        new AlertDialog.Builder(this)
                .setTitle("Addresses")
                .setView(fieldsLayout)
                .setPositiveButton("Save", (dialog, which) -> saveAddresses(fields))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void saveAddresses(EditText[] fields) {
        SharedPreferences.Editor editor = preferences.edit();
        boolean addressEntered = false;
        for (int i = 0; i < fields.length; i++) {
            String address = fields[i].getText().toString().trim();
            addressEntered |= !address.isEmpty();
            if (!address.isEmpty() && !address.equals(slotAddress(i + 1))) {
                // geocode status 1 asks ForegroundService to find the address's position
                editor.putString("user-selected-address" + (i + 1), address)
                        .putString("user-selected-latitude" + (i + 1), "-999.0")
                        .putString("user-selected-longitude" + (i + 1), "-999.0")
                        .putBoolean("is-custom" + (i + 1), false)
                        .putInt("user-selected-geocode-status" + (i + 1), 1);
            }
        }
        if (!addressEntered) {
            Toast.makeText(this, "Enter an address first", Toast.LENGTH_SHORT).show();
            return;
        }
        editor.putBoolean("order-entry-needs-geocoding", true).apply();
        showCurrentOrder();
    }

    /** Inserts the current order (slot 1) with the tip that EnterTipAmountActivity returned. */
    private void saveCurrentOrder(Intent tip) {
        int current = preferences.getInt("orders-taken-at-once-current-value", 1);
        int total = preferences.getInt("orders-taken-at-once-total-value", 1);
        double tipAmount = tip.getDoubleExtra("tipAmount", 0);
        boolean split = tip.hasExtra("cashTipAmount");
        boolean credit = preferences.getBoolean("user_selected-payment-switch-checked1", true);
        boolean hasAddress = slotHasAddress(1);
        // without an address the service takes the order's position from the next GPS fix
        boolean locating = !hasAddress && preferences.getBoolean("location-awareness-enabled", false);
        double latitude = Double.parseDouble(preferences.getString("user-selected-latitude1", "-999.0"));
        double longitude = Double.parseDouble(preferences.getString("user-selected-longitude1", "-999.0"));
        String mileageOptionData = preferences.getString("mileage-option-data", "configure_later");
        // The service measures the whole set from its last order (-5555); the others wait (-5556).
        double distancePending = current == total ? -5555.0 : -5556.0;
        long now = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put("shiftID", preferences.getLong("current-shift-id", 1));
        values.put("timestamp", now);
        values.put("lastUserEditTimestamp", now);
        values.put("formattedTimeAndDate", new SimpleDateFormat("h:mm aa\nMMM d", Locale.US).format(new Date(now)));
        values.put("tipAmount", tipAmount);
        values.put("tipPaymentType", split ? 2 : credit ? 1 : 0);
        values.put("tipAmountPaidInCash", split ? tip.getDoubleExtra("cashTipAmount", 0) : credit ? 0 : tipAmount);
        values.put("tipAmountPaidInCredit", split ? tip.getDoubleExtra("creditTipAmount", 0) : credit ? tipAmount : 0);
        values.put("orderPriceAmountPaidInCash", 0.0);
        values.put("orderPriceAmountPaidInCredit", 0.0);
        values.put("address", hasAddress ? slotAddress(1) : locating ? "working..." : "No address entered");
        values.put("addressUnitNumber", "#"); // "#" marks an order without a unit number
        values.put("addressIsCustom", preferences.getBoolean("is-custom1", false) ? 1 : 0);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("geocodeStatus", hasAddress && latitude == -999.0 ? 1 : 0);
        values.put("needsLocationUpdate", locating ? 1 : 0);
        values.put("needsReverseGeocoding", 0);
        values.put("ordersTakenAtOnceCurrentValue", current);
        values.put("ordersTakenAtOnceTotalValue", total);
        values.put("mileageOptionData", mileageOptionData);
        values.put("mileage", mileageForOrder(mileageOptionData.split(","), current, distancePending));
        values.put("milesDriven", distancePending);
        values.put("earningsPerMilesDriven", distancePending);
        values.put("milesDrivenFetchMethod", 0);
        values.put("customerId", -3333L);
        values.put("customerPhoneNumber", "(987)654-3210"); // the marker of "no phone number"
        getContentResolver().insert(TipTrackerContract.OrdersContract.contentUri, values);

        preferences.edit()
                .putBoolean("order-entry-needs-geocoding", values.getAsInteger("geocodeStatus") == 1
                        || preferences.getBoolean("order-entry-needs-geocoding", false))
                .putBoolean("order-entry-needs-location-update", locating
                        || preferences.getBoolean("order-entry-needs-location-update", false))
                .putBoolean("order-entry-needs-driving-distance", true)
                .apply();
    }

    /**
     * The pay for one order under the chosen mileage option. Per-mile pay comes from the service's
     * driving distance; odometer and manual mileage are shared out when the shift ends.
     */
    private static double mileageForOrder(String[] mileageOption, int orderPosition, double distancePending) {
        switch (mileageOption[0]) {
            case "pay_per_delivery":
            case "dual_rates":
                return Double.parseDouble(mileageOption[1]);
            case "depends_on_orders_taken":
                return Double.parseDouble(mileageOption[Math.min(orderPosition, 4)]);
            case "pay_per_mile":
                return distancePending;
            default:
                return 0;
        }
    }

    /** Slot 1 is always the current order, so each upcoming order moves down one slot. */
    private void moveToNextOrder() {
        int current = preferences.getInt("orders-taken-at-once-current-value", 1);
        int total = preferences.getInt("orders-taken-at-once-total-value", 1);
        SharedPreferences.Editor editor = preferences.edit()
                .putInt("orders-taken-at-once-current-value", current < total ? current + 1 : 1)
                .putInt("orders-taken-at-once-total-value", current < total ? total : 1);
        for (int slot = 1; slot <= 12; slot++) {
            editor.putString("user-selected-address" + slot, slotAddress(slot + 1))
                    .putString("user-selected-latitude" + slot, preferences.getString("user-selected-latitude" + (slot + 1), "-999.0"))
                    .putString("user-selected-longitude" + slot, preferences.getString("user-selected-longitude" + (slot + 1), "-999.0"))
                    .putBoolean("is-custom" + slot, preferences.getBoolean("is-custom" + (slot + 1), false))
                    .putInt("user-selected-geocode-status" + slot, preferences.getInt("user-selected-geocode-status" + (slot + 1), 0));
        }
        editor.apply();
        averageTipTextView.setText("");
    }

    class OrderListAdapter extends CursorAdapter {
        OrderListAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.main_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(R.id.main_list_item_time_text_view))
                    .setText(cursor.getString(cursor.getColumnIndexOrThrow("formattedTimeAndDate")));
            ((TextView) view.findViewById(R.id.main_list_item_tip_text_view))
                    .setText(ActivityHelper.formatTipWithPaymentType(preferences,
                            cursor.getDouble(cursor.getColumnIndexOrThrow("tipAmount")), cursor.getInt(cursor.getColumnIndexOrThrow("tipPaymentType"))));
            ((TextView) view.findViewById(R.id.main_list_item_address_text_view))
                    .setText(cursor.getString(cursor.getColumnIndexOrThrow("address")));
        }
    }
}
