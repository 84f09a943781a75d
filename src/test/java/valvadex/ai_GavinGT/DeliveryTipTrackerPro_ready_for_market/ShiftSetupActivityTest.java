/*
 * Robolectric tests drive the shift setup screen in its start, end and edit modes, then check the
 * rows it writes through the content provider and the values it leaves in default shared
 * preferences. Start and end mode are reached from the main screen's menu through `openFromMenu`.
 * Edit mode is reached through an intent carrying `shiftId` and `timePeriodString`. Dialog answers
 * go through `answerDialog`, and `rows` reads a table back ordered by `_id`. The @Before hook
 * marks the welcome flow as done before every test, and the ending test hands the setup result
 * back to the main screen so its result handling also runs.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

@RunWith(RobolectricTestRunner.class)
public class ShiftSetupActivityTest {
    /**
     * The default preferences the screens read; tests seed them before building an activity and
     * check them afterwards.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Picks the menu item on the start screen and opens the shift setup screen that it starts. */
    private static ShiftSetupActivity openFromMenu(MainActivity main, int menuItemId) {
        shadowOf(main).clickMenuItem(menuItemId);
        // `peekNextStartedActivity` leaves the intent queued, so `endingAShiftMovesItToHistory`
        // can still take it with `getNextStartedActivity` and use it as the request for
        // `receiveResult`.
        return Robolectric.buildActivity(ShiftSetupActivity.class, shadowOf(main).peekNextStartedActivity()).setup().get();
    }

    private static void answerDialog(int editTextId, String text) {
        // Takes whichever dialog was shown last, so call this right after the click that opened
        // the wanted dialog. Idling the looper lets work posted by the positive button run before
        // the caller asserts.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(editTextId)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static Cursor rows(Uri uri) {
        // Rows come back sorted by `_id`, and the cursor is moved to the first row so callers read
        // columns at once. On an empty table `moveToFirst` fails, but `getCount` still returns 0,
        // which the zero-count checks rely on. Callers close the cursor.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, "_id");
        cursor.moveToFirst();
        return cursor;
    }

    private static View find(View view, Class<?> type, String text) {
        // Depth-first search that returns the first view of `type`, the view itself before its
        // children; null if there is none. A non-null `text` is compared through a Button cast, so
        // pass text only when `type` is Button or a subclass.
        if (type.isInstance(view) && (text == null || ((Button) view).getText().toString().equals(text))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Before
    public void welcomeFlowDone() {
        prefs.edit().putBoolean("user-completed-welcome-flow", true).apply();
    }

    @Test
    public void startingAShiftStoresTheStartingBankAsACashDrop() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShiftSetupActivity setup = openFromMenu(main, R.id.start_shift_menu_item);
        assertEquals("Start shift", setup.getTitle().toString());

        setup.findViewById(R.id.starting_bank_input_linear_layout).performClick();
        // A starting bank of 40 must come back in three forms: a category 1 adjustment of -40 with
        // the note "starting bank", the string "40.00" in preferences, and a cash drops value of
        // -40.
        answerDialog(R.id.starting_bank_alert_dialog_edit_text, "40");
        setup.findViewById(R.id.save_shift_details_button).performClick();

        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        try (Cursor bank = rows(TipTrackerContract.AdjustmentsContract.contentUri)) {
            assertEquals(1, bank.getCount());
            assertEquals(-40.0, bank.getDouble(bank.getColumnIndexOrThrow("adjustmentAmount")), 0);
            assertEquals(1, bank.getInt(bank.getColumnIndexOrThrow("category")));
            assertEquals("starting bank", bank.getString(bank.getColumnIndexOrThrow("adjustmentNotes")));
        }
        assertEquals("40.00", prefs.getString("starting-bank", null));
        assertEquals(-40.0, Double.parseDouble(prefs.getString("current-cash-drops-value", "0")), 0);
        assertTrue(prefs.getBoolean("user-started-current-shift", false));
    }

    @Test
    public void endingAShiftMovesItToHistory() {
        // Shift id 3 matches the `shiftID` of the order and adjustment below, so ending the shift
        // has one order (tip 4.5) and one 5.0 adjustment to summarise.
        prefs.edit().putLong("current-shift-id", 3).putString("current-earnings-adjustments-value", "5.0").apply();
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(TipTrackerContract.OrdersContract.contentUri, TestData.order(3, 1000, 4.5, 0, "12 Main St"));
        ContentValues adjustment = new ContentValues();
        adjustment.put("shiftID", 3);
        adjustment.put("timestamp", 1500);
        adjustment.put("adjustmentAmount", 5.0);
        adjustment.put("category", 0);
        RuntimeEnvironment.getApplication().getContentResolver().insert(TipTrackerContract.AdjustmentsContract.contentUri, adjustment);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShiftSetupActivity setup = openFromMenu(main, R.id.end_shift_menu_item);
        assertEquals("End shift", setup.getTitle().toString());
        setup.findViewById(R.id.save_shift_details_button).performClick();
        // The main screen's result is not delivered on its own here. Passing it the setup's result
        // code and intent runs the main screen's result handling before the history tables are
        // checked.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), shadowOf(setup).getResultCode(),
                shadowOf(setup).getResultIntent());

        try (Cursor summary = rows(TipTrackerContract.ShiftMetadataContract.contentUri)) {
            assertEquals(1, summary.getCount());
            assertEquals(3, summary.getLong(summary.getColumnIndexOrThrow("_id")));
            assertEquals(1, summary.getInt(summary.getColumnIndexOrThrow("orderCount")));
            assertEquals(4.5, summary.getDouble(summary.getColumnIndexOrThrow("tipsEarned")), 0);
            assertEquals(5.0, summary.getDouble(summary.getColumnIndexOrThrow("adjustmentsTotal")), 0);
        }
        try (Cursor order = rows(TipTrackerContract.OrderHistoryContract.contentUri);
             Cursor moved = rows(TipTrackerContract.AdjustmentHistoryContract.contentUri)) {
            assertEquals("12 Main St", order.getString(order.getColumnIndexOrThrow("address")));
            assertEquals(3, moved.getLong(moved.getColumnIndexOrThrow("shiftID")));
        }
        // After the move the live tables are empty, the shift id has gone from 3 to 4, and the
        // adjustments total has been removed.
        assertEquals(0, rows(TipTrackerContract.OrdersContract.contentUri).getCount());
        assertEquals(0, rows(TipTrackerContract.AdjustmentsContract.contentUri).getCount());
        assertEquals(4, prefs.getLong("current-shift-id", 0));
        assertFalse(prefs.contains("current-earnings-adjustments-value"));
    }

    @Test
    public void editingAPastShiftUpdatesItsStartTime() {
        // The start is built in the default time zone at 12:00:00.000 so that the expected value
        // after the edit is the same Calendar with only HOUR_OF_DAY set to 10.
        Calendar expected = Calendar.getInstance();
        expected.set(2023, Calendar.NOVEMBER, 14, 12, 0, 0);
        expected.set(Calendar.MILLISECOND, 0);
        long start = expected.getTimeInMillis();
        ContentValues shift = new ContentValues();
        // The row goes straight into the table without the provider, so every one of these numeric
        // columns is given a 0 value here.
        for (String column : new String[]{"thisRowNeedsRefresh", "startOdometerReading", "endOdometerReading",
                "adjustmentsTotal", "tipsEarned", "mileageEarned", "earningsTotal", "orderCount", "milesDriven",
                "orderCountWithValidMilesDriven", "earningsWithValidMilesDriven", "tipsEarnedOnCredit", "tipsEarnedOnCash"}) {
            shift.put(column, 0);
        }
        shift.put("_id", 7);
        shift.put("firstOrderTimestamp", start);
        shift.put("startTime", start);
        // The end is three hours after the start (3 × 3,600,000 ms). It must come back unchanged
        // when only the start time is edited.
        shift.put("endTime", start + 3 * 3600000L);
        shift.put("mileageOptionData", "pay_per_delivery,1.50");
        TestData.insertDirectly("shift_metadata", shift);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShiftSetupActivity.class)
                .putExtra("shiftId", "7").putExtra("timePeriodString", "Tue\nNov 14");

        ShiftSetupActivity setup = Robolectric.buildActivity(ShiftSetupActivity.class, intent).setup().get();
        // The shift loads asynchronously; the start time row is only usable once `startTimeText`
        // has been filled.
        TestData.idleUntil(() -> setup.startTimeText != null);
        setup.findViewById(R.id.start_time_input_linear_layout).performClick();
        // The time picker lives in a fragment found by its tag. The hour is set on its TimePicker
        // and confirmed with the Button labelled "OK".
        View picker = setup.getSupportFragmentManager().findFragmentByTag("startTimeSublimePickerFragment").getView();
        ((TimePicker) find(picker, TimePicker.class, null)).setCurrentHour(10);
        find(picker, Button.class, "OK").performClick();
        setup.findViewById(R.id.save_shift_details_button).performClick();

        expected.set(Calendar.HOUR_OF_DAY, 10);
        try (Cursor edited = rows(TipTrackerContract.ShiftMetadataContract.contentUri)) {
            assertEquals(expected.getTimeInMillis(), edited.getLong(edited.getColumnIndexOrThrow("startTime")));
            assertEquals(start + 3 * 3600000L, edited.getLong(edited.getColumnIndexOrThrow("endTime")));
        }
        // Saving an edit also sets the preference flag asking for shift metadata rows to be
        // refreshed.
        assertTrue(prefs.getBoolean("shift-metadata-row-needs-refresh", false));
        assertEquals("Tue Nov 14", setup.getTitle().toString());
    }

    @Test
    public void endingAShiftNeedsTheMileageEnteredAsANumber() {
        // The manual mileage option with an empty rate, together with the `endingShift` extra,
        // makes ending the shift ask for the mileage earned.
        prefs.edit().putString("mileage-option-data", "enter_manually,").apply();
        ShiftSetupActivity setup = Robolectric.buildActivity(ShiftSetupActivity.class,
                new Intent().putExtra("startingOrEndingShift", "endingShift")).setup().get();

        setup.findViewById(R.id.mileage_earned_input_linear_layout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.mileage_earned_alert_dialog_edit_text)).setText(".");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.dismiss();
        setup.findViewById(R.id.save_shift_details_button).performClick();

        assertFalse(setup.isFinishing());
        assertFalse(prefs.contains("shift-end-timestamp"));
    }

    @Test
    public void theStartingBankHelpOpensItsPage() {
        // Built with no extras, and the help button is clicked at once.
        ShiftSetupActivity setup = Robolectric.buildActivity(ShiftSetupActivity.class).setup().get();
        setup.findViewById(R.id.starting_bank_more_info_button).performClick();

        // The help button starts WebViewActivity. Building that activity from the recorded intent
        // shows which page it loads.
        Intent web = shadowOf(setup).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals("https://tiptracker.example/starting-bank-instructions.html",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
