/*
 * Lets the user search saved customers or past orders in one of four modes and lists the matches
 * while they type. The chosen mode is held in searchType and saved to shared preferences, so the
 * next launch starts in the same mode. Each text change stores the raw text and its digits, then
 * restarts a single loader. onCreateLoader reads those fields to build a LIKE query against either
 * the customers content URI or the order-address join URI. SearchResultAdapter checks searchType
 * again to choose which columns to show and which text to highlight, and tapping a row opens
 * either an order's details or a customer's profile.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.customer_info;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.ActivityHelper;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.OrderDetailsActivity;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes.SkipFirstPhoneFormatWatcher;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

/**
 * The activity is its own loader callback, so the one loader id is created, restarted and
 * destroyed only from here, and every query reflects the fields as they are at that moment.
 */
public class SearchActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /********************* Global Variables *********************/

    private static final int BASE_SEARCH_CURSOR_LOADER_ID = 8017;

    EditText searchEditText;
    /**
     * searchType always holds one of the four mode labels that the switch statements compare
     * against, and the same label is the value stored in preferences. searchText starts empty, so
     * the first query matches every row.
     */
    private String searchType, searchText = "", searchDigits = ""; // searchDigits holds only the digits of the search text. Used for the phone number search, where formatting is irrelevant.
    SearchResultAdapter resultAdapter;
    AlertDialog searchTypeDialog;
    ListView customerList;
    SharedPreferences preferences;
    /**
     * One shared instance is kept so that removeTextChangedListener detaches the same object that
     * addTextChangedListener attached when the phone mode was chosen.
     */
    SkipFirstPhoneFormatWatcher phoneNumberFormatter = new SkipFirstPhoneFormatWatcher();


    /********************* UI Preparation *********************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are loaded first because both the theme step before super.onCreate and the
        // saved search mode read them.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ActivityHelper.applyThemePreference(preferences);
        super.onCreate(savedInstanceState);
        ActivityHelper.applyStatusAndNavBarStyle(this);
        setContentView(R.layout.activity_search);
        setTitle("Search");

        // With nothing saved yet, the screen starts in order-address mode. A stored value that
        // matches no case leaves the hint unset, and onCreateLoader returns null for it.
        searchType = preferences.getString("search-activity-search-type-chosen", "Find order by address"); //Used to determine new Cursor query each time search text changes.

        // The adapter starts with no cursor, so the empty view shows until the first load
        // finishes. A flags value of 1 is CursorAdapter's auto-requery flag.
        resultAdapter = new SearchResultAdapter(this, null, 1);
        customerList = findViewById(R.id.find_customer_list_view);
        customerList.setEmptyView(findViewById(R.id.find_customer_activity_empty_view));
        // The id that the ListView passes here comes from the cursor's "_id" column, which
        // CursorAdapter requires. Whether that id is an order row or a customer row depends on the
        // current mode.
        customerList.setOnItemClickListener((parent, view, position, rowId) -> onResultClicked(parent, view, position, rowId));
        customerList.setAdapter(resultAdapter);

        searchEditText = findViewById(R.id.search_edit_text);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both fields must be updated before restartLoader, because onCreateLoader reads
                // them when it builds the new query. Reversing the order would query with the
                // previous keystroke's text.
                searchText = s.toString();
                // The phone search compares only digits. For example, "(555) 12-3" becomes
                // "555123", so formatting in the box never blocks a match.
                searchDigits = s.toString().replaceAll("\\D", "");
                LoaderManager.getInstance(SearchActivity.this).restartLoader(BASE_SEARCH_CURSOR_LOADER_ID, null, SearchActivity.this);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        // The box is set up to match the restored mode. Only the phone mode attaches the formatter
        // and the phone keypad.
        switch (searchType) {
            case "Find customer by phone number":
                searchEditText.setHint("Find customer by phone number");
                searchEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                searchEditText.addTextChangedListener(phoneNumberFormatter);
                break;
            case "Find customer by name":
                searchEditText.setHint("Find customer by name");
                searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                searchEditText.removeTextChangedListener(phoneNumberFormatter);
                break;
            case "Find customer by address":
                searchEditText.setHint("Find customer by address");
                searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                searchEditText.removeTextChangedListener(phoneNumberFormatter);
                break;
            case "Find order by address":
                searchEditText.setHint("Find order by address");
                searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                searchEditText.removeTextChangedListener(phoneNumberFormatter);
                break;
        }

        findViewById(R.id.search_activity_left_arrow_button).setOnClickListener(v -> onBackClicked(v));
        showSearchKeyboard();
        ImageView chooseSearchTypeButton = findViewById(R.id.choose_search_type_image_view);
        chooseSearchTypeButton.setOnClickListener(v -> onChooseTypeClicked(v));

        // The first query runs with empty text. An empty LIKE pattern "%%" matches every non-null
        // value, so the list opens with all rows of the current mode, newest first.
        LoaderManager.getInstance(SearchActivity.this).initLoader(BASE_SEARCH_CURSOR_LOADER_ID, null, SearchActivity.this);
    }

    private void showSearchTypeDialog() {
        // Dismissing any earlier dialog before building a new one keeps only one open and keeps
        // searchTypeDialog pointing at the visible one, which the select methods dismiss.
        if (searchTypeDialog != null) searchTypeDialog.dismiss();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);

        View dialogLayout = inflater.inflate(R.layout.search_type_alert_dialog_layout, findViewById(R.id.search_type_alert_dialog_root_layout));

        RadioGroup searchTypeRadioGroup = dialogLayout.findViewById(R.id.search_option_radio_group);
        // The current mode is pre-checked so the dialog opens showing the active choice.
        switch (searchType) {
            case "Find order by address":
                searchTypeRadioGroup.check(R.id.search_option_order_address_radio_button);
                break;
            case "Find customer by name":
                searchTypeRadioGroup.check(R.id.search_option_customer_name_radio_button);
                break;
            case "Find customer by phone number":
                searchTypeRadioGroup.check(R.id.search_option_customer_phone_number_radio_button);
                break;
            case "Find customer by address":
                searchTypeRadioGroup.check(R.id.search_option_customer_address_radio_button);
                break;
        }
        alert.setTitle("Search type");
        View phoneNumberSearchButton = searchTypeRadioGroup.findViewById(R.id.search_option_customer_phone_number_radio_button);
        // Click listeners are set on each button rather than a change listener on the group, so
        // tapping the option that is already checked still applies it and closes the dialog.
        phoneNumberSearchButton.setOnClickListener(v -> selectPhoneNumberSearch(v));

        View nameSearchButton = searchTypeRadioGroup.findViewById(R.id.search_option_customer_name_radio_button);
        nameSearchButton.setOnClickListener(v -> selectCustomerNameSearch(v));

        View customerAddressSearchButton = searchTypeRadioGroup.findViewById(R.id.search_option_customer_address_radio_button);
        customerAddressSearchButton.setOnClickListener(v -> selectCustomerAddressSearch(v));

        View orderAddressSearchButton = searchTypeRadioGroup.findViewById(R.id.search_option_order_address_radio_button);
        orderAddressSearchButton.setOnClickListener(v -> selectOrderAddressSearch(v));

        alert.setView(dialogLayout);
        searchTypeDialog = alert.create();
        searchTypeDialog.show();
    }

    private void showSearchKeyboard() {
        // Focus is requested first because the input method manager shows the keyboard for the
        // focused view.
        searchEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditText, 0);
    }


    /********************* Event Handlers *********************/

    private void onResultClicked(AdapterView parent, View view, int position, long rowId) {
        // In order mode the row id is an order_history id passed as "rowId" for an all-time view.
        // In every other mode it is a customer id passed as "customerId".
        if (searchType.equals("Find order by address")) {
            Intent orderDetailsIntent = new Intent(this, OrderDetailsActivity.class);
            orderDetailsIntent.putExtra("timePeriodString", "All-time");
            orderDetailsIntent.putExtra("rowId", rowId);
            startActivity(orderDetailsIntent);
        } else {
            Intent customerProfileIntent = new Intent(SearchActivity.this, CustomerProfileActivity.class);
            customerProfileIntent.putExtra("customerId", rowId);
            startActivity(customerProfileIntent);
        }
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void onChooseTypeClicked(View v) {
        showSearchTypeDialog();
    }


    /********************* Business logic *********************/

    private void selectPhoneNumberSearch(View v) {
        // The mode is saved before anything else so that the next onCreate restores it. The loader
        // is destroyed and searchType is changed before setText(""). Clearing the box runs the
        // text watcher, which restarts the loader, and that new query must already use the new
        // mode.
        preferences.edit().putString("search-activity-search-type-chosen", "Find customer by phone number").apply();
        LoaderManager.getInstance(SearchActivity.this).destroyLoader(BASE_SEARCH_CURSOR_LOADER_ID);
        searchType = "Find customer by phone number";
        searchEditText.setText("");
        searchEditText.setHint("Find customer by phone number");
        searchEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        searchEditText.addTextChangedListener(phoneNumberFormatter);
        showSearchKeyboard();
        // The dialog is closed last. searchTypeDialog is always set here, because these handlers
        // are only reachable from inside that dialog.
        searchTypeDialog.dismiss();
    }

    private void selectCustomerNameSearch(View v) {
        // Same sequence as the phone mode: save, destroy the loader, switch the mode, then clear
        // the box so the restart queries names. The formatter is removed so that typed names are
        // not phone-formatted.
        preferences.edit().putString("search-activity-search-type-chosen", "Find customer by name").apply();
        LoaderManager.getInstance(SearchActivity.this).destroyLoader(BASE_SEARCH_CURSOR_LOADER_ID);
        searchType = "Find customer by name";
        searchEditText.setText("");
        searchEditText.setHint("Find customer by name");
        searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        searchEditText.removeTextChangedListener(phoneNumberFormatter);
        showSearchKeyboard();
        searchTypeDialog.dismiss();
    }

    private void selectCustomerAddressSearch(View v) {
        // Same sequence as the other modes. After the clear, the restart builds the
        // customer-address query from an empty text.
        preferences.edit().putString("search-activity-search-type-chosen", "Find customer by address").apply();
        LoaderManager.getInstance(SearchActivity.this).destroyLoader(BASE_SEARCH_CURSOR_LOADER_ID);
        searchType = "Find customer by address";
        searchEditText.setText("");
        searchEditText.setHint("Find customer by address");
        searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        searchEditText.removeTextChangedListener(phoneNumberFormatter);
        showSearchKeyboard();
        searchTypeDialog.dismiss();
    }

    private void selectOrderAddressSearch(View v) {
        // Same sequence as the other modes. This one switches the list to order rows from the join
        // URI, and taps then open order details.
        preferences.edit().putString("search-activity-search-type-chosen", "Find order by address").apply();
        LoaderManager.getInstance(SearchActivity.this).destroyLoader(BASE_SEARCH_CURSOR_LOADER_ID);
        searchType = "Find order by address";
        searchEditText.setText("");
        searchEditText.setHint("Find order by address");
        searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        searchEditText.removeTextChangedListener(phoneNumberFormatter);
        showSearchKeyboard();
        searchTypeDialog.dismiss();
    }


    /********************* Load external data *********************/

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection;
        String[] selectionArgs;
        // All three customer modes share this projection. It must include "_id" for the adapter,
        // and it must include every column bindView and bindAddressLines read in the customer
        // branch.
        String[] customerProjection = {"_id", "name", "phoneNumber", "phoneNumberNumbersOnly", "mostRecentAddress", "mostRecentAddressUnitNumber", "notes"};

        switch (searchType) {
            case "Find customer by name":
                // This is a substring match. SQLite's LIKE ignores ASCII case, so "ann" matches
                // "Joanne". Rows are ordered from the most recent order downward.
                selection = "name LIKE ?";
                selectionArgs = new String[]{"%" + searchText + "%"};
                return new CursorLoader(this, TipTrackerContract.CustomersContract.contentUri, customerProjection, selection, selectionArgs, "mostRecentOrderTimestamp DESC");

            case "Find customer by phone number":
                // Only digits are compared, against the stored digits-only column. For example,
                // typing "(555) 12" searches "%55512%" whatever formatting the stored number has.
                selection = "phoneNumberNumbersOnly LIKE ?";
                selectionArgs = new String[]{"%" + searchDigits + "%"};
                return new CursorLoader(this, TipTrackerContract.CustomersContract.contentUri, customerProjection, selection, selectionArgs, "mostRecentOrderTimestamp DESC");

            case "Find customer by address":
                StringBuilder addressSelectionStringBuilderCustomer = new StringBuilder();
                // The text is split on runs of spaces, and each word must appear somewhere in the
                // address joined directly to its unit number (AND). For "12 main" the selection is
                // two LIKE clauses with args "%12%" and "%main%". Empty text gives one "%%" term
                // that matches all rows.
                String[] multipleSearchTextsCustomer = searchText.split(" +");
                selectionArgs = new String[multipleSearchTextsCustomer.length];
                for (int i = 0; i < multipleSearchTextsCustomer.length; i++) {
                    if (i != 0) addressSelectionStringBuilderCustomer.append(" AND ");
                    addressSelectionStringBuilderCustomer.append("mostRecentAddress||mostRecentAddressUnitNumber LIKE ?");
                    selectionArgs[i] = "%" + multipleSearchTextsCustomer[i].trim() + "%";
                }
                selection = addressSelectionStringBuilderCustomer.toString();
                return new CursorLoader(this, TipTrackerContract.CustomersContract.contentUri, customerProjection, selection, selectionArgs, "mostRecentOrderTimestamp DESC");

            case "Find order by address":
                StringBuilder addressSelectionStringBuilderOrder = new StringBuilder();
                // Works the same way as the customer address search, but against each order's own
                // address and unit, so one address can return many orders.
                String[] multipleSearchTexts = searchText.split(" +");
                selectionArgs = new String[multipleSearchTexts.length];
                for (int i = 0; i < multipleSearchTexts.length; i++) {
                    if (i != 0) addressSelectionStringBuilderOrder.append(" AND ");
                    addressSelectionStringBuilderOrder.append("order_history.address||order_history.addressUnitNumber LIKE ?");
                    selectionArgs[i] = "%" + multipleSearchTexts[i].trim() + "%";
                }
                selection = addressSelectionStringBuilderOrder.toString();
                // The join brings in address_notes.notes, so each order row can show the notes for
                // its address.
                String[] addressJoinTableProjection = new String[]{
                        "order_history._id",
                        "order_history.address",
                        "order_history.addressUnitNumber",
                        "order_history.formattedTimeAndDate",
                        "order_history.tipPaymentType",
                        "order_history.tipAmount",
                        "address_notes.notes",
                        "order_history.address"};

                // Sorting by descending id lists the most recently inserted orders first.
                return new CursorLoader(this, TipTrackerContract.AddressJoinContract.contentUri, addressJoinTableProjection, selection, selectionArgs, "order_history._id DESC");
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands the adapter the new cursor without closing the old one. The
        // CursorLoader owns its cursors and closes them itself.
        resultAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }


    /********************* Extensions *********************/

    class SearchResultAdapter extends CursorAdapter {

        /**
         * A flags value of 1 asks the base class to auto-requery.
         */
        SearchResultAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);
            LayoutInflater.from(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The branch is chosen from searchType at bind time, so it must match the columns of
            // the cursor currently loaded. Changing the mode destroys the loader before the new
            // query runs for that reason.
            if (searchType.equals("Find order by address")) { // Order details view
                TextView firstLine = view.findViewById(R.id.search_list_item_first_line_text_view);
                String timeAndDateString = cursor.getString(cursor.getColumnIndex("formattedTimeAndDate")); // The time and date are stored as one string. Here they're split and stored in a String[].
                // The stored string must hold the time, a newline, then the date. For example,
                // "7:05 PM\nFriday" is shown as "Friday at 7:05 PM". A value with no newline has
                // no element 1.
                String[] timeAndDateArray = timeAndDateString.split("\n");
                String orderTimeAndDateText = timeAndDateArray[1] + " at " + timeAndDateArray[0];
                firstLine.setText(orderTimeAndDateText);

                double tipAmount = cursor.getDouble(cursor.getColumnIndex("tipAmount"));
                int paymentType = cursor.getInt(cursor.getColumnIndex("tipPaymentType"));
                TextView secondLine = view.findViewById(R.id.search_list_item_second_line_text_view);
                String paymentTypeString = "";
                // Codes 0, 1 and 2 add " cash", " credit" or " split". Any other code adds
                // nothing, giving for example "$4.00 tip" when the symbol is "$".
                switch (paymentType) {
                    case 0: //cash
                        paymentTypeString = " cash";
                        break;
                    case 1: //credit
                        paymentTypeString = " credit";
                        break;
                    case 2: //more than one
                        paymentTypeString = " split";
                        break;
                }
                String tipAmountString = ActivityHelper.getCurrencySymbol(preferences) + ActivityHelper.formatTwoDecimals(tipAmount);
                secondLine.setText(tipAmountString + paymentTypeString + " tip");


                TextView fourthLine = view.findViewById(R.id.search_list_item_fourth_line_text_view);
                int notesColumnIndex = cursor.getColumnIndex("notes");
                String notes = cursor.getString(notesColumnIndex);
                // The notes line is hidden when notes are null, empty, or still equal to the
                // placeholder text for address notes.
                boolean invisible = notes == null || notes.isEmpty() || notes.equals(getString(R.string.enter_address_notes_default_text));
                fourthLine.setVisibility(invisible ? View.GONE : View.VISIBLE);
                fourthLine.setText(notes);

                bindAddressLines(view, cursor);

            } else { //Customer info view.
                // In customer rows, the first line shows the phone number and the second line
                // shows the name.
                TextView nameTextView = view.findViewById(R.id.search_list_item_first_line_text_view);
                nameTextView.setVisibility(View.VISIBLE);

                String phoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));
                String numbersOnlyPhoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumberNumbersOnly"));

                int searchStartIndex = -1, searchEndIndex = searchStartIndex;
                // Highlighting the phone number is attempted only in phone mode, and only when the
                // stored digits contain the searched digits. The indices found are positions in
                // the formatted number, not in the digits.
                if (searchType.equals("Find customer by phone number") && numbersOnlyPhoneNumber.contains(searchDigits)) {
                    /*
                    Entries in the phone number field of the Customers table in the database are stored with the original user input and a second column with that original input filtered to just digits.
                    The formatted phone number separates the digits with symbols and sometimes letters, the number filtered to only digits makes indexing and searching and equivalence-comparing easier.
                    This block searches the numbers-only column for the searchDigits and then for the same content in the formatted column and then highlights that specific text. It's run only when searching by phone number and the phone number has a digit match in the database.
                    */
                    for (int i = 0; i < phoneNumber.length(); i++) {
                        // The start is the first digit from which the remaining digits begin
                        // with searchDigits. For example, in "(555) 123" with search "12", this is
                        // index 6.
                        String phoneNumberWithoutFirstChFromIndex = phoneNumber.substring(i);
                        String digitsFromFirstChFromIndex = phoneNumberWithoutFirstChFromIndex.replaceAll("\\D", "");
                        if (digitsFromFirstChFromIndex.startsWith(searchDigits) && (searchDigits.isEmpty() || Character.isDigit(phoneNumber.charAt(i)))) {// at this number of characters, excluding non digits, the search digits appear. That is the index to start the search string in the phone number
                            searchStartIndex = i;
                            break;
                        }
                    }
                    // The loop counts down and overwrites on every hit, so it ends on the shortest
                    // prefix whose digits end with searchDigits. For "(555) 123" and "12", the
                    // prefix "(555) 12" gives 8, and with the start at 6 the span covers "12".
                    for (int i = phoneNumber.length(); i > 0; i--) {
                        String phoneNumberWithoutLastChFromIndex = phoneNumber.substring(0, i);
                        String digitsFromFirstChToIndex = phoneNumberWithoutLastChFromIndex.replaceAll("\\D", "");
                        if (digitsFromFirstChToIndex.endsWith(searchDigits)) {// at this number of characters, excluding non digits, the search digits appear. That is the index to end the search string in the phone number
                            searchEndIndex = i;
                        }
                    }
                }
                // The span is applied only when both ends were found. Otherwise the number is
                // shown plain.
                if (searchStartIndex != -1 && searchEndIndex != -1 && searchType.equals("Find customer by phone number")) {
                    Spannable wordToSpan = new SpannableString(phoneNumber);
                    ColorStateList separateColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{getResources().getColor(R.color.colorImportantLabelText)});
                    wordToSpan.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, -1, separateColor, null), searchStartIndex, searchEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nameTextView.setText(wordToSpan); // Highlights the right digits
                } else {
                    nameTextView.setText(phoneNumber);
                }

                TextView notesTextView = view.findViewById(R.id.search_list_item_fourth_line_text_view);
                int notesColumnIndex = cursor.getColumnIndex("notes");
                String notes = cursor.getString(notesColumnIndex);
                // Same hiding rule as for order notes, but compared with the customer-notes
                // placeholder.
                notesTextView.setVisibility(notes == null || notes.isEmpty() || notes.equals(getString(R.string.enter_customer_notes_default_text)) ? View.GONE : View.VISIBLE);
                notesTextView.setText(notes);

                TextView secondLineTextView = view.findViewById(R.id.search_list_item_second_line_text_view); //Second line is just name
                String name = cursor.getString(cursor.getColumnIndex("name"));
                // The match ignores case and only the first occurrence is used. For "Joanne" and
                // "ann", the start is 2 and the end is 5, so "ann" is bolded. The span is applied
                // only in name mode.
                int startIndex = name.toLowerCase().indexOf(searchText.toLowerCase());
                int endIndex = startIndex + searchText.length();

                if (startIndex != -1 && searchType.equals("Find customer by name")) {
                    Spannable wordToSpan = new SpannableString(name);
                    ColorStateList separateColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{getResources().getColor(R.color.colorAlertDialogButton)});
                    wordToSpan.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, -1, separateColor, null), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    secondLineTextView.setText(wordToSpan);
                } else {
                    secondLineTextView.setText(name);
                }

                bindAddressLines(view, cursor);
            }
        }

        /**
         * Fills the third line for both row kinds, taking either the order's own address or the
         * customer's most recent one, depending on the mode.
         */
        private void bindAddressLines(View view, Cursor cursor) {
            TextView mainAddressDetailsTextView = view.findViewById(R.id.search_list_item_third_line_text_view); //Same line in both customer view and a single order view

            String address, addressUnitNumber;

            if (searchType.equals("Find order by address")) {
                address = cursor.getString(cursor.getColumnIndex("address"));
                addressUnitNumber = cursor.getString(cursor.getColumnIndex("addressUnitNumber"));
            } else {
                address = cursor.getString(cursor.getColumnIndex("mostRecentAddress"));
                addressUnitNumber = cursor.getString(cursor.getColumnIndex("mostRecentAddressUnitNumber"));
            }

            // An empty address is replaced by a placeholder, so there is always text to show and
            // to highlight in.
            if (address.isEmpty()) address = "No address entered";

            // A unit number of exactly "#" counts as no unit. Otherwise it is appended after two
            // spaces, for example "12 Main St" and "4B" become "12 Main St  #4B".
            if (!addressUnitNumber.equals("#")) address += "  #" + addressUnitNumber;

            Spannable wordToSpan = new SpannableString(address);

            ColorStateList separateColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{getResources().getColor(R.color.colorImportantLabelText)});

            // Each search word is highlighted at its first match in the displayed text, ignoring
            // case, and only in the two address modes. For "main 4b" on "12 Main St  #4B", the
            // spans are 3 to 7 and 13 to 15.
            String[] multipleSearchTexts = searchText.split(" +");

            for (String s : multipleSearchTexts) {
                String trimmedSearchText = s.trim();
                int startIndex = address.toLowerCase().indexOf(trimmedSearchText.toLowerCase());
                int endIndex = startIndex + trimmedSearchText.length();
                if (startIndex != -1 && (searchType.equals("Find customer by address") || searchType.equals("Find order by address")))
                    wordToSpan.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, -1, separateColor, null), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Every word adds its span to the same SpannableString, so the text set after the
                // last word carries all the highlights.
                mainAddressDetailsTextView.setText(wordToSpan);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The row layout is inflated without attaching it to the list. The list adds the row
            // itself.
            View view = LayoutInflater.from(context).inflate(R.layout.search_activity_list_item, parent, false);
            bindView(view, context, cursor);
            return view;
        }
    }


}
