/*
 * Shows one delivery order as editable cards and writes the edits back through a content provider.
 * Loader 8003 reads the order list, either one shift's history or all orders. It finds the row
 * matching rowId, copies it into originalValues and a working copy, values, and then restarts
 * loader 8004 to find the customer. Loader 8005 restarts 8006, which finds orders near the
 * address, once it finishes. Dialogs change values and the text views, hasUnsavedChanges compares
 * the working copies with the originals, and saveOrder writes them, regroups multi-orders and sets
 * flags in shared preferences. Both loading flags must be true before saving, navigating or the
 * unsaved-changes check runs.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes.AddressAutocompleteAdapter;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes.AsyncTaskRunner;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes.DebouncedClickListener;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes.DecimalInputFilter;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes.FixAppBarLayoutBehavior;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes.SkipFirstPhoneFormatWatcher;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.customer_info.OrderRecord;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.customer_info.TipSummary;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.skydoves.balloon.Balloon;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.ActivityHelper.*;

/**
 * Acts as the callback for four cursor loaders told apart by id: 8003 for the order list, 8004 for
 * the customer, 8005 for the customer's history and 8006 for nearby orders. onCreateLoader builds
 * the query for an id and onLoadFinished handles the matching cursor, so adding a loader means
 * adding a branch to both. Most mutable state sits in package-private fields that the inner
 * adapters, dialogs and comparators share.
 */
