/*
 * Shows a driver's shift history as seven side-by-side list pages in a ViewPager. Each page
 * repeats the period label and adds two statistics. A CursorLoader (id 8009) queries shift
 * metadata ordered by the chosen column, and onLoadFinished either binds that cursor to per-page
 * cursor adapters for the daily view or folds rows into PeriodSummary totals per week, month or
 * year. Those totals live in the shared periods list behind seven array adapters. Header taps go
 * through applySortField, which either re-queries or sorts periods in memory with comparators that
 * read sortAscending; row taps, the period dialog and a custom date range open StatisticsActivity
 * with shift IDs.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.skydoves.balloon.Balloon;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

/**
 * Acts as the loader callback for loader 8009 and as the listener the custom date range picker
 * reports to; every loader call in this class uses that same id, so changing it means changing all
 * of them.
 */
public class OrderHistoryMetadataActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor>,
                   DatePickerDialog.OnDateSetListener {

    /**
     * Grouped rows for the week, month and year views. All seven array adapters are constructed on
     * this same list, so adding to, clearing or sorting it and then calling refreshAdapters
     * updates every page at once.
     */
    List<PeriodSummary> periods = new ArrayList<>();
    /**
     * Read once in onCreate from the using-miles preference, defaulting to true; when false,
     * stored mile values are multiplied by 1.60934 for display, so 10 miles shows as 16.1.
     */
    boolean useMiles;
    /**
     * One fade shared by every run of the tab indicator animation; its start offset is set again
     * before each start, 6000 ms after a load or resume and 1500 ms after a swipe settles.
     */
    Animation fadeOutAnimation;
    /**
     * Holds the most recent tooltip so onStop can dismiss it; each long press overwrites it with
     * the new balloon.
     */
    Balloon tooltipBalloon;
    SharedPreferences preferences;
    /**
     * Index 0 to 6 of the selected pager page, updated in onPageSelected; syncListScroll uses it
     * to pick which list's scroll position is copied to the others.
     */
    int currentPage = 0;
    /**
     * Kept so a second long-press deletion can dismiss an earlier dialog and so onStop can close
     * it.
     */
    AlertDialog deleteShiftAlertDialog;
    private AlertDialog timePeriodDialog;
    private TextView timePeriodTextView;
    /**
     * Serves both as the SQL ORDER BY expression in onCreateLoader and as the key in sortShifts,
     * so each header handler must pass a string matching a sortShifts case exactly, spaces
     * included; an unmatched string leaves periods in query order.
     */
    private String sortField = "firstOrderTimestamp";
    /**
     * Read by onCreateLoader for ASC or DESC and by every comparator at the moment it compares, so
     * it must hold the new direction before sortShifts runs.
     */
    private boolean sortAscending = true;
    /**
     * Set before a re-query so the next onLoadFinished scrolls every list to its last row; cleared
     * as soon as that happens.
     */
    private boolean scrollToBottomPending = false;
    /**
     * False until the first load with rows; onAllTimeClick resets it so the next load repeats the
     * scroll to the bottom and the six-second tab fade.
     */
    private boolean introAnimationShown = false;
    /**
     * Set by onDateSet so the next onLoadFinished only filters rows into the custom range and
     * opens statistics, leaving the lists as they were; cleared at the start of that branch.
     */
    private boolean customRangeRequested = false;
    private ListView page1ListView;
    private ListView page2ListView;
    private ListView page3ListView;
    private ListView page4ListView;
    private ListView page5ListView;
    private ListView page6ListView;
    private ListView page7ListView;
    /**
     * Each page has an array adapter for grouped views and a cursor adapter for the daily view;
     * onLoadFinished moves all seven lists between the two sets together, deciding by which one
     * page 1 currently holds.
     */
    private OrderHistoryArrayAdapter arrayAdapterPage1;
    private OrderHistoryArrayAdapter arrayAdapterPage2;
    private OrderHistoryArrayAdapter arrayAdapterPage3;
    private OrderHistoryArrayAdapter arrayAdapterPage4;
    private OrderHistoryArrayAdapter arrayAdapterPage5;
    private OrderHistoryArrayAdapter arrayAdapterPage6;
    private OrderHistoryArrayAdapter arrayAdapterPage7;
    private OrderHistoryCursorAdapter cursorAdapterPage1;
    private OrderHistoryCursorAdapter cursorAdapterPage2;
    private OrderHistoryCursorAdapter cursorAdapterPage3;
    private OrderHistoryCursorAdapter cursorAdapterPage4;
    private OrderHistoryCursorAdapter cursorAdapterPage5;
    private OrderHistoryCursorAdapter cursorAdapterPage6;
    private OrderHistoryCursorAdapter cursorAdapterPage7;
    /**
     * Arrow ImageView of the header that currently owns the sort, so applySortField can blank it
     * when a different header is chosen.
     */
    private ImageView selectedArrowView;
    /**
     * Inclusive custom range bounds in milliseconds, set by onDateSet to 00:00:00.000 of the first
     * picked day and 23:59:59.999 of the last.
     */
    private long customRangeStart;
    private long customRangeEnd;
    /**
     * Label such as M/d/yy - M/d/yy built by onDateSet; shown in the no-match snackbar and passed
     * to statistics as the period name.
     */
    private String customRangeLabel;
    TabLayout tabLayout;

    private void onMileageClick(RelativeLayout relativeLayout, View view) {

        // Ascending is false here, so a second tap on the same header flips direction instead of
        // forcing it upward.
        applySortField("mileageEarned", relativeLayout, false);

    }

    /**
     * Returning true consumes the long press, so the header's click handler, which would re-sort,
     * does not also run.
     */
    private boolean onHoursWorkedLongClick(View view) {

        tooltipBalloon = ActivityHelper.showBalloonTip(
                OrderHistoryMetadataActivity.this,
                view,
                "This is the number of hours worked for the time period being considered." +
                        "\n\nIf you enable 'Track hours worked' from the 'Shift setup' screen, you can " +
                        "choose the shift start and end times. Otherwise the app uses the times of the first and " +
                        "last orders you entered."
        );

        return true;
    }

    private void onOrdersPerHourClick(RelativeLayout relativeLayout, View view) {

        // The 1.0 factor makes SQLite divide as real numbers, since integer orderCount over
        // integer milliseconds would otherwise truncate to 0 for nearly every shift.
        applySortField("orderCount*1.0/(endTime-startTime)", relativeLayout, false);

    }

    /**
     * Only the array adapters are notified; the cursor adapters refresh through swapCursor. Called
     * after every change to periods, since those adapters read the list directly.
     */
    private void refreshAdapters() {

        arrayAdapterPage1.notifyDataSetChanged();
        arrayAdapterPage2.notifyDataSetChanged();
        arrayAdapterPage3.notifyDataSetChanged();
        arrayAdapterPage4.notifyDataSetChanged();
        arrayAdapterPage5.notifyDataSetChanged();
        arrayAdapterPage6.notifyDataSetChanged();
        arrayAdapterPage7.notifyDataSetChanged();

    }

    /**
     * Wires every column header on the seven pages: a tap passes that header's sort expression to
     * applySortField and a long press shows its tooltip. Distance headers are relabelled from
     * useMiles here, so this must run after useMiles is read in onCreate.
     */
    private void setHeaderClickListeners() {

        // Set up click listeners for the column headers
        RelativeLayout timePeriodRelativeLayoutPage1 = findViewById(R.id.order_history_metadata_time_period_header_page_1_relative_layout);
        // Child 1 of each header layout is its arrow ImageView. Starting with the page 1 time
        // period arrow matches the initial firstOrderTimestamp sort, so the first switch to
        // another column blanks the correct arrow.
        selectedArrowView = (ImageView) timePeriodRelativeLayoutPage1.getChildAt(1);
        timePeriodRelativeLayoutPage1.setOnClickListener(view -> onTimePeriodPage1Click(timePeriodRelativeLayoutPage1, view));
        timePeriodRelativeLayoutPage1.setOnLongClickListener(view -> onTimePeriodPage1LongClick(view));

        RelativeLayout earningsRelativeLayout = findViewById(R.id.order_history_metadata_earnings_header_relative_layout);
        earningsRelativeLayout.setOnClickListener(view -> onEarningsClick(earningsRelativeLayout, view));
        earningsRelativeLayout.setOnLongClickListener(view -> onEarningsLongClick(view));

        RelativeLayout earningsPerOrderRelativeLayout = findViewById(R.id.order_history_metadata_earnings_per_order_header_relative_layout);
        earningsPerOrderRelativeLayout.setOnClickListener(view -> onEarningsPerOrderClick(earningsPerOrderRelativeLayout, view));
        earningsPerOrderRelativeLayout.setOnLongClickListener(view -> onEarningsPerOrderLongClick(view));

        RelativeLayout timePeriodRelativeLayoutPage2 = findViewById(R.id.order_history_metadata_time_period_header_page_2_relative_layout);
        timePeriodRelativeLayoutPage2.setOnClickListener(view -> onTimePeriodPage2Click(timePeriodRelativeLayoutPage2, view));
        timePeriodRelativeLayoutPage2.setOnLongClickListener(view -> onTimePeriodPage2LongClick(view));

        RelativeLayout tipsRelativeLayout = findViewById(R.id.order_history_metadata_tips_header_relative_layout);
        tipsRelativeLayout.setOnClickListener(view -> onTipsClick(tipsRelativeLayout, view));
        tipsRelativeLayout.setOnLongClickListener(view -> onTipsLongClick(view));

        RelativeLayout mileageRelativeLayout = findViewById(R.id.order_history_metadata_mileage_header_relative_layout);
        mileageRelativeLayout.setOnClickListener(view -> onMileageClick(mileageRelativeLayout, view));
        mileageRelativeLayout.setOnLongClickListener(view -> onMileageLongClick(view));

        RelativeLayout timePeriodRelativeLayoutPage3 = findViewById(R.id.order_history_metadata_time_period_header_page_3_relative_layout);
        timePeriodRelativeLayoutPage3.setOnClickListener(view -> onTimePeriodPage3Click(timePeriodRelativeLayoutPage3, view));
        timePeriodRelativeLayoutPage3.setOnLongClickListener(view -> onTimePeriodPage3LongClick(view));

        RelativeLayout wagesEarnedRelativeLayout = findViewById(R.id.order_history_metadata_wages_earned_header_relative_layout);
        wagesEarnedRelativeLayout.setOnClickListener(view -> onWagesEarnedClick(wagesEarnedRelativeLayout, view));
        wagesEarnedRelativeLayout.setOnLongClickListener(view -> onWagesEarnedLongClick(view));

        RelativeLayout preWageEarningsRelativeLayout = findViewById(R.id.order_history_metadata_pre_wage_earnings_header_relative_layout);
        preWageEarningsRelativeLayout.setOnClickListener(view -> onPreWageEarningsClick(preWageEarningsRelativeLayout, view));
        preWageEarningsRelativeLayout.setOnLongClickListener(view -> onPreWageEarningsLongClick(view));

        RelativeLayout timePeriodRelativeLayoutPage4 = findViewById(R.id.order_history_metadata_time_period_header_page_4_relative_layout);
        timePeriodRelativeLayoutPage4.setOnClickListener(view -> onTimePeriodPage4Click(timePeriodRelativeLayoutPage4, view));
        timePeriodRelativeLayoutPage4.setOnLongClickListener(view -> onTimePeriodPage4LongClick(view));

        RelativeLayout ordersRelativeLayout = findViewById(R.id.order_history_metadata_orders_header_relative_layout);
        ordersRelativeLayout.setOnClickListener(view -> onOrdersClick(ordersRelativeLayout, view));
        ordersRelativeLayout.setOnLongClickListener(view -> onOrdersLongClick(view));

        TextView milesPerOrderTextView = findViewById(R.id.order_history_metadata_miles_per_order_header_text_view);
        // Header text follows the unit choice; the values under it are converted by the adapters
        // with the same flag.
        milesPerOrderTextView.setText(useMiles ? "Miles\nper order" : "Km\nper order");
        RelativeLayout milesPerOrderRelativeLayout = findViewById(R.id.order_history_metadata_miles_per_order_header_relative_layout);
        milesPerOrderRelativeLayout.setOnClickListener(view -> onMilesPerOrderClick(milesPerOrderRelativeLayout, view));
        milesPerOrderRelativeLayout.setOnLongClickListener(view -> onMilesPerOrderLongClick(view));

        TextView milesTextView = findViewById(R.id.order_history_metadata_miles_header_text_view);
        milesTextView.setText(useMiles ? "Miles\ndriven" : "Km\ndriven");
        RelativeLayout milesRelativeLayout = findViewById(R.id.order_history_metadata_miles_header_relative_layout);
        milesRelativeLayout.setOnClickListener(view -> onMilesDrivenClick(milesRelativeLayout, view));
        milesRelativeLayout.setOnLongClickListener(view -> onMilesDrivenLongClick(view));

        TextView earningsPerMileTextView = findViewById(R.id.order_history_metadata_earnings_per_mile_header_text_view);
        earningsPerMileTextView.setText(useMiles ? "Earnings\nper mile" : "Earnings\nper km");
        RelativeLayout earningsPerMileRelativeLayout = findViewById(R.id.order_history_metadata_earnings_per_mile_header_relative_layout);
        earningsPerMileRelativeLayout.setOnClickListener(view -> onEarningsPerMileClick(earningsPerMileRelativeLayout, view));
        earningsPerMileRelativeLayout.setOnLongClickListener(view -> onEarningsPerMileLongClick(view));

        RelativeLayout hoursWorkedRelativeLayout = findViewById(R.id.order_history_metadata_hours_worked_header_relative_layout);
        hoursWorkedRelativeLayout.setOnClickListener(view -> onHoursWorkedClick(hoursWorkedRelativeLayout, view));
        hoursWorkedRelativeLayout.setOnLongClickListener(view -> onHoursWorkedLongClick(view));

        RelativeLayout ordersPerHourRelativeLayout = findViewById(R.id.order_history_metadata_orders_per_hour_header_relative_layout);
        ordersPerHourRelativeLayout.setOnClickListener(view -> onOrdersPerHourClick(ordersPerHourRelativeLayout, view));
        ordersPerHourRelativeLayout.setOnLongClickListener(view -> onOrdersPerHourLongClick(view));

        RelativeLayout timePeriodRelativeLayoutPage5 = findViewById(R.id.order_history_metadata_time_period_header_page_5_relative_layout);
        timePeriodRelativeLayoutPage5.setOnClickListener(view -> onTimePeriodPage5Click(timePeriodRelativeLayoutPage5, view));
        timePeriodRelativeLayoutPage5.setOnLongClickListener(view -> onTimePeriodPage5LongClick(view));

        RelativeLayout earningsPerHourRelativeLayout = findViewById(R.id.order_history_metadata_earnings_per_hour_header_relative_layout);
        earningsPerHourRelativeLayout.setOnClickListener(view -> onEarningsPerHourClick(earningsPerHourRelativeLayout, view));
        earningsPerHourRelativeLayout.setOnLongClickListener(view -> onEarningsPerHourLongClick(view));

        TextView odometerMilesTextView = findViewById(R.id.order_history_metadata_odometer_miles_driven_header_text_view);
        odometerMilesTextView.setText(useMiles ? "Miles driven\n(odometer)" : "Km driven\n(odometer)");
        RelativeLayout odometerMilesRelativeLayout = findViewById(R.id.order_history_metadata_odometer_miles_driven_header_relative_layout);
        odometerMilesRelativeLayout.setOnClickListener(view -> onOdometerMilesClick(odometerMilesRelativeLayout, view));
        odometerMilesRelativeLayout.setOnLongClickListener(view -> onOdometerMilesLongClick(view));

        RelativeLayout timePeriodRelativeLayoutPage6 = findViewById(R.id.order_history_metadata_time_period_header_page_6_relative_layout);
        timePeriodRelativeLayoutPage6.setOnClickListener(view -> onTimePeriodPage6Click(timePeriodRelativeLayoutPage6, view));
        timePeriodRelativeLayoutPage6.setOnLongClickListener(view -> onTimePeriodPage6LongClick(view));

        RelativeLayout timePeriodRelativeLayoutPage7 = findViewById(R.id.order_history_metadata_time_period_header_page_7_relative_layout);
        timePeriodRelativeLayoutPage7.setOnClickListener(view -> onTimePeriodPage7Click(timePeriodRelativeLayoutPage7, view));
        timePeriodRelativeLayoutPage7.setOnLongClickListener(view -> onTimePeriodPage7LongClick(view));

    }

    /**
     * All seven time period headers share the firstOrderTimestamp key, so a tap on any page
     * toggles the same sort and applySortField updates all seven time period arrows together.
     */
    private void onTimePeriodPage1Click(RelativeLayout relativeLayout, View view) {

        applySortField("firstOrderTimestamp", relativeLayout, false);

    }

    private void onEarningsPerMileClick(RelativeLayout relativeLayout, View view) {

        // The ratio matches the per-mile value the lists show, so the order seen and the numbers
        // shown agree.
        applySortField("earningsWithValidMilesDriven/milesDriven", relativeLayout, false);

    }

    /**
     * Restores the daily row click handler before switching, because a grouped load replaces every
     * list's listener with onPeriodItemClick; the week, month and year choices get theirs from
     * onLoadFinished instead.
     */
    private void onViewByDayClick(View view) {

        setItemClickListeners();
        setTimePeriod("View by day", "Day");
        // The dialog is dismissed only after setTimePeriod has already started the re-query.
        timePeriodDialog.dismiss();

    }

    private boolean onTimePeriodPage1LongClick(View view) {

        // Same wording on every page's time period header, since that column is repeated on all
        // seven pages.
        tooltipBalloon = ActivityHelper.showBalloonTip(
                OrderHistoryMetadataActivity.this,
                view,
                "This is the time period being considered."
        );

        return true;
    }

    private boolean onEarningsPerMileLongClick(View view) {

        // The unit word follows useMiles, matching the header text set in setHeaderClickListeners.
        tooltipBalloon = ActivityHelper.showBalloonTip(
                OrderHistoryMetadataActivity.this,
                view,
                "This is the average earnings per " +
                        (useMiles ? "mile" : "km") +
                        " driven for the time period being considered."
        );

        return true;
    }

    private void onViewByWeekClick(View view) {

        // Setting the text to View by week is what makes the next load group rows into
        // Monday-to-Sunday periods.
        setTimePeriod("View by week", "Week");
        timePeriodDialog.dismiss();

    }

    /**
     * Handles three cases in order: no rows shows the empty view, a pending custom range filters
     * rows and opens statistics, and otherwise the lists are rebuilt, by day from the cursor or by
     * period through aggregation. The scroll and intro fade steps at the end then run for the last
     * two cases.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // If the cursor is null or empty, show the empty view instead of the lists
        if (data == null || data.getCount() == 0) {

            // Hides the selector, pager and tabs so only the empty view is on screen.
            findViewById(R.id.open_time_period_selection_linear_layout).setVisibility(View.GONE);
            findViewById(R.id.order_history_metadata_activity_viewpager).setVisibility(View.GONE);
            findViewById(R.id.order_history_metadata_tab_layout).setVisibility(View.GONE);

            ViewStub emptyViewStub = findViewById(R.id.order_history_metadata_activity_empty_view_stub);
            // After its first inflate a ViewStub removes itself from the hierarchy, so
            // findViewById returns null on later empty loads and the check stops a second inflate.
            if (emptyViewStub != null) {

                emptyViewStub.inflate();

            }

            // The root is shown here because this branch returns before the intro step that would
            // otherwise show it.
            findViewById(R.id.order_history_metadata_root_layout).setVisibility(View.VISIBLE);
            return;
        }

        if (customRangeRequested) {

            // Cleared before reading rows so only this one delivery is treated as a custom range
            // request.
            customRangeRequested = false;

            List<Long> shiftIds = new ArrayList<>();
            // Rewinds to before the first row, since the adapters or an earlier pass may have
            // moved the cursor already.
            data.moveToPosition(-1);
            while (data.moveToNext()) {

                long shiftTimestamp = data.getLong(data.getColumnIndex("firstOrderTimestamp"));
                long shiftID = data.getLong(data.getColumnIndex("_id"));

                // Both bounds are inclusive: a shift at 23:59:59.999 on the last picked day is
                // included, one at the next midnight is not.
                if (shiftTimestamp >= customRangeStart && shiftTimestamp <= customRangeEnd) {

                    shiftIds.add(shiftID);

                }

            }

            // With no match a five-second snackbar names the range and the lists are left
            // unchanged.
            if (shiftIds.size() != 0) {

                Intent intent = new Intent(OrderHistoryMetadataActivity.this, StatisticsActivity.class);

                // The matching IDs travel as strings through toStringArray, in cursor order.
                intent.putExtra("shiftIdsArray", toStringArray(shiftIds));
                intent.putExtra("timePeriodString", customRangeLabel);
                startActivity(intent);

            } else {

                SpannableString snackbarText = new SpannableString("No shifts were found within the custom range " + customRangeLabel);
                ActivityHelper.showSnackbar(OrderHistoryMetadataActivity.this, null, 5000, true, snackbarText, false, "DISMISS", null);

            }

        } else {

            // The selector text decides the grouping, so it must equal exactly one of the strings
            // setTimePeriod writes.
            if (timePeriodTextView.getText().toString().equals("View by day")) {

                // Page 1's adapter stands for all seven, which are always switched together.
                if (!page1ListView.getAdapter().equals(cursorAdapterPage1)) {

                    page1ListView.setAdapter(cursorAdapterPage1);
                    page2ListView.setAdapter(cursorAdapterPage2);
                    page3ListView.setAdapter(cursorAdapterPage3);
                    page4ListView.setAdapter(cursorAdapterPage4);
                    page5ListView.setAdapter(cursorAdapterPage5);
                    page6ListView.setAdapter(cursorAdapterPage6);
                    page7ListView.setAdapter(cursorAdapterPage7);

                }

                // Every page binds the same cursor; swapCursor hands back the previous cursor
                // rather than closing it.
                cursorAdapterPage1.swapCursor(data);
                cursorAdapterPage2.swapCursor(data);
                cursorAdapterPage3.swapCursor(data);
                cursorAdapterPage4.swapCursor(data);
                cursorAdapterPage5.swapCursor(data);
                cursorAdapterPage6.swapCursor(data);
                cursorAdapterPage7.swapCursor(data);

            } else {

                // Each row either joins an existing period whose start and end times contain its
                // firstOrderTimestamp or starts a new one, so the list is built in query order.
                List<PeriodSummary> timePeriodsList = new ArrayList<>();
                data.moveToPosition(-1);
                while (data.moveToNext()) {

                    long shiftTimestamp = data.getLong(data.getColumnIndex("firstOrderTimestamp"));
                    long shiftID = data.getLong(data.getColumnIndex("_id"));

                    // Stays false when no existing period contains the timestamp, which triggers
                    // creation of a new PeriodSummary below.
                    boolean timePeriodFound = false;

                    for (int i = 0; i < timePeriodsList.size(); i++) {

                        // See if the shift timestamp is in any of the existing timePeriodsList
                        if (shiftTimestamp >= timePeriodsList.get(i).getStartTime()
                                && shiftTimestamp <= timePeriodsList.get(i).getEndTime()) {

                            // Add the shift stats to the correct time period
                            PeriodSummary timePeriodSummary = timePeriodsList.get(i);

                            // Record the shift ID in the array list of shift IDs
                            timePeriodSummary.addShiftId(shiftID);

                            // Adds every per-shift total to the period; these fields must stay in
                            // step with the constructor call below, which seeds a period from its
                            // first shift.
                            timePeriodSummary.setEarningsTotal(timePeriodSummary.getEarningsTotal() + data.getDouble(data.getColumnIndex("earningsTotal")));
                            timePeriodSummary.setTips(timePeriodSummary.getTips() + data.getDouble(data.getColumnIndex("tipsEarned")));
                            timePeriodSummary.setMileageEarned(timePeriodSummary.getMileageEarned() + data.getDouble(data.getColumnIndex("mileageEarned")));
                            timePeriodSummary.setOrderCount(timePeriodSummary.getOrderCount() + data.getInt(data.getColumnIndex("orderCount")));
                            timePeriodSummary.setMilesDriven(timePeriodSummary.getMilesDriven() + data.getDouble(data.getColumnIndex("milesDriven")));
                            timePeriodSummary.setOrderCountWithValidMiles(timePeriodSummary.getOrderCountWithValidMiles() + data.getInt(data.getColumnIndex("orderCountWithValidMilesDriven")));
                            timePeriodSummary.setEarningsWithValidMiles(timePeriodSummary.getEarningsWithValidMiles() + data.getDouble(data.getColumnIndex("earningsWithValidMilesDriven")));
                            // Hours come from the shift's time span: a shift whose endTime is
                            // 9,000,000 ms after startTime adds 9,000,000 / 3,600,000 = 2.5 hours.
                            timePeriodSummary.setHoursWorked(timePeriodSummary.getHoursWorked() + (data.getLong(data.getColumnIndex("endTime"))
                                    - data.getLong(data.getColumnIndex("startTime"))) / 3600000D);
                            // Odometer distance per shift is the difference of its two integer
                            // readings, so equal readings add 0.
                            timePeriodSummary.setOdometerMiles(timePeriodSummary.getOdometerMiles() + (data.getInt(data.getColumnIndex("endOdometerReading"))
                                    - data.getInt(data.getColumnIndex("startOdometerReading"))));
                            timePeriodSummary.setWagesEarned(timePeriodSummary.getWagesEarned() + data.getDouble(data.getColumnIndex("wagesEarned")));
                            // Pre-wage earnings are derived per shift as earningsTotal minus
                            // wagesEarned rather than read from a column.
                            timePeriodSummary.setPreWageEarnings(timePeriodSummary.getPreWageEarnings() +
                                    (data.getDouble(data.getColumnIndex("earningsTotal")) -
                                            data.getDouble(data.getColumnIndex("wagesEarned"))));

                            timePeriodFound = true;

                        }

                    }

                    // A PeriodSummary object hasn't yet been created for this shift
                    if (!timePeriodFound) {

                        // The period bounds are taken from this first shift's timestamp in the
                        // DateTime's default time zone.
                        DateTime dateTime = new DateTime(shiftTimestamp);
                        String timePeriodLabel;
                        long timePeriodStartMilliseconds = 1;
                        long timePeriodEndMilliseconds = 1;

                        // Switches on the same selector strings that setTimePeriod writes.
                        switch (timePeriodTextView.getText().toString()) {

                            case "View by week":

                                // Joda weeks run Monday to Sunday, so a Wednesday shift gives
                                // bounds from Monday 00:00:00.000 to Sunday 23:59:59.999 of that
                                // week, and later shifts inside them join this period.
                                DateTime firstDayOfWeekDateTime = dateTime.dayOfWeek().withMinimumValue().millisOfDay().withMinimumValue();
                                DateTime lastDayOfWeekDateTime = dateTime.dayOfWeek().withMaximumValue().millisOfDay().withMaximumValue();

                                // Populate the week label with the correct format
                                DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("MMM d' - '");
                                String weekStartDate = dateFormatter.print(firstDayOfWeekDateTime);

                                dateFormatter = DateTimeFormat.forPattern("MMM d'\n'yyyy");
                                String weekEndDate = dateFormatter.print(lastDayOfWeekDateTime);
                                // The label is the start date, a dash and the end date, with the
                                // year on a second line.
                                timePeriodLabel = weekStartDate + weekEndDate;

                                timePeriodStartMilliseconds = firstDayOfWeekDateTime.getMillis();
                                timePeriodEndMilliseconds = lastDayOfWeekDateTime.getMillis();
                                break;

                            case "View by month":

                                // Month bounds follow the month's own length: day 1 at
                                // 00:00:00.000 through day 28, 29, 30 or 31 at 23:59:59.999.
                                DateTime firstDayOfMonthDateTime = dateTime.dayOfMonth().withMinimumValue().millisOfDay().withMinimumValue();
                                DateTime lastDayOfMonthDateTime = dateTime.dayOfMonth().withMaximumValue().millisOfDay().withMaximumValue();

                                DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("MMMM'\n'yyyy");
                                // Prints the full month name, then the four-digit year on a second
                                // line.
                                timePeriodLabel = dateTimeFormatter.print(dateTime);

                                timePeriodStartMilliseconds = firstDayOfMonthDateTime.getMillis();
                                timePeriodEndMilliseconds = lastDayOfMonthDateTime.getMillis();
                                break;

                            case "View by year":

                                // Year bounds run from the first day of the year at its first
                                // millisecond to the last day at its final millisecond.
                                DateTime firstDayOfYearDateTime = dateTime.dayOfYear().withMinimumValue().millisOfDay().withMinimumValue();
                                DateTime lastDayOfYearDateTime = dateTime.dayOfYear().withMaximumValue().millisOfDay().withMaximumValue();

                                dateTimeFormatter = DateTimeFormat.forPattern("yyyy");
                                timePeriodLabel = dateTimeFormatter.print(dateTime);

                                timePeriodStartMilliseconds = firstDayOfYearDateTime.getMillis();
                                timePeriodEndMilliseconds = lastDayOfYearDateTime.getMillis();
                                break;

                            default:

                                timePeriodLabel = "error";
                                break;

                        }

                        // Add a new time period object to the list of time periods with the selected time period
                        timePeriodsList.add(new PeriodSummary(
                                timePeriodLabel,
                                shiftID,
                                timePeriodStartMilliseconds,
                                timePeriodEndMilliseconds,
                                data.getDouble(data.getColumnIndex("earningsTotal")),
                                data.getInt(data.getColumnIndex("orderCount")),
                                data.getDouble(data.getColumnIndex("milesDriven")),
                                data.getInt(data.getColumnIndex("orderCountWithValidMilesDriven")),
                                data.getDouble(data.getColumnIndex("earningsWithValidMilesDriven")),
                                (data.getLong(data.getColumnIndex("endTime")) -
                                        data.getLong(data.getColumnIndex("startTime"))) / 3600000D,
                                data.getInt(data.getColumnIndex("endOdometerReading")) -
                                        data.getInt(data.getColumnIndex("startOdometerReading")),
                                data.getDouble(data.getColumnIndex("wagesEarned")),
                                data.getDouble(data.getColumnIndex("earningsTotal")) -
                                        data.getDouble(data.getColumnIndex("wagesEarned")),
                                data.getDouble(data.getColumnIndex("tipsEarned")),
                                data.getDouble(data.getColumnIndex("mileageEarned")))
                        );

                    }

                }

                // Switches all seven lists to the array adapters on the first grouped load after a
                // daily one.
                if (!page1ListView.getAdapter().equals(arrayAdapterPage1)) {

                    // Setting the adapter also resets each list's scroll position, which the
                    // scroll steps below then set again.
                    page1ListView.setAdapter(arrayAdapterPage1);
                    page2ListView.setAdapter(arrayAdapterPage2);
                    page3ListView.setAdapter(arrayAdapterPage3);
                    page4ListView.setAdapter(arrayAdapterPage4);
                    page5ListView.setAdapter(arrayAdapterPage5);
                    page6ListView.setAdapter(arrayAdapterPage6);
                    page7ListView.setAdapter(arrayAdapterPage7);

                }

                // Add the time period objects to the day history
                periods.addAll(timePeriodsList);

                // Sort the shifts if required
                if (!sortField.equals("firstOrderTimestamp")) {

                    // Time order needs no in-memory sort because the query already returned rows
                    // in that order.
                    sortShifts(sortField);

                }

                // sortShifts refreshes on its own, so this call covers the time-order case where
                // no sort runs.
                refreshAdapters();

                // Grouped rows open statistics for every shift ID in the tapped period, replacing
                // the daily handler set in onCreate.
                AdapterView.OnItemClickListener onItemClickListener = (parent, view, position, id) -> onPeriodItemClick(parent, view, position, id);
                page1ListView.setOnItemClickListener(onItemClickListener);
                page2ListView.setOnItemClickListener(onItemClickListener);
                page3ListView.setOnItemClickListener(onItemClickListener);
                page4ListView.setOnItemClickListener(onItemClickListener);
                page5ListView.setOnItemClickListener(onItemClickListener);
                page6ListView.setOnItemClickListener(onItemClickListener);
                page7ListView.setOnItemClickListener(onItemClickListener);
                // Destroying loader 8009 stops a later data change from delivering this cursor
                // again; this branch appends to periods without clearing it, so a second delivery
                // would add every period twice. Re-queries go through restartLoader or initLoader,
                // which create a fresh loader.
                LoaderManager.getInstance(OrderHistoryMetadataActivity.this).destroyLoader(8009);

            }

        }

        // Scroll every list view to the bottom
        if (scrollToBottomPending) {

            // Cleared first so a later delivery without a new request does not jump to the bottom
            // again.
            scrollToBottomPending = false;

            // Each list scrolls to its own last row, which puts the most recent entries in view
            // after time-ordered loads.
            page1ListView.setSelection(page1ListView.getCount() - 1);
            page2ListView.setSelection(page2ListView.getCount() - 1);
            page3ListView.setSelection(page3ListView.getCount() - 1);
            page4ListView.setSelection(page4ListView.getCount() - 1);
            page5ListView.setSelection(page5ListView.getCount() - 1);
            page6ListView.setSelection(page6ListView.getCount() - 1);
            page7ListView.setSelection(page7ListView.getCount() - 1);

        }

        // Show the fade animation now that the order history has been populated
        // This short-circuit will only allow it to be done once
        if (!introAnimationShown) {

            introAnimationShown = true;

            // Scroll every list view to the bottom
            page1ListView.setSelection(page1ListView.getCount() - 1);
            page2ListView.setSelection(page2ListView.getCount() - 1);
            page3ListView.setSelection(page3ListView.getCount() - 1);
            page4ListView.setSelection(page4ListView.getCount() - 1);
            page5ListView.setSelection(page5ListView.getCount() - 1);
            page6ListView.setSelection(page6ListView.getCount() - 1);
            page7ListView.setSelection(page7ListView.getCount() - 1);

            // A six-second delay keeps the page indicator visible for a while before it fades, and
            // the root is shown only after the lists are filled.
            fadeOutAnimation.setStartOffset(6000);
            tabLayout.startAnimation(fadeOutAnimation);
            findViewById(R.id.order_history_metadata_root_layout).setVisibility(View.VISIBLE);

        }

    }

    /**
     * Queries every shift metadata row with no selection and lets SQL compute the derived columns,
     * so the same expressions can be used as sort keys. For example, sortField earningsTotal with
     * sortAscending false gives the order earningsTotal DESC.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Plain columns feed the adapters and the aggregation; the expression columns line up with
        // the sort keys the header handlers pass.
        String[] projection = {
                "firstOrderTimestamp",
                "_id",
                "earningsTotal",
                "tipsEarned",
                "mileageEarned",
                "orderCount",
                "milesDriven",
                "orderCountWithValidMilesDriven",
                "startTime",
                "endTime",
                "startOdometerReading",
                "endOdometerReading",
                "earningsWithValidMilesDriven",
                "earningsTotal/orderCount",
                "milesDriven/orderCountWithValidMilesDriven",
                "earningsWithValidMilesDriven/milesDriven",
                "endTime-startTime",
                "orderCount * 1.0/(endTime-startTime)",
                "endOdometerReading-startOdometerReading",
                "wagesEarned",
                "earningsTotal - IFNULL(wagesEarned, 0)"};

        return new CursorLoader(
                this,
                TipTrackerContract.ShiftMetadataContract.contentUri,
                projection,
                null,
                null,
                sortField + " " + (sortAscending ? "ASC" : "DESC"));

    }

    /**
     * Order matters here: the theme is applied before super.onCreate so views inflate with it,
     * Joda time data is set up before any DateTime is built, and the loader starts last, after
     * listeners exist and the saved grouping is restored, because onLoadFinished reads the
     * selector text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Check the theme being used
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ActivityHelper.applyThemePreference(preferences);

        super.onCreate(savedInstanceState);

        ActivityHelper.applyStatusAndNavBarStyle(OrderHistoryMetadataActivity.this);
        setContentView(R.layout.activity_order_history_metadata);
        setTitle("Shift history");

        // Set up the ActionBar
        Toolbar toolbar = findViewById(R.id.top_toolbar);
        setSupportActionBar(toolbar);
        // Shows the Up arrow that onOptionsItemSelected turns into a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        JodaTimeAndroid.init(this);

        // Check which units to use
        useMiles = preferences.getBoolean("using-miles", true);

        timePeriodTextView = findViewById(R.id.open_time_period_selection_text_view);

        LinearLayout timePeriodLinearLayout = findViewById(R.id.open_time_period_selection_linear_layout);
        // Tapping the selector row opens the grouping dialog.
        timePeriodLinearLayout.setOnClickListener(view -> onTimePeriodSelectorClick(view));

        ViewPager viewPager = findViewById(R.id.order_history_metadata_activity_viewpager);
        // PageAdapter returns views already in the layout and does not override destroyItem; with
        // seven pages and an offscreen limit of six, every page stays within range of any selected
        // page, so the pager never asks to remove one.
        PageAdapter pageAdapter = new PageAdapter();
        viewPager.setAdapter(pageAdapter);
        // Keep the other six pages alive so that the list views don't get reinitialized when sliding
        viewPager.setOffscreenPageLimit(6);

        // One long-press handler serves all seven lists; it offers deletion only in the daily
        // view.
        AdapterView.OnItemLongClickListener onItemLongClickListener = (parent, view, position, id) -> onShiftLongClick(parent, view, position, id);

        page1ListView = findViewById(R.id.order_history_metadata_page_1_list_view);
        page2ListView = findViewById(R.id.order_history_metadata_page_2_list_view);
        page3ListView = findViewById(R.id.order_history_metadata_page_3_list_view);
        page4ListView = findViewById(R.id.order_history_metadata_page_4_list_view);
        page5ListView = findViewById(R.id.order_history_metadata_page_5_list_view);
        page6ListView = findViewById(R.id.order_history_metadata_page_6_list_view);
        page7ListView = findViewById(R.id.order_history_metadata_page_7_list_view);
        // Lists start on cursor adapters with no cursor, so they stay empty until the first load;
        // the page number selects which row layout and which two columns each adapter uses.
        cursorAdapterPage1 = new OrderHistoryCursorAdapter(this, null, 1);
        cursorAdapterPage2 = new OrderHistoryCursorAdapter(this, null, 2);
        cursorAdapterPage3 = new OrderHistoryCursorAdapter(this, null, 3);
        cursorAdapterPage4 = new OrderHistoryCursorAdapter(this, null, 4);
        cursorAdapterPage5 = new OrderHistoryCursorAdapter(this, null, 5);
        cursorAdapterPage6 = new OrderHistoryCursorAdapter(this, null, 6);
        cursorAdapterPage7 = new OrderHistoryCursorAdapter(this, null, 7);
        page1ListView.setAdapter(cursorAdapterPage1);
        page2ListView.setAdapter(cursorAdapterPage2);
        page3ListView.setAdapter(cursorAdapterPage3);
        page4ListView.setAdapter(cursorAdapterPage4);
        page5ListView.setAdapter(cursorAdapterPage5);
        page6ListView.setAdapter(cursorAdapterPage6);
        page7ListView.setAdapter(cursorAdapterPage7);
        // Built now on the shared periods list and attached only when a grouped load arrives.
        arrayAdapterPage1 = new OrderHistoryArrayAdapter(1);
        arrayAdapterPage2 = new OrderHistoryArrayAdapter(2);
        arrayAdapterPage3 = new OrderHistoryArrayAdapter(3);
        arrayAdapterPage4 = new OrderHistoryArrayAdapter(4);
        arrayAdapterPage5 = new OrderHistoryArrayAdapter(5);
        arrayAdapterPage6 = new OrderHistoryArrayAdapter(6);
        arrayAdapterPage7 = new OrderHistoryArrayAdapter(7);
        page1ListView.setOnItemLongClickListener(onItemLongClickListener);
        page2ListView.setOnItemLongClickListener(onItemLongClickListener);
        page3ListView.setOnItemLongClickListener(onItemLongClickListener);
        page4ListView.setOnItemLongClickListener(onItemLongClickListener);
        page5ListView.setOnItemLongClickListener(onItemLongClickListener);
        page6ListView.setOnItemLongClickListener(onItemLongClickListener);
        page7ListView.setOnItemLongClickListener(onItemLongClickListener);

        setListDividers();

        // Link the tab layout to the view pager
        tabLayout = findViewById(R.id.order_history_metadata_tab_layout);

        // With autoRefresh true, the tab layout creates one tab per pager page, so the tabs act as
        // a page indicator.
        tabLayout.setupWithViewPager(viewPager, true);

        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Aligns every list with the current page's scroll position whenever the selected
                // tab changes.
                syncListScroll();

            }

        });

        // Stop the tabs from reacting to touches
        LinearLayout tabStrip = ((LinearLayout) tabLayout.getChildAt(0));
        for (int i = 0; i < tabStrip.getChildCount(); i++) {

            // Each tab view gets a listener that returns true, consuming the touch before the
            // tab's own handling, so the pager moves only by swiping.
            tabStrip.getChildAt(i).setOnTouchListener((v, event) -> true);

        }

        // Set the initial fade-out animation settings
        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fade_out);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Three states: null skips the very first scroll callback, true lets one sync run on
            // the next callback of a swipe, and false blocks further syncs until the pager goes
            // idle and sets it back to true. Scroll positions are thus copied once per swipe
            // rather than on every frame.
            Boolean syncScroll = null;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                if (syncScroll == null) {

                    syncScroll = true;

                } else if (syncScroll) {

                    syncScroll = false;
                    syncListScroll();

                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // While a drag is in progress the lists are synced, the tab fade is cleared so the
                // indicator shows, and scroll bars are hidden on all lists.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {

                    syncListScroll();
                    tabLayout.clearAnimation();
                    page1ListView.setVerticalScrollBarEnabled(false);
                    page2ListView.setVerticalScrollBarEnabled(false);
                    page3ListView.setVerticalScrollBarEnabled(false);
                    page4ListView.setVerticalScrollBarEnabled(false);
                    page5ListView.setVerticalScrollBarEnabled(false);
                    page6ListView.setVerticalScrollBarEnabled(false);
                    page7ListView.setVerticalScrollBarEnabled(false);

                } else if (state == ViewPager.SCROLL_STATE_IDLE) {

                    // Re-arms the once-per-swipe sync and starts the tab fade 1.5 seconds after
                    // the pager settles.
                    syncScroll = true;
                    fadeOutAnimation.setStartOffset(1500);
                    tabLayout.clearAnimation();
                    tabLayout.startAnimation(fadeOutAnimation);

                    page1ListView.setVerticalScrollBarEnabled(true);
                    page2ListView.setVerticalScrollBarEnabled(true);
                    page3ListView.setVerticalScrollBarEnabled(true);
                    page4ListView.setVerticalScrollBarEnabled(true);
                    page5ListView.setVerticalScrollBarEnabled(true);
                    page6ListView.setVerticalScrollBarEnabled(true);
                    page7ListView.setVerticalScrollBarEnabled(true);

                }

            }

            @Override
            public void onPageSelected(int position) {

                // Stored for syncListScroll, whose switch expects values 0 to 6.
                currentPage = position;

            }

        });

        // Lists start in daily mode, so a row tap opens a single shift until a grouped load
        // replaces the handler.
        setItemClickListeners();

        setHeaderClickListeners();

        if (savedInstanceState != null) {

            // Restores the grouping string before the loader starts, so the first load after
            // recreation groups the rows accordingly.
            timePeriodTextView.setText(savedInstanceState.getString("timePeriodSelected"));

        }

        // Initialize the loader
        LoaderManager.getInstance(OrderHistoryMetadataActivity.this).initLoader(8009, null, OrderHistoryMetadataActivity.this);

    }

    /**
     * Daily row taps pass the row's cursor _id, which is the shift ID, on to onDailyItemClick.
     */
    private void setItemClickListeners() {

        AdapterView.OnItemClickListener onItemClickListener = (parent, view, position, id) -> onDailyItemClick(parent, view, position, id);

        page1ListView.setOnItemClickListener(onItemClickListener);
        page2ListView.setOnItemClickListener(onItemClickListener);
        page3ListView.setOnItemClickListener(onItemClickListener);
        page4ListView.setOnItemClickListener(onItemClickListener);
        page5ListView.setOnItemClickListener(onItemClickListener);
        page6ListView.setOnItemClickListener(onItemClickListener);
        page7ListView.setOnItemClickListener(onItemClickListener);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle the Home/Up button
        int id = item.getItemId();

        if (id == android.R.id.home) {

            // Treats the toolbar Up arrow as a back press.
            onBackPressed();
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * On returning to this screen, grouped data is cleared and a fresh loader re-queries, so the
     * lists reflect the current database, then the lists scroll to the bottom.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        scrollToBottomPending = true;
        periods.clear();
        refreshAdapters();
        LoaderManager.getInstance(OrderHistoryMetadataActivity.this).restartLoader(8009, null, OrderHistoryMetadataActivity.this);

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Replays the tab fade only when page 1 has rows; on the first resume the list is still
        // empty and the intro step in onLoadFinished starts the fade instead.
        if (page1ListView.getCount() != 0) {

            fadeOutAnimation.setStartOffset(6000);
            tabLayout.startAnimation(fadeOutAnimation);

        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Only the grouping string is saved; the sort field and direction return to their defaults
        // when the activity is recreated.
        outState.putString("timePeriodSelected", timePeriodTextView.getText().toString());
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onStart() {

        super.onStart();

    }

    @Override
    protected void onStop() {

        super.onStop();

        // Dismisses any open dialog and tooltip so none stays attached to the stopped activity;
        // each field is null until its dialog or balloon has been shown.
        if (timePeriodDialog != null) {

            timePeriodDialog.dismiss();

        }

        if (deleteShiftAlertDialog != null) {

            deleteShiftAlertDialog.dismiss();

        }

        if (tooltipBalloon != null) {

            tooltipBalloon.dismiss();

        }

    }

    /**
     * No cleanup is done when the loader resets; the cursor adapters keep whatever cursor they
     * last received.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Sorts periods in place with the comparator for field, then refreshes and scrolls every list
     * to its last row. The comparators read sortAscending when called, so the direction must
     * already be set.
     */
    void sortShifts(String field) {

        switch (field) {

            // No in-memory sort: the periods were built from a query already ordered by
            // firstOrderTimestamp in the chosen direction.
            case "firstOrderTimestamp":
                break;

            case "earningsTotal":

                EarningsTotalComparator earningsTotalComparator = new EarningsTotalComparator();
                Collections.sort(periods, earningsTotalComparator);
                break;

            case "tipsEarned":

                TipsComparator tipsComparator = new TipsComparator();
                Collections.sort(periods, tipsComparator);
                break;

            case "mileageEarned":

                MileageEarnedComparator mileageEarnedComparator = new MileageEarnedComparator();
                Collections.sort(periods, mileageEarnedComparator);
                break;

            case "orderCount":

                OrderCountComparator orderCountComparator = new OrderCountComparator();
                Collections.sort(periods, orderCountComparator);
                break;

            case "milesDriven":

                MilesDrivenComparator milesDrivenComparator = new MilesDrivenComparator();
                Collections.sort(periods, milesDrivenComparator);
                break;

            case "earningsTotal/orderCount":

                EarningsPerOrderComparator earningsPerOrderComparator = new EarningsPerOrderComparator();
                Collections.sort(periods, earningsPerOrderComparator);
                break;

            case "milesDriven/orderCountWithValidMilesDriven":

                MilesPerOrderComparator milesPerOrderComparator = new MilesPerOrderComparator();
                Collections.sort(periods, milesPerOrderComparator);
                break;

            case "earningsWithValidMilesDriven/milesDriven":

                EarningsPerMileComparator earningsPerMileComparator = new EarningsPerMileComparator();
                Collections.sort(periods, earningsPerMileComparator);
                break;

            case "endTime-startTime":

                HoursWorkedComparator hoursWorkedComparator = new HoursWorkedComparator();
                Collections.sort(periods, hoursWorkedComparator);
                break;

            // This key has no spaces, unlike the projection column, and must match
            // onOrdersPerHourClick's string exactly.
            case "orderCount*1.0/(endTime-startTime)":

                OrdersPerHourComparator ordersPerHourComparator = new OrdersPerHourComparator();
                Collections.sort(periods, ordersPerHourComparator);
                break;

            case "earningsTotal/(endTime-startTime)":

                EarningsPerHourComparator earningsPerHourComparator = new EarningsPerHourComparator();
                Collections.sort(periods, earningsPerHourComparator);
                break;

            case "endOdometerReading-startOdometerReading":

                OdometerMilesComparator odometerMilesComparator = new OdometerMilesComparator();
                Collections.sort(periods, odometerMilesComparator);
                break;

            case "wagesEarned":

                WagesEarnedComparator wagesEarnedComparator = new WagesEarnedComparator();
                Collections.sort(periods, wagesEarnedComparator);
                break;

            case "earningsTotal - IFNULL(wagesEarned, 0)":

                PreWageEarningsComparator preWageEarningsComparator = new PreWageEarningsComparator();
                Collections.sort(periods, preWageEarningsComparator);
                break;

        }

        // Collections.sort only reorders the shared list, so the adapters must be notified before
        // the new order shows.
        refreshAdapters();

        // Scroll every list view to the bottom
        page1ListView.setSelection(page1ListView.getCount() - 1);
        page2ListView.setSelection(page2ListView.getCount() - 1);
        page3ListView.setSelection(page3ListView.getCount() - 1);
        page4ListView.setSelection(page4ListView.getCount() - 1);
        page5ListView.setSelection(page5ListView.getCount() - 1);
        page6ListView.setSelection(page6ListView.getCount() - 1);
        page7ListView.setSelection(page7ListView.getCount() - 1);

    }

    /**
     * Changes the grouping: updates the selector and all seven time period headers, drops old
     * periods, and resets to ascending time order, which re-queries through applySortField. The
     * selector text must be one of the exact strings that onLoadFinished and showTimePeriodDialog
     * compare against.
     */
    private void setTimePeriod(String timePeriod, String columnHeaderTimePeriod) {

        TextView columnHeaderTimePeriodTextViewPage1 =
                findViewById(R.id.order_history_metadata_time_period_header_page_1_text_view);
        TextView columnHeaderTimePeriodTextViewPage2 =
                findViewById(R.id.order_history_metadata_time_period_header_page_2_text_view);
        TextView columnHeaderTimePeriodTextViewPage3 =
                findViewById(R.id.order_history_metadata_time_period_header_page_3_text_view);
        TextView columnHeaderTimePeriodTextViewPage4 =
                findViewById(R.id.order_history_metadata_time_period_header_page_4_text_view);
        TextView columnHeaderTimePeriodTextViewPage5 =
                findViewById(R.id.order_history_metadata_time_period_header_page_5_text_view);
        TextView columnHeaderTimePeriodTextViewPage6 =
                findViewById(R.id.order_history_metadata_time_period_header_page_6_text_view);
        TextView columnHeaderTimePeriodTextViewPage7 =
                findViewById(R.id.order_history_metadata_time_period_header_page_7_text_view);

        timePeriodTextView.setText(timePeriod);
        columnHeaderTimePeriodTextViewPage1.setText(columnHeaderTimePeriod);
        columnHeaderTimePeriodTextViewPage2.setText(columnHeaderTimePeriod);
        columnHeaderTimePeriodTextViewPage3.setText(columnHeaderTimePeriod);
        columnHeaderTimePeriodTextViewPage4.setText(columnHeaderTimePeriod);
        columnHeaderTimePeriodTextViewPage5.setText(columnHeaderTimePeriod);
        columnHeaderTimePeriodTextViewPage6.setText(columnHeaderTimePeriod);
        columnHeaderTimePeriodTextViewPage7.setText(columnHeaderTimePeriod);

        // Old periods are dropped at once so the lists don't show the previous grouping while the
        // query runs.
        periods.clear();
        refreshAdapters();

        // Passing ascending true forces upward time order whether or not time was already the sort
        // field.
        applySortField("firstOrderTimestamp",
                findViewById(R.id.order_history_metadata_time_period_header_page_1_relative_layout),
                true);

    }

    /**
     * Converts each ID to its decimal string in list order; an empty list gives an empty array.
     */
    private String[] toStringArray(List<Long> longList) {

        String[] stringArray = new String[longList.size()];
        for (int i = 0; i < longList.size(); i++) {

            stringArray[i] = longList.get(i).toString();

        }

        return stringArray;

    }

    private void confirmDeleteShift(long shiftID) {

        // Dismiss the previous dialog if one is showing
        if (deleteShiftAlertDialog != null) {

            // Only one confirmation dialog is kept; a newer request replaces the old one.
            deleteShiftAlertDialog.dismiss();

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(OrderHistoryMetadataActivity.this);
        // Deletion happens only through the positive button; Cancel just closes the dialog.
        builder.setPositiveButton("Delete", (dialogInterface, i) -> deleteShiftRecords(shiftID, dialogInterface, i));
        builder.setNegativeButton("Cancel", (dialog, id) -> {
        });
        builder.setTitle("Delete shift");
        builder.setMessage("Are you sure you want to delete this shift?" +
                " Once you press DELETE, you won't be able to undo the deletion.");
        deleteShiftAlertDialog = builder.create();
        deleteShiftAlertDialog.show();

    }

    /**
     * Removes the shift row by its ID, then every order and adjustment row whose shiftID matches
     * it.
     */
    private void deleteShiftRecords(long shiftID, DialogInterface dialogInterface, int i) {

        // Remove the shift record from the database
        getContentResolver().delete(ContentUris.withAppendedId(TipTrackerContract.ShiftMetadataContract.contentUri, shiftID), null, null);

        // The numeric ID is written straight into the selection string.
        String selection = "shiftID = " + shiftID;

        // Remove the tip entry from the database
        getContentResolver().delete(TipTrackerContract.OrderHistoryContract.contentUri, selection, null);

        // Remove the adjustment entry from the database
        selection = "shiftID = " + shiftID;
        getContentResolver().delete(TipTrackerContract.AdjustmentHistoryContract.contentUri, selection, null);

    }

    private void setListDividers() {

        // Each list receives its own drawable instance from ContextCompat, at a divider height of
        // 3 pixels.
        page1ListView.setDivider(ContextCompat.getDrawable(this, R.drawable.order_history_metadata_list_view_divider));
        page2ListView.setDivider(ContextCompat.getDrawable(this, R.drawable.order_history_metadata_list_view_divider));
        page3ListView.setDivider(ContextCompat.getDrawable(this, R.drawable.order_history_metadata_list_view_divider));
        page4ListView.setDivider(ContextCompat.getDrawable(this, R.drawable.order_history_metadata_list_view_divider));
        page5ListView.setDivider(ContextCompat.getDrawable(this, R.drawable.order_history_metadata_list_view_divider));
        page6ListView.setDivider(ContextCompat.getDrawable(this, R.drawable.order_history_metadata_list_view_divider));
        page7ListView.setDivider(ContextCompat.getDrawable(this, R.drawable.order_history_metadata_list_view_divider));
        page1ListView.setDividerHeight(3);
        page2ListView.setDividerHeight(3);
        page3ListView.setDividerHeight(3);
        page4ListView.setDividerHeight(3);
        page5ListView.setDividerHeight(3);
        page6ListView.setDividerHeight(3);
        page7ListView.setDividerHeight(3);

    }

    private void syncListScroll() {

        // Copy the scroll position of the current page's list view to all list views
        ListView currentListView;

        // Page index 0 to 6 maps to lists 1 to 7; any other value falls back to page 1.
        switch (currentPage) {

            case 0:
                currentListView = page1ListView;
                break;

            case 1:
                currentListView = page2ListView;
                break;

            case 2:
                currentListView = page3ListView;
                break;

            case 3:
                currentListView = page4ListView;
                break;

            case 4:
                currentListView = page5ListView;
                break;

            case 5:
                currentListView = page6ListView;
                break;

            case 6:
                currentListView = page7ListView;
                break;

            default:
                currentListView = page1ListView;
                break;

        }

        // Copies both the position and the pixel offset: if the current list shows item 12 first
        // with its top 40 px above the edge, every list is set to item 12 at -40 px, so rows line
        // up across pages. An empty list has no child, and the offset becomes 0.
        int firstVisiblePosition = currentListView.getFirstVisiblePosition();
        View firstChild = currentListView.getChildAt(0);
        int top = (firstChild == null ? 0 : firstChild.getTop());

        page1ListView.setSelectionFromTop(firstVisiblePosition, top);
        page2ListView.setSelectionFromTop(firstVisiblePosition, top);
        page3ListView.setSelectionFromTop(firstVisiblePosition, top);
        page4ListView.setSelectionFromTop(firstVisiblePosition, top);
        page5ListView.setSelectionFromTop(firstVisiblePosition, top);
        page6ListView.setSelectionFromTop(firstVisiblePosition, top);
        page7ListView.setSelectionFromTop(firstVisiblePosition, top);

    }

    private void onTimePeriodPage2Click(RelativeLayout relativeLayout, View view) {

        applySortField("firstOrderTimestamp", relativeLayout, false);

    }

    private void onTimePeriodPage5Click(RelativeLayout relativeLayout, View view) {

        applySortField("firstOrderTimestamp", relativeLayout, false);

    }

    private boolean onTimePeriodPage5LongClick(View view) {

        tooltipBalloon = ActivityHelper.showBalloonTip(
                OrderHistoryMetadataActivity.this,
                view,
                "This is the time period being considered."
        );

        return true;
    }

    private void onTimePeriodPage6Click(RelativeLayout relativeLayout, View view) {

        applySortField("firstOrderTimestamp", relativeLayout, false);

    }

    private boolean onTimePeriodPage6LongClick(View view) {

        tooltipBalloon = ActivityHelper.showBalloonTip(
                OrderHistoryMetadataActivity.this,
                view,
                "This is the time period being considered."
        );

        return true;
    }

    private void onTimePeriodPage7Click(RelativeLayout relativeLayout, View view) {

        applySortField("firstOrderTimestamp", relativeLayout, false);

    }

    private boolean onTimePeriodPage7LongClick(View view) {

        tooltipBalloon = ActivityHelper.showBalloonTip(
                OrderHistoryMetadataActivity.this,
                view,
                "This is the time period being considered."
        );

        return true;
    }

    /**
     * Builds the grouping dialog, pre-checks the radio button matching the selector text and
     * routes each option to its handler; the day, week, month and year handlers dismiss the dialog
     * themselves after calling setTimePeriod.
     */
    private void showTimePeriodDialog() {

        // Dismiss the previous dialog if one is showing
        if (timePeriodDialog != null) {

            timePeriodDialog.dismiss();

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(OrderHistoryMetadataActivity.this);
        // The inflated view is handed to the builder rather than placed in the activity layout.
        View view = LayoutInflater.from(OrderHistoryMetadataActivity.this).inflate(
                R.layout.order_history_time_period_selection_alert_dialog_layout,
                findViewById(R.id.order_history_time_period_selection_root_layout)
        );

        RadioGroup radioGroup = view.findViewById(R.id.time_period_selection_radio_group);

        // All-time and custom range never become the selector text, so no case covers them; an
        // unmatched text leaves no button checked.
        switch (timePeriodTextView.getText().toString()) {

            case "View by day":
                radioGroup.check(R.id.time_period_selection_day_radio_button);
                break;

            case "View by week":

                radioGroup.check(R.id.time_period_selection_week_radio_button);
                break;

            case "View by month":

                radioGroup.check(R.id.time_period_selection_month_radio_button);
                break;

            case "View by year":

                radioGroup.check(R.id.time_period_selection_year_radio_button);
                break;

        }

        builder.setTitle("Time period");

        // Click listeners, unlike a checked-change listener, also fire when the already checked
        // option is tapped, so re-choosing the current grouping still applies it and closes the
        // dialog.
        radioGroup.findViewById(R.id.time_period_selection_day_radio_button).setOnClickListener(clickedView -> onViewByDayClick(clickedView));
        radioGroup.findViewById(R.id.time_period_selection_week_radio_button).setOnClickListener(clickedView -> onViewByWeekClick(clickedView));
        radioGroup.findViewById(R.id.time_period_selection_month_radio_button).setOnClickListener(clickedView -> onViewByMonthClick(clickedView));
        radioGroup.findViewById(R.id.time_period_selection_year_radio_button).setOnClickListener(clickedView -> onViewByYearClick(clickedView));
        radioGroup.findViewById(R.id.time_period_selection_all_time_radio_button).setOnClickListener(clickedView -> onAllTimeClick(clickedView));
        radioGroup.findViewById(R.id.time_period_selection_custom_range_radio_button).setOnClickListener(clickedView -> onCustomRangeClick(clickedView));

        builder.setView(view);
        timePeriodDialog = builder.create();
        timePeriodDialog.show();

    }

    private void onViewByMonthClick(View view) {

        setTimePeriod("View by month", "Month");
        timePeriodDialog.dismiss();

    }

    private void onViewByYearClick(View view) {

        setTimePeriod("View by year", "Year");
        timePeriodDialog.dismiss();

    }

    private void onEarningsPerHourClick(RelativeLayout relativeLayout, View view) {

        // Sorts on earnings over raw milliseconds; dividing every row by the same unit keeps the
        // order the same as per-hour values.
        applySortField("earningsTotal/(endTime-startTime)", relativeLayout, false);

    }

    private boolean onEarningsPerHourLongClick(View view) {

        tooltipBalloon = ActivityHelper.showBalloonTip(
                OrderHistoryMetadataActivity.this,
                view,
                "This is the average earnings per hour for the time period being considered."
        );

        return true;
    }

    private void onAllTimeClick(View view) {

        // Let the intro scroll and fade animation run again on the next load
        introAnimationShown = false;
        // Opens statistics with only the All-time label and no shift IDs; the lists here keep
        // their current grouping.
        Intent intent = new Intent(OrderHistoryMetadataActivity.this, StatisticsActivity.class);
        intent.putExtra("timePeriodString", "All-time");
        startActivity(intent);
        timePeriodDialog.dismiss();

    }

    private boolean onOdometerMilesLongClick(View view) {

        // States that the stat shows zero when odometer tracking is off, which matches the dash
        // the lists show for zero.
        tooltipBalloon = ActivityHelper.showBalloonTip(
                OrderHistoryMetadataActivity.this,
                view,
                "This is the total miles driven from your odometer readings for the time period being considered." +
                        "\n\nIf you enable 'Track odometer readings' from the 'Shift setup' screen, you " +
                        "can choose the odometer start and end readings. Otherwise the app will show zero for this stat."
        );

        return true;
    }

    private void onMilesDrivenClick(RelativeLayout relativeLayout, View view) {

        applySortField("milesDriven", relativeLayout, false);

    }

    private boolean onMilesDrivenLongClick(View view) {

        // Notes that the distance is an estimate, unlike the odometer figure on page 7.
        tooltipBalloon = ActivityHelper.showBalloonTip(
                OrderHistoryMetadataActivity.this,
                view,
                "This is the estimated number of " +
                        (useMiles ? "miles" : "km") +
                        " driven for the time period being considered." +
                        "\n\nThis is an estimate based on your store location and the delivery locations."
        );

        return true;
    }

    private void onMilesPerOrderClick(RelativeLayout relativeLayout, View view) {

        applySortField("milesDriven/orderCountWithValidMilesDriven", relativeLayout, false);

    }

    private boolean onMilesPerOrderLongClick(View view) {

        tooltipBalloon = ActivityHelper.showBalloonTip(
                OrderHistoryMetadataActivity.this,
                view,
                "This is the average " +
                        (useMiles ? "mile" : "km") +
                        " per order (round-trip) for the time period being considered."
        );

        return true;
    }

    private boolean onOrdersLongClick(View view) {

        tooltipBalloon = ActivityHelper.showBalloonTip(
                OrderHistoryMetadataActivity.this,
                view,
                "This is the total number of orders taken for the time period being considered."
        );

        return true;
    }

    private boolean onMileageLongClick(View view) {

        tooltipBalloon = ActivityHelper.showBalloonTip(
                OrderHistoryMetadataActivity.this,
                view,
                "This is the total mileage earned for the time period being considered."
        );

        return true;
    }

    private void onTipsClick(RelativeLayout relativeLayout, View view) {

        applySortField("tipsEarned", relativeLayout, false);

    }

    private boolean onTipsLongClick(View view) {

        tooltipBalloon = ActivityHelper.showBalloonTip(
                OrderHistoryMetadataActivity.this,
                view,
                "This is the total tips earned for the time period being considered."
        );

        return true;
    }

    private void onEarningsPerOrderClick(RelativeLayout relativeLayout, View view) {

        applySortField("earningsTotal/orderCount", relativeLayout, false);

    }

    private boolean onEarningsPerOrderLongClick(View view) {

        tooltipBalloon = ActivityHelper.showBalloonTip(
                OrderHistoryMetadataActivity.this,
                view,
                "This is the average earnings per order for the time period being considered."
        );

        return true;
    }

    private void onEarningsClick(RelativeLayout relativeLayout, View view) {

        applySortField("earningsTotal", relativeLayout, false);

    }

    private boolean onEarningsLongClick(View view) {

        tooltipBalloon = ActivityHelper.showBalloonTip(
                OrderHistoryMetadataActivity.this,
                view,
                "This is the total amount earned for the time period being considered."
        );

        return true;
    }

    /**
     * Updates sort state and arrows, then reorders. The same field flips direction, or is forced
     * ascending when ascending is true; a new field starts ascending and the old arrow is cleared.
     * Time order and the daily view re-query with the new ORDER BY, while other grouped sorts
     * reorder periods in memory.
     */
    private void applySortField(String sortField,
                                RelativeLayout relativeLayout,
                                boolean ascending) {

        // Child 1 of the tapped header layout is its arrow, the same layout rule
        // setHeaderClickListeners relies on.
        ImageView selectedHeaderImageView = (ImageView) relativeLayout.getChildAt(1);
        Drawable triangleUp = ContextCompat.getDrawable(this, R.drawable.triangle_up);
        Drawable triangleDown = ContextCompat.getDrawable(this, R.drawable.triangle_down);

        ImageView timePeriodImageViewPage1 =
                findViewById(R.id.order_history_metadata_time_period_arrow_page_1_image_view);
        ImageView timePeriodImageViewPage2 =
                findViewById(R.id.order_history_metadata_time_period_arrow_page_2_image_view);
        ImageView timePeriodImageViewPage3 =
                findViewById(R.id.order_history_metadata_time_period_arrow_page_3_image_view);
        ImageView timePeriodImageViewPage4 =
                findViewById(R.id.order_history_metadata_time_period_arrow_page_4_image_view);
        ImageView timePeriodImageViewPage5 =
                findViewById(R.id.order_history_metadata_time_period_arrow_page_5_image_view);
        ImageView timePeriodImageViewPage6 =
                findViewById(R.id.order_history_metadata_time_period_arrow_page_6_image_view);
        ImageView timePeriodImageViewPage7 =
                findViewById(R.id.order_history_metadata_time_period_arrow_page_7_image_view);

        // If the same header is being clicked on again, change the sort order
        if (this.sortField.equals(sortField)) {

            // Tapping Tips twice gives ascending, then descending; setTimePeriod's call with true
            // always lands on ascending.
            if (ascending) {

                this.sortAscending = true;

            } else {

                this.sortAscending = !this.sortAscending;

            }

            // Set the arrow icon to indicate the sort order
            if (this.sortAscending) {

                // The tapped header shows the direction, and for time order all seven time period
                // arrows mirror it because that column is on every page.
                selectedHeaderImageView.setImageDrawable(triangleUp);

                if (sortField.equals("firstOrderTimestamp")) {

                    timePeriodImageViewPage1.setImageDrawable(triangleUp);
                    timePeriodImageViewPage2.setImageDrawable(triangleUp);
                    timePeriodImageViewPage3.setImageDrawable(triangleUp);
                    timePeriodImageViewPage4.setImageDrawable(triangleUp);
                    timePeriodImageViewPage5.setImageDrawable(triangleUp);
                    timePeriodImageViewPage6.setImageDrawable(triangleUp);
                    timePeriodImageViewPage7.setImageDrawable(triangleUp);

                }

            } else {

                selectedHeaderImageView.setImageDrawable(triangleDown);

                if (sortField.equals("firstOrderTimestamp")) {

                    timePeriodImageViewPage1.setImageDrawable(triangleDown);
                    timePeriodImageViewPage2.setImageDrawable(triangleDown);
                    timePeriodImageViewPage3.setImageDrawable(triangleDown);
                    timePeriodImageViewPage4.setImageDrawable(triangleDown);
                    timePeriodImageViewPage5.setImageDrawable(triangleDown);
                    timePeriodImageViewPage6.setImageDrawable(triangleDown);
                    timePeriodImageViewPage7.setImageDrawable(triangleDown);

                }

            }

        } else {

            // Every newly chosen column starts ascending, discarding the previous column's
            // direction.
            this.sortAscending = true;

            // A new header is being clicked on so clear the previous arrow icon
            selectedArrowView.setImageDrawable(null);

            // Show the time period arrows only when sorting by time period
            if (sortField.equals("firstOrderTimestamp")) {

                timePeriodImageViewPage1.setImageDrawable(triangleUp);
                timePeriodImageViewPage2.setImageDrawable(triangleUp);
                timePeriodImageViewPage3.setImageDrawable(triangleUp);
                timePeriodImageViewPage4.setImageDrawable(triangleUp);
                timePeriodImageViewPage5.setImageDrawable(triangleUp);
                timePeriodImageViewPage6.setImageDrawable(triangleUp);
                timePeriodImageViewPage7.setImageDrawable(triangleUp);

            } else {

                timePeriodImageViewPage1.setImageDrawable(null);
                timePeriodImageViewPage2.setImageDrawable(null);
                timePeriodImageViewPage3.setImageDrawable(null);
                timePeriodImageViewPage4.setImageDrawable(null);
                timePeriodImageViewPage5.setImageDrawable(null);
                timePeriodImageViewPage6.setImageDrawable(null);
                timePeriodImageViewPage7.setImageDrawable(null);

            }

            // Show the sort order icon on the newly clicked header
            selectedArrowView = selectedHeaderImageView;
            // The new header always shows an up arrow, matching the ascending reset above.
            selectedHeaderImageView.setImageDrawable(triangleUp);

        }

        // Stored only after the comparison above, which needs the previous value.
        this.sortField = sortField;

        // Sorting by time period or viewing by day is done by the database query
        if (sortField.equals("firstOrderTimestamp") ||
                timePeriodTextView.getText().toString().equals("View by day")) {

            // Restart the loader to re-query
            periods.clear();
            refreshAdapters();

            // The load that follows scrolls every list to the bottom.
            scrollToBottomPending = true;
            LoaderManager.getInstance(OrderHistoryMetadataActivity.this).restartLoader(8009, null, OrderHistoryMetadataActivity.this);

        } else {

            // Grouped views reorder the periods already built, without querying the database
            // again.
            sortShifts(this.sortField);

        }

    }

    private boolean onPreWageEarningsLongClick(View view) {

        tooltipBalloon = ActivityHelper.showBalloonTip(
                OrderHistoryMetadataActivity.this,
                view,
                "This is the total amount earned, not including wages, for the time period being considered."
        );

        return true;
    }

    private void onTimePeriodPage3Click(RelativeLayout relativeLayout, View view) {

        applySortField("firstOrderTimestamp", relativeLayout, false);

    }

    private boolean onTimePeriodPage3LongClick(View view) {

        tooltipBalloon = ActivityHelper.showBalloonTip(
                OrderHistoryMetadataActivity.this,
                view,
                "This is the time period being considered."
        );

        return true;

    }

    private void onWagesEarnedClick(RelativeLayout relativeLayout, View view) {

        applySortField("wagesEarned", relativeLayout, false);

    }

    private boolean onWagesEarnedLongClick(View view) {

        tooltipBalloon = ActivityHelper.showBalloonTip(
                OrderHistoryMetadataActivity.this,
                view,
                "This is the total wages earned for the time period being considered."
        );

        return true;
    }

    private boolean onTimePeriodPage2LongClick(View view) {

        tooltipBalloon = ActivityHelper.showBalloonTip(
                OrderHistoryMetadataActivity.this,
                view,
                "This is the time period being considered."
        );

        return true;
    }

    private void onPreWageEarningsClick(RelativeLayout relativeLayout, View view) {

        // The key equals the projection's pre-wage expression, so the query orders by the same
        // value the page shows.
        applySortField("earningsTotal - IFNULL(wagesEarned, 0)", relativeLayout, false);

    }

    private void onTimePeriodSelectorClick(View view) {

        showTimePeriodDialog();

    }

    /**
     * In the daily view id is the cursor row's _id, the shift ID; grouped rows come from an
     * ArrayAdapter, whose item IDs are positions, so deletion is offered only by day. Returns true
     * so no item click follows the long press.
     */
    private boolean onShiftLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Ensure the user is viewing a daily time period before presenting a pop-up to delete a shift
        if (timePeriodTextView.getText().toString().equals("View by day")) {

            showDeleteShiftPopup(view, id);

        } else {

            tooltipBalloon = ActivityHelper.showBalloonTip(
                    OrderHistoryMetadataActivity.this,
                    view,
                    "You can only delete entries when viewing by day."
            );

        }

        return true;

    }

    private void onTimePeriodPage4Click(RelativeLayout relativeLayout, View view) {

        applySortField("firstOrderTimestamp", relativeLayout, false);

    }

    private void onPeriodItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent intent = new Intent(OrderHistoryMetadataActivity.this, StatisticsActivity.class);

        // Array adapters render periods in list order, so position indexes the tapped period
        // directly.
        String[] shiftIdsArray = periods.get(position).getShiftIds();

        intent.putExtra("shiftIdsArray", shiftIdsArray);
        // The period's label, such as a week range or month name, becomes the statistics title.
        intent.putExtra("timePeriodString", periods.get(position).getLabel());
        startActivity(intent);

    }

    private boolean onTimePeriodPage4LongClick(View view) {

        tooltipBalloon = ActivityHelper.showBalloonTip(
                OrderHistoryMetadataActivity.this,
                view,
                "This is the time period being considered."
        );

        return true;
    }

    private void onDailyItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent intent = new Intent(OrderHistoryMetadataActivity.this, StatisticsActivity.class);

        // The row's first child is read as the time period TextView, so every row layout must keep
        // that view first.
        TextView rowTimePeriodTextView =
                (TextView) ((LinearLayout) view).getChildAt(0);
        String timePeriod = rowTimePeriodTextView.getText().toString();

        intent.putExtra("timePeriodString", timePeriod);
        intent.putExtra("shiftIdsArray", new String[]{Long.toString(id)});
        // Marks the request as a single day, alongside the one-element ID array.
        intent.putExtra("dailyView", true);
        startActivity(intent);

    }

    private void onOrdersClick(RelativeLayout relativeLayout, View view) {

        applySortField("orderCount", relativeLayout, false);

    }

    /**
     * Turns the picked inclusive date range into start and end milliseconds plus an M/d/yy label,
     * flags the custom range request and starts the loader so onLoadFinished filters shifts into
     * the range.
     */
    @Override
    public void onDateSet(DatePickerDialog dialog,
                          int year,
                          int monthOfYear,
                          int dayOfMonth,
                          int yearEnd,
                          int monthOfYearEnd,
                          int dayOfMonthEnd) {

        String rangeStartLabel;
        String rangeEndLabel;

        // The grouping dialog is closed here because the custom range never returns to it.
        timePeriodDialog.dismiss();
        customRangeRequested = true;

        // Starts from now and sets year, month, then day; the day is set last, so clamping of
        // today's day by an earlier step, such as the 31st in a shorter month, does not change the
        // result.
        DateTime dateTime = new DateTime();
        dateTime = dateTime.withYear(year);

        // Month must be in the range [1,12]
        dateTime = dateTime.withMonthOfYear(monthOfYear + 1);
        dateTime = dateTime.withDayOfMonth(dayOfMonth);

        // Drops the time of day, so the range starts at the first millisecond of the picked day.
        dateTime = dateTime.millisOfDay().withMinimumValue();
        customRangeStart = dateTime.getMillis();

        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("M'/'d'/'yy' - '");
        // A range from the 5th to the 9th of the third month prints as 3/5/yy - 3/9/yy with
        // two-digit years.
        rangeStartLabel = dateTimeFormatter.print(customRangeStart);

        dateTime = new DateTime();
        dateTime = dateTime.withYear(yearEnd);
        // The end date gets the same 0-based month correction as the start.
        dateTime = dateTime.withMonthOfYear(monthOfYearEnd + 1);
        dateTime = dateTime.withDayOfMonth(dayOfMonthEnd);

        // The end is the last millisecond of the day, keeping the whole final day inside the
        // range.
        dateTime = dateTime.millisOfDay().withMaximumValue();
        customRangeEnd = dateTime.getMillis();

        dateTimeFormatter = DateTimeFormat.forPattern("M'/'d'/'yy");
        rangeEndLabel = dateTimeFormatter.print(customRangeEnd);

        customRangeLabel = rangeStartLabel + rangeEndLabel;

        // If loader 8009 still exists, as in the daily view, initLoader reuses it and its data is
        // delivered again; after a grouped load destroyed it, a new query runs. Either way
        // onLoadFinished sees customRangeRequested.
        LoaderManager.getInstance(OrderHistoryMetadataActivity.this).initLoader(8009, null, OrderHistoryMetadataActivity.this);

    }

    /**
     * Opens a date range picker starting on today, with today as the latest selectable date and
     * Monday as the first day of the week.
     */
    private void onCustomRangeClick(View view) {

        // Dismiss the previous dialog if one is showing
        if (timePeriodDialog != null) {

            timePeriodDialog.dismiss();

        }

        final Calendar calendar = Calendar.getInstance();

        DatePickerDialog durationPickerDialog =
                DatePickerDialog.newInstance(OrderHistoryMetadataActivity.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // The picker follows the system night mode; an undefined mode leaves its theme at the
        // library default.
        switch (getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) {

            case Configuration.UI_MODE_NIGHT_NO:
                durationPickerDialog.setThemeDark(false);
                break;

            case Configuration.UI_MODE_NIGHT_YES:
                durationPickerDialog.setThemeDark(true);
                break;

        }

        durationPickerDialog.setMaxDate(Calendar.getInstance());
        durationPickerDialog.setFirstDayOfWeek(Calendar.MONDAY, 1);
        durationPickerDialog.vibrate(false);
        durationPickerDialog.setAutoHighlight(true);
        durationPickerDialog.setAccentColor(getResources().getColor(R.color.colorAccent));

        durationPickerDialog.show(getFragmentManager(), "Datepickerdialog");

    }

    private boolean onOrdersPerHourLongClick(View view) {

        tooltipBalloon = ActivityHelper.showBalloonTip(
                OrderHistoryMetadataActivity.this,
                view,
                "This is the number of orders taken per hour for the time period being considered."
        );

        return true;
    }

    private void onHoursWorkedClick(RelativeLayout relativeLayout, View view) {

        applySortField("endTime-startTime", relativeLayout, false);

    }

    private void onOdometerMilesClick(RelativeLayout relativeLayout, View view) {

        applySortField("endOdometerReading-startOdometerReading", relativeLayout, false);

    }

    /**
     * Shows a 210 by 86 dp focusable popup below the long-pressed row, centred across the screen;
     * tapping it opens the delete confirmation.
     */
    public void showDeleteShiftPopup(View view, long shiftID) {

        PopupWindow popupWindow = new PopupWindow(OrderHistoryMetadataActivity.this);
        LayoutInflater layoutInflater =
                (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

        // Without an inflater no popup is shown and the long press does nothing further.
        if (layoutInflater != null) {

            View customView = layoutInflater.inflate(R.layout.delete_shift_popup_window_layout,
                    (findViewById(R.id.delete_shift_popup_window_root)));

            // Set the size of the popup window
            popupWindow.setFocusable(true);
            popupWindow.setWidth(ActivityHelper.dpToPx(210, this));
            popupWindow.setHeight(ActivityHelper.dpToPx(86, this));
            popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(OrderHistoryMetadataActivity.this, R.drawable.popup_window_background));
            popupWindow.setContentView(customView);

            // The whole inflated layout is the tap target.
            customView.findViewById(R.id.delete_shift_popup_window_root)
                    .setOnClickListener(clickedView -> onDeleteShiftPopupClick(shiftID, popupWindow, clickedView));

            // Determine the width of the screen to center the popup window
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The x offset is relative to the row's left edge: half the screen width minus half
            // the popup width. At 1080 px wide and 3x density that is 540 - 315 = 225 px, so the
            // 630 px popup spans 225 to 855.
            int screenWidth = displayMetrics.widthPixels;

            // Display the popup window
            popupWindow.showAsDropDown(
                    view,
                    (screenWidth / 2) - ActivityHelper.dpToPx(105, OrderHistoryMetadataActivity.this),
                    0
            );

        }

    }

    /**
     * The popup closes once the confirmation dialog is up; the shift is removed only if that
     * dialog's Delete is pressed.
     */
    private void onDeleteShiftPopupClick(long shiftID, PopupWindow popupWindow, View view) {

        confirmDeleteShift(shiftID);

        popupWindow.dismiss();

    }

    /**
     * Renders one PeriodSummary per row for one page. Passing periods to the superclass makes the
     * adapter read the shared list itself, so it sees every change after notifyDataSetChanged;
     * resource 0 is never used because getView inflates its own layout.
     */
    private class OrderHistoryArrayAdapter extends ArrayAdapter<PeriodSummary> {

        int pageNumber;

        OrderHistoryArrayAdapter(int pageNumber) {

            super(OrderHistoryMetadataActivity.this, 0, periods);
            this.pageNumber = pageNumber;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates only for new rows; recycled views already carry this page's layout because
            // each list uses one adapter with one page number.
            if (convertView == null) {

                if (pageNumber == 1) {

                    convertView = LayoutInflater.from(getContext()).inflate(
                            R.layout.order_history_metadata_list_item_page_1,
                            parent,
                            false);

                } else if (pageNumber == 2) {

                    convertView = LayoutInflater.from(getContext()).inflate(
                            R.layout.order_history_metadata_list_item_page_2,
                            parent,
                            false);

                } else if (pageNumber == 3) {

                    convertView = LayoutInflater.from(getContext()).inflate(
                            R.layout.order_history_metadata_list_item_page_3,
                            parent,
                            false);

                } else if (pageNumber == 4) {

                    convertView = LayoutInflater.from(getContext()).inflate(
                            R.layout.order_history_metadata_list_item_page_4,
                            parent,
                            false);

                } else if (pageNumber == 5) {

                    convertView = LayoutInflater.from(getContext()).inflate(
                            R.layout.order_history_metadata_list_item_page_5,
                            parent,
                            false);

                } else if (pageNumber == 6) {

                    convertView = LayoutInflater.from(getContext()).inflate(
                            R.layout.order_history_metadata_list_item_page_6,
                            parent,
                            false);

                } else if (pageNumber == 7) {

                    convertView = LayoutInflater.from(getContext()).inflate(
                            R.layout.order_history_metadata_list_item_page_7,
                            parent,
                            false);

                } else {

                    // Any page number outside 1 to 7 is logged to Crashlytics and then throws.
                    FirebaseCrashlytics.getInstance().log("The mCurrentPageNumber member variable must have a value of 1, 2, 3, 4, 5, 6, or 7 (newView method of OrderHistoryListViewCursorAdapter).");

                    throw new IllegalArgumentException("The mCurrentPageNumber must have a value of 1, 2, 3, 4, 5, 6, or 7 (OrderHistoryListViewArrayAdapter).");

                }

            }

            PeriodSummary timePeriodSummary = getItem(position);

            // Handle TextView and display string from your list
            TextView timePeriodTextView =
                    convertView.findViewById(R.id.order_history_metadata_time_period_list_item_text_view);
            timePeriodTextView.setText(timePeriodSummary.getLabel());

            // Each page binds its own two columns beside the shared label, formatted as currency
            // or as numbers with separators.
            if (pageNumber == 1) {

                TextView earningsTextView =
                        convertView.findViewById(R.id.order_history_metadata_earnings_list_item_text_view);
                earningsTextView.setText(
                        ActivityHelper.formatCurrencyTwoDecimals(timePeriodSummary.getEarningsTotal())
                );

                TextView ordersTextView =
                        convertView.findViewById(R.id.order_history_metadata_orders_list_item_text_view);
                ordersTextView.setText(
                        (ActivityHelper.formatCommaNoDecimals(timePeriodSummary.getOrderCount()))
                );

            } else if (pageNumber == 2) {

                TextView tipsTextView =
                        convertView.findViewById(R.id.order_history_metadata_tips_list_item_text_view);
                tipsTextView.setText(
                        ActivityHelper.formatCurrencyTwoDecimals(timePeriodSummary.getTips())
                );

                TextView mileageTextView =
                        convertView.findViewById(R.id.order_history_metadata_mileage_list_item_text_view);
                mileageTextView.setText(
                        ActivityHelper.formatCurrencyTwoDecimals(timePeriodSummary.getMileageEarned())
                );

            } else if (pageNumber == 3) {

                TextView wagesEarnedTextView =
                        convertView.findViewById(R.id.order_history_metadata_wages_earned_list_item_text_view);
                // Zero wages show as a dash instead of a currency amount.
                wagesEarnedTextView.setText(
                        timePeriodSummary.getWagesEarned() == 0.0 ? "-" :
                                ActivityHelper.formatCurrencyTwoDecimals(
                                        timePeriodSummary.getWagesEarned()
                                )
                );

                TextView wagesExcludedEarningsTextView =
                        convertView.findViewById(R.id.order_history_metadata_pre_wage_earnings_list_item_text_view);
                wagesExcludedEarningsTextView.setText(
                        ActivityHelper.formatCurrencyTwoDecimals(
                                timePeriodSummary.getPreWageEarnings()
                        )
                );

            } else if (pageNumber == 4) {

                TextView milesTextView =
                        convertView.findViewById(R.id.order_history_metadata_miles_list_item_text_view);
                // Distances are stored in miles and converted for km display: 10 miles shows as
                // 16.1.
                milesTextView.setText(
                        ActivityHelper.formatCommaOneDecimal(
                                useMiles ?
                                        timePeriodSummary.getMilesDriven() :
                                        (timePeriodSummary.getMilesDriven() * 1.60934)
                        )
                );

                TextView milesPerOrderTextView =
                        convertView.findViewById(R.id.order_history_metadata_miles_per_order_list_item_text_view);
                // A dash appears when no orders have a valid distance; otherwise 30 miles over 12
                // orders, in km, shows 30 × 1.60934 / 12 ≈ 4.0.
                milesPerOrderTextView.setText(
                        timePeriodSummary.getOrderCountWithValidMiles() != 0 ?
                                ActivityHelper.formatCommaOneDecimal(
                                        ((useMiles ?
                                                timePeriodSummary.getMilesDriven() :
                                                (timePeriodSummary.getMilesDriven() * 1.60934))
                                                / timePeriodSummary.getOrderCountWithValidMiles())) :
                                "-"
                );

            } else if (pageNumber == 5) {

                TextView earningsPerOrderTextView =
                        convertView.findViewById(R.id.order_history_metadata_earnings_per_order_list_item_text_view);
                earningsPerOrderTextView.setText(
                        ActivityHelper.formatCurrencyTwoDecimals(
                                timePeriodSummary.getEarningsTotal() /
                                        timePeriodSummary.getOrderCount()
                        )
                );

                TextView earningsPerMileTextView =
                        convertView.findViewById(R.id.order_history_metadata_earnings_per_mile_list_item_text_view);
                // Zero miles shows a dash; otherwise $60 of valid-distance earnings over 40 miles
                // shows $1.50 per mile, or $60 / 64.37 ≈ $0.93 per km.
                earningsPerMileTextView.setText(
                        (timePeriodSummary.getMilesDriven() != 0) ?
                                ActivityHelper.formatCurrencyTwoDecimals(
                                        timePeriodSummary.getEarningsWithValidMiles() /
                                                (useMiles ?
                                                        timePeriodSummary.getMilesDriven() :
                                                        timePeriodSummary.getMilesDriven() * 1.60934)
                                ) :
                                "-"
                );

            } else if (pageNumber == 6) {

                TextView hoursWorkedTextView =
                        convertView.findViewById(R.id.order_history_metadata_hours_worked_list_item_text_view);
                // Zero hours shows a dash and also guards the orders-per-hour division below; 10
                // orders in 2.5 hours shows 4.0.
                hoursWorkedTextView.setText(
                        timePeriodSummary.getHoursWorked() == 0 ? "-" :
                                ActivityHelper.formatCommaOneDecimal(
                                        timePeriodSummary.getHoursWorked()
                                )
                );

                TextView ordersPerHourTextView =
                        convertView.findViewById(R.id.order_history_metadata_orders_per_hour_list_item_text_view);
                ordersPerHourTextView.setText(
                        (timePeriodSummary.getHoursWorked() != 0) ?
                                ActivityHelper.formatCommaOneDecimal(
                                        (timePeriodSummary.getOrderCount() /
                                                timePeriodSummary.getHoursWorked())
                                ) :
                                "-"
                );

            } else if (pageNumber == 7) {

                TextView earningsPerHourTextView =
                        convertView.findViewById(R.id.order_history_metadata_earnings_per_hour_list_item_text_view);
                // Divides total earnings by hours, so $75 over 2.5 hours shows $30.00; zero hours
                // shows a dash.
                earningsPerHourTextView.setText(
                        timePeriodSummary.getHoursWorked() == 0 ? "-" :
                                ActivityHelper.formatCurrencyTwoDecimals(
                                        timePeriodSummary.getEarningsTotal() /
                                                timePeriodSummary.getHoursWorked()
                                )
                );

                TextView odometerMilesTextView =
                        convertView.findViewById(R.id.order_history_metadata_odometer_miles_driven_list_item_text_view);
                // Odometer distance shows without decimals, or a dash when zero.
                odometerMilesTextView.setText(
                        timePeriodSummary.getOdometerMiles() == 0 ? "-" :
                                ActivityHelper.formatCommaNoDecimals(
                                        timePeriodSummary.getOdometerMiles()
                                )
                );

            } else {

                FirebaseCrashlytics.getInstance().log("The mCurrentPageNumber must have a value of 1, 2, 3, 4, 5, 6, or 7 (OrderHistoryListViewArrayAdapter).");

                throw new IllegalArgumentException("The mCurrentPageNumber must have a value of 1, 2, 3, 4, 5, 6, or 7 (OrderHistoryListViewArrayAdapter).");

            }

            return convertView;

        }

    }

    /**
     * Binds one shift per cursor row for one page of the daily view. Flags 0 registers no content
     * observer and no automatic requery, so fresh data arrives only through the loader and
     * swapCursor.
     */
    private class OrderHistoryCursorAdapter extends CursorAdapter {

        int pageNumber;

        OrderHistoryCursorAdapter(Context context, Cursor cursor, int pageNumber) {

            super(context, cursor, 0);
            this.pageNumber = pageNumber;

        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Every page labels the row with the shift's first order time, printed as weekday,
            // month and day with the year on a second line.
            long timestamp = cursor.getLong(cursor.getColumnIndex("firstOrderTimestamp"));
            DateTimeFormatter dateTimeFormatter;

            // Create a DateTime with the first order timestamp
            DateTime shiftDateTime = new DateTime(timestamp);

            dateTimeFormatter = DateTimeFormat.forPattern("EEE, MMM d'\n'yyyy");

            // Populate fields with extracted properties
            TextView timePeriodTextView =
                    view.findViewById(R.id.order_history_metadata_time_period_list_item_text_view);
            timePeriodTextView.setText(
                    dateTimeFormatter.print(shiftDateTime)
            );

            if (pageNumber == 1) {

                TextView earningsTextView =
                        view.findViewById(R.id.order_history_metadata_earnings_list_item_text_view);
                earningsTextView.setText(
                        ActivityHelper.formatCurrencyTwoDecimals(cursor.getDouble(cursor.getColumnIndex("earningsTotal")))
                );

                TextView ordersTextView =
                        view.findViewById(R.id.order_history_metadata_orders_list_item_text_view);
                ordersTextView.setText(
                        ActivityHelper.formatCommaNoDecimals(cursor.getInt(cursor.getColumnIndex("orderCount")))
                );

            } else if (pageNumber == 2) {

                TextView tipsTextView =
                        view.findViewById(R.id.order_history_metadata_tips_list_item_text_view);
                tipsTextView.setText(
                        ActivityHelper.formatCurrencyTwoDecimals(cursor.getDouble(cursor.getColumnIndex("tipsEarned")))
                );

                TextView mileageTextView =
                        view.findViewById(R.id.order_history_metadata_mileage_list_item_text_view);
                mileageTextView.setText(
                        ActivityHelper.formatCurrencyTwoDecimals(cursor.getDouble(cursor.getColumnIndex("mileageEarned")))
                );

            } else if (pageNumber == 3) {

                // Wages and pre-wage earnings each show a dash when zero; pre-wage is derived here
                // as earningsTotal minus wagesEarned, the same way the grouped pages derive it.
                double wagesEarned = cursor.getDouble(cursor.getColumnIndex("wagesEarned"));

                TextView wagesEarnedTextView =
                        view.findViewById(R.id.order_history_metadata_wages_earned_list_item_text_view);
                wagesEarnedTextView.setText(
                        wagesEarned == 0 ?
                                "-" :
                                ActivityHelper.formatCurrencyTwoDecimals(
                                        wagesEarned)
                );

                double wagesExcludedEarnings =
                        cursor.getDouble(cursor.getColumnIndex("earningsTotal")) - wagesEarned;

                TextView wagesExcludedEarningsTextView =
                        view.findViewById(R.id.order_history_metadata_pre_wage_earnings_list_item_text_view);
                wagesExcludedEarningsTextView.setText(
                        wagesExcludedEarnings != 0 ?
                                ActivityHelper.formatCurrencyTwoDecimals(
                                        wagesExcludedEarnings) :
                                "-"
                );

            } else if (pageNumber == 4) {

                double milesDriven = cursor.getDouble(cursor.getColumnIndex("milesDriven"));
                TextView milesDrivenTextView =
                        view.findViewById(R.id.order_history_metadata_miles_list_item_text_view);
                milesDrivenTextView.setText(
                        ActivityHelper.formatCommaOneDecimal(
                                useMiles ?
                                        milesDriven :
                                        milesDriven * 1.60934
                        )
                );

                TextView milesPerOrderTextView =
                        view.findViewById(R.id.order_history_metadata_miles_per_order_list_item_text_view);
                // Tests the valid-mile order count as a double and divides by its int value; in km
                // mode the distance is converted before dividing.
                milesPerOrderTextView.setText(
                        cursor.getDouble(cursor.getColumnIndex("orderCountWithValidMilesDriven")) != 0 ?
                                ActivityHelper.formatCommaOneDecimal(!useMiles ?
                                        ((milesDriven * 1.60934) /
                                                cursor.getInt(cursor.getColumnIndex("orderCountWithValidMilesDriven"))) :
                                        (milesDriven /
                                                cursor.getInt(cursor.getColumnIndex("orderCountWithValidMilesDriven")))
                                ) :
                                "-"
                );

            } else if (pageNumber == 5) {

                double earningsTotal = cursor.getDouble(cursor.getColumnIndex("earningsTotal"));
                double milesDriven = cursor.getDouble(cursor.getColumnIndex("milesDriven"));

                TextView earningsPerOrderTextView =
                        view.findViewById(R.id.order_history_metadata_earnings_per_order_list_item_text_view);
                // Per-order earnings divide the shift's total by its order count, so $48 over 6
                // orders shows $8.00.
                earningsPerOrderTextView.setText(
                        ActivityHelper.formatCurrencyTwoDecimals(
                                earningsTotal /
                                        cursor.getInt(cursor.getColumnIndex("orderCount")))
                );

                TextView earningsPerMileTextView =
                        view.findViewById(R.id.order_history_metadata_earnings_per_mile_list_item_text_view);
                // Earnings per distance uses only earnings from orders with valid miles, as the
                // grouped views and the column's sort do.
                double earningsWithValidMiles = cursor.getDouble(cursor.getColumnIndex("earningsWithValidMilesDriven"));
                earningsPerMileTextView.setText(
                        milesDriven != 0 ? ActivityHelper.formatCurrencyTwoDecimals(!useMiles ?
                                (earningsWithValidMiles / (milesDriven * 1.60934)) :
                                (earningsWithValidMiles /
                                        milesDriven)) :
                                "-"
                );

            } else if (pageNumber == 6) {

                // Hours come from the shift's start and end times, so a 9,000,000 ms span is 2.5
                // hours; zero shows a dash and also prevents the orders-per-hour division.
                double hoursWorked =
                        (cursor.getLong(cursor.getColumnIndex("endTime"))
                                - cursor.getLong(cursor.getColumnIndex("startTime"))) / 3600000D;

                TextView hoursWorkedTextView =
                        view.findViewById(R.id.order_history_metadata_hours_worked_list_item_text_view);
                hoursWorkedTextView.setText(
                        hoursWorked == 0 ?
                                "-" :
                                ActivityHelper.formatCommaOneDecimal(
                                        hoursWorked
                                )
                );
                TextView ordersPerHourTextView =
                        view.findViewById(R.id.order_history_metadata_orders_per_hour_list_item_text_view);
                ordersPerHourTextView.setText(
                        hoursWorked != 0 ?
                                ActivityHelper.formatCommaOneDecimal(
                                        (cursor.getInt(cursor.getColumnIndex("orderCount")) /
                                                hoursWorked)) :
                                "-"
                );

            } else if (pageNumber == 7) {

                double earningsTotal = cursor.getDouble(cursor.getColumnIndex("earningsTotal"));
                // Same hours calculation as page 6, used here as the divisor for earnings per
                // hour.
                double hoursWorked = (cursor.getLong(cursor.getColumnIndex("endTime"))
                        - cursor.getLong(cursor.getColumnIndex("startTime"))) / 3600000D;

                TextView earningsPerHourTextView =
                        view.findViewById(R.id.order_history_metadata_earnings_per_hour_list_item_text_view);
                earningsPerHourTextView.setText(
                        hoursWorked == 0 ?
                                "-" :
                                ActivityHelper.formatCurrencyTwoDecimals(
                                        earningsTotal /
                                                hoursWorked
                                )
                );

                // Odometer distance is the difference of the two integer readings, shown without
                // decimals, or as a dash when zero.
                double odometerMiles =
                        cursor.getInt(cursor.getColumnIndex("endOdometerReading"))
                                - cursor.getInt(cursor.getColumnIndex("startOdometerReading"));

                TextView odometerMilesTextView =
                        view.findViewById(R.id.order_history_metadata_odometer_miles_driven_list_item_text_view);
                odometerMilesTextView.setText(
                        odometerMiles != 0 ?
                                ActivityHelper.formatCommaNoDecimals(
                                        odometerMiles
                                ) :
                                "-"
                );

            } else {

                FirebaseCrashlytics.getInstance().log("The tipPageNumber member variable must have a value of 1, 2, 3, 4, 5, 6, or 7 (newView method of OrderHistoryListViewCursorAdapter).");

                throw new IllegalArgumentException("The tipPageNumber member variable must have a value of 1, 2, 3, 4, 5, 6, or 7 (newView method of OrderHistoryListViewCursorAdapter).");

            }

        }

        /**
         * Inflates the page's row layout without attaching it; bindView then fills it, so both
         * methods must agree on which page number means which layout.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            if (pageNumber == 1) {

                return LayoutInflater
                        .from(context)
                        .inflate(R.layout.order_history_metadata_list_item_page_1, parent, false);

            } else if (pageNumber == 2) {

                return LayoutInflater
                        .from(context)
                        .inflate(R.layout.order_history_metadata_list_item_page_2, parent, false);

            } else if (pageNumber == 3) {

                return LayoutInflater
                        .from(context)
                        .inflate(R.layout.order_history_metadata_list_item_page_3, parent, false);

            } else if (pageNumber == 4) {

                return LayoutInflater
                        .from(context)
                        .inflate(R.layout.order_history_metadata_list_item_page_4, parent, false);

            } else if (pageNumber == 5) {

                return LayoutInflater
                        .from(context)
                        .inflate(R.layout.order_history_metadata_list_item_page_5, parent, false);

            } else if (pageNumber == 6) {

                return LayoutInflater
                        .from(context)
                        .inflate(R.layout.order_history_metadata_list_item_page_6, parent, false);

            } else if (pageNumber == 7) {

                return LayoutInflater
                        .from(context)
                        .inflate(R.layout.order_history_metadata_list_item_page_7, parent, false);

            } else {

                FirebaseCrashlytics.getInstance().log("The tipPageNumber member variable must have a value of 1, 2, 3, 4, 5, 6, or 7 (newView method of OrderHistoryListViewCursorAdapter).");

                throw new IllegalArgumentException("The tipPageNumber member variable must have a value of 1, 2, 3, 4, 5, 6, or 7 (newView method of OrderHistoryListViewCursorAdapter).");

            }

        }

    }

    /**
     * Supplies the seven page views that already exist in the activity layout rather than
     * inflating them; isViewFromObject compares by identity because the returned object is the
     * view itself.
     */
    private class PageAdapter extends PagerAdapter {

        @Override
        public int getCount() {

            // Fixed at seven to match the seven list pages and the offscreen limit of six set in
            // onCreate.
            return 7;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            return view == object;

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            int resId = 0;
            switch (position) {

                case 0:
                    resId = R.id.order_history_metadata_activity_view_pager_page_1_root_layout;
                    break;

                case 1:
                    resId = R.id.order_history_metadata_activity_view_pager_page_2_root_layout;
                    break;

                case 2:
                    resId = R.id.order_history_metadata_activity_view_pager_page_3_root_layout;
                    break;

                case 3:
                    resId = R.id.order_history_metadata_activity_view_pager_page_4_root_layout;
                    break;

                case 4:
                    resId = R.id.order_history_metadata_activity_view_pager_page_5_root_layout;
                    break;

                case 5:
                    resId = R.id.order_history_metadata_activity_view_pager_page_6_root_layout;
                    break;

                case 6:
                    resId = R.id.order_history_metadata_activity_view_pager_page_7_root_layout;
                    break;

            }

            // Returns the view found in the activity layout for this position; the pager does not
            // receive a new instance.
            return findViewById(resId);

        }

    }

    /**
     * Running totals for one week, month or year. startTime and endTime bound which shift
     * timestamps belong to it, and shiftIds records every shift added, starting with the one
     * passed to the constructor.
     */
    private class PeriodSummary {

        /**
         * Each instance gets its own list, so IDs from different periods never mix.
         */
        private List<Long> shiftIds = new ArrayList<>();
        private String label;
        private long startTime;
        private long endTime;
        private double earningsTotal;
        private double tips;
        private double mileageEarned;
        private int orderCount;
        private double milesDriven;
        private int orderCountWithValidMiles;
        private double earningsWithValidMiles;
        private double hoursWorked;
        private double odometerMiles;
        private double wagesEarned;
        private double preWageEarnings;

        // Constructor
        PeriodSummary(String label,
                      long shiftID,
                      long startTime,
                      long endTime,
                      double earningsTotal,
                      int orderCount,
                      double milesDriven,
                      int orderCountWithValidMiles,
                      double earningsWithValidMiles,
                      double hoursWorked,
                      double odometerMiles,
                      double wagesEarned,
                      double preWageEarnings,
                      double tips,
                      double mileageEarned) {

            this.label = label;
            // The first shift's ID is recorded at creation; later shifts arrive through
            // addShiftId.
            this.shiftIds.add(shiftID);
            this.startTime = startTime;
            this.endTime = endTime;
            this.earningsTotal = earningsTotal;
            this.tips = tips;
            this.mileageEarned = mileageEarned;
            this.orderCount = orderCount;
            this.milesDriven = milesDriven;
            this.orderCountWithValidMiles = orderCountWithValidMiles;
            this.earningsWithValidMiles = earningsWithValidMiles;
            this.hoursWorked = hoursWorked;
            this.odometerMiles = odometerMiles;
            this.wagesEarned = wagesEarned;
            this.preWageEarnings = preWageEarnings;

        }

        void setWagesEarned(double wagesEarned) {

            this.wagesEarned = wagesEarned;

        }

        /**
         * Called once for each row that falls inside this period's bounds.
         */
        void addShiftId(long shiftID) {

            shiftIds.add(shiftID);

        }

        double getEarningsTotal() {

            return earningsTotal;

        }

        double getEarningsWithValidMiles() {

            return earningsWithValidMiles;

        }

        double getHoursWorked() {

            return hoursWorked;

        }

        double getMileageEarned() {

            return mileageEarned;

        }

        double getMilesDriven() {

            return milesDriven;

        }

        int getOrderCountWithValidMiles() {

            return orderCountWithValidMiles;

        }

        double getOdometerMiles() {

            return odometerMiles;

        }

        int getOrderCount() {

            return orderCount;

        }

        double getPreWageEarnings() {

            return preWageEarnings;

        }

        /**
         * Returns a new string array of the recorded IDs, in the order they were added, for the
         * statistics intent.
         */
        String[] getShiftIds() {

            return toStringArray(shiftIds);

        }

        long getEndTime() {

            return endTime;

        }

        long getStartTime() {

            return startTime;

        }

        String getLabel() {

            return label;

        }

        double getTips() {

            return tips;

        }

        double getWagesEarned() {

            return wagesEarned;

        }

        void setEarningsTotal(double earningsTotal) {

            this.earningsTotal = earningsTotal;

        }

        void setEarningsWithValidMiles(double earningsWithValidMiles) {

            this.earningsWithValidMiles = earningsWithValidMiles;

        }

        void setHoursWorked(double hoursWorked) {

            this.hoursWorked = hoursWorked;

        }

        void setMileageEarned(double mileageEarned) {

            this.mileageEarned = mileageEarned;

        }

        void setMilesDriven(double milesDriven) {

            this.milesDriven = milesDriven;

        }

        void setOrderCountWithValidMiles(int orderCountWithValidMiles) {

            this.orderCountWithValidMiles = orderCountWithValidMiles;

        }

        void setOdometerMiles(double odometerMiles) {

            this.odometerMiles = odometerMiles;

        }

        void setOrderCount(int orderCount) {

            this.orderCount = orderCount;

        }

        void setPreWageEarnings(double preWageEarnings) {

            this.preWageEarnings = preWageEarnings;

        }

        void setTips(double tips) {

            this.tips = tips;

        }

    }

    /**
     * Orders periods by pre-wage earnings, reading the outer sortAscending when called so one
     * class serves both directions. Equal values return 0, and Collections.sort is stable, so ties
     * keep their query order.
     */
    class PreWageEarningsComparator implements Comparator<PeriodSummary> {

        @Override
        public int compare(PeriodSummary first, PeriodSummary second) {

            if (first.getPreWageEarnings() < second.getPreWageEarnings()) {

                return sortAscending ? -1 : 1;

            } else if (first.getPreWageEarnings() == second.getPreWageEarnings()) {

                return 0;

            } else {

                return sortAscending ? 1 : -1;

            }

        }

    }

    /**
     * Orders by total wages, with the same direction handling and tie rule as the pre-wage
     * comparator.
     */
    class WagesEarnedComparator implements Comparator<PeriodSummary> {

        @Override
        public int compare(PeriodSummary first, PeriodSummary second) {

            if (first.getWagesEarned() < second.getWagesEarned()) {

                return sortAscending ? -1 : 1;

            } else if (first.getWagesEarned() == second.getWagesEarned()) {

                return 0;

            } else {

                return sortAscending ? 1 : -1;

            }

        }

    }

    /**
     * Orders by odometer distance summed over the period's shifts.
     */
    class OdometerMilesComparator implements Comparator<PeriodSummary> {

        @Override
        public int compare(PeriodSummary first, PeriodSummary second) {

            if (first.getOdometerMiles() < second.getOdometerMiles()) {

                return sortAscending ? -1 : 1;

            } else if (first.getOdometerMiles() == second.getOdometerMiles()) {

                return 0;

            } else {

                return sortAscending ? 1 : -1;

            }

        }

    }

    class EarningsPerHourComparator implements Comparator<PeriodSummary> {

        @Override
        public int compare(PeriodSummary first, PeriodSummary second) {

            // A period with zero hours is always ordered first in ascending order, and two such
            // periods are equal.
            if (first.getHoursWorked() == 0 || second.getHoursWorked() == 0) {

                // In descending order the zero-hour period goes last. For example, first with 0
                // hours and second with 3: ascending gives (true == true), so -1; descending gives
                // (true == false), so 1.
                return first.getHoursWorked() == second.getHoursWorked() ? 0 : (first.getHoursWorked() == 0) == sortAscending ? -1 : 1;

            } else if ((first.getEarningsTotal() / first.getHoursWorked()) < (second.getEarningsTotal() / second.getHoursWorked())) {

                return sortAscending ? -1 : 1;

            } else if ((first.getEarningsTotal() / first.getHoursWorked()) == (second.getEarningsTotal() / second.getHoursWorked())) {

                return 0;

            } else {

                return sortAscending ? 1 : -1;

            }

        }

    }

    /**
     * Orders by orders per hour, with the same zero-hour handling as the earnings-per-hour
     * comparator.
     */
    class OrdersPerHourComparator implements Comparator<PeriodSummary> {

        @Override
        public int compare(PeriodSummary first, PeriodSummary second) {

            // A period with zero hours is always ordered first in ascending order, and two such
            // periods are equal.
            if (first.getHoursWorked() == 0 || second.getHoursWorked() == 0) {

                // Zero-hour periods gather at the front when ascending and at the end when
                // descending, and never reach the division below.
                return first.getHoursWorked() == second.getHoursWorked() ? 0 : (first.getHoursWorked() == 0) == sortAscending ? -1 : 1;

            } else if ((first.getOrderCount() / first.getHoursWorked()) < (second.getOrderCount() / second.getHoursWorked())) {

                return sortAscending ? -1 : 1;

            } else if ((first.getOrderCount() / first.getHoursWorked()) == (second.getOrderCount() / second.getHoursWorked())) {

                return 0;

            } else {

                return sortAscending ? 1 : -1;

            }

        }

    }

    /**
     * Orders by summed hours worked; no division, so zero needs no special case.
     */
    class HoursWorkedComparator implements Comparator<PeriodSummary> {

        @Override
        public int compare(PeriodSummary first, PeriodSummary second) {

            if (first.getHoursWorked() < second.getHoursWorked()) {

                return sortAscending ? -1 : 1;

            } else if (first.getHoursWorked() == second.getHoursWorked()) {

                return 0;

            } else {

                return sortAscending ? 1 : -1;

            }

        }

    }

    /**
     * Orders by valid-distance earnings per mile; miles are compared in stored units, which ranks
     * the same as km.
     */
    class EarningsPerMileComparator implements Comparator<PeriodSummary> {

        @Override
        public int compare(PeriodSummary first, PeriodSummary second) {

            // A period with zero miles is always ordered first in ascending order, and two such
            // periods are equal.
            if (first.getMilesDriven() == 0 || second.getMilesDriven() == 0) {

                // Zero-mile periods go first when ascending and last when descending; both zero
                // compares equal.
                return first.getMilesDriven() == second.getMilesDriven() ? 0 : (first.getMilesDriven() == 0) == sortAscending ? -1 : 1;

            } else if ((first.getEarningsWithValidMiles() / first.getMilesDriven()) < (second.getEarningsWithValidMiles() / second.getMilesDriven())) {

                return sortAscending ? -1 : 1;

            } else if ((first.getEarningsWithValidMiles() / first.getMilesDriven()) == (second.getEarningsWithValidMiles() / second.getMilesDriven())) {

                return 0;

            } else {

                return sortAscending ? 1 : -1;

            }

        }

    }

    /**
     * Orders by total estimated distance in stored miles.
     */
    class MilesDrivenComparator implements Comparator<PeriodSummary> {

        @Override
        public int compare(PeriodSummary first, PeriodSummary second) {

            if (first.getMilesDriven() < second.getMilesDriven()) {

                return sortAscending ? -1 : 1;

            } else if (first.getMilesDriven() == second.getMilesDriven()) {

                return 0;

            } else {

                return sortAscending ? 1 : -1;

            }

        }

    }

    /**
     * Orders by miles per order among orders with a valid distance.
     */
    class MilesPerOrderComparator implements Comparator<PeriodSummary> {

        @Override
        public int compare(PeriodSummary first, PeriodSummary second) {

            // A period with no valid-mile orders is always ordered first in ascending order, and
            // two such periods are equal.
            if (first.getOrderCountWithValidMiles() == 0 || second.getOrderCountWithValidMiles() == 0) {

                // A period with no valid-mile orders sorts first when ascending and last when
                // descending, and never reaches the division below.
                return first.getOrderCountWithValidMiles() == second.getOrderCountWithValidMiles() ? 0 : (first.getOrderCountWithValidMiles() == 0) == sortAscending ? -1 : 1;

            } else if ((first.getMilesDriven() / first.getOrderCountWithValidMiles()) < (second.getMilesDriven() / second.getOrderCountWithValidMiles())) {

                return sortAscending ? -1 : 1;

            } else if ((first.getMilesDriven() / first.getOrderCountWithValidMiles()) == (second.getMilesDriven() / second.getOrderCountWithValidMiles())) {

                return 0;

            } else {

                return sortAscending ? 1 : -1;

            }

        }

    }

    /**
     * Orders by total order count using integer comparison.
     */
    class OrderCountComparator implements Comparator<PeriodSummary> {

        @Override
        public int compare(PeriodSummary first, PeriodSummary second) {

            if (first.getOrderCount() < second.getOrderCount()) {

                return sortAscending ? -1 : 1;

            } else if (first.getOrderCount() == second.getOrderCount()) {

                return 0;

            } else {

                return sortAscending ? 1 : -1;

            }

        }

    }

    /**
     * Orders by total mileage earned.
     */
    class MileageEarnedComparator implements Comparator<PeriodSummary> {

        @Override
        public int compare(PeriodSummary first, PeriodSummary second) {

            if (first.getMileageEarned() < second.getMileageEarned()) {

                return sortAscending ? -1 : 1;

            } else if (first.getMileageEarned() == second.getMileageEarned()) {

                return 0;

            } else {

                return sortAscending ? 1 : -1;

            }

        }

    }

    /**
     * Orders by total tips earned.
     */
    class TipsComparator implements Comparator<PeriodSummary> {

        @Override
        public int compare(PeriodSummary first, PeriodSummary second) {

            if (first.getTips() < second.getTips()) {

                return sortAscending ? -1 : 1;

            } else if (first.getTips() == second.getTips()) {

                return 0;

            } else {

                return sortAscending ? 1 : -1;

            }

        }

    }

    /**
     * Orders by earnings divided by order count for each period.
     */
    class EarningsPerOrderComparator implements Comparator<PeriodSummary> {

        @Override
        public int compare(PeriodSummary first, PeriodSummary second) {

            if ((first.getEarningsTotal() / first.getOrderCount()) < (second.getEarningsTotal() / second.getOrderCount())) {

                return sortAscending ? -1 : 1;

            } else if ((first.getEarningsTotal() / first.getOrderCount()) == (second.getEarningsTotal() / second.getOrderCount())) {

                return 0;

            } else {

                return sortAscending ? 1 : -1;

            }

        }

    }

    /**
     * Orders by total earnings, the column page 1 shows first.
     */
    class EarningsTotalComparator implements Comparator<PeriodSummary> {

        @Override
        public int compare(PeriodSummary first, PeriodSummary second) {

            if (first.getEarningsTotal() < second.getEarningsTotal()) {

                return sortAscending ? -1 : 1;

            } else if (first.getEarningsTotal() == second.getEarningsTotal()) {

                return 0;

            } else {

                return sortAscending ? 1 : -1;

            }

        }

    }

}
