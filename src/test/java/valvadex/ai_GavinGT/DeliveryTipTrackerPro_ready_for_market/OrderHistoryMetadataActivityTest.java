/*
 * Robolectric tests of the shift history screen. It shows closed shifts on seven paged lists,
 * groups them by day, week, month or year, sorts by a tapped column header, opens statistics for a
 * row or a date range, and deletes a shift. closeShift seeds each shift by setting the
 * current-shift preferences, inserting orders and one adjustment, and calling
 * ActivityHelper.closeShift. The screen loads its data through a loader, so shown waits for the
 * root layout to become visible and settle waits for the loaders to finish after each change. rows
 * then reads what the adapter binds.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.AdjustmentHistoryContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.AdjustmentsContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.OrderHistoryContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.OrdersContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.ShiftMetadataContract;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

@RunWith(RobolectricTestRunner.class)
public class OrderHistoryMetadataActivityTest {
    /**
     * These share the Robolectric application, so the preferences and provider the tests write are
     * the ones the screens read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Local time on a day (month 1 to 12). */
    static long at(int year, int month, int day, int hour) {
        // clear() resets every field, including seconds and milliseconds, so the result is exactly
        // on the hour in the default time zone. Calendar months start at 0, hence month - 1.
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day, hour, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Ends a shift as the end-shift screen does: its orders (one a minute, each with a tip and 1.50
     * mileage) and its adjustment move to history under a summary row. With an end time the hours
     * are tracked from start to end; without one the shift has no hours.
     */
    void closeShift(long id, long start, Long end, double adjustment, double... tips) {
        prefs.edit().putLong("current-shift-id", id).putString("current-earnings-adjustments-value", String.valueOf(adjustment)).apply();
        // Hours are tracked only when an end is given. The flag is removed after closing so the
        // next shift has no hours, although the start and end timestamps stay in the preferences.
        if (end != null) {
            prefs.edit().putBoolean("tracking-hours-worked", true).putLong("shift-start-timestamp", start).putLong("shift-end-timestamp", end).apply();
        }
        for (int i = 0; i < tips.length; i++) {
            // The orders are spaced 60000 ms, one minute, apart from the start.
            resolver.insert(OrdersContract.contentUri, TestData.order(id, start + i * 60000L, tips[i], 0, "1 Main St"));
        }
        ContentValues values = new ContentValues();
        values.put("shiftID", id);
        values.put("timestamp", start);
        values.put("adjustmentAmount", adjustment);
        // One adjustment row with category 0 is inserted even when the amount is 0.
        values.put("category", 0);
        resolver.insert(AdjustmentsContract.contentUri, values);
        ActivityHelper.closeShift(app, prefs);
        prefs.edit().remove("tracking-hours-worked").apply();
    }

    private void fourShifts() {
        // The row totals come out as follows: shift 1 is 5 + 1.50 = 6.50; shift 2 is 4 + 6 + 3.00
        // = 13.00 over two orders; shift 3 is 10 + 1.50 + the 2 adjustment = 13.50; shift 4 is 3 +
        // 1.50 = 4.50. Shifts 2 and 3 fall in the same week, and shift 1 falls in the year before.
        closeShift(1, at(2023, 12, 20, 18), null, 0, 5);
        closeShift(2, at(2024, 3, 4, 18), null, 0, 4, 6);
        closeShift(3, at(2024, 3, 6, 18), null, 2, 10);
        closeShift(4, at(2024, 3, 11, 18), null, 0, 3);
    }

    static OrderHistoryMetadataActivity shown(Intent intent) {
        OrderHistoryMetadataActivity history = Robolectric.buildActivity(OrderHistoryMetadataActivity.class, intent).setup().get();
        // Waiting for the root layout to become visible keeps the lists from being read before the
        // screen reveals them.
        TestData.idleUntil(() -> history.findViewById(R.id.order_history_metadata_root_layout).getVisibility() == View.VISIBLE);
        return history;
    }

    /** Waits until the screen's loader has delivered. */
    private static void settle(OrderHistoryMetadataActivity history) {
        TestData.idleUntil(() -> !LoaderManager.getInstance(history).hasRunningLoaders());
    }

    private static ListView list(OrderHistoryMetadataActivity history, int page) {
        int[] ids = {R.id.order_history_metadata_page_1_list_view, R.id.order_history_metadata_page_2_list_view,
                R.id.order_history_metadata_page_3_list_view, R.id.order_history_metadata_page_4_list_view,
                R.id.order_history_metadata_page_5_list_view, R.id.order_history_metadata_page_6_list_view,
                R.id.order_history_metadata_page_7_list_view};
        // Pages run from 1 to 7; any other number throws ArrayIndexOutOfBoundsException.
        return history.findViewById(ids[page - 1]);
    }

    /** The rows of a page as its adapter binds them, each row's texts joined by "|". */
    private static List<String> rows(OrderHistoryMetadataActivity history, int page) {
        ListView list = list(history, page);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with no convert view builds each row fresh, so the texts can be read without
            // laying out the list. Every child of a row must be a TextView, or the cast fails.
            ViewGroup row = (ViewGroup) adapter.getView(i, null, list);
            List<String> texts = new ArrayList<>();
            for (int j = 0; j < row.getChildCount(); j++) texts.add(((TextView) row.getChildAt(j)).getText().toString());
            rows.add(String.join("|", texts));
        }
        return rows;
    }

    private static void choose(OrderHistoryMetadataActivity history, int radioButtonId) {
        history.findViewById(R.id.open_time_period_selection_linear_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(radioButtonId).performClick();
        // The choice changes the screen's query, so settle waits for the new data.
        settle(history);
    }

    private static void clickRow(OrderHistoryMetadataActivity history, int position) {
        ListView list = list(history, 1);
        // This always uses page 1, and the view passed is built by the adapter rather than taken
        // from the laid-out list.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /** Picks a custom range (months 1 to 12) in the range dialog and confirms it. */
    private static void pickRange(OrderHistoryMetadataActivity history, int[] from, int[] to) {
        choose(history, R.id.time_period_selection_custom_range_radio_button);
        android.app.AlertDialog range = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        List<DatePicker> pickers = new ArrayList<>();
        // The pickers are gathered in view-tree order: the first takes the start date and the
        // second the end date, each with its month shifted to the 0-based form.
        collect(range.getWindow().getDecorView(), pickers);
        pickers.get(0).updateDate(from[0], from[1] - 1, from[2]);
        pickers.get(1).updateDate(to[0], to[1] - 1, to[2]);
        range.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        settle(history);
    }

    private static void collect(View view, List<DatePicker> pickers) {
        // Only ViewGroups are searched further; a DatePicker is collected without descending into
        // it.
        if (view instanceof DatePicker) pickers.add((DatePicker) view);
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), pickers);
        }
    }

    private int count(Uri uri, String selection) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, selection, null, null)) {
            // The count is of the rows matching the raw selection, and try-with-resources closes
            // the cursor.
            return cursor.getCount();
        }
    }

    @Test
    public void theMainMenuOpensTheShiftHistoryWithOneRowPerShift() {
        fourShifts();
        prefs.edit().putBoolean("user-completed-welcome-flow", true).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.shift_history_menu_item);
        OrderHistoryMetadataActivity history = shown(shadowOf(main).getNextStartedActivity());

        assertEquals("Shift history", history.getTitle().toString());
        // Page 1 shows the period, the total earnings and the order count, one row per shift in
        // date order.
        assertEquals(Arrays.asList("Wed, Dec 20\n2023|6.50|1", "Mon, Mar 4\n2024|13.00|2",
                "Wed, Mar 6\n2024|13.50|1", "Mon, Mar 11\n2024|4.50|1"), rows(history, 1));
        // Page 2 splits shift 2 into tips of 4 + 6 = 10.00 and mileage of 2 × 1.50 = 3.00. Page 5
        // shows earnings per order, 13.00 / 2 = 6.50, and a dash for per mile, because these
        // orders have no miles.
        assertEquals("Mon, Mar 4\n2024|10.00|3.00", rows(history, 2).get(1));
        assertEquals("Mon, Mar 4\n2024|6.50|-", rows(history, 5).get(1));

        // Tapping row 1 opens statistics for shift 2 only, passing the row's period text and its
        // id as a string.
        clickRow(history, 1);
        Intent stats = shadowOf(history).getNextStartedActivity();
        assertEquals(StatisticsActivity.class.getName(), stats.getComponent().getClassName());
        assertEquals("Mon, Mar 4\n2024", stats.getStringExtra("timePeriodString"));
        assertArrayEquals(new String[]{"2"}, stats.getStringArrayExtra("shiftIdsArray"));
    }

    @Test
    public void weekMonthAndYearViewsTotalTheirShifts() {
        fourShifts();
        OrderHistoryMetadataActivity history = shown(null);

        choose(history, R.id.time_period_selection_week_radio_button);
        assertEquals("View by week", ((TextView) history.findViewById(R.id.open_time_period_selection_text_view)).getText().toString());
        assertEquals("Week", ((TextView) history.findViewById(R.id.order_history_metadata_time_period_header_page_1_text_view)).getText().toString());
        // Shifts 2 and 3 share a week, so that row adds 13.00 + 13.50 = 26.50 over 3 orders, and
        // tapping it passes both ids.
        assertEquals(Arrays.asList("Dec 18 - Dec 24\n2023|6.50|1", "Mar 4 - Mar 10\n2024|26.50|3",
                "Mar 11 - Mar 17\n2024|4.50|1"), rows(history, 1));
        clickRow(history, 1);
        Intent stats = shadowOf(history).getNextStartedActivity();
        assertEquals("Mar 4 - Mar 10\n2024", stats.getStringExtra("timePeriodString"));
        assertArrayEquals(new String[]{"2", "3"}, stats.getStringArrayExtra("shiftIdsArray"));

        choose(history, R.id.time_period_selection_month_radio_button);
        // The later month holds shifts 2, 3 and 4, which total 13.00 + 13.50 + 4.50 = 31.00 over 4
        // orders; the year view gives the same figures.
        assertEquals(Arrays.asList("December\n2023|6.50|1", "March\n2024|31.00|4"), rows(history, 1));

        choose(history, R.id.time_period_selection_year_radio_button);
        assertEquals(Arrays.asList("2023|6.50|1", "2024|31.00|4"), rows(history, 1));
        // Year page 2 has tips of 4 + 6 + 10 + 3 = 23.00 and mileage of 4 × 1.50 = 6.00, so shift
        // 3's adjustment is in neither column.
        assertEquals("2024|23.00|6.00", rows(history, 2).get(1));
    }

    @Test
    public void tappingAColumnHeaderSortsByItAndTappingAgainReverses() {
        fourShifts();
        OrderHistoryMetadataActivity history = shown(null);
        View earningsHeader = history.findViewById(R.id.order_history_metadata_earnings_header_relative_layout);

        // The first tap sorts ascending by total earnings, and the second tap reverses that order.
        earningsHeader.performClick();
        settle(history);
        assertEquals(Arrays.asList("Mon, Mar 11\n2024|4.50|1", "Wed, Dec 20\n2023|6.50|1",
                "Mon, Mar 4\n2024|13.00|2", "Wed, Mar 6\n2024|13.50|1"), rows(history, 1));

        earningsHeader.performClick();
        settle(history);
        assertEquals(Arrays.asList("Wed, Mar 6\n2024|13.50|1", "Mon, Mar 4\n2024|13.00|2",
                "Wed, Dec 20\n2023|6.50|1", "Mon, Mar 11\n2024|4.50|1"), rows(history, 1));
    }

    @Test
    public void ratioSortsOrderPeriodsWithoutHoursFirstWhateverTheirPlace() {
        closeShift(1, at(2024, 3, 4, 18), null, 0, 3.5);
        // Shift 2 runs two hours and earns 18.5 + 1.50 = 20.00, so its page 7 rate is 10.00 an
        // hour. Shift 1 has no hours and shows a dash.
        closeShift(2, at(2024, 3, 11, 18), at(2024, 3, 11, 20), 0, 18.5);
        OrderHistoryMetadataActivity history = shown(null);
        choose(history, R.id.time_period_selection_week_radio_button);
        View earningsPerHourHeader = history.findViewById(R.id.order_history_metadata_earnings_per_hour_header_relative_layout);

        earningsPerHourHeader.performClick();
        // Sorted ascending, the row without hours comes first; after the reverse it comes last.
        assertEquals(Arrays.asList("Mar 4 - Mar 10\n2024|-|-", "Mar 11 - Mar 17\n2024|10.00|-"), rows(history, 7));

        earningsPerHourHeader.performClick();
        assertEquals(Arrays.asList("Mar 11 - Mar 17\n2024|10.00|-", "Mar 4 - Mar 10\n2024|-|-"), rows(history, 7));
    }

    @Test
    public void earningsPerMileOfADayCountOnlyOrdersWithMilesAsTheWeekDoes() {
        // This shift is closed directly, with no adjustment row, and only the first order gets
        // milesDriven.
        ContentValues withMiles = TestData.order(1, at(2024, 3, 4, 18), 5, 0, "1 Main St");
        withMiles.put("milesDriven", 5.0);
        resolver.insert(OrdersContract.contentUri, withMiles);
        resolver.insert(OrdersContract.contentUri, TestData.order(1, at(2024, 3, 4, 19), 3, 0, "2 Oak Ave"));
        prefs.edit().putLong("current-shift-id", 1).apply();
        ActivityHelper.closeShift(app, prefs);
        OrderHistoryMetadataActivity history = shown(null);

        // 5.00 tip and 1.50 mileage over 5 miles; the other order has no miles
        assertEquals(Arrays.asList("Mon, Mar 4\n2024|5.50|1.30"), rows(history, 5));
        // The week view has to give the same per-order figure, (5 + 1.50 + 3 + 1.50) / 2 = 5.50,
        // and the same per-mile figure as the single day.
        choose(history, R.id.time_period_selection_week_radio_button);
        assertEquals(Arrays.asList("Mar 4 - Mar 10\n2024|5.50|1.30"), rows(history, 5));
    }

    @Test
    public void theTimePeriodDialogOpensTheStatisticsOfAllTimeOrOfACustomRange() {
        fourShifts();
        OrderHistoryMetadataActivity history = shown(null);

        // All-time opens statistics at once and passes no shift-id array at all.
        choose(history, R.id.time_period_selection_all_time_radio_button);
        Intent allTime = shadowOf(history).getNextStartedActivity();
        assertEquals("All-time", allTime.getStringExtra("timePeriodString"));
        assertNull(allTime.getStringArrayExtra("shiftIdsArray"));

        // A range covering shifts 2 and 3 passes both ids, and the statistics screen shows 13.00 +
        // 13.50 = $26.50.
        pickRange(history, new int[]{2024, 3, 1}, new int[]{2024, 3, 6});
        Intent range = shadowOf(history).getNextStartedActivity();
        assertEquals("3/1/24 - 3/6/24", range.getStringExtra("timePeriodString"));
        assertArrayEquals(new String[]{"2", "3"}, range.getStringArrayExtra("shiftIdsArray"));
        StatisticsActivity stats = StatisticsActivityTest.shown(Robolectric.buildActivity(StatisticsActivity.class, range));
        assertEquals("$26.50", ((TextView) stats.findViewById(R.id.earnings_value_text_view)).getText().toString());

        // A range with no shifts starts nothing and reports this in a snackbar instead.
        pickRange(history, new int[]{2024, 1, 1}, new int[]{2024, 1, 31});
        assertNull(shadowOf(history).getNextStartedActivity());
        assertEquals("No shifts were found within the custom range 1/1/24 - 1/31/24",
                ((TextView) history.findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void deletingADaysShiftRemovesItsRowsFromEveryTable() {
        closeShift(1, at(2024, 3, 4, 18), null, 2, 4, 6);
        // Shift 2 totals 5 + 1.50 + its 1 adjustment = 7.50, and it is the only row left once
        // shift 1 is deleted.
        closeShift(2, at(2024, 3, 5, 18), null, 1, 5);
        OrderHistoryMetadataActivity history = shown(null);
        ListView list = list(history, 1);
        // Both rows must be laid out before getChildAt(0) can give the long-click listener a row
        // view.
        TestData.idleUntil(() -> list.getChildCount() == 2);

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // The long click shows a popup with the delete action. A confirm dialog follows, and
        // idling lets the deletion run.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.delete_shift_popup_window_root).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Shift 1's rows are gone from the shift metadata, order history and adjustment history
        // tables, while shift 2's rows remain in each.
        assertEquals(0, count(ShiftMetadataContract.contentUri, "_id = 1"));
        assertEquals(0, count(OrderHistoryContract.contentUri, "shiftID = 1"));
        assertEquals(0, count(AdjustmentHistoryContract.contentUri, "shiftID = 1"));
        assertEquals(1, count(ShiftMetadataContract.contentUri, null));
        assertEquals(1, count(OrderHistoryContract.contentUri, "shiftID = 2"));
        assertEquals(1, count(AdjustmentHistoryContract.contentUri, "shiftID = 2"));
        // The list reloads after the delete, and the wait ends once its adapter holds one row.
        TestData.idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Tue, Mar 5\n2024|7.50|1"), rows(history, 1));
    }

    @Test
    public void editShiftFromAShiftsListRecomputesItsTotalInHistory() {
        // With manual mileage the shift counts the 12 from manual-mileage-at-shift-end instead of
        // 1.50 per order, so it totals 4 + 6 + 12 = 22.00.
        prefs.edit().putString("mileage-option-data", "enter_manually,").putString("manual-mileage-at-shift-end", "12")
                .putBoolean("user-completed-welcome-flow", true).apply();
        closeShift(2, at(2024, 3, 4, 18), null, 0, 4, 6);
        // The controller is kept so that the history screen can be restarted later to reload.
        ActivityController<OrderHistoryMetadataActivity> controller = Robolectric.buildActivity(OrderHistoryMetadataActivity.class).setup();
        OrderHistoryMetadataActivity history = controller.get();
        settle(history);
        assertEquals("Mon, Mar 4\n2024|22.00|2", rows(history, 1).get(0));

        // The edit path runs from the history row to statistics, then the list button, the start
        // screen, the edit menu item and the setup screen. The edit item shows because the list
        // was opened for a past shift.
        clickRow(history, 0);
        StatisticsActivity stats = StatisticsActivityTest.shown(Robolectric.buildActivity(StatisticsActivity.class, shadowOf(history).getNextStartedActivity()));
        stats.findViewById(R.id.list_button).performClick();
        MainActivity list = Robolectric.buildActivity(MainActivity.class, shadowOf(stats).getNextStartedActivity()).setup().get();
        assertTrue(MainActivityTest.shownMenu(list).findItem(R.id.edit_shift_menu_item).isVisible());
        shadowOf(list).clickMenuItem(R.id.edit_shift_menu_item);
        ShiftSetupActivity setup = Robolectric.buildActivity(ShiftSetupActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // The test waits for startTimeText, which the setup screen sets only after its shift has
        // loaded.
        TestData.idleUntil(() -> setup.startTimeText != null);
        assertEquals("Mon, Mar 4 2024", setup.getTitle().toString());
        setup.findViewById(R.id.mileage_earned_input_linear_layout).performClick();
        AlertDialog mileage = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) mileage.findViewById(R.id.mileage_earned_alert_dialog_edit_text)).setText("20");
        mileage.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        setup.findViewById(R.id.save_shift_details_button).performClick();

        // the app's background service recomputes the flagged shift on its next poll
        Robolectric.buildService(ForegroundService.class).create();
        // Advancing the main looper's clock by three seconds lets delayed work that the service
        // posted run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Cycling the kept controller makes the history screen query again, and settle waits for
        // that load.
        controller.pause().stop().restart().start().resume();
        settle(history);
        assertEquals("Mon, Mar 4\n2024|30.00|2", rows(history, 1).get(0));
    }
}
