/*
 * Shows the app's advanced settings screen: each row displays the current value of one entry in
 * the default SharedPreferences and opens a dialog or another screen to change it. onCreate fills
 * every summary from the stored values and wires each row to a handler. The dialog builders keep
 * the open dialog in one shared field, and each of them dismisses whatever that field still holds
 * before building a new one. Radio dialogs save on the first tap and close themselves, while text
 * and slider dialogs save only from their SUBMIT or DEFAULT buttons, updating both the preference
 * and the visible summary. Changes to the distance unit, the navigate-to-all flag and the currency
 * symbol set a flag that makes leaving the screen report RESULT_OK to its caller.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.preference.PreferenceManager;

import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Summary text and dialog prefill each fall back to their own default when a key is missing, so
 * both must use the same default; for example, location accuracy falls back to 20 in onCreate, in
 * the dialog prefill and in the DEFAULT button.
 */
public class AdvancedSettingsActivity extends AppCompatActivity {

   /**
    * The dialog most recently built by a show method. Radio handlers and text watchers reach the
    * dialog through this field, so it is assigned right after create() and before show(), ahead of
    * any click or text change that could use it.
    */
   AlertDialog dialog;
   /**
    * Set only by the distance unit, navigate-to-all and currency handlers; onBackPressed turns it
    * into a RESULT_OK result for the caller.
    */
   boolean settingsChanged = false;
   /**
    * Assigned false in onCreate, so the Pro-only shortcut entries are not added to the button
    * shortcut lists in this activity.
    */
   private boolean isPro;
   /**
    * Default shared preferences, loaded first in onCreate and used by every handler. Writes use
    * apply(), which updates the in-memory values at once, so a summary rebuilt right after a write
    * sees the new value.
    */
   SharedPreferences preferences;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // Loaded before super.onCreate because the theme helper on the next line reads it, and the
      // theme is applied ahead of the base class setup and the layout inflation.
      preferences = PreferenceManager.getDefaultSharedPreferences(this);
      ActivityHelper.applyThemePreference(preferences);
      super.onCreate(savedInstanceState);
      ActivityHelper.applyStatusAndNavBarStyle(this);
      this.setContentView(R.layout.activity_advanced_settings);
      setTitle("Advanced settings");
      Toolbar topToolbar = findViewById(R.id.top_toolbar);
      this.setSupportActionBar(topToolbar);
      // A tap on the up arrow reaches onOptionsItemSelected as android.R.id.home.
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      
      // Pro state is fixed to false here, and the notice beside the alert sounds row is made
      // visible to match.
      isPro = false;
      findViewById(R.id.settings_pro_feature_alert_sounds_text_view).setVisibility(View.VISIBLE);
      
      ((NestedScrollView) this.findViewById(R.id.advanced_settings_nested_scroll_view)).setOnScrollChangeListener((NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) -> {
         // The toolbar lies flat only when the content is scrolled to the very top; any other
         // offset raises it to an elevation of 8 pixels so it casts a shadow over the content.
         topToolbar.setElevation(scrollY == 0 ? 0 : 8);
      });

      // Each of these views shows the stored value of one setting; the block below pairs each
      // row's click handler with the initial text of its summary.
      TextView voiceInputDelaySummaryTextView = findViewById(R.id.voice_input_delay_summary_text_view);
      TextView quickActionPromptsSummaryTextView = findViewById(R.id.quick_action_prompts_summary_text_view);
      TextView defaultTextMessageSummaryTextView = findViewById(R.id.default_text_message_summary_text_view);
      TextView locationAccuracyThresholdSummaryTextView = findViewById(R.id.location_accuracy_threshold_summary_text_view);
      TextView showNavigateToAllSummaryTextView = findViewById(R.id.show_navigate_to_all_summary_text_view);
      TextView distanceUnitSummaryTextView = findViewById(R.id.distance_unit_summary_text_view);
      TextView defaultPaymentTypeSummaryTextView = findViewById(R.id.default_payment_type_summary_text_view);
      TextView networkAccessSummaryTextView = findViewById(R.id.network_access_summary_text_view);
      TextView navigationAppSummaryTextView = findViewById(R.id.navigation_app_summary_text_view);
      TextView adjustDrivingDistanceEstimateSummaryTextView = findViewById(R.id.adjust_driving_distance_estimate_summary_text_view);
      TextView vibrateOnKeypressSummaryTextView = findViewById(R.id.vibrate_on_keypress_summary_text_view);
      TextView currencySymbolSummaryTextview = findViewById(R.id.currency_symbol_summary_text_view);
      TextView alertSoundsSummaryTextView = findViewById(R.id.alert_sounds_summary_text_view);
      TextView shareAnalyticsSummaryTextView = findViewById(R.id.share_analytics_data_summary_text_view);

      findViewById(R.id.voice_input_delay_linear_layout).setOnClickListener(v -> onVoiceInputDelayClick(v));

      int voiceInputDelay = preferences.getInt("delay-for-speech-recognizer-in-millis", 0);
      // A delay of zero reads as "None"; any other value, for example 1500, reads as "1500
      // milliseconds". saveVoiceInputDelay uses the same format.
      voiceInputDelaySummaryTextView.setText(voiceInputDelay == 0 ? "None" : voiceInputDelay + " milliseconds");

      findViewById(R.id.quick_action_prompts_linear_layout).setOnClickListener((final View view) -> onQuickActionPromptsClick(view));
      // The stored string is shown as it is, so it must be one of the four labels that the quick
      // action dialog writes.
      quickActionPromptsSummaryTextView.setText(preferences.getString("quick-actions-option-chosen", "All enabled"));

      // This row has no summary; its stored choices are read back only when its dialog opens.
      findViewById(R.id.button_shortcut_actions_linear_layout).setOnClickListener((final View view) -> onButtonShortcutClick(view));

      findViewById(R.id.voice_corrections_linear_layout).setOnClickListener(v -> openVoiceCorrections(v));

      findViewById(R.id.location_accuracy_threshold_linear_layout).setOnClickListener(v -> onLocationAccuracyClick(v));
      // Defaults to 20 meters, the same value used by the dialog prefill and its DEFAULT button.
      locationAccuracyThresholdSummaryTextView.setText(preferences.getInt("location-accuracy-threshold", 20) + " meters");

      findViewById(R.id.default_payment_method_linear_layout).setOnClickListener(v -> onDefaultPaymentClick(v));
      defaultPaymentTypeSummaryTextView.setText(preferences.getString("default-position-of-payment-type-slider", "Credit"));

      findViewById(R.id.distance_unit_linear_layout).setOnClickListener(v -> onDistanceUnitClick(v));
      // Miles is the default when the key is absent; every unit-dependent calculation below uses
      // the same default.
      distanceUnitSummaryTextView.setText(preferences.getBoolean("using-miles", true) ? "Miles" : "Kilometers");

      findViewById(R.id.network_access_linear_layout).setOnClickListener(v -> onNetworkAccessClick(v));
      networkAccessSummaryTextView.setText(preferences.getBoolean("network-access-enabled", true) ? "Enabled" : "Disabled");

      findViewById(R.id.navigation_app_linear_layout).setOnClickListener(v -> onNavigationAppClick(v));
      // A stored true shows Google Maps and false shows Waze.
      navigationAppSummaryTextView.setText(preferences.getBoolean("navigate-using-google-maps", true) ? "Google Maps" : "Waze");

      findViewById(R.id.default_text_message_linear_layout).setOnClickListener(v -> openTextMessageSettings(v));
      String textMessage = preferences.getString("default-text-message", "None");
      // An empty stored message, like a missing key through its default, is shown as "None";
      // onActivityResult repeats this after the message editor returns.
      defaultTextMessageSummaryTextView.setText(textMessage.equals("") ? "None" : textMessage);

