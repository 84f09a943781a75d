package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.animation.LayoutTransition;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes.DebouncedClickListener;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes.DecimalInputFilter;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes.FixAppBarLayoutBehavior;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes.SublimePickerDialogFragment;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.AdjustmentsContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.ShiftMetadataContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.StoreAddressContract;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.google.android.material.appbar.AppBarLayout;
import com.skydoves.balloon.Balloon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Screen for starting, ending or editing a shift. It collects times, odometer readings, wages,
 * starting bank and store. Start and end results go to preferences; edits update the shift
 * metadata row.
 */
public class ShiftSetupActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    //Wage calculation modes
    static int CALC_AUTOMATIC = 0;
    /**
     * Modes 0, 1 and 2 are the only values applyCalculationMode accepts.
     */
    static int CALC_MANUAL = 1;
    static int CALC_UNTRACKED = 2;
    boolean initializing = true;
    boolean editingExistingShift = false;
    boolean startingShift = false;
    boolean endingShift = false;
    //Stores whether user wants to use miles or km
    boolean useMiles;
    EditText endOdometerInput;
    TextView wagesCalculationText;
    AlertDialog currentDialog;
    //The user's preferences
    SharedPreferences prefs;
    //The periodID of the entry to be edited
    long shiftId;
    //The manually entered wages earned
    String wagesEarnedValue = "Enter amount";
    //Whether to auto-calculate the user's wages
    boolean wagesAutomatic;
    //The user's currency symbol
    String currencySymbol;
    //Start and end odometer readings
    double startOdometer;
    double endOdometer;
    //Button that opens the wages calculation dialog
    TextView wagesCalcButton;
    String[] mileageOptions;
    String mileageOption;
    String storeAddress;
    Spinner storeAddressSpinner;
    List<StoreAddress> storeAddresses;
    //The scrolling layout that contains all the cards
    LinearLayout scrollingContentParent;
    Balloon balloonTip;
    //Button to save shift details

    ImageButton saveButton;
    TextView startTimeText;
    TextView endTimeText;
    //Text views and edit texts for user input
    TextView startingBankText;
    TextView hourlyRateText;
    TextView wagesEarnedText;
    TextView hoursSummaryText;
    TextView wagesSummaryText;
    TextView odometerSummaryText;
    TextView mileageEarnedText;
    //Calendar and calender components to get start and end times
    Calendar startCalendar;
    Calendar endCalendar;
    SublimePickerDialogFragment startTimePicker;
    SublimePickerDialogFragment endTimePicker;
    EditText startOdometerInput;
    //Whether user is tracking hours, wages, or odometer readings
    boolean trackingHours;
    boolean trackingWages;
    boolean trackingOdometer;
    //Feature switches
    SwitchCompat hoursSwitch;
    SwitchCompat wagesSwitch;
    SwitchCompat odometerSwitch;

    private void saveStartingBank(String startingBank) {
        //Starting bank is stored as a negative cash drop
        double bankAmount = Double.parseDouble(startingBank) * -1;
        //Store desired data in sqlite
        ContentValues cv = new ContentValues();
        // Attaches the row to the current shift id from preferences, defaulting to 1.
        cv.put("shiftID", prefs.getLong("current-shift-id", 1));
        cv.put("adjustmentAmount", bankAmount);
        cv.put("category", 1);
        cv.put("timestamp", System.currentTimeMillis());
        cv.put("adjustmentNotes", "starting bank");
        getContentResolver().insert(AdjustmentsContract.contentUri,cv);
        //Store current bank in prefs
        prefs.edit()
                .putString("current-cash-drops-value", "" + bankAmount)
                .apply();
    }

    /**
     * Handles when hours switch state changed
     * @param compoundButton Hours switch
     * @param b Boolean indicating whether hours switch is checked
     */
    private void onHoursSwitchChanged(View hoursDetailsView, CompoundButton compoundButton, boolean b) {

        //Set layout transition
        if (!initializing)
            setupLayoutTransition(true);
        // Turning hours on forces automatic wages. Turning them off forces the untracked mode.
        if (b) {
            //Show hours worked card
            hoursDetailsView.setVisibility(View.VISIBLE);
            hoursSummaryText.setVisibility(View.VISIBLE);
            trackingHours = true;
            //Update UI
            applyCalculationMode(CALC_AUTOMATIC);
        }
        else {
            //Hide hours worked card
            hoursDetailsView.setVisibility(View.GONE);
            hoursSummaryText.setVisibility(View.GONE);
            trackingHours = false;
            //Update UI
            applyCalculationMode(CALC_UNTRACKED);
        }
        //Update save button opacity
        saveButton.setAlpha(validateInput() == null ? 1f : 0.3f);
    }

    /**
     * Sets up the layout animation
     */
    private void setupLayoutTransition(boolean animateChanges) {

        //Change layout transition depending on cause of transition
        scrollingContentParent = findViewById(R.id.shift_details_scrolling_content_parent_linear_layout);
        // A fresh LayoutTransition replaces the previous one on every call.
        scrollingContentParent.setLayoutTransition(new LayoutTransition());
        LayoutTransition transition = scrollingContentParent.getLayoutTransition();
        // CHANGING animation is enabled only for user-driven changes. Appearing animations stay
        // off.
        if (animateChanges)
            transition.enableTransitionType(LayoutTransition.CHANGING);
        transition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transition.disableTransitionType(LayoutTransition.APPEARING);
    }

    private void configureTimePicker(Calendar initTime, SublimePickerDialogFragment timePickerDialog) {

        //Configure timePicker
        SublimeOptions options = new SublimeOptions();
        options.setPickerToShow(SublimeOptions.Picker.TIME_PICKER);
        options.setCanPickDateRange(false);
        int displayOptions = 3;
        options.setDisplayOptions(displayOptions);
        options.setDateParams(initTime);
        options.setTimeParams(initTime.get(Calendar.HOUR_OF_DAY), initTime.get(Calendar.MINUTE), false);

        //Pass options to timePicker
        Bundle bundle = new Bundle();
        bundle.putParcelable("SUBLIME_OPTIONS", options);
        timePickerDialog.setArguments(bundle);
    }

    private void showOdometerPrompt(View view) {
        balloonTip = ActivityHelper.showBalloonTip(this, view,
                "You'll be prompted to enter this value at the end of your shift."
        );
        ActivityHelper.vibrate(this, 100);
    }

    /**
     * Mode 0 shows the rate input and the computed summary. Mode 1 shows manual wage entry. Mode 2
     * hides the calculation button because hours are not tracked. Any other value throws.
     */
    private void applyCalculationMode(int calculationMode) {

        //Throw exception if calculationMode isn't 0, 1 or 2
        if(calculationMode != CALC_AUTOMATIC && calculationMode != CALC_MANUAL && calculationMode != CALC_UNTRACKED)
            throw new IllegalArgumentException("calculationMode must be either 0, 1, or 2");

        //Calculation mode is automatic
        if (calculationMode == CALC_AUTOMATIC) {
            wagesAutomatic = true;
            //Update UI
            wagesCalculationText.setText("Wages earned are being calculated automatically");
            findViewById(R.id.wages_earned_input_linear_layout).setVisibility(View.GONE);
            findViewById(R.id.hourly_pay_rate_input_linear_layout).setVisibility(View.VISIBLE);
            wagesCalcButton.setVisibility(View.VISIBLE);
            wagesSummaryText.setVisibility(View.VISIBLE);
            // Parses hourlyRateText, so that view must already hold a number.
            wagesSummaryText.setText(currencySymbol + computeWagesFromRate() + " in wages earned");
        }
        else if (calculationMode == CALC_MANUAL) {
            wagesAutomatic = false;
            //Update UI
            wagesCalculationText.setText("Wages earned are being entered manually");
            findViewById(R.id.wages_earned_input_linear_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.hourly_pay_rate_input_linear_layout).setVisibility(View.GONE);
            wagesCalcButton.setVisibility(View.VISIBLE);
            wagesEarnedText.setText(wagesEarnedValue);
            wagesSummaryText.setVisibility(View.GONE);
        }
        //User is not tracking hours
        else {
            wagesAutomatic = false;
            //Update UI
            findViewById(R.id.wages_earned_input_linear_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.hourly_pay_rate_input_linear_layout).setVisibility(View.GONE);
            wagesCalculationText.setText("Wages earned must be entered manually because you're not tracking hours worked");
            wagesCalcButton.setVisibility(View.GONE);
            wagesEarnedText.setText(wagesEarnedValue);
            //Update summary card
            wagesSummaryText.setVisibility(View.GONE);
        }
    }

    /**
     * Show the "Hourly pay rate" alert dialog
     */
    private void showHourlyRateDialog() {

        //Dismiss current alert dialog
        if (currentDialog != null)
            currentDialog.dismiss();

        //Request focus away from edit texts
        scrollingContentParent.requestFocus();

        //Inflate and retrieve layout for alert dialog
        View layout = LayoutInflater
                .from(ShiftSetupActivity.this)
                .inflate(
                        R.layout.enter_hourly_pay_rate_alert_dialog, findViewById(
                                R.id.enter_hourly_pay_rate_alert_dialog_root_layout
                        )
                );
        final EditText hoursText = layout.findViewById(R.id.enter_hourly_pay_rate_alert_dialog_edit_text);
        hoursText.setFilters(new InputFilter[] {new DecimalInputFilter(false)});

        //Fill dialog with information and show
        hoursText.setText(editingExistingShift ? hourlyRateText.getText().toString() :
                ActivityHelper.formatTwoDecimals(Double.parseDouble(prefs.getString("hourly-pay-rate", "0"))));
        hoursText.requestFocus();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ShiftSetupActivity.this)
                .setTitle("Hourly pay rate")
                .setPositiveButton("SUBMIT", (dialogInterface, i) -> onHourlyRateConfirmed(hoursText, dialogInterface, i))
                .setNegativeButton("Cancel", null)
                .setView(layout);
        currentDialog = alertDialogBuilder.create();

        //Disable submit button if amount isn't numeric
        hoursText.addTextChangedListener(
                new TextWatcher() {
                    boolean isEdiging = false;

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                        //Don't run if edit is from this method
                        if (isEdiging) return;
                        isEdiging = true;

                        // Submit is enabled only for numeric text. The confirm handler parses the
                        // text with Double.parseDouble.
                        if (ActivityHelper.isNumeric(hoursText.getText().toString())) {
                            currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(1f);
                        } else {
                            currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(0.2f);
                        }

                        isEdiging = false;
                    }
                }
        );

        //Style its theme color and show
        ActivityHelper.styleDialogWindow(currentDialog, this);
        currentDialog.show();

        ActivityHelper.setEnterSubmitsDialog(hoursText, currentDialog);
    }

    private void openPayPerMileInstructions(View view) {
        Intent web = new Intent(this, WebViewActivity.class);
        web.putExtra("url", "https://tiptracker.example/odometer-readings-instructions.html");
        startActivity(web);
    }

    /**
     * Show "'Wages earned" alert dialog
     */
    private void showWagesEarnedDialog() {

        //Dismiss current dialog
        if (currentDialog != null)
            currentDialog.dismiss();

        //Clear focus from edit texts
        scrollingContentParent.requestFocus();

        //Inflate and retrieve layout for alert dialog
        View layout = LayoutInflater
                .from(ShiftSetupActivity.this)
                .inflate(
                        R.layout.enter_wages_earned_alert_dialog_layout, findViewById(
                                R.id.enter_wages_earned_alert_dialog_root_layout
                        )
                );
        EditText wagesText = layout.findViewById(R.id.enter_wages_earned_alert_dialog_edit_text);
        wagesText.setFilters(new InputFilter[] {new DecimalInputFilter(false)});

        //Fill dialog with information
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ShiftSetupActivity.this)
                .setTitle("Wages earned")
                .setPositiveButton("SUBMIT", (dialogInterface, i) -> onWagesConfirmed(wagesText, dialogInterface, i))
                .setNegativeButton("Cancel", null)
                .setView(layout);
        currentDialog = alertDialogBuilder.create();
        ActivityHelper.styleDialogWindow(currentDialog, this);
        currentDialog.show();

        //Disable submit button if amount isn't numeric
        wagesText.addTextChangedListener(
                new TextWatcher() {
                    boolean isEdiging = false;

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                        //Don't run if edit is from this method
                        if (isEdiging) return;
                        isEdiging = true;

                        // This watcher is attached before the setText below, so that initial fill
                        // sets the submit button's starting state.
                        if (ActivityHelper.isNumeric(wagesText.getText().toString())) {
                            currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(1f);
                        } else {
                            currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(0.2f);
                        }

                        isEdiging = false;
                    }
                }
        );
        // The default "Enter amount" is not numeric, so the field starts empty and submit starts
        // disabled.
        wagesText.setText(ActivityHelper.isNumeric(wagesEarnedValue) ?
                ActivityHelper.formatTwoDecimals(Double.parseDouble(wagesEarnedValue)) : "");
        wagesText.requestFocus();

        ActivityHelper.setEnterSubmitsDialog(wagesText, currentDialog);
    }

    /**
     * Displays shift info when user clicks info icon.
     */
    private void showShiftInfoDialog() {

        //Dismiss current dialog if present
        if (currentDialog != null)
            currentDialog.dismiss();

        //Instantiate alert dialog and inflate its layout
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ShiftSetupActivity.this);
        View infoAlertDialogLayout = LayoutInflater.from(ShiftSetupActivity.this).inflate(
                R.layout.shift_details_activity_info_alert_dialog,
                findViewById(R.id.shift_details_activity_info_dialog_root_layout)
        );
        alertDialogBuilder.setPositiveButton("DISMISS", null);
        alertDialogBuilder.setTitle("About shift setup");

        //Explain the shift setup card
        ((TextView) infoAlertDialogLayout.findViewById(R.id.shift_details_activity_info_first_text_view)).setText(
                "If you wish to track your hours worked, wages earned, or odometer readings, enable these features here." +
                        "\n\nOnce enabled, you'll be prompted for this information at the start and end of each shift." +
                        "\n\nYou can also enter a starting bank amount and select the store address for the current shift (if multiple store addresses have been entered)." +
                        "\n\nAdditionally, if you have chosen to manually entered your mileage amount at the end of your shift, you'll be able to do that here."
        );

        String mileageOptionText = ActivityHelper.describeMileageOption(
                mileageOptions, currencySymbol, useMiles, true
        );
        //Explain current mileage option
        if (!startingShift) {
            //Show label above text
            infoAlertDialogLayout.findViewById(R.id.mileage_rate_current_shift_label_textView)
                    .setVisibility(View.VISIBLE);
            ((TextView) infoAlertDialogLayout
                    .findViewById(R.id.shift_details_activity_info_second_text_view)).setText(mileageOptionText);
        }

        //Show store address label
        infoAlertDialogLayout.findViewById(R.id.store_address_current_shift_label_textView)
                .setVisibility(startingShift ? View.GONE : View.VISIBLE);
        //Get store address
        TextView textView = infoAlertDialogLayout.findViewById(R.id.store_address_current_shift_value_textView);
        //Show it unless the shift is being started
        textView.setVisibility(startingShift ? View.GONE : View.VISIBLE);
        //Get current store address if not passed here
        if (!editingExistingShift)
            storeAddress = ActivityHelper.getStoreAddress(this, prefs);
        //Set text to store address or placeholder if none selected
        textView.setText(storeAddress != null ? storeAddress : "No store address selected");

        alertDialogBuilder.setView(infoAlertDialogLayout);
        currentDialog = alertDialogBuilder.create();
        currentDialog.show();
    }

      private void onOdometerSwitchChanged(View view, View mileageCalculation, CompoundButton compoundButton,
                                           boolean b) {

        //Set layout transition
        if (!initializing)
            setupLayoutTransition(true);
        if (b) {
            view.setVisibility(View.VISIBLE);
            odometerSummaryText.setVisibility(View.VISIBLE);
            // The pay-per-mile section is shown unless mileage comes from odometer readings.
            if (!mileageOptions[0].equals("use_odometer_readings")) {
                mileageCalculation.setVisibility(View.VISIBLE);
            }
            trackingOdometer = true;
        }
        else {
            view.setVisibility(View.GONE);
            odometerSummaryText.setVisibility(View.GONE);
            mileageCalculation.setVisibility(View.GONE);
            trackingOdometer = false;
        }
        saveButton.setAlpha(validateInput() == null ? 1f : 0.3f);
    }

    /**
     * Show the "Mileage earned" alert dialog
     */
    private void showMileageDialog() {

        //Dismiss current dialog
        if (currentDialog != null)
            currentDialog.dismiss();

        //Request focus away from edit texts
        scrollingContentParent.requestFocus();

        //Inflate and retrieve layout for alert dialog
        View layout = LayoutInflater
                .from(ShiftSetupActivity.this)
                .inflate(
                        R.layout.mileage_earned_alert_dialog_layout, findViewById(
                                R.id.mileage_earned_alert_dialog_root_layout
                        )
                );
        final EditText mileageText = layout.findViewById(R.id.mileage_earned_alert_dialog_edit_text);
        mileageText.setFilters(new InputFilter[] {new DecimalInputFilter(false)});

        //Fill dialog with information and show
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ShiftSetupActivity.this)
                .setTitle("Mileage earned")
                .setPositiveButton("SUBMIT", (dialogInterface, i) -> onMileageConfirmed(mileageText, dialogInterface, i))
                .setNegativeButton("Cancel", null)
                .setView(layout);
        currentDialog = alertDialogBuilder.create();
        ActivityHelper.styleDialogWindow(currentDialog, this);
        currentDialog.show();

        //Disable submit button if amount isn't numeric
        mileageText.addTextChangedListener(
                new TextWatcher() {
                    boolean isEdiging = false;

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                        //Don't run if edit is from this method
                        if (isEdiging) return;
                        isEdiging = true;

                        if (ActivityHelper.isNumeric(mileageText.getText().toString())) {
                            currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(1f);
                        } else {
                            currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(0.2f);
                        }

                        isEdiging = false;
                    }
                }
        );
        String mileageEarned = mileageEarnedText.getText().toString();
        // A non-numeric value such as "Enter amount" opens the dialog empty, with submit disabled.
        mileageText.setText(ActivityHelper.isNumeric(mileageEarned) ?
                ActivityHelper.formatTwoDecimals(Double.parseDouble(mileageEarned)) : "");
        mileageText.requestFocus();

        ActivityHelper.setEnterSubmitsDialog(mileageText, currentDialog);
    }

    private void showStartingBankDialog() {

        //Dismiss current dialog
        if (currentDialog != null)
            currentDialog.dismiss();

        //Request focus away from edit texts
        scrollingContentParent.requestFocus();

        //Inflate and retrieve alert dialog
        View layout = LayoutInflater
                .from(ShiftSetupActivity.this)
                .inflate(
                        R.layout.starting_bank_alert_dialog_layout, findViewById(
                                R.id.starting_bank_alert_dialog_root_layout
                        )
                );
        EditText startingBankText = layout.findViewById(R.id.starting_bank_alert_dialog_edit_text);
        startingBankText.setFilters(new InputFilter[] {new DecimalInputFilter(false)});

        //Fill dialog with information and show
        String startingBank = this.startingBankText.getText().toString();
        startingBankText.setText(ActivityHelper.isNumeric(startingBank) ? ActivityHelper.formatTwoDecimals(Double.parseDouble(startingBank)) : "");
        startingBankText.requestFocus();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ShiftSetupActivity.this)
                .setTitle("Starting bank")
                .setPositiveButton("SUBMIT", (dialogInterface, i) -> onStartingBankConfirmed(startingBankText, dialogInterface, i))
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Default", (dialogInterface, i) -> onStartingBankDefault(dialogInterface, i))
                .setView(layout);
        currentDialog = alertDialogBuilder.create();
        ActivityHelper.styleDialogWindow(currentDialog, this);
        currentDialog.show();

        ActivityHelper.setEnterSubmitsDialog(startingBankText, currentDialog);
    }

    private void onInfoClick(View view) {
        showShiftInfoDialog();
    }

    /**
     * Show "Wages earned calculation" alert dialog
     */
    private void showCalculationMethodDialog() {

        //Dismiss current dialog
        if (currentDialog != null)
            currentDialog.dismiss();

        //Inflate and retrieve layout for alert dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ShiftSetupActivity.this);
        View calculationMethodLayout = LayoutInflater
                .from(ShiftSetupActivity.this)
                .inflate(
                        R.layout.wages_earned_calculation_alert_dialog, findViewById(
                                R.id.wages_earned_calculation_alert_dialog_root_layout
                        )
                );

        //Determine which radio button to check
        RadioGroup calculationMethodRadio = calculationMethodLayout.findViewById(R.id.wages_earned_calculation_radio_group);
        if (wagesAutomatic)
            calculationMethodRadio.check(R.id.wages_earned_calculation_automatic);
        else
            calculationMethodRadio.check(R.id.wages_earned_calculation_manual);

        //Set up the rest of the dialog
        alertDialogBuilder.setTitle("Wages earned calculation method");
        calculationMethodRadio.findViewById(R.id.wages_earned_calculation_automatic).setOnClickListener(this::onCalcAutomaticSelected);
        calculationMethodRadio.findViewById(R.id.wages_earned_calculation_manual).setOnClickListener(this::onCalcManualSelected);
        alertDialogBuilder.setView(calculationMethodLayout);

        //Show the dialog
        currentDialog = alertDialogBuilder.create();
        currentDialog.show();
    }

    private void onSaveClick(View view) {

        String validationFailureReason = validateInput();
        if (validationFailureReason == null) {

            //Editing an existing shift so update DB
            if (editingExistingShift) {
                ContentValues cv = new ContentValues();
                //Get new wages
                cv.put("wagesEarned", trackingWages ? (wagesAutomatic ?
                        computeWagesFromRate() : wagesEarnedText.getText().toString()) : "0");
                //Set new hourly pay rate
                cv.put("hourlyPayRate", trackingWages ? (wagesAutomatic ?
                        hourlyRateText.getText().toString() : computeHoursElapsed() == 0 ? "0" : ActivityHelper.formatTwoDecimals(
                        Double.parseDouble(wagesEarnedText.getText().toString()) / computeHoursElapsed()))
                        : "0");
                //Set new wage calculation method
                cv.put("wagesAreEarnedAutomatically", wagesAutomatic);
                //Set new start and end times
                if (!trackingHours)
                    endCalendar.setTimeInMillis(startCalendar.getTimeInMillis());
                cv.put("startTime", startCalendar.getTimeInMillis());
                cv.put("endTime", endCalendar.getTimeInMillis());
                //Set odometer readings if using odometer readings to set mileage earned
                if (!trackingOdometer) endOdometer = startOdometer;
                cv.put("startOdometerReading", startOdometer);
                cv.put("endOdometerReading", endOdometer);
                //Flag row for refresh
                cv.put("thisRowNeedsRefresh", true);
                //Enter new mileage if not automatically calculated
                if (mileageOption.equals("enter_manually")) {
                    cv.put("mileageEarned",
                            mileageEarnedText.getText().toString());
                }

                //Update metadata
                int metadataUpdate = getContentResolver().update(ContentUris.withAppendedId(
                        ShiftMetadataContract.contentUri, shiftId
                ), cv, null, null);
                // update returns the number of rows changed. The refresh flag is set only if the
                // shift row existed.
                if (metadataUpdate != 0) {
                    //Mark shift metadata as needing refresh
                    prefs.edit().putBoolean("shift-metadata-row-needs-refresh", true).apply();
                }
            }
            //Shift is being started or ended
            else {
                //Store desired shift info in prefs
                prefs.edit()
                        .putLong("shift-start-timestamp",
                                startCalendar.getTimeInMillis())
                        .putString("starting-odometer-reading",
                                Double.toString(startOdometer))
                        .putString("hourly-pay-rate", trackingWages && wagesAutomatic ?
                                hourlyRateText.getText().toString() : "0")
                        .putBoolean("wages-earned-calculated-automatically",
                                wagesAutomatic)
                        .putBoolean("tracking-hours-worked", trackingHours)
                        .putBoolean("tracking-wages-earned", trackingWages)
                        .putBoolean("tracking-odometer-readings", trackingOdometer)
                        .apply();

                //Shift is being started
                if (startingShift) {

                    //Determine starting bank
                    String startingBank = startingBankText.getText().toString();
                    // "None" and other non-numeric text mean no starting bank. An empty string is
                    // then stored and no adjustment row is inserted.
                    boolean hasStartingBank = ActivityHelper.isNumeric(startingBank);

                    //Store starting bank to prefs and SQLite
                    prefs.edit()
                            .putBoolean("user-started-current-shift", true)
                            .putString("starting-bank", hasStartingBank ? startingBank : "")
                            .apply();
                    if (hasStartingBank) {
                        saveStartingBank(startingBank);
                    }

                    //If multiple store addresses entered, store the one selected for this shift
                    if (prefs.getInt("number-of-store-addresses", 0) > 1) {

                        //Get selected store address
                        StoreAddress storeAddress = storeAddresses.get(storeAddressSpinner.getSelectedItemPosition());

                        //Store all requied info in prefs
                        prefs.edit()
                                .putLong("current-store-row-id", storeAddress.getRowId())
                                .putString("current-store-latitude", "" + storeAddress.getLatitude())
                                .putString("current-store-longitude", "" + storeAddress.getLongitude())
                                .putString("store-address", storeAddress.getAddress())
                                .apply();
                    }
                }
                //Shift is being ended
                if (endingShift) {

                    //Set manual mileage
                    String mileageEarned = mileageEarnedText.getText().toString();
                    SharedPreferences.Editor prefsEdit = prefs.edit();
                    prefsEdit.putLong("shift-end-timestamp", endCalendar.getTimeInMillis())
                            .putString("manual-mileage-at-shift-end", !ActivityHelper.isNumeric(mileageEarned) ? "0" : mileageEarned)
                            //Save ending odometer reading
                            .putString("ending-odometer-reading", Double.toString(endOdometer));
                    //Store wages earned if tracking wages
                    if (trackingWages)
                        prefsEdit.putString("shift-wages-earned", wagesAutomatic ? computeWagesFromRate() :
                                wagesEarnedText.getText().toString());
                    else
                        prefsEdit.putString("shift-wages-earned", "0");
                    prefsEdit.apply();
                }
            }

            //Return result to caller
            setResult(RESULT_OK, new Intent());
            finish();
        }
        else {

            //Input is invalid so vibrate as feedback
            ActivityHelper.vibrate(this, 100);

            //Show reason for failure in balloon
            balloonTip = ActivityHelper.showBalloonTip(this, view, validationFailureReason);
        }
    }

    private void onStartingBankClick(View view) {
        // The starting bank can be edited only while starting a shift.
        if (startingShift)
            showStartingBankDialog();
        else {
            balloonTip = ActivityHelper.showBalloonTip(this, view,
                    "To change the starting bank amount after a shift has been started, visit the 'Transactions' screen and select 'Cash drops' from the top bar."
            );
            ActivityHelper.vibrate(this, 100);
        }
    }

    private void onHoursProClick(View view) {
        ActivityHelper.showProDialog(this, currentDialog, "Pro feature", "Pro users can track their hours worked.\n\nPlease note that the Pro version is a separate app. Your data will not carry over to that version.");
    }

    private void onWagesProClick(View view) {
        ActivityHelper.showProDialog(this, currentDialog, "Pro feature", "Pro users can track their hourly wages.\n\nPlease note that the Pro version is a separate app. Your data will not carry over to that version.");
    }

    private void onOdometerProClick(View view) {
        ActivityHelper.showProDialog(this, currentDialog, "Pro feature", "Pro users can track their vehicle's odometer readings.\n\nPlease note that the Pro version is a separate app. Your data will not carry over to that version.");
    }

    /**
     * Show or hide card content when user taps down arrow.
     * @param cardContent View to show or hide when user taps the down arrow button
     * @param collapseArrowButton Down arrow button the user taps to show or hide card content
     */
    private void toggleStartingBankCollapse(View cardContent, View collapseArrowButton) {

        //Set layout transition
        if (!initializing)
            setupLayoutTransition(true);

        //Card content is visible, so hide it and rotate down arrow 180 degrees
        if (cardContent.getVisibility() == View.VISIBLE) {
            collapseArrowButton.setRotation(180);
            cardContent.setVisibility(View.GONE);
        } else {
            //Show card content and rotate down arrow back to default
            collapseArrowButton.setRotation(0);
            cardContent.setVisibility(View.VISIBLE);
        }
    }

    private void onMileageClick(View view) {
        // Mileage can be entered only when ending or editing a shift.
        if (endingShift || editingExistingShift)
            showMileageDialog();
        else {
            balloonTip = ActivityHelper.showBalloonTip(this, view,
                    "You'll be prompted to enter this value at the end of your shift."
            );
            ActivityHelper.vibrate(this, 100);
        }
    }

    private void toggleMileageCollapse(View cardContent, View collapseArrowButton) {

        //Set layout transition
        if (!initializing)
            setupLayoutTransition(true);

        //Card content is visible, so hide it and rotate down arrow 180 degrees
        if (cardContent.getVisibility() == View.VISIBLE) {
            collapseArrowButton.setRotation(180);
            cardContent.setVisibility(View.GONE);
        } else {
            //Show card content and rotate down arrow back to default
            collapseArrowButton.setRotation(0);
            cardContent.setVisibility(View.VISIBLE);
        }
    }

    private void toggleStoreCollapse(View cardContent, View collapseArrowButton){

        //Set layout transition
        if (!initializing)
            setupLayoutTransition(true);

        //Card content is visible, so hide it and rotate down arrow 180 degrees
        if (cardContent.getVisibility() == View.VISIBLE) {
            collapseArrowButton.setRotation(180);
            cardContent.setVisibility(View.GONE);
        } else {
            //Show card content and rotate down arrow back to default
            collapseArrowButton.setRotation(0);
            cardContent.setVisibility(View.VISIBLE);
        }
    }

    private void onStoreClick(View view) {
        // The store can be chosen only at shift start, by opening the spinner.
        if (startingShift)
            storeAddressSpinner.performClick();
        else {
            balloonTip = ActivityHelper.showBalloonTip(this, view,
                    "The store address can only be selected at the start of a shift."
            );
            ActivityHelper.vibrate(this, 100);
        }
    }

    private void openStartingBankInstructions(View view) {
        Intent web = new Intent(this, WebViewActivity.class);
        web.putExtra("url", "https://tiptracker.example/starting-bank-instructions.html");
        startActivity(web);
    }

    private void onCalcButtonClick(View view) {
        showCalculationMethodDialog();
    }

    private void onHourlyRateConfirmed(EditText hoursText, DialogInterface dialogInterface, int i) {
        //Update hourly pay rate UI
        hourlyRateText.setText(ActivityHelper.formatTwoDecimals(Double.parseDouble(
                hoursText.getText().toString())));
        //Update wage calculation UI
        applyCalculationMode(CALC_AUTOMATIC);
    }

    /**
     * Returns 0 when hours are not tracked, so automatic wages become 0 as well.
     */
    private double computeHoursElapsed() {

        //Get elapsed time
        long timeElapsed = endCalendar.getTimeInMillis() -
                startCalendar.getTimeInMillis();

        //Compute hours elapsed
        double hours = timeElapsed / 3600000.0;

        //Hours are 0 when not tracking hours
        if (!trackingHours)
            hours = 0;

        return hours;
    }

    private void onWagesConfirmed(EditText wagesText, DialogInterface dialogInterface, int i) {

        //Format and save new wage amount
        wagesEarnedValue = ActivityHelper.formatTwoDecimals(Double.parseDouble(wagesText.getText().toString()));
        wagesEarnedText.setText(wagesEarnedValue);
        //Update wages summary
        wagesSummaryText.setText(currencySymbol + wagesEarnedValue + " in wages earned");
        //Update save button opacity
        saveButton.setAlpha(validateInput() == null ? 1f : 0.3f);
    }

    /**
     * Unlike computeHoursElapsed, this does not zero the hours when tracking is off. It also
     * refreshes the save button's opacity as a side effect.
     */
    private String buildHoursSummary() {

        //Get elapsed hours
        long timeElapsed = endCalendar.getTimeInMillis() -
                startCalendar.getTimeInMillis();
        double hours = timeElapsed / 3600000.0;
        //Update save button opacity
        saveButton.setAlpha(validateInput() == null ? 1f : 0.3f);

        return ActivityHelper.formatCommaOneDecimal(hours) + " hours worked";
    }

    /**
     * Returns null when input is valid. Otherwise it returns the message shown in the balloon.
     * Checks run in order and the first failure wins. Several callers use the null result to set
     * the save button's opacity.
     */
    private String validateInput() {

        //Mileage earned must be entered manually
        if (mileageOption.equals("enter_manually") && (endingShift || editingExistingShift)) {
            //The user must enter a number
            if (!ActivityHelper.isNumeric(mileageEarnedText.getText().toString())) {
                return "You must enter a number for 'Mileage earned'.";
            }
        }
        //User enter shift that lasted over 22 hours
        if (endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis() > 79200000 &&
                trackingHours) {
            return "'Hours worked' can't exceed 22 hours.";
        }
        //User entered an end time earlier than the start time
        else if (endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis() < 0 &&
                (endingShift || editingExistingShift) && trackingHours) {
            return "'End time' must be later than 'Start time'.";
        }
        //User entered odometer readings but not numbers
        else if (!ActivityHelper.isNumeric(startOdometerInput.getText().toString().replace(",", "")) ||
                !ActivityHelper.isNumeric(endOdometerInput.getText().toString().replace(",", ""))) {
            if (trackingOdometer) {
                return "You must enter numbers for the 'Start odometer reading' and 'End odometer reading'.";
            }
        }
        //User entered a negative number for one or both odometer readings
        if (trackingOdometer && (Double.parseDouble(startOdometerInput.getText().toString().replace(",", "")) < 0
                || Double.parseDouble(endOdometerInput.getText().toString().replace(",", "")) < 0)) {
            return "You can't enter negative numbers for the 'Start odometer reading' or 'End odometer reading'.";
        }
        //User entered a lower end odometer reading than the start odometer reading
        else if (trackingOdometer && (Double.parseDouble(endOdometerInput.getText().toString().replace(",", "")) -
        Double.parseDouble(startOdometerInput.getText().toString().replace(",", "")) < 0))
            return "The 'End odometer reading' can't be lower than the 'Start odometer reading'.";
        //Didn't enter wages earned
        else if (endingShift && trackingWages && !wagesAutomatic && !ActivityHelper.isNumeric(wagesEarnedValue))
            return "You must enter an amount for 'Wages earned'.";

        return null;
    }

    /**
     * Change mileage amount when user is changing manually entered mileage amount
     * @param mileageText The edit text to get the new value from
     * @param dialogInterface The current dialog
     * @param i The id associated with the user's choice in the dialog
     */
    private void onMileageConfirmed(EditText mileageText, DialogInterface dialogInterface, int i) {

        String mileageEarned = mileageText.getText().toString();
        mileageEarnedText.setText(ActivityHelper.isNumeric(mileageEarned) ? ActivityHelper.formatTwoDecimals(Double.parseDouble(mileageEarned)) : "Enter amount");
        //Update save button opacity
        saveButton.setAlpha(validateInput() == null ? 1f : 0.3f);
    }

    /**
     * Calculate wages earned from hours worked and hourly pay rate
     * @return The wages earned as calculated from the hours worked {@link #computeHoursElapsed()} and hourly pay rate
     */
    private String computeWagesFromRate() {

        double hourlyPayRate = Double.parseDouble(hourlyRateText.getText().toString());
        computeHoursElapsed();
        //Return wages earned
        return ActivityHelper.formatTwoDecimals(hourlyPayRate * computeHoursElapsed());

    }

    /**
     * Builds the picker label in 12-hour form. Hour 0 becomes "12 AM", 12 becomes "12 PM", 13
     * becomes "1 PM". Minutes are zero-padded, so 7 becomes "07".
     */
    private String formatDateTime(int hour, int min, SelectedDate date) {

        String am_pm = "PM";
        if (hour == 0) {
            hour += 12;
            am_pm = "AM";
        }
        else if (hour == 12) {
            am_pm = "PM";
        }
        else if (hour > 12) {
            hour -= 12;
            am_pm = "PM";
        }
        else
            am_pm = "AM";
        // Locale.US keeps the day and month names in English regardless of the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE', 'MMM d", Locale.US);
        return hour + ":" + (min < 10 ? "0" : "") + min + " " + am_pm + '\n' + sdf.format(
                date.getFirstDate().getTime()
        );
    }

    /**
     * Update the starting bank amount when user changes it
     * @param startingBank EditText that contains the new starting bank
     * @param dialogInterface The current dialog
     * @param i The id associated with the user's choice
     */
    private void onStartingBankConfirmed(EditText startingBank, DialogInterface dialogInterface, int i) {

        String bank = startingBank.getText().toString();
        // Non-numeric input shows "None". The save path treats that as no starting bank because it
        // is not numeric.
        startingBankText.setText(ActivityHelper.isNumeric(bank) ? ActivityHelper.formatTwoDecimals(Double.parseDouble(bank)) : "None");
    }

    /**
     * Inflate, show, and interact with the shift details card.
     */
    private void bindViews(double hourlyPayRate, String enteredMileage) {

        //Set up starting bank card
        final View startingBankDetailsView = findViewById(R.id.starting_bank_input_linear_layout);
        String startingBank = prefs.getString("starting-bank", "");
        startingBankText = findViewById(R.id.starting_bank_edit_text);
        startingBankText.setText(ActivityHelper.isNumeric(startingBank) ? ActivityHelper.formatTwoDecimals(Double.parseDouble(
                        startingBank)) : "None");
        // At shift start the bank looks editable, and its card is expanded with no collapse arrow.
        if (startingShift)
            startingBankText.setAlpha(1);
        startingBankDetailsView.setOnClickListener(this::onStartingBankClick);
        final View startingBankCollapsible = findViewById(R.id.starting_bank_collapsible_linear_layout);

        final View startingBankCollapseArrow = findViewById(R.id.starting_bank_collapse_image_button);
        //Configure collapse arrow
        if (startingShift)
            startingBankCollapseArrow.setVisibility(View.GONE);
        else {
            // Outside shift start the bank is read-only, so its card starts collapsed with the
            // arrow flipped.
            startingBankCollapseArrow.setRotation(180);
            startingBankCollapsible.setVisibility(View.GONE);
        }
        startingBankCollapseArrow.setOnClickListener(view -> toggleStartingBankCollapse(startingBankCollapsible, view));

        //Set up mileage earned card
        final View mileageDetailsView = findViewById(R.id.mileage_earned_card);
        // The mileage card is shown only in manual entry mode.
        mileageDetailsView.setVisibility(mileageOption.equals("enter_manually") ? View.VISIBLE : View.GONE);
        View mileageEarnedInputLayout = findViewById(R.id.mileage_earned_input_linear_layout);
        mileageEarnedInputLayout.setOnClickListener(this::onMileageClick);
        mileageEarnedText = findViewById(R.id.mileage_earned_edit_text);
        mileageEarnedText.addTextChangedListener(
                new TextWatcher() {
                    boolean isEdiging = false;

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                        //Don't run if edit is from this method
                        if (isEdiging) return;
                        isEdiging = true;

                        // The warning icon appears only when ending or editing with a non-numeric
                        // value, the same case validateInput rejects.
                        mileageEarnedText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                (!(ActivityHelper.isNumeric(editable.toString())) && (endingShift || editingExistingShift)) ?
                                        R.drawable.warning : 0, 0
                        );
                        isEdiging = false;
                    }
                }
        );
        //Update text based on whether entry is an existing one
        if (endingShift || editingExistingShift) {
            mileageEarnedText.setText(enteredMileage);
            mileageEarnedText.setAlpha(1);
        }
        final View mileageCollapsible = findViewById(R.id.mileage_earned_collapsible_linear_layout);

        final View mileageCollapseArrow = findViewById(R.id.mileage_earned_collapse_image_button);
        //Configure collapse arrow
        if (endingShift || editingExistingShift)
            mileageCollapseArrow.setVisibility(View.GONE);
        else {
            mileageCollapseArrow.setRotation(180);
            mileageCollapsible.setVisibility(View.GONE);
        }
        mileageCollapseArrow.setOnClickListener(view -> toggleMileageCollapse(mileageCollapsible, view));

        //Set up store address card
        //Set up store address collapse button
        final View storeAddressCollapseArrow = findViewById(R.id.store_address_collapse_image_button);
        final View storeSpinnerParent = findViewById(R.id.store_address_spinner_linearLayout);
        //Configure arrow visibility
        if (startingShift)
            storeAddressCollapseArrow.setVisibility(View.GONE);
        else {
            storeAddressCollapseArrow.setRotation(180);
            storeSpinnerParent.setVisibility(View.GONE);
        }
        //Configure arrow click listener
        storeAddressCollapseArrow.setOnClickListener(view -> toggleStoreCollapse(storeSpinnerParent, view));
        //Initialize store address spinner
        storeAddressSpinner = findViewById(R.id.store_address_spinner);
        storeSpinnerParent.setOnClickListener(this::onStoreClick);
        findViewById(R.id.starting_bank_more_info_button)
                .setOnClickListener(this::openStartingBankInstructions);


        //Set up "Wages earned" card
        wagesCalculationText = findViewById(R.id.wages_earned_calculation_text_view);

        wagesCalcButton = findViewById(R.id.wages_earned_calculation_button);
        wagesCalcButton.setOnClickListener(this::onCalcButtonClick);

        wagesSummaryText = findViewById(R.id.wages_earned_summary_text_view);

        //Set hourly rate text to stored value
        hourlyRateText = findViewById(R.id.hourly_pay_rate_edit_text);
        hourlyRateText.setText(ActivityHelper.formatTwoDecimals(hourlyPayRate));

        //If user clicks the hourly pay rate text, show the hourly rate dialog
        View hourlyPayInputLayout = findViewById(R.id.hourly_pay_rate_input_linear_layout);
        hourlyPayInputLayout.setOnClickListener(this::onHourlyRateClick);

        //Show stored wages earned amount
        wagesEarnedText = findViewById(R.id.wages_earned_edit_text);
        wagesEarnedText.setText(wagesEarnedValue);
        wagesEarnedText.addTextChangedListener(
                new TextWatcher() {
                    boolean isEdiging = false;

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                        //Don't run if edit is from this method
                        if (isEdiging) return;
                        isEdiging = true;

                        // Same rule as the mileage field: warn only when ending or editing and the
                        // text is not numeric.
                        wagesEarnedText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                (!(ActivityHelper.isNumeric(editable.toString())) && (endingShift || editingExistingShift)) ?
                                        R.drawable.warning : 0, 0
                        );
                        isEdiging = false;
                    }
                }
        );
        View wagesEarnedInputLayout = findViewById(R.id.wages_earned_input_linear_layout);
        wagesEarnedInputLayout.setOnClickListener(this::onWagesClick);

        //Set up switches and their containers
        final LinearLayout trackWagesEarnedContainer = findViewById(R.id.track_wages_earned_parent_linear_layout);
        LinearLayout wagesCalculationMethodView = findViewById(R.id.wages_earned_calculation_linear_layout);

        //Wages earned switch
        wagesSwitch = findViewById(R.id.wages_earned_switch);
        // The listener is attached before setChecked, so checking it below runs the same show and
        // hide logic as a user toggle.
        wagesSwitch.setOnCheckedChangeListener((compoundButton, b) -> onWagesSwitchChanged(trackWagesEarnedContainer, wagesCalculationMethodView, compoundButton, b));
        //Tracking wages, so show and enable wages cards
        if (trackingWages) {
            wagesSwitch.setChecked(true);
            // Skips the switch's toggle animation on initial setup.
            wagesSwitch.jumpDrawablesToCurrentState();
        }
        else {
            trackWagesEarnedContainer.setVisibility(View.GONE);
            wagesSummaryText.setVisibility(View.GONE);
            wagesCalculationMethodView.setVisibility(View.GONE);
        }

        //Determine which wage calculation mode to use UI for
        int wageCalcMode;
        if (trackingHours)
            wageCalcMode = wagesAutomatic ? CALC_AUTOMATIC :
                    CALC_MANUAL;
        else
            wageCalcMode = CALC_UNTRACKED;
        // Views used by applyCalculationMode, including hourlyRateText for the automatic wage sum,
        // are all looked up above this call.
        applyCalculationMode(wageCalcMode);

        //Populate start and end time text views
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm aa\nEEE', 'MMM d", Locale.US);

        //Initialize the switches
        hoursSwitch = findViewById(R.id.hours_worked_switch);
        odometerSwitch = findViewById(R.id.odometer_readings_switch);

        //Show updating summary text as time changes
        hoursSummaryText = findViewById(R.id.hours_worked_summary_text_view);
        hoursSummaryText.addTextChangedListener(
                new TextWatcher() {
                    boolean isEdiging = false;

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                        //Don't run if edit is from this method
                        if (isEdiging) return;
                        isEdiging = true;

                        boolean showWarning = false;

                        //The user entered a shift over 22 hours
                        if (endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis() >
                                79200000 && trackingHours) {
                            showWarning = true;
                        }
                        //User ended a shift before starting a shift
                        else if (endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis()
                                < 0 && (endingShift || editingExistingShift) && trackingHours) {
                            showWarning = true;
                        }
                        hoursSummaryText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                showWarning ? R.drawable.warning : 0, 0
                        );

                        isEdiging = false;
                    }
                }
        );
        //Set up start and end calendar text views and onClickListeners
        //Start time
        startTimeText = findViewById(R.id.start_time_edit_text);
        startTimeText.setText(sdf.format(startCalendar.getTime()));
        View startTimeDetailsEditText = findViewById(R.id.start_time_input_linear_layout);
        startTimeDetailsEditText.setOnClickListener(
                new DebouncedClickListener(1000) {
                    @Override
                    public void onDebouncedClick(View v) {
                        //If start time picker is already showing, dismiss it
                        if (getSupportFragmentManager().findFragmentByTag("startTimeSublimePickerFragment") != null)
                            startTimePicker.dismiss();
                        //If end time picker is already showing, dismiss it
                        if (getSupportFragmentManager().findFragmentByTag("endTimeSublimePickerFragment") != null)
                            endTimePicker.dismiss();

                        //Run pending fragment transactions
                        getSupportFragmentManager().executePendingTransactions();

                        //Show start time picker
                        startTimePicker.show(getSupportFragmentManager(), "startTimeSublimePickerFragment");
                        // Executing right away registers the tag, so the next click's
                        // findFragmentByTag sees the open picker.
                        getSupportFragmentManager().executePendingTransactions();
                    }
                }
        );
        configureTimePicker(startCalendar, startTimePicker);
        startTimePicker.setCallback(
                new SublimePickerDialogFragment.SublimePickerCallback() {
                    @Override
                    public void onCancelled() {

                    }

                    @Override
                    public void onDateTimeRecurrenceSet(
                            SelectedDate selectedDate,
                            int hourOfDay,
                            int minute,
                            SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
                            String recurrenceRule
                    ) {
                        //Update text view and calendar
                        startCalendar.setTimeInMillis(selectedDate.getEndDate().getTimeInMillis());
                        startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        startCalendar.set(Calendar.MINUTE, minute);
                        startCalendar.set(Calendar.SECOND, 0);
                        startCalendar.set(Calendar.MILLISECOND, 0);
                        startTimeText.setText(formatDateTime(hourOfDay, minute, selectedDate));

                        //Shift isn't being ended or edited, so update end time too
                        if (!endingShift && !editingExistingShift) {
                            Calendar currentTime = Calendar.getInstance();
                            //Start time is in the past, so end time is now
                            if (startCalendar.getTimeInMillis() < currentTime.getTimeInMillis()) {
                                endCalendar.setTimeInMillis(currentTime.getTimeInMillis());
                                endTimeText.setText(formatDateTime(currentTime.get(Calendar.HOUR_OF_DAY), currentTime.get(Calendar.MINUTE), new SelectedDate(currentTime)));
                            }
                            //Start time is in the future, so end time equals start time
                            else {
                                endCalendar.setTimeInMillis(
                                        selectedDate.getEndDate().getTimeInMillis()
                                );
                                endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                endCalendar.set(Calendar.MINUTE, minute);
                                endCalendar.set(Calendar.SECOND, 0);
                                endCalendar.set(Calendar.MILLISECOND, 0);
                                endTimeText.setText(formatDateTime(hourOfDay, minute, selectedDate));
                            }
                        }

                        // Recomputes the automatic wage summary because the hours changed.
                        if (wagesAutomatic)
                            applyCalculationMode(CALC_AUTOMATIC);
                        //Show updated summary text
                        hoursSummaryText.setText(buildHoursSummary());
                    }
                }
        );

        //End time
        endTimeText = findViewById(R.id.end_time_edit_text);
        endTimeText.setText(sdf.format(endCalendar.getTime()));
        View endTimeDetailsEditText = findViewById(R.id.end_time_input_linear_layout);
        endTimeDetailsEditText.setOnClickListener(this::onEndTimeClick);
        //Replaced by a debounced listener
        endTimeDetailsEditText.setOnClickListener(
                new DebouncedClickListener(1000) {
                    @Override
                    public void onDebouncedClick(View view) {

                        //End time can only be set when ending or editing a shift
                        if (!endingShift && !editingExistingShift) {
                            balloonTip = ActivityHelper.showBalloonTip(ShiftSetupActivity.this, view,
                                    "You'll be prompted to enter this value at the end of your shift."
                            );
                            ActivityHelper.vibrate(ShiftSetupActivity.this, 100);
                        } else {

                            //If start time picker is already showing, dismiss it
                            if (getSupportFragmentManager().findFragmentByTag("startTimeSublimePickerFragment") != null)
                                startTimePicker.dismiss();
                            //If end time picker is already showing, dismiss it
                            if (getSupportFragmentManager().findFragmentByTag("endTimeSublimePickerFragment") != null)
                                endTimePicker.dismiss();

                            //Run pending fragment transactions
                            getSupportFragmentManager().executePendingTransactions();

                            //Show the shift time picker
                            endTimePicker.show(getSupportFragmentManager(), "endTimeSublimePickerFragment");
                            getSupportFragmentManager().executePendingTransactions();
                        }
                    }
                }
        );
        configureTimePicker(endCalendar, endTimePicker);
        endTimePicker.setCallback(
                new SublimePickerDialogFragment.SublimePickerCallback() {
                    @Override
                    public void onCancelled() {

                    }

                    @Override
                    public void onDateTimeRecurrenceSet(
                            SelectedDate selectedDate,
                            int hourOfDay,
                            int minute,
                            SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
                            String recurrenceRule
                    ) {
                        //Update text view and calendar
                        endCalendar.setTimeInMillis(selectedDate.getEndDate().getTimeInMillis());
                        endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        endCalendar.set(Calendar.MINUTE, minute);
                        endCalendar.set(Calendar.SECOND, 0);
                        endCalendar.set(Calendar.MILLISECOND, 0);
                        endTimeText.setText(formatDateTime(hourOfDay, minute, selectedDate));

                        //Show updated summary text
                        hoursSummaryText.setText(buildHoursSummary());

                        //Update wages earned
                        if (wagesAutomatic)
                            applyCalculationMode(CALC_AUTOMATIC);
                    }
                }
        );

        View hoursDetailsView = findViewById(R.id.hours_worked_input_linear_layout);
        //Set up hours worked switch with OnCheckedChangedListener to handle what to do when user toggles hours worked switch
        hoursSwitch.setOnCheckedChangeListener((compoundButton, b) -> onHoursSwitchChanged(hoursDetailsView, compoundButton, b));
        //Tracks hours worked so show and enable features associated with hours worked
        if (trackingHours) {
            hoursSwitch.setChecked(true);
            // Reapplies the mode because the switch listener just forced automatic mode.
            applyCalculationMode(wageCalcMode);
            hoursSwitch.jumpDrawablesToCurrentState();
        }
        else {
            hoursDetailsView.setVisibility(View.GONE);
            hoursSummaryText.setVisibility(View.GONE);
        }
        //Set summary
        hoursSummaryText.setText(buildHoursSummary());

        //Show appropriate odometer readings
        odometerSummaryText = findViewById(R.id.odometer_readings_summary_text_view);
        odometerSummaryText.addTextChangedListener(
                new TextWatcher() {
                    boolean isEdiging = false;

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                        //Don't run if edit is from this method
                        if (isEdiging) return;
                        isEdiging = true;

                        boolean showWarning = false;

                        //User entered odometer readings but not numbers
                        if (!ActivityHelper.isNumeric(startOdometerInput.getText().toString().replace(",", "")) ||
                                !ActivityHelper.isNumeric(endOdometerInput.getText().toString().replace(",", ""))) {
                            showWarning = true;
                        }
                        //User entered negative numbers for one or both odometer readings
                        else if (Double.parseDouble(startOdometerInput.getText().toString().replace(",", "")) < 0
                                || Double.parseDouble(endOdometerInput.getText().toString().replace(",", "")) < 0) {
                            showWarning = true;
                        }
                        //The end odometer reading is lower than the start odometer reading
                        else if (Double.parseDouble(endOdometerInput.getText().toString().replace(",", "")) -
                                Double.parseDouble(startOdometerInput.getText().toString().replace(",", "")) < 0)
                            showWarning = true;

                        odometerSummaryText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                showWarning ? R.drawable.warning : 0, 0
                        );

                        isEdiging = false;
                    }
                }
        );

        // The text is set before the watcher is attached, so the initial fill does not run the
        // watcher.
        startOdometerInput.setText(ActivityHelper.formatCommaNoDecimals(startOdometer));
        startOdometerInput.addTextChangedListener(
                new TextWatcher() {
                    boolean isEdiging = false;

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                        //Don't run if edit is from this method
                        if (isEdiging) return;
                        isEdiging = true;

                        //If not ending or editing a shift, mirror start reading into end reading
                        if (!endingShift && !editingExistingShift)
                            endOdometerInput.setText(editable.toString());

                        if (ActivityHelper.isNumeric(editable.toString().replace(",", "")) &&
                                ActivityHelper.isNumeric(endOdometerInput.getText().toString().replace(",", ""))) {
                            // Both readings must be numeric before either is stored. Otherwise the
                            // summary shows "?".
                            startOdometer = Double.parseDouble(editable.toString().replace(",", ""));
                            //End odometer equals start odometer if not ending or editing a shift
                            if (!endingShift && !editingExistingShift)
                                endOdometer = startOdometer;
                            odometerSummaryText.setText(
                                    ActivityHelper.formatCommaNoDecimals(endOdometer - startOdometer) +
                                            (useMiles ? " miles driven" : " km driven")
                            );
                        }
                        //Set to default value
                        else {
                            odometerSummaryText.setText(useMiles ? "? miles driven" : "? km driven");
                        }
                        //Update save button opacity
                        saveButton.setAlpha(validateInput() == null ? 1f : 0.3f);

                        isEdiging = false;
                    }
                }
        );

        //Set odometer edit text to saved values
        endOdometerInput.setText(ActivityHelper.formatCommaNoDecimals(this.endOdometer));
        //End odometer reading can only be edited when ending or editing a shift
        if (!endingShift && !editingExistingShift) {
            // At shift start, the end reading is read-only. A tap explains that it is entered at
            // shift end.
            endOdometerInput.setOnClickListener(this::showOdometerPrompt);
            endOdometerInput.setFocusableInTouchMode(false);
            endOdometerInput.setFocusable(false);
            endOdometerInput.setLongClickable(false);
            endOdometerInput.setCursorVisible(false);
        }
        //Show dynamic summary text
        else {
            //Update summary text when user ends shift during shift or user edits an existing shift
            endOdometerInput.addTextChangedListener(
                    new TextWatcher() {
                        boolean isEdiging = false;

                        // Attached only when ending or editing, the only modes in which the end
                        // reading can be typed.
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                            //Don't run if edit is from this method
                            if (isEdiging) return;
                            isEdiging = true;

                            if (ActivityHelper.isNumeric(editable.toString().replace(",", "")) &&
                                    ActivityHelper.isNumeric(startOdometerInput.getText().toString().replace(",", ""))) {
                                // Only the end value is updated. startOdometer is kept current by
                                // the start field's watcher.
                                endOdometer = Double.parseDouble(editable.toString().replace(",", ""));
                                odometerSummaryText.setText(
                                        ActivityHelper.formatCommaNoDecimals(endOdometer - startOdometer) +
                                                (useMiles ? " miles driven" : " km driven")
                                );
                            }
                            //One or both readings aren't numbers so display default
                            else
                                odometerSummaryText.setText(useMiles ? "? miles driven" : "? km driven");
                            //Update save button's opacity
                            saveButton.setAlpha(validateInput() == null ? 1f : 0.3f);

                            isEdiging = false;
                        }
                    }
            );
        }
        View odometerDetailsInputView = findViewById(R.id.odometer_readings_input_linear_layout);

        //Pay per mile calculation section
        View payPerMileCalculationView = findViewById(R.id.pay_per_mile_calculation_linear_layout);

        //Disable odometer switch if user always enters mileage using odometer readings
        if (mileageOptions[0].equals("use_odometer_readings"))
            odometerSwitch.setEnabled(false);
        //Show pay per mile instructions button
        else {
            findViewById(R.id.pay_per_mile_calculation_button)
                    .setOnClickListener(this::openPayPerMileInstructions);
        }

        //Set up odometer switch with OnCheckedChangedListener to handle what to do when user toggles it
        odometerSwitch.setOnCheckedChangeListener((compoundButton, b) -> onOdometerSwitchChanged(odometerDetailsInputView, payPerMileCalculationView, compoundButton, b));
        //Tracking odometer reading so show elements associated with tracking odometer
        if (trackingOdometer || mileageOptions[0].equals("use_odometer_readings")) {
            odometerSwitch.setChecked(true);
            odometerSwitch.jumpDrawablesToCurrentState();
        }
        else {
            odometerDetailsInputView.setVisibility(View.GONE);
            odometerSummaryText.setVisibility(View.GONE);
        }
        //Set summary
        odometerSummaryText.setText(
                ActivityHelper.formatCommaNoDecimals(endOdometer - startOdometer) +
                        (useMiles ? " miles driven" : " km driven")
        );

        //Show info dialog when users clicks info icon
        ImageButton showShiftDetailsInfoButton = findViewById(R.id.show_shift_details_info_button);
        showShiftDetailsInfoButton.setOnClickListener(this::onInfoClick);

        //User saves shift details
        saveButton.setOnClickListener(this::onSaveClick);

        //Update text colors if editing existing shift or user is ending current shift
        if (endingShift || editingExistingShift) {
            endTimeText.setAlpha(1);
            this.endOdometerInput.setAlpha(1);
            wagesEarnedText.setAlpha(1);
        }

        //Finished initializing
        initializing = false;

        //Hours worked, wages earned and odometer readings are Pro features
        prefs.edit()
                .putBoolean("tracking-hours-worked", false)
                .putBoolean("tracking-wages-earned", false)
                .putBoolean("tracking-odometer-readings", true)
                .apply();
        //Click hours workd card to show Pro feature
        findViewById(R.id.hours_worked_card).setOnClickListener(this::onHoursProClick);
        //Make sure not visible
        hoursDetailsView.setVisibility(View.GONE);
        hoursSummaryText.setVisibility(View.GONE);
        //Show Pro feature text view
        findViewById(R.id.pro_feature_hours_worked_text_view).setVisibility(View.VISIBLE);
        //Remove switch
        hoursSwitch.setVisibility(View.GONE);

        //Click wages earned card to show Pro feature
        findViewById(R.id.wages_earned_card).setOnClickListener(this::onWagesProClick);
        //Make sure not visible
        wagesEarnedInputLayout.setVisibility(View.GONE);
        wagesSummaryText.setVisibility(View.GONE);
        //Show Pro feature text view
        findViewById(R.id.pro_feature_wages_earned_text_view).setVisibility(View.VISIBLE);
        //Remove switch
        wagesSwitch.setVisibility(View.GONE);

        //Remove odometer readings switch
        odometerSwitch.setVisibility(View.GONE);
        // In that mode the odometer card stays usable. All other modes show the Pro notice
        // instead.
        if (!mileageOptions[0].equals("use_odometer_readings")) {
            //Click odometer readings card to show Pro feature
            findViewById(R.id.odometer_readings_card).setOnClickListener(this::onOdometerProClick);
            //Make sure not visible
            odometerDetailsInputView.setVisibility(View.GONE);
            odometerSummaryText.setVisibility(View.GONE);
            //Show Pro feature text view
            findViewById(R.id.pro_feature_odometer_readings_text_view).setVisibility(View.VISIBLE);

            //Remove pay per mile section
            payPerMileCalculationView.setVisibility(View.GONE);
        }
    }

    private void onHourlyRateClick(View view) {
        showHourlyRateDialog();
    }

    /**
     * "Default" clears the bank to "None", which saves no starting bank.
     */
    private void onStartingBankDefault(DialogInterface dialogInterface, int i) {
        //Show no starting bank
        startingBankText.setText("None");
    }

    private void onWagesClick(View view) {
        // Wages can be entered only when ending or editing a shift.
        if (endingShift || editingExistingShift)
            showWagesEarnedDialog();
        else {
            balloonTip = ActivityHelper.showBalloonTip(this, view,
                    "You'll be prompted to enter this value at the end of your shift."
            );
            ActivityHelper.vibrate(this, 100);
        }
    }

    private void onCalcAutomaticSelected(View view) {

        applyCalculationMode(CALC_AUTOMATIC);
        //Update save button opacity
        saveButton.setAlpha(validateInput() == null ? 1f : 0.3f);
        // The dialog is closed only after the mode and button state are updated.
        currentDialog.dismiss();
    }

    private void onWagesSwitchChanged(LinearLayout trackWagesEarnedContainer, LinearLayout wagesCalculationMethodView, CompoundButton compoundButton, boolean b) {

        //Set layout transition
        if (!initializing)
            setupLayoutTransition(true);

        //Update UI first before showing or hiding layout elements
        applyCalculationMode(trackingHours ? (wagesAutomatic ? CALC_AUTOMATIC :
                CALC_MANUAL) : CALC_UNTRACKED
        );
        if (b) {
            trackWagesEarnedContainer.setVisibility(View.VISIBLE);
            wagesCalculationMethodView.setVisibility(View.VISIBLE);
            trackingWages = true;
        }
        else {
            trackWagesEarnedContainer.setVisibility(View.GONE);
            wagesCalculationMethodView.setVisibility(View.GONE);
            wagesSummaryText.setVisibility(View.GONE);
            trackingWages = false;
        }
        //Update save button opacity
        saveButton.setAlpha(validateInput() == null ? 1f : 0.3f);
    }

    /**
     * Handle what to do when user selects manual wages earned calculation method
     * @param radioButton The manual calculation radio button
     */
    private void onCalcManualSelected(View radioButton) {

        applyCalculationMode(CALC_MANUAL);
        //Update save button opacity
        saveButton.setAlpha(validateInput() == null ? 1f : 0.3f);
        currentDialog.dismiss();
    }

    private void onEndTimeClick(View view) {
        //End time can only be set when ending or editing a shift
        if (!endingShift && !editingExistingShift) {
            balloonTip = ActivityHelper.showBalloonTip(this, view,
                    "You'll be prompted to enter this value at the end of your shift."
            );
            ActivityHelper.vibrate(this, 100);
        } else {
            //If start time picker is already showing, dismiss it
            if (getSupportFragmentManager().findFragmentByTag("startTimeSublimePickerFragment") != null)
                startTimePicker.dismiss();
            //If end time picker is already showing, dismiss it
            if (getSupportFragmentManager().findFragmentByTag("endTimeSublimePickerFragment") != null)
                endTimePicker.dismiss();

            //Show the shift time picker
            endTimePicker.show(getSupportFragmentManager(), "endTimeSublimePickerFragment");
        }
    }

    //Create loaders for shift details and store addresses
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Loader ids 8012 (shift metadata) and 8013 (store addresses) must match the ids checked
        // in onLoadFinished and passed to destroyLoader.
        if (id == 8012) {
            String[] shiftMetadataProjection = new String[]{
                    "startTime", "endTime",
                    "startOdometerReading", "endOdometerReading",
                    "mileageOptionData", "hourlyPayRate",
                    "wagesEarned", "wagesAreEarnedAutomatically",
                    "storeAddress", "mileageEarned"
            };
            // Selects the single metadata row for this shift by its _id.
            String mSelectionClause = "_id=" + shiftId;

            return new CursorLoader(
                    ShiftSetupActivity.this, ShiftMetadataContract.contentUri,
                    shiftMetadataProjection, mSelectionClause, null, null
            );
        }
        else if (id == 8013) {

            //Defines a projection that specifies the columns from the table we care about
            String[] projection = new String[]{
                    "_id", "storeAddressText",
                    "storeAddressLatitude", "storeAddressLongitude"
            };

            //Return store addresses as cursor
            return new CursorLoader(ShiftSetupActivity.this,
                    StoreAddressContract.contentUri,
                    projection, null, null, null
            );
        }
        else {
            // No other loader ids are started by this activity.
            return null;
        }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState){

        // Apply saved theme color before setting content view
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme is applied before super.onCreate so that it takes effect on the inflated
        // views.
        ActivityHelper.applyThemePreference(prefs);
        super.onCreate(savedInstanceState);
        ActivityHelper.applyStatusAndNavBarStyle(this);
        setContentView(R.layout.activity_shift_setup);
        this.setTitle("Shift setup");
        Toolbar myToolbar = findViewById(R.id.top_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Initialize app bar layout
        final AppBarLayout abl = findViewById(R.id.app_bar);
        //Use custom app bar behavior
        ((CoordinatorLayout.LayoutParams) abl.getLayoutParams()).setBehavior(new FixAppBarLayoutBehavior());

        //Initialize view objects
        saveButton = findViewById(R.id.save_shift_details_button);
        startOdometerInput = findViewById(R.id.start_odometer_reading_edit_text);
        endOdometerInput = findViewById(R.id.end_odometer_reading_edit_text);

        //Retrieve line that shows under toolbar when scrolling
        final View lineBelowToolbar = findViewById(R.id.line_below_toolbar);

        //NestedScrollView containing the shift details
        final NestedScrollView nsv = findViewById(R.id.nestedScrollView);
        //Hide line below toolbar when scrolled to top
        nsv.getViewTreeObserver().addOnScrollChangedListener(
                () -> {
                    // At the top of the scroll the divider is hidden.
                    if (nsv.getScrollY() == 0) {
                        lineBelowToolbar.setVisibility(View.GONE);
                    }
                }
        );

        //Configure app bar change listener for API 23+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            abl.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> {
                // The divider shows while the app bar is not fully collapsed and the content is
                // scrolled.
                if (Math.abs(verticalOffset) < abl.getHeight() && nsv.getScrollY() != 0) {
                    lineBelowToolbar.setVisibility(View.VISIBLE);
                }
                else {
                    lineBelowToolbar.setVisibility(View.GONE);
                }
            });
        }

        // Setup layout transitions (for hiding and showing card content)
        setupLayoutTransition(false);

        //Unit preference is either miles or km
        useMiles = prefs.getBoolean("using-miles", true);

        //Only odometer readings can be tracked
        prefs.edit()
                .putBoolean("tracking-hours-worked", false)
                .putBoolean("tracking-wages-earned", false)
                .putBoolean("tracking-odometer-readings", true)
                .apply();

        //Existing shift is being edited
        if (getIntent().hasExtra("shiftId")) {

            editingExistingShift = true;
            //Store period ID and retrieve proper time period string from bundle
            shiftId = Long.parseLong(getIntent().getStringExtra("shiftId"));

            //Set activity's title to period name
            this.setTitle(getIntent().getStringExtra("timePeriodString").replace("\n", " "));
        }
        //Shift is being started or ended so show a save icon
        if (getIntent().hasExtra("startingOrEndingShift")) {

            //Update the checkmark with a SAVE icon
            saveButton.setImageResource(R.drawable.content_save);

            //Shift is being started
            if (getIntent().getStringExtra("startingOrEndingShift").equals("startingShift")) {
                startingShift = true;
                this.setTitle("Start shift");
            }
            //Shift is being ended
            if (getIntent().getStringExtra("startingOrEndingShift").equals("endingShift")) {
                endingShift = true;
                this.setTitle("End shift");
            }
        }

        //User's currency symbol
        currencySymbol = ActivityHelper.getCurrencySymbol(prefs);

        //Time pickers
        startTimePicker = new SublimePickerDialogFragment();
        endTimePicker = new SublimePickerDialogFragment();

        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();

        //Load store addresses
        LoaderManager.getInstance(ShiftSetupActivity.this).initLoader(8013, null, this);

        //Load all information for an existing shift
        if (editingExistingShift) {
            LoaderManager.getInstance(ShiftSetupActivity.this).initLoader(8012, null, this);
        }
        //Get information for the current shift
        else {

            //Get mileage option for new shift
            mileageOptions = prefs.getString("mileage-option-data", "configure_later,").split(",");
            mileageOption = mileageOptions[0];

            //Set the start time if shift is being started or update default ending time if not
            if (startingShift)
                this.startCalendar.setTimeInMillis(System.currentTimeMillis());
            else
                this.startCalendar.setTimeInMillis(prefs.getLong("shift-start-timestamp", 0) ==
                        0 ? prefs.getLong("timestamp-of-first-tip-of-shift", System.currentTimeMillis()) : prefs.getLong("shift-start-timestamp", 0));

            //Set odometer readings
            if (startingShift)
                this.startOdometer = Double.parseDouble(prefs.getString("ending-odometer-reading", "0"));
            else
                this.startOdometer = Double.parseDouble(prefs.getString("starting-odometer-reading", "0"));
            this.endOdometer = startOdometer;

            //Default end time is now
            this.endCalendar.setTimeInMillis(System.currentTimeMillis());

            //Ensure end time isn't before start time, which would result in negative hours worked
            endCalendar.setTimeInMillis(Math.max(endCalendar.getTimeInMillis(), startCalendar.getTimeInMillis()));

            //Determine which features the user is currently tracking
            trackingHours = prefs.getBoolean("tracking-hours-worked", false);
            trackingWages = prefs.getBoolean("tracking-wages-earned", false);
            trackingOdometer = prefs.getBoolean("tracking-odometer-readings", false);

            //Whether wages are calculated automatically
            wagesAutomatic = prefs.getBoolean("wages-earned-calculated-automatically", true);

            //Populate shift details such as start and end times and calculate them if necessary
            bindViews(Double.parseDouble(prefs.getString("hourly-pay-rate", "0")), "Enter amount");
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button acts as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onStop() {
        super.onStop();

        //Close dialog if open
        if (currentDialog != null)
                currentDialog.dismiss();

        //Dismiss pop up if present
        if (balloonTip != null)
            balloonTip.dismiss();
    }

    //After loading the data, show it for user to edit
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {

        //Shift details
        if (loader.getId() == 8012) {
            // bindViews runs only when the row exists, so an editing session with no matching row
            // leaves the views unbound.
            if (data != null && data.moveToFirst()) {

                //Get shift start and end time and set them to calendar objects
                long startTime = data.getLong(data.getColumnIndex("startTime"));
                startCalendar.setTimeInMillis(startTime);
                long endTime = data.getLong(data.getColumnIndex("endTime"));
                endCalendar.setTimeInMillis(endTime);

                //Set stored odometer readings
                startOdometer = data.getDouble(data.getColumnIndex("startOdometerReading"));
                endOdometer = data.getDouble(data.getColumnIndex("endOdometerReading"));

                //Get stored mileage option
                mileageOptions = data.getString(data.getColumnIndex("mileageOptionData")).split(",");
                mileageOption = mileageOptions[0];

                //Get stored store address
                storeAddress = data.getString(data.getColumnIndex("storeAddress"));

                //Get stored mileage earned
                String mileageEarned = ActivityHelper.formatTwoDecimals(data.getDouble(data.getColumnIndex("mileageEarned")));
                //Get stored hourly pay rate
                double hourlyPayRate = data.isNull(data.getColumnIndex("hourlyPayRate")) ? Double.parseDouble(prefs.getString("hourly-pay-rate", "0")) : data.getDouble(data.getColumnIndex("hourlyPayRate"));
                //Get stored wage earned amount
                double wagesEarned = data.getDouble(data.getColumnIndex("wagesEarned"));
                wagesEarnedValue = ActivityHelper.formatTwoDecimals(wagesEarned);

                //Determine which features the user is currently tracking based on whether hours or odometer readings or wages differ
                trackingHours = startTime != endTime;
                // Equal start and end odometer readings mean odometer tracking was off. On save,
                // the end reading is copied from the start reading when not tracking, so this
                // check stays consistent.
                trackingOdometer = startOdometer != endOdometer;
                // A stored wage of zero means wages were not tracked. On save, "0" is written when
                // wages are not tracked, so an actual zero wage also reads back as untracked.
                trackingWages = wagesEarned != 0;

                //Get wage calculation method, auto if hours are being tracked and column is null
                if (data.isNull(data.getColumnIndex("wagesAreEarnedAutomatically")) && trackingHours)
                    wagesAutomatic = true;
                else
                    wagesAutomatic = data.getInt(data.getColumnIndex("wagesAreEarnedAutomatically")) == 1;

                //Populate shift details such as start and end times and calculate them if necessary
                bindViews(hourlyPayRate, mileageEarned);
            }

            //Destroy this loader once its results are shown
            LoaderManager.getInstance(ShiftSetupActivity.this).destroyLoader(8012);
        }
        //Store addresses
        else if (loader.getId() == 8013) {
            if (data != null && data.moveToFirst()) {

                //Create array to hold store addresses
                storeAddresses = new ArrayList<>();
                int currentStoreIdPosition = 0;

                //Get all store addresses info and add items to list
                for (int i = 0; i < data.getCount(); i++) {

                    //Get store address and add it to list
                    int rowId = data.getInt(data.getColumnIndex("_id"));
                    storeAddresses.add(new StoreAddress(
                            data.getString(data.getColumnIndex("storeAddressText")),
                            data.getDouble(data.getColumnIndex("storeAddressLatitude")),
                            data.getDouble(data.getColumnIndex("storeAddressLongitude")),
                            rowId
                    ));
                    //Remember position of the current store
                    if (rowId == ((Long) prefs.getLong("current-store-row-id", 1)).intValue()) {
                        currentStoreIdPosition = i;
                    }
                    data.moveToNext();
                }

                List<String> addresses = new ArrayList<>();
                for (int i = 0; i < storeAddresses.size(); i++) {
                    String address = storeAddresses.get(i).address;
                    // Only the text before the first ", " is shown. For example, "12 Main St,
                    // Town" shows as "12 Main St".
                    addresses.add(address.split(", ")[0]);
                }
                //Set up spinner using addresses
                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        this, R.layout.store_address_spinner_selected_item_layout, addresses
                );
                adapter.setDropDownViewResource(R.layout.store_address_spinner_dropdown_item_layout);
                // The spinner is looked up again here because this callback may run before
                // bindViews assigns it.
                storeAddressSpinner = findViewById(R.id.store_address_spinner);
                storeAddressSpinner.setAdapter(adapter);
                //Select current store address
                storeAddressSpinner.setSelection(currentStoreIdPosition);
                findViewById(R.id.store_address_spinner_inner_linearLayout).setAlpha(startingShift ? 1 : 0.35f);
            }
            //Show store address card if there are multiple addresses
            if (storeAddresses != null && storeAddresses.size() > 1)
                findViewById(R.id.store_address_card).setVisibility(View.VISIBLE);
            //Destroy this loader once its results are shown
            LoaderManager.getInstance(this).destroyLoader(8013);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    /**
     * Holds one row from the store address table. rowId is the table's _id.
     */
    static class StoreAddress {
        private String address;
        private double latitude;
        private double longitude;
        private int rowId;

        String getAddress() {
            return address;
        }
        double getLatitude() {
            return latitude;
        }
        double getLongitude() {
            return longitude;
        }
        int getRowId() {
            return rowId;
        }

        private StoreAddress(String address, double latitude, double longitude, int rowId) {
            this.address = address;
            this.latitude = latitude;
            this.longitude = longitude;
            this.rowId = rowId;
        }
    }
}
