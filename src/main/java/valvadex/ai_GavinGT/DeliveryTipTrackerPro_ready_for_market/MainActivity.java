/*
 * Runs the delivery screen from SharedPreferences slots. Keys ending in 1 to 12 hold each upcoming
 * order of the current dispatch: address, position, unit, price, payment type, mileage rate and
 * phone number. Slot 1 is the order being delivered. Dialogs, the map picker and speech
 * recognition write these slots. A tip from EnterTipAmountActivity, or one spoken by voice, turns
 * slot 1 into a row of the orders table, and then moveToNextOrder shifts every slot down one. A
 * CursorLoader fills the list, either from the current orders table or from order history filtered
 * by shift ids. While the screen is started it binds ForegroundService and listens for its
 * average-tip broadcasts, and flags such as order-entry-needs-geocoding mark the work the saved
 * rows still need.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognizerIntent;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.michaelrocks.libphonenumber.android.NumberParseException;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes.DecimalInputFilter;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes.SkipFirstPhoneFormatWatcher;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.customer_info.SearchActivity;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.VoiceCorrectionsContract;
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
    /**
     * Default shared preferences. Besides settings, they hold the whole dispatch state: counters,
     * per-slot keys and pending-work flags.
     */
    SharedPreferences preferences;
    /**
     * Null for the current shift. It is set from the timePeriodString extra only when past shifts
     * are shown, and it then chooses the title, the loader's table and the extras a row click
     * passes on.
     */
    String timePeriod;
    /**
     * Shift ids from shiftIdsArray, each bound to one ? placeholder in onCreateLoader. When absent
     * they are treated as an empty list.
     */
    String[] shiftIds;
    OrderListAdapter adapter;
    /**
     * Request codes distinct from the 1, 2 and 1441 that onActivityResult also checks, so each
     * returning result can be told apart.
     */
    static final int ENTER_TIP_REQUEST = 1450;
    static final int VOICE_ENTRY_REQUEST = 1451;
    static final int AUDIO_PERMISSION_REQUEST = 1452;
    // where the driver paused between two entries, the recognised text holds a comma
    static final String VOICE_PAUSE = ",";
    TextView currentOrderTextView;
    TextView averageTipTextView;
    /**
     * Kept as a field so each row's Map button, built before the dialog exists, can dismiss it
     * before opening the map picker.
     */
    AlertDialog addressDialog;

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

        // Nothing to release here; the binding itself is undone in onStop.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    // The service sends the average tip once it has geocoded an upcoming order's address.
    final BroadcastReceiver averageTipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The average arrives already formatted as text. An empty string means there is no
            // earlier tip at that address, which selects the first message below.
            String averageTip = intent.getStringExtra("average-tip-for-address");
            String address = intent.getStringExtra("address-string");
            averageTipTextView.setText(averageTip.isEmpty() ? "No past tips at " + address
                    : "Average tip at " + address + ": " + ActivityHelper.getCurrencySymbol(preferences) + averageTip);
            showCurrentOrder();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are read before super.onCreate so the chosen theme is applied before any
        // view is created.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ActivityHelper.applyThemePreference(preferences);
        super.onCreate(savedInstanceState);
        ActivityHelper.applyStatusAndNavBarStyle(this);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.top_toolbar);
        setSupportActionBar(toolbar);

        // Both extras are absent on a normal launch. That leaves timePeriod null, which selects
        // current-shift mode throughout this class.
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

        // Loader id 0 is the only loader. onCreateLoader picks its table from timePeriod, so
        // timePeriod must already be set here.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        // Controls are bound for past shifts too; the line below only hides the panel that holds
        // them.
        bindOrderControls();
        // Past shifts' orders are only listed: the dispatch belongs to the current shift.
        if (timePeriod != null) findViewById(R.id.main_orders_panel).setVisibility(View.GONE);
        // Until the driver has been through the welcome flow once, the start opens it instead; the
        // flow opens this screen again when it is done.
        if (!preferences.getBoolean("user-completed-welcome-flow", false)) {
            // finish removes this screen, so backing out of the welcome flow does not return to a
            // screen the driver has not set up.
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
        // Only _id is queried, because just the row count matters. try-with-resources closes the
        // cursor, and a null cursor counts as no orders.
        try (Cursor orders = getContentResolver().query(TipTrackerContract.OrdersContract.contentUri, new String[]{"_id"}, null, null, null)) {
            shiftStarted |= orders != null && orders.getCount() > 0;
        }
        // Exactly one of Start shift and End shift is visible at a time.
        menu.findItem(R.id.start_shift_menu_item).setVisible(!shiftStarted);
        menu.findItem(R.id.end_shift_menu_item).setVisible(shiftStarted);
        // Editing is offered only when the launching intent carried dailyView, because the edit
        // item sends shiftIds[0].
        menu.findItem(R.id.edit_shift_menu_item).setVisible(getIntent().getBooleanExtra("dailyView", false));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.start_shift_menu_item || item.getItemId() == R.id.end_shift_menu_item) {
            boolean starting = item.getItemId() == R.id.start_shift_menu_item;
            // Request code 1 starts a shift and 2 ends one. Only 2 is acted on in
            // onActivityResult, where RESULT_OK closes the shift.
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
        // Current shift: every row of the orders table, newest first.
        if (timePeriod == null) {
            return new CursorLoader(this, TipTrackerContract.OrdersContract.contentUri, null, null, null, "timestamp DESC");
        }
        // One ? per id keeps the ids as bound arguments. For example, ids {"4","7"} give the
        // selection shiftID IN (?, ?) with arguments {"4","7"}, read from the order history table.
        String[] ids = shiftIds == null ? new String[0] : shiftIds;
        String[] marks = new String[ids.length];
        Arrays.fill(marks, "?");
        String selection = "shiftID IN (" + TextUtils.join(", ", marks) + ")";
        Uri uri = TipTrackerContract.OrderHistoryContract.contentUri;
        return new CursorLoader(this, uri, null, selection, ids, "timestamp DESC");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the old cursor, which is correct here because the loader owns
        // and closes its cursors.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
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
            // Turn-by-turn navigation needs slot 1's address, so an empty slot only shows a hint.
            if (!slotHasAddress(1)) {
                Toast.makeText(this, "Enter the address of this order first", Toast.LENGTH_SHORT).show();
            } else {
                ActivityHelper.openNavigation(this, preferences, 1, false);
            }
        });
        findViewById(R.id.route_button).setOnClickListener(view -> {
            // Only upcoming slots that hold an address are routed, in slot order. Empty slots in
            // between are skipped rather than ending the list.
            ArrayList<String> addresses = enteredAddresses(upcomingOrderCount());
            if (addresses.isEmpty()) {
                Toast.makeText(this, "Enter the addresses of your orders first", Toast.LENGTH_SHORT).show();
            } else {
                ActivityHelper.openGoogleMapsRoute(this, addresses);
            }
        });
        findViewById(R.id.navigate_to_store_button).setOnClickListener(view -> ActivityHelper.openNavigation(this, preferences, 1, true));
        findViewById(R.id.dispatch_map_button).setOnClickListener(view -> startActivity(new Intent(this, DispatchMapActivity.class)));
        findViewById(R.id.order_price_button).setOnClickListener(view -> enterOrderPrice());
        findViewById(R.id.payment_type_button).setOnClickListener(view -> {
            // true is a card payment, as on the tip keypad
            preferences.edit().putBoolean("user_selected-payment-switch-checked1",
                    !preferences.getBoolean("user_selected-payment-switch-checked1", true)).apply();
            showCurrentOrder();
        });
        findViewById(R.id.mileage_rate_button).setOnClickListener(view -> chooseMileageRate());
        findViewById(R.id.voice_entry_button).setOnClickListener(view -> {
            // Without the record-audio permission it is requested first, and
            // onRequestPermissionsResult starts voice entry once the permission is granted.
            if (ActivityHelper.hasAudioPermission(this)) {
                startVoiceEntry();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION_REQUEST);
            }
        });
        // The current order's address and phone number do the shortcut actions of Advanced settings.
        currentOrderTextView.setOnClickListener(view -> doAddressAction(slotHasAddress(1) ? preferences.getString("address_shortcut", "Start navigation") : "Change address"));
        // Without a number, a tap opens number entry instead of the configured phone shortcut.
        findViewById(R.id.current_order_phone_text_view).setOnClickListener(view -> doPhoneAction(slotHasPhoneNumber(1) ? preferences.getString("phone_shortcut", "Dial number") : "Change number"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        invalidateOptionsMenu(); // the shift may have been started or ended meanwhile
        showCurrentOrder();
        // Bound here and unbound in onStop, so the service is bound only while this screen is
        // visible. BIND_AUTO_CREATE creates the service if it is not running.
        bindService(new Intent(this, ForegroundService.class), serviceConnection, BIND_AUTO_CREATE);
        // Registered for the same started span as the binding, so the receiver only writes to
        // views while the screen is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(averageTipReceiver, new IntentFilter("average-tip-message"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the bindService in onStart. Unbinding a connection that was never bound
        // throws, so the two calls must stay paired.
        unbindService(serviceConnection);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(averageTipReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2: the shift setup screen has saved the end of the shift
        if (requestCode == 2 && resultCode == RESULT_OK) ActivityHelper.closeShift(this, preferences);
        // 1441: the map picker returns an address, its position and the unit for one slot
        if (requestCode == 1441 && resultCode == RESULT_OK && data.getStringExtra("addressString") != null) {
            // The slot defaults to 1 when the picker returns none.
            int slot = data.getIntExtra("upcomingOrderNumber", 1);
            SharedPreferences.Editor editor = preferences.edit();
            // The unit and address go into one editor and a single apply, so anything reading the
            // slot sees both changes together.
            putSlotUnit(editor, slot, data.getStringExtra("newUnitNumberString"));
            // -999.0 is the no-position marker, which putSlotAddress turns into geocode status 1.
            putSlotAddress(editor, slot, data.getStringExtra("addressString"), data.getDoubleExtra("latitude", -999.0),
                    data.getDoubleExtra("longitude", -999.0), data.getBooleanExtra("isCustomAddress", false));
            editor.apply();
            showCurrentOrder();
        }
        if (requestCode == VOICE_ENTRY_REQUEST && resultCode == RESULT_OK) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first result, the recognizer's best match, is used.
            if (results != null && !results.isEmpty()) {
                enterByVoice(results.get(0));
            }
        }
        if (requestCode == ENTER_TIP_REQUEST && resultCode == RESULT_OK) {
            // Order matters here. saveCurrentOrder reads slot 1 and the current and total counters
            // before moveToNextOrder shifts them, and only then is the new slot 1 shown. apply
            // updates the in-memory values at once, so each step sees the previous step's writes.
            saveCurrentOrder(data);
            moveToNextOrder();
            showCurrentOrder();
        }
    }

    private int upcomingOrderCount() {
        // Orders left in the dispatch, counting the current one. For example, total 3 and current
        // 2 give 2, held in slots 1 and 2.
        return preferences.getInt("orders-taken-at-once-total-value", 1) - preferences.getInt("orders-taken-at-once-current-value", 1) + 1;
    }

    private String slotAddress(int slot) {
        // An unset slot returns the placeholder text, which slotHasAddress compares against.
        return preferences.getString("user-selected-address" + slot, getString(R.string.enter_address_default_text));
    }

    /** The slot's unit number, "#" when it has none. */
    private String slotUnit(int slot) {
        return preferences.getString("user-selected-unit-number" + slot, "#");
    }

    /** Puts a slot's unit number; none (null or empty) is stored as "#". */
    private void putSlotUnit(SharedPreferences.Editor editor, int slot, String unit) {
        editor.putString("user-selected-unit-number" + slot, unit == null || unit.isEmpty() ? "#" : unit);
    }

    private boolean slotHasAddress(int slot) {
        // A slot holding exactly the placeholder string counts as empty, so an empty slot and the
        // placeholder text cannot be told apart.
        return !slotAddress(slot).equals(getString(R.string.enter_address_default_text));
    }

    /** The addresses entered for slots 1 to lastSlot. */
    private ArrayList<String> enteredAddresses(int lastSlot) {
        ArrayList<String> addresses = new ArrayList<>();
        // Slots are 1-based, so a lastSlot of 0 or less yields an empty list.
        for (int slot = 1; slot <= lastSlot; slot++) {
            if (slotHasAddress(slot)) {
                addresses.add(slotAddress(slot));
            }
        }
        return addresses;
    }

    private void showCurrentOrder() {
        // For example, current 2, total 3 and unit 4B show as "Order 2 of 3: 12 Main St #4B". A
        // unit of "#" adds nothing.
        currentOrderTextView.setText("Order " + preferences.getInt("orders-taken-at-once-current-value", 1) + " of "
                + preferences.getInt("orders-taken-at-once-total-value", 1) + ": " + slotAddress(1)
                + (slotUnit(1).equals("#") ? "" : " #" + slotUnit(1)));
        ((TextView) findViewById(R.id.current_order_phone_text_view)).setText(slotPhoneNumber(1));
        // The route button appears only when the nav-all setting is on.
        findViewById(R.id.route_button).setVisibility(preferences.getBoolean("nav-all", false) ? View.VISIBLE : View.GONE);
        double price = currentOrderPrice();
        ((Button) findViewById(R.id.order_price_button)).setText(price == -8888 ? "Price"
                : "Price " + ActivityHelper.getCurrencySymbol(preferences) + ActivityHelper.formatTwoDecimals(price));
        ((Button) findViewById(R.id.payment_type_button)).setText(preferences.getBoolean("user_selected-payment-switch-checked1", true) ? "Card" : "Cash");
        // mileage-option-data is a comma-separated list whose first field names the option and
        // whose later fields hold its rates. The configure_later default yields a single field.
        String[] mileageOption = preferences.getString("mileage-option-data", "configure_later").split(",");
        Button mileageRateButton = findViewById(R.id.mileage_rate_button);
        // Only dual_rates lets the driver pick a rate per order.
        boolean dualRates = mileageOption[0].equals("dual_rates");
        mileageRateButton.setVisibility(dualRates ? View.VISIBLE : View.GONE);
        if (dualRates) {
            mileageRateButton.setText("Rate " + chosenMileage(mileageOption));
        }
    }

    /** A slot's order price saved under the key, or -8888, the app's "no price entered". */
    private double orderPrice(String key) {
        String price = preferences.getString(key, "");
        // Anything non-numeric, including the empty default and the empty string that
        // saveOrderPrice writes, reads as -8888.
        return ActivityHelper.isNumeric(price) ? Double.parseDouble(price) : -8888;
    }

    /** The current order's price, cash and card together, or -8888 when neither is entered. */
    private double currentOrderPrice() {
        double cashPrice = orderPrice("user-selected-order-price-cash1");
        double creditPrice = orderPrice("user-selected-order-price-credit1");
        // When only one half is set, the missing half counts as 0. For example, cash 5 with no
        // card price gives 5, while both missing stays -8888.
        return cashPrice == -8888 && creditPrice == -8888 ? -8888 : Math.max(cashPrice, 0) + Math.max(creditPrice, 0);
    }

    /** With dual rates, the rate chosen for the current order; the short-trip rate until one is. */
    private String chosenMileage(String[] mileageOption) {
        String chosen = preferences.getString("user-selected-mileage-amount1", "none");
        // "none" is the unset value. moveToNextOrder also shifts it into slot 1 when the next slot
        // has no rate.
        return chosen.equals("none") ? mileageOption[1] : chosen;
    }

    private void chooseMileageRate() {
        // Fields 1 and 2 hold the short and long rates. The chosen item's rate text is stored as
        // slot 1's rate, so picking the second item (which 1) stores rates[2].
        String[] rates = preferences.getString("mileage-option-data", "configure_later").split(",");
        new AlertDialog.Builder(this)
                .setTitle("Mileage rate of this order")
                .setItems(new String[]{"Short delivery: " + rates[1], "Long delivery: " + rates[2]}, (dialog, which) -> {
                    preferences.edit().putString("user-selected-mileage-amount1", rates[which + 1]).apply();
                    showCurrentOrder();
                })
                .show();
    }

    /** The current order's price, paid in cash, by card or both, as OrderDetailsActivity takes it. */
    private void enterOrderPrice() {
        View layout = LayoutInflater.from(this).inflate(R.layout.enter_order_price_alert_dialog_layout, null);
        EditText cashEditText = layout.findViewById(R.id.enter_order_total_cash_alert_dialog_edit_text);
        EditText creditEditText = layout.findViewById(R.id.enter_order_total_credit_alert_dialog_edit_text);
        cashEditText.setFilters(new InputFilter[]{new DecimalInputFilter(false)});
        creditEditText.setFilters(new InputFilter[]{new DecimalInputFilter(false)});
        // Prefilled with slot 1's stored prices so the dialog edits rather than replaces them.
        cashEditText.setText(preferences.getString("user-selected-order-price-cash1", ""));
        creditEditText.setText(preferences.getString("user-selected-order-price-credit1", ""));
        ActivityHelper.setupSwapAmountsButton(this, cashEditText, creditEditText, layout.findViewById(R.id.swap_button));
        new AlertDialog.Builder(this)
                .setTitle("Order price")
                .setView(layout)
                .setPositiveButton("SUBMIT", (dialog, which) -> saveOrderPrice(cashEditText.getText().toString(), creditEditText.getText().toString()))
                .setNegativeButton("CANCEL", null)
                .setNeutralButton("CLEAR", (dialog, which) -> saveOrderPrice("", ""))
                .show();
    }

    private void saveOrderPrice(String cash, String credit) {
        // Non-numeric input is stored as empty, which orderPrice reads as no price. CLEAR passes
        // two empty strings, which take the same path.
        preferences.edit()
                .putString("user-selected-order-price-cash1", ActivityHelper.isNumeric(cash) ? cash : "")
                .putString("user-selected-order-price-credit1", ActivityHelper.isNumeric(credit) ? credit : "")
                .apply();
        showCurrentOrder();
    }

    private void chooseOrdersTakenAtOnce() {
        // Choices run from 1 to 12, matching the 12 address slots that moveToNextOrder shifts.
        String[] counts = new String[12];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = String.valueOf(i + 1);
        }
        // For example, on order 3 of 4, choosing 2 stores a total of 3, so the current order stays
        // inside the dispatch.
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
        // One field per upcoming order, where field i edits slot i+1. The hint numbers each field
        // within the whole dispatch, so current 2 and total 4 give three fields hinted orders 2, 3
        // and 4.
        EditText[] fields = new EditText[upcomingOrderCount()];
        for (int i = 0; i < fields.length; i++) {
            // Declared per iteration so each Map button's lambda captures its own slot.
            int slot = i + 1;
            fields[i] = new EditText(this);
            fields[i].setHint("Address of order " + (preferences.getInt("orders-taken-at-once-current-value", 1) + i));
            if (slotHasAddress(slot)) {
                // the unit is typed after the address, as splitAddressAndUnit reads it back
                fields[i].setText(slotAddress(slot) + (slotUnit(slot).equals("#") ? "" : " unit " + slotUnit(slot)));
            }
            Button mapButton = new Button(this);
            mapButton.setText("Map");
            mapButton.setOnClickListener(view -> {
                addressDialog.dismiss();
                // Positions are stored as strings. -999.0 means none, and the picker then receives
                // null instead of a point.
                double latitude = Double.parseDouble(preferences.getString("user-selected-latitude" + slot, "-999.0"));
                double longitude = Double.parseDouble(preferences.getString("user-selected-longitude" + slot, "-999.0"));
                // The unit goes along without its "#" marker, as an empty string when the slot has
                // none.
                ActivityHelper.openPickLocationMap(this, latitude == -999.0 ? null : new LatLng(latitude, longitude), slot,
                        slotUnit(slot).equals("#") ? "" : slotUnit(slot));
            });
            LinearLayout row = new LinearLayout(this);
            // Width 0 with weight 1 lets the field take whatever width the Map button leaves.
            row.addView(fields[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(mapButton);
            fieldsLayout.addView(row);
        }
        // Stored before the Map buttons can be tapped, since their listeners dismiss it.
        addressDialog = new AlertDialog.Builder(this)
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
            // Each field is split back into address and unit, the reverse of the " unit " joining
            // that enterAddresses did.
            String[] addressAndUnit = ActivityHelper.splitAddressAndUnit(fields[i].getText().toString().trim());
            String address = addressAndUnit[0];
            addressEntered |= !address.isEmpty();
            // An empty field leaves its slot untouched rather than clearing it.
            if (!address.isEmpty()) {
                putSlotUnit(editor, i + 1, addressAndUnit[1]);
            }
            // Only a changed address is rewritten, so an unchanged one keeps its position and
            // geocode status while its unit may still change.
            if (!address.isEmpty() && !address.equals(slotAddress(i + 1))) {
                putSlotAddress(editor, i + 1, address, -999.0, -999.0, false);
            }
        }
        // Returning without apply discards the whole editor, including any unit changes written
        // above.
        if (!addressEntered) {
            Toast.makeText(this, "Enter an address first", Toast.LENGTH_SHORT).show();
            return;
        }
        // The flag and all slot changes are applied together. The flag tells the service that
        // slots marked with status 1 are waiting for a position.
        editor.putBoolean("order-entry-needs-geocoding", true).apply();
        showCurrentOrder();
        // false selects the address quick actions.
        offerQuickActions(false);
    }

    /**
     * Puts a slot's address with its position. Without a position (-999) geocode status 1 asks
     * ForegroundService to find it.
     */
    private void putSlotAddress(SharedPreferences.Editor editor, int slot, String address, double latitude, double longitude, boolean isCustom) {
        // The status is 1 exactly when the latitude is the -999.0 marker; the longitude is not
        // looked at.
        editor.putString("user-selected-address" + slot, address)
                .putString("user-selected-latitude" + slot, String.valueOf(latitude))
                .putString("user-selected-longitude" + slot, String.valueOf(longitude))
                .putBoolean("is-custom" + slot, isCustom)
                .putInt("user-selected-geocode-status" + slot, latitude == -999.0 ? 1 : 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults means the request was interrupted, so nothing starts.
        if (requestCode == AUDIO_PERMISSION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startVoiceEntry();
        }
    }

    /** Starts the device's speech recognizer; the voice input delay lengthens the silence it waits for. */
    private void startVoiceEntry() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PROMPT, "Say the addresses, pausing between them");
        // 0, the default, leaves the recognizer's own silence timing unchanged.
        long delay = preferences.getInt("delay-for-speech-recognizer-in-millis", 0);
        if (delay > 0) {
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, delay)
                    .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, delay);
        }
        try {
            // The transcript returns to onActivityResult under VOICE_ENTRY_REQUEST.
            startActivityForResult(intent, VOICE_ENTRY_REQUEST);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "This device has no speech recognizer", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Enters what the driver said: the voice corrections are applied, then each entry between two
     * pauses is an address for the next upcoming slot (with its unit), or a price, unit, tip or
     * amount received of the current order. A tip or an amount received saves the current order.
     */
    private void enterByVoice(String heard) {
        // Each stored correction replaces whole-word, case-insensitive matches of its original.
        // Quoting keeps regex characters in both texts literal, so a correction from "main" to
        // "Maine" turns "12 main st" into "12 Maine st".
        try (Cursor corrections = getContentResolver().query(VoiceCorrectionsContract.contentUri, new String[]{"original", "replacement"}, null, null, null)) {
            while (corrections != null && corrections.moveToNext()) {
                heard = heard.replaceAll("(?i)\\b" + Pattern.quote(corrections.getString(0)) + "\\b", Matcher.quoteReplacement(corrections.getString(1)));
            }
        }
        // The text is split at each pause comma, and the helper then normalises the pieces before
        // each entry is classified below.
        ArrayList<String> entries = ActivityHelper.normalizeOrderEntries(new ArrayList<>(Arrays.asList(heard.split(VOICE_PAUSE))), VOICE_PAUSE);
        SharedPreferences.Editor editor = preferences.edit();
        // Counts the address slots filled by voice. Counting always starts at slot 1, so spoken
        // addresses overwrite slots 1 onward.
        int slot = 0;
        boolean entered = false;
        boolean needsGeocoding = false;
        // Boxed so that null ("not said") can be told apart from a spoken 0.
        Double tip = null;
        Double amountReceived = null;
        for (String entry : entries) {
            // Strips everything up to the first " equals ", so "tip amount equals 4.50" gives
            // "4.50". An entry without " equals " is left whole and is treated as an address
            // below.
            String value = entry.replaceFirst("^.*? equals ", "");
            if (entry.startsWith("price equals ")) {
                // the price is paid as the current order's payment type says
                editor.putString(preferences.getBoolean("user_selected-payment-switch-checked1", true)
                        ? "user-selected-order-price-credit1" : "user-selected-order-price-cash1", value);
            } else if (entry.startsWith("unit equals ")) {
                editor.putString("user-selected-unit-number1", ActivityHelper.normalizeUnitNumber(value));
            } else if (entry.startsWith("tip amount equals ")) {
                tip = Double.parseDouble(value);
            } else if (entry.startsWith("amount received equals ")) {
                amountReceived = Double.parseDouble(value);
            } else if (!entry.isEmpty() && !ActivityHelper.isNumeric(entry) && slot < 12) {
                String[] addressAndUnit = ActivityHelper.splitAddressAndUnit(entry);
                slot++;
                putSlotUnit(editor, slot, addressAndUnit[1]);
                // a past order's address takes its stored position at once
                Address known = new ActivityHelper.AddressGeocoder(this, addressAndUnit[0], true).call();
                if (known != null) {
                    // The stored address line replaces the spoken text, and a URL of "1" marks the
                    // address as custom.
                    putSlotAddress(editor, slot, known.getAddressLine(0), known.getLatitude(), known.getLongitude(), "1".equals(known.getUrl()));
                } else {
                    putSlotAddress(editor, slot, addressAndUnit[0], -999.0, -999.0, false);
                }
                // a past order stored without a position is looked up as a new address is
                needsGeocoding |= known == null || known.getLatitude() == -999.0;
            } else {
                // Skipped entries leave entered unchanged, so an utterance made only of skipped
                // entries shows the toast below.
                continue;
            }
            entered = true;
        }
        if (!entered) {
            Toast.makeText(this, "No address or amount was heard", Toast.LENGTH_SHORT).show();
            return;
        }
        int current = preferences.getInt("orders-taken-at-once-current-value", 1);
        // more addresses than upcoming orders add orders to the dispatch
        editor.putInt("orders-taken-at-once-total-value", Math.max(preferences.getInt("orders-taken-at-once-total-value", 1), current + slot - 1));
        if (needsGeocoding) {
            editor.putBoolean("order-entry-needs-geocoding", true);
        }
        editor.apply();
        double price = currentOrderPrice();
        // With no price set, the amount received is ignored and only a spoken tip is saved.
        if (amountReceived != null && price != -8888) {
            // the tip is what was received beyond the price, as the keypad's calculator takes it
            tip = amountReceived - price;
        }
        if (tip != null) {
            // The spoken tip takes the same path as a keypad result: an intent holding only
            // tipAmount, so it is saved as a single cash or card tip and the dispatch moves on.
            saveCurrentOrder(new Intent().putExtra("tipAmount", tip));
            moveToNextOrder();
        }
        showCurrentOrder();
    }

    /** Inserts the current order (slot 1) with the tip that EnterTipAmountActivity returned. */
    private void saveCurrentOrder(Intent tip) {
        int current = preferences.getInt("orders-taken-at-once-current-value", 1);
        int total = preferences.getInt("orders-taken-at-once-total-value", 1);
        // A missing tipAmount counts as 0, which saves the order with payment type 3, no tip.
        double tipAmount = tip.getDoubleExtra("tipAmount", 0);
        // A split tip is recognised by the presence of cashTipAmount alone.
        boolean split = tip.hasExtra("cashTipAmount");
        boolean credit = preferences.getBoolean("user_selected-payment-switch-checked1", true);
        // 0 cash, 1 card, 2 both, 3 no tip, as OrderDetailsActivity saves them
        int paymentType = tipAmount == 0 ? 3 : split ? 2 : credit ? 1 : 0;
        boolean hasAddress = slotHasAddress(1);
        // without an address the service takes the order's position from the next GPS fix
        boolean locating = !hasAddress && preferences.getBoolean("location-awareness-enabled", false);
        // Positions are read as slot 1 holds them; an order whose address is still waiting for
        // geocoding keeps -999.0 here.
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
        // Formatted once, in the US locale, with a line break between time and date, exactly as
        // the list row shows it.
        values.put("formattedTimeAndDate", new SimpleDateFormat("h:mm aa\nMMM d", Locale.US).format(new Date(now)));
        values.put("tipAmount", tipAmount);
        values.put("tipPaymentType", paymentType);
        // For a split tip the two returned parts are stored. Otherwise the whole tip goes to the
        // column of its type and 0 to the other, so a cash tip of 4 stores 4 and 0.
        values.put("tipAmountPaidInCash", split ? tip.getDoubleExtra("cashTipAmount", 0) : paymentType == 0 ? tipAmount : 0);
        values.put("tipAmountPaidInCredit", split ? tip.getDoubleExtra("creditTipAmount", 0) : paymentType == 1 ? tipAmount : 0);
        // Unset prices keep -8888 in these columns.
        values.put("orderPriceAmountPaidInCash", orderPrice("user-selected-order-price-cash1"));
        values.put("orderPriceAmountPaidInCredit", orderPrice("user-selected-order-price-credit1"));
        // "working..." marks an address that the service fills in from the next location fix.
        values.put("address", hasAddress ? slotAddress(1) : locating ? "working..." : "No address entered");
        values.put("addressUnitNumber", slotUnit(1)); // "#" marks an order without a unit number
        values.put("addressIsCustom", preferences.getBoolean("is-custom1", false) ? 1 : 0);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        // Status 1 applies only to an entered address that has no position yet.
        values.put("geocodeStatus", hasAddress && latitude == -999.0 ? 1 : 0);
        values.put("needsLocationUpdate", locating ? 1 : 0);
        values.put("needsReverseGeocoding", 0);
        values.put("ordersTakenAtOnceCurrentValue", current);
        values.put("ordersTakenAtOnceTotalValue", total);
        values.put("mileageOptionData", mileageOptionData);
        // Under pay_per_mile, the mileage and both distance columns hold the same pending marker
        // until the distance is known.
        values.put("mileage", mileageForOrder(mileageOptionData.split(","), current, distancePending));
        values.put("milesDriven", distancePending);
        values.put("earningsPerMilesDriven", distancePending);
        values.put("milesDrivenFetchMethod", 0);
        // -3333 is the no-customer default that every phone slot in this class uses.
        values.put("customerId", preferences.getLong("customer-id-for-user-selected-phone-number1", -3333L));
        values.put("customerPhoneNumber", slotHasPhoneNumber(1) ? slotPhoneNumber(1) : "(987)654-3210"); // the marker of "no phone number"
        getContentResolver().insert(TipTrackerContract.OrdersContract.contentUri, values);

        // Each needs flag is ORed with its stored value, so a flag an earlier order set stays set
        // until something else clears it.
        preferences.edit()
                .putBoolean("order-entry-needs-geocoding", values.getAsInteger("geocodeStatus") == 1
                        || preferences.getBoolean("order-entry-needs-geocoding", false))
                .putBoolean("order-entry-needs-location-update", locating
                        || preferences.getBoolean("order-entry-needs-location-update", false))
                .putBoolean("order-entry-needs-driving-distance", true)
                // a shift that was never started runs from its first tip (ShiftSetupActivity, StatisticsActivity)
                .putLong("timestamp-of-first-tip-of-shift", preferences.getLong("timestamp-of-first-tip-of-shift", now))
                .apply();
    }

    /**
     * The pay for one order under the chosen mileage option. Per-mile pay comes from the service's
     * driving distance; odometer and manual mileage are shared out when the shift ends.
     */
    private double mileageForOrder(String[] mileageOption, int orderPosition, double distancePending) {
        // For example, "pay_per_delivery,2.5" gives 2.5 for every order.
        switch (mileageOption[0]) {
            case "pay_per_delivery":
                return Double.parseDouble(mileageOption[1]);
            case "dual_rates":
                return Double.parseDouble(chosenMileage(mileageOption));
            case "depends_on_orders_taken":
                // Fields 1 to 4 hold the rates for the first, second, third and any later order of
                // the dispatch, so the fifth order reads field 4.
                return Double.parseDouble(mileageOption[Math.min(orderPosition, 4)]);
            case "pay_per_mile":
                return distancePending;
            default:
                // Every other option, configure_later included, stores 0 per order.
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
        // Each slot copies the one above it. Slot 12 copies slot 13's unset defaults (placeholder
        // address, -999.0 position, "#" unit, empty prices, "none" rate), which empties it.
        for (int slot = 1; slot <= 12; slot++) {
            editor.putString("user-selected-address" + slot, slotAddress(slot + 1))
                    .putString("user-selected-latitude" + slot, preferences.getString("user-selected-latitude" + (slot + 1), "-999.0"))
                    .putString("user-selected-longitude" + slot, preferences.getString("user-selected-longitude" + (slot + 1), "-999.0"))
                    .putBoolean("is-custom" + slot, preferences.getBoolean("is-custom" + (slot + 1), false))
                    .putInt("user-selected-geocode-status" + slot, preferences.getInt("user-selected-geocode-status" + (slot + 1), 0))
                    .putString("user-selected-unit-number" + slot, slotUnit(slot + 1))
                    .putString("user-selected-order-price-cash" + slot, preferences.getString("user-selected-order-price-cash" + (slot + 1), ""))
                    .putString("user-selected-order-price-credit" + slot, preferences.getString("user-selected-order-price-credit" + (slot + 1), ""))
                    .putString("user-selected-mileage-amount" + slot, preferences.getString("user-selected-mileage-amount" + (slot + 1), "none"))
                    // the last slot keeps its payment type, which the default payment setting gave it
                    .putBoolean("user_selected-payment-switch-checked" + slot, preferences.getBoolean("user_selected-payment-switch-checked" + Math.min(slot + 1, 12), true))
                    .putString("user-selected-phone-number" + slot, slotPhoneNumber(slot + 1))
                    .putLong("customer-id-for-user-selected-phone-number" + slot, preferences.getLong("customer-id-for-user-selected-phone-number" + (slot + 1), -3333L));
        }
        editor.apply();
        // The average shown belonged to the order just saved.
        averageTipTextView.setText("");
    }

    private String slotPhoneNumber(int slot) {
        return preferences.getString("user-selected-phone-number" + slot, getString(R.string.enter_phone_number_default_text));
    }

    private boolean slotHasPhoneNumber(int slot) {
        // As with addresses, the placeholder text marks an empty slot.
        return !slotPhoneNumber(slot).equals(getString(R.string.enter_phone_number_default_text));
    }

    /** A field for each upcoming order's phone number, formatted as it is typed. */
    private void enterPhoneNumbers() {
        LinearLayout fieldsLayout = new LinearLayout(this);
        fieldsLayout.setOrientation(LinearLayout.VERTICAL);
        // One field per upcoming order, with the same slot mapping and hint numbering as in
        // enterAddresses.
        EditText[] fields = new EditText[upcomingOrderCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new EditText(this);
            fields[i].setInputType(InputType.TYPE_CLASS_PHONE);
            fields[i].setHint("Phone number of order " + (preferences.getInt("orders-taken-at-once-current-value", 1) + i));
            if (slotHasPhoneNumber(i + 1)) {
                fields[i].setText(slotPhoneNumber(i + 1));
            }
            // US is used until a country is selected, and the watcher formats the number as it is
            // typed.
            fields[i].addTextChangedListener(new SkipFirstPhoneFormatWatcher(preferences.getString("selected-country-code", "US")));
            fieldsLayout.addView(fields[i]);
        }
        new AlertDialog.Builder(this)
                .setTitle("Customer phone numbers")
                .setView(fieldsLayout)
                .setPositiveButton("Save", (dialog, which) -> savePhoneNumbers(fields))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void savePhoneNumbers(EditText[] fields) {
        SharedPreferences.Editor editor = preferences.edit();
        boolean phoneNumberEntered = false;
        for (int i = 0; i < fields.length; i++) {
            String phoneNumber = fields[i].getText().toString().trim();
            // A blank field keeps its slot's existing number.
            if (phoneNumber.isEmpty()) {
                continue;
            }
            try {
                // A single unparsable number aborts the whole save before apply, so none of the
                // fields are saved.
                phoneNumber = OrderDetailsActivity.formatPhoneNumber(this, preferences, phoneNumber);
            } catch (NumberParseException e) {
                Toast.makeText(this, "Invalid phone number entered", Toast.LENGTH_SHORT).show();
                return;
            }
            phoneNumberEntered = true;
            // An unchanged number keeps the customer id already linked to it.
            if (!phoneNumber.equals(slotPhoneNumber(i + 1))) {
                // a new number has no customer yet; OrderDetailsActivity links one to it
                editor.putString("user-selected-phone-number" + (i + 1), phoneNumber)
                        .putLong("customer-id-for-user-selected-phone-number" + (i + 1), -3333L);
            }
        }
        if (!phoneNumberEntered) {
            Toast.makeText(this, "Enter a phone number first", Toast.LENGTH_SHORT).show();
            return;
        }
        editor.apply();
        showCurrentOrder();
        // true selects the phone quick actions.
        offerQuickActions(true);
    }

    static final String[] PHONE_ACTIONS = {"Dial number", "Send text message", "Change number", "Clear number"};
    static final String[] ADDRESS_ACTIONS = {"Start navigation", "Change address", "Clear address"};

    /** Once the current order's number or address is entered, offers its actions if quick-actions-option-chosen enables them. */
    private void offerQuickActions(boolean forPhoneNumber) {
        // Quick actions are on by default. Any value other than the three checked below turns them
        // off for both kinds.
        String option = preferences.getString("quick-actions-option-chosen", "All enabled");
        String[] actions = forPhoneNumber ? PHONE_ACTIONS : ADDRESS_ACTIONS;
        // The menu is offered only when slot 1 now holds the entry, since every action works on
        // slot 1.
        if ((forPhoneNumber ? slotHasPhoneNumber(1) : slotHasAddress(1)) && (option.equals("All enabled")
                || option.equals(forPhoneNumber ? "Enabled for phone numbers" : "Enabled for delivery addresses"))) {
            new AlertDialog.Builder(this)
                    .setTitle("Quick actions")
                    .setItems(actions, (dialog, which) -> {
                        if (forPhoneNumber) doPhoneAction(actions[which]);
                        else doAddressAction(actions[which]);
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        }
    }

    /** An action of phone_shortcut on the current order's phone number. */
    private void doPhoneAction(String action) {
        switch (action) {
            case "Dial number":
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + slotPhoneNumber(1))));
                break;
            case "Send text message":
                // The default message has the price text appended as the include-price setting
                // chooses, built from slot 1's stored cash and card prices.
                TextMessageActivity.sendTextMessage(this, slotPhoneNumber(1), preferences.getString("default-text-message", "")
                        + TextMessageActivity.priceSuffix(preferences.getInt("include-price", 0), ActivityHelper.getCurrencySymbol(preferences),
                        preferences.getString("user-selected-order-price-cash1", ""), preferences.getString("user-selected-order-price-credit1", "")));
                break;
            case "Change number":
                enterPhoneNumbers();
                break;
            case "Clear number":
                // Removing the keys brings back the placeholder number and the -3333 customer
                // default.
                preferences.edit().remove("user-selected-phone-number1").remove("customer-id-for-user-selected-phone-number1").apply();
                showCurrentOrder();
                break;
            default: // "Customer profile"
                ActivityHelper.showProDialog(this, null, "Pro feature", "Pro users can view/edit the customer's info. This includes phone number, name, and notes." + "\n\nPlease note that the Pro version is a separate app. Your data will not carry over to that version.");
        }
    }

    /** An action of address_shortcut on the current order's address. */
    private void doAddressAction(String action) {
        switch (action) {
            case "Start navigation":
                ActivityHelper.openNavigation(this, preferences, 1, false);
                break;
            case "Change address":
                enterAddresses();
                break;
            case "Clear address":
                // Removing the keys brings back the placeholder address, the -999.0 position,
                // status 0 and the "#" unit.
                preferences.edit().remove("user-selected-address1").remove("user-selected-latitude1").remove("user-selected-longitude1")
                        .remove("is-custom1").remove("user-selected-geocode-status1").remove("user-selected-unit-number1").apply();
                averageTipTextView.setText("");
                showCurrentOrder();
                break;
            default: // "Nearby orders"
                ActivityHelper.showProDialog(this, null, "Pro feature", "Pro users can see previous orders that were near this address, along with the average tip for the area." + "\n\nPlease note that the Pro version is a separate app. Your data will not carry over to that version.");
        }
    }

    /**
     * Binds list rows from whichever cursor the loader delivers. Rows from both tables are read by
     * the same column names.
     */
    class OrderListAdapter extends CursorAdapter {
        OrderListAdapter(Context context) {
            // Starts with no cursor and flags 0, so it never requeries on its own; the loader
            // supplies each cursor through swapCursor.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated against the parent for its layout params without being attached, because
            // the list view attaches rows itself.
            return LayoutInflater.from(context).inflate(R.layout.main_list_item, parent, false);
        }

        /**
         * Each row shows the stored time and date, the tip formatted with its payment type, and
         * the address. getColumnIndexOrThrow throws if a column is absent from the cursor.
         */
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
