/*
 * Edits the default text message and the rule for appending an order's price, both kept in shared
 * preferences as "default-text-message" and the int "include-price" (0 never, 2 always, 1 cash
 * only). onCreate loads both into the text field and radio group. Preview combines the typed text
 * with a suffix built from sample prices and opens the messaging app through sendTextMessage. Save
 * maps the checked button back to 0, 1 or 2, writes both preferences, returns RESULT_OK and
 * finishes. sendTextMessage and priceSuffix are static so other screens can build and send the
 * same message.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

public class TextMessageActivity extends AppCompatActivity {

    SharedPreferences preferences;
    EditText messageInput;
    RadioGroup radioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ActivityHelper.applyThemePreference(preferences);
        super.onCreate(savedInstanceState);

        ActivityHelper.applyStatusAndNavBarStyle(this);

        setContentView(R.layout.activity_text_message);
        setTitle("Default text message");

        Toolbar toolbar = findViewById(R.id.top_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        messageInput = findViewById(R.id.default_text_message_alert_dialog_edit_text);
        messageInput.setText(preferences.getString("default-text-message", ""));

        radioGroup = findViewById(R.id.include_order_price_radioGroup);
        // Any stored value other than 0 or 2 checks the cash-only button.
        switch (preferences.getInt("include-price", 0)) {
            case 0: {
                radioGroup.check(R.id.include_order_price_never_radioButton);
                break;
            }
            case 2: {
                radioGroup.check(R.id.include_order_price_always_radioButton);
                break;
            }
            default: {
                radioGroup.check(R.id.include_order_price_cash_only_radioButton);
                break;
            }
        }

        findViewById(R.id.preview_text_message_button).setOnClickListener(this::onPreviewClicked);

        findViewById(R.id.save_text_message_button).setOnClickListener(this::onSaveClicked);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onPreviewClicked(View view) {
        sendPreviewMessage();
    }

    private void onSaveClicked(View view) {
        saveSettings();
    }

    private void sendPreviewMessage() {
        // The preview goes to a sample number with sample prices, so the message shown is what an
        // order would produce.
        sendTextMessage(this, "+1 555 555 0100", messageInput.getText().toString() + buildPriceSuffix());
    }

    /** Opens the SMS app with a message to the number (the preview's and the start screen's). */
    static void sendTextMessage(Activity activity, String phoneNumber, String message) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The smsto scheme limits the chooser to messaging apps, and the sms_body extra prefills
        // the text.
        intent.setData(Uri.parse("smsto:" + phoneNumber));
        intent.putExtra("sms_body", message);
        try {
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            ActivityHelper.showSnackbar(activity,
                    null,
                    4500,
                    true,
                    new SpannableString("No SMS app installed on your device"),
                    false,
                    "DISMISS",
                    null
            );
        }
    }

    private String buildPriceSuffix() {
        // Cash-only is the default: a cash price of 23.02 and no credit price, so the preview ends
        // with a single "(cash)" line.
        String priceSuffix = priceSuffix(1, "$", "23.02", "");
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.include_order_price_never_radioButton: {
                priceSuffix = "";
                break;
            }
            case R.id.include_order_price_always_radioButton: {
                // Always passes an empty cash price and a credit price of 17.23.
                priceSuffix = priceSuffix(2, "$", "", "17.23");
                break;
            }
        }
        return priceSuffix;
    }

    /**
     * The order's price that ends a message, under include-price: 0 never, 2 always, anything else
     * only its part paid in cash. Prices that aren't entered are left out.
     */
    static String priceSuffix(int includePrice, String currencySymbol, String cashPrice, String creditPrice) {
        // Lines are appended one by one; if neither price qualifies the result stays empty and no
        // "Total:" header is added.
        String total = "";
        if (includePrice != 0 && ActivityHelper.isNonNegativeNumber(cashPrice)) {
            total += "\n" + currencySymbol + ActivityHelper.formatTwoDecimals(Double.parseDouble(cashPrice)) + " (cash)";
        }
        if (includePrice == 2 && ActivityHelper.isNonNegativeNumber(creditPrice)) {
            total += "\n" + currencySymbol + ActivityHelper.formatTwoDecimals(Double.parseDouble(creditPrice)) + " (credit)";
        }
        return total.isEmpty() ? "" : "\n\nTotal:" + total;
    }

    private void saveSettings() {
        String defaultMessage = messageInput.getText().toString();
        // 1 (cash only) covers the cash-only button and the case where no button is checked.
        int includePriceInMessage = 1;
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.include_order_price_never_radioButton: {
                includePriceInMessage = 0;
                break;
            }
            case R.id.include_order_price_always_radioButton: {
                includePriceInMessage = 2;
                break;
            }
        }
        preferences.edit()
                .putString("default-text-message", defaultMessage)
                .putInt("include-price", includePriceInMessage)
                .apply();
        // RESULT_OK tells the calling screen that the message settings were saved.
        setResult(RESULT_OK, new Intent());
        finish();
    }

}