public class OrderDetailsActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = OrderDetailsActivity.class.getSimpleName();

    TextView timeTextView;
    TextView dateTextView;
    TextView tipAmountTextView;
    TextView mileageTextView;
    TextView ordersTakenTextView;
    TextView orderPriceTextView;
    TextView orderNumberTextView;
    TextView addressTextView;
    TextView phoneTextView;
    TextView addressNotesTextView;
    LinearLayout addressNotesLayout;
    TextView customerNameTextView;
    TextView customerNotesTextView;

    private Button customerHistoryShowMoreButton;
    TextView noOrderHistoryText;
    LinearLayout customerHistoryLayout;

    private Button nearbyShowMoreButton;
    TextView noNearbyOrdersText;
    LinearLayout nearbyOrdersLayout;

    ImageButton previousTipButton;
    ImageButton nextTipButton;

    /**
     * The _id of the order being shown. It comes from the "rowId" extra (default -1) and is
     * overwritten by saved state. When it equals -966 it is replaced by the id of the last cursor
     * row, and navigation swaps it for a neighbour's id. Loader 8003 and saveOrder both key on it.
     */
    long rowId;
    /**
     * One OrderRow per cursor row of loader 8003, in cursor order, so index currentOrderIndex is
     * the shown order. saveOrder walks the neighbouring indexes when it regroups multi-orders. A
     * row is appended only while the list is shorter than the cursor, so a second delivery of a
     * cursor of the same size adds nothing.
     */
    List<OrderRow> orderRows = new ArrayList<>();
    /**
     * Ids of the rows just before and just after the shown one in cursor order. -1 means no such
     * row was found, and navigateToAdjacentTip then leaves rowId as it is.
     */
    long previousTipRowId = -1;
    long nextTipRowId = -1;
    /**
     * Cursor position of the shown order. Rows after it count as newer: setupOrdersTakenSpinner
     * receives count - 1 - currentOrderIndex, and saveOrder writes positions 1, 2, 3 of a
     * regrouped multi-order into indexes currentOrderIndex, +1 and +2.
     */
    int currentOrderIndex;
    /**
     * Row ids of every order in the shown order's multi-order, gathered in onLoadFinished without
     * duplicates. saveOrder resets the driving-distance fields of each one when a location-related
     * field changes. clearOrderHistoryViews empties the list before another order loads.
     */
    List<Long> selectedOrderRowIds = new ArrayList<>();
    /**
     * Id of the multi-order row whose current value equals its total. saveOrder gives this row
     * -5555 and every other row of the group -5556.
     */
    long lastOrderRowId = -1;
    /**
     * Both flags start false and are cleared again by clearOrderHistoryViews. While
     * tipLoadingComplete is false, an 8003 delivery takes the snapshot branch; once it is true,
     * later deliveries take the refresh branch. Together the two flags gate saving, navigation and
     * the unsaved-changes prompt.
     */
    boolean tipLoadingComplete = false;
    boolean customerLoadingComplete = false;
    /**
     * Switches read from preferences in onCreate. useMiles chooses feet or meters for the
     * proximity text and input. networkAccessEnabled limits the address dialog and the retry
     * options. colorCodingEnabled is passed to every showPaymentAmount call.
     */
    boolean useMiles;
    /**
     * Set when the launching intent carries any "timePeriodString" extra. It makes loading and
     * saving use the order-history table instead of the orders table, limits the orders-taken
     * choices, and selects which preference keys saveOrder sets.
     */
    boolean isShiftMode = false;
    boolean networkAccessEnabled = true;
    boolean colorCodingEnabled = true;
    /**
     * originalValues holds the database snapshot, and values holds the working copy that dialogs
     * edit and saveOrder writes. The customer pair and the address-notes pair follow the same
     * pattern. All six survive recreation through onSaveInstanceState.
     */
    ContentValues originalValues = new ContentValues();
    ContentValues values = new ContentValues();
    ContentValues customerValues = new ContentValues();
    ContentValues originalCustomerValues = new ContentValues();
    ContentValues addressNotesValues = new ContentValues();
    ContentValues originalAddressNotesValues = new ContentValues();
    /**
     * Passed unchanged to AddressNotesSaver along with the notes text when saveOrder runs.
     */
    long addressNotesRowId;
    /**
     * Nearby-order radius, always kept in feet whatever unit is shown. It is read from the
     * "proximity" preference (default 1000) and rewritten by saveProximity and resetProximity;
     * getProximityMeters derives the meter value from it.
     */
    private long proximityFeet;
    /**
     * nearbyOrders holds every match from the last 8006 load. displayedNearbyOrders is the list
     * the adapter draws: a prefix of at most nearbyLimit entries, rebuilt after each sort.
     */
    List<OrderRecord> nearbyOrders = new ArrayList<>();
    List<OrderRecord> displayedNearbyOrders = new ArrayList<>();
    /**
     * Read at compare time by the three nearby comparators. false goes with the down arrow; for
     * time it means newest first, and for distance closest first.
     */
    boolean nearbySortDescending = false;
    /**
     * The same pair for the customer's history: customerOrders holds every row from loader 8005,
     * and displayedCustomerOrders holds the first customerHistoryLimit of them.
     */
    List<TipSummary> customerOrders = new ArrayList<>();
    List<TipSummary> displayedCustomerOrders = new ArrayList<>();
    boolean customerSortDescending = false;
    /**
     * The single dialog slot. Every show method dismisses whatever it holds before building a new
     * dialog, the dialogs' own handlers dismiss it, and onStop dismisses it.
     */
    AlertDialog alertDialog;
    /**
     * The last balloon tip shown, kept so that onStop can dismiss it.
     */
    Balloon balloon;
    /**
     * The screen's four cards. The first fades in after loading. onCreate sets the other three to
     * GONE, and the loaders fade a card in only when it is INVISIBLE.
     */
    View firstCard;
    View secondCard;
    View thirdCard;
    View fourthCard;

    // Keep track of the number of history items to show
    private int customerHistoryLimit = 6;
    private int nearbyLimit = 6;

    /**
     * The active header of each list. Its view id picks the comparator, and its child at index 1
     * holds the arrow image.
     */
    private NearbyOrdersAdapter nearbyAdapter;
    RelativeLayout nearbyActiveHeaderLayout;
    private CustomerOrderHistoryAdapter customerHistoryAdapter;
    RelativeLayout customerActiveHeaderLayout;

    SharedPreferences preferences;
    /**
     * Labels such as "1 of 3" shown in the orders-taken dialog. highlightedOrdersTakenIndex marks
     * the entry matching the order's current pair; it stays -1 until setupOrdersTakenSpinner finds
     * or appends that entry.
     */
    final List<String> ordersTakenLabels = new ArrayList<>();
    int highlightedOrdersTakenIndex = -1;
    /**
     * mileageOne to mileageFour are the per-position mileage amounts, parsed from
     * mileageOptionData when the type is "depends_on_orders_taken". mileageOptionType is null
     * until the first 8003 load reads it, and it is not read again for later orders shown by the
     * same activity.
     */
    double mileageOne, mileageTwo, mileageThree, mileageFour;
    String mileageOptionType;

    CoordinatorLayout coordinatorLayout;
    /**
     * Draws ordersTakenLabels as the rows of the orders-taken dialog and styles the highlighted
     * entry. A tap stores the chosen pair in values and closes the dialog.
     */
    private class OrdersTakenAdapter extends RecyclerView.Adapter<OrdersTakenAdapter.OrdersTakenViewHolder> {

        private LayoutInflater inflater;

        // Stores and recycles views as they are scrolled off screen
        class OrdersTakenViewHolder extends RecyclerView.ViewHolder {
            OrdersTakenViewHolder(final View labelView) {
                super(labelView);

                labelView.setOnClickListener(view -> onOrdersTakenItemSelected(labelView, view));
            }

            /**
             * Splits the label on " of ", so "1 of 3" gives current 1 and total 3. Only values
             * changes: hasUnsavedChanges then reports the edit, and saveOrder performs the
             * regrouping. The shared alertDialog is dismissed, and at that point it holds the
             * dialog that showOrdersTakenDialog put there.
             */
            private void onOrdersTakenItemSelected(View labelView, View view) {
                TextView orderTaken = (TextView) labelView;
                int currentValue = Integer.parseInt(orderTaken.getText().toString().split(" of ")[0]);
                int totalValue = Integer.parseInt(orderTaken.getText().toString().split(" of ")[1]);
                values.put("ordersTakenAtOnceCurrentValue", currentValue);
                values.put("ordersTakenAtOnceTotalValue", totalValue);
                ordersTakenTextView.setText(orderTaken.getText().toString());
                alertDialog.dismiss();
            }
        }

        OrdersTakenAdapter (Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void onBindViewHolder(@NonNull OrdersTakenViewHolder holder, int position) {
            CheckedTextView labelView = holder.itemView.findViewById(android.R.id.text1);
            // The highlighted row is styled, and the others get the list item's plain style back,
            // since a recycled view may keep the bold style from an earlier bind.
            if (position == highlightedOrdersTakenIndex) {
                labelView.setTypeface(null, Typeface.BOLD);
                labelView.setTextColor(getResources().getColor(R.color.colorOrdersTakenListHighlightedItem));
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
            } else {
                labelView.setTypeface(null, Typeface.NORMAL);
                labelView.setTextColor(getResources().getColor(R.color.colorPrimaryText));
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }
            labelView.setText(ordersTakenLabels.get(position));
        }

        /**
         * The item layout must contain a CheckedTextView with the id android.R.id.text1, because
         * onBindViewHolder looks that view up and casts it.
         */
        @NonNull
        @Override
        public OrdersTakenAdapter.OrdersTakenViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.order_details_activity_orders_taken_list_item, parent, false);
            return new OrdersTakenViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return ordersTakenLabels.size();
        }
    }

    /**
     * Snapshot of one cursor row's id and its multi-order position (current of total). saveOrder
     * uses these to find and fix neighbouring rows without running another query.
     */
    private static class OrderRow {
        Long rowId;
        int currentValue;
        int totalValue;

        private int getCurrentValue() {
            return currentValue;
        }

        private int getTotalValue() {
            return totalValue;
        }

        private Long getRowId() {
            return rowId;
        }

        private OrderRow(Long rowId, int currentValue, int totalValue) {
            this.rowId = rowId;
            this.currentValue = currentValue;
            this.totalValue = totalValue;
        }
    }

    /**
     * Keeps the list it was given, displayedNearbyOrders, so a refresh means editing that list and
     * calling notifyDataSetChanged. Calling clear() on the adapter empties the same list.
     * Distances are held in feet.
     */
    public class NearbyOrdersAdapter extends ArrayAdapter<OrderRecord> {
        List<OrderRecord> items;
        NearbyOrdersAdapter(@NonNull List<OrderRecord> objects) {
            super(OrderDetailsActivity.this, 0, objects);
            items = objects;
        }

        /**
         * Reuses convertView when one is given. The distance label shows feet, or meters after
         * multiplying by 0.3048, so 1000 feet becomes 304.8 before formatCommaNoDecimals. The
         * click listener is set on every bind, so a recycled row opens the item it currently
         * shows.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(OrderDetailsActivity.this);
                row = inflater.inflate(R.layout.nearby_orders_list_item, parent, false);
            }
            OrderRecord item = items.get(position);
            TextView timeTextView = row.findViewById(R.id.nearby_orders_time_text_view);
            timeTextView.setText(item.getDateTime());
            TextView tipAmountTextView = row.findViewById(R.id.nearby_orders_tip_amount_text_view);
            tipAmountTextView.setText(formatTwoDecimals(item.getTipAmount()));
            TextView addressTextView = row.findViewById(R.id.nearby_orders_address_text_view);
            addressTextView.setText(item.getAddress());
            TextView distanceTextView = row.findViewById(R.id.nearby_orders_distance_away_text_view);
            if (useMiles) distanceTextView.setText(String.format(Locale.US, "%s feet away", formatCommaNoDecimals(item.getDistance())));
            else distanceTextView.setText(String.format(Locale.US, "%s meters away", formatCommaNoDecimals(item.getDistance() * 0.3048)));

            row.setOnClickListener(view -> openNearbyOrder(item, view));

            return row;
        }

        /**
         * Opens the tapped order in a new instance of this activity and closes this one. Because
         * the "timePeriodString" extra is present, the new instance runs in shift mode, and
         * because "All-time" has no comma, its previous/next buttons are hidden.
         */
        private void openNearbyOrder(@NonNull OrderRecord item, View view) {
            Intent editTipIntent = new Intent(OrderDetailsActivity.this, OrderDetailsActivity.class);
            editTipIntent.putExtra("timePeriodString", "All-time");
            editTipIntent.putExtra("rowId", item.getRowId());

            // The comparison runs only after both loads finish, since originalValues is not filled
            // before then. With pending edits, the unsaved-changes dialog receives the intent and
            // starts it after the user saves or discards.
            if (tipLoadingComplete && customerLoadingComplete && hasUnsavedChanges()) {
                showUnsavedChangesDialog(false, null, editTipIntent);
            } else {
                startActivity(editTipIntent);
                finish();
            }
        }
    }

    /**
     * Follows the same pattern as NearbyOrdersAdapter, over displayedCustomerOrders. Payment types
     * 0, 1 and 2 read Cash, Credit and Split payment. Any other value, including the 3 that
     * updateTipPaymentType assigns when neither amount is set, reads None.
     */
    public class CustomerOrderHistoryAdapter extends ArrayAdapter<TipSummary> {
        List<TipSummary> items;
        CustomerOrderHistoryAdapter(@NonNull List<TipSummary> objects) {
            super(OrderDetailsActivity.this, 0, objects);
            items = objects;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(OrderDetailsActivity.this);
                row = inflater.inflate(R.layout.customer_order_history_list_item, parent, false);
            }
            TipSummary item = items.get(position);
            TextView timeTextView = row.findViewById(R.id.customer_order_history_time_text_view);
            timeTextView.setText(item.getLabel());
            TextView tipAmountTextView = row.findViewById(R.id.customer_order_history_tip_amount_text_view);
            tipAmountTextView.setText(formatTwoDecimals(item.getTipAmount()));
            TextView paymentTypeTextView = row.findViewById(R.id.customer_order_history_payment_type_text_view);
            switch (item.getPaymentType()) {
                case 0:
                    paymentTypeTextView.setText("Cash");
                    break;
                case 1:
                    paymentTypeTextView.setText("Credit");
                    break;
                case 2:
                    paymentTypeTextView.setText("Split payment");
                    break;
                default:
                    paymentTypeTextView.setText("None");
                    break;
            }

            row.setOnClickListener(view -> openCustomerOrder(item, view));

            return row;
        }

        /**
         * Does for a history row what openNearbyOrder does for a nearby row: opens it in a new
         * instance, going through the unsaved-changes dialog when the current order has edits.
         */
        private void openCustomerOrder(@NonNull TipSummary item, View view) {
            Intent editTipIntent = new Intent(OrderDetailsActivity.this, OrderDetailsActivity.class);
            editTipIntent.putExtra("timePeriodString", "All-time");
            editTipIntent.putExtra("rowId", item.getRowId());

            if (tipLoadingComplete && customerLoadingComplete && hasUnsavedChanges()) {
                showUnsavedChangesDialog(false, null, editTipIntent);
            } else {
                startActivity(editTipIntent);
                finish();
            }
        }
    }


    /**
     * Intercepts back only when both loads have finished and something has changed. Before loading
     * completes there is nothing to compare, so back always leaves.
     */
    @Override
    public void onBackPressed() {
        if (tipLoadingComplete && customerLoadingComplete) {
            if (hasUnsavedChanges()) {
                showUnsavedChangesDialog(true, null, null);
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Handles a RESULT_OK result for request code 1441 that carries a picked address. Missing
     * coordinates default to -999.0, and a null address leaves values untouched. The new location
     * resets the driving distance with fetch method 0: -5555 when the order is the last of its
     * multi-order (current equals total), -5556 otherwise.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1441 && resultCode == RESULT_OK) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            String addressString = data.getStringExtra("addressString");
            double latitude = data.getDoubleExtra("latitude", -999.0);
            double longitude = data.getDoubleExtra("longitude", -999.0);
            String newUnitNumberString = data.getStringExtra("newUnitNumberString");
            int addressIsCustom = data.getBooleanExtra("isCustomAddress", false) ? 1 : 0;
            if (addressString == null) {
                return;
            }
            values.put("latitude", latitude);
            values.put("longitude", longitude);
            values.put("address", addressString);
            values.put("addressIsCustom", addressIsCustom);
            // An empty unit number is stored as "#", which the display code treats as no unit. A
            // unit of "4B" would show as the address part followed by " #4B".
            values.put("addressUnitNumber", newUnitNumberString.equals("") ? "#" : newUnitNumberString);
            values.put("milesDrivenFetchMethod", 0);
            values.put("milesDriven", values.getAsInteger("ordersTakenAtOnceCurrentValue").equals(values.getAsInteger("ordersTakenAtOnceTotalValue")) ? -5555.0 : -5556.0);
            values.put("earningsPerMilesDriven", !values.getAsInteger("ordersTakenAtOnceCurrentValue").equals(values.getAsInteger("ordersTakenAtOnceTotalValue")) ? -5556.0 : -5555.0);
            String unitNumber = values.getAsString("addressUnitNumber");
            addressTextView.setText(firstAddressPart(addressString) + (!unitNumber.equals("#") ? " #" + unitNumber : ""));
            resetCustomerDetails(false);
        }
    }

    /**
     * Saves the loading flags, the three row ids and the six ContentValues. State taken from the
     * cursor, such as orderRows, selectedOrderRowIds and mileageOptionType, is rebuilt by the 8003
     * load that onCreate starts. Because tipLoadingComplete is restored as true, that load keeps
     * the restored edits instead of taking a new snapshot.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Save any instance state below
        outState.putBoolean("tipLoadingComplete", tipLoadingComplete);
        outState.putBoolean("customerLoadingComplete", customerLoadingComplete);
        outState.putLong("rowIdOfTipToEdit", rowId);
        outState.putLong("rowIdOfPreviousTip", previousTipRowId);
        outState.putLong("rowIdOfNextTip", nextTipRowId);
        outState.putParcelable("values", values);
        outState.putParcelable("originalValues", originalValues);
        outState.putParcelable("customerValues", customerValues);
        outState.putParcelable("originalCustomerValues", originalCustomerValues);
        outState.putParcelable("addressNotesValues", addressNotesValues);
        outState.putParcelable("originalAddressNotesValues", originalAddressNotesValues);

        super.onSaveInstanceState(outState);
    }

    /**
     * The address picked from the autocomplete list in the address dialog. It is cleared whenever
     * the dialog opens and whenever the typed text stops matching it. confirmAddress and
     * openMapForAddress take coordinates from it only while it is set.
     */
    Address selectedAddress;

    AsyncTaskRunner taskRunner;

    /**
     * Builds the query for each loader id; an unknown id returns null. The 8003 query passes no
     * sort order, so the cursor's order decides what counts as previous, next and newer throughout
     * this class.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 8003) {
            String[] projection = {"_id", "tipAmount", "timestamp",
                    "address", "addressUnitNumber",
                    "ordersTakenAtOnceCurrentValue", "ordersTakenAtOnceTotalValue", "milesDriven",
                    "milesDrivenFetchMethod", "earningsPerMilesDriven", "mileage", "orderNumber",
                    "tipPaymentType", "latitude", "longitude", "addressIsCustom", "customerPhoneNumber",
                    "tipAmountPaidInCash", "tipAmountPaidInCredit", "customerId", "orderPriceAmountPaidInCash", "orderPriceAmountPaidInCredit",
                    "geocodeStatus", "needsReverseGeocoding", "mileageOptionData"};

            // In shift mode only rows that share the order's shiftID are loaded. When
            // getShiftIdForOrder returns -1, the activity closes and no loader is created.
            if (isShiftMode) {
                long shiftId = getShiftIdForOrder(this, rowId);
                if (shiftId == -1) {
                    finish();
                    return null;
                }

                // Only include orders from the shift this order belongs to
                String whereClause = "shiftID=?";
                String[] whereArgs = {String.valueOf(shiftId)};
                return new CursorLoader(this,
                        TipTrackerContract.OrderHistoryContract.contentUri,
                        projection,
                        whereClause,
                        whereArgs,
                        null);
            } else {
                // Display orders from all time
                return new CursorLoader(this,
                        TipTrackerContract.OrdersContract.contentUri,
                        projection,
                        null,
                        null,
                        null);
            }
        } else if (id == 8004) {
            String[] projection = {"_id", "name", "notes"};
            String whereClause;
            String[] whereArgs = new String[1];
            // -3333 means no known customer, so the lookup matches the phone text shown on screen;
            // otherwise it matches the stored id. The "LIMIT 1" passed through the sort argument
            // returns at most the row with the lowest matching _id.
            if (customerId == -3333L) {
                whereClause = "phoneNumber=?";
                whereArgs[0] = phoneTextView.getText().toString();
            } else {
                whereClause = "_id=?";
                whereArgs[0] = customerId + "";
            }
            return new CursorLoader(this,
                    TipTrackerContract.CustomersContract.contentUri,
                    projection,
                    whereClause,
                    whereArgs,
                    "_id ASC LIMIT 1");
        } else if (id == 8005) {
            // Every history row linked to customerId, newest _id first. The list keeps that order
            // until a header is tapped.
            String whereClause = "customerId=?";
            String[] whereArgs = {customerId + ""};
            final String[] projection = new String[] {"_id", "formattedTimeAndDate", "timestamp", "tipAmount",
                    "orderPriceAmountPaidInCash", "orderPriceAmountPaidInCredit", "tipPaymentType", "address", "addressUnitNumber"};
            String sortOrder = "_id DESC";

            return new CursorLoader(this,
                    TipTrackerContract.OrderHistoryContract.contentUri,
                    projection,
                    whereClause,
                    whereArgs,
                    sortOrder);
        } else if (id == 8006) {
            // The coordinates come from values, so an address edited in this session drives the
            // search rather than the address stored in the database.
            double lat = values.getAsDouble("latitude");
            double lon = values.getAsDouble("longitude");
            LatLng currentLocation = new LatLng(lat, lon);
            // The diagonal is scaled by √2, which puts the box's corners the full distance away on
            // both axes. The box is at least 10000 m and grows with a larger proximity radius.
            double diagonalDistance = scaleByRootTwo(Math.max(10000L, getProximityMeters()));
            // Bearings 45 and 225 give the north-east and south-west corners, so diagonalAbove
            // holds the maximum latitude and longitude and diagonalBelow the minimums. The box
            // only narrows the query; onLoadFinished then measures each row against proximityFeet.
            // A 1000-foot radius is about 305 m, so it still queries the 10000 m box.
            LatLng diagonalAbove = destinationPoint(currentLocation, diagonalDistance, 45.0);
            LatLng diagonalBelow = destinationPoint(currentLocation, diagonalDistance, 225.0);
            // Rows with latitude -999, which have no location, are excluded.
            String whereClause = "latitude <= " + diagonalAbove.latitude + " AND " +
                    "latitude >= " + diagonalBelow.latitude +
                    " AND " + "longitude >= " + diagonalBelow.longitude +
                    " AND " + "longitude <= " + diagonalAbove.longitude +
                    " AND " + "latitude!= " + -999.0;

            // Only need these columns from the database to calculate nearby orders
            final String[] projection = new String[] {"_id", "formattedTimeAndDate", "timestamp", "tipAmount",
                    "tipPaymentType", "address", "addressUnitNumber",
                    "latitude", "longitude"};
            // Newest first from the database, although the finish handler re-sorts by distance
            // before anything is shown.
            String sortOrder = "timestamp DESC";

            return new CursorLoader(this,
                    TipTrackerContract.OrderHistoryContract.contentUri,
                    projection,
                    whereClause,
                    null,
                    sortOrder);
        } else {
            return null;
        }
    }

    /**
     * Handles each loader's cursor. The 8003 branch ends by restarting 8004, and the 8005 branch
     * ends by restarting 8006, so the cards fill in that order.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 8003) {
            // A null or empty cursor leaves both flags false, which keeps saving and navigation
            // disabled.
            if (data == null || data.getCount() == 0) return;

            // When rowId is -966, the last row of the cursor becomes the order to show.
            if (rowId == -966L) {
                data.moveToLast();
                rowId = data.getLong(data.getColumnIndex("_id"));
            }

            // Rewinds before scanning, because a cursor that is delivered again may already be
            // positioned elsewhere.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                if (data.getLong(data.getColumnIndex("_id")) == rowId) {
                    currentOrderIndex = data.getPosition();
                    // The first row has no previous order, so the button is dimmed to 0.3 and
                    // disabled. Otherwise the cursor steps back one row to read its id and then
                    // returns, because the reads that follow use the current row.
                    if (data.isFirst()) {
                        previousTipButton.setAlpha(0.3f);
                        previousTipButton.setEnabled(false);
                    } else {
                        data.moveToPrevious(); // This moves the cursor back to previous order
                        previousTipRowId = data.getLong(data.getColumnIndex("_id"));
                        data.moveToNext();
                        previousTipButton.setAlpha(1.0f);
                        previousTipButton.setEnabled(true);
                    }
                    if (data.isLast()) {
                        nextTipButton.setAlpha(0.3f);
                        nextTipButton.setEnabled(false);
                    } else {
                        data.moveToNext(); // This moves the cursor forward to the next order
                        nextTipRowId = data.getLong(data.getColumnIndex("_id"));
                        data.moveToPrevious(); // This moves the cursor back to the current order
                        nextTipButton.setAlpha(1.0f);
                        nextTipButton.setEnabled(true);
                    }

                    // Parsed only once per activity from a comma-separated field whose first part
                    // names the mileage type. "depends_on_orders_taken" must be followed by four
                    // numbers, one each for positions 1 to 4.
                    if (mileageOptionType == null) {
                        String[] mileageOptionData = data.getString(data.getColumnIndex("mileageOptionData")).split(",");
                        mileageOptionType = mileageOptionData[0];
                        if (mileageOptionType.equals("depends_on_orders_taken")) {
                            mileageOne = Double.parseDouble(mileageOptionData[1]);
                            mileageTwo = Double.parseDouble(mileageOptionData[2]);
                            mileageThree = Double.parseDouble(mileageOptionData[3]);
                            mileageFour = Double.parseDouble(mileageOptionData[4]);
                        }
                        // For these three types the mileage is computed elsewhere, so the field is
                        // dimmed and shows "Auto", and a tap only shows an explanation balloon.
                        if (mileageOptionType.equals("pay_per_mile") || mileageOptionType.equals("use_odometer_readings") || mileageOptionType.equals("enter_manually")) {
                            mileageTextView.setClickable(false);
                            mileageTextView.setAlpha(0.5f);
                            mileageTextView.setText("Auto");
                            mileageTextView.setOnClickListener(view -> onMileageEditBlocked(view));
                        }
                    }

                    // First delivery for this order: every field is copied into originalValues,
                    // and values becomes a copy of it, so later edits never touch the snapshot.
                    // Amounts pass through formatTwoDecimals and are stored as strings, the same
                    // form the tip dialog writes; getAsDouble parses either form when the two
                    // copies are compared.
                    if (!tipLoadingComplete) {
                        tipLoadingComplete = true;
                        originalValues.put("tipAmount", formatTwoDecimals(data.getDouble(data.getColumnIndex("tipAmount"))));
                        originalValues.put("address", data.getString(data.getColumnIndex("address")));
                        originalValues.put("addressUnitNumber", data.getString(data.getColumnIndex("addressUnitNumber")));
                        originalValues.put("timestamp", data.getLong(data.getColumnIndex("timestamp")));
                        originalValues.put("ordersTakenAtOnceCurrentValue", data.getInt(data.getColumnIndex("ordersTakenAtOnceCurrentValue")));
                        originalValues.put("ordersTakenAtOnceTotalValue", data.getInt(data.getColumnIndex("ordersTakenAtOnceTotalValue")));
                        originalValues.put("milesDriven", data.getDouble(data.getColumnIndex("milesDriven")));
                        originalValues.put("earningsPerMilesDriven", data.getDouble(data.getColumnIndex("earningsPerMilesDriven")));
                        originalValues.put("milesDrivenFetchMethod", data.getInt(data.getColumnIndex("milesDrivenFetchMethod")));
                        originalValues.put("orderNumber", data.getString(data.getColumnIndex("orderNumber")));
                        originalValues.put("mileage", formatTwoDecimals(data.getDouble(data.getColumnIndex("mileage"))));
                        originalValues.put("tipPaymentType", data.getInt(data.getColumnIndex("tipPaymentType")));
                        originalValues.put("latitude", data.getDouble(data.getColumnIndex("latitude")));
                        originalValues.put("longitude", data.getDouble(data.getColumnIndex("longitude")));
                        originalValues.put("addressIsCustom", data.getInt(data.getColumnIndex("addressIsCustom")));
                        originalValues.put("customerPhoneNumber", data.getString(data.getColumnIndex("customerPhoneNumber")));
                        originalValues.put("tipAmountPaidInCash", formatTwoDecimals(data.getDouble(data.getColumnIndex("tipAmountPaidInCash"))));
                        originalValues.put("tipAmountPaidInCredit", formatTwoDecimals(data.getDouble(data.getColumnIndex("tipAmountPaidInCredit"))));
                        originalValues.put("orderPriceAmountPaidInCash", data.getDouble(data.getColumnIndex("orderPriceAmountPaidInCash")));
                        originalValues.put("orderPriceAmountPaidInCredit", data.getDouble(data.getColumnIndex("orderPriceAmountPaidInCredit")));
                        originalValues.put("geocodeStatus", data.getInt(data.getColumnIndex("geocodeStatus")));
                        originalValues.put("needsReverseGeocoding", data.getInt(data.getColumnIndex("needsReverseGeocoding")));

                        values = new ContentValues(originalValues);
                        customerId = data.getLong(data.getColumnIndex("customerId"));
                    } else {
                        // Accept the location-related values from the database while they are still being worked on
                        if (values.getAsString("address").equals("working...") ||
                                values.getAsDouble("milesDriven") == -5555.0 ||
                                values.getAsInteger("geocodeStatus") == 1) {

                            // Both copies receive the database value, so a background update to
                            // these fields does not count as an unsaved edit.
                            originalValues.put("address", data.getString(data.getColumnIndex("address")));
                            originalValues.put("milesDriven", data.getDouble(data.getColumnIndex("milesDriven")));
                            originalValues.put("earningsPerMilesDriven", data.getDouble(data.getColumnIndex("earningsPerMilesDriven")));
                            originalValues.put("milesDrivenFetchMethod", data.getInt(data.getColumnIndex("milesDrivenFetchMethod")));
                            originalValues.put("latitude", data.getDouble(data.getColumnIndex("latitude")));
                            originalValues.put("longitude", data.getDouble(data.getColumnIndex("longitude")));
                            originalValues.put("mileage", data.getDouble(data.getColumnIndex("mileage")));
                            originalValues.put("geocodeStatus", data.getInt(data.getColumnIndex("geocodeStatus")));
                            originalValues.put("addressIsCustom", data.getInt(data.getColumnIndex("addressIsCustom")));
                            originalValues.put("needsReverseGeocoding", data.getInt(data.getColumnIndex("needsReverseGeocoding")));

                            values.put("address", data.getString(data.getColumnIndex("address")));
                            values.put("milesDriven", data.getDouble(data.getColumnIndex("milesDriven")));
                            values.put("earningsPerMilesDriven", data.getDouble(data.getColumnIndex("earningsPerMilesDriven")));
                            values.put("milesDrivenFetchMethod", data.getInt(data.getColumnIndex("milesDrivenFetchMethod")));
                            values.put("latitude", data.getDouble(data.getColumnIndex("latitude")));
                            values.put("longitude", data.getDouble(data.getColumnIndex("longitude")));
                            values.put("mileage", data.getDouble(data.getColumnIndex("mileage")));
                            values.put("geocodeStatus", data.getInt(data.getColumnIndex("geocodeStatus")));
                            values.put("addressIsCustom", data.getInt(data.getColumnIndex("addressIsCustom")));
                            values.put("needsReverseGeocoding", data.getInt(data.getColumnIndex("needsReverseGeocoding")));
                        }
                    }

                    // Passes the number of rows that follow the shown one: with 10 rows and the
                    // order at index 7, that is 2.
                    setupOrdersTakenSpinner(data.getCount() - 1 - currentOrderIndex);

                    // Collect the row IDs of all orders in the same multi-order
                    boolean success = data.move(-data.getInt(data.getColumnIndex("ordersTakenAtOnceCurrentValue")) + 1);
                    // The move goes back currentValue - 1 rows to the multi-order's first row. An
                    // order that is 3 of 4 at index 10 moves to index 8, and the loop then reads
                    // indexes 8 to 11, stopping early at the cursor's end. The move fails when
                    // that start would lie before the first row; the error snackbar then shows and
                    // the rest of the cursor is skipped.
                    if (success) {
                        for (int i = 1; i <= data.getInt(data.getColumnIndex("ordersTakenAtOnceTotalValue")); i++) {
                            if (!selectedOrderRowIds.contains(data.getLong(data.getColumnIndex("_id")))) {
                                selectedOrderRowIds.add(data.getLong(data.getColumnIndex("_id")));
                            }
                            // The row whose current value equals its total is the last of the
                            // group.
                            if (data.getInt(data.getColumnIndex("ordersTakenAtOnceCurrentValue")) == data.getInt(data.getColumnIndex("ordersTakenAtOnceTotalValue"))) {
                                lastOrderRowId = data.getLong(data.getColumnIndex("_id"));
                            }
                            if (i < data.getInt(data.getColumnIndex("ordersTakenAtOnceTotalValue"))) {
                                if (!data.moveToNext()) {
                                    break;
                                }
                            }
                        }
                    } else {
                        showErrorSnackbar("Something went wrong when trying to get row IDs for the multi-order." +
                                " This should never happen, so let me know about it at " +
                                "developer@mail.example");
                        return;
                    }
                    // Returns to the shown order, so the outer loop continues with the row after
                    // it.
                    data.moveToPosition(currentOrderIndex);
                }

                // Appends each row once during the first pass over a cursor.
                if (orderRows.size() != data.getCount()) {
                    orderRows.add(new OrderRow(data.getLong(data.getColumnIndex("_id")),
                            data.getInt(data.getColumnIndex("ordersTakenAtOnceCurrentValue")),
                            data.getInt(data.getColumnIndex("ordersTakenAtOnceTotalValue"))));
                }
            }

            // If no row matched rowId, values was never filled, so the rest of the screen is left
            // empty.
            if (!values.containsKey("timestamp")) return;

            SimpleDateFormat timeSDF = new SimpleDateFormat("h:mm aa", Locale.US);
            SimpleDateFormat dateSDF = new SimpleDateFormat("M'/'d'/'yy", Locale.US);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(values.getAsLong("timestamp"));
            timeTextView.setText(timeSDF.format(calendar.getTime()));
            dateTextView.setText(dateSDF.format(calendar.getTime()));
            showPaymentAmount(this, values.getAsString("tipAmountPaidInCash"),
                    values.getAsString("tipAmountPaidInCredit"), tipAmountTextView, colorCodingEnabled);

            // The automatic mileage types keep the "Auto" text set earlier.
            if (!mileageOptionType.equals("pay_per_mile") && !mileageOptionType.equals("use_odometer_readings") && !mileageOptionType.equals("enter_manually")) {
                mileageTextView.setText(formatTwoDecimals(Double.parseDouble(values.getAsString("mileage"))));
            }

            // A null or empty order number shows as "None", which showOrderNumberDialog turns back
            // into an empty field.
            String orderNumber = values.getAsString("orderNumber");
            if (orderNumber == null || orderNumber.equals(""))
                orderNumber = "None";
            orderNumberTextView.setText(orderNumber);

            // Set address with a unit number if the user entered one
            String newUnitNumberString = values.getAsString("addressUnitNumber");
            addressTextView.setText(String.format(Locale.US, "%s%s", firstAddressPart(values.getAsString("address")), newUnitNumberString.equals("#") ? "" : " #" + newUnitNumberString));
            // The stored placeholder number is treated as no number, so the prompt text is passed
            // to savePhoneNumber instead. That call also restarts loader 8004.
            savePhoneNumber(values.getAsString("customerPhoneNumber").equals("(987)654-3210") ? getString(R.string.enter_phone_number_default_text) : values.getAsString("customerPhoneNumber"));

            // Update the UI with the order price if the user entered one
            double orderPriceAmountPaidInCash = values.getAsDouble("orderPriceAmountPaidInCash");
            double orderPriceAmountPaidInCredit = values.getAsDouble("orderPriceAmountPaidInCredit");
            String orderPriceAmountPaidInCashString = values.getAsString("orderPriceAmountPaidInCash");
            String orderPriceAmountPaidInCreditString = values.getAsString("orderPriceAmountPaidInCredit");
            // -8888 marks an unset price, the same value that clearOrderPrices and saveOrderPrices
            // write, and it is shown as an empty amount.
            orderPriceAmountPaidInCashString = orderPriceAmountPaidInCash == -8888 ? "" : orderPriceAmountPaidInCashString;
            orderPriceAmountPaidInCreditString = orderPriceAmountPaidInCredit == -8888 ? "" : orderPriceAmountPaidInCreditString;
            ActivityHelper.showPaymentAmount(this, orderPriceAmountPaidInCashString, orderPriceAmountPaidInCreditString, orderPriceTextView, colorCodingEnabled);

            // Three cases show the warning button: fetch method 3 without coordinates, the timeout
            // text in place of an address, and geocodeStatus 2 for an address that could not be
            // verified.
            boolean addressNotFinished = values.getAsDouble("milesDrivenFetchMethod") == 3
                    && values.getAsLong("latitude") == -999.0;
            boolean geocodingTimedOut = values.getAsString("address").equals("Address search timeout");
            boolean failedToValidateUserAddress = values.getAsInteger("geocodeStatus").equals(2);

            if (addressNotFinished || geocodingTimedOut || failedToValidateUserAddress) {
                ImageButton warningImageButton = findViewById(R.id.order_info_card_warning_image_button);
                warningImageButton.setVisibility(View.VISIBLE);
                warningImageButton.setOnClickListener(new DebouncedClickListener(1000) {
                    @Override
                    public void onDebouncedClick(View v) {
                        // Retry is offered only with network access, and never in the
                        // missing-location case. It marks values for geocoding, or for reverse
                        // geocoding in the address-missing case, and the request takes effect when
                        // the order is saved.
                        if (failedToValidateUserAddress) {
                            showTextOnlyDialog(networkAccessEnabled, false, "Order missing verified address", "The app was unable to verify the address you entered."
                                    + (networkAccessEnabled ? " To try again, press 'Retry' and then save your changes." : ""));
                        } else if (addressNotFinished) {
                            showTextOnlyDialog(false, false, "Order missing location data", "Location data was not found for this order."
                                    + (networkAccessEnabled ? " To fix this, you can manually enter an address and save the changes." : ""));
                        } else {
                            showTextOnlyDialog(networkAccessEnabled, true, "Order missing address", "Location data was found for this order, but the app was unable to find the address for this location."
                                    + (networkAccessEnabled ? " To try again, press 'Retry' and then save your changes." : ""));
                        }
                    }
                });
            } else {
                findViewById(R.id.order_info_card_warning_image_button).setVisibility(View.GONE);
            }

            // Resets the address-notes snapshot and shows the first card before the customer
            // lookup starts.
            resetCustomerDetails(true);
            LoaderManager.getInstance(this).restartLoader(8004, null, this); // Get customer details...name, phone, notes
        } else if (loader.getId() == 8004) {
            // The customer found by ID or by phone number is the order's customer, and its name and
            // notes are shown. Without one the order has no customer and the placeholders show.
            if (data != null && data.moveToFirst()) {
                // The found row's id replaces customerId, so a match by phone number links the
                // order to that customer when the order is saved.
                customerId = data.getLong(data.getColumnIndex("_id"));
                customerNameTextView.setText(data.getString(data.getColumnIndex("name")));
                customerNotesTextView.setText(data.getString(data.getColumnIndex("notes")));
            } else {
                customerId = -3333L;
                customerNameTextView.setText(R.string.enter_customer_name_default_text);
                customerNotesTextView.setText(R.string.enter_customer_notes_default_text);
            }
            // The snapshot is taken from the text views after they are set, placeholders included,
            // so hasUnsavedChanges compares text with text of the same kind.
            originalCustomerValues.put("name", customerNameTextView.getText().toString());
            originalCustomerValues.put("notes", customerNotesTextView.getText().toString());

            // Set even when no customer exists, because the placeholders are a complete state.
            customerLoadingComplete = true;
        } else if (loader.getId() == 8005) {
            // There are three outcomes: no phone number entered, a customer with no orders, or a
            // customer whose history and totals are shown.
            int numberOfCustomerOrders = data.getCount();

            if (phoneTextView.getText().toString().equals(getString(R.string.enter_phone_number_default_text))) {
                customerHistoryLayout.setVisibility(View.INVISIBLE);
                noOrderHistoryText.setVisibility(View.VISIBLE);
                noOrderHistoryText.setText("You must enter a customer phone number to associate this order with a customer");

                if (thirdCard.getVisibility() == View.INVISIBLE) {
                    ActivityHelper.fadeIn(thirdCard, 400);
                }
            } else if (numberOfCustomerOrders == 0) {
                customerHistoryLayout.setVisibility(View.INVISIBLE);
                noOrderHistoryText.setVisibility(View.VISIBLE);
                noOrderHistoryText.setText("Customer has no order history");

                if (thirdCard.getVisibility() == View.INVISIBLE) {
                    ActivityHelper.fadeIn(thirdCard, 400);
                }
            } else {
                noOrderHistoryText.setVisibility(View.GONE);
                customerHistoryLayout.setVisibility(View.VISIBLE);

                // More than six orders means the list starts truncated.
                if (numberOfCustomerOrders > 6) {
                    customerHistoryShowMoreButton.setVisibility(View.VISIBLE);
                }

                double totalTipAmount = 0;
                double totalOrderPriceForCustomer = 0;
                double totalTipAmountForCustomerWithPrices = 0;
                int numberOfCustomerOrdersWithoutPricesSet = 0;
                customerOrders.clear();
                data.moveToPosition(-1);

                while (data.moveToNext()) {

                    double tipAmount = data.getDouble(data.getColumnIndex("tipAmount"));
                    double priceForThisOrder = 0;
                    boolean hasAtLeastOnePriceSetForThisOrder = false;
                    double orderPriceAmountPaidInCash = data.getDouble(data.getColumnIndex("orderPriceAmountPaidInCash"));
                    double orderPriceAmountPaidInCredit = data.getDouble(data.getColumnIndex("orderPriceAmountPaidInCredit"));
                    // Only positive amounts count as a price, so both the unset value -8888 and
                    // zero are skipped. An order counts as missing a price only when both parts
                    // are -8888. Cash 12.50 with credit -8888 gives a price of 12.50.
                    if (orderPriceAmountPaidInCash > 0) {
                        hasAtLeastOnePriceSetForThisOrder = true;
                        priceForThisOrder += orderPriceAmountPaidInCash;
                    }
                    if (orderPriceAmountPaidInCredit > 0) {
                        hasAtLeastOnePriceSetForThisOrder = true;
                        priceForThisOrder += orderPriceAmountPaidInCredit;
                    }
                    if (!hasAtLeastOnePriceSetForThisOrder && orderPriceAmountPaidInCash == -8888 && orderPriceAmountPaidInCredit == -8888)
                        numberOfCustomerOrdersWithoutPricesSet++;

                    // The tip percentage uses only orders that have a price: tips of 3 and 5 on
                    // prices of 20 and 30 give 8 * 100 / 50 = 16 before formatOneDecimal. Orders
                    // without a price still count towards the average tip.
                    if (hasAtLeastOnePriceSetForThisOrder) {
                        totalOrderPriceForCustomer += priceForThisOrder;
                        totalTipAmountForCustomerWithPrices += tipAmount;
                    }

                    customerOrders.add(new TipSummary(data.getString(data.getColumnIndex("formattedTimeAndDate")),
                            data.getLong(data.getColumnIndex("timestamp")),
                            data.getDouble(data.getColumnIndex("tipAmount")),
                            data.getInt(data.getColumnIndex("tipPaymentType")),
                            data.getLong(data.getColumnIndex("_id")),
                            priceForThisOrder));

                    totalTipAmount += tipAmount;
                }

                // The first six rows are shown, matching the starting customerHistoryLimit; Show
                // more later lengthens the prefix.
                int customerLifetimeOrders = customerOrders.size();
                displayedCustomerOrders.clear();
                if (customerLifetimeOrders > 6) {
                    for (int i = 0; i < 6; i++) {
                        displayedCustomerOrders.add(customerOrders.get(i));
                    }
                    customerHistoryShowMoreButton.setVisibility(View.VISIBLE);
                } else {
                    displayedCustomerOrders.addAll(customerOrders);
                }
                customerHistoryAdapter.notifyDataSetChanged();

                // Makes the time header active again and sets the header listeners anew. The list
                // keeps the cursor's newest-first order.
                setupCustomerHeaders();

                TextView orders = findViewById(R.id.customer_orders_value_textview);
                orders.setText(numberOfCustomerOrders + "");
                TextView averageTipAmount = findViewById(R.id.customer_average_tip_value_textview);
                // This branch runs only when there is at least one order, so the division is never
                // by zero.
                averageTipAmount.setText(getCurrencySymbol(preferences) + formatTwoDecimals(totalTipAmount / numberOfCustomerOrders));
                TextView customerTipPercentage = findViewById(R.id.customer_tip_percentage_value_textView);
                // With no priced order the percentage shows "-" instead of dividing by zero.
                if (totalOrderPriceForCustomer == 0) {
                    customerTipPercentage.setText("-");
                } else {
                    double customerTipPercentageAmount = ((totalTipAmountForCustomerWithPrices * 100) / totalOrderPriceForCustomer);
                    customerTipPercentage.setText(ActivityHelper.formatOneDecimal(customerTipPercentageAmount) + "%");
                }

                View orderHistoryWarningImageButton = findViewById(R.id.customer_order_history_card_warning_image_button);
                // The count is copied to a final local so that the click lambda can capture it.
                if (numberOfCustomerOrdersWithoutPricesSet != 0) {
                    orderHistoryWarningImageButton.setVisibility(View.VISIBLE);
                    int missingPricesCount = numberOfCustomerOrdersWithoutPricesSet;
                    orderHistoryWarningImageButton.setOnClickListener(view -> showMissingPriceWarning(missingPricesCount, view));
                } else {
                    orderHistoryWarningImageButton.setVisibility(View.GONE);
                }

                if (thirdCard.getVisibility() == View.INVISIBLE) {
                    ActivityHelper.fadeIn(thirdCard, 400);
                }
            }

            // Starts the nearby search once the history has been handled.
            LoaderManager.getInstance(this).restartLoader(8006, null, this); // Get all the orders *near* this address
        } else if (loader.getId() == 8006) {
            // Makes the proximity header active before the list is built.
            setupNearbyHeaders();
            double lat = values.getAsDouble("latitude");
            double lon = values.getAsDouble("longitude");

            // With no coordinates and the address unchanged there is no point to measure from, so
            // the card explains why and hides the proximity controls.
            if (values.getAsString("address").equals(originalValues.getAsString("address")) && lat == -999.0) {
                nearbyOrdersLayout.setVisibility(View.INVISIBLE);
                noNearbyOrdersText.setVisibility(View.VISIBLE);
                noNearbyOrdersText.setText("No location found for the current order");
                findViewById(R.id.change_proximity_linear_layout).setVisibility(View.GONE);

                if (fourthCard.getVisibility() == View.INVISIBLE) {
                    ActivityHelper.fadeIn(fourthCard, 400);
                }
            } else {

                findViewById(R.id.change_proximity_linear_layout).setVisibility(View.VISIBLE);
                updateProximitySummary();

                // The match list is rebuilt from scratch on every delivery.
                this.nearbyOrders.clear();
                String currentOrderAddressFirstPart = firstAddressPart(values.getAsString("address"));
                double totalTipAmountThisAddress = 0.0;
                double totalOrdersThisAddress = 0.0;

                data.moveToPosition(-1);

                while (data.moveToNext()) {
                    double latitude = data.getDouble(data.getColumnIndex("latitude"));
                    double longitude = data.getDouble(data.getColumnIndex("longitude"));
                    float[] distanceArray = new float[3];
                    // distanceBetween writes meters to index 0. Multiplying by 3.28084 gives feet,
                    // so 100 m becomes about 328.1 feet, which is compared directly with
                    // proximityFeet.
                    Location.distanceBetween(lat, lon, latitude, longitude, distanceArray);
                    float distance = distanceArray[0];
                    double finalDistance = distance * 3.28084;

                    String thisOrderAddressFirstPart = firstAddressPart(data.getString(data.getColumnIndex("address")));

                    double tipAmount = data.getDouble(data.getColumnIndex("tipAmount"));
                    // The per-address average uses every row in the query box whose first address
                    // part matches exactly, whatever its distance.
                    if (currentOrderAddressFirstPart.equals(thisOrderAddressFirstPart)) {
                        totalTipAmountThisAddress += tipAmount;
                        totalOrdersThisAddress++;
                    }

                    // A row exactly at the radius is kept.
                    if (!(finalDistance > proximityFeet)) {
                        this.nearbyOrders.add(new OrderRecord(thisOrderAddressFirstPart,
                                data.getLong(data.getColumnIndex("_id")),
                                tipAmount,
                                data.getString(data.getColumnIndex("formattedTimeAndDate")),
                                finalDistance,
                                data.getLong(data.getColumnIndex("timestamp"))));
                    }
                }

                // The message states the radius in the user's unit and uses the singular for 1, as
                // in "1 foot".
                if (this.nearbyOrders.size() == 0) {
                    noNearbyOrdersText.setText("No other orders found within " + (useMiles ? proximityFeet + (proximityFeet == 1 ? " foot" : " feet") : getProximityMeters() + (getProximityMeters() == 1 ? " meter" : " meters")) + " of the current order");
                    noNearbyOrdersText.setVisibility(View.VISIBLE);
                    nearbyOrdersLayout.setVisibility(View.GONE);
                    displayedNearbyOrders.clear();
                    nearbyAdapter.notifyDataSetChanged();
                    if (fourthCard.getVisibility() == View.INVISIBLE) {
                        ActivityHelper.fadeIn(fourthCard, 400);
                    }
                } else {
                    noNearbyOrdersText.setVisibility(View.GONE);
                    nearbyOrdersLayout.setVisibility(View.VISIBLE);
                }

                TextView nearbyAverageTipThisAddressTextView = findViewById(R.id.this_address_average_tip_value_text_view);
                // Shows "-" when no row matched the address, which avoids dividing by zero.
                nearbyAverageTipThisAddressTextView.setText(totalOrdersThisAddress == 0 ? "-" : getCurrencySymbol(preferences) + formatTwoDecimals(totalTipAmountThisAddress / totalOrdersThisAddress));

                // Order by distance, closest first
                Collections.sort(this.nearbyOrders, (order1, order2) -> Double.compare(order1.getDistance(), order2.getDistance()));
                // The list was just sorted closest first. The Show more button appears only when
                // there are more matches than nearbyLimit: 8 matches with a limit of 6 show 6 rows
                // and the button.
                int orderCount = this.nearbyOrders.size();
                if (nearbyLimit < orderCount) {
                    nearbyShowMoreButton.setVisibility(View.VISIBLE);
                } else {
                    nearbyShowMoreButton.setVisibility(View.GONE);
                }
                displayedNearbyOrders.clear();
                displayedNearbyOrders.addAll(this.nearbyOrders.subList(0, Math.min(nearbyLimit, this.nearbyOrders.size())));
                nearbyAdapter.notifyDataSetChanged();

                // The area average uses every match within the radius, not only the rows
                // displayed.
                double totalTipAmount = 0;
                for (int i = 0; i < orderCount; i++) {
                    totalTipAmount += this.nearbyOrders.get(i).getTipAmount();
                }
                TextView nearbyAverageTipAllAddressesTextView = findViewById(R.id.nearby_average_tip_value_text_view);
                nearbyAverageTipAllAddressesTextView.setText(orderCount == 0 ? "-" : getCurrencySymbol(preferences) + formatTwoDecimals(totalTipAmount / orderCount));

                if (fourthCard.getVisibility() == View.INVISIBLE) {
                    ActivityHelper.fadeIn(fourthCard, 400);
                }

                // Scroll to the top of the scrollview
                findViewById(R.id.nestedScrollView).scrollTo(0, 0);
            }
        }
    }

    /**
     * Nothing needs releasing, because the adapters hold records built from the cursor, not the
     * cursor itself.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Not used
    }

    /**
     * Sets the address-notes snapshot back to the prompt text with id -3333, so hasUnsavedChanges
     * compares the address notes with the prompt. It also sets the notes view's end drawable and
     * padding and shows the first card.
     */
    private void resetCustomerDetails(boolean resetName) {
        originalAddressNotesValues.put("notes", getString(R.string.enter_address_notes_default_text));
        originalAddressNotesValues.put("_id", -3333L);

        addressNotesTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 2131231298, 0);
        addressNotesTextView.setPadding(ActivityHelper.dpToPx(16, this), ActivityHelper.dpToPx(4, this), ActivityHelper.dpToPx(8, this), ActivityHelper.dpToPx(4, this));

        showFirstCard();
    }

    /**
     * Converts the stored feet to whole meters: 1000 feet is 304.8 m, which rounds to 305.
     */
    private long getProximityMeters() {
        return Math.round(proximityFeet * 0.3048);
    }
    private void onChangeProximityClick(View view) {
        showProximityDialog();
    }

    /**
     * -3333 means the order has no linked customer. Loader 8004 then searches by phone, and
     * saveCustomer inserts a new customer instead of updating one.
     */
    long customerId = -3333L;

    /**
     * Each customer header passes false, so tapping it again flips the sort direction.
     */
    private void onCustomerTipHeaderClick(RelativeLayout customerOrderHistoryShowTipHeader, View view) {
        updateSortHeader(customerOrderHistoryShowTipHeader, false, false);
    }

    private void onCustomerTimeHeaderClick(RelativeLayout customerOrderHistoryShowTimeHeader, View view) {
        updateSortHeader(customerOrderHistoryShowTimeHeader, false, false);
    }

    private void onCustomerPaymentHeaderClick(RelativeLayout customerOrderHistoryShowPaymentTypeHeader, View view) {
        updateSortHeader(customerOrderHistoryShowPaymentTypeHeader, false, false);
    }

    /**
     * Runs on every 8005 delivery: the time header becomes active and all three listeners are set
     * again. The arrow images and customerSortDescending keep whatever they held before.
     */
    private void setupCustomerHeaders() {
        // The time header starts out as the active one
        RelativeLayout customerOrderHistoryShowTimeHeader = findViewById(R.id.customer_order_history_time_header_relative_layout);
        customerActiveHeaderLayout = customerOrderHistoryShowTimeHeader;
        RelativeLayout customerOrderHistoryShowTipHeader = findViewById(R.id.customer_order_history_tip_header_relative_layout);
        RelativeLayout customerOrderHistoryShowPaymentTypeHeader = findViewById(R.id.customer_order_history_payment_type_header_relative_layout);

        customerOrderHistoryShowTimeHeader.setOnClickListener(view -> onCustomerTimeHeaderClick(customerOrderHistoryShowTimeHeader, view));
        customerOrderHistoryShowTipHeader.setOnClickListener(view -> onCustomerTipHeaderClick(customerOrderHistoryShowTipHeader, view));
        customerOrderHistoryShowPaymentTypeHeader.setOnClickListener(view -> onCustomerPaymentHeaderClick(customerOrderHistoryShowPaymentTypeHeader, view));
    }

    /**
     * The nearby counterpart: on each 8006 delivery the proximity header becomes active and the
     * three listeners are set again.
     */
    private void setupNearbyHeaders() {
        nearbyActiveHeaderLayout = findViewById(R.id.nearby_orders_proximity_header_relative_layout);
        RelativeLayout nearbyOrdersTimeHeaderLayout = findViewById(R.id.nearby_orders_time_header_relative_layout);
        RelativeLayout nearbyOrdersTipHeaderLayout = findViewById(R.id.nearby_orders_tip_header_relative_layout);

        RelativeLayout nearbyOrdersProximityHeaderLayout = nearbyActiveHeaderLayout;
        nearbyOrdersTimeHeaderLayout.setOnClickListener(view -> onNearbyTimeHeaderClick(nearbyOrdersTimeHeaderLayout, view));
        nearbyOrdersTipHeaderLayout.setOnClickListener(view -> onNearbyTipHeaderClick(nearbyOrdersTipHeaderLayout, view));
        nearbyOrdersProximityHeaderLayout.setOnClickListener(view -> onNearbyProximityHeaderClick(nearbyOrdersProximityHeaderLayout, view));
    }

    /**
     * Shared by both lists. Tapping the active header flips the direction, showing the up arrow
     * for descending and the down arrow otherwise. Tapping a different header clears the old
     * header's arrow, resets the direction to not descending with a down arrow, and makes the new
     * header active. With ignoreHeaderRepetition set, the active header just shows the down arrow
     * and keeps its direction. The list is then sorted and redrawn.
     */
    private void updateSortHeader(RelativeLayout clickedHeaderLayout, boolean isNearbyOrders, boolean ignoreHeaderRepetition) {
        RelativeLayout activeHeaderLayout = isNearbyOrders ? nearbyActiveHeaderLayout : customerActiveHeaderLayout;
        boolean sortDescending = isNearbyOrders ? nearbySortDescending : customerSortDescending;

        // If the header isn't active, make it active and set the arrow to "down"
        // If the header is active, reverse the arrow

        ImageView arrowImage = (ImageView) clickedHeaderLayout.getChildAt(1);
        // Each header layout must hold its arrow ImageView as the child at index 1.
        Drawable up = ContextCompat.getDrawable(this, R.drawable.triangle_up);
        Drawable down = ContextCompat.getDrawable(this, R.drawable.triangle_down);

        // Deal with arrows first
        if (activeHeaderLayout.equals(clickedHeaderLayout)) {
            if (ignoreHeaderRepetition) {
                arrowImage.setImageDrawable(down);
            } else {
                sortDescending = !sortDescending;
                // We're clicking on the same header twice
                if (sortDescending) {
                    arrowImage.setImageDrawable(up);
                } else {
                    arrowImage.setImageDrawable(down);
                }
            }
        } else {
            // We're choosing a new header. Remove the arrow from the old one, and set it on the new one
            sortDescending = false;
            ImageView activeArrowImage = (ImageView) activeHeaderLayout.getChildAt(1);
            activeArrowImage.setImageDrawable(null);
            arrowImage.setImageDrawable(down);
        }

        // Now sort and show the orders
        if (isNearbyOrders) {
            nearbyActiveHeaderLayout = clickedHeaderLayout;
            nearbySortDescending = sortDescending;
            sortAndShowNearbyOrders();
        } else {
            customerActiveHeaderLayout = clickedHeaderLayout;
            customerSortDescending = sortDescending;
            sortAndShowCustomerHistory();
        }
    }

    private void onNearbyTimeHeaderClick(RelativeLayout nearbyOrdersTimeHeaderLayout, View view) {
        updateSortHeader(nearbyOrdersTimeHeaderLayout, true, false);
    }

    private void onNearbyTipHeaderClick(RelativeLayout nearbyOrdersTipHeaderLayout, View view) {
        updateSortHeader(nearbyOrdersTipHeaderLayout, true, false);
    }

    private void onNearbyProximityHeaderClick(RelativeLayout nearbyOrdersProximityHeaderLayout, View view) {
        updateSortHeader(nearbyOrdersProximityHeaderLayout, true, false);
    }

    /**
     * Sorts all nearby matches with the comparator for the active header, using distance when
     * neither the time nor the tip header is active. It then shows the first nearbyLimit matches,
     * and the Show more button only if more remain.
     */
    private void sortAndShowNearbyOrders() {

        Comparator<OrderRecord> sortCriteria;

        // How we sort is determined by which header is currently active
        if (nearbyActiveHeaderLayout.getId() == R.id.nearby_orders_time_header_relative_layout) {
            sortCriteria = new NearbyTimeComparator();
        } else if (nearbyActiveHeaderLayout.getId() == R.id.nearby_orders_tip_header_relative_layout) {
            sortCriteria = new NearbyTipComparator();
        } else {
            sortCriteria = new NearbyDistanceComparator();
        }

        // Sorting rearranges nearbyOrders itself, so later Show more taps keep this order.
        Collections.sort(nearbyOrders, sortCriteria);

        int orderCount = nearbyOrders.size();
        displayedNearbyOrders.clear();
        displayedNearbyOrders.addAll(nearbyOrders.subList(0, Math.min(nearbyLimit, orderCount)));
        nearbyAdapter.notifyDataSetChanged();

        if (nearbyLimit < orderCount) {
            nearbyShowMoreButton.setVisibility(View.VISIBLE);
        } else {
            nearbyShowMoreButton.setVisibility(View.GONE);
        }
    }

    /**
     * Each tap adds ten rows: 6 becomes 16, then 26.
     */
    private void onCustomerHistoryShowMoreClick(View view) {
        customerHistoryLimit += 10;
        sortAndShowCustomerHistory();
    }

    private void onNearbyShowMoreClick(View view) {
        nearbyLimit += 10;
        sortAndShowNearbyOrders();
    }

    /**
     * The customer counterpart: the active header picks the comparator, with payment type as the
     * fallback, and the first customerHistoryLimit rows are shown.
     */
    private void sortAndShowCustomerHistory() {
        Comparator<TipSummary> sortCriteria;

        if (customerActiveHeaderLayout.getId() == R.id.customer_order_history_time_header_relative_layout) {
            sortCriteria = new CustomerTimeComparator();
        } else if (customerActiveHeaderLayout.getId() == R.id.customer_order_history_tip_header_relative_layout) {
            sortCriteria = new CustomerTipComparator();
        } else {
            sortCriteria = new CustomerPaymentTypeComparator();
        }

        Collections.sort(customerOrders, sortCriteria);

        int orderCount = customerOrders.size();
        displayedCustomerOrders.clear();
        displayedCustomerOrders.addAll(customerOrders.subList(0, Math.min(customerHistoryLimit, orderCount)));
        customerHistoryAdapter.notifyDataSetChanged();

        if (customerHistoryLimit < orderCount) {
            customerHistoryShowMoreButton.setVisibility(View.VISIBLE);
        } else {
            customerHistoryShowMoreButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reads nearbySortDescending at compare time. When it is false the larger timestamp sorts
     * first, so newest comes first; true gives oldest first.
     */
    class NearbyTimeComparator implements Comparator<OrderRecord> {

        @Override
        public int compare(OrderRecord order1, OrderRecord order2) {
            if (order1.getTimestamp() < order2.getTimestamp()) {
                return nearbySortDescending ? -1 : 1;
            } else if (order1.getTimestamp() == order2.getTimestamp()) {
                return 0;
            } else {
                return nearbySortDescending ? 1 : -1;
            }
        }
    }

    /**
     * false puts the larger tip first; true puts the smaller tip first.
     */
    class NearbyTipComparator implements Comparator<OrderRecord> {

        @Override
        public int compare(OrderRecord order1, OrderRecord order2) {
            if (order1.getTipAmount() < order2.getTipAmount()) {
                return nearbySortDescending ? -1 : 1;
            } else if (order1.getTipAmount() == order2.getTipAmount()) {
                return 0;
            } else {
                return nearbySortDescending ? 1 : -1;
            }
        }
    }

    /**
     * Unlike the time and tip comparators, false here puts the smaller distance first, so closest
     * comes first; true puts the farthest first.
     */
    class NearbyDistanceComparator implements Comparator<OrderRecord> {

        @Override
        public int compare(OrderRecord order1, OrderRecord order2) {
            if (order1.getDistance() > order2.getDistance()) {
                return nearbySortDescending ? -1 : 1;
            } else if (order1.getDistance() == order2.getDistance()) {
                return 0;
            } else {
                return nearbySortDescending ? 1 : -1;
            }
        }
    }

    /**
     * false puts the later timestamp first; true puts the earlier one first.
     */
    class CustomerTimeComparator implements Comparator<TipSummary> {

        @Override
        public int compare(TipSummary order1, TipSummary order2) {
            if (order1.getTimestamp() < order2.getTimestamp()) {
                return customerSortDescending ? -1 : 1;
            } else if (order1.getTimestamp() == order2.getTimestamp()) {
                return 0;
            } else {
                return customerSortDescending ? 1 : -1;
            }
        }
    }

    /**
     * false puts the larger tip first; true puts the smaller one first.
     */
    class CustomerTipComparator implements Comparator<TipSummary> {

        @Override
        public int compare(TipSummary order1, TipSummary order2) {
            if (order1.getTipAmount() < order2.getTipAmount()) {
                return customerSortDescending ? -1 : 1;
            } else if (order1.getTipAmount() == order2.getTipAmount()) {
                return 0;
            } else {
                return customerSortDescending ? 1 : -1;
            }
        }
    }

    /**
     * false orders payment types from the highest code down: 3 none, 2 split, 1 credit, 0 cash.
     * true gives the reverse.
     */
    class CustomerPaymentTypeComparator implements Comparator<TipSummary> {

        @Override
        public int compare(TipSummary order1, TipSummary order2) {
            if (order1.getPaymentType() < order2.getPaymentType()) {
                return customerSortDescending ? -1 : 1;
            } else if (order1.getPaymentType() == order2.getPaymentType()) {
                return 0;
            } else {
                return customerSortDescending ? 1 : -1;
            }
        }
    }

    /**
     * Prefills the radius in the user's unit. The watcher below toggles SUBMIT, DEFAULT restores
     * the default radius, and Cancel changes nothing.
     */
    private void showProximityDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        View changeProximityAlertDialogLayout = LayoutInflater.from(this).inflate(R.layout.proximity_alert_dialog_layout, findViewById(R.id.proximity_alert_dialog_root_layout));
        final EditText proximityInputEditText = changeProximityAlertDialogLayout.findViewById(R.id.proximity_value_edit_text);
        // The stored feet are shown as they are for miles, or converted to meters.
        proximityInputEditText.setText((useMiles ? proximityFeet : getProximityMeters()) + "");
        proximityInputEditText.requestFocus();

        if (!useMiles) {
            TextView proximityLabelTextView = changeProximityAlertDialogLayout.findViewById(R.id.proximity_label_textView);
            proximityLabelTextView.setText("Proximity (in meters)");
        }

        alertDialogBuilder.setTitle("Nearby order proximity");
        alertDialogBuilder.setPositiveButton("SUBMIT", (dialog, which) -> saveProximity(proximityInputEditText, dialog, which));
        proximityInputEditText.addTextChangedListener(new TextWatcher() {
            // Guards against the watcher re-entering itself while it runs.
            boolean isUpdating = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isUpdating) return;
                isUpdating = true;

                // Only allow numeric values below 100 million
                if (isNumeric(proximityInputEditText.getText().toString()) && Integer.parseInt(proximityInputEditText.getText().toString()) < 100000000) {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(1f);
                } else {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(0.2f);
                }
                isUpdating = false;
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", null);
        alertDialogBuilder.setNeutralButton("DEFAULT", (dialog, which) -> resetProximity(dialog, which));
        alertDialogBuilder.setView(changeProximityAlertDialogLayout);
        alertDialog = alertDialogBuilder.create();
        ActivityHelper.styleDialogWindow(alertDialog, this);
        alertDialog.show();

        ActivityHelper.setEnterSubmitsDialog(proximityInputEditText, alertDialog);
    }

    /**
     * Zero becomes 1 so that the radius is never empty. A metric entry is converted to feet before
     * storing, so 100 m becomes round(328.084) = 328 feet. The sort header is then forced back to
     * proximity, and loader 8006 reruns with the new radius.
     */
    private void saveProximity(final EditText proximityInputEditText, DialogInterface dialog, int which) {
        long proximityAmount = Long.parseLong(proximityInputEditText.getText().toString());
        if (proximityAmount == 0) proximityAmount = 1;
        if (!useMiles) proximityAmount = Math.round(proximityAmount * 3.28084);
        // The preference always holds feet.
        preferences.edit().putLong("proximity", proximityAmount).apply();
        proximityFeet = proximityAmount;

        updateProximitySummary();
        RelativeLayout nearbyOrdersProximityLayout = findViewById(R.id.nearby_orders_proximity_header_relative_layout);
        updateSortHeader(nearbyOrdersProximityLayout, true, true);

        // Reload nearby orders with the new proximity value
        LoaderManager.getInstance(OrderDetailsActivity.this).restartLoader(8006, null, OrderDetailsActivity.this);
    }

    /**
     * The default is 1000 in the user's unit, stored in feet: 1000 feet for miles, or
     * round(3280.84) = 3281 feet for metric, which getProximityMeters shows as 1000 m.
     */
    private void resetProximity(DialogInterface dialog, int which) {
        long meterDefault = 1000;
        long feetDefault = !useMiles ? Math.round(meterDefault * 3.28084) : meterDefault;
        preferences.edit().putLong("proximity", feetDefault).apply();
        proximityFeet = feetDefault;

        updateProximitySummary();
        RelativeLayout nearbyOrdersProximityLayout = findViewById(R.id.nearby_orders_proximity_header_relative_layout);
        updateSortHeader(nearbyOrdersProximityLayout, true, true);

        // Reload nearby orders with the new proximity value
        LoaderManager.getInstance(OrderDetailsActivity.this).restartLoader(8006, null, OrderDetailsActivity.this);
    }

    /**
     * The message depends on the mileage type and on shift mode. For the pay-per-mile and odometer
     * types it names the distance unit.
     */
    private void onMileageEditBlocked(View view) {
        balloon = ActivityHelper.showBalloonTip(this, view, mileageOptionType.equals("enter_manually")
                ? isShiftMode
                ? "Editing mileage for individual orders is not allowed because of the selected mileage setting.\n\nYou can edit the total mileage amount for this shift by visiting the \"Shift setup\" screen."
                : "Editing mileage for individual orders is not allowed because of the selected mileage setting.\n\nYou'll be prompted to enter your total mileage amount at the end of this shift."
                : "Editing mileage for individual orders is not allowed because of the selected mileage setting.\n\nThe mileage amount is being calculated based on how many "
                + (useMiles ? "miles" : "kilometers") + " you drive.");
        ActivityHelper.vibrate(this, 100);
    }

    private void onAddressClick(View view) {
        showAddressDialog();
    }

    /**
     * Label taps call the value view's click listener, so both views share one handler and the
     * value view decides what happens.
     */
    private void onAddressLabelClick(View view) {
        addressTextView.callOnClick();
    }

    private void onOrdersTakenClick(View view) {
        showOrdersTakenDialog();
    }

    private void onOrdersTakenLabelClick(View view) {
        ordersTakenTextView.callOnClick();
    }

    private void onTipAmountClick(View view) {
        showTipAmountDialog();
    }

    private void onTipLabelClick(View view) {
        showTipAmountDialog();
    }

    private void onMileageClick(View view) {
        showMileageDialog();
    }

    /**
     * In the automatic mileage modes the value view's listener is the blocked-edit balloon, so a
     * tap on the label shows the balloon too.
     */
    private void onMileageLabelClick(View view) {
        mileageTextView.callOnClick();
    }

    /**
     * Builds the dialog's choices from "1 of 12" down to "1 of 1". In shift mode a total is
     * offered only when enough newer rows exist to fill it: with 2 newer orders, only "1 of 3", "1
     * of 2" and "1 of 1" remain. The label matching the order's current pair is highlighted. A
     * pair such as "2 of 3" is not among the choices, so it is appended and then highlighted.
     */
    private void setupOrdersTakenSpinner(long newerOrderCount) {
        highlightedOrdersTakenIndex = -1;
        ordersTakenLabels.clear();
        ordersTakenTextView = findViewById(R.id.orders_dispatched_value_text_view);
        ordersTakenTextView.setOnClickListener(view -> onOrdersTakenClick(view));
        findViewById(R.id.orders_dispatched_label_text_view).setOnClickListener(view -> onOrdersTakenLabelClick(view));
        for (int i = 12; i >= 1; i--) {
            if (!isShiftMode || newerOrderCount >= i - 1) {
                ordersTakenLabels.add("1 of " + i);
            }
        }
        for (int i = 0; i < ordersTakenLabels.size(); i++) {
            if (ordersTakenLabels.get(i).equals(values.getAsInteger("ordersTakenAtOnceCurrentValue") + " of "
                    + values.getAsInteger("ordersTakenAtOnceTotalValue"))) {
                highlightedOrdersTakenIndex = i;
            }
        }
        // Add the current value if it isn't one of the standard choices
        if (highlightedOrdersTakenIndex == -1) {
            ordersTakenLabels.add(values.getAsInteger("ordersTakenAtOnceCurrentValue") + " of "
                    + values.getAsInteger("ordersTakenAtOnceTotalValue"));
            highlightedOrdersTakenIndex = ordersTakenLabels.size() - 1;
        }
        ordersTakenTextView.setText(ordersTakenLabels.get(highlightedOrdersTakenIndex));
    }

    /**
     * Builds a new adapter each time. The dialog has no buttons and closes when a row is tapped or
     * the dialog is cancelled.
     */
    private void showOrdersTakenDialog() {
        if (alertDialog != null) alertDialog.dismiss();

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OrderDetailsActivity.this);
        final View ordersTakenDialogLayout = LayoutInflater.from(this).inflate(R.layout.order_details_activity_orders_taken_at_once_alert_dialog, findViewById(R.id.orders_taken_at_once_root_layout));

        RecyclerView recyclerView = ordersTakenDialogLayout.findViewById(R.id.orders_taken_at_once_listview);
        recyclerView.setAdapter(new OrdersTakenAdapter(this));
        alertDialogBuilder.setView(ordersTakenDialogLayout);

        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Prefills from the mileage text and enables SUBMIT only for text that isNumeric accepts.
     * applyMileageEntry changes only the text view; hasUnsavedChanges and saveOrder read the value
     * from there.
     */
    private void showMileageDialog() {
        if (alertDialog != null) alertDialog.dismiss();

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OrderDetailsActivity.this);
        final View enterMileageAmountAlertDialogLayout = LayoutInflater.from(this).inflate(R.layout.enter_mileage_amount_alert_dialog_layout, findViewById(R.id.enter_mileage_amount_alert_dialog_root_layout));

        final EditText mileageDollarsEditText = enterMileageAmountAlertDialogLayout.findViewById(R.id.enter_mileage_amount_alert_dialog_edit_text);
        mileageDollarsEditText.setFilters(new InputFilter[] {new DecimalInputFilter(false)});
        mileageDollarsEditText.setText(mileageTextView.getText().toString());
        mileageDollarsEditText.requestFocus();

        alertDialogBuilder.setTitle("Mileage amount");
        alertDialogBuilder.setPositiveButton("SUBMIT", (dialog, which) -> applyMileageEntry(mileageDollarsEditText, dialog, which));
        alertDialogBuilder.setNegativeButton("Cancel", null);
        alertDialogBuilder.setView(enterMileageAmountAlertDialogLayout);
        alertDialog = alertDialogBuilder.create();

        mileageDollarsEditText.addTextChangedListener(new TextWatcher() {
            boolean isUpdating = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isUpdating) return;
                isUpdating = true;

                if (isNumeric(mileageDollarsEditText.getText().toString())) {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(1f);
                } else {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(0.2f);
                }
                isUpdating = false;
            }
        });

        ActivityHelper.styleDialogWindow(alertDialog, this);
        alertDialog.show();

        ActivityHelper.setEnterSubmitsDialog(mileageDollarsEditText, alertDialog);
    }

    private void applyMileageEntry(final EditText mileageDollarsEditText, DialogInterface dialog, int which) {
        mileageTextView.setText(formatTwoDecimals(Double.parseDouble(mileageDollarsEditText.getText().toString())));
    }

    private void onOrderPriceLabelClick(View view) {
        showOrderPriceDialog();
    }

    private void onOrderPriceClick(View view) {
        showOrderPriceDialog();
    }

    /**
     * Prefills each part unless it holds the unset value -8888. Focus goes to the only part
     * already set. When both parts or neither are set, focus follows tipPaymentType, with credit
     * (1) focusing the credit field.
     */
    private void showOrderPriceDialog() {
        if (alertDialog != null) alertDialog.dismiss();

        View enterOrderPriceLayout = LayoutInflater.from(this).inflate(R.layout.enter_order_price_alert_dialog_layout, findViewById(R.id.enter_order_total_alert_dialog_layout_root));

        final EditText orderPriceCashEditText = enterOrderPriceLayout.findViewById(R.id.enter_order_total_cash_alert_dialog_edit_text);
        final EditText orderPriceCreditEditText = enterOrderPriceLayout.findViewById(R.id.enter_order_total_credit_alert_dialog_edit_text);
        orderPriceCashEditText.setFilters(new InputFilter[] {new DecimalInputFilter(false)});
        orderPriceCreditEditText.setFilters(new InputFilter[] {new DecimalInputFilter(false)});

        double orderPriceAmountPaidInCash = values.getAsDouble("orderPriceAmountPaidInCash");
        double orderPriceAmountPaidInCredit = values.getAsDouble("orderPriceAmountPaidInCredit");
        boolean orderPriceAmountPaidInCashIsSet = orderPriceAmountPaidInCash != -8888;
        boolean orderPriceAmountPaidInCreditIsSet = orderPriceAmountPaidInCredit != -8888;
        orderPriceCashEditText.setText(orderPriceAmountPaidInCashIsSet ? formatTwoDecimals(orderPriceAmountPaidInCash) : "");
        orderPriceCreditEditText.setText(orderPriceAmountPaidInCreditIsSet ? formatTwoDecimals(orderPriceAmountPaidInCredit) : "");
        ImageButton swapAmountsButton = enterOrderPriceLayout.findViewById(R.id.swap_button);
        ActivityHelper.setupSwapAmountsButton(this, orderPriceCashEditText, orderPriceCreditEditText, swapAmountsButton);
        if (orderPriceAmountPaidInCashIsSet && orderPriceAmountPaidInCreditIsSet || !orderPriceAmountPaidInCashIsSet && !orderPriceAmountPaidInCreditIsSet) {
            if (values.getAsInteger("tipPaymentType") == 1) {
                orderPriceCreditEditText.requestFocus();
            } else {
                orderPriceCashEditText.requestFocus();
            }
        } else {
            if (orderPriceAmountPaidInCreditIsSet) {
                orderPriceCreditEditText.requestFocus();
            } else {
                orderPriceCashEditText.requestFocus();
            }
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Order price");
        alertDialogBuilder.setPositiveButton("SUBMIT", (dialog, which) -> saveOrderPrices(orderPriceCashEditText, orderPriceCreditEditText, dialog, which));
        alertDialogBuilder.setNegativeButton("CANCEL", null);
        alertDialogBuilder.setNeutralButton("CLEAR", ((dialog, which) -> clearOrderPrices(dialog, which)));
        alertDialogBuilder.setView(enterOrderPriceLayout);
        alertDialog = alertDialogBuilder.create();
        ActivityHelper.styleDialogWindow(alertDialog, this);
        alertDialog.show();

        ActivityHelper.setEnterSubmitsDialog(orderPriceCashEditText, alertDialog);
        ActivityHelper.setEnterSubmitsDialog(orderPriceCreditEditText, alertDialog);
    }

    /**
     * Both parts go back to -8888, which is shown as an empty amount.
     */
    private void clearOrderPrices(DialogInterface dialog, int which) {
        values.put("orderPriceAmountPaidInCash", -8888.0);
        values.put("orderPriceAmountPaidInCredit", -8888.0);
        showPaymentAmount(this, "", "", orderPriceTextView, colorCodingEnabled);
    }

    /**
     * A part that isNumeric rejects is stored as -8888, while the display receives the raw text.
     */
    private void saveOrderPrices(final EditText orderPriceCashEditText, final EditText orderPriceCreditEditText, DialogInterface dialog, int which) {
        String orderPriceAmountPaidInCash = orderPriceCashEditText.getText().toString();
        String orderPriceAmountPaidInCredit = orderPriceCreditEditText.getText().toString();
        values.put("orderPriceAmountPaidInCash", isNumeric(orderPriceAmountPaidInCash) ? Double.parseDouble(orderPriceAmountPaidInCash) : -8888.0);
        values.put("orderPriceAmountPaidInCredit", isNumeric(orderPriceAmountPaidInCredit) ? Double.parseDouble(orderPriceAmountPaidInCredit) : -8888.0);
        showPaymentAmount(this, orderPriceAmountPaidInCash, orderPriceAmountPaidInCredit, orderPriceTextView, colorCodingEnabled);
    }


    private void onOrderNumberLabelClick(View view) {
        orderNumberTextView.callOnClick();
    }

    private void onOrderNumberClick(View view) {
        showOrderNumberDialog();
    }

    /**
     * Builds the address dialog: the typed address, an autocomplete list, a map button and a unit
     * field. Autocomplete and the map need network access and at least one store address; without
     * them a problem message shows and the map button is dimmed. Submit goes to confirmAddress.
     */
    private void showAddressDialog() {
        if (alertDialog != null) alertDialog.dismiss();

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final View enterAddressLayout = LayoutInflater.from(this).inflate(R.layout.enter_address_alert_dialog_layout, findViewById(R.id.enter_address_alert_dialog_root_layout));
        // The address when the dialog opened. confirmAddress and openMapForAddress compare the
        // typed text with it to tell whether anything changed.
        final String originalAddress = values.getAsString("address");

        ImageButton clearButton = enterAddressLayout.findViewById(R.id.clear_button);
        ScrollView scrollView = enterAddressLayout.findViewById(R.id.scrollView);
        TextView mapButton = enterAddressLayout.findViewById(R.id.map_button);
        LinearLayout topLinearLayout = enterAddressLayout.findViewById(R.id.top_LinearLayout);
        TextView emptyTextView = enterAddressLayout.findViewById(R.id.empty_textView);
        final TextView titleTextView = enterAddressLayout.findViewById(R.id.title_textView);
        EditText addressEditText = enterAddressLayout.findViewById(R.id.address_editText);
        addressEditText.setText(originalAddress);
        clearButton.setVisibility(originalAddress.isEmpty() ? View.INVISIBLE : View.VISIBLE);

        int storeAddressCount = preferences.getInt("number-of-store-addresses", 0);
        boolean hasStoreAddresses = storeAddressCount > 0;
        // The status line is shown only for an existing address and only when lookups are
        // possible. The "1" or "0" argument tells updateAddressStatus whether the address was
        // custom.
        if (addressEditText.getText().length() > 0 && hasStoreAddresses && networkAccessEnabled) {
            ActivityHelper.updateAddressStatus(this, addressEditText, emptyTextView, values.getAsInteger("addressIsCustom") == 1 ? "1" : "0", values.getAsDouble("latitude") == -999.0);
        }

        addressEditText.requestFocus();

        // The adapter is always created, because the text watcher filters it, but it is attached
        // to the list only when lookups are possible.
        final AddressAutocompleteAdapter addressAutocompleteAdapter = new AddressAutocompleteAdapter(this, addressEditText, preferences, alertDialogBuilder);
        ListView listView = enterAddressLayout.findViewById(R.id.enter_address_alert_dialog_list_view);
        if (networkAccessEnabled && hasStoreAddresses) listView.setAdapter(addressAutocompleteAdapter);
        else {
            TextView problemTextView = enterAddressLayout.findViewById(R.id.problem_alert_dialog_text_view);
            problemTextView.setVisibility(View.VISIBLE);
            problemTextView.setText(getString(networkAccessEnabled ? R.string.no_store_address_problem_text : R.string.network_access_disabled_problem_text));
            mapButton.setAlpha(0.2f);
            emptyTextView.setVisibility(View.GONE);
        }

        addressEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The filter receives the text lowercased and trimmed.
                String filterString = s.toString().toLowerCase().trim();
                if (s.toString().length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                    // The first character typed rearranges the layout: the list appears between
                    // the top row and the map button, and the map button moves to the bottom left.
                    if (listView.getVisibility() != View.VISIBLE && hasStoreAddresses && networkAccessEnabled) {
                        listView.setVisibility(View.VISIBLE);
                        emptyTextView.setVisibility(View.GONE);
                        titleTextView.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams listViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        listViewLayoutParams.addRule(RelativeLayout.BELOW, topLinearLayout.getId());
                        listViewLayoutParams.addRule(RelativeLayout.ABOVE, mapButton.getId());
                        listViewLayoutParams.setMargins(ActivityHelper.dpToPx(8, OrderDetailsActivity.this), ActivityHelper.dpToPx(4, OrderDetailsActivity.this), ActivityHelper.dpToPx(8, OrderDetailsActivity.this), ActivityHelper.dpToPx(4, OrderDetailsActivity.this));
                        listView.setLayoutParams(listViewLayoutParams);

                        RelativeLayout.LayoutParams mapButtonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        mapButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        mapButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        mapButtonLayoutParams.setMargins(ActivityHelper.dpToPx(8, OrderDetailsActivity.this), ActivityHelper.dpToPx(6, OrderDetailsActivity.this), 0, ActivityHelper.dpToPx(2, OrderDetailsActivity.this));
                        mapButton.setLayoutParams(mapButtonLayoutParams);
                    }
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                    // Clearing the text restores the empty-state layout, with the map button below
                    // the scroll view.
                    if (hasStoreAddresses && networkAccessEnabled) {
                        ActivityHelper.updateAddressStatus(OrderDetailsActivity.this, addressEditText, emptyTextView, null, false);
                        emptyTextView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        titleTextView.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams mapButtonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        mapButtonLayoutParams.addRule(RelativeLayout.BELOW, scrollView.getId());
                        mapButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        mapButtonLayoutParams.setMargins(ActivityHelper.dpToPx(8, OrderDetailsActivity.this), 0, 0, ActivityHelper.dpToPx(2, OrderDetailsActivity.this));
                        mapButton.setLayoutParams(mapButtonLayoutParams);
                    }
                }

                // If the text still equals the picked suggestion, rebuilt as its first
                // comma-separated part passed through normalizeAddressText plus the rest, the list
                // shrinks to zero width. Any other text drops the pick, so later code treats the
                // address as typed by hand.
                if (selectedAddress != null) {
                    String selectedAddressString = selectedAddress.getAddressLine(0);
                    String[] selectedAddressParts = selectedAddressString.split(",", 2);
                    String selectedAddressText = normalizeAddressText(selectedAddressParts[0]);
                    if (selectedAddressParts.length == 2) {
                        selectedAddressText += ", " + selectedAddressParts[1];
                    }

                    RelativeLayout.LayoutParams listViewLayoutParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
                    if (selectedAddressText.equals(addressEditText.getText().toString())) {
                        listViewLayoutParams.width = 0;
                    } else {
                        listViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        selectedAddress = null;
                    }
                    listView.setLayoutParams(listViewLayoutParams);
                }

                addressAutocompleteAdapter.getFilter().filter(filterString);
            }
        });

        // The clear button also empties the autocomplete results, so an item tap cannot select an
        // out-of-date entry.
        clearButton.setOnClickListener(clickedButton -> {
            addressEditText.setText("");
            clickedButton.setVisibility(View.INVISIBLE);
            addressAutocompleteAdapter.addressResults.clear();
        });

        // A pick made in an earlier dialog must not carry over.
        selectedAddress = null;
        listView.setOnItemClickListener((parent, clickedItem, position, itemId) -> {
            // A position beyond the current results is ignored.
            if (addressAutocompleteAdapter.addressResults.size() - 1 < position) return;
            String selectedAddressString = addressAutocompleteAdapter.addressResults.get(position).getAddressLine(0);
            String[] selectedAddressParts = selectedAddressString.split(",", 2);
            String selectedAddressText = normalizeAddressText(selectedAddressParts[0]);
            if (selectedAddressParts.length == 2) {
                selectedAddressText += ", " + selectedAddressParts[1];
            }

            // The pick is stored before setText, so the watcher that setText triggers sees
            // matching text and keeps the pick. Its URL field is read later by confirmAddress as
            // the custom-address flag, where "1" means custom.
            selectedAddress = addressAutocompleteAdapter.addressResults.get(position);
            addressEditText.setText(selectedAddressText);
            addressEditText.setSelection(addressEditText.getText().length());
            ActivityHelper.updateAddressStatus(this, addressEditText, emptyTextView, selectedAddress.getUrl(), false);
            emptyTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            titleTextView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams mapButtonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mapButtonLayoutParams.addRule(RelativeLayout.BELOW, scrollView.getId());
            mapButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mapButtonLayoutParams.setMargins(ActivityHelper.dpToPx(8, OrderDetailsActivity.this), 0, 0, 2);
            mapButton.setLayoutParams(mapButtonLayoutParams);
        });

        final EditText enterAddressUnitNumberEditText = enterAddressLayout.findViewById(R.id.enter_address_unit_number_alert_dialog_edit_text);
        String addressUnitNumber = values.getAsString("addressUnitNumber");
        // "#" is the no-unit marker and is shown as an empty field.
        enterAddressUnitNumberEditText.setText(addressUnitNumber.equals("#") ? "" : addressUnitNumber);

        TextView submitButton = enterAddressLayout.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(clickedButton -> confirmAddress(addressEditText, enterAddressUnitNumberEditText, originalAddress, hasStoreAddresses, clickedButton));
        enterAddressLayout.findViewById(R.id.cancel_button).setOnClickListener(view -> onAddressCancelClick(view));
        mapButton.setOnClickListener(clickedButton -> openMapForAddress(hasStoreAddresses, enterAddressUnitNumberEditText, addressEditText, originalAddress, clickedButton));

        alertDialogBuilder.setView(enterAddressLayout);
        alertDialog = alertDialogBuilder.create();
        ActivityHelper.styleDialogWindow(alertDialog, this);
        alertDialog.show();

        // Any editor action in the unit field submits the dialog.
        enterAddressUnitNumberEditText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            submitButton.callOnClick();
            return true;
        });

        // Next moves from the address field to the unit field, and suggestions are turned off for
        // the address.
        addressEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        addressEditText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        enterAddressUnitNumberEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Cancel only closes the dialog; values has not been changed at that point.
     */
    private void onAddressCancelClick(View view) {
        if (alertDialog.isShowing()) alertDialog.dismiss();
    }

    /**
     * Refuses with a balloon when network access is off or no store address exists. Otherwise the
     * unit is uppercased with spaces removed ("4 b" becomes "4B", empty becomes "#"). The map
     * opens at the order's coordinates if the text is unchanged, at the picked suggestion's
     * coordinates if a pick is set, or with no starting point when neither applies or the latitude
     * is -999.
     */
    private void openMapForAddress(boolean hasStoreAddresses, EditText enterAddressUnitNumberEditText, EditText addressEditText, String originalAddress, View clickedButton) {
        if (!networkAccessEnabled) {
            balloon = ActivityHelper.showBalloonTip(OrderDetailsActivity.this, clickedButton, "This feature is unavailable because you have disabled network access from the 'Advanced settings' menu.");
            ActivityHelper.vibrate(OrderDetailsActivity.this, 100);
            return;
        }
        if (!hasStoreAddresses) {
            balloon = ActivityHelper.showBalloonTip(OrderDetailsActivity.this, clickedButton, "This feature is unavailable because you haven't entered a store address from the 'Settings' menu.");
            ActivityHelper.vibrate(OrderDetailsActivity.this, 100);
            return;
        }

        String addressUnitNumber = enterAddressUnitNumberEditText.getText().toString().replace(" ", "").toUpperCase().trim();
        if (addressUnitNumber.equals("")) addressUnitNumber = "#";
        double latitude;
        double longitude;
        if (addressEditText.getText().toString().equals(originalAddress)) {
            latitude = values.getAsDouble("latitude");
            longitude = values.getAsDouble("longitude");
        } else {
            if (selectedAddress != null) {
                latitude = selectedAddress.getLatitude();
                longitude = selectedAddress.getLongitude();
            } else {
                latitude = -999.0;
                longitude = -999.0;
            }
        }
        if (latitude != -999.0) {
            LatLng originalLatLng = new LatLng(latitude, longitude);
            openPickLocationMap(OrderDetailsActivity.this, originalLatLng, -1, addressUnitNumber);
        } else {
            openPickLocationMap(OrderDetailsActivity.this, null, -1, addressUnitNumber);
        }
    }

    /**
     * Checks and applies the typed address. Empty text only shows a snackbar, "working..." in any
     * letter case is ignored, and unchanged text with no pick updates only the unit number.
     * Otherwise one of three location states is chosen, and the nearby list stays cleared until
     * new coordinates exist.
     */
    private void confirmAddress(final EditText enterAddressEditText, EditText enterAddressUnitNumberEditText, String originalAddress, boolean hasStoreAddresses, View view) {
        String newAddressString = enterAddressEditText.getText().toString().trim();
        newAddressString = normalizeAddressText(newAddressString);
        if (newAddressString.isEmpty()) {
            ActivityHelper.showSnackbar(OrderDetailsActivity.this, null, 4500, true, new SpannableString("Address can't be empty"), false, "DISMISS", null);
            if (alertDialog.isShowing()) alertDialog.dismiss();
            return;
        }

        // "working..." is the placeholder that onRetryGeocodeClick writes while an address lookup
        // is pending, so typing it is ignored.
        if (newAddressString.toLowerCase().equals("working...")) {
            if (alertDialog.isShowing()) alertDialog.dismiss();
            return;
        }

        // Spaces are removed and letters uppercased, so "4 b" becomes "4B".
        String newUnitNumberString = enterAddressUnitNumberEditText.getText().toString().toUpperCase().replace(" ", "").trim();

        // Update address AND unit number
        addressTextView.setText(String.format(Locale.US, "%s%s", firstAddressPart(newAddressString), newUnitNumberString.equals("") ? "" : " #" + newUnitNumberString));

        values.put("address", newAddressString);
        values.put("addressUnitNumber", newUnitNumberString.equals("") ? "#" : newUnitNumberString);

        // A change to the unit number alone needs no new location.
        if (newAddressString.equals(originalAddress) && selectedAddress == null) {
            // The original address hasn't been changed, so we're done
            if (alertDialog.isShowing()) alertDialog.dismiss();
            return;
        }

        // The pick's first address line goes through normalizeAddressText just as the typed text
        // did, so the comparison below is like for like.
        String address = selectedAddress == null ? null : selectedAddress.getAddressLine(0).trim();
        address = address == null ? null : normalizeAddressText(address);

        // The typed text still equals the pick, so its coordinates and custom flag are used
        // directly and no geocoding is requested. Driving distances are reset (-5555 for the
        // group's last order, -5556 otherwise), and loader 8006 reruns at once.
        if (selectedAddress != null && newAddressString.equals(address) && networkAccessEnabled) {
            int addressIsCustom = selectedAddress.getUrl() != null && selectedAddress.getUrl().equals("1") ? 1 : 0;
            values.put("latitude", selectedAddress.getLatitude());
            values.put("longitude", selectedAddress.getLongitude());
            values.put("needsLocationUpdate", 0);
            values.put("addressIsCustom", addressIsCustom);
            values.put("geocodeStatus", 0);
            values.put("milesDrivenFetchMethod", 0);
            values.put("milesDriven", values.getAsInteger("ordersTakenAtOnceCurrentValue").equals(values.getAsInteger("ordersTakenAtOnceTotalValue")) ? -5555.0 : -5556.0);
            values.put("earningsPerMilesDriven", values.getAsInteger("ordersTakenAtOnceCurrentValue").equals(values.getAsInteger("ordersTakenAtOnceTotalValue")) ? -5555.0 : -5556.0);
            LoaderManager.getInstance(this).restartLoader(8006, null, this); // Get all the orders *near* this address
        } else if (networkAccessEnabled && hasStoreAddresses) {
            // Typed by hand with lookups possible: the coordinates are cleared, and geocodeStatus
            // 1 requests geocoding, which saveOrder turns into a preference flag. Nearby orders
            // wait until the order is saved.
            values.put("latitude", -999.0);
            values.put("longitude", -999.0);
            values.put("geocodeStatus", 1);
            values.put("addressIsCustom", 0);
            values.put("milesDrivenFetchMethod", 0);
            values.put("milesDriven", values.getAsInteger("ordersTakenAtOnceCurrentValue").equals(values.getAsInteger("ordersTakenAtOnceTotalValue")) ? -5555.0 : -5556.0);
            values.put("earningsPerMilesDriven", values.getAsInteger("ordersTakenAtOnceCurrentValue").equals(values.getAsInteger("ordersTakenAtOnceTotalValue")) ? -5555.0 : -5556.0);
            noNearbyOrdersText.setText("You must save your changes before viewing nearby orders");
        } else {
            // No lookup is possible, so the coordinates stay cleared, with fetch method 3 and
            // -5558 distances. onLoadFinished shows its missing-location warning for fetch method
            // 3 without coordinates.
            values.put("latitude", -999.0);
            values.put("longitude", -999.0);
            values.put("geocodeStatus", 0);
            values.put("addressIsCustom", 0);
            values.put("milesDrivenFetchMethod", 3);
            values.put("milesDriven", -5558.0);
            values.put("earningsPerMilesDriven", -5558.0);
        }

        // The old nearby results no longer apply to the new address.
        nearbyOrdersLayout.setVisibility(View.INVISIBLE);
        noNearbyOrdersText.setVisibility(View.VISIBLE);
        nearbyAdapter.clear();
        findViewById(R.id.change_proximity_linear_layout).setVisibility(View.GONE);
        resetCustomerDetails(false);

        if (alertDialog.isShowing()) alertDialog.dismiss();
    }

    /**
     * Prefills from the shown number, with "None" becoming an empty field. The numbers-only switch
     * starts from the "numbers_only" preference (default true) and sets the keyboard type.
     */
    private void showOrderNumberDialog() {
        if (alertDialog != null) alertDialog.dismiss();

        View enterOrderNumberAlertDialogLayout = LayoutInflater.from(this).inflate(R.layout.enter_order_number_alert_dialog_layout, findViewById(R.id.enter_order_number_alert_dialog_root_layout));

        String originalOrderNumber = orderNumberTextView.getText().toString();
        final EditText orderNumberEditText = enterOrderNumberAlertDialogLayout.findViewById(R.id.enter_order_number_alert_dialog_edit_text);
        boolean numbersOnly = preferences.getBoolean("numbers_only", true);
        SwitchCompat numbersOnlySwitch = enterOrderNumberAlertDialogLayout.findViewById(R.id.numbers_only_switch);
        numbersOnlySwitch.setChecked(numbersOnly);
        if (numbersOnly) {
            orderNumberEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            orderNumberEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        orderNumberEditText.setText(originalOrderNumber.equals("None") ? "" : originalOrderNumber);
        orderNumberEditText.requestFocus();

        // Toggling the switch saves the preference at once, even if the dialog is cancelled
        // afterwards.
        numbersOnlySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onNumbersOnlyToggled(orderNumberEditText, buttonView, isChecked));
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Order number");
        alertDialogBuilder.setPositiveButton("SUBMIT", (dialog, which) -> saveOrderNumber(orderNumberEditText, dialog, which));
        alertDialogBuilder.setNegativeButton("Cancel", null);
        alertDialogBuilder.setNeutralButton("CLEAR", (dialog, which) -> clearOrderNumber(dialog, which));
        alertDialogBuilder.setView(enterOrderNumberAlertDialogLayout);
        alertDialog = alertDialogBuilder.create();
        ActivityHelper.styleDialogWindow(alertDialog, this);
        alertDialog.show();

        ActivityHelper.setEnterSubmitsDialog(orderNumberEditText, alertDialog);
    }

    /**
     * Clearing stores an empty string, the same value hasUnsavedChanges substitutes for a null
     * order number, so clearing a missing number does not count as a change.
     */
    private void clearOrderNumber(DialogInterface dialog, int which) {
        orderNumberTextView.setText("None");
        values.put("orderNumber", "");
    }

    private void onNumbersOnlyToggled(final EditText orderNumberEditText, CompoundButton buttonView, boolean isChecked) {
        preferences.edit().putBoolean("numbers_only", isChecked).apply();
        if (isChecked) {
            orderNumberEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            orderNumberEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    /**
     * The trimmed text is stored, and empty text shows as "None".
     */
    private void saveOrderNumber(final EditText orderNumberEditText, DialogInterface dialog, int which) {
        String newOrderNumber = orderNumberEditText.getText().toString().trim();
        orderNumberTextView.setText((newOrderNumber.equals("")) ? "None" : newOrderNumber.trim());
        values.put("orderNumber", newOrderNumber);
    }

    private void onPhoneClick(View view) {
        showPhoneNumberDialog();
    }

    private void onPhoneLabelClick(View view) {
        phoneTextView.callOnClick();
    }

    /**
     * Prefills from the shown number unless the prompt text is showing. On API 21 and later the
     * formatting watcher receives the "selected-country-code" preference (default "US").
     */
    private void showPhoneNumberDialog() {
        if (alertDialog != null) alertDialog.dismiss();

        View enterPhoneNumberAlertDialogLayout = LayoutInflater.from(this).inflate(R.layout.enter_phone_number_alert_dialog_layout, findViewById(R.id.enter_phone_number_alert_dialog_root_layout));
        TextView instructionsTextView = enterPhoneNumberAlertDialogLayout.findViewById(R.id.enter_phone_number_instructions_text_view);
        instructionsTextView.setText("Enter the customer's phone number below to associate the current order with that customer. This enables you to enter customer info and view customer order history:");

        EditText phoneNumberEditText = enterPhoneNumberAlertDialogLayout.findViewById(R.id.enter_phone_number_alert_dialog_edit_text);
        String originalPhoneNumber = phoneTextView.getText().toString();
        phoneNumberEditText.setText(originalPhoneNumber.equals(getString(R.string.enter_phone_number_default_text)) ? "" : phoneTextView.getText().toString());
        phoneNumberEditText.requestFocus();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String countryCode = preferences.getString("selected-country-code", "US");
            phoneNumberEditText.addTextChangedListener(new SkipFirstPhoneFormatWatcher(countryCode));
        } else {
            phoneNumberEditText.addTextChangedListener(new SkipFirstPhoneFormatWatcher());
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Customer phone number");
        alertDialogBuilder.setPositiveButton("SUBMIT", (dialog, which) -> onPhoneDialogSubmit(phoneNumberEditText, dialog, which));
        alertDialogBuilder.setNegativeButton("Cancel", null);
        alertDialogBuilder.setView(enterPhoneNumberAlertDialogLayout);
        alertDialog = alertDialogBuilder.create();
        ActivityHelper.styleDialogWindow(alertDialog, this);
        alertDialog.show();
    }

    private void onPhoneDialogSubmit(EditText phoneNumberEditText, DialogInterface dialog, int which) {
        // Resets the link so loader 8004 searches by the entered phone number.
        customerId = -3333L;
        savePhoneNumber(phoneNumberEditText.getText().toString());
    }

    /**
     * Shows and stores the number as formatted by formatPhoneNumber. If parsing fails on real
     * input, a snackbar reports it and values keeps its previous number. Empty input or the prompt
     * text stores the placeholder number that the loader treats as no number. In either failure
     * case the field shows the prompt, and loader 8004 reruns whatever the outcome.
     */
    private void savePhoneNumber(String enteredPhoneNumber) {
        try {
            String formattedPhoneNumberWithCountryCodePrefix = formatPhoneNumber(this, preferences, enteredPhoneNumber);
            phoneTextView.setText(formattedPhoneNumberWithCountryCodePrefix);
            values.put("customerPhoneNumber", formattedPhoneNumberWithCountryCodePrefix);
        } catch (NumberParseException e) {
            if (enteredPhoneNumber.length() > 0 && !enteredPhoneNumber.equals(getString(R.string.enter_phone_number_default_text))) {
                ActivityHelper.showSnackbar(this, null, 4500, true, new SpannableString("Invalid phone number entered"), false, "DISMISS", null);
                Log.d(TAG, "NumberParseException was thrown while parsing phone number: " + e.toString());
            } else {
                values.put("customerPhoneNumber", "(987)654-3210");
            }

            phoneTextView.setText(getString(R.string.enter_phone_number_default_text));
        }

        LoaderManager.getInstance(this).restartLoader(8004, null, this); // Get customer details if they're available
    }

    /** A number that libphonenumber rates as possible, in national format (here and on the start screen). */
    static String formatPhoneNumber(Context context, SharedPreferences preferences, String enteredPhoneNumber) throws NumberParseException {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.createInstance(context);
        // The selected country code is the region used for numbers written without an
        // international prefix.
        String selectedCountryCode = preferences.getString("selected-country-code", "US");
        Phonenumber.PhoneNumber phoneNumberProto = phoneNumberUtil.parse(enteredPhoneNumber, selectedCountryCode);
        PhoneNumberUtil.ValidationResult validationResult = phoneNumberUtil.isPossibleNumberWithReason(phoneNumberProto);
        // Both possible results are accepted, including numbers that are possible only for local
        // dialling.
        if (validationResult == PhoneNumberUtil.ValidationResult.IS_POSSIBLE || validationResult == PhoneNumberUtil.ValidationResult.IS_POSSIBLE_LOCAL_ONLY) {
            return phoneNumberUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        }
        // A rejected number throws the same exception type as a parse failure, so callers need
        // only one catch.
        throw new NumberParseException(NumberParseException.ErrorType.NOT_A_NUMBER, "This text doesn't matter as it's not used.");
    }

    /**
     * Prefills with the current name unless the prompt text is showing.
     */
    private void showCustomerNameDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        View enterCustomerNameAlertDialogLayout = LayoutInflater.from(this).inflate(R.layout.enter_customer_name_alert_dialog_layout, findViewById(R.id.enter_customer_name_alert_dialog_root_layout));
        final EditText customerNameEditText = enterCustomerNameAlertDialogLayout.findViewById(R.id.enter_customer_name_alert_dialog_edit_text);
        customerNameEditText.setText(customerNameTextView.getText().toString().equals(getString(R.string.enter_customer_name_default_text)) ? "" : customerNameTextView.getText().toString());
        customerNameEditText.requestFocus();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Customer name");
        alertDialogBuilder.setPositiveButton("SUBMIT", (dialog, which) -> saveCustomerName(customerNameEditText, dialog, which));
        alertDialogBuilder.setNegativeButton("Cancel", null);
        alertDialogBuilder.setView(enterCustomerNameAlertDialogLayout);
        alertDialog = alertDialogBuilder.create();
        ActivityHelper.styleDialogWindow(alertDialog, this);
        alertDialog.show();

        ActivityHelper.setEnterSubmitsDialog(customerNameEditText, alertDialog);
    }

    /**
     * Empty input restores the prompt text; otherwise capitalizeWords formats the name. Only the
     * text view changes, and hasUnsavedChanges reads it from there.
     */
    private void saveCustomerName(final EditText customerNameEditText, DialogInterface dialog, int which) {
        String newCustomerName = customerNameEditText.getText().toString().trim();
        customerNameTextView.setText(newCustomerName.equals("") ? getString(R.string.enter_customer_name_default_text) : capitalizeWords(newCustomerName));
    }

    private void onCustomerNameClick(View view) {
        showCustomerNameDialog();
    }

    private void onCustomerNameLabelClick(View view) {
        customerNameTextView.callOnClick();
    }

    private void onCustomerNotesClick(View view) {
        showCustomerNotesDialog();
    }

    private void onCustomerNotesLabelClick(View view) {
        customerNotesTextView.callOnClick();
    }

    /**
     * Handles the prompt text the same way as the name dialog, and CLEAR restores the prompt.
     */
    private void showCustomerNotesDialog() {
        if (alertDialog != null) alertDialog.dismiss();

        View enterCustomerNotesAlertDialogLayout = LayoutInflater.from(this).inflate(R.layout.enter_customer_notes_alert_dialog_layout, findViewById(R.id.enter_customer_notes_alert_dialog_root_layout));
        final EditText customerNotesEditText = enterCustomerNotesAlertDialogLayout.findViewById(R.id.enter_customer_notes_alert_dialog_edit_text);
        customerNotesEditText.setText(customerNotesTextView.getText().toString().equals(getString(R.string.enter_customer_notes_default_text)) ? "" : customerNotesTextView.getText().toString());
        customerNotesEditText.requestFocus();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Customer notes");
        alertDialogBuilder.setPositiveButton("SUBMIT", (dialog, which) -> saveCustomerNotes(customerNotesEditText, dialog, which));
        alertDialogBuilder.setNeutralButton("CLEAR", (dialog, which) -> clearCustomerNotes(dialog, which));
        alertDialogBuilder.setNegativeButton("Cancel", null);
        alertDialogBuilder.setView(enterCustomerNotesAlertDialogLayout);
        alertDialog = alertDialogBuilder.create();
        ActivityHelper.styleDialogWindow(alertDialog, this);
        alertDialog.show();
    }

    private void clearCustomerNotes(DialogInterface dialog, int which) {
        customerNotesTextView.setText(getString(R.string.enter_customer_notes_default_text));
    }

    private void saveCustomerNotes(final EditText customerNotesEditText, DialogInterface dialog, int which) {
        String newCustomerNotes = customerNotesEditText.getText().toString().trim();
        customerNotesTextView.setText(newCustomerNotes.equals("") ? getString(R.string.enter_customer_notes_default_text) : newCustomerNotes);
    }

    /**
     * These four handlers only open a dialog explaining that the feature belongs to a separate
     * edition of the app.
     */
    private void onAddressNotesClick(View view) {
        showProDialog(this, alertDialog, "Pro feature", "Pro users can save notes associated with each address." + "\n\nPlease note that the Pro version is a separate app. Your data will not carry over to that version.");
    }

    private void onCustomerNameMoreInfoClick(View view) {
        showProDialog(this, alertDialog, "Pro feature", "Pro users can view/edit the customer's info. This includes phone number, name, and notes." + "\n\nPlease note that the Pro version is a separate app. Your data will not carry over to that version.");
    }

    private void onCustomerOrderHistoryMoreInfoClick(View view) {
        showProDialog(this, alertDialog, "Pro feature", "Pro users can track the customer's order history, including average tip, tip percentage, and number of orders." + "\n\nPlease note that the Pro version is a separate app. Your data will not carry over to that version.");
    }

    private void onNearbyOrdersMoreInfoClick(View view) {
        showProDialog(this, alertDialog, "Pro feature", "Pro users can see previous orders that were near this address, along with the average tip for the area." + "\n\nPlease note that the Pro version is a separate app. Your data will not carry over to that version.");
    }

    /**
     * Prefills the cash and credit parts from values. The watcher attaches to a field when it
     * gains focus and enables the dialog buttons and the swap button by whether any part passes
     * isNumeric. Focus starts on credit when tipPaymentType is 1, and on cash otherwise.
     */
    private void showTipAmountDialog() {
        if (alertDialog != null) alertDialog.dismiss();

        View enterTipAmountLayout = LayoutInflater.from(this).inflate(R.layout.enter_tip_amount_alert_dialog_layout, findViewById(R.id.enter_tip_amount_alert_dialog_root_layout));
        EditText tipAmountCashInput = enterTipAmountLayout.findViewById(R.id.enter_cash_amount_alert_dialog_edit_text);
        EditText tipAmountCreditInput = enterTipAmountLayout.findViewById(R.id.enter_credit_amount_alert_dialog_edit_text);
        tipAmountCashInput.setFilters(new InputFilter[] {new DecimalInputFilter(true)});
        tipAmountCreditInput.setFilters(new InputFilter[] {new DecimalInputFilter(true)});

        ImageButton swapAmountsButton = enterTipAmountLayout.findViewById(R.id.swap_button);
        swapAmountsButton.setOnClickListener(clickedView -> swapTipAmounts(tipAmountCashInput, tipAmountCreditInput, clickedView));

        tipAmountCashInput.setText(values.getAsString("tipAmountPaidInCash"));
        tipAmountCreditInput.setText(values.getAsString("tipAmountPaidInCredit"));
        String cashAmount = tipAmountCashInput.getText().toString();
        String creditAmount = tipAmountCreditInput.getText().toString();
        if (isAnyTipAmountEntered(cashAmount, creditAmount))
            swapAmountsButton.setAlpha(1.0f);
        else
            swapAmountsButton.setAlpha(0.3f);

        // Enables or disables the dialog buttons depending on whether any amount is entered.
        // The watcher is attached to a field when it gains focus.
        final TextWatcher deleteAmountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            boolean isUpdating = false;
            @Override
            public void afterTextChanged(Editable s) {
                if (isUpdating) return;
                isUpdating = true;

                if (isAnyTipAmountEntered(tipAmountCashInput.getText().toString(), tipAmountCreditInput.getText().toString())) {
                    swapAmountsButton.setAlpha(1.0f);
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(1f);
                    alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
                    alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setAlpha(1f);
                } else {
                    swapAmountsButton.setAlpha(0.3f);
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(0.2f);
                    alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
                    alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setAlpha(0.2f);
                }

                isUpdating = false;
            }
        };

        tipAmountCashInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Removing the watcher before adding it keeps a single copy on the field however
                // often the field regains focus.
                tipAmountCashInput.removeTextChangedListener(deleteAmountWatcher);
                tipAmountCashInput.addTextChangedListener(deleteAmountWatcher);
            }
        });

        tipAmountCreditInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                tipAmountCreditInput.removeTextChangedListener(deleteAmountWatcher);
                tipAmountCreditInput.addTextChangedListener(deleteAmountWatcher);
            }
        });

        // Put the focus on the correct text field
        if (values.getAsInteger("tipPaymentType") == 1) {
            tipAmountCreditInput.requestFocus();
        } else {
            tipAmountCashInput.requestFocus();
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Tip amount");
        alertDialogBuilder.setPositiveButton("SUBMIT", (dialog, which) -> saveTipAmounts(tipAmountCashInput, tipAmountCreditInput, dialog, which));
        alertDialogBuilder.setNegativeButton("Cancel", null);
        alertDialogBuilder.setView(enterTipAmountLayout);
        alertDialog = alertDialogBuilder.create();

        ActivityHelper.styleDialogWindow(alertDialog, this);
        alertDialog.show();

        ActivityHelper.setEnterSubmitsDialog(tipAmountCashInput, alertDialog);
        ActivityHelper.setEnterSubmitsDialog(tipAmountCreditInput, alertDialog);
    }

    /**
     * True when either part passes isNumeric.
     */
    private boolean isAnyTipAmountEntered(String cash, String credit) {
        return isNumeric(cash) || isNumeric(credit);
    }

    /**
     * Adds up the parts that pass isNumeric: cash "3" and credit "2.5" give 5.5 before formatting.
     * A rejected part counts as zero and is stored as "0.00". Each part is shown and stored as its
     * raw text, and the payment type is then recomputed.
     */
    private void saveTipAmounts(EditText tipAmountCashInput, EditText tipAmountCreditInput, DialogInterface dialog, int which) {
        String tipAmountCash = tipAmountCashInput.getText().toString();
        String tipAmountCredit = tipAmountCreditInput.getText().toString();

        double tipTotal = 0;
        if (isNumeric(tipAmountCash)) tipTotal += Double.parseDouble(tipAmountCash);
        if (isNumeric(tipAmountCredit)) tipTotal += Double.parseDouble(tipAmountCredit);

        // The total is kept as a formatted string, the same form in which originalValues holds
        // tipAmount.
        String cleanedTipTotal = formatTwoDecimals(tipTotal);

        // Update the UI to correctly show the user-entered amount
        ActivityHelper.showPaymentAmount(this, tipAmountCash, tipAmountCredit, tipAmountTextView, colorCodingEnabled);
        // Save the full amount on 'values' now
        values.put("tipAmountPaidInCash", !isNumeric(tipAmountCash) ? "0.00" : tipAmountCash);
        values.put("tipAmountPaidInCredit", !isNumeric(tipAmountCredit) ? "0.00" : tipAmountCredit);
        values.put("tipAmount", cleanedTipTotal);
        // Recomputed from the stored parts, so a swap in the dialog also flips the payment type.
        updateTipPaymentType();
    }

    /**
     * Derives the type from which parts are nonzero: both gives 2, cash only 0, credit only 1, and
     * neither 3. The history adapter names 0 to 2 and shows 3 as None.
     */
    private void updateTipPaymentType() {
        boolean hasCashAmount = values.getAsDouble("tipAmountPaidInCash") != 0;
        boolean hasCreditAmount = values.getAsDouble("tipAmountPaidInCredit") != 0;

        int tipPaymentType;
        if (hasCashAmount) {
            if (hasCreditAmount) {
                tipPaymentType = 2;
            } else {
                tipPaymentType = 0;
            }
        } else {
            if (hasCreditAmount) {
                tipPaymentType = 1;
            } else {
                tipPaymentType = 3;
            }
        }

        values.put("tipPaymentType", tipPaymentType);
    }

    /**
     * Swaps the two parts when either holds a number; otherwise a balloon explains what the button
     * does.
     */
    private void swapTipAmounts(EditText tipAmountCashInput, EditText tipAmountCreditInput, View view) {
        String tipAmountCash = tipAmountCashInput.getText().toString();
        String tipAmountCredit = tipAmountCreditInput.getText().toString();
        if (isAnyTipAmountEntered(tipAmountCash, tipAmountCredit)) {
            tipAmountCashInput.setText(tipAmountCredit);
            tipAmountCreditInput.setText(tipAmountCash);
        } else {
            ActivityHelper.showBalloonTip(this, view, "If you enter amounts with the wrong payment method, this button will swap the amounts.");
            ActivityHelper.vibrate(this, 100);
        }
    }


    /**
     * Time and date come from the stored timestamp and cannot be changed on this screen.
     */
    private void onTimeClick(View view) {
        balloon = showBalloonTip(this, view, "Time cannot be edited.");
        vibrate(this, 100);
    }

    private void onDateClick(View view) {
        balloon = showBalloonTip(this, view, "Date cannot be edited.");
        vibrate(this, 100);
    }

    /**
     * Ignored until both loads finish, so that the comparison has originals to use.
     */
    private void onPreviousTipClick(View view) {
        if (!tipLoadingComplete || !customerLoadingComplete) {
            return;
        }

        confirmLeaveOrSave(false);
    }

    private void onNextTipClick(View view) {
        if (!tipLoadingComplete || !customerLoadingComplete) {
            return;
        }

        confirmLeaveOrSave(true);
    }

    /**
     * Resets the screen before another order loads. Clearing the loading flags makes the next 8003
     * delivery take a snapshot of the new order instead of refreshing the old one, and the
     * multi-order ids are emptied.
     */
    private void clearOrderHistoryViews() {
        customerHistoryLayout.setVisibility(View.INVISIBLE);
        nearbyOrdersLayout.setVisibility(View.INVISIBLE);
        addressNotesTextView.setAlpha(0.5f);
        tipLoadingComplete = false;
        customerLoadingComplete = false;
        customerHistoryShowMoreButton.setVisibility(View.GONE);
        nearbyShowMoreButton.setVisibility(View.GONE);
        findViewById(R.id.order_info_card_warning_image_button).setVisibility(View.GONE);

        selectedOrderRowIds.clear();

        customerHistoryAdapter.clear();
        customerHistoryAdapter.notifyDataSetChanged();
        nearbyAdapter.clear();
        nearbyAdapter.notifyDataSetChanged();
    }

    /**
     * Asks before leaving only when something has changed.
     */
    private void confirmLeaveOrSave(boolean goingToNext) {
        if (hasUnsavedChanges()) {
            showUnsavedChangesDialog(false, goingToNext, null);
        } else {
            navigateToAdjacentTip(goingToNext);
        }
    }

    /**
     * Stops all four loaders so that none delivers for the old order, then reloads 8003 for the
     * neighbour. With no neighbour in that direction, or with rowId still -966, nothing reloads.
     */
    private void navigateToAdjacentTip(boolean goingToNext) {
        LoaderManager.getInstance(this).destroyLoader(8003);
        LoaderManager.getInstance(this).destroyLoader(8004);
        LoaderManager.getInstance(this).destroyLoader(8005);
        LoaderManager.getInstance(this).destroyLoader(8006);

        if (rowId != -966L) {
            if (goingToNext && nextTipRowId != -1) {
                clearOrderHistoryViews();
                rowId = nextTipRowId;
                LoaderManager.getInstance(this).restartLoader(8003, null, this);
            }

            if (!goingToNext && previousTipRowId != -1) {
                clearOrderHistoryViews();
                rowId = previousTipRowId;
                LoaderManager.getInstance(this).restartLoader(8003, null, this);
            }
        }
    }

    /**
     * Writes the order and any related rows, then finishes or starts the given intent. Address
     * notes go through the async runner, and the customer is saved when a phone number is set.
     * values is written to this row. If the location, tip, geocoding status, mileage or address
     * changed, every row of the multi-order has its driving distance reset. A changed orders-taken
     * pair regroups the neighbouring rows.
     */
    private void saveOrder(boolean finishActivityAfterTip, Intent startNewActivityAfterTip) {
        // First do a restriction if the tip or miles driven value wasn't entered
        if (!hasValidTipAndMileage()) return;

        // Read before anything changes, so the notes saver receives the values shown now.
        String firstAddressPartString = firstAddressPart(values.getAsString("address"));
        String addressNotes = addressNotesTextView.getText().toString();
        // A single timestamp marks every row that this save touches.
        long currentTimestamp = System.currentTimeMillis();

        // Stop loading order data while we're saving to the database
        LoaderManager.getInstance(this).destroyLoader(8003);

        // #1 Save address notes
        taskRunner.runAsync(true, new ActivityHelper.AddressNotesSaver(this, preferences, firstAddressPartString, addressNotes, originalAddressNotesValues.getAsString("notes"), addressNotesRowId), null);

        // #2 Save customer info
        if (!phoneTextView.getText().toString().equals(getString(R.string.enter_phone_number_default_text))) {
            saveCustomer();
        }

        // #3 Save current information
        values.put("lastUserEditTimestamp", currentTimestamp);
        // saveCustomer may have just assigned customerId through an insert, so customerId is read
        // after that call.
        values.put("customerId", customerId);

        String newMileage;
        // The automatic mileage types save the loaded mileage rather than the "Auto" text.
        if (mileageOptionType.equals("pay_per_mile") || mileageOptionType.equals("use_odometer_readings") || mileageOptionType.equals("enter_manually")) {
            newMileage = originalValues.getAsDouble("mileage") + "";
        } else {
            newMileage = mileageTextView.getText().toString();
        }
        values.put("mileage", newMileage);

        try {
            // This update touches only the shown row, in the table chosen by the mode. The
            // distance resets below run only if it changed a row.
            int numberOfUpdatedItems = getContentResolver().update(ContentUris.withAppendedId(isShiftMode ? TipTrackerContract.OrderHistoryContract.contentUri : TipTrackerContract.OrdersContract.contentUri, rowId), values, null, null);

            boolean needToTriggerDrivingDistanceFetch = false;
            if (numberOfUpdatedItems > 0) {
                // If the location, tip, geocoding status, mileage or address has changed,
                // mark all orders of this multi-order as needing new driving distances
                if (!values.getAsDouble("latitude").equals(originalValues.getAsDouble("latitude"))
                        || !values.getAsDouble("longitude").equals(originalValues.getAsDouble("longitude"))
                        || !values.getAsDouble("tipAmount").equals(originalValues.getAsDouble("tipAmount"))
                        || !values.getAsInteger("geocodeStatus").equals(originalValues.getAsInteger("geocodeStatus"))
                        || !values.getAsDouble("mileage").equals(originalValues.getAsDouble("mileage"))
                        || !values.getAsString("address").equals(originalValues.getAsString("address"))) {

                    needToTriggerDrivingDistanceFetch = true;
                    // Every order of the group, this one included, receives the reset values.
                    for (int i = 0; i < selectedOrderRowIds.size(); i++) {
                        ContentValues newValues = new ContentValues();
                        // The last order in the multi-order gets -5555, the others get -5556
                        newValues.put("milesDriven", selectedOrderRowIds.get(i) == lastOrderRowId ? -5555.0 : -5556.0);
                        // Under pay-per-mile the mileage field receives the same -5555/-5556
                        // markers.
                        if (mileageOptionType.equals("pay_per_mile"))
                            newValues.put("mileage", selectedOrderRowIds.get(i) == lastOrderRowId ? -5555.0 : -5556.0);
                        newValues.put("earningsPerMilesDriven", selectedOrderRowIds.get(i) == lastOrderRowId ? -5555.0 : -5556.0);
                        newValues.put("milesDrivenFetchMethod", 0);
                        newValues.put("lastUserEditTimestamp", currentTimestamp);
                        getContentResolver().update(ContentUris.withAppendedId(isShiftMode ? TipTrackerContract.OrderHistoryContract.contentUri : TipTrackerContract.OrdersContract.contentUri, selectedOrderRowIds.get(i)), newValues, null, null);
                    }
                }
            }

            // Check whether the user changed the orders-taken-at-once values
            Integer newCurrentValue = values.getAsInteger("ordersTakenAtOnceCurrentValue");
            Integer newTotalValue = values.getAsInteger("ordersTakenAtOnceTotalValue");
            // The order was regrouped. The shown order becomes position 1, and the rows after it
            // become positions 2, 3 and so on up to the new total. With 10 rows, the order at
            // index 6 and a total of 3, indexes 6, 7 and 8 become 1, 2 and 3 of 3, and index 8
            // gets -5555. The groups that were cut on either side are then split into single
            // orders.
            if (!newCurrentValue.equals(originalValues.getAsInteger("ordersTakenAtOnceCurrentValue")) || !newTotalValue.equals(originalValues.getAsInteger("ordersTakenAtOnceTotalValue"))) {
                needToTriggerDrivingDistanceFetch = true;
                // Update the orders that now belong to the current order's multi-order
                int olderOrders = 1;
                // The loop stops at the last row when fewer rows follow than the total needs.
                while ((olderOrders <= orderRows.size() - currentOrderIndex) && olderOrders <= newTotalValue) {
                    ContentValues newValues = new ContentValues();
                    newValues.put("ordersTakenAtOnceCurrentValue", olderOrders);
                    newValues.put("ordersTakenAtOnceTotalValue", newTotalValue);
                    newValues.put("lastUserEditTimestamp", currentTimestamp);

                    if (mileageOptionType.equals("depends_on_orders_taken")) {
                        // Under "depends_on_orders_taken" each position receives its mileage from
                        // the table, except that position 1 keeps a mileage the user typed, which
                        // values already holds.
                        if (!(olderOrders == 1 && originalValues.getAsDouble("mileage") != Double.parseDouble(mileageTextView.getText().toString()))) {
                            applyMileageForOrderPosition(newValues, olderOrders);
                        }
                    }

                    newValues.put("milesDriven", olderOrders == newTotalValue ? -5555.0 : -5556.0);
                    if (mileageOptionType.equals("pay_per_mile"))
                        newValues.put("mileage", olderOrders == newTotalValue ? -5555.0 : -5556.0);
                    newValues.put("earningsPerMilesDriven", olderOrders == newTotalValue ? -5555.0 : -5556.0);
                    newValues.put("milesDrivenFetchMethod", 0);
                    // Outside shift mode, when the group reaches the newest row, the preferences
                    // record the position the next order should take: 1 of 1 if the group is
                    // complete, otherwise the next position. With 10 rows, the order at index 8
                    // and a total of 4, indexes 8 and 9 become 1 and 2 of 4, and the next order
                    // starts at 3 of 4.
                    if (currentOrderIndex + olderOrders - 1 == orderRows.size() - 1 && !isShiftMode) {
                        if (olderOrders == newTotalValue) {
                            preferences.edit().putInt("orders-taken-at-once-current-value", 1).putInt("orders-taken-at-once-total-value", 1).commit();
                        } else {
                            preferences.edit().putInt("orders-taken-at-once-current-value", olderOrders + 1).putInt("orders-taken-at-once-total-value", newTotalValue).commit();
                        }
                    }
                    // orderRows supplies the row id for each index, so its order must match the
                    // cursor that currentOrderIndex came from.
                    getContentResolver().update(ContentUris.withAppendedId(isShiftMode ? TipTrackerContract.OrderHistoryContract.contentUri : TipTrackerContract.OrdersContract.contentUri, orderRows.get(currentOrderIndex + olderOrders - 1).getRowId()), newValues, null, null);
                    olderOrders++;
                }

                // If the previous order was part of an unfinished multi-order, set those orders to 1 of 1
                if (currentOrderIndex > 0 && orderRows.get(currentOrderIndex - 1).getCurrentValue() != orderRows.get(currentOrderIndex - 1).getTotalValue()) {
                    // The previous row is inside an unfinished group, so that row and the ones
                    // before it in its group become 1 of 1. If it is 2 of 3, indexes
                    // currentOrderIndex - 2 and currentOrderIndex - 1 are reset.
                    for (int i = orderRows.get(currentOrderIndex - 1).getCurrentValue(); i > 0; i--) {
                        ContentValues newValues = new ContentValues();
                        newValues.put("ordersTakenAtOnceCurrentValue", 1);
                        newValues.put("ordersTakenAtOnceTotalValue", 1);
                        newValues.put("lastUserEditTimestamp", currentTimestamp);
                        if (mileageOptionType.equals("depends_on_orders_taken")) {
                            applyMileageForOrderPosition(newValues, 1);
                        }
                        newValues.put("milesDriven", -5555.0);
                        if (mileageOptionType.equals("pay_per_mile"))
                            newValues.put("mileage", -5555.0);
                        newValues.put("earningsPerMilesDriven", -5555.0);
                        newValues.put("milesDrivenFetchMethod", 0);
                        getContentResolver().update(ContentUris.withAppendedId(isShiftMode ? TipTrackerContract.OrderHistoryContract.contentUri : TipTrackerContract.OrdersContract.contentUri, orderRows.get(currentOrderIndex - i).getRowId()), newValues, null, null);
                    }
                }

                // If the order following the multi-order is in the middle of another multi-order, set those orders to 1 of 1
                int orderAfterCurrentIndex = currentOrderIndex + newTotalValue - newCurrentValue + 1;
                // orderAfterCurrentIndex is the first row after the new group; for current 1 and
                // total 3 at index 6, it is 9. If that row is not the first of its group, the rows
                // from it to its group's end become 1 of 1. A 2 of 4 at index 9 would reset
                // indexes 9, 10 and 11, skipping any at or past the cursor's end.
                if (orderAfterCurrentIndex < orderRows.size() && orderRows.get(orderAfterCurrentIndex).getCurrentValue() != 1) {
                    for (int i = orderRows.get(orderAfterCurrentIndex).getTotalValue(); i >= orderRows.get(orderAfterCurrentIndex).getCurrentValue(); i--) {
                        if ((orderAfterCurrentIndex + orderRows.get(orderAfterCurrentIndex).getTotalValue() - i) < orderRows.size()) {
                            ContentValues newValues = new ContentValues();
                            newValues.put("ordersTakenAtOnceCurrentValue", 1);
                            newValues.put("ordersTakenAtOnceTotalValue", 1);
                            newValues.put("lastUserEditTimestamp", currentTimestamp);
                            if (mileageOptionType.equals("depends_on_orders_taken")) {
                                applyMileageForOrderPosition(newValues, 1);
                            }
                            newValues.put("milesDriven", -5555.0);
                            if (mileageOptionType.equals("pay_per_mile"))
                                newValues.put("mileage", -5555.0);
                            newValues.put("earningsPerMilesDriven", -5555.0);
                            newValues.put("milesDrivenFetchMethod", 0);
                            // Outside shift mode, resetting the newest row also resets the pending
                            // position for the next order.
                            if (((orderRows.get(orderAfterCurrentIndex).getTotalValue() + orderAfterCurrentIndex - i) == (orderRows.size() - 1)) && !isShiftMode) {
                                preferences.edit().putInt("orders-taken-at-once-current-value", 1).putInt("orders-taken-at-once-total-value", 1).commit();
                            }
                            OrderRow newerThanCurrentOrderRow = orderRows.get((orderAfterCurrentIndex + orderRows.get(orderAfterCurrentIndex).getTotalValue()) - i);
                            getContentResolver().update(ContentUris.withAppendedId(isShiftMode ? TipTrackerContract.OrderHistoryContract.contentUri : TipTrackerContract.OrdersContract.contentUri, newerThanCurrentOrderRow.getRowId()), newValues, null, null);
                        }
                    }
                }
            }

            // Flags in preferences, keyed by mode, record that driving distances, geocoding or
            // reverse geocoding are still needed.
            if (needToTriggerDrivingDistanceFetch) {
                preferences.edit().putBoolean(isShiftMode ? "order-history-entry-needs-driving-distance" : "order-entry-needs-driving-distance", true).apply();
            }
            if ((values.getAsInteger("geocodeStatus") == 1)) {
                preferences.edit().putBoolean(isShiftMode ? "order-history-entry-needs-geocoding" : "order-entry-needs-geocoding", true).apply();
            }
            if (values.getAsInteger("needsReverseGeocoding") == 1) {
                preferences.edit().putBoolean(isShiftMode ? "order-history-entry-needs-reverse-geocoding" : "order-entry-needs-reverse-geocoding", true).apply();
            }

            // The caller chooses between finishing, starting another order's intent, or staying so
            // it can navigate next.
            if (finishActivityAfterTip) finish();
            if (startNewActivityAfterTip != null) {
                startActivity(startNewActivityAfterTip);
                finish();
            }
        } catch (IllegalArgumentException exception) {
            // An IllegalArgumentException from the provider is shown and logged, and the activity
            // stays open with its edits intact.
            showErrorSnackbar(exception.getMessage());
            ActivityHelper.logError(TAG, exception, "");
        }
    }

    /**
     * Positions 1 to 3 take their own amounts; position 4 and above all take mileageFour.
     */
    private void applyMileageForOrderPosition(ContentValues newValues, int orderPosition) {
        if (orderPosition == 1) {
            newValues.put("mileage", mileageOne);
        } else if (orderPosition == 2) {
            newValues.put("mileage", mileageTwo);
        } else if (orderPosition == 3) {
            newValues.put("mileage", mileageThree);
        } else {
            newValues.put("mileage", mileageFour);
        }
    }

    /**
     * Before comparing, copies the shown tip and mileage text, the customer name and notes, and
     * the address notes into the working copies. It also fills missing orders-taken keys from the
     * originals and replaces null order numbers with empty strings, so the equals calls do not
     * meet null for these keys. Numbers are compared as parsed doubles, so "5.00" equals 5.0.
     */
    private boolean hasUnsavedChanges() {
        values.put("tipAmount", tipAmountTextView.getText().toString());
        values.put("mileage", !mileageOptionType.equals("pay_per_mile") && !mileageOptionType.equals("use_odometer_readings") && !mileageOptionType.equals("enter_manually")
                ? mileageTextView.getText().toString() : "" + originalValues.getAsDouble("mileage"));
        if (!values.containsKey("ordersTakenAtOnceCurrentValue")) {
            values.put("ordersTakenAtOnceCurrentValue", originalValues.getAsInteger("ordersTakenAtOnceCurrentValue"));
        }
        if (!values.containsKey("ordersTakenAtOnceTotalValue")) {
            values.put("ordersTakenAtOnceTotalValue", originalValues.getAsInteger("ordersTakenAtOnceTotalValue"));
        }
        if (originalValues.getAsString("orderNumber") == null) {
            originalValues.put("orderNumber", "");
        }
        if (values.getAsString("orderNumber") == null) {
            values.put("orderNumber", "");
        }
        customerValues.put("name", customerNameTextView.getText().toString());
        customerValues.put("notes", customerNotesTextView.getText().toString());
        addressNotesValues.put("notes", addressNotesTextView.getText().toString());
        return !values.getAsDouble("tipAmount").equals(originalValues.getAsDouble("tipAmount"))
                || !values.getAsDouble("tipAmountPaidInCash").equals(originalValues.getAsDouble("tipAmountPaidInCash"))
                || !values.getAsDouble("tipAmountPaidInCredit").equals(originalValues.getAsDouble("tipAmountPaidInCredit"))
                || !values.getAsString("address").equals(originalValues.getAsString("address"))
                || !values.getAsString("addressUnitNumber").equals(originalValues.getAsString("addressUnitNumber"))
                || !values.getAsLong("timestamp").equals(originalValues.getAsLong("timestamp"))
                || !values.getAsInteger("ordersTakenAtOnceCurrentValue").equals(originalValues.getAsInteger("ordersTakenAtOnceCurrentValue"))
                || !values.getAsInteger("ordersTakenAtOnceTotalValue").equals(originalValues.getAsInteger("ordersTakenAtOnceTotalValue"))
                || !values.getAsDouble("milesDriven").equals(originalValues.getAsDouble("milesDriven"))
                || !values.getAsDouble("earningsPerMilesDriven").equals(originalValues.getAsDouble("earningsPerMilesDriven"))
                || !values.getAsInteger("milesDrivenFetchMethod").equals(originalValues.getAsInteger("milesDrivenFetchMethod"))
                || !values.getAsDouble("mileage").equals(originalValues.getAsDouble("mileage"))
                || !values.getAsString("orderNumber").equals(originalValues.getAsString("orderNumber"))
                || !values.getAsInteger("tipPaymentType").equals(originalValues.getAsInteger("tipPaymentType"))
                || !values.getAsDouble("latitude").equals(originalValues.getAsDouble("latitude"))
                || !values.getAsDouble("longitude").equals(originalValues.getAsDouble("longitude"))
                || !values.getAsDouble("orderPriceAmountPaidInCash").equals(originalValues.getAsDouble("orderPriceAmountPaidInCash"))
                || !values.getAsDouble("orderPriceAmountPaidInCredit").equals(originalValues.getAsDouble("orderPriceAmountPaidInCredit"))
                || !values.getAsString("customerPhoneNumber").equals(originalValues.getAsString("customerPhoneNumber"))
                || !values.getAsInteger("geocodeStatus").equals(originalValues.getAsInteger("geocodeStatus"))
                || !values.getAsInteger("needsReverseGeocoding").equals(originalValues.getAsInteger("needsReverseGeocoding"))
                || !addressNotesValues.getAsString("notes").equals(originalAddressNotesValues.getAsString("notes"))
                || !customerValues.getAsString("name").equals(originalCustomerValues.getAsString("name"))
                || !customerValues.getAsString("notes").equals(originalCustomerValues.getAsString("notes"));
    }

    /**
     * Writes the shown name, notes and phone to the customer table: an update when customerId is
     * known, otherwise an insert whose new id becomes customerId. Failures are logged and reported
     * in a snackbar but do not stop the rest of the save.
     */
    private void saveCustomer() {
        String customerName = customerNameTextView.getText().toString();
        String customerNotes = customerNotesTextView.getText().toString();
        ContentValues customerRowValues = new ContentValues();
        customerRowValues.put("name", customerName);
        customerRowValues.put("notes", customerNotes);
        // hasNotes stays false while the notes show the prompt text; it is copied to the pending
        // slots below.
        boolean hasNotes = !customerNotes.equals(getString(R.string.enter_customer_notes_default_text));
        String phoneNumber = phoneTextView.getText().toString();
        customerRowValues.put("phoneNumber", phoneNumber);
        // Every character except digits and dots is removed, so a formatted number keeps only its
        // digits.
        customerRowValues.put("phoneNumberNumbersOnly", phoneNumber.replaceAll("[^\\d.]", ""));
        if (customerId != -3333L) {
            if (getContentResolver().update(ContentUris.withAppendedId(TipTrackerContract.CustomersContract.contentUri, customerId), customerRowValues, null, null) != 1) {
                FirebaseCrashlytics.getInstance().log("Unable to correctly update customer in OrderDetailsActivity");
                ActivityHelper.showSnackbar(this, null, 8000, true,
                        new SpannableString("Unable to correctly update customer in OrderDetailsActivity. This should never happen - contact me at developer@mail.example."),
                        false, "DISMISS", null);
            }
            // A known customer's most recent address changes only when this order's address
            // changed.
            if (!values.getAsString("address").equals(originalValues.getAsString("address"))) {
                ActivityHelper.updateMostRecentAddress(this, values.getAsLong("timestamp"), customerId, values.getAsString("address"), values.getAsString("addressUnitNumber"));
            }
        } else {
            customerRowValues.put("mostRecentOrderTimestamp", values.getAsLong("timestamp"));
            customerRowValues.put("mostRecentAddress", values.getAsString("address"));
            customerRowValues.put("mostRecentAddressUnitNumber", values.getAsString("addressUnitNumber"));
            Uri insertedCustomerUri = getContentResolver().insert(TipTrackerContract.CustomersContract.contentUri, customerRowValues);
            if (insertedCustomerUri == null) {
                FirebaseCrashlytics.getInstance().log("Unable to correctly insert customer in OrderDetailsActivity");
                ActivityHelper.showSnackbar(this, null, 8000, true,
                        new SpannableString("Unable to correctly insert customer in OrderDetailsActivity. This should never happen - contact me at developer@mail.example."),
                        false, "DISMISS", null);
            } else {
                customerId = ContentUris.parseId(insertedCustomerUri);
            }
        }
        // Pending phone selections for upcoming orders are kept in numbered preference slots; with
        // current 2 and total 4, slots 1 to 3 are checked. Each matching slot that has no customer
        // yet receives this customer's id and whether notes exist.
        int ordersTakenCurrentValue = preferences.getInt("orders-taken-at-once-current-value", 1);
        int ordersTakenTotalValue = preferences.getInt("orders-taken-at-once-total-value", 1);
        // Link the customer to pending phone number selections that don't have a customer yet
        for (int i = 1; i <= ordersTakenTotalValue - ordersTakenCurrentValue + 1; i++) {
            if (phoneNumber.equals(preferences.getString("user-selected-phone-number" + i, getString(R.string.enter_phone_number_default_text)))
                    && preferences.getLong("customer-id-for-user-selected-phone-number" + i, -3333L) == -3333L) {
                preferences.edit().putLong("customer-id-for-user-selected-phone-number" + i, customerId).putBoolean("has-notes" + i, hasNotes).apply();
            }
        }
    }

    /**
     * The tip text must be non-empty and pass isNumeric. For the editable mileage types the
     * mileage must pass as well and must not be negative. A failure shows a snackbar and stops the
     * save.
     */
    private boolean hasValidTipAndMileage() {
        String tipAmount = tipAmountTextView.getText().toString();
        if (tipAmount.equals("") || !isNumeric(tipAmount)) {
            showErrorSnackbar("Tip amount must be a valid number.");
            return false;
        }

        if (!mileageOptionType.equals("pay_per_mile") && !mileageOptionType.equals("use_odometer_readings") && !mileageOptionType.equals("enter_manually")) {
            String mileage = mileageTextView.getText().toString();
            if (mileage.equals("") || !isNumeric(mileage) || Double.parseDouble(mileage) < 0) {
                showErrorSnackbar("Mileage amount must be a number and it must be non-negative.");
                return false;
            }
        }

        return true;
    }

    /**
     * Returning true consumes the long click, so no normal click follows it.
     */
    private boolean onSaveLongClick(View view) {
        balloon = ActivityHelper.showBalloonTip(this, view, "Save changes");
        return true;
    }

    /**
     * Fades the first card in over 10 ms, but only while it is still invisible.
     */
    private void showFirstCard() {
        if (firstCard.getVisibility() == View.INVISIBLE) {
            fadeIn(firstCard, 10);
        }
    }

    private void showErrorSnackbar(String errorMessage) {
        ActivityHelper.showSnackbar(OrderDetailsActivity.this, coordinatorLayout, 7000, true, new SpannableString(errorMessage), false, "DISMISS", null);
    }

    /**
     * Starts fully transparent and visible, then animates to opaque. Setting the listener to null
     * drops any listener left on the view's animator.
     */
    private void fadeIn(View view, int millis) {
        // Prepare the View for the animation
        view.setAlpha(0.0f);
        view.setVisibility(View.VISIBLE);

        // Start the animation
        view
                .animate()
                .alpha(1f)
                .setDuration(millis)
                .setListener(null);
    }

    /**
     * Chooses singular or plural wording: one missing price reads "1 order is missing an order
     * price" and "will ignore this order."
     */
    private void showMissingPriceWarning(int missingPricesCount, View view) {
        String missingPrice = "order is missing an order price.";
        if (missingPricesCount != 1) missingPrice = "orders are missing order prices.";

        String tipPercentageCalculation = "this order.";
        if (missingPricesCount != 1) tipPercentageCalculation = "these orders.";

        showTextOnlyDialog(false, false, "Incomplete data", missingPricesCount + " " + missingPrice + " The 'Tip percentage' calculation will ignore " + tipPercentageCalculation);
    }

    /**
     * A dialog with a single message. Retry appears only when retryOption is set, and it passes
     * reverseGeocoding on to its handler.
     */
    private void showTextOnlyDialog(boolean retryOption, boolean reverseGeocoding, String title, String message) {
        if (alertDialog != null) alertDialog.dismiss();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        View textOnlyLayout = LayoutInflater.from(this).inflate(R.layout.text_only_alert_dialog_layout, findViewById(R.id.text_only_alert_dialog_root_layout));
        TextView messageTextView = textOnlyLayout.findViewById(R.id.message_text_view);
        messageTextView.setText(message);

        alertDialogBuilder.setTitle(title);
        if (retryOption) {
            alertDialogBuilder.setPositiveButton("Retry", (dialog, which) -> onRetryGeocodeClick(reverseGeocoding, dialog, which));
        }
        alertDialogBuilder.setNegativeButton("Dismiss", (dialog, which) -> onTextOnlyDialogDismiss(dialog, which));
        alertDialogBuilder.setView(textOnlyLayout);
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Only values changes, so the retry takes effect when the order is saved. Reverse geocoding
     * also puts "working..." in the address, which onLoadFinished treats as still in progress and
     * refreshes from the database.
     */
    private void onRetryGeocodeClick(boolean reverseGeocoding, DialogInterface dialog, int which) {
        if (reverseGeocoding) {
            values.put("needsReverseGeocoding", 1);
            values.put("address", "working...");
        } else {
            values.put("geocodeStatus", 1);
        }

        alertDialog.dismiss();
    }

    private void onTextOnlyDialogDismiss(DialogInterface dialog, int which) {
        alertDialog.dismiss();
    }

    /**
     * Sets up views, listeners and adapters, restores saved state, and starts loader 8003, which
     * drives the rest of the loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are read first because applyThemePreference receives them before
        // super.onCreate runs.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        applyThemePreference(preferences);

        super.onCreate(savedInstanceState);
        ActivityHelper.applyStatusAndNavBarStyle(this);
        setContentView(R.layout.activity_order_details);
        setTitle("Order details");
        setSupportActionBar(findViewById(R.id.top_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        CoordinatorLayout.LayoutParams coordinatorLayoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        coordinatorLayoutParams.setBehavior(new FixAppBarLayoutBehavior());

        taskRunner = new AsyncTaskRunner();

        // Show or hide a line below the toolbar, depending on whether the scroll view has been scrolled
        View lineBelowToolbar = findViewById(R.id.line_below_toolbar);
        NestedScrollView scrollView = findViewById(R.id.nestedScrollView);
        ViewTreeObserver viewTreeObserver = scrollView.getViewTreeObserver();
        // The line below the toolbar hides when the scroll view is back at the top. On API 23 and
        // later, the app bar listener shows it while the content is scrolled.
        viewTreeObserver.addOnScrollChangedListener(() -> {
            if (scrollView.getScrollY() == 0) {
                lineBelowToolbar.setVisibility(View.GONE);
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (offsetLayout, verticalOffset) -> {
                if (Math.abs(verticalOffset) < appBarLayout.getHeight() && scrollView.getScrollY() != 0) {
                    lineBelowToolbar.setVisibility(View.VISIBLE);
                } else {
                    lineBelowToolbar.setVisibility(View.GONE);
                }
            });
        }

        coordinatorLayout = findViewById(R.id.order_details_coordinator_layout);
        // Each adapter receives a displayed list, which later code refills in place.
        customerHistoryAdapter = new CustomerOrderHistoryAdapter(displayedCustomerOrders);
        useMiles = preferences.getBoolean("using-miles", true);
        networkAccessEnabled = preferences.getBoolean("network-access-enabled", true);
        colorCodingEnabled = preferences.getBoolean("color-coding", true);

        ListView customerHistoryListView = findViewById(R.id.edit_tip_activity_customer_order_history_list_view);
        customerHistoryListView.setAdapter(customerHistoryAdapter);
        ListView nearbyOrdersListView = findViewById(R.id.edit_tip_activity_nearby_orders_list_view);
        nearbyAdapter = new NearbyOrdersAdapter(displayedNearbyOrders);
        nearbyOrdersListView.setAdapter(nearbyAdapter);

        // Any "timePeriodString" extra turns on shift mode, and previous/next stay visible only
        // when the value contains a comma.
        if (getIntent().hasExtra("timePeriodString")) {
            isShiftMode = true;
            String timePeriodString = getIntent().getStringExtra("timePeriodString");

            // Hide the previous/next buttons unless the time period string contains a comma
            if (timePeriodString != null && !timePeriodString.contains(",")) {
                findViewById(R.id.previous_tip_button).setVisibility(View.GONE);
                findViewById(R.id.next_tip_button).setVisibility(View.GONE);
            }
        }

        customerHistoryShowMoreButton = findViewById(R.id.customer_order_history_show_more_button);
        nearbyShowMoreButton = findViewById(R.id.nearby_order_show_more_button);
        noOrderHistoryText = findViewById(R.id.customer_has_no_order_history_text_view);
        noNearbyOrdersText = findViewById(R.id.no_nearby_orders_found_text_view);
        customerHistoryLayout = findViewById(R.id.customer_has_order_history_linear_layout);
        nearbyOrdersLayout = findViewById(R.id.nearby_orders_found_linear_layout);

        timeTextView = findViewById(R.id.time_value_text_view);
        timeTextView.setOnClickListener(view -> onTimeClick(view));
        dateTextView = findViewById(R.id.date_value_text_view);
        dateTextView.setOnClickListener(view -> onDateClick(view));

        addressTextView = findViewById(R.id.delivery_address_value_text_view);
        addressTextView.setOnClickListener(view -> onAddressClick(view));
        findViewById(R.id.delivery_address_label_text_view).setOnClickListener(view -> onAddressLabelClick(view));
        addressNotesTextView = findViewById(R.id.address_notes_value_text_view);
        addressNotesLayout = findViewById(R.id.address_notes_linearLayout);
        addressNotesLayout.setOnClickListener(view -> onAddressNotesClick(view));
        tipAmountTextView = findViewById(R.id.tip_amount_value_text_view);
        findViewById(R.id.tip_amount_value_linear_layout).setOnClickListener(view -> onTipAmountClick(view));
        findViewById(R.id.tip_amount_label_text_view).setOnClickListener(view -> onTipLabelClick(view));
        orderPriceTextView = findViewById(R.id.order_price_value_text_view);
        findViewById(R.id.order_price_value_linear_layout).setOnClickListener(view -> onOrderPriceClick(view));
        findViewById(R.id.order_price_label_text_view).setOnClickListener(view -> onOrderPriceLabelClick(view));
        mileageTextView = findViewById(R.id.mileage_value_text_view);
        mileageTextView.setOnClickListener(view -> onMileageClick(view));
        orderNumberTextView = findViewById(R.id.order_number_value_text_view);
        orderNumberTextView.setOnClickListener(view -> onOrderNumberClick(view));
        findViewById(R.id.order_number_label_text_view).setOnClickListener(view -> onOrderNumberLabelClick(view));
        findViewById(R.id.mileage_label_text_view).setOnClickListener(view -> onMileageLabelClick(view));
        phoneTextView = findViewById(R.id.customer_phone_number_value_text_view);
        phoneTextView.setOnClickListener(view -> onPhoneClick(view));
        findViewById(R.id.customer_phone_number_label_text_view).setOnClickListener(view -> onPhoneLabelClick(view));
        customerNameTextView = findViewById(R.id.customer_name_value_text_view);
        customerNameTextView.setOnClickListener(view -> onCustomerNameClick(view));
        findViewById(R.id.customer_name_label_text_view).setOnClickListener(view -> onCustomerNameLabelClick(view));
        customerNotesTextView = findViewById(R.id.customer_notes_value_text_view);
        customerNotesTextView.setOnClickListener(view -> onCustomerNotesClick(view));
        findViewById(R.id.customer_notes_label_text_view).setOnClickListener(view -> onCustomerNotesLabelClick(view));
        previousTipButton = findViewById(R.id.previous_tip_button);
        nextTipButton = findViewById(R.id.next_tip_button);
        // -1 when the extra is missing.
        rowId = getIntent().getLongExtra("rowId", -1);

        previousTipButton.setOnClickListener(view -> onPreviousTipClick(view));
        nextTipButton.setOnClickListener(view -> onNextTipClick(view));

        ImageButton saveButton = findViewById(R.id.save_tip_button);
        // Taps less than 1000 ms apart count once. Saving is ignored until both loads finish, and
        // a save closes the screen afterwards.
        saveButton.setOnClickListener(new DebouncedClickListener(1000) {
            @Override
            public void onDebouncedClick(View v) {
                if (!tipLoadingComplete || !customerLoadingComplete) {
                    return;
                }
                saveOrder(true, null);
            }
        });
        saveButton.setOnLongClickListener(view -> onSaveLongClick(view));
        customerHistoryShowMoreButton.setOnClickListener(view -> onCustomerHistoryShowMoreClick(view));
        nearbyShowMoreButton.setOnClickListener(view -> onNearbyShowMoreClick(view));
        findViewById(R.id.change_proximity_button).setOnClickListener(view -> onChangeProximityClick(view));
        // The radius must be read before updateProximitySummary builds its text.
        proximityFeet = preferences.getLong("proximity", 1000);
        updateProximitySummary();

        if (savedInstanceState != null) {
            // Retrieve any instance state
            tipLoadingComplete = savedInstanceState.getBoolean("tipLoadingComplete");
            // The restored copies replace the fresh ones. Because tipLoadingComplete is restored
            // too, the next 8003 delivery keeps these edits.
            customerLoadingComplete = savedInstanceState.getBoolean("customerLoadingComplete");
            rowId = savedInstanceState.getLong("rowIdOfTipToEdit");
            previousTipRowId = savedInstanceState.getLong("rowIdOfPreviousTip");
            nextTipRowId = savedInstanceState.getLong("rowIdOfNextTip");
            values = savedInstanceState.getParcelable("values");
            originalValues = savedInstanceState.getParcelable("originalValues");
            customerValues = savedInstanceState.getParcelable("customerValues");
            originalCustomerValues = savedInstanceState.getParcelable("originalCustomerValues");
            addressNotesValues = savedInstanceState.getParcelable("addressNotesValues");
            originalAddressNotesValues = savedInstanceState.getParcelable("originalAddressNotesValues");
        }

        firstCard = findViewById(R.id.first_card);
        secondCard = findViewById(R.id.second_card);
        thirdCard = findViewById(R.id.third_card);
        fourthCard = findViewById(R.id.fourth_card);

        // The second to fourth cards start GONE, and the loaders fade in only cards that are
        // INVISIBLE. The stub adds cards whose taps open the feature dialogs.
        secondCard.setVisibility(View.GONE);
        thirdCard.setVisibility(View.GONE);
        fourthCard.setVisibility(View.GONE);

        ((ViewStub) findViewById(R.id.free_flavor_cards_view_stub)).inflate();
        View customerInfoFreeCard = findViewById(R.id.free_flavor_customer_info_card);
        customerInfoFreeCard.setOnClickListener(v -> onCustomerNameMoreInfoClick(v));
        View customerOrderHistoryFreeCard = findViewById(R.id.free_flavor_customer_order_history_card);
        customerOrderHistoryFreeCard.setOnClickListener(v -> onCustomerOrderHistoryMoreInfoClick(v));
        View nearbyOrdersFreeCard = findViewById(R.id.free_flavor_nearby_orders_card);
        nearbyOrdersFreeCard.setOnClickListener(v -> onNearbyOrdersMoreInfoClick(v));

        // initLoader reuses an existing loader after recreation instead of querying again.
        LoaderManager.getInstance(this).initLoader(8003, null, this);
    }

    /**
     * Builds the summary in the user's unit from the address text currently shown, e.g. "Currently
     * showing orders within 1000 feet of" followed by that text, with the singular for 1.
     */
    private void updateProximitySummary() {
        String distanceSnippet;
        if (useMiles) {
            distanceSnippet = proximityFeet + (proximityFeet == 1 ? " foot" : " feet");
        } else {
            distanceSnippet = getProximityMeters() + (getProximityMeters() == 1 ? " meter" : " meters");
        }
        String proximityString = "Currently showing orders within " + distanceSnippet + " of " + addressTextView.getText().toString();

        TextView proximitySummaryHint = findViewById(R.id.proximity_summary_textView);
        proximitySummaryHint.setText(proximityString);
    }

    /**
     * The toolbar's up arrow follows the same rule as back, and falls through to onBackPressed
     * when no prompt is needed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (tipLoadingComplete && customerLoadingComplete) {
                if (hasUnsavedChanges()) {
                    showUnsavedChangesDialog(true, null, null);
                    return true;
                }
            }
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One dialog serves three exits: finishing, starting another order's intent, or moving to a
     * neighbour. goingToNext is null unless the user is navigating.
     */
    private void showUnsavedChangesDialog(final boolean finishActivity, Boolean goingToNext, Intent startNewActivity) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OrderDetailsActivity.this);
        alertDialogBuilder.setPositiveButton("Save", ((dialog, which) -> onSaveDialogChoice(finishActivity, startNewActivity, goingToNext, dialog, which)));
        alertDialogBuilder.setNeutralButton("Discard", (dialog, which) -> onDiscardDialogChoice(finishActivity, startNewActivity, goingToNext, dialog, which));

        // Cancel keeps both the screen and the edits as they are.
        alertDialogBuilder.setNegativeButton("Cancel", (dialog, which) -> { });
        alertDialogBuilder.setTitle("Save changes");
        alertDialogBuilder.setMessage("Would you like to save your changes before leaving?");
        alertDialog = alertDialogBuilder.create();

        ActivityHelper.styleDialogWindow(alertDialog, OrderDetailsActivity.this);
        alertDialog.show();
    }

    /**
     * Finishing and the intent case leave the closing to saveOrder, which keeps the screen open
     * when validation fails.
     */
    private void onSaveDialogChoice(boolean finishActivity, Intent startNewActivity, Boolean goingToNext, DialogInterface dialog, int which) {
        if (finishActivity) {
            saveOrder(true, null);
        } else {
            if (startNewActivity != null) {
                saveOrder(false, startNewActivity);
            } else if (hasValidTipAndMileage()) {
                saveOrder(false, null);
                // saveOrder returns early if the fields are invalid, so they are checked first and
                // navigation happens only after a save.
                navigateToAdjacentTip(goingToNext);
            }
        }
    }

    /**
     * Discard leaves without writing anything.
     */
    private void onDiscardDialogChoice(boolean finishActivity, Intent startNewActivity, Boolean goingToNext, DialogInterface dialog, int which) {
        if (finishActivity) {
            finish();
        } else {
            if (startNewActivity != null) {
                startActivity(startNewActivity);
                finish();
            } else {
                navigateToAdjacentTip(goingToNext);
            }
        }
    }

    /**
     * Dismisses any open dialog or balloon when the screen stops being visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (balloon != null) {
            balloon.dismiss();
        }
    }
}