      findViewById(R.id.adjust_driving_distance_estimate_linear_layout).setOnClickListener(v -> onDrivingDistanceClick(v));
      // The stored factor becomes a signed whole percentage, rounded to the nearest point. For
      // example, "1.09" × 100 = 109.00000000000001, minus 100 gives 9, which is shown as "+9%".
      // Zero and negative values get no plus sign.
      int fudgePercent = (int) Math.round(Double.parseDouble(preferences.getString("fudge-factor", "1.09")) * 100) - 100;
      if (fudgePercent > 0) adjustDrivingDistanceEstimateSummaryTextView.setText("+" + fudgePercent + "%");
      else adjustDrivingDistanceEstimateSummaryTextView.setText(fudgePercent + "%");

      findViewById(R.id.store_radius_linear_layout).setOnClickListener(v -> onStoreRadiusClick(v));
      // The radius summary is derived from the stored meters and the current unit, so it is built
      // by a helper that the unit and radius handlers also call.
      updateStoreRadiusSummary();

      findViewById(R.id.vibrate_on_keypress_linear_layout).setOnClickListener(v -> onVibrateClick(v));
      vibrateOnKeypressSummaryTextView.setText(preferences.getBoolean("vibrate-on-keypress-enabled", true) ? "Enabled" : "Disabled");

      findViewById(R.id.show_navigate_to_all_linear_layout).setOnClickListener(v -> onNavigateAllClick(v));
      // nav-all defaults to false, so the option starts out shown as hidden.
      showNavigateToAllSummaryTextView.setText(preferences.getBoolean("nav-all", false) ? "Visible" : "Hidden");

      findViewById(R.id.currency_symbol_linear_layout).setOnClickListener(v -> onCurrencySymbolClick(v));
      // The symbol comes from ActivityHelper.getCurrencySymbol rather than from the raw key; the
      // currency dialog uses the same helper for its prefill and its fallback.
      currencySymbolSummaryTextview.setText(ActivityHelper.getCurrencySymbol(preferences));

      findViewById(R.id.alert_sounds_alert_linear_layout).setOnClickListener(v -> onAlertSoundsClick(v));
      // The summary is fixed text rather than a stored value, because this row only opens the Pro
      // prompt.
      alertSoundsSummaryTextView.setText("All disabled");

