/*
 * Shows money adjustments in two swipeable tabs, earnings adjustments (category 0) and cash drops
 * (any other category). Rows arrive through a CursorLoader from a content provider, and the user
 * can add, edit or delete them through dialogs. Launched with a "timePeriodString" extra, the
 * screen reads the adjustment history table, optionally limited to the given shift IDs, and hides
 * the add button; otherwise it reads the current adjustments table. onCreate builds the pager,
 * tabs and two RecyclerViews and starts the loader, and onLoadFinished sorts rows by category into
 * the two adapters. Edits and deletes go through the ContentResolver, refresh running totals kept
 * in SharedPreferences when unfiltered, and set RESULT_OK.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes.DecimalInputFilter;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes.DividerItemDecorator;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.AdjustmentHistoryContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.AdjustmentsContract;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TransactionActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Must be assigned before either TransactionAdapter is built, because each adapter reads the
     * currency symbol from it in its constructor.
     */
    SharedPreferences preferences;
    /**
     * Holds the one dialog on screen at a time: each show method dismisses the previous one before
     * replacing it, onStop dismisses it, and the text watchers reach the positive button through
     * this field.
     */
    AlertDialog dialog;
    RecyclerView earningsRecycler;
    RecyclerView cashDropsRecycler;
    ViewPager pager;
    /**
     * Set only in filtered mode, from the "shiftIdsArray" extra; onCreateLoader joins these IDs
     * into an SQL IN clause.
     */
    String[] shiftIds;
    TransactionAdapter earningsAdapter;
    TransactionAdapter cashDropsAdapter;
    LinearLayoutManager earningsLayoutManager;
    LinearLayoutManager cashDropsLayoutManager;
    /**
     * Stays false until the first onLoadFinished, so the lists jump to their last row only on the
     * first load and later reloads keep the user's scroll position.
     */
    boolean loaded = false;
    /**
     * True when the activity was started with a "timePeriodString" extra. It selects the history
     * table for loading, editing and deleting, hides the add button, and stops the preference
     * totals from being rewritten.
     */
    boolean filtered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are read and the theme preference applied before super.onCreate, so the
        // theme is in place before any view is inflated.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ActivityHelper.applyThemePreference(preferences);
        super.onCreate(savedInstanceState);
        ActivityHelper.applyStatusAndNavBarStyle(this);
        setContentView(R.layout.activity_transaction);

        setTitle("Transactions");
        setSupportActionBar(findViewById(R.id.top_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent().hasExtra("timePeriodString")) {
            filtered = true;
            shiftIds = getIntent().getStringArrayExtra("shiftIdsArray");
            // Newlines in the period label become spaces so a label spread over two lines fits the
            // one-line toolbar title.
            String toolbarTitle = getIntent().getStringExtra("timePeriodString").replace("\n", " ");
            setTitle(toolbarTitle);
        }

        FloatingActionButton fab = findViewById(R.id.transaction_activity_fab);
        // New rows are always inserted into the current adjustments table under the current shift,
        // so adding is not offered while browsing history.
        if (filtered) {
            fab.hide();
        }
        // The add handler uses the index of the visible tab as the category of the new row.
        fab.setOnClickListener(this::onAddClick);
        findViewById(R.id.show_transactions_info_image_button).setOnClickListener(this::onInfoClick);

        // Setup view pager and adapter
        pager = findViewById(R.id.transaction_log_view_pager);
        // The pager adapter does not inflate pages; it hands back the two page layouts already in
        // the activity layout.
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter();
        pager.setAdapter(tabPagerAdapter);

        // Setup tab layout
        TabLayout tabLayout = findViewById(R.id.transaction_log_tab_layout);
        // Tab labels come from TabPagerAdapter.getPageTitle, so the tab order matches the category
        // numbering (0 earnings, 1 cash drops).
        tabLayout.setupWithViewPager(pager);

        // Add page change listener
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The recyclers referenced here are assigned further down in onCreate;
                // scroll-state callbacks only come from user drags, after onCreate has finished. A
                // zero delay and fade make the scroll bar vanish at once during a swipe, and idle
                // restores a 300 ms delay and a 250 ms fade.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    // Hide the scroll bar while in motion (no fading delay)
                    earningsRecycler.setScrollBarDefaultDelayBeforeFade(0);
                    cashDropsRecycler.setScrollBarDefaultDelayBeforeFade(0);
                    earningsRecycler.setScrollBarFadeDuration(0);
                    cashDropsRecycler.setScrollBarFadeDuration(0);
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // Reshow/fade the scroll bar when not in motion
                    earningsRecycler.setScrollBarDefaultDelayBeforeFade(300);
                    cashDropsRecycler.setScrollBarDefaultDelayBeforeFade(300);
                    earningsRecycler.setScrollBarFadeDuration(250);
                    cashDropsRecycler.setScrollBarFadeDuration(250);
                }
            }
        });

        // Setup the first RecyclerView to display earnings adjustment transactions in the first tab
        earningsRecycler = findViewById(R.id.earnings_adjustments_recycler_view);
        // Each list has its own layout manager because onLoadFinished scrolls the two lists to
        // different positions.
        earningsLayoutManager = new LinearLayoutManager(this);
        earningsRecycler.setLayoutManager(earningsLayoutManager);
        earningsAdapter = new TransactionAdapter(this);
        earningsRecycler.setAdapter(earningsAdapter);
        DividerItemDecorator earningsDivider = new DividerItemDecorator(this);
        earningsRecycler.addItemDecoration(earningsDivider);

        // Setup the second RecyclerView to display cash drop transactions in the second tab
        cashDropsRecycler = findViewById(R.id.cash_drops_recycler_view);
        cashDropsLayoutManager = new LinearLayoutManager(this);
        cashDropsRecycler.setLayoutManager(cashDropsLayoutManager);
        cashDropsAdapter = new TransactionAdapter(this);
        cashDropsRecycler.setAdapter(cashDropsAdapter);
        DividerItemDecorator cashDropsDivider = new DividerItemDecorator(this);
        cashDropsRecycler.addItemDecoration(cashDropsDivider);

        // Start the loader
        LoaderManager.getInstance(this).initLoader(8018, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // onLoadFinished looks up each of these columns by name, so a column dropped here would
        // make getColumnIndex return -1 there.
        String[] transactionProjection = {
                "_id",
                "timestamp",
                "adjustmentAmount",
                "category",
                "adjustmentNotes",
                "shiftID"
        };

        // Three queries are possible: history rows for the given shifts (filtered, any label but
        // "All-time"), the whole history table (filtered, "All-time"), or the current adjustments
        // table (unfiltered). For shift IDs {"3", "7", "12"} the selection becomes "shiftID IN (3,
        // 7, 12)", with the IDs placed directly in the selection string and no selection
        // arguments.
        if (filtered) {
            if (!getIntent().getStringExtra("timePeriodString").equals("All-time")) {
                String shiftIdString = "("
                        + TextUtils.join(", ", shiftIds)
                        + ")";

                String selection = "shiftID"
                        + " IN " +
                        shiftIdString;

                return new CursorLoader(
                        this,
                        AdjustmentHistoryContract.contentUri,
                        transactionProjection,
                        selection,
                        null,
                        null);
            }

            return new CursorLoader(
                    this,
                    AdjustmentHistoryContract.contentUri,
                    transactionProjection,
                    null,
                    null,
                    null);

        }

        // Create and return a CursorLoader that will take care of creating a Cursor for the
        // data being displayed.
        return new CursorLoader(
                this,
                AdjustmentsContract.contentUri,
                transactionProjection,
                null,
                null,
                null);
    }

    /**
     * The cursor is rewound to before the first row because the loader can hand back a cursor that
     * has already been iterated; each row is copied into a Transaction, so nothing here keeps the
     * cursor afterwards.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Get the cursor at the position previous to the first item
        cursor.moveToPosition(-1);

        // Create lists to store the data temporarily as we sort it into lists for pages 1 and 2
        List<Transaction> earningsTransactions = new ArrayList<>();
        List<Transaction> cashDropsTransactions = new ArrayList<>();

        while (cursor.moveToNext()) {
            int category = cursor.getInt(cursor.getColumnIndex
                    ("category"));

            // The amount is read as text and parsed. This covers both a numeric value written by
            // addTransaction and the raw input string written by updateTransaction.
            double amount = Double.parseDouble(cursor.getString(cursor.getColumnIndex
                    ("adjustmentAmount")));

            long timestamp = cursor.getLong(cursor.getColumnIndex
                    ("timestamp"));

            String notes = cursor.getString(cursor.getColumnIndex
                    ("adjustmentNotes"));

            long id = cursor.getLong(cursor.getColumnIndex
                    ("_id"));

            long shiftId = cursor.getLong(cursor.getColumnIndex
                    ("shiftID"));

            // Rows keep cursor order. Category 0 goes to earnings, and any other value, not only
            // 1, goes to cash drops.
            if (category == 0)
                earningsTransactions.add(new Transaction(amount, timestamp, notes, id, shiftId));
            else
                cashDropsTransactions.add(new Transaction(amount, timestamp, notes, id, shiftId));
        }

        // Empty logic for first page
        View tabLayoutPage1 = findViewById(R.id.transaction_log_page_1_header);
        // A ViewStub is removed from the hierarchy once inflated, so a null stub means the empty
        // view already exists. For an empty list, the stub is inflated the first time and the
        // existing empty view is shown after that. For a non-empty list, an inflated empty view is
        // hidden and the header shown again. If the stub was never inflated, nothing changes.
        ViewStub stub = findViewById(R.id.transaction_log_activity_earnings_adjustments_empty_view_stub);
        if (earningsTransactions.size() == 0) {
            tabLayoutPage1.setVisibility(View.GONE);
            if (stub != null)
                stub.inflate();
            else
                findViewById(R.id.transaction_log_activity_earnings_adjustments_empty_view).setVisibility(View.VISIBLE);
        } else if (stub == null) {
            // Then the stub must have been previously inflated, so hide it
            View view = findViewById(R.id.transaction_log_activity_earnings_adjustments_empty_view);
            view.setVisibility(View.GONE);
            tabLayoutPage1.setVisibility(View.VISIBLE);
        }

        // Empty logic for second page
        View tabLayoutPage2 = findViewById(R.id.transaction_log_page_2_header);
        // Same four-case empty handling as the first page, for the cash drops page.
        ViewStub stub2 = findViewById(R.id.transaction_log_activity_cash_drops_empty_view_stub);
        if (cashDropsTransactions.size() == 0) {
            tabLayoutPage2.setVisibility(View.GONE);
            if (stub2 != null)
                stub2.inflate();
            else
                findViewById(R.id.transaction_log_activity_cash_drops_empty_view).setVisibility(View.VISIBLE);
        } else if (stub2 == null) {
            // Then the stub must have been previously inflated, so hide it
            View view = findViewById(R.id.transaction_log_activity_cash_drops_empty_view);
            view.setVisibility(View.GONE);
            tabLayoutPage2.setVisibility(View.VISIBLE);
        }

        // Lists are created, now load data into respective adapters and update all views
        earningsAdapter.setItems(earningsTransactions);
        earningsAdapter.notifyDataSetChanged();
        cashDropsAdapter.setItems(cashDropsTransactions);
        cashDropsAdapter.notifyDataSetChanged();

        // Scroll the RecyclerViews to the bottom upon initial loading
        if (!loaded) {
            // Jumps to the last row of each list.
            earningsLayoutManager.scrollToPosition(earningsTransactions.size() - 1);
            cashDropsLayoutManager.scrollToPosition(cashDropsTransactions.size() - 1);
        }

        // The loaded flag helps us keep track of first load
        loaded = true;
    }

    /**
     * There is nothing to release, because all cursor data was copied into Transaction lists in
     * onLoadFinished.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Asks for confirmation before deleting one row. Any nonzero category is worded as a cash
     * drop, and the row is deleted from whichever table the screen is showing.
     */
    private void showDeleteDialog(final Transaction transaction, int category) {
        // Dismiss any previously opened dialog
        if (dialog != null)
            dialog.dismiss();

        final String confirmationMessage;
        boolean cashDrop = category != 0;
        confirmationMessage = cashDrop ? "cash drop" : "earnings adjustment";

        // Create the dialog elements
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Edits and deletes go to the same table the rows were loaded from: history when filtered,
        // current adjustments otherwise.
        final Uri transactionUri = filtered ? AdjustmentHistoryContract.contentUri
                : AdjustmentsContract.contentUri;
        final long shiftId = transaction.getShiftId();
        // The lambda's dialog parameter shadows the activity's dialog field; it is passed to
        // deleteTransaction, which does not use it.
        builder.setPositiveButton("Delete", (dialog, i) -> {
            deleteTransaction(
                    transactionUri,
                    transaction.getId(),
                    shiftId,
                    category,
                    dialog,
                    i);
        });

        builder.setNegativeButton("Cancel", (dialog, id) -> {});
        builder.setTitle("Delete " + confirmationMessage);


        // The message goes through Html.fromHtml so the markup from boldColoredText shows as
        // formatted text instead of literal tags.
        builder.setMessage(Html.fromHtml("Are you sure you want to delete this "
                + confirmationMessage
                + "? Once you press "
                + ActivityHelper.boldColoredText(this, "DELETE")
                + ", you won't be able to undo this action."));


        // Display the alert dialog
        dialog = builder.create();
        // Stored in the field so the next dialog or onStop can dismiss it.
        dialog.show();
    }

    /**
     * Opens a dialog prefilled with the row's amount at two decimals and its notes. SUBMIT writes
     * both back through updateTransaction. Unlike the add dialog, the positive button is not
     * disabled at the start; the watcher changes it only after the amount field is edited.
     */
    private void showEditDialog(final Transaction transaction, int category) {
        // Dismiss any previously opened dialog
        if (this.dialog != null)
            this.dialog.dismiss();

        final Uri transactionUri = filtered ? AdjustmentHistoryContract.contentUri
                : AdjustmentsContract.contentUri;
        final double amount = transaction.getAmount();
        final String notes = transaction.getNotes();
        final long id = transaction.getId();
        final long shiftId = transaction.getShiftId();
        boolean cashDrop = category != 0;

        View v = LayoutInflater
                .from(this)
                .inflate(R.layout.add_or_edit_transaction_alert_dialog_layout,
                        findViewById(R.id.add_or_edit_transaction_dialog_root_layout));
        TextView instructions = v.findViewById(R.id.add_or_edit_transaction_alert_dialog_instructions_text_view);
        String messagePartial = cashDrop ? "cash drop" : "earnings adjustment";
        instructions.setText("Edit details for the " + messagePartial + " below:");

        final EditText amountEditText = v.findViewById(R.id.transaction_amount_edit_text);
        // The text is set before the watcher is attached, so prefilling the field does not run the
        // enable/disable logic.
        amountEditText.setText(ActivityHelper.formatTwoDecimals(amount));
        amountEditText.setFilters(new InputFilter[]{
                new DecimalInputFilter(true)
        });
        amountEditText.requestFocus();

        final EditText notesEditText = v.findViewById(R.id.transaction_notes_edit_text);
        notesEditText.setText(notes);

        // Create the dialog elements
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = "Edit " + (!cashDrop ? "earnings adjustment" : "cash drop");
        builder.setTitle(message);
        builder.setPositiveButton("SUBMIT", (dialog, i) -> {
            updateTransaction(
                    amountEditText, notesEditText, transactionUri, id, shiftId, category, dialog, i
            );
        });
        builder.setNegativeButton("Cancel", null);
        builder.setView(v);

        // Display the alert dialog
        ActivityHelper.styleDialogWindow((this.dialog = builder.create()), this);
        this.dialog.show();

        // Attached after show because AlertDialog.getButton returns null until the dialog has been
        // shown; the watcher toggles the SUBMIT button through the activity's dialog field.
        amountEditText.addTextChangedListener(new TextWatcher() {
            boolean updating = false;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // The flag guards against reentry if enabling the button triggers another text change;
            // it only toggles the positive button between usable and dimmed at 0.2 alpha.
            public void afterTextChanged(Editable s) {
                if (updating)
                    return;
                updating = true;
                if (ActivityHelper.isNumeric(amountEditText.getText().toString())) {
                    TransactionActivity.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    TransactionActivity.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(1f);
                } else {
                    TransactionActivity.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    TransactionActivity.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(0.2f);
                }
                updating = false;
            }
        });

        // Wires the notes field's enter key to the dialog through ActivityHelper, so the submit
        // path can run without the button.
        ActivityHelper.setEnterSubmitsDialog(notesEditText, this.dialog);
    }

    /**
     * Shows a static explanatory layout with a single DISMISS button that only closes the dialog.
     */
    private void showInfoDialog() {
        // Dismiss any previously opened dialog
        if (dialog != null)
            dialog.dismiss();

        View v = LayoutInflater
                .from(this)
                .inflate(R.layout.transaction_activity_info_alert_dialog_layout,
                        findViewById(R.id.transaction_info_alert_dialog_root_layout));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("About transactions");
        builder.setPositiveButton("DISMISS", null);
        builder.setView(v);

        // Display the alert dialog
        dialog = builder.create();
        dialog.show();
    }

    /**
     * The visible page index becomes the category: page 0 adds an earnings adjustment and page 1 a
     * cash drop, matching TabPagerAdapter's title order.
     */
    private void onAddClick(View v) {
        showAddDialog(pager.getCurrentItem());
    }

    private void onInfoClick(View v) {
        showInfoDialog();
    }

    /**
     * Helper method for add dialog submit button click
     *
     * @param amountEditText the amount input
     * @param notesEditText  the notes input
     * @param category       0 for earnings adjustment, 1 for cash drop
     * @param dialog         passed in from lambda
     * @param i              passed in from lambda
     */
    private void addTransaction(EditText amountEditText, EditText notesEditText, int category,
                                DialogInterface dialog, int i) {
        // Get amount input
        String amountString = amountEditText.getText().toString();
        // Non-numeric input shows a 4.5-second snackbar and returns before anything is written to
        // the table or preferences.
        if (!ActivityHelper.isNumeric(amountString)) {
            ActivityHelper.showSnackbar(TransactionActivity.this,
                    findViewById(R.id.coordinator_layout),
                    4500,
                    true,
                    new SpannableString("No transaction amount entered"),
                    false,
                    "DISMISS",
                    null);
            return;
        }
        double amount = Double.parseDouble(amountString);

        // Get notes input
        String notes = notesEditText.getText().toString();

        // Write the values of the new adjustment to the db
        ContentValues values = new ContentValues();
        // The row is filed under the shift stored in "current-shift-id", falling back to 1 when
        // that key is absent.
        values.put("shiftID",
                preferences.getLong("current-shift-id", 1L));
        values.put("adjustmentAmount", amount);
        values.put("category", category);
        // Wall-clock milliseconds; the adapter formats this value as the row's time and date.
        values.put("timestamp", System.currentTimeMillis());
        values.put("adjustmentNotes", notes);
        // Inserts into the current adjustments table whatever the filter state, because adding is
        // only offered when unfiltered.
        getContentResolver().insert(AdjustmentsContract.contentUri, values);

        // Write the updated temporary adjustment amounts to preferences db
        if (category == 0) {
            // Update the current earnings adjustments value
            double amountToAdd = Double.parseDouble(
                    preferences.getString("current-earnings-adjustments-value", "0"))
                    + amount;
            // The running total is kept as a string. It is parsed (default "0"), increased by the
            // new amount and written back: a stored "12.5" plus 3.25 becomes "15.75". Delete and
            // update instead recompute the total from the table.
            preferences.edit().putString(
                    "current-earnings-adjustments-value", "" + amountToAdd)
                    .apply();
        } else if (category == 1) {
            // Update the current cash drops value
            double amountToAdd = Double.parseDouble(
                    preferences.getString("current-cash-drops-value", "0"))
                    + amount;
            // Same increment for the cash drops total. A category other than 0 or 1 is inserted
            // but changes neither total.
            preferences.edit().putString(
                    "current-cash-drops-value", "" + amountToAdd)
                    .apply();
        }

        // Marks the result as OK for an activity that started this one for a result, telling it
        // the data changed.
        setResult(RESULT_OK, new Intent());
    }

    /**
     * Builds the row URI by appending the primary key to the table URI (id 42 gives the table URI
     * plus "/42") and deletes that row.
     */
    private void deleteTransaction(Uri transactionUri, long primaryKeyId, long shiftId, int category,
                                   DialogInterface dialog, int i) {
        // Delete the selected transaction
        Uri currentExpenseUri = ContentUris.withAppendedId(transactionUri, primaryKeyId);
        getContentResolver().delete(currentExpenseUri, null, null);


        // Only the unfiltered screen rewrites the running total. It re-sums the table for the
        // row's own shift and category through ActivityHelper and stores the result at two
        // decimals under the key for that category.
        if (!filtered) {
            // Recalculate the requested sum
            double newTotal = ActivityHelper.sumAdjustments(
                    this,
                    transactionUri,
                    shiftId,
                    category);

            // Write the updated temporary adjustment amount to preferences db
            preferences.edit().putString((category == 0) ?
                            "current-earnings-adjustments-value" :
                            "current-cash-drops-value",
                    ActivityHelper.formatTwoDecimals(newTotal))
                    .apply();
        }

        setResult(RESULT_OK, new Intent());
    }

    /**
     * Changes only the amount and notes of an existing row; its timestamp, category and shift stay
     * the same.
     */
    private void updateTransaction(EditText amountEditText, EditText notesEditText,
                                   Uri transactionUri, long primaryKeyId, long shiftId, int category,
                                   DialogInterface dialog, int i) {
        // Get amount input
        String amount = amountEditText.getText().toString();
        // Same guard as addTransaction: non-numeric input shows a snackbar and changes nothing.
        if (!ActivityHelper.isNumeric(amount)) {
            ActivityHelper.showSnackbar(TransactionActivity.this,
                    findViewById(R.id.coordinator_layout),
                    4500,
                    true,
                    new SpannableString("No transaction amount entered"),
                    false,
                    "DISMISS",
                    null);
            return;
        }

        // Get notes input
        String notes = notesEditText.getText().toString();

        // Update the selected transaction with the given values
        ContentValues values = new ContentValues();
        // The amount is stored as the entered text, not parsed; onLoadFinished parses it when
        // reading.
        values.put("adjustmentAmount", amount);
        values.put("adjustmentNotes", notes);

        Uri currentExpenseUri = ContentUris.withAppendedId(transactionUri, primaryKeyId);
        getContentResolver().update(currentExpenseUri, values, null, null);


        // Same total recomputation as deleteTransaction, skipped when viewing history.
        if (!filtered) {
            // Recalculate the requested sum
            double newTotal = ActivityHelper.sumAdjustments(
                    this,
                    transactionUri,
                    shiftId,
                    category);

            // Write the updated temporary adjustment amount to preferences db
            preferences.edit().putString((category == 0) ?
                            "current-earnings-adjustments-value" :
                            "current-cash-drops-value",
                    ActivityHelper.formatTwoDecimals(newTotal))
                    .apply();
        }

        setResult(RESULT_OK, new Intent());
    }

    /**
     * Opens the edit dialog, then closes the popup that led to it.
     */
    private void onEditSelected(Transaction transaction, int category, PopupWindow window, View view) {
        showEditDialog(transaction, category);
        window.dismiss();
    }

    /**
     * Opens the delete confirmation, then closes the popup.
     */
    private void onDeleteSelected(Transaction transaction, int category, PopupWindow window, View view) {
        showDeleteDialog(transaction, category);
        window.dismiss();
    }

    /**
     * Builds the add dialog for the given category from the same layout as the edit dialog, with
     * empty fields. SUBMIT calls addTransaction.
     */
    private void showAddDialog(int category) {
        // Dismiss any previously opened dialog
        if (dialog != null)
            dialog.dismiss();

        View v = LayoutInflater
                .from(this)
                .inflate(R.layout.add_or_edit_transaction_alert_dialog_layout,
                        findViewById(R.id.add_or_edit_transaction_dialog_root_layout));
        TextView instructions = v.findViewById(R.id.add_or_edit_transaction_alert_dialog_instructions_text_view);
        String messagePartial = category != 0 ? "cash drop" : "earnings adjustment";
        instructions.setText("Enter details for the " + messagePartial + " below:");

        final EditText amountEditText = v.findViewById(R.id.transaction_amount_edit_text);
        amountEditText.setFilters(new InputFilter[]{
                new DecimalInputFilter(true)
        });
        amountEditText.requestFocus();

        final EditText notesEditText = v.findViewById(R.id.transaction_notes_edit_text);

        // Create the dialog elements
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String action = "Add ";
        String transaction = category != 0 ? "cash drop" : "earnings adjustment";
        String message = action + transaction;
        builder.setTitle(message);
        builder.setPositiveButton("SUBMIT", (dialog, i) -> {
            addTransaction(amountEditText, notesEditText, category, dialog, i);
        });
        builder.setNegativeButton("Cancel", null);
        builder.setView(v);

        // Display the alert dialog
        ActivityHelper.styleDialogWindow((this.dialog = builder.create()), this);
        this.dialog.show();
        // Disabled and dimmed right after show, the earliest point where getButton returns a
        // button; it stays that way until the amount field holds a numeric value.
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(0.2f);

        // Re-evaluates the amount after each change, enabling SUBMIT at full alpha for numeric
        // text and disabling it at 0.2 alpha otherwise; the flag stops a nested change from
        // re-entering.
        amountEditText.addTextChangedListener(new TextWatcher() {
            boolean updating = false;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (updating)
                    return;
                updating = true;
                if (ActivityHelper.isNumeric(amountEditText.getText().toString())) {
                    TransactionActivity.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    TransactionActivity.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(1f);
                } else {
                    TransactionActivity.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    TransactionActivity.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(0.2f);
                }
                updating = false;
            }
        });

        ActivityHelper.setEnterSubmitsDialog(notesEditText, this.dialog);
    }

    /**
     * Shows a small Edit/Delete menu for a long-pressed row, labelled for the row's category. If
     * the system does not return a LayoutInflater, nothing is shown.
     */
    public void showEditPopup(View anchorView, Transaction transaction, int category) {
        PopupWindow popup = new PopupWindow(this);

        // Inflate the popupView from the edit transaction popup layout, and
        // initialize the two TextViews
        LayoutInflater layoutInflater =
                (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            View popupView = layoutInflater.inflate(R.layout.edit_transaction_popup_window_layout,
                    findViewById(R.id.edit_transaction_popup_window_root));
            boolean cashDrops = category != 0;
            TextView editTextView = popupView.findViewById(R.id.edit_transaction_popup_window_text_view);
            editTextView.setText(cashDrops ? "Edit cash drop" : "Edit earnings adjustment");
            TextView deleteTextView = popupView.findViewById(R.id.delete_transaction_popup_window_text_view);
            deleteTextView.setText(cashDrops ? "Delete cash drop" : "Delete earnings adjustment");

            // Configure window settings and set view
            int width = category == 0 ? 294 : 222;
            // A focusable popup takes input focus away from the list while it is open.
            popup.setFocusable(true);
            popup.setWidth(ActivityHelper.dpToPx(width, this));
            popup.setHeight(ActivityHelper.dpToPx(132, this));
            popup.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_window_background));
            popup.setContentView(popupView);

            // Attach item click listeners
            editTextView.setOnClickListener(v -> onEditSelected(transaction, category, popup, v));
            deleteTextView.setOnClickListener(v -> onDeleteSelected(transaction, category, popup, v));

            // Show anchored to the anchor view provided
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int deviceWidth = metrics.widthPixels;
            // The x offset is half the screen width minus half the popup width in pixels. With a
            // 1080 px screen and a 333 px half-width that gives 540 − 333 = 207, which centres the
            // popup when the anchor starts at the screen's left edge.
            popup.showAsDropDown(anchorView, (deviceWidth / 2) - ActivityHelper.dpToPx((width / 2), this), 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        // Any open dialog is dismissed so it does not stay attached to the window after the
        // activity leaves the screen.
        if (dialog != null) dialog.dismiss();
        super.onStop();
    }

    /**
     * Binds a list of Transaction objects to rows showing amount, time and notes. Both tabs use
     * this class, and a long press on a row opens the activity's edit popup.
     */
    private class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {
        private LayoutInflater inflater;
        /**
         * Starts empty, so the item count is 0 until the first load delivers data.
         */
        private List<Transaction> items = new ArrayList<>();
        private String currencyPrefix;

        TransactionAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // Read once; a currency symbol changed later is not picked up until a new adapter is
            // created.
            currencyPrefix = ActivityHelper.getCurrencySymbol(preferences);
        }

        class TransactionViewHolder extends RecyclerView.ViewHolder {
            TextView amountView;
            TextView timeView;
            TextView notesView;

            TransactionViewHolder(View itemView) {
                super(itemView);
                amountView = itemView.findViewById(R.id.amount_text_view);
                timeView = itemView.findViewById(R.id.time_text_view);
                notesView = itemView.findViewById(R.id.notes_text_view);
                itemView.setOnLongClickListener(this::onItemLongClick);
            }

            private boolean onItemLongClick(View view) {
                // The category passed on is the visible pager page, which is the tab whose row was
                // long-pressed; the row is found by its current adapter position.
                getOuter().showEditPopup(view, items.get(getAdapterPosition()), pager.getCurrentItem());
                return true;
            }
        }

        @Override
        public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.transaction_log_list_item_layout, parent, false);
            return new TransactionViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(TransactionViewHolder holder, int position) {
            holder.amountView.setText(currencyPrefix + ActivityHelper.formatTwoDecimals(items.get(position).getAmount()));
            // Shows the hour without a leading zero, the minutes and an AM/PM marker, then on a
            // second line month/day/two-digit year, using US formatting; a new formatter is made
            // for each bind.
            SimpleDateFormat displayFormat = new SimpleDateFormat("h:mm aa\nM'/'d'/'yy", Locale.US);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(items.get(position).getTimestamp());
            holder.timeView.setText(displayFormat.format(cal.getTime()));
            holder.notesView.setText(items.get(position).getNotes());
        }

        /**
         * Keeps the caller's list by reference without copying; the caller must call
         * notifyDataSetChanged afterwards.
         */
        void setItems(List<Transaction> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Gives the view holder access to the activity's showEditPopup.
         */
        final TransactionActivity getOuter() {
            return TransactionActivity.this;
        }
    }

    /**
     * Values copied from one cursor row. The id builds the row URI for edits and deletes, and the
     * shift ID selects which shift's total is recomputed.
     */
    private class Transaction {
        private double amount;
        private long timestamp;
        private String notes;
        private long id;
        private long shiftId;

        Transaction(double amount, long timestamp, String notes, long id, long shiftId) {
            this.amount = amount;
            this.timestamp = timestamp;
            this.notes = notes;
            this.id = id;
            this.shiftId = shiftId;
        }

        double getAmount() {
            return amount;
        }

        String getNotes() {
            return notes;
        }

        long getId() {
            return id;
        }

        long getShiftId() {
            return shiftId;
        }

        long getTimestamp() {return timestamp;}
    }

    /**
     * Serves the two page layouts that already exist in the activity layout instead of creating
     * views. The title order fixes the category numbering: index 0 is earnings, index 1 is cash
     * drops.
     */
    private class TabPagerAdapter extends PagerAdapter {
        private String[] titles = {"Earnings adjustments", "Cash drops"};

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Pages are the views themselves, so identity comparison is enough.
            return view == o;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        // Returns the title text for each page
        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // getCount is 2, so only positions 0 and 1 are requested and resId is always set to
            // one of the two layouts.
            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.id.transaction_log_page_1_linear_layout;
                    break;
                case 1:
                    resId = R.id.transaction_log_page_2_linear_layout;
                    break;
            }
            return findViewById(resId);
        }
    }
}
