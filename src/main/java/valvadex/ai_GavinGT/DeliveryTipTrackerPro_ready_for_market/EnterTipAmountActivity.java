/*
 * Runs a keypad screen where a tip amount is typed one key at a time into the string
 * enteredAmount, mirrored in displayTextView, and returned to the caller as the "tipAmount" double
 * extra with RESULT_OK. Every key handler edits that one string under the limits in
 * canAppendDigit, and submitTip normalises and parses it. Two dialogs share the calculatorDialog
 * field and offer other routes to the same result. One derives the tip as amount received minus
 * order price, prefilled from saved preferences; the other takes separate cash and credit amounts
 * and also returns them apart. A payment-type toggle is persisted in SharedPreferences and only
 * changes icons.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes.DecimalInputFilter;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

import com.skydoves.balloon.Balloon;

import java.math.BigDecimal;

public class EnterTipAmountActivity extends AppCompatActivity {

    /**
     * Raw typed text. Empty means nothing entered, even though the display then shows "0". It may
     * hold a leading minus, at most one decimal point, or "0." when the point key is pressed
     * first.
     */
    String enteredAmount = "";
    TextView displayTextView;
    TextView tipAmountTextView;
    ImageButton paymentTypeButton;
    boolean paymentSwitchChecked;
    /**
     * Holds whichever of the two dialogs was opened last. Each show method dismisses it first, and
     * onStop dismisses it too.
     */
    AlertDialog calculatorDialog;
    /**
     * Last balloon shown by submitTip, kept so onStop can dismiss it.
     */
    Balloon tooltip;

    SharedPreferences prefs;

    /**
     * Digit handlers 1 to 9 share one pattern: append only if canAppendDigit allows it, refresh
     * the display, and give key feedback even when the digit is refused.
     */
    private void appendOne(View view) {
        if (canAppendDigit(enteredAmount)) {
            enteredAmount += "1";
            displayTextView.setText(enteredAmount);
        }
        ActivityHelper.vibrateOnKeypress(this, prefs);
    }

    private void appendTwo(View view) {
        if (canAppendDigit(enteredAmount)) {
            enteredAmount += "2";
            displayTextView.setText(enteredAmount);
        }
        ActivityHelper.vibrateOnKeypress(this, prefs);
    }

    private void appendThree(View view) {
        if (canAppendDigit(enteredAmount)) {
            enteredAmount += "3";
            displayTextView.setText(enteredAmount);
        }
        ActivityHelper.vibrateOnKeypress(this, prefs);
    }

    private void appendFour(View view) {
        if (canAppendDigit(enteredAmount)) {
            enteredAmount += "4";
            displayTextView.setText(enteredAmount);
        }
        ActivityHelper.vibrateOnKeypress(this, prefs);
    }

    private void appendFive(View view) {
        if (canAppendDigit(enteredAmount)) {
            enteredAmount += "5";
            displayTextView.setText(enteredAmount);
        }
        ActivityHelper.vibrateOnKeypress(this, prefs);
    }

    private void appendSix(View view) {
        if (canAppendDigit(enteredAmount)) {
            enteredAmount += "6";
            displayTextView.setText(enteredAmount);
        }
        ActivityHelper.vibrateOnKeypress(this, prefs);
    }

    private void appendSeven(View view) {
        if (canAppendDigit(enteredAmount)) {
            enteredAmount += "7";
            displayTextView.setText(enteredAmount);
        }
        ActivityHelper.vibrateOnKeypress(this, prefs);
    }

    private void appendEight(View view) {
        if (canAppendDigit(enteredAmount)) {
            enteredAmount += "8";
            displayTextView.setText(enteredAmount);
        }
        ActivityHelper.vibrateOnKeypress(this, prefs);
    }

    private void appendNine(View view) {
        if (canAppendDigit(enteredAmount)) {
            enteredAmount += "9";
            displayTextView.setText(enteredAmount);
        }
        ActivityHelper.vibrateOnKeypress(this, prefs);
    }

    private void appendZero(View view) {
        // Zero is refused on an empty entry so the amount never starts with a leading zero; "0."
        // is still reachable through the decimal key.
        if (canAppendDigit(enteredAmount) && !enteredAmount.equals("")) {
            enteredAmount += "0";
            displayTextView.setText(enteredAmount);
        }
        ActivityHelper.vibrateOnKeypress(this, prefs);
    }


    private void appendDecimalPoint(View view) {
        // Pressing the point first produces "0." rather than "." so the string stays parseable. A
        // second point anywhere is ignored, but feedback still fires.
        if (enteredAmount.equals("")) {
            enteredAmount += "0.";
            displayTextView.setText(enteredAmount);
        } else if (!enteredAmount.contains(".")) {
            enteredAmount += ".";
            displayTextView.setText(enteredAmount);
        }
        ActivityHelper.vibrateOnKeypress(this, prefs);
    }

    private void submitTip(View view) {
        // An empty entry is allowed through and submitted as zero; anything else must pass
        // ActivityHelper.isNumeric before it is parsed.
        if (ActivityHelper.isNumeric(enteredAmount) || enteredAmount.equals("")) {
            ActivityHelper.vibrateOnKeypress(this, prefs);

            // An empty entry counts as zero; a trailing decimal point is dropped.
            if (enteredAmount.equals("")) {
                enteredAmount = "0";
            } else if (enteredAmount.endsWith(".")) {
                // Example: "12." becomes "12" before Double.parseDouble.
                enteredAmount = enteredAmount.substring(0, enteredAmount.length() - 1);
            }

            // The amount goes back as a double under "tipAmount", the same key both dialogs use,
            // so the caller reads one extra whichever route was taken.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("tipAmount", Double.parseDouble(enteredAmount));
            setResult(RESULT_OK, returnIntent);
            finish();
        } else {
            // Invalid text gets a longer vibration and a balloon anchored to the done button. The
            // entry is left untouched so it can be corrected.
            ActivityHelper.vibrate(this, 100);
            tooltip = ActivityHelper.showBalloonTip(this, view, "You must enter a valid number for the tip amount");
        }
    }

    /**
     * Chooses the toggle button image and the display's left-hand icon from paymentSwitchChecked.
     * It reads displayTextView and paymentTypeButton, so both must be bound before it runs.
     */
    private void updatePaymentIcon() {
        if (paymentSwitchChecked) {
            paymentTypeButton.setImageDrawable(getDrawable(2131231170));
            displayTextView.setCompoundDrawablesWithIntrinsicBounds(2131230879, 0, 0, 0);
        } else {
            paymentTypeButton.setImageDrawable(getDrawable(2131230850));
            displayTextView.setCompoundDrawablesWithIntrinsicBounds(2131230847, 0, 0, 0);
        }
    }

    private void togglePaymentType(View view) {
        paymentSwitchChecked = !paymentSwitchChecked;
        // Persisted under the same key onCreate reads, so the choice survives leaving the screen.
        prefs.edit().putBoolean("user_selected-payment-switch-checked1",paymentSwitchChecked).apply();
        updatePaymentIcon();
        ActivityHelper.vibrateOnKeypress(this, prefs);
    }

    /**
     * "0." is cleared in one step since its zero was inserted by the decimal key, not typed; a
     * single character also clears to empty. Example: "12.5" becomes "12.", and "7" becomes ""
     * with "0" displayed.
     */
    private void deleteLastDigit(View view) {
        if (enteredAmount.length() > 1) {
            if (!enteredAmount.equals("0.")) {
                enteredAmount = enteredAmount.substring(0, enteredAmount.length() - 1);
                displayTextView.setText(enteredAmount);
            } else {
                enteredAmount = "";
                displayTextView.setText("0");
            }
        } else {
            enteredAmount = "";
            displayTextView.setText("0");
        }
        ActivityHelper.vibrateOnKeypress(this, prefs);
    }

    /**
     * Long-press handler; returning true marks the long click as consumed. It also makes the done
     * button visible.
     */
    private boolean clearAmount(Button finishedButton, View view) {
        displayTextView.setText("0");
        enteredAmount = "";
        ActivityHelper.vibrateOnKeypress(this, prefs);
        finishedButton.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Returns whether both fields parse, not whether submitting is allowed. A difference of a
     * million or more still returns true, so the watcher shows the tip while SUBMIT stays disabled
     * and dimmed. Example: received 20 and price 15.50 give 4.50, below the limit, so SUBMIT is
     * enabled.
     */
    private boolean validateDifference(EditText amountReceivedEditText, EditText orderPriceEditText) {
        if (ActivityHelper.isNumeric(amountReceivedEditText.getText().toString()) && ActivityHelper.isNumeric(orderPriceEditText.getText().toString())) {
            if (Double.parseDouble(amountReceivedEditText.getText().toString()) - Double.parseDouble(orderPriceEditText.getText().toString()) < 1_000_000) {
                calculatorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                calculatorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(1.0f);
            } else {
                calculatorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                calculatorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(0.2f);
            }
            return true;
        } else {
            // "?" replaces the tip so no stale value remains while either field is invalid.
            tipAmountTextView.setText("?");
            calculatorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            calculatorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(0.2f);
            return false;
        }

    }

    /**
     * Same gate as validateDifference, but on the sum of cash and credit, with no return value and
     * no tip text. Both fields must parse, so one empty field keeps SUBMIT disabled.
     */
    private void validateSum(EditText cashEditText, EditText creditEditText) {
        if (ActivityHelper.isNumeric(cashEditText.getText().toString()) && ActivityHelper.isNumeric(creditEditText.getText().toString())) {
            if (Double.parseDouble(cashEditText.getText().toString()) + Double.parseDouble(creditEditText.getText().toString()) < 1_000_000) {
                calculatorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                calculatorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(1.0f);
            } else {
                calculatorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                calculatorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(0.2f);
            }
        } else {
            calculatorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            calculatorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(0.2f);
        }
    }

    private void swapAmounts(EditText cashEditText, EditText creditEditText, View view) {
        String cash = cashEditText.getText().toString();
        String credit = creditEditText.getText().toString();
        // Swapping is allowed when at least one side parses, so an amount typed in the wrong box
        // moves across while the other box takes the empty text. Otherwise a hint explains what
        // the button does.
        if (ActivityHelper.isNumeric(cash) || ActivityHelper.isNumeric(credit)) {
            cashEditText.setText(credit);
            creditEditText.setText(cash);
        } else {
            ActivityHelper.showBalloonTip(this, view, "If you enter amounts with the wrong payment method, this button will swap the amounts.");
            ActivityHelper.vibrate(this, 100);
        }
    }

    /**
     * Opens the dialog that derives the tip as amount received minus order price; submitting
     * returns only that difference under "tipAmount".
     */
    private void showCalculateTipDialog() {
        if (calculatorDialog != null) { calculatorDialog.dismiss(); } // Prevent calculate tip dialog from opening multiple times.

        View view = LayoutInflater.from(this).inflate(R.layout.add_touch_tip_calculate_tip_dialog_layout, findViewById(R.id.add_touch_calculate_tip_root_layout));

        tipAmountTextView = view.findViewById(R.id.alert_tip_amount_value_text_view);
        EditText amountReceivedEditText = view.findViewById(R.id.alert_amount_received_value_edit_text);
        EditText orderPriceEditText = view.findViewById(R.id.alert_order_price_value_edit_text);
        amountReceivedEditText.setFilters(new InputFilter[] {new DecimalInputFilter(false)});
        orderPriceEditText.setFilters(new InputFilter[] {new DecimalInputFilter(false)});

        TextView changedOrderPriceTextView = view.findViewById(R.id.changed_order_price_alert_dialog_text_view);
        // Saved cash and credit order prices are summed with BigDecimal. An empty string means not
        // saved and is skipped, so with only one saved the total is that one. Example: "12.5" and
        // "3" give 15.5.
        BigDecimal originalOrderPrice = new BigDecimal("0");
        String cashOrderPrice = prefs.getString("user-selected-order-price-cash1", "");
        String creditOrderPrice = prefs.getString("user-selected-order-price-credit1", "");
        boolean hasSavedOrderPrice = false;
        if (!cashOrderPrice.equals("") || !creditOrderPrice.equals("")) {
            if (!cashOrderPrice.equals("")) {
                BigDecimal cash = new BigDecimal(cashOrderPrice);
                originalOrderPrice = originalOrderPrice.add(cash);
            }

            if (!creditOrderPrice.equals("")) {
                BigDecimal credit = new BigDecimal(creditOrderPrice);
                originalOrderPrice = originalOrderPrice.add(credit);
            }

            orderPriceEditText.setText(ActivityHelper.formatObjectTwoDecimals(originalOrderPrice)); // Pre-fill with the saved order price.
            hasSavedOrderPrice = true;
        }

        // Copies into effectively final locals so the anonymous watcher can capture them.
        final boolean finalHasOrderPrice = hasSavedOrderPrice;
        final BigDecimal finalOriginalOrderPrice = originalOrderPrice;

        // Update the tip amount in real time and enable submitting only for valid input.
        TextWatcher tipValidatorWatcher = new TextWatcher() {
            // Guards afterTextChanged against re-entry while it runs; the same watcher instance
            // serves both fields.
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
                if (validateDifference(amountReceivedEditText, orderPriceEditText)) {
                    if (finalHasOrderPrice) {
                        // compareTo is used rather than equals, so a price differing only in
                        // scale, such as 15.5 against 15.50, counts as unchanged and the notice
                        // stays hidden.
                        if (new BigDecimal(orderPriceEditText.getText().toString()).compareTo(finalOriginalOrderPrice) == 0) {
                            changedOrderPriceTextView.setVisibility(View.GONE);
                        } else {
                            changedOrderPriceTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Computed only after validateDifference confirmed both fields parse.
                    tipAmountTextView.setText(ActivityHelper.formatTwoDecimals(Double.parseDouble(amountReceivedEditText.getText().toString()) - Double.parseDouble(orderPriceEditText.getText().toString())));
                }
                isUpdating = false;
            }
        };
        // Attached after the prefill, so setting the saved price fires no tip update. The tip text
        // is first computed on a user edit.
        amountReceivedEditText.addTextChangedListener(tipValidatorWatcher);
        orderPriceEditText.addTextChangedListener(tipValidatorWatcher);

        AlertDialog.Builder builder = new AlertDialog.Builder(EnterTipAmountActivity.this);
        builder.setTitle("Calculate tip");
        builder.setPositiveButton("SUBMIT", ((dialog, which) -> {

            calculatorDialog.dismiss();

            Intent returnIntent = new Intent();
            // Reads the tip back from the text shown in the dialog, so the returned value is the
            // one formatted to two decimals. SUBMIT is enabled only when validateDifference found
            // both fields valid.
            returnIntent.putExtra("tipAmount", Double.parseDouble(tipAmountTextView.getText().toString()));
            setResult(RESULT_OK, returnIntent);
            finish();
        }));
        builder.setNegativeButton("Cancel", null);
        builder.setView(view);

        calculatorDialog = builder.create();
        ActivityHelper.styleDialogWindow(calculatorDialog, this);
        calculatorDialog.show();
        // The buttons exist only after show(), so submit is disabled here rather than on the
        // builder, and it starts disabled whatever was prefilled.
        calculatorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        calculatorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(0.2f);
        ActivityHelper.setEnterSubmitsDialog(orderPriceEditText, calculatorDialog);

        validateDifference(amountReceivedEditText, orderPriceEditText); // Validate the pre-filled values.
    }

    /**
     * Opens the dialog for a tip split between cash and credit; submitting returns both parts and
     * their sum.
     */
    private void showSplitTipDialog() {

        if (calculatorDialog != null) { calculatorDialog.dismiss(); } // Prevent this dialog from opening multiple times

        View view = LayoutInflater.from(this).inflate(R.layout.split_tip_alert_dialog_layout, findViewById(R.id.split_tip_dialog_layout_root));
        EditText cashEditText = view.findViewById(R.id.split_tip_cash_alert_dialog_edit_text);
        EditText creditEditText = view.findViewById(R.id.split_tip_credit_alert_dialog_edit_text);

        cashEditText.setFilters(new InputFilter[] {new DecimalInputFilter(true)});
        creditEditText.setFilters(new InputFilter[] {new DecimalInputFilter(true)});

        final ImageButton swapButton = view.findViewById(R.id.swap_button);
        // The clicked button itself is passed on to serve as the hint's anchor.
        swapButton.setOnClickListener(v -> { swapAmounts(cashEditText, creditEditText, v); });

        // Dim the swap button until an amount is entered and keep the submit button in sync.
        TextWatcher swapEnablerWatcher = new TextWatcher() {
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
                String cash = cashEditText.getText().toString();
                String credit = creditEditText.getText().toString();

                // The swap button only changes opacity; it stays clickable, and swapAmounts shows
                // its hint when neither field parses.
                if (ActivityHelper.isNumeric(cash) || ActivityHelper.isNumeric(credit)) {
                    swapButton.setAlpha(1f);
                } else {
                    swapButton.setAlpha(0.3f);
                }
                // Runs on every edit of either field so SUBMIT follows the current sum.
                validateSum(cashEditText, creditEditText);
                isUpdating = false;
            }
        };
        cashEditText.addTextChangedListener(swapEnablerWatcher);
        creditEditText.addTextChangedListener(swapEnablerWatcher);

        AlertDialog.Builder builder = new AlertDialog.Builder(EnterTipAmountActivity.this);
        builder.setTitle("Split tip");
        builder.setPositiveButton("SUBMIT", (dialog, which) -> {

            calculatorDialog.dismiss();

            // Both fields are parsed without a check of their own. The button path relies on
            // validateSum having enabled SUBMIT only when both are numeric.
            String cashTip = cashEditText.getText().toString();
            String creditTip = creditEditText.getText().toString();
            Double cash = Double.parseDouble(cashTip);
            Double credit = Double.parseDouble(creditTip);

            Intent returnIntent = new Intent();
            returnIntent.putExtra("cashTipAmount", cash);
            returnIntent.putExtra("creditTipAmount", credit);
            // Example: cash 3.00 and credit 2.50 return 3.0, 2.5 and a total of 5.5.
            returnIntent.putExtra("tipAmount", cash + credit); // Put in here as the total amount, just like in the other dialog.

            setResult(RESULT_OK, returnIntent);
            finish();
        });
        builder.setNegativeButton("Cancel", null);
        builder.setView(view);

        calculatorDialog = builder.create();
        ActivityHelper.styleDialogWindow(calculatorDialog, this);
        calculatorDialog.show();
        calculatorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false); // Disable submit button until user enters a valid tip amount
        calculatorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(0.2f);
        ActivityHelper.setEnterSubmitsDialog(creditEditText, calculatorDialog);
    }

    private void onCalculateTipClicked(View view) { showCalculateTipDialog(); }

    private void onSplitTipClicked(View view) { showSplitTipDialog(); }

    /**
     * Toggles a leading minus on the raw string. Example: "12" becomes "-12" and "-12" becomes
     * "12". An empty entry becomes "-", which a second press clears back to "" with "0" shown.
     */
    private void toggleSign(View view) {
        if (enteredAmount.equals("-")) {
            enteredAmount = "";
            displayTextView.setText("0");
        } else if (enteredAmount.startsWith("-")) {
            enteredAmount = enteredAmount.replace("-", "");
            displayTextView.setText(enteredAmount);
        } else {
            enteredAmount = "-" + enteredAmount;
            displayTextView.setText(enteredAmount);
        }
        ActivityHelper.vibrateOnKeypress(this, prefs);
    }

    /**
     * Example: "12.34" is refused because two characters follow the point, while "12.3" may take
     * one more. "123456" is refused while "12345" may grow to six. "12345." still accepts digits,
     * because the second pattern needs a last character that is not a point.
     */
    private boolean canAppendDigit(String enteredAmount) {
        return !enteredAmount.matches(".*\\.\\w{2,}") && !enteredAmount.matches("-*\\w{5,}[^.]"); // At most two digits after the decimal point, and at most six digits without one.
    }

    /**
     * Looks up the keypad views and wires each one to its handler. paymentTypeButton is assigned
     * here and must be set before updatePaymentIcon runs.
     */
    private void bindButtons() {
        // Number buttons and decimal point button:
        Button button_1 = findViewById(R.id.button_1);
        Button button_2 = findViewById(R.id.button_2);
        Button button_3 = findViewById(R.id.button_3);
        Button button_4 = findViewById(R.id.button_4);
        Button button_5 = findViewById(R.id.button_5);
        Button button_6 = findViewById(R.id.button_6);
        Button button_7 = findViewById(R.id.button_7);
        Button button_8 = findViewById(R.id.button_8);
        Button button_9 = findViewById(R.id.button_9);
        Button button_0 = findViewById(R.id.button_0);
        ImageButton button_decimal = findViewById(R.id.button_decimal);

        // Switch button
        paymentTypeButton = findViewById(R.id.change_payment_type_button);
        // Relies on paymentSwitchChecked and displayTextView, which onCreate sets before calling
        // bindButtons.
        updatePaymentIcon(); // Show the saved payment type.

        // Miscellaneous buttons:
        ImageButton deleteDigitButton = findViewById(R.id.button_delete);
        Button finishedButton = findViewById(R.id.button_done);

        // Set on click listeners
        button_1.setOnClickListener(view -> { appendOne(view); });
        button_2.setOnClickListener(view -> { appendTwo(view); });
        button_3.setOnClickListener(view -> { appendThree(view); });
        button_4.setOnClickListener(view -> { appendFour(view); });
        button_5.setOnClickListener(view -> { appendFive(view); });
        button_6.setOnClickListener(view -> { appendSix(view); });
        button_7.setOnClickListener(view -> { appendSeven(view); });
        button_8.setOnClickListener(view -> { appendEight(view); });
        button_9.setOnClickListener(view -> { appendNine(view); });
        button_0.setOnClickListener(view -> { appendZero(view); });
        button_decimal.setOnClickListener(view -> { appendDecimalPoint(view); });
        paymentTypeButton.setOnClickListener(view -> togglePaymentType(view));
        deleteDigitButton.setOnClickListener(view -> { deleteLastDigit(view); });
        // A long press clears the whole entry, while a short press deletes one character.
        deleteDigitButton.setOnLongClickListener(view -> clearAmount(finishedButton, view));
        finishedButton.setOnClickListener(this::submitTip);
        findViewById(R.id.calculate_tip_image_button).setOnClickListener(this::onCalculateTipClicked);
        findViewById(R.id.split_tip_button).setOnClickListener(this::onSplitTipClicked);
        findViewById(R.id.plus_minus_image_button).setOnClickListener(this::toggleSign);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Preferences are loaded first because the theme is applied from them ahead of
        // super.onCreate and view inflation.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ActivityHelper.applyThemePreference(prefs);
        super.onCreate(savedInstanceState);
        ActivityHelper.applyStatusAndNavBarStyle(this);
        setContentView(R.layout.activity_enter_tip_amount);
        setTitle("Enter tip amount");
        Toolbar toolbar = findViewById(R.id.top_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Defaults to true when nothing was saved. It is read before bindButtons because
        // updatePaymentIcon depends on it.
        paymentSwitchChecked = prefs.getBoolean("user_selected-payment-switch-checked1", true);

        displayTextView = findViewById(R.id.tip_amount_value_text_view);

        bindButtons();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            // Up behaves like Back. No result is set on this path, so the caller receives
            // RESULT_CANCELED.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both are dismissed when the activity stops so neither outlives its window.
        if (calculatorDialog != null) {
            calculatorDialog.dismiss();
        }
        if (tooltip != null) {
            tooltip.dismiss();
        }
    }
}
