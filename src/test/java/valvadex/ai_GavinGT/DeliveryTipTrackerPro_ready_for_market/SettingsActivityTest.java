/*
 * Robolectric tests drive the settings screen through its row clicks, menu items, activity results
 * and permission callback, then check the intents it records and the text it shows. Each test
 * seeds the default shared preferences or the orders provider before building the activity,
 * because the screen reads them while it is set up. Most tests build the screen with `settings`;
 * one reaches it from the main screen's menu and reuses the intent that screen started. No target
 * screen is launched; the assertions read Robolectric's record of started activities, dialogs and
 * the tooltip instead.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.OrdersContract;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The same default preferences file the activities read, so values written here before an
     * activity is built are seen during its setup.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * `setup()` runs create, start and resume, so views and summaries are filled before the
     * activity is returned; `tipsAdded` is passed under the extra key the screen reads.
     */
    static SettingsActivity settings(boolean tipsAdded) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra("bTipsAddedForCurrentShift", tipsAdded);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * Throws ClassCastException if `id` is not a TextView, and NullPointerException if the current
     * layout lacks it.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mainMenuOpensSettingsWithStoresAndMileageLockedWhileTheShiftHasOrders() {
        // The order is inserted before MainActivity is built, so the intent it starts for settings
        // reflects a current shift that already has orders.
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(OrdersContract.contentUri, TestData.order(1, 1000, 4.5, 0, "12 Main St"));
        prefs.edit().putBoolean("user-completed-welcome-flow", true).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(main).clickMenuItem(R.id.settings_menu_item);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // Building from the captured intent keeps every extra the main screen put on it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();

        View storesRow = settings.findViewById(R.id.choose_store_addresses_linear_layout);
        // A locked row is dimmed to 0.3 alpha. A click on it must start no screen and only show
        // the tooltip balloon; idling the looper first lets any posted work run.
        assertEquals(0.3f, storesRow.getAlpha(), 0.001);
        storesRow.performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertTrue(settings.tooltipBalloon.isShowing());
    }

    @Test
    public void storeAndMileageChangesRestartMainOnTheWayBack() {
        SettingsActivity settings = settings(false);

        settings.findViewById(R.id.change_mileage_rate_linear_layout).performClick();
        // Each row click starts a screen for a result, and results are popped in the order they
        // were started, so mileage comes out before stores.
        ShadowActivity.IntentForResult mileage = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(MileageActivity.class.getName(), mileage.intent.getComponent().getClassName());
        settings.findViewById(R.id.choose_store_addresses_linear_layout).performClick();
        ShadowActivity.IntentForResult stores = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(StoreAddressActivity.class.getName(), stores.intent.getComponent().getClassName());

        // Only the stores result is delivered. That one RESULT_OK is enough for back to restart
        // MainActivity with exactly NEW_TASK and CLEAR_TASK set and no other flags.
        shadowOf(settings).receiveResult(stores.intent, Activity.RESULT_OK, new Intent());
        settings.onBackPressed();

        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }

    @Test
    public void upAfterAChangeStartsMainOnce() {
        SettingsActivity settings = settings(false);
        settings.findViewById(R.id.change_mileage_rate_linear_layout).performClick();
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // Dropping the intents already recorded means the two checks below see only what the Up
        // click started: one MainActivity and nothing after it.
        shadowOf(settings).clearNextStartedActivities();

        shadowOf(settings).clickMenuItem(android.R.id.home);

        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void summariesShowTheSavedMileageOptionAndStore() {
        // The mileage option is stored as "option,rate". `using-miles` false makes the summary
        // speak of km. A saved address with a count of 1 hides the "not yet configured" note.
        prefs.edit().putString("mileage-option-data", "pay_per_mile,0.55").putBoolean("using-miles", false)
                .putString("store-address", "12 Main St, Springfield").putInt("number-of-store-addresses", 1).apply();

        SettingsActivity settings = settings(false);

        assertEquals("My store pays a set rate for each km I drive (calculated by delivery location)",
                text(settings, R.id.mileage_summary_text_view));
        assertEquals("12 Main St, Springfield", text(settings, R.id.store_address_summary_text_view));
        assertEquals(View.GONE, settings.findViewById(R.id.store_address_not_yet_configured_text_view).getVisibility());
    }

    @Test
    public void permanentlyRefusedLocationOpensThisAppsSettingsPage() {
        // The feature is on, but Robolectric grants no location permission, so the summary reports
        // the missing permission.
        prefs.edit().putBoolean("location-awareness-enabled", true).apply();
        SettingsActivity settings = settings(false);
        assertEquals("Enabled (missing Location permission)", text(settings, R.id.location_awareness_summary_text_view));

        settings.findViewById(R.id.location_awareness_linear_layout).performClick();
        // The screen asks for the permission with request code 37. The test hands a denial back to
        // `onRequestPermissionsResult` itself under that code, and the dialog's positive button
        // then opens the app details page for this package.
        assertEquals(37, shadowOf(settings).getLastRequestedPermission().requestCode);
        settings.onRequestPermissionsResult(37, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        settings.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + settings.getPackageName(), started.getDataString());
    }
}
