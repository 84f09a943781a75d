/*
 * Robolectric tests for the advanced settings screen. Each test opens a setting's dialog, which
 * the activity keeps in its dialog field. It then picks, types or slides a value and checks two
 * things: the stored value in the default SharedPreferences and the summary text on the screen.
 * The helpers build the activity, read a view's text, and press a dialog's positive button. After
 * the press they drain the main looper, so work posted by the click has run before any assertion
 * reads preferences or views.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsActivityTest {
    /**
     * These are the same default preferences the activity writes, so assertions see its saved
     * values directly.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    static AdvancedSettingsActivity advancedSettings() {
        // setup() runs create, start and resume, so the activity's views and summaries are filled
        // before a test taps anything.
        return Robolectric.buildActivity(AdvancedSettingsActivity.class).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void submit(AdvancedSettingsActivity activity) {
        activity.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without this idle, a summary update or dismiss posted by the click might not have run
        // when the test asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachChoiceDialogSavesItsKeyAndShowsItInTheSummary() {
        // Columns per row, in order: the row to tap, the option to tap in its dialog, the
        // preference key, the expected stored value, the summary view, and the expected summary
        // text. Values stay typed, so a Boolean must be saved as a Boolean.
        Object[][] choices = {
                {R.id.quick_action_prompts_linear_layout, R.id.quick_actions_enabled_for_phone_numbers,
                        "quick-actions-option-chosen", "Enabled for phone numbers", R.id.quick_action_prompts_summary_text_view, "Enabled for phone numbers"},
                {R.id.default_payment_method_linear_layout, R.id.payment_method_slider_default_position_cash,
                        "default-position-of-payment-type-slider", "Cash", R.id.default_payment_type_summary_text_view, "Cash"},
                {R.id.network_access_linear_layout, R.id.network_access_disabled,
                        "network-access-enabled", false, R.id.network_access_summary_text_view, "Disabled"},
                {R.id.navigation_app_linear_layout, R.id.waze_enabled,
                        "navigate-using-google-maps", false, R.id.navigation_app_summary_text_view, "Waze"},
                {R.id.vibrate_on_keypress_linear_layout, R.id.vibrate_on_keypress_disabled,
                        "vibrate-on-keypress-enabled", false, R.id.vibrate_on_keypress_summary_text_view, "Disabled"},
                {R.id.show_navigate_to_all_linear_layout, R.id.navigate_to_all_dispatched_orders_visible,
                        "nav-all", true, R.id.show_navigate_to_all_summary_text_view, "Visible"},
                {R.id.share_analytics_data_linear_layout, R.id.share_analytics_data_disabled,
                        "share-analytics-data-enabled", false, R.id.share_analytics_data_summary_text_view, "Disabled"},
        };
        AdvancedSettingsActivity activity = advancedSettings();
        for (Object[] choice : choices) {
            activity.findViewById((int) choice[0]).performClick();
            // A single tap on an option both saves and closes the dialog, as the isShowing check
            // below confirms. No submit is needed.
            activity.dialog.findViewById((int) choice[1]).performClick();

            // The key serves as the failure message, so a failure names the setting. The
            // comparison uses the object from getAll, so a value saved as the wrong type, such as
            // "false" as a String, fails.
            assertEquals((String) choice[2], choice[3], prefs.getAll().get((String) choice[2]));
            assertEquals(choice[5], text(activity, (int) choice[4]));
            assertFalse(activity.dialog.isShowing());
        }
        // Choosing the cash default also has to write this second key as false. The default of
        // true in the call makes a missing key fail.
        assertEquals(false, prefs.getBoolean("user_selected-payment-switch-checked12", true));
    }

    @Test
    public void typedValuesAreSavedAndShown() {
        AdvancedSettingsActivity activity = advancedSettings();

        activity.findViewById(R.id.voice_input_delay_linear_layout).performClick();
        ((EditText) activity.dialog.findViewById(R.id.voice_input_delay_value_edit_text)).setText("1500");
        submit(activity);
        activity.findViewById(R.id.location_accuracy_threshold_linear_layout).performClick();
        ((EditText) activity.dialog.findViewById(R.id.location_accuracy_threshold_value_edit_text)).setText("50");
        submit(activity);
        activity.findViewById(R.id.currency_symbol_linear_layout).performClick();
        ((EditText) activity.dialog.findViewById(R.id.currency_symbol_alert_dialog_edit_text)).setText("€:");
        submit(activity);

        // Both numbers are stored as ints. Their summaries add the unit: "1500 milliseconds", "50
        // meters".
        assertEquals(1500, prefs.getInt("delay-for-speech-recognizer-in-millis", 0));
        assertEquals("1500 milliseconds", text(activity, R.id.voice_input_delay_summary_text_view));
        assertEquals(50, prefs.getInt("location-accuracy-threshold", 0));
        assertEquals("50 meters", text(activity, R.id.location_accuracy_threshold_summary_text_view));
        assertEquals("€", prefs.getString("currency", ""));
        assertEquals("€", text(activity, R.id.currency_symbol_summary_text_view));
    }

    @Test
    public void valueOutsideItsRangeCannotBeSubmitted() {
        AdvancedSettingsActivity activity = advancedSettings();
        activity.findViewById(R.id.voice_input_delay_linear_layout).performClick();

        ((EditText) activity.dialog.findViewById(R.id.voice_input_delay_value_edit_text)).setText("5000");

        // 5000 is outside the delay's accepted range. The positive button must turn disabled as
        // soon as the text changes, with no submit attempted.
        assertFalse(activity.dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void slidersSaveTheDrivingDistanceAdjustmentAndTheSearchRadius() {
        AdvancedSettingsActivity activity = advancedSettings();

        activity.findViewById(R.id.adjust_driving_distance_estimate_linear_layout).performClick();
        // Two taps on the right arrow must leave the adjustment stored as the string "1.11", shown
        // in the summary as "+11%".
        activity.dialog.findViewById(R.id.driving_distance_estimate_right_imageButton).performClick();
        activity.dialog.findViewById(R.id.driving_distance_estimate_right_imageButton).performClick();
        submit(activity);
        activity.findViewById(R.id.store_radius_linear_layout).performClick();
        // One left tap must store the radius as meters with two decimals. 15 miles × 1609.34 m
        // gives "24140.10", and the summary shows it in miles.
        activity.dialog.findViewById(R.id.store_radius_left_imageButton).performClick();
        submit(activity);

        assertEquals("1.11", prefs.getString("fudge-factor", ""));
        assertEquals("+11%", text(activity, R.id.adjust_driving_distance_estimate_summary_text_view));
        assertEquals("24140.10", prefs.getString("store-radius", ""));
        assertEquals("Searching within 15 miles of your store", text(activity, R.id.store_radius_summary_text_view));
    }

    @Test
    public void storedDrivingDistanceAdjustmentIsShownAndKeptAsItIs() {
        // A stored 1.14 must be shown as "+14%" both on the screen and in the dialog. Submitting
        // without a change must keep "1.14" as it is.
        prefs.edit().putString("fudge-factor", "1.14").apply();
        AdvancedSettingsActivity activity = advancedSettings();
        assertEquals("+14%", text(activity, R.id.adjust_driving_distance_estimate_summary_text_view));

        activity.findViewById(R.id.adjust_driving_distance_estimate_linear_layout).performClick();
        assertEquals("+14%", text(activity.dialog.findViewById(R.id.adjust_driving_distance_estimate_value_text_view)));
        submit(activity);

        assertEquals("1.14", prefs.getString("fudge-factor", ""));
    }

    /**
     * This overload takes a TextView directly, for views found inside the dialog rather than the
     * activity.
     */
    static String text(TextView textView) {
        return textView.getText().toString();
    }

    @Test
    public void switchingUnitsConvertsAPerMileRateAndIsReportedBack() {
        // The value holds the pay type and the rate per distance unit, separated by a comma.
        prefs.edit().putString("mileage-option-data", "pay_per_mile,0.50").apply();
        AdvancedSettingsActivity activity = advancedSettings();

        activity.findViewById(R.id.distance_unit_linear_layout).performClick();
        activity.dialog.findViewById(R.id.distance_unit_kilometers).performClick();
        // Switching to kilometers divides the rate by about 1.609: 0.50 / 1.609 ≈ 0.31. The
        // store-radius summary is also restated in kilometers.
        assertEquals("pay_per_mile,0.31", prefs.getString("mileage-option-data", ""));
        assertEquals("Kilometers", text(activity, R.id.distance_unit_summary_text_view));
        assertEquals("Searching within 26 kilometers of your store", text(activity, R.id.store_radius_summary_text_view));

        activity.findViewById(R.id.distance_unit_linear_layout).performClick();
        activity.dialog.findViewById(R.id.distance_unit_miles).performClick();
        // Switching back multiplies the stored 0.31 by about 1.609, which gives 0.499 and rounds
        // to "0.50" again.
        assertEquals("pay_per_mile,0.50", prefs.getString("mileage-option-data", ""));

        activity.onBackPressed();
        // After a unit change, leaving with back must report RESULT_OK to the screen that opened
        // settings.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void buttonShortcutsAreSavedFromBothLists() {
        AdvancedSettingsActivity activity = advancedSettings();
        activity.findViewById(R.id.button_shortcut_actions_linear_layout).performClick();

        ((Spinner) activity.dialog.findViewById(R.id.customer_phone_number_spinner)).setSelection(1);
        ((Spinner) activity.dialog.findViewById(R.id.delivery_address_spinner)).setSelection(2);
        // Spinner positions follow each list's entry order, so positions 1 and 2 must map to the
        // two strings asserted below.
        submit(activity);

        assertEquals("Send text message", prefs.getString("phone_shortcut", ""));
        assertEquals("Clear address", prefs.getString("address_shortcut", ""));
    }

    @Test
    public void textMessageAndVoiceCorrectionsOpenTheirScreens() {
        AdvancedSettingsActivity activity = advancedSettings();

        activity.findViewById(R.id.voice_corrections_linear_layout).performClick();
        assertEquals(VoiceCorrectionsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.default_text_message_linear_layout).performClick();
        ShadowActivity.IntentForResult textMessage = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TextMessageActivity.class.getName(), textMessage.intent.getComponent().getClassName());

        // The preference is written here before the result is delivered. This checks that a
        // RESULT_OK makes the activity re-read the message into its summary.
        prefs.edit().putString("default-text-message", "I'm outside").apply();
        shadowOf(activity).receiveResult(textMessage.intent, Activity.RESULT_OK, null);
        assertEquals("I'm outside", text(activity, R.id.default_text_message_summary_text_view));
    }
}
