/*
 * Robolectric tests of the mileage screen. Tapping an option's front layout selects it. Its fields
 * are filled with type(), and the save button writes one comma-separated string to the
 * mileage-option-data preference and finishes with RESULT_OK. mileage() builds a fresh screen
 * through setup for each check. The tests also cover an incomplete option that is refused with a
 * tooltip, the per-mile calculation dialog switching odometer tracking on, and a recreated screen
 * that still saves.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

@RunWith(RobolectricTestRunner.class)
public class MileageActivityTest {
    /**
     * The tests read back the default preferences that the screen writes to, and seed them when
     * needed.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    static MileageActivity mileage() {
        return Robolectric.buildActivity(MileageActivity.class).setup().get();
    }

    /**
     * fields and values are parallel arrays, with values[i] typed into fields[i], so values must
     * be at least as long as fields.
     */
    static void type(Activity activity, int[] fields, String[] values) {
        for (int i = 0; i < fields.length; i++) ((EditText) activity.findViewById(fields[i])).setText(values[i]);
    }

    @Test
    public void eachMileageOptionIsSaved() {
        // Each row holds an option's front layout, its edit texts, the values to type and the
        // expected stored string. That string is the option key followed by the values, each after
        // a comma, so the configure-later row, which has no fields, stores its key with a trailing
        // comma.
        Object[][] options = {
                {R.id.pay_per_delivery_front_layout, new int[]{R.id.pay_per_delivery_edit_text}, new String[]{"2.5"}, "pay_per_delivery,2.5"},
                {R.id.pay_per_mile_front_layout, new int[]{R.id.pay_per_mile_edit_text}, new String[]{"0.55"}, "pay_per_mile,0.55"},
                {R.id.dual_rates_front_layout, new int[]{R.id.dual_rates_short_edit_text, R.id.dual_rates_long_edit_text},
                        new String[]{"1", "2.25"}, "dual_rates,1,2.25"},
                {R.id.depends_on_orders_taken_front_layout, new int[]{R.id.depends_on_orders_taken_first_edit_text,
                        R.id.depends_on_orders_taken_second_edit_text, R.id.depends_on_orders_taken_third_edit_text,
                        R.id.depends_on_orders_taken_fourth_edit_text}, new String[]{"2", "1.5", "1", "0.5"},
                        "depends_on_orders_taken,2,1.5,1,0.5"},
                {R.id.configure_later_front_layout, new int[0], new String[0], "enter_manually,"},
        };
        // Every round builds a new screen, but the preferences carry over between rounds, so the
        // checks after the loop see what the last, configure-later round left.
        for (Object[] option : options) {
            MileageActivity activity = mileage();
            activity.findViewById((int) option[0]).performClick();
            type(activity, (int[]) option[1], (String[]) option[2]);
            activity.findViewById(R.id.save_mileage_option_button).performClick();

            assertEquals(option[3], prefs.getString("mileage-option-data", ""));
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertTrue(activity.isFinishing());
        }
        // The default passed here is true, so this passes only if the key was written as false.
        assertFalse(prefs.getBoolean("tracking-odometer-readings", true));
        assertEquals("none", prefs.getString("user-selected-mileage-amount12", ""));
    }

    @Test
    public void perMileRateByOdometerReadingsTurnsOdometerTrackingOn() {
        MileageActivity activity = mileage();
        activity.findViewById(R.id.pay_per_mile_front_layout).performClick();
        activity.findViewById(R.id.pay_per_mile_calculation_button).performClick();
        // Choosing odometer readings in the calculation dialog changes the stored key from
        // pay_per_mile to use_odometer_readings. Idling lets that choice finish before the rate is
        // typed.
        ShadowDialog.getLatestDialog().findViewById(R.id.pay_per_mile_calculation_use_odometer_readings).performClick();
        ShadowLooper.idleMainLooper();
        type(activity, new int[]{R.id.pay_per_mile_edit_text}, new String[]{"0.4"});
        activity.findViewById(R.id.save_mileage_option_button).performClick();

        assertEquals("use_odometer_readings,0.4", prefs.getString("mileage-option-data", ""));
        assertTrue(prefs.getBoolean("tracking-odometer-readings", false));
        // the saved option is marked and filled in when the screen opens again
        MileageActivity reopened = mileage();
        assertEquals("0.4", ((EditText) reopened.findViewById(R.id.pay_per_mile_edit_text)).getText().toString());
    }

    @Test
    public void incompleteOptionIsNotSaved() {
        // A prior value is stored first so that the refused save can be shown to leave it
        // untouched.
        prefs.edit().putString("mileage-option-data", "pay_per_delivery,1.00").apply();
        MileageActivity activity = mileage();
        activity.findViewById(R.id.dual_rates_front_layout).performClick();
        // Dual rates has a short and a long field, and only the short one is filled, so the save
        // is refused.
        type(activity, new int[]{R.id.dual_rates_short_edit_text}, new String[]{"1"});

        activity.findViewById(R.id.save_mileage_option_button).performClick();
        // Idling lets the tooltip show before it is checked.
        ShadowLooper.idleMainLooper();

        assertFalse(activity.isFinishing());
        assertTrue(activity.tooltip.isShowing());
        assertEquals("pay_per_delivery,1.00", prefs.getString("mileage-option-data", ""));
    }

    @Test
    public void survivesRecreationWithItsSaveButtonWorking() {
        // recreate() destroys the screen and builds a new instance, which get() returns. Saving
        // from that instance checks that its click handling was set up again.
        ActivityController<MileageActivity> controller = Robolectric.buildActivity(MileageActivity.class).setup().recreate();
        MileageActivity activity = controller.get();
        activity.findViewById(R.id.pay_per_delivery_front_layout).performClick();
        type(activity, new int[]{R.id.pay_per_delivery_edit_text}, new String[]{"3"});
        activity.findViewById(R.id.save_mileage_option_button).performClick();

        assertEquals("pay_per_delivery,3", prefs.getString("mileage-option-data", ""));
        assertTrue(activity.isFinishing());
    }
}
