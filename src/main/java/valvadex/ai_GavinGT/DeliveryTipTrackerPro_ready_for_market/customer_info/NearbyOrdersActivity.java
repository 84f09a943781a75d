/*
 * Shows past orders recorded near a location passed in through the intent extras latitude,
 * longitude and address, using a radius stored in preferences in feet. onCreate sets up the list
 * and sort headers and starts loader 1. onCreateLoader asks the order-history content provider for
 * rows inside a bounding box. onLoadFinished measures each row's exact distance, keeps those
 * within the radius, fills the two average-tip fields and sorts nearest first. The orders list is
 * shared by the adapter and by sortBy, which sorts it in place. The proximity dialog saves a new
 * radius, refreshes the summary and restarts the same loader.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.customer_info;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.OrderDetailsActivity;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.ActivityHelper;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NearbyOrdersActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Backing list for the adapter; onLoadFinished clears and refills it, and sortBy reorders it
     * in place, so the adapter always renders this instance.
     */
    ArrayList<OrderRecord> orders = new ArrayList<>();

    SharedPreferences preferences;
    /**
     * Both default to -999.0 when the extra is absent; the loader selection also excludes rows
     * whose stored latitude is -999.0.
     */
    double latitude;
    double longitude;
    String address;
    OrderAdapter adapter;
    ListView listView;

    /**
     * True shows feet and false shows meters; stored values and OrderRecord distances stay in feet
     * either way.
     */
    boolean usingMiles;
    /**
     * Arrow view of the header currently driving the sort; sortBy clears it when a different
     * header takes over.
     */
    private ImageView arrowImage;
    private AlertDialog proximityDialog;
    /**
     * Read by every comparator at compare time, so flipping it before Collections.sort reverses
     * whichever order is chosen.
     */
    boolean sortReversed = false;
    String sortKey = "Proximity";
    /**
     * Radius in feet, loaded from the "proximity" preference and rewritten by the dialog's SUBMIT
     * and DEFAULT buttons.
     */
    private long proximityFeet;

    /**
     * Orders by timestamp, larger (newer) first by default; for example timestamps 100 and 200
     * compare as 1, placing 200 first, and sortReversed makes it oldest first.
     */
    class TimeComparator implements Comparator<OrderRecord> {
        @Override
        public int compare(OrderRecord one, OrderRecord two) {
            if (one.getTimestamp() < two.getTimestamp()) {
                return sortReversed ? -1 : 1;
            } else if (one.getTimestamp() == two.getTimestamp()) {
                return 0;
            } else {
                return sortReversed ? 1 : -1;
            }
        }
    }

    /**
     * Orders by tip, largest first by default, smallest first when sortReversed is set.
     */
    class TipComparator implements Comparator<OrderRecord> {
        @Override
        public int compare(OrderRecord one, OrderRecord two) {
            if (one.getTipAmount() < two.getTipAmount()) {
                return sortReversed ? -1 : 1;
            } else if (one.getTipAmount() == two.getTipAmount()) {
                return 0;
            } else {
                return sortReversed ? 1 : -1;
            }
        }
    }

    /**
     * Orders by distance in feet, nearest first by default: 300 ft against 120 ft returns 1, so
     * 120 ft leads; sortReversed puts the farthest first.
     */
    class DistanceComparator implements Comparator<OrderRecord> {
        @Override
        public int compare(OrderRecord one, OrderRecord two) {
            if (one.getDistance() > two.getDistance()) {
                return sortReversed ? -1 : 1;
            } else if (one.getDistance() == two.getDistance()) {
                return 0;
            } else {
                return sortReversed ? 1 : -1;
            }
        }
    }

    public class OrderAdapter extends ArrayAdapter<OrderRecord> {
        /**
         * getView reads rows from this reference rather than from the superclass, so it must point
         * at the same list the superclass was built with.
         */
        ArrayList<OrderRecord> orders;

        OrderAdapter(ArrayList<OrderRecord> orders) {
            super(NearbyOrdersActivity.this, 0, orders);
            this.orders = orders;
        }

        void setOrders(ArrayList<OrderRecord> orders) {
            this.orders = orders;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(NearbyOrdersActivity.this).inflate(R.layout.nearby_orders_list_item, parent, false);
            }

            // Get the data item for this position
            final OrderRecord order = orders.get(position);

            TextView tipDateView = convertView.findViewById(R.id.nearby_orders_time_text_view);
            tipDateView.setText(order.getDateTime());

            TextView tipAmountView = convertView.findViewById(R.id.nearby_orders_tip_amount_text_view);
            tipAmountView.setText(ActivityHelper.formatTwoDecimals((order.getTipAmount())));

            TextView addressView = convertView.findViewById(R.id.nearby_orders_address_text_view);
            addressView.setText(order.getAddress());

            // Distances are held in feet; metric mode converts on display only, e.g. 500 ft
            // becomes 152.4 m before formatting.
            TextView distanceView = convertView.findViewById(R.id.nearby_orders_distance_away_text_view);
            if (usingMiles) {
                distanceView.setText(ActivityHelper.formatCommaNoDecimals(order.getDistance()) + " feet away");
            } else {
                distanceView.setText(ActivityHelper.formatCommaNoDecimals(order.getDistance() * 0.3048) + " meters away");
            }

            // Set an OnClickListener on the view item.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openOrderDetails(order, v);
                }
            };
            convertView.setOnClickListener(onClickListener);

            return convertView;
        }

        /**
         * Opens the details screen for this row by its database id, with the all-time period.
         */
        private void openOrderDetails(final OrderRecord order,
                                      View view) {
            Intent intent = new Intent(NearbyOrdersActivity.this, OrderDetailsActivity.class);
            intent.putExtra("timePeriodString", "All-time");
            intent.putExtra("rowId", order.getRowId());
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ActivityHelper.applyThemePreference(preferences);
        super.onCreate(savedInstanceState);
        ActivityHelper.applyStatusAndNavBarStyle(this);
        setContentView(R.layout.activity_nearby_orders);
        setTitle("Nearby orders");
        Toolbar myToolbar = findViewById(R.id.top_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Missing extras fall back to -999.0, the same value the selection treats as having no
        // location.
        latitude = getIntent().getDoubleExtra("latitude", -999.0);
        longitude = getIntent().getDoubleExtra("longitude", -999.0);
        address = getIntent().getStringExtra("address");
        // Defaults to feet when the preference has never been set.
        usingMiles = preferences.getBoolean("using-miles", true);

        adapter = new OrderAdapter(orders);
        listView = findViewById(R.id.nearby_orders_list_view);
        listView.setAdapter(adapter);

        bindSortHeaders();

        // A first run gets a 1000-foot radius.
        proximityFeet = preferences.getLong("proximity", 1000L);
        updateProximitySummary();

        findViewById(R.id.change_proximity_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangeProximityClick(v);
            }
        });

        // Loader id 1 must match the id that restartLoader uses after the radius changes, or the
        // old query would keep running.
        LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    /**
     * Starts with the proximity arrow as the active one, matching the initial sortKey of
     * "Proximity".
     */
    private void bindSortHeaders() {
        arrowImage = findViewById(R.id.proximity_arrow_image_view);
        findViewById(R.id.time_header_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTimeHeaderClick(v);
            }
        });
        findViewById(R.id.tip_header_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTipHeaderClick(v);
            }
        });
        findViewById(R.id.proximity_header_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProximityHeaderClick(v);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Dismissed on stop so the dialog does not stay attached to an activity that is no longer
        // visible.
        if (proximityDialog != null) {
            proximityDialog.dismiss();
        }
    }

    /**
     * Passing false lets a second click on the same header toggle the direction.
     */
    private void onTimeHeaderClick(View v) {
        ImageView timeArrowImageView = findViewById(R.id.time_arrow_image_view);
        sortBy("Time", timeArrowImageView, false);
    }

    private void onTipHeaderClick(View v) {
        ImageView tipArrowImageView = findViewById(R.id.tip_arrow_image_view);
        sortBy("Tip", tipArrowImageView, false);
    }

    private void onProximityHeaderClick(View v) {
        ImageView proximityArrowImageView = findViewById(R.id.proximity_arrow_image_view);
        sortBy("Proximity", proximityArrowImageView, false);
    }

    private void onChangeProximityClick(View v) {
        showProximityDialog();
    }

    /**
     * Shows the radius in the user's unit with singular or plural wording; in metric 1000 ft reads
     * as 305 meters (304.8 rounded).
     */
    private void updateProximitySummary() {
        String proximityLabel = usingMiles
                ? proximityFeet + (proximityFeet == 1 ? " foot" : " feet")
                : proximityMeters() + (proximityMeters() == 1 ? " meter" : " meters");
        String summaryText = "Currently showing orders within " + proximityLabel + " of " + address;
        ((TextView) findViewById(R.id.proximity_summary_textView)).setText(summaryText);
    }

    /**
     * Dismisses any earlier instance first so only one dialog is ever showing.
     */
    private void showProximityDialog() {
        if (proximityDialog != null) {
            proximityDialog.dismiss();
        }

        AlertDialog.Builder proximityDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater factory = LayoutInflater.from(this);
        View dialogView = factory.inflate(R.layout.proximity_alert_dialog_layout, findViewById(R.id.proximity_alert_dialog_root_layout));
        final EditText proximityEditText = dialogView.findViewById(R.id.proximity_value_edit_text);
        // The field is prefilled in the displayed unit, so the metric value is a rounded
        // conversion of the stored feet.
        long valueToShow = usingMiles ? proximityFeet : proximityMeters();
        proximityEditText.setText(valueToShow + "");
        proximityEditText.requestFocus();
        if (!usingMiles) {
            ((TextView) dialogView.findViewById(R.id.proximity_label_textView)).setText("Proximity (in meters)");
        }

        proximityDialogBuilder.setTitle("Nearby order proximity")
                .setPositiveButton("SUBMIT", (dialog, whichButton) -> {
                    // Relies on the text watcher disabling SUBMIT for anything not numeric, so
                    // parsing only runs on digits below 100,000,000.
                    long proximity = Long.parseLong(proximityEditText.getText().toString());
                    // A zero radius is raised to 1 so the radius is never zero.
                    if (proximity == 0) {
                        proximity = 1;
                    }

                    // Proximity is stored in feet
                    if (!usingMiles) {
                        // Meters are converted back to feet for storage, e.g. 100 m gives 328 ft
                        // (328.084 rounded).
                        proximity = Math.round(proximity * 3.28084);
                    }

                    preferences.edit().putLong("proximity", proximity).apply();
                    proximityFeet = proximity;
                    updateProximitySummary();
                    // Forces the proximity sort and down arrow without toggling, then reloads so
                    // rows within the new radius appear.
                    sortBy("Proximity", findViewById(R.id.proximity_arrow_image_view), true);
                    LoaderManager.getInstance(this).restartLoader(1, null, this);
                });

        proximityEditText.addTextChangedListener(new TextWatcher() {
            // Set while the handler runs so a nested afterTextChanged call returns at once.
            boolean ignore = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Guards against re-entrant calls
                if (ignore) {
                    return;
                }
                ignore = true;

                // SUBMIT is enabled only for numeric text under 100,000,000 and is dimmed to 0.2
                // alpha otherwise.
                if (ActivityHelper.isNumeric(proximityEditText.getText().toString()) && Integer.parseInt(proximityEditText.getText().toString()) < 100000000) {
                    proximityDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    proximityDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(1);
                } else {
                    proximityDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    proximityDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha((float) 0.2);
                }

                ignore = false;
            }
        });


        proximityDialogBuilder.setNegativeButton("Cancel", null);
        proximityDialogBuilder.setNeutralButton("DEFAULT", (dialog, which) -> {
            // Resets to 1000 of the displayed unit: 1000 ft in imperial, or 3281 ft (1000 m times
            // 3.28084, rounded) in metric.
            long proximity = usingMiles ? 1000 : Math.round(1000L * 3.28084);
            preferences.edit().putLong("proximity", proximity).apply();
            proximityFeet = proximity;
            updateProximitySummary();
            sortBy("Proximity", findViewById(R.id.proximity_arrow_image_view), true);
            LoaderManager.getInstance(this).restartLoader(1, null, this);
        });
        proximityDialogBuilder.setView(dialogView);
        proximityDialog = proximityDialogBuilder.create();

        proximityDialog.getWindow();
        ActivityHelper.styleDialogWindow(proximityDialog, this);

        proximityDialog.show();
        ActivityHelper.setEnterSubmitsDialog(proximityEditText, proximityDialog);
    }

    /**
     * The same key clicked again without force flips the direction and its arrow. With force, the
     * arrow is set to down and sortReversed is left unchanged. A new key resets to the default
     * direction and moves the arrow from the old header to this one. needsScrollToTop only chooses
     * between these branches.
     */
    private void sortBy(String sortKey, ImageView sortArrowImageView, boolean needsScrollToTop) {
        Drawable CaretDownDrawable = ContextCompat.getDrawable(this, R.drawable.triangle_down);
        Drawable CaretUpDrawable = ContextCompat.getDrawable(this, R.drawable.triangle_up);

        if (this.sortKey.equals(sortKey)) {
            if (!needsScrollToTop) {
                sortReversed = !sortReversed;
                if (sortReversed) {
                    sortArrowImageView.setImageDrawable(CaretUpDrawable);
                } else {
                    sortArrowImageView.setImageDrawable(CaretDownDrawable);
                }
            } else {
                sortArrowImageView.setImageDrawable(CaretDownDrawable);
            }
        } else {
            sortReversed = false;
            arrowImage.setImageDrawable(null);
            arrowImage = sortArrowImageView;
            sortArrowImageView.setImageDrawable(CaretDownDrawable);
        }

        this.sortKey = sortKey;

        Comparator comparator;

        // Any key other than "Time" or "Tip" falls through to the distance order.
        if (sortKey.equals("Time")) {
            comparator = new TimeComparator();
        } else if (sortKey.equals("Tip")) {
            comparator = new TipComparator();
        } else {
            comparator = new DistanceComparator();
        }

        // Sorting the shared list in place reorders the adapter's data too; notifyDataSetChanged
        // then redraws the rows.
        Collections.sort(orders, comparator);
        adapter.setOrders(orders);
        adapter.notifyDataSetChanged();
    }

    private long proximityMeters() {
        // Feet to meters, rounded to whole meters; 1000 ft gives 305.
        return Math.round(proximityFeet * 0.3048);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // With the default 1000 ft (305 m), the box uses max(10000, 305) = 10000 m, scaled by the
        // root of two to about 14142 m toward each corner.
        LatLng currentLocation = new LatLng(latitude, longitude);

        // The half-diagonal of the box is the radius scaled by the square root of two, which puts
        // the box corners at 45 and 225 degrees and leaves its sides the full radius from the
        // centre. The box is at least 10000 m and grows with a larger chosen radius; onLoadFinished
        // drops the rows beyond that radius.
        double maxDistance = ActivityHelper.scaleByRootTwo(Math.max(10000L, proximityMeters()));

        // Bounding box around the current location
        LatLng northeast = ActivityHelper.destinationPoint(currentLocation, maxDistance, 45.0);
        LatLng southwest = ActivityHelper.destinationPoint(currentLocation, maxDistance, 225.0);

        // Coordinates are concatenated straight into the SQL text; rows without a stored location
        // (latitude -999.0) are excluded here.
        String selection = "latitude <= " + northeast.latitude + " AND latitude >= " + southwest.latitude + " AND longitude >= " + southwest.longitude + " AND longitude <= " + northeast.longitude + " AND latitude!= " + -999.0;

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection =
                {
                        BaseColumns._ID,
                        "formattedTimeAndDate",
                        "timestamp",
                        "tipAmount",
                        "tipPaymentType",
                        "address",
                        "addressUnitNumber",
                        "latitude",
                        "longitude",
                };

        // This loader will execute the ContentProvider's query method on a background thread
        return new CursorLoader(this,                  // Parent activity context
                TipTrackerContract.OrderHistoryContract.contentUri,   // Table to query
                projection,               // Projection to return
                selection,                // Bounding-box selection
                null,              // No selection arguments
                "timestamp DESC");              // Newest first
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The list is emptied and the adapter detached while rows are rebuilt, then reattached at
        // the end.
        orders.clear();
        listView.setAdapter(null);

        // Rewinds to before the first row so the loop sees every row even if this cursor was read
        // before.
        data.moveToPosition(-1);
        double totalAddressTipAmount = 0;
        double addressTipCount = 0;

        while (data.moveToNext()) {
            double orderLatitude = data.getDouble(data.getColumnIndex("latitude"));
            double orderLongitude = data.getDouble(data.getColumnIndex("longitude"));

            // Distance in feet
            float[] results = new float[3];
            // distanceBetween writes meters into results[0], converted to feet to match
            // proximityFeet; 100 m gives 328.084 ft.
            Location.distanceBetween(latitude, longitude, orderLatitude, orderLongitude, results);
            double distance = results[0] * 3.28084;

            // The local address is the row's first address part; this.address is the intent extra
            // it is compared with.
            String address = ActivityHelper.firstAddressPart(data.getString(data.getColumnIndex("address")));
            double tipAmount = data.getDouble(data.getColumnIndex("tipAmount"));

            // Address matches are counted before the radius check, so the address average covers
            // every matching row in the box, even those beyond the chosen radius.
            if (this.address.equals(address)) {
                totalAddressTipAmount += tipAmount;
                addressTipCount++;
            }

            // Rows farther than the radius are dropped here; the box only narrowed the query.
            if (distance > proximityFeet) { continue; }

            OrderRecord record = new OrderRecord(address, data.getLong(data.getColumnIndex("_id")), tipAmount,
                    data.getString(data.getColumnIndex("formattedTimeAndDate")), distance,
                    data.getLong(data.getColumnIndex("timestamp")));

            orders.add(record);
        }

        // findViewById finds the stub only until it is inflated; afterwards it returns null, which
        // marks the empty view as already present.
        ViewStub nearbyOrdersActivityViewStub = findViewById(R.id.nearby_orders_activity_empty_view_stub);
        if (orders.size() == 0) {
            findViewById(R.id.header_group).setVisibility(View.GONE);

            if (nearbyOrdersActivityViewStub != null) {
                nearbyOrdersActivityViewStub.inflate();
            }

            TextView emptyViewTextView = findViewById(R.id.nearby_orders_activity_empty_view);
            emptyViewTextView.setVisibility(View.VISIBLE);

            String proximityLabel = usingMiles
                    ? proximityFeet + (proximityFeet == 1 ? " foot" : " feet")
                    : proximityMeters() + (proximityMeters() == 1 ? " meter" : " meters");

            emptyViewTextView.setText("No other orders found within " + proximityLabel + " of the current order");
        } else {
            findViewById(R.id.header_group).setVisibility(View.VISIBLE);

            // A null stub means the empty view was inflated on an earlier load and must be hidden
            // now that rows exist.
            if (nearbyOrdersActivityViewStub == null) {
                TextView emptyViewTextView = findViewById(R.id.nearby_orders_activity_empty_view);
                emptyViewTextView.setVisibility(View.GONE);
            }
        }

        // Both average rows are hidden only when there are no nearby orders and no matches for
        // this address.
        if (orders.size() == 0 && addressTipCount == 0) {
            findViewById(R.id.this_address_average_tip_linear_layout).setVisibility(View.GONE);
            findViewById(R.id.nearby_average_tip_linear_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.this_address_average_tip_linear_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.nearby_average_tip_linear_layout).setVisibility(View.VISIBLE);

        }

        TextView addressTipAverageTextView = findViewById(R.id.this_address_average_tip_value_text_view);
        // Shows "-" when nothing matched; for example tips of 3 and 5 at this address average 4.00
        // with the currency symbol.
        String addressTipAverageText = addressTipCount == 0 ? "-" : ActivityHelper.getCurrencySymbol(preferences) + ActivityHelper.formatTwoDecimals(totalAddressTipAmount / addressTipCount);
        addressTipAverageTextView.setText(addressTipAverageText);

        // The list is always shown nearest first after a load, whatever header was last selected;
        // the sort and its header arrow are reset to match.
        sortReversed = false;
        sortBy("Proximity", findViewById(R.id.proximity_arrow_image_view), true);
        // The nearby average uses only orders within the radius, unlike the address average above.
        double totalNearbyTipAmount = 0;
        int orderCount = orders.size();

        for (OrderRecord record : orders) {
            totalNearbyTipAmount += record.getTipAmount();
        }

        TextView nearbyAverageTipTextView = findViewById(R.id.nearby_average_tip_value_text_view);
        nearbyAverageTipTextView.setText(orderCount == 0 ? "-" : ActivityHelper.getCurrencySymbol(preferences) + ActivityHelper.formatTwoDecimals((totalNearbyTipAmount / orderCount)));

        // Reattaching the adapter after the list is rebuilt and sorted makes the view show the new
        // rows.
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