      findViewById(R.id.share_analytics_data_linear_layout).setOnClickListener(v -> onShareAnalyticsClick(v));
      // Analytics sharing defaults to enabled when the key is absent.
      shareAnalyticsSummaryTextView.setText(preferences.getBoolean("share-analytics-data-enabled", true) ? "Enabled" : "Disabled");
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // 1443 is the request code passed by openTextMessageSettings. The summary is refreshed from
      // preferences whatever the result code is, so it shows whatever message the editor left
      // stored.
      if (requestCode == 1443) {
         String textMessage = preferences.getString("default-text-message", "None");
         ((TextView) this.findViewById(R.id.default_text_message_summary_text_view)).setText(textMessage.equals("") ? "None" : textMessage);
      }
   }

   /**
    * The row click handlers from here down to onShareAnalyticsClick each forward to a dialog
    * builder, start another screen or show the Pro prompt; none of them reads its View argument.
    */
   private void onButtonShortcutClick(View v) {
      showButtonShortcutDialog();
   }

   private void onVoiceInputDelayClick(View v) {
      showVoiceInputDelayDialog();
   }

   private void onQuickActionPromptsClick(View v) {
      showQuickActionPromptsDialog();
   }

   private void openVoiceCorrections(View view) {
      // Voice corrections open in their own screen with no result requested, so nothing here is
      // refreshed when it closes.
      startActivity(new Intent(this, VoiceCorrectionsActivity.class));
   }

   private void onLocationAccuracyClick(View v) {
      showLocationAccuracyDialog();
   }

   private void onDefaultPaymentClick(View v) {
      showPaymentSliderDialog();
   }

   private void onDistanceUnitClick(View v) {
      showDistanceUnitDialog();
   }

   private void onNetworkAccessClick(View v) {
      showNetworkAccessDialog();
   }

   private void onNavigationAppClick(View v) {
      showNavigationAppDialog();
   }

   private void openTextMessageSettings(View view) {
      Intent intent = new Intent(this, TextMessageActivity.class);
      // Started for a result with request code 1443 so that onActivityResult can refresh the
      // default text message summary on return.
      startActivityForResult(intent, 1443);
   }

   private void onDrivingDistanceClick(View v) {
      showDrivingDistanceDialog();
   }

   private void onStoreRadiusClick(View v) {
      showStoreRadiusDialog();
   }

   private void onVibrateClick(View v) {
      showVibrateDialog();
   }

   private void onNavigateAllClick(View v) {
      showNavigateAllDialog();
   }

   private void onCurrencySymbolClick(View v) {
      showCurrencySymbolDialog();
   }

   private void onAlertSoundsClick(View v) {
      // Passes the current dialog field to ActivityHelper.showProDialog along with a title and
      // message; no preference is changed here.
      ActivityHelper.showProDialog(this, dialog,
              "Pro feature",
              "Pro users can opt to hear an audio alert whenever they enter the phone number of an existing customer, or whenever they enter an address with previous orders.\n\n" +
                      "Please note that the Pro version is a separate app. Your data will not carry over to that version.");
   }

   private void onShareAnalyticsClick(View v) {
      showShareAnalyticsDialog();
   }

   /**
    * Builds an input dialog for the speech recognizer delay in milliseconds. The field is
    * prefilled from the stored value, SUBMIT is enabled only for numeric input below 5000, DEFAULT
    * resets to zero and Cancel leaves the preference alone.
    */
   private void showVoiceInputDelayDialog() {
      // Any dialog still open is dismissed before the field is overwritten, so the field is not
      // left pointing away from a dialog that is still showing.
      if (dialog != null) {
         dialog.dismiss();
      }
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      final View voiceInputDelayLayout = LayoutInflater.from(this).inflate(R.layout.settings_voice_input_delay_alert_dialog, findViewById(R.id.voice_input_delay_dialog_root_layout));
      final EditText valueToLimitEditText = voiceInputDelayLayout.findViewById(R.id.voice_input_delay_value_edit_text);
      // The prefill is set before the watcher is attached, so it does not run the SUBMIT check and
      // the button starts enabled.
      valueToLimitEditText.setText("" + preferences.getInt("delay-for-speech-recognizer-in-millis", 0));
      valueToLimitEditText.requestFocus();
      dialogBuilder.setTitle("Voice input delay");
      // SUBMIT hands the field to saveVoiceInputDelay, which parses it; the watcher below keeps
      // SUBMIT disabled while the text would be rejected.
      dialogBuilder.setPositiveButton("SUBMIT", (DialogInterface dialog2, int which) -> saveVoiceInputDelay(valueToLimitEditText, dialog2, which));
      valueToLimitEditText.addTextChangedListener(new TextWatcher() {

         // Re-entry guard: while one afterTextChanged call is running, a nested call returns at
         // once.
         boolean updating = false;

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {

         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {

         }

         @Override
         public void afterTextChanged(Editable editable) {
            if (updating) {
               return;
            }
            updating = true;
            // Rejects text that ActivityHelper.isNumeric refuses or that parses to 5000 or more;
            // isNumeric is checked first, so parseInt only sees text that passed it. For example,
            // "4999" enables SUBMIT and "5000" disables it.
            if (!ActivityHelper.isNumeric(valueToLimitEditText.getText().toString()) || Integer.parseInt(valueToLimitEditText.getText().toString()) >= 5000) {
               // Lowering the alpha of the SUBMIT button makes the disabled state visible.
               dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
               dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(0.2f);
            } else {
               dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
               dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(1.0f);
            }
            updating = false;
         }
      });
      dialogBuilder.setNegativeButton("Cancel", null);
      // DEFAULT stores a delay of zero, which the summary shows as "None".
      dialogBuilder.setNeutralButton("DEFAULT", (dialog2, which) -> resetVoiceInputDelay(dialog2, which));
      dialogBuilder.setView(voiceInputDelayLayout);
      dialog = dialogBuilder.create();
      ActivityHelper.styleDialogWindow(dialog, this);
      dialog.show();
      // Called after show() because the dialog's buttons are created only once it is shown; the
      // helper receives both the field and the shown dialog.
      ActivityHelper.setEnterSubmitsDialog(valueToLimitEditText, dialog);
   }

   /**
    * Runs only from an enabled SUBMIT, so the text is either the unedited prefill or input that
    * passed the watcher's check. The summary and the preference are updated together, with the
    * same formatting as onCreate.
    */
   private void saveVoiceInputDelay(EditText editText, DialogInterface dialog, int which) {
      int millis = Integer.parseInt(editText.getText().toString());
      ((TextView) findViewById(R.id.voice_input_delay_summary_text_view)).setText(millis == 0 ? "None" : millis + " milliseconds");
      preferences.edit().putInt("delay-for-speech-recognizer-in-millis", millis).apply();
   }

   /**
    * Writes the default of zero and sets the summary to "None" directly rather than reading the
    * preference back.
    */
   private void resetVoiceInputDelay(DialogInterface dialog, int which) {
      ((TextView) findViewById(R.id.voice_input_delay_summary_text_view)).setText("None");
      preferences.edit().putInt("delay-for-speech-recognizer-in-millis", 0).apply();
   }

   /**
    * Radio dialog with no buttons: the current choice is checked from the stored label, and
    * tapping any option saves that label, updates the summary and dismisses the dialog.
    */
   private void showQuickActionPromptsDialog() {
      if (dialog != null) {
         dialog.dismiss();
      }
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      final View quickActionPromptsDialogLayout = LayoutInflater.from(this).inflate(R.layout.settings_quick_action_prompts_alert_dialog, findViewById(R.id.quick_action_prompts_alert_dialog_root_layout));
      final RadioGroup quickActionPromptsRadioGroup = quickActionPromptsDialogLayout.findViewById(R.id.quick_actions_radio_group);

      // Maps each stored label to its radio button; a label outside the four cases leaves the
      // group with nothing checked.
      switch (preferences.getString("quick-actions-option-chosen", "All enabled")) {
         case "All enabled": {
            quickActionPromptsRadioGroup.check(R.id.quick_actions_enabled_for_both);
            break;
         }
         case "All disabled": {
            quickActionPromptsRadioGroup.check(R.id.quick_actions_disabled_for_both);
            break;
         }
         case "Enabled for phone numbers": {
            quickActionPromptsRadioGroup.check(R.id.quick_actions_enabled_for_phone_numbers);
            break;
         }
         case "Enabled for delivery addresses": {
            quickActionPromptsRadioGroup.check(R.id.quick_actions_enabled_for_delivery_addresses);
            break;
         }
      }

      dialogBuilder.setTitle("Quick action prompts");

      final TextView quickActionPromptsSummaryTextView = findViewById(R.id.quick_action_prompts_summary_text_view);

      // Click listeners are used rather than a checked-change listener, so the check() call above
      // does not trigger a save, and tapping the option that is already checked still saves and
      // closes the dialog.
      quickActionPromptsRadioGroup.findViewById(R.id.quick_actions_enabled_for_both).setOnClickListener((final View view) -> selectAllQuickActions(quickActionPromptsSummaryTextView, view));
      quickActionPromptsRadioGroup.findViewById(R.id.quick_actions_enabled_for_phone_numbers).setOnClickListener((final View view) -> selectQuickActionsPhoneNumbers(quickActionPromptsSummaryTextView, view));
      quickActionPromptsRadioGroup.findViewById(R.id.quick_actions_enabled_for_delivery_addresses).setOnClickListener((final View view) -> selectQuickActionsDeliveryAddresses(quickActionPromptsSummaryTextView, view));
      quickActionPromptsRadioGroup.findViewById(R.id.quick_actions_disabled_for_both).setOnClickListener((final View view) -> selectQuickActionsDisabled(quickActionPromptsSummaryTextView, view));

      dialogBuilder.setView(quickActionPromptsDialogLayout);
      dialog = dialogBuilder.create();
      dialog.show();
   }

   /**
    * The four select handlers share one shape: write the label, mirror it in the summary, and
    * close the dialog through the shared field. Their labels must match the cases in
    * showQuickActionPromptsDialog, because the stored text is also what onCreate shows.
    */
   private void selectAllQuickActions(TextView quickActionPromptsSummaryTextView, View view) {
      preferences.edit().putString("quick-actions-option-chosen", "All enabled").apply();
      quickActionPromptsSummaryTextView.setText("All enabled");
      dialog.dismiss();
   }

   private void selectQuickActionsPhoneNumbers(TextView quickActionPromptsSummaryTextView, View view) {
      preferences.edit().putString("quick-actions-option-chosen", "Enabled for phone numbers").apply();
      quickActionPromptsSummaryTextView.setText("Enabled for phone numbers");
      dialog.dismiss();
   }

   private void selectQuickActionsDeliveryAddresses(TextView quickActionPromptsSummaryTextView, View view) {
      preferences.edit().putString("quick-actions-option-chosen", "Enabled for delivery addresses").apply();
      quickActionPromptsSummaryTextView.setText("Enabled for delivery addresses");
      dialog.dismiss();
   }

   private void selectQuickActionsDisabled(TextView quickActionPromptsSummaryTextView, View view) {
      preferences.edit().putString("quick-actions-option-chosen", "All disabled").apply();
      quickActionPromptsSummaryTextView.setText("All disabled");
      dialog.dismiss();
   }

   /**
    * Builds two spinners, one for the phone number button's action and one for the delivery
    * address button's action, each preselected from its stored label. Nothing is saved until
    * SUBMIT, which stores the labels that are selected at that moment.
    */
   private void showButtonShortcutDialog() {
      if (dialog != null) {
         dialog.dismiss();
      }
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      final View buttonShortcutActionsLayout = LayoutInflater.from(this).inflate(R.layout.button_shortcut_actions_alert_dialog_layout, findViewById(R.id.button_shortcut_actions_alert_dialog__root_layout));
      dialogBuilder.setTitle("Button shortcut actions");
      final List<String> buttonShortcutItems = new ArrayList<>();
      buttonShortcutItems.add("Dial number");
      buttonShortcutItems.add("Send text message");
      buttonShortcutItems.add("Change number");
      buttonShortcutItems.add("Clear number");
      // Pro-only entries are appended only when isPro is true, and onCreate sets it to false.
      if (isPro) {
         buttonShortcutItems.add("Customer profile");
      }
      // The spinner position is the stored label's index in this list; for example, "Clear number"
      // gives 3. indexOf yields -1 for a label that is not in the list.
      final int selectedNumberShortcutIndex = buttonShortcutItems.indexOf(preferences.getString("phone_shortcut", "Dial number"));
      final Spinner customerPhoneNumberSpinner = buttonShortcutActionsLayout.findViewById(R.id.customer_phone_number_spinner);
      // The width is given in dp and converted to pixels by the helper, since setDropDownWidth
      // takes pixels.
      customerPhoneNumberSpinner.setDropDownWidth(ActivityHelper.dpToPx(234.0F, this));
      ArrayAdapter<String> phoneSpinnerAdapter = new ArrayAdapter<>(this, R.layout.button_shortcut_actions_spinner_selected_item_layout, buttonShortcutItems);
      phoneSpinnerAdapter.setDropDownViewResource(R.layout.button_shortcut_actions_spinner_dropdown_item_layout);
      customerPhoneNumberSpinner.setAdapter(phoneSpinnerAdapter);
      customerPhoneNumberSpinner.setSelection(selectedNumberShortcutIndex);
      // A tap anywhere on the surrounding row opens the spinner, not only a tap on the spinner
      // itself.
      buttonShortcutActionsLayout.findViewById(R.id.customer_phone_number_spinner_linearLayout).setOnClickListener(v -> customerPhoneNumberSpinner.performClick());

      final List<String> deliveryAddressShortcutItems = new ArrayList<>();
      deliveryAddressShortcutItems.add("Start navigation");
      deliveryAddressShortcutItems.add("Change address");
      deliveryAddressShortcutItems.add("Clear address");
      if (isPro) {
         deliveryAddressShortcutItems.add("Nearby orders");
      }
      // Same lookup as for the phone list; for example, "Clear address" gives index 2.
      final int selectedAddressShortcutIndex = deliveryAddressShortcutItems.indexOf(preferences.getString("address_shortcut", "Start navigation"));
      final Spinner deliveryAddressSpinner = buttonShortcutActionsLayout.findViewById(R.id.delivery_address_spinner);
      deliveryAddressSpinner.setDropDownWidth(ActivityHelper.dpToPx(234.0F, this));
      ArrayAdapter<String> addressSpinnerAdapter = new ArrayAdapter<>(this, R.layout.button_shortcut_actions_spinner_selected_item_layout, deliveryAddressShortcutItems);
      addressSpinnerAdapter.setDropDownViewResource(R.layout.button_shortcut_actions_spinner_dropdown_item_layout);
      deliveryAddressSpinner.setAdapter(addressSpinnerAdapter);
      deliveryAddressSpinner.setSelection(selectedAddressShortcutIndex);
      buttonShortcutActionsLayout.findViewById(R.id.delivery_address_spinner_linearLayout).setOnClickListener(v -> deliveryAddressSpinner.performClick());
      dialogBuilder.setPositiveButton("SUBMIT", (dialog2, which) -> saveButtonShortcuts(customerPhoneNumberSpinner, deliveryAddressSpinner, dialog2, which));
      dialogBuilder.setNegativeButton("CANCEL", null);

      dialogBuilder.setView(buttonShortcutActionsLayout);
      dialog = dialogBuilder.create();
      dialog.show();
   }

   private void saveButtonShortcuts(Spinner customerPhoneNumberSpinner, Spinner deliveryAddressSpinner, DialogInterface dialog, int which) {
      // Both labels are saved in one edit. The stored text is the visible item label, which is
      // what the dialog looks up with indexOf the next time it opens.
      preferences.edit().putString("phone_shortcut", (String) customerPhoneNumberSpinner.getSelectedItem()).putString("address_shortcut", (String)deliveryAddressSpinner.getSelectedItem()).apply();
   }

   /**
    * Input dialog for the location accuracy threshold in meters. SUBMIT accepts 5 to 999, DEFAULT
    * restores 20, and Cancel leaves the preference alone.
    */
   private void showLocationAccuracyDialog() {
      if (dialog != null) {
         dialog.dismiss();
      }
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      final View locationAccuracyThresholdDialogLayout = LayoutInflater.from(this).inflate(R.layout.settings_location_accuracy_threshold_alert_dialog, findViewById(R.id.location_accuracy_threshold_dialog_root_layout));
      final EditText valueToLimitEditText = locationAccuracyThresholdDialogLayout.findViewById(R.id.location_accuracy_threshold_value_edit_text);
      valueToLimitEditText.setText("" + preferences.getInt("location-accuracy-threshold", 20));
      valueToLimitEditText.requestFocus();
      dialogBuilder.setTitle("Location accuracy threshold");
      dialogBuilder.setPositiveButton("SUBMIT", (DialogInterface dialog2, int which) -> saveLocationAccuracy(valueToLimitEditText, dialog2, which));
      dialogBuilder.setNegativeButton("Cancel", null);
      valueToLimitEditText.addTextChangedListener(new TextWatcher() {

         boolean updating = false;

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {

         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {

         }

         @Override
         public void afterTextChanged(Editable editable) {
            if (updating) {
               return;
            }
            updating = true;
            // The accepted range is 5 to 999: "4" and "1000" disable SUBMIT, while "5" and "999"
            // enable it. isNumeric runs first, so both parses only see text that passed it.
            if (!ActivityHelper.isNumeric(valueToLimitEditText.getText().toString()) || Integer.parseInt(valueToLimitEditText.getText().toString()) >= 1000 || Integer.parseInt(valueToLimitEditText.getText().toString()) <= 4) {
               dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
               dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(0.2f);
            } else {
               dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
               dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(1.0f);
            }
            updating = false;
         }
      });
      // DEFAULT writes 20 and sets the summary text itself, matching the onCreate default.
      dialogBuilder.setNeutralButton("DEFAULT", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog2, int which) {
            ((TextView) findViewById(R.id.location_accuracy_threshold_summary_text_view)).setText("20 meters");
            preferences.edit().putInt("location-accuracy-threshold", 20).apply();
         }
      });
      dialogBuilder.setView(locationAccuracyThresholdDialogLayout);
      dialog = dialogBuilder.create();
      ActivityHelper.styleDialogWindow(dialog, this);
      dialog.show();
      ActivityHelper.setEnterSubmitsDialog(valueToLimitEditText, dialog);
   }

   /**
    * Parses the field and stores the meters, using the same "N meters" summary format as onCreate.
    */
   private void saveLocationAccuracy(EditText editText, DialogInterface dialog, int which) {
      int meters = Integer.parseInt(editText.getText().toString());
      ((TextView) findViewById(R.id.location_accuracy_threshold_summary_text_view)).setText(meters + " meters");
      preferences.edit().putInt("location-accuracy-threshold", meters).apply();
   }

   /**
    * Radio dialog for the starting position of the Payment method slider; each tap saves and
    * closes. The message is parsed as HTML so that the slider name can carry the bold coloured
    * markup from ActivityHelper.boldColoredText.
    */
   private void showPaymentSliderDialog() {
      if (dialog != null) {
         dialog.dismiss();
      }
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      final View paymentSliderDefaultPosition = LayoutInflater.from(this).inflate(R.layout.settings_payment_type_slider_default_position_alert_dialog, findViewById(R.id.payment_method_slider_default_position_alert_dialog_root_layout));
      Spanned message = Html.fromHtml("Choose the default position for the " + ActivityHelper.boldColoredText(this, "Payment method") + " slider:");
      ((TextView) paymentSliderDefaultPosition.findViewById(R.id.message_textView)).setText(message);
      final RadioGroup paymentMethodSliderDefaultPositionRadioGroup = paymentSliderDefaultPosition.findViewById(R.id.payment_method_slider_default_position_radio_group);

      // A stored label outside the three cases leaves no button checked.
      switch (preferences.getString("default-position-of-payment-type-slider", "Credit")) {
         case "Credit": {
            paymentMethodSliderDefaultPositionRadioGroup.check(R.id.payment_method_slider_default_position_credit);
            break;
         }
         case "Cash": {
            paymentMethodSliderDefaultPositionRadioGroup.check(R.id.payment_method_slider_default_position_cash);
            break;
         }
         case "Remember last selection": {
            paymentMethodSliderDefaultPositionRadioGroup.check(R.id.payment_method_slider_default_position_remember_last);
            break;
         }
      }

      dialogBuilder.setTitle("Default payment method");

      final TextView defaultPaymentTypeSummaryTextView = findViewById(R.id.default_payment_type_summary_text_view);

      // Click listeners rather than a checked-change listener, as in the quick action dialog, so
      // the check() above saves nothing and re-tapping the current choice still closes the dialog.
      paymentMethodSliderDefaultPositionRadioGroup.findViewById(R.id.payment_method_slider_default_position_remember_last).setOnClickListener((final View view) -> selectRememberLastPayment(defaultPaymentTypeSummaryTextView, view));
      paymentMethodSliderDefaultPositionRadioGroup.findViewById(R.id.payment_method_slider_default_position_cash).setOnClickListener((final View view) -> selectCashPayment(defaultPaymentTypeSummaryTextView, view));
      paymentMethodSliderDefaultPositionRadioGroup.findViewById(R.id.payment_method_slider_default_position_credit).setOnClickListener((final View view) -> selectCreditPayment(defaultPaymentTypeSummaryTextView, view));

      dialogBuilder.setView(paymentSliderDefaultPosition);
      dialog = dialogBuilder.create();
      dialog.show();
   }

   /**
    * Stores only the label and leaves the numbered payment switch keys unchanged.
    */
   private void selectRememberLastPayment(TextView defaultPaymentTypeSummaryTextView, View view) {
      preferences.edit().putString("default-position-of-payment-type-slider", "Remember last selection").apply();
      defaultPaymentTypeSummaryTextView.setText("Remember last selection");
      dialog.dismiss();
   }

   private void selectCashPayment(TextView defaultPaymentTypeSummaryTextView, View view) {
      preferences.edit().putString("default-position-of-payment-type-slider", "Cash").apply();
      // Also writes false to the twelve keys user_selected-payment-switch-checked1 through
      // user_selected-payment-switch-checked12, with a separate apply for each.
      // selectCreditPayment writes true to the same keys.
      for (int x = 1; x <= 12; x++) {
         preferences.edit().putBoolean("user_selected-payment-switch-checked" + x, false).apply();
      }
      defaultPaymentTypeSummaryTextView.setText("Cash");
      dialog.dismiss();
   }

   private void selectCreditPayment(TextView defaultPaymentTypeSummaryTextView, View view) {
      preferences.edit().putString("default-position-of-payment-type-slider", "Credit").apply();
      // Mirror of selectCashPayment: the same twelve keys are set to true.
      for (int x = 1; x <= 12; x++) {
         preferences.edit().putBoolean("user_selected-payment-switch-checked" + x, true).apply();
      }
      defaultPaymentTypeSummaryTextView.setText("Credit");
      dialog.dismiss();
   }

   /**
    * Radio dialog choosing miles or kilometers. The unit stored when the dialog opened is passed
    * to both handlers, so tapping the unit already in use only closes the dialog.
    */
   private void showDistanceUnitDialog() {
      if (dialog != null) {
         dialog.dismiss();
      }
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      final View distanceUnitDialogLayout = LayoutInflater.from(this).inflate(R.layout.settings_distance_unit_alert_dialog, findViewById(R.id.distance_unit_alert_dialog_root_layout));

      boolean usingMiles = preferences.getBoolean("using-miles", true);
      final RadioGroup distanceUnitRadioGroup = distanceUnitDialogLayout.findViewById(R.id.distance_unit_radio_group);
      if (usingMiles) {
         distanceUnitRadioGroup.check(R.id.distance_unit_miles);
      } else {
         distanceUnitRadioGroup.check(R.id.distance_unit_kilometers);
      }
      dialogBuilder.setTitle("Distance unit");

      final TextView distanceUnitSummaryTextView = findViewById(R.id.distance_unit_summary_text_view);

      distanceUnitRadioGroup.findViewById(R.id.distance_unit_miles).setOnClickListener((final View view) -> selectMiles(usingMiles, distanceUnitSummaryTextView, view));
      distanceUnitRadioGroup.findViewById(R.id.distance_unit_kilometers).setOnClickListener((final View view) -> selectKilometers(usingMiles, distanceUnitSummaryTextView, view));

      dialogBuilder.setView(distanceUnitDialogLayout);
      dialog = dialogBuilder.create();
      dialog.show();
   }

   /**
    * Switching to miles writes the flag first, then rebuilds the radius summary, which reads that
    * flag, and converts a stored per-distance pay rate if there is one.
    */
   private void selectMiles(boolean usingMiles, TextView distanceUnitSummaryTextView, View view) {
      if (!usingMiles) {
         preferences.edit().putBoolean("using-miles", true).apply();
         distanceUnitSummaryTextView.setText("Miles");
         // The stored radius is kept in meters and is not rewritten; only its displayed value
         // changes with the unit, so 26000 meters shows as 16 miles or 26 kilometers.
         updateStoreRadiusSummary();
         settingsChanged = true;
         // mileage-option-data is a comma-separated value whose first field names the option; with
         // the default "configure_later" there is only one field and no conversion happens.
         String[] mileagePayOption = preferences.getString("mileage-option-data", "configure_later").split(",");
         // Only the pay_per_mile option carries a rate in its second field. For example,
         // "pay_per_mile,0.50" per kilometer becomes 0.50 × 1.60934 = 0.80467 per mile before
         // formatting, 1.60934 being the number of kilometers in a mile.
         if (mileagePayOption[0].equals("pay_per_mile")) {
            // Convert mileage pay rates from kilometers to miles and save them.
            String payAmount = ActivityHelper.formatTwoDecimals(Double.parseDouble(mileagePayOption[1]) * 1.60934);
            preferences.edit().putString("mileage-option-data", "pay_per_mile," + payAmount).apply();
         }
      }
      dialog.dismiss();
   }

   /**
    * Reverse of selectMiles: the flag is cleared first so that updateStoreRadiusSummary reports
    * kilometers.
    */
   private void selectKilometers(boolean usingMiles, TextView distanceUnitSummaryTextView, View view) {
      if (usingMiles) {
         preferences.edit().putBoolean("using-miles", false).apply();
         distanceUnitSummaryTextView.setText("Kilometers");
         updateStoreRadiusSummary();
         settingsChanged = true;
         String[] mileagePayOption = preferences.getString("mileage-option-data", "configure_later").split(",");
         // Here the rate is divided: "pay_per_mile,0.80" per mile becomes 0.80 / 1.60934 ≈ 0.4971
         // per kilometer before formatting. The option keeps the name pay_per_mile in either unit.
         if (mileagePayOption[0].equals("pay_per_mile")) {
            // Convert mileage pay rates from miles to kilometers and save them.
            String payAmount = ActivityHelper.formatTwoDecimals(Double.parseDouble(mileagePayOption[1]) / 1.60934);
            preferences.edit().putString("mileage-option-data", "pay_per_mile," + payAmount).apply();
         }
      }
      dialog.dismiss();
   }

   /**
    * Radio dialog for network-access-enabled; each tap saves, updates the summary and closes the
    * dialog.
    */
   private void showNetworkAccessDialog() {
      if (dialog != null) {
         dialog.dismiss();
      }
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      final View networkAccessDialogLayout = LayoutInflater.from(this).inflate(R.layout.settings_network_access_alert_dialog, findViewById(R.id.network_access_alert_dialog_root_layout));
      final RadioGroup networkAccessRadioGroup = networkAccessDialogLayout.findViewById(R.id.network_access_radio_group);

      if (preferences.getBoolean("network-access-enabled", true)) {
         networkAccessRadioGroup.check(R.id.network_access_enabled);
      } else {
         networkAccessRadioGroup.check(R.id.network_access_disabled);
      }
      dialogBuilder.setTitle("Network access");

      final TextView networkAccessSummaryTextView = findViewById(R.id.network_access_summary_text_view);

      networkAccessRadioGroup.findViewById(R.id.network_access_enabled).setOnClickListener((final View view) -> enableNetworkAccess(networkAccessSummaryTextView, view));
      networkAccessRadioGroup.findViewById(R.id.network_access_disabled).setOnClickListener((final View view) -> disableNetworkAccess(networkAccessSummaryTextView, view));

      dialogBuilder.setView(networkAccessDialogLayout);
      dialog = dialogBuilder.create();
      dialog.show();
   }

   /**
    * Changes only the preference and the summary; settingsChanged is left as it is.
    */
   private void enableNetworkAccess(TextView networkAccessSummaryTextView, View view) {
      preferences.edit().putBoolean("network-access-enabled", true).apply();
      networkAccessSummaryTextView.setText("Enabled");
      dialog.dismiss();
   }

   private void disableNetworkAccess(TextView networkAccessSummaryTextView, View view) {
      preferences.edit().putBoolean("network-access-enabled", false).apply();
      networkAccessSummaryTextView.setText("Disabled");
      dialog.dismiss();
   }

   /**
    * Radio dialog storing true for Google Maps and false for Waze under
    * navigate-using-google-maps.
    */
   private void showNavigationAppDialog() {
      if (dialog != null) {
         dialog.dismiss();
      }
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      final View navigationAppDialogLayout = LayoutInflater.from(this).inflate(R.layout.settings_navigation_app_alert_dialog, findViewById(R.id.navigation_app_dialog_root_layout));
      final RadioGroup navigationAppRadioGroup = navigationAppDialogLayout.findViewById(R.id.navigation_app_radio_group);

      if (preferences.getBoolean("navigate-using-google-maps", true)) {
         navigationAppRadioGroup.check(R.id.google_maps_enabled);
      } else {
         navigationAppRadioGroup.check(R.id.waze_enabled);
      }
      dialogBuilder.setTitle("Navigation app");

      final TextView navigationAppSummaryTextView = findViewById(R.id.navigation_app_summary_text_view);

      navigationAppRadioGroup.findViewById(R.id.google_maps_enabled).setOnClickListener((final View view) -> selectGoogleMaps(navigationAppSummaryTextView, view));
      navigationAppRadioGroup.findViewById(R.id.waze_enabled).setOnClickListener((final View view) -> selectWaze(navigationAppSummaryTextView, view));

      dialogBuilder.setView(navigationAppDialogLayout);
      dialog = dialogBuilder.create();
      dialog.show();
   }

   private void selectGoogleMaps(TextView navigationAppSummaryTextView, View view) {
      preferences.edit().putBoolean("navigate-using-google-maps", true).apply();
      navigationAppSummaryTextView.setText("Google Maps");
      dialog.dismiss();
   }

   private void selectWaze(TextView navigationAppSummaryTextView, View view) {
      preferences.edit().putBoolean("navigate-using-google-maps", false).apply();
      navigationAppSummaryTextView.setText("Waze");
      dialog.dismiss();
   }

   /**
    * Slider dialog adjusting the stored driving distance factor between 0.75 and 1.25 in
    * whole-percent steps. The slider runs from 0 to 50 and the label beside it shows progress
    * minus 25 as a signed percentage; nothing is saved until SUBMIT or DEFAULT.
    */
   private void showDrivingDistanceDialog() {
      if (dialog != null) {
         dialog.dismiss();
      }
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      final View drivingDistanceEstimateDialogLayout = LayoutInflater.from(this).inflate(R.layout.settings_adjust_driving_distance_estimate_alert_dialog, findViewById(R.id.adjust_driving_distance_estimate_alert_dialog_root_layout));
      final TextView drivingDistanceEstimateSummaryTextView = findViewById(R.id.adjust_driving_distance_estimate_summary_text_view);
      final SeekBar drivingDistanceEstimateSeekBar = drivingDistanceEstimateDialogLayout.findViewById(R.id.adjust_driving_distance_estimate_seekbar);
      drivingDistanceEstimateSeekBar.setMax(50);
      // Starts from the stored factor: the default 1.09 gives progress 34, shown as "+9%".
      drivingDistanceEstimateSeekBar.setProgress(getDrivingDistanceSliderProgress());
      final TextView drivingDistanceEstimateValueTextView = drivingDistanceEstimateDialogLayout.findViewById(R.id.adjust_driving_distance_estimate_value_text_view);
      int fudgePercent = getDrivingDistanceSliderProgress() - 25; // Formatted value as a percentage, 0 to 50 become -25 to 25
      drivingDistanceEstimateValueTextView.setText((fudgePercent > 0 ? "+" : "") + fudgePercent + "%");
      drivingDistanceEstimateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int fudgePercent = progress - 25; // Formatted value as a percentage, 0 to 50 become -25 to 25
            // Only the label inside the dialog follows the slider; the preference and the row
            // summary wait for SUBMIT.
            drivingDistanceEstimateValueTextView.setText((fudgePercent > 0 ? "+" : "") + fudgePercent + "%");
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {

         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {

         }

      });
      // The arrow buttons step the slider by one percent. setProgress clamps to 0 and the max of
      // 50, so a press past either end has no effect, and each change updates the label through
      // the listener above.
      drivingDistanceEstimateDialogLayout.findViewById(R.id.driving_distance_estimate_left_imageButton).setOnClickListener(v -> drivingDistanceEstimateSeekBar.setProgress(drivingDistanceEstimateSeekBar.getProgress() - 1));
      drivingDistanceEstimateDialogLayout.findViewById(R.id.driving_distance_estimate_right_imageButton).setOnClickListener(v -> drivingDistanceEstimateSeekBar.setProgress(drivingDistanceEstimateSeekBar.getProgress() + 1));
      dialogBuilder.setTitle("Adjust driving distance estimate");
      dialogBuilder.setPositiveButton("SUBMIT", (DialogInterface dialog2, int which) -> saveDrivingDistanceFudge(drivingDistanceEstimateSeekBar, drivingDistanceEstimateSummaryTextView, dialog2, which));
      dialogBuilder.setNegativeButton("Cancel", null);
      dialogBuilder.setNeutralButton("DEFAULT", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog2, int which) {
            drivingDistanceEstimateSeekBar.setProgress(34); // Progress 34 is the default factor of 1.09
            // The summary and the stored factor are set directly to the default rather than read
            // back from the slider.
            drivingDistanceEstimateSummaryTextView.setText("+9%");
            preferences.edit().putString("fudge-factor", ActivityHelper.formatTwoDecimals(1.09)).apply();
         }
      });
      dialogBuilder.setView(drivingDistanceEstimateDialogLayout);
      dialog = dialogBuilder.create();
      ActivityHelper.styleDialogWindow(dialog, this);
      dialog.show();
   }

   /**
    * Turns slider progress back into a factor: progress 40 shows "+15%", becomes 115 and is stored
    * as formatTwoDecimals(1.15); progress 0 shows "-25%" and stores 0.75.
    */
   private void saveDrivingDistanceFudge(SeekBar drivingDistanceEstimateSeekBar, TextView drivingDistanceEstimateSummaryTextView, DialogInterface dialog, int which) {
      int fudgePercent = drivingDistanceEstimateSeekBar.getProgress() - 25; // Formatted value as a percentage, 0 to 50 become -25 to 25
      drivingDistanceEstimateSummaryTextView.setText((fudgePercent > 0 ? "+" : "") + fudgePercent + "%");
      fudgePercent += 100; // It was -25 to 25. Make it 75 to 125
      preferences.edit().putString("fudge-factor", ActivityHelper.formatTwoDecimals((double) fudgePercent / 100)).apply(); // formatTwoDecimals(0.75) to formatTwoDecimals(1.25)
   }

   /**
    * Slider dialog for the address search radius, shown in the current unit from 2 to 100 and
    * stored in meters on SUBMIT; DEFAULT stores 26000 meters.
    */
   private void showStoreRadiusDialog() {
      if (dialog != null) {
         dialog.dismiss();
      }
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      final View storeRadiusDialogLayout = LayoutInflater.from(this).inflate(R.layout.settings_store_radius_alert_dialog, findViewById(R.id.store_radius_alert_dialog_root_layout));
      TextView storeRadiusSummaryTextView = findViewById(R.id.store_radius_summary_text_view);
      final SeekBar storeRadiusSeekBar = storeRadiusDialogLayout.findViewById(R.id.store_radius_seekbar);
      storeRadiusSeekBar.setMax(98); // Default max is 100, accepted range is 2-100
      // Starts from the stored meters: the default 26000 gives progress 14 in miles (16 − 2) or 24
      // in kilometers (26 − 2).
      storeRadiusSeekBar.setProgress(getStoreRadiusSliderProgress());
      final TextView storeRadiusValueTextView = storeRadiusDialogLayout.findViewById(R.id.store_radius_seekbar_value_text_view);
      storeRadiusValueTextView.setText((getStoreRadiusSliderProgress() + 2) + (preferences.getBoolean("using-miles", true) ? " miles" : " kilometers"));
      storeRadiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The unit is re-read on every change, and the label shows progress plus 2, so
            // progress 0 reads "2 miles".
            storeRadiusValueTextView.setText((progress + 2) + (preferences.getBoolean("using-miles", true) ? " miles" : " kilometers"));
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {

         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {

         }
      });
      // The arrows step by one unit; setProgress clamps to 0 and 98, so the radius stays between 2
      // and 100.
      storeRadiusDialogLayout.findViewById(R.id.store_radius_left_imageButton).setOnClickListener(v -> storeRadiusSeekBar.setProgress(storeRadiusSeekBar.getProgress() - 1));
      storeRadiusDialogLayout.findViewById(R.id.store_radius_right_imageButton).setOnClickListener(v -> storeRadiusSeekBar.setProgress(storeRadiusSeekBar.getProgress() + 1));
      dialogBuilder.setTitle("Address search radius");
      dialogBuilder.setPositiveButton("SUBMIT", (DialogInterface dialog2, int which) -> saveStoreRadius(storeRadiusSeekBar, storeRadiusSummaryTextView, dialog2, which));
      dialogBuilder.setNegativeButton("Cancel", null);
      dialogBuilder.setNeutralButton("DEFAULT", (dialog2, which) -> resetStoreRadius(dialog2, which));
      dialogBuilder.setView(storeRadiusDialogLayout);
      dialog = dialogBuilder.create();
      ActivityHelper.styleDialogWindow(dialog, this);
      dialog.show();
   }

   /**
    * Example: progress 8 in miles shows "Searching within 10 miles of your store" and stores
    * formatTwoDecimals of 10 × 1609.34 = 16093.4; in kilometers the same progress stores the value
    * for 10000.
    */
   private void saveStoreRadius(SeekBar storeRadiusSeekBar, TextView storeRadiusSummaryTextView, DialogInterface dialog, int which) {
      boolean usingMiles = preferences.getBoolean("using-miles", true);
      storeRadiusSummaryTextView.setText("Searching within " + (storeRadiusSeekBar.getProgress() + 2) + (usingMiles ? " miles" : " kilometers") + " of your store"); // Display as miles or kilometers depending on setting. Add 2 because minimum is 2.
      preferences.edit().putString("store-radius", ActivityHelper.formatTwoDecimals((storeRadiusSeekBar.getProgress() + 2) * (usingMiles ? 1609.34 : 1000))).apply(); // Radius is stored in meters
   }

   /**
    * Writes the default as the plain string "26000" and rebuilds the summary from it, which shows
    * 16 miles or 26 kilometers.
    */
   private void resetStoreRadius(DialogInterface dialog, int which) {
      preferences.edit().putString("store-radius", "26000").apply(); // Default radius of 26000 meters
      updateStoreRadiusSummary();
   }

   /**
    * Used by onCreate, both unit handlers and resetStoreRadius. The meters are divided by 1609.34
    * for miles or 1000 for kilometers and then rounded: 16093.4 meters shows 10 miles, and 26000
    * shows 16 miles because 16.16 rounds down.
    */
   private void updateStoreRadiusSummary() {
      boolean usingMiles = preferences.getBoolean("using-miles", true);
      int storeRadius = (int) Math.round(Double.parseDouble(preferences.getString("store-radius", "26000")) / (usingMiles ? 1609.34 : 1000)); // Convert the stored meters into whole miles or kilometers
      ((TextView) findViewById(R.id.store_radius_summary_text_view)).setText("Searching within " + storeRadius + (preferences.getBoolean("using-miles", true) ? " miles" : " kilometers") + " of your store");
   }

   /**
    * Rounding means a radius saved in one unit can land on a nearby whole value in the other; for
    * example, 10 miles (16093.4 m) reads back as 16 kilometers, which is progress 14.
    */
   private int getStoreRadiusSliderProgress() {
      boolean usingMiles = preferences.getBoolean("using-miles", true);
      return (int) (Math.round(Double.parseDouble(preferences.getString("store-radius", "26000")) / (usingMiles ? 1609.34 : 1000)) - 2); // Convert the stored meters into whole miles or kilometers, then subtract 2 since progress 0 means a radius of 2
   }

   /**
    * Example: "0.75" gives 75 − 100 + 25 = 0 and "1.25" gives 50, the two ends of the slider.
    */
   private int getDrivingDistanceSliderProgress() {
      return (int) Math.round(Double.parseDouble(preferences.getString("fudge-factor", "1.09")) * 100) - 100 + 25; // Maps a factor of 0.75 to 1.25 onto progress 0 to 50
   }

   /**
    * Radio dialog for the nav-all flag, which is shown as Visible or Hidden; both choices mark
    * settingsChanged so the caller is told when the screen closes.
    */
   private void showNavigateAllDialog() {
      if (dialog != null) {
         dialog.dismiss();
      }
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      final View navigateAllDialogLayout = LayoutInflater.from(this).inflate(R.layout.settings_navigate_to_all_dispatched_orders_alert_dialog, findViewById(R.id.navigate_to_all_dispatched_orders_alert_dialog_root_layout));

      final RadioGroup showNavigateAllRadioGroup = navigateAllDialogLayout.findViewById(R.id.navigate_to_all_dispatched_orders_radio_group);
      if (preferences.getBoolean("nav-all", false)) {
         showNavigateAllRadioGroup.check(R.id.navigate_to_all_dispatched_orders_visible);
      } else {
         showNavigateAllRadioGroup.check(R.id.navigate_to_all_dispatched_orders_hidden);
      }
      dialogBuilder.setTitle("Navigate to all dispatched orders (EXPERIMENTAL)");

      final TextView showNavigateAllSummaryTextView = findViewById(R.id.show_navigate_to_all_summary_text_view);

      showNavigateAllRadioGroup.findViewById(R.id.navigate_to_all_dispatched_orders_visible).setOnClickListener((final View view) -> showNavigateAllVisible(showNavigateAllSummaryTextView, view));
      showNavigateAllRadioGroup.findViewById(R.id.navigate_to_all_dispatched_orders_hidden).setOnClickListener((final View view) -> hideNavigateAll(showNavigateAllSummaryTextView, view));

      dialogBuilder.setView(navigateAllDialogLayout);
      dialog = dialogBuilder.create();
      dialog.show();
   }

   /**
    * Sets settingsChanged even when the choice matches the stored value, unlike the distance unit
    * handlers.
    */
   private void showNavigateAllVisible(TextView showNavigateAllSummaryTextView, View view) {
      preferences.edit().putBoolean("nav-all", true).apply();
      showNavigateAllSummaryTextView.setText("Visible");
      settingsChanged = true;
      dialog.dismiss();
   }

   private void hideNavigateAll(TextView showNavigateAllSummaryTextView, View view) {
      preferences.edit().putBoolean("nav-all", false).apply();
      showNavigateAllSummaryTextView.setText("Hidden");
      settingsChanged = true;
      dialog.dismiss();
   }

   /**
    * Radio dialog for vibrate-on-keypress-enabled; each tap saves, updates the summary and closes
    * the dialog.
    */
   private void showVibrateDialog() {
      if (dialog != null) {
         dialog.dismiss();
      }
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      final View vibrateDialogLayout = LayoutInflater.from(this).inflate(R.layout.settings_vibrate_on_keypress_alert_dialog, findViewById(R.id.vibrate_on_keypress_dialog_root_layout));
      final RadioGroup vibrateOnKeypressRadioGroup = vibrateDialogLayout.findViewById(R.id.vibrate_on_keypress_radio_group);
      if (preferences.getBoolean("vibrate-on-keypress-enabled", true)) {
         vibrateOnKeypressRadioGroup.check(R.id.vibrate_on_keypress_enabled);
      } else {
         vibrateOnKeypressRadioGroup.check(R.id.vibrate_on_keypress_disabled);
      }
      dialogBuilder.setTitle("Vibrate on keypress");

      final TextView vibrateOnKeyPressSummaryTextView = findViewById(R.id.vibrate_on_keypress_summary_text_view);

      vibrateOnKeypressRadioGroup.findViewById(R.id.vibrate_on_keypress_enabled).setOnClickListener((final View view) -> enableVibrateOnKeypress(vibrateOnKeyPressSummaryTextView, view));
      vibrateOnKeypressRadioGroup.findViewById(R.id.vibrate_on_keypress_disabled).setOnClickListener((final View view) -> disableVibrateOnKeypress(vibrateOnKeyPressSummaryTextView, view));

      dialogBuilder.setView(vibrateDialogLayout);
      dialog = dialogBuilder.create();
      dialog.show();
   }

   /**
    * Changes only the preference and the summary; no result flag is set.
    */
   private void enableVibrateOnKeypress(TextView vibrateOnKeyPressSummaryTextView, View view) {
      preferences.edit().putBoolean("vibrate-on-keypress-enabled", true).apply();
      vibrateOnKeyPressSummaryTextView.setText("Enabled");
      dialog.dismiss();
   }

   private void disableVibrateOnKeypress(TextView vibrateOnKeyPressSummaryTextView, View view) {
      preferences.edit().putBoolean("vibrate-on-keypress-enabled", false).apply();
      vibrateOnKeyPressSummaryTextView.setText("Disabled");
      dialog.dismiss();
   }

   /**
    * Input dialog for the currency symbol, prefilled with the current symbol. SUBMIT saves the
    * text with colons removed and also marks settingsChanged; DEFAULT stores an empty string; both
    * update the summary.
    */
   private void showCurrencySymbolDialog() {
      if (dialog != null) {
         dialog.dismiss();
      }

      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      final View currencySymbolDialog = LayoutInflater.from(this).inflate(R.layout.settings_currency_symbol_alert_dialog_layout, findViewById(R.id.settings_currency_symbol_alert_dialog_root_layout));
      final EditText dollarSignAlertDialogEditText = currencySymbolDialog.findViewById(R.id.currency_symbol_alert_dialog_edit_text);
      dollarSignAlertDialogEditText.setText(ActivityHelper.getCurrencySymbol(preferences));
      dollarSignAlertDialogEditText.requestFocus();
      final TextView currencySymbolSummaryTextView = findViewById(R.id.currency_symbol_summary_text_view);
      dialogBuilder.setTitle("Currency symbol");
      dialogBuilder.setPositiveButton("SUBMIT", (DialogInterface dialog2, int which) -> {
         // Colons are stripped from the entry; if nothing is left, for example when the input was
         // ":", the current symbol is kept and written back unchanged.
         String newSymbol = dollarSignAlertDialogEditText.getText().toString().replace(":", "");
         if (newSymbol.isEmpty()) {
            newSymbol = ActivityHelper.getCurrencySymbol(preferences);
         }
         currencySymbolSummaryTextView.setText(newSymbol);
         preferences.edit().putString("currency", newSymbol).apply();
         settingsChanged = true;
      });
      dollarSignAlertDialogEditText.addTextChangedListener(new TextWatcher() {
         boolean updating = false;

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {

         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {

         }

         @Override
         public void afterTextChanged(Editable editable) {
            if (updating) {
               return;
            }
            updating = true;
            // SUBMIT is disabled while the field is empty; text made only of colons still enables
            // it and is handled by the fallback in the SUBMIT handler.
            if (dollarSignAlertDialogEditText.getText().toString().isEmpty()) {
               dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
               dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(0.2f);
            } else {
               dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
               dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(1.0f);
            }
            updating = false;
         }
      });
      dialogBuilder.setNegativeButton("Cancel", null);
      dialogBuilder.setNeutralButton("DEFAULT", (dialog2, which) -> resetCurrencySymbol(currencySymbolSummaryTextView, dialog2, which));
      dialogBuilder.setView(currencySymbolDialog);
      dialog = dialogBuilder.create();
      ActivityHelper.styleDialogWindow(dialog, this);
      dialog.show();
      // Called after show() because the dialog's buttons exist only once it is shown.
      ActivityHelper.setEnterSubmitsDialog(dollarSignAlertDialogEditText, dialog);
   }

   /**
    * Stores an empty string under "currency", then shows whatever ActivityHelper.getCurrencySymbol
    * returns for it; unlike SUBMIT, it does not set settingsChanged.
    */
   private void resetCurrencySymbol(TextView currencySymbolSummaryTextView, DialogInterface dialog2, int which) {
      preferences.edit().putString("currency", "").apply();
      currencySymbolSummaryTextView.setText(ActivityHelper.getCurrencySymbol(preferences));
   }

   /**
    * Radio dialog for share-analytics-data-enabled; each choice also switches Crashlytics
    * collection at once.
    */
   private void showShareAnalyticsDialog() {
      if (dialog != null) {
         dialog.dismiss();
      }
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      final View shareAnalyticsDataDialog = LayoutInflater.from(this).inflate(R.layout.settings_share_analytics_data_alert_dialog, findViewById(R.id.share_analytics_data_alert_dialog_root_layout));
      final RadioGroup shareAnalyticsDataRadioGroup = shareAnalyticsDataDialog.findViewById(R.id.share_analytics_data_radio_group);
      if (preferences.getBoolean("share-analytics-data-enabled", true)) {
         shareAnalyticsDataRadioGroup.check(R.id.share_analytics_data_enabled);
      } else {
         shareAnalyticsDataRadioGroup.check(R.id.share_analytics_data_disabled);
      }
      dialogBuilder.setTitle("Share crash and analytics data");

      final TextView shareAnalyticsDataSummaryTextView = findViewById(R.id.share_analytics_data_summary_text_view);

      shareAnalyticsDataRadioGroup.findViewById(R.id.share_analytics_data_enabled).setOnClickListener((final View view) -> enableAnalyticsSharing(shareAnalyticsDataSummaryTextView, view));
      shareAnalyticsDataRadioGroup.findViewById(R.id.share_analytics_data_disabled).setOnClickListener((final View view) -> disableAnalyticsSharing(shareAnalyticsDataSummaryTextView, view));

      dialogBuilder.setView(shareAnalyticsDataDialog);
      dialog = dialogBuilder.create();
      dialog.show();
   }

   /**
    * The preference and Crashlytics collection are changed together, so the stored flag and the
    * live collection state match after the tap.
    */
   private void enableAnalyticsSharing(TextView shareAnalyticsDataSummaryTextView, View view) {
      preferences.edit().putBoolean("share-analytics-data-enabled", true).apply();
      FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
      shareAnalyticsDataSummaryTextView.setText("Enabled");
      dialog.dismiss();
   }

   /**
    * Same as enableAnalyticsSharing with false, which also stops Crashlytics collection
    * immediately.
    */
   private void disableAnalyticsSharing(TextView shareAnalyticsDataSummaryTextView, View view) {
      preferences.edit().putBoolean("share-analytics-data-enabled", false).apply();
      FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
      shareAnalyticsDataSummaryTextView.setText("Disabled");
      dialog.dismiss();
   }

   @Override
   public void onBackPressed() {
      // When a change needs reporting, RESULT_OK is set with an empty intent and the activity
      // finishes itself; otherwise the normal back handling runs and no result is set here.
      if (settingsChanged) {
         Intent result = new Intent();
         setResult(RESULT_OK, result);
         finish();
      }
      else super.onBackPressed();
   }

   /**
    * The toolbar's up arrow goes through onBackPressed, so it reports settingsChanged the same way
    * the back button does.
    */
   @Override
   public boolean onOptionsItemSelected(final MenuItem item) {
      // Handle activity action bar back arrow
      switch (item.getItemId()) {
         case android.R.id.home:
            onBackPressed();
            return true;
      }
      return super.onOptionsItemSelected(item);
   }

}
