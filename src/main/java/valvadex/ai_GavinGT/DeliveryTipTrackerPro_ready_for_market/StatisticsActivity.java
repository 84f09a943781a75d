/*
 * Shows delivery statistics for either the running shift or a chosen set of past shifts: totals,
 * per-order, per-mile and per-hour rates, cash-control figures and four charts. onResume restarts
 * up to three cursor loaders (8002 orders, 8010 earnings adjustments, 8011 shift metadata).
 * Without a shift filter, calculateWagesEarnedThisShift takes the place of the shift loader and
 * works from stored preferences. Each loader callback resets and refills its own fields and sets
 * its loaded flag; whichever of the three finishes last runs prepareHourlyData and then
 * displayStatistics. Stat-type and driving-distance choices live in shared preferences and take
 * effect by restarting the activity, while the custom chart renderers share labelPositions so bar
 * labels avoid the line labels.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.core.widget.PopupWindowCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes.DebouncedClickListener;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes.FixAppBarLayoutBehavior;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.half_pie_chart.ChartData;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.half_pie_chart.SemiCircle;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.renderer.CombinedChartRenderer;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.material.appbar.AppBarLayout;
import com.skydoves.balloon.Balloon;

import net.danlew.android.joda.JodaTimeAndroid;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class StatisticsActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Number of orders whose cash or credit order-price part is not the -8888 marker;
     * displayStatistics compares it with the total order count to decide whether the cash-control
     * warning button is shown.
     */
    int priceOrderCount;
    /**
     * Sum of the tips of the orders counted in priceOrderCount; it is the numerator of the tip
     * percentage, so tips on unpriced orders are left out of that figure.
     */
    double tipsWithOrderPrice;
    /**
     * Wages summed from the shift metadata rows, or computed from the pay rate and elapsed time
     * for the running shift.
     */
    double wages;
    /**
     * Sum of end minus start odometer readings over the loaded shifts; displayStatistics copies it
     * into milesDriven when odometer distances are selected.
     */
    double odometerDistance;
    /**
     * Holds 24 per-hour order counts indexed by clock hour until prepareHourlyData rotates and
     * crops it; after that, index 0 is the first displayed hour.
     */
    ArrayList<Integer> hourlyOrderTotals;
    /**
     * Four dispatch buckets: one, two, three, and four or more orders taken at once.
     */
    ArrayList<Integer> ordersTakenAtOnce;
    /**
     * Seven order counts by tip-percentage range, using the boundaries listed above
     * generateTipPercentChart.
     */
    ArrayList<Integer> tipPercentTotals;
    /**
     * Per-hour totals of the selected stat type; prepareHourlyData later folds in adjustments and,
     * for the earnings type, wages before the list is rotated and cropped like hourlyOrderTotals.
     */
    ArrayList<Float> hourlyEarningTotals;
    /**
     * 24 per-hour adjustment sums; filled only for the earnings and pre-wage stat types, otherwise
     * left at zero.
     */
    ArrayList<Float> hourlyAdjustments;
    /**
     * 24 per-hour wage amounts that addHourlyWages fills by splitting each shift across the clock
     * hours it covers.
     */
    ArrayList<Float> hourlyWages;
    /**
     * Sum of all adjustments except category 1, which are cash drops and go to cashDropsTotal
     * instead.
     */
    double adjustmentsTotal;
    double cashDropsTotal;
    /**
     * The single dialog shown at a time; every dialog builder dismisses the previous one before
     * storing its own here, so onStop can dismiss whatever is still open.
     */
    AlertDialog alertDialog;
    private PopupWindow statTypePopup;
    String statTypeLabel;
    String currencySymbol;
    private String timePeriod;
    private Balloon tooltipBalloon;
    private SharedPreferences preferences;
    private boolean isPro;
    /**
     * Number of hourly columns in the combined chart; createBarData narrows the bars when it is 1,
     * and the value formatters hide labels when it is above 10.
     */
    private int hourSpan;
    /**
     * Clock hour of the earliest data point; prepareHourlyData forces it to 7 for multi-day
     * periods and may raise it while cropping empty leading hours.
     */
    private int firstHour;
    /**
     * Clock hour of the latest data point; for multi-day periods it is set to 30, a value past 23
     * that stands for 06:00 on the following day.
     */
    private int lastHour;
    /**
     * Shift ids taken from the intent; onCreateLoader joins them into SQL IN selections when the
     * period is not "All-time".
     */
    String[] shiftIds;
    /**
     * Tips of orders whose milesDriven is not one of the no-location codes; estimated per-mile
     * figures divide this instead of the full tip total.
     */
    double tipsWithLocation;
    double tipsWithoutLocation;
    /**
     * Mileage of the orders counted in ordersWithLocation, used for estimated per-mile figures in
     * the same way as tipsWithLocation.
     */
    double mileageWithLocation;
    double mileage;
    double milesDriven;
    /**
     * ordersWithLocation plus ordersWithoutLocation is the total order count, because every order
     * row lands in exactly one of the two.
     */
    int ordersWithLocation;
    int ordersWithoutLocation;
    /**
     * Orders with a latitude of -999; counted independently of the two counters above, which are
     * decided by the milesDriven codes.
     */
    int ordersMissingLocation;
    float creditTips;
    float cashTips;
    /**
     * The four tip-type counters together cover every order, since each order row increments
     * exactly one of them.
     */
    int cashTipCount;
    int creditTipCount;
    int splitTipCount;
    int noTipCount;
    double cashOrderPriceTotal;
    double creditOrderPriceTotal;
    /**
     * Start at the extreme values so the first timestamp compared always replaces them; onResume
     * resets both before each load, and createShareImage treats an untouched MAX_VALUE as having
     * no data.
     */
    long earliestTimestamp = Long.MAX_VALUE;
    long latestTimestamp = Long.MIN_VALUE;
    /**
     * Total hours of the loaded shifts, or the elapsed hours of the running shift; per-hour rates
     * show "-" when it is not positive.
     */
    double hoursWorked = 0.0;
    /**
     * The three loaded flags gate drawing: each loader callback sets its own flag and draws only
     * when the other two are already true.
     */
    boolean shiftsLoaded = false;
    boolean adjustmentsLoaded = false;
    boolean ordersLoaded = false;
    // Y positions of the line chart's value labels, used to keep the bar labels from overlapping them
    private final List<Float> labelPositions = new ArrayList<>();
    /**
     * True when a time period extra was passed, so orders and adjustments come from the history
     * tables and shift metadata is loaded.
     */
    boolean hasShiftFilter = false;
    /**
     * True for a period other than "Today" that contains no comma; it enables the day-of-week
     * chart and the fixed 07:00 to 06:00 hourly window.
     */
    boolean isMultiDayPeriod = false;
    /**
     * Replaced in onCreate by the stored stat-type preference; the loader callbacks and
     * prepareHourlyData branch on this value.
     */
    String statType = "stat-type-earnings";
    /**
     * True unless the "dd-stat-type" preference holds something other than "estimated"; it selects
     * estimated driving distances over odometer readings.
     */
    boolean isEstimatedDistance = true;
    /**
     * Whether distances are shown in miles; when false, estimated distances are converted to
     * kilometres after the orders load.
     */
    private boolean usingMiles = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The preferences are read before super.onCreate so applyThemePreference can set the theme
        // before any view is inflated.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ActivityHelper.applyThemePreference(preferences);
        super.onCreate(savedInstanceState);
        ActivityHelper.applyStatusAndNavBarStyle(this);
        setContentView(R.layout.activity_statistics);
        setTitle("Statistics");

        Toolbar toolbar = findViewById(R.id.top_toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        // Replaces the app bar's scrolling behavior with FixAppBarLayoutBehavior through the
        // coordinator layout params.
        params.setBehavior(new FixAppBarLayoutBehavior());

        // Because isPro is false here, displayStatistics puts Pro badges in place of the wage and
        // hour values, and showInfoDialog sends Pro-only topics to the Pro dialog.
        isPro = false;

        // Null when the activity is opened without a time period; the current shift's tables are
        // then used and no shift ids are read.
        timePeriod = getIntent().getStringExtra("timePeriodString");

        final View topToolbarLinesSeparation = findViewById(R.id.line_below_toolbar);
        NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);

        // Hide the line below the toolbar once the nestedScrollView is scrolled back to the top
        nestedScrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if(nestedScrollView.getScrollY() == 0){
                topToolbarLinesSeparation.setVisibility(View.GONE);
            }
        });
        // Show the line below the toolbar if the nestedScrollView is scrolled and the app bar layout is not collapsed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This offset listener is only added on API 23 and above; on older versions, only the
            // scroll listener above changes the separator line.
            appBarLayout.addOnOffsetChangedListener((offsetAppBarLayout, verticalOffset) -> {
                // The separator shows while the app bar is not fully collapsed (absolute offset
                // smaller than its height) and the content is scrolled away from the top;
                // otherwise it is hidden.
                if (Math.abs(verticalOffset) < appBarLayout.getHeight() && nestedScrollView.getScrollY() != 0) {
                    topToolbarLinesSeparation.setVisibility(View.VISIBLE);
                } else {
                    topToolbarLinesSeparation.setVisibility(View.GONE);
                }
            });
        }

        final ImageButton listActivityButton = findViewById(R.id.list_button);
        if (timePeriod != null) {
            hasShiftFilter = true;
            shiftIds = getIntent().getStringArrayExtra("shiftIdsArray");
            // A period that contains no comma and is not "Today" counts as multiple days: the
            // store cash rows are hidden and the day-of-week chart is kept. Any other period
            // counts as a single day and hides that chart.
            if (!timePeriod.contains(",") && !timePeriod.equals("Today")) {
                isMultiDayPeriod = true;
                // Hide the amount owed to store and cash drops rows for this time period
                findViewById(R.id.amount_owed_to_store_linear_layout).setVisibility(View.GONE);
                findViewById(R.id.cash_drops_linear_layout).setVisibility(View.GONE);
            } else {
                findViewById(R.id.day_of_week_chart_card_view).setVisibility(View.GONE);
            }

            // Newlines in the period text are replaced by spaces so the title stays on one line.
            setTitle(timePeriod.replace("\n", " "));
        } else {
            // Without a time period there is no day-of-week chart and no list button, because the
            // screen covers only the running shift.
            findViewById(R.id.day_of_week_chart_card_view).setVisibility(View.GONE);
            listActivityButton.setVisibility(View.GONE);
        }

        // The currency symbol is read once here and prefixed to every money value this activity
        // displays.
        currencySymbol = ActivityHelper.getCurrencySymbol(preferences);

        usingMiles = preferences.getBoolean("using-miles", true);

        final TextView earningsPerMileLabel = findViewById(R.id.earnings_per_mile_label_text_view);
        TextView earningsPerOrderLabel = findViewById(R.id.earnings_per_order_label_text_view);
        TextView earningsPerHourLabel = findViewById(R.id.earnings_per_hour_label_textview);
        TextView combinedChartTitle = findViewById(R.id.combined_chart_title_textview);
        TextView dayOfWeekChartTitle = findViewById(R.id.day_of_week_card_title_textview);
        TextView preWageLabel = findViewById(R.id.pre_wage_earnings_label_text_view);
        TextView ordersPerHourLabel = findViewById(R.id.orders_per_hour_label_text_view);
        TextView hoursWorkedLabel = findViewById(R.id.hours_worked_label_text_view);
        TextView milesDrivenLabel = findViewById(R.id.miles_driven_label_text_view);
        TextView milesPerOrderLabel = findViewById(R.id.miles_per_order_label_text_view);

        // Determine whether the driving distance statistics should be calculated using the odometer
        // readings or the estimated driving distances.
        isEstimatedDistance = preferences.getString("dd-stat-type", "estimated").equals("estimated");

        // An unknown stored value reaches the default label, which shares the mileage case, so it
        // is labelled and computed as mileage and statType becomes "stat-type-mileage".
        switch (preferences.getString("current-stat-type-value-chosen", "stat-type-earnings")) {
            default:
            case "stat-type-mileage":
                statTypeLabel = "Mileage";
                statType = "stat-type-mileage";

                preWageLabel.setText("Pre-wage\nearnings");
                // Each distance label combines the unit and the distance source; for example km
                // with odometer readings gives "Mileage\nper km\n(odometer)".
                earningsPerMileLabel.setText((usingMiles ? "Mileage\nper mile" : "Mileage\nper km") + (isEstimatedDistance ? "\n(estimated)" : "\n(odometer)"));
                earningsPerOrderLabel.setText("Mileage\nper order");
                earningsPerHourLabel.setText("Mileage\nper hour");
                combinedChartTitle.setText("Orders and mileage by hour");
                dayOfWeekChartTitle.setText("Mileage per hour by day of week");
                ordersPerHourLabel.setText("Orders\nper hour");
                hoursWorkedLabel.setText("Hours\nworked");
                milesDrivenLabel.setText((usingMiles ? "Miles\ndriven" : "Km\ndriven") + (isEstimatedDistance ? "\n(estimated)" : "\n(odometer)"));
                milesPerOrderLabel.setText((usingMiles ? "Miles\nper order" : "Km\nper order") + (isEstimatedDistance ? "\n(estimated)" : "\n(odometer)"));

                break;
            case "stat-type-tips":
                statTypeLabel = "Tips";
                statType = "stat-type-tips";

                preWageLabel.setText("Pre-wage\nearnings");
                earningsPerMileLabel.setText((usingMiles ? "Tips\nper mile" : "Tips\nper km") + (isEstimatedDistance ? "\n(estimated)" : "\n(odometer)"));
                earningsPerOrderLabel.setText("Tips\nper order");
                earningsPerHourLabel.setText("Tips\nper hour");
                combinedChartTitle.setText("Orders and tips by hour");
                dayOfWeekChartTitle.setText("Tips per hour by day of week");
                ordersPerHourLabel.setText("Orders\nper hour");
                hoursWorkedLabel.setText("Hours\nworked");
                milesDrivenLabel.setText((usingMiles ? "Miles\ndriven" : "Km\ndriven") + (isEstimatedDistance ? "\n(estimated)" : "\n(odometer)"));
                milesPerOrderLabel.setText((usingMiles ? "Miles\nper order" : "Km\nper order") + (isEstimatedDistance ? "\n(estimated)" : "\n(odometer)"));

                break;
            case "stat-type-pre-wage-earnings":
                statTypeLabel = "Pre-wage earnings";
                statType = "stat-type-pre-wage-earnings";

                preWageLabel.setText("Pre-wage\nearnings\n");
                earningsPerMileLabel.setText((usingMiles ? "Pre-wage\nearnings\nper mile" : "Pre-wage\nearnings\nper km") + (isEstimatedDistance ? "\n(estimated)" : "\n(odometer)"));
                earningsPerOrderLabel.setText("Pre-wage\nearnings\nper order");
                earningsPerHourLabel.setText("Pre-wage\nearnings\nper hour");
                combinedChartTitle.setText("Orders and pre-wage earnings by hour");
                dayOfWeekChartTitle.setText("Pre-wage earnings per hour\nby day of week");
                ordersPerHourLabel.setText("Orders\nper hour\n");
                hoursWorkedLabel.setText("Hours\nworked\n");
                milesDrivenLabel.setText((usingMiles ? "Miles\ndriven" : "Km\ndriven") + (isEstimatedDistance ? "\n(estimated)\n" : "\n(odometer)\n"));
                milesPerOrderLabel.setText((usingMiles ? "Miles\nper order" : "Km\nper order") + (!isEstimatedDistance ? "\n(odometer)\n" : "\n(estimated)\n"));

                break;
            case "stat-type-earnings":
                statTypeLabel = "Earnings";
                statType = "stat-type-earnings";

                preWageLabel.setText("Pre-wage\nearnings");
                earningsPerMileLabel.setText((usingMiles ? "Earnings\nper mile" : "Earnings\nper km") + (isEstimatedDistance ? "\n(estimated)" : "\n(odometer)"));
                earningsPerOrderLabel.setText("Earnings\nper order");
                earningsPerHourLabel.setText("Earnings\nper hour");
                combinedChartTitle.setText("Orders and earnings by hour");
                dayOfWeekChartTitle.setText("Earnings per hour by day of week");
                ordersPerHourLabel.setText("Orders\nper hour");
                hoursWorkedLabel.setText("Hours\nworked");
                milesDrivenLabel.setText((usingMiles ? "Miles\ndriven" : "Km\ndriven") + (isEstimatedDistance ? "\n(estimated)" : "\n(odometer)"));
                milesPerOrderLabel.setText((usingMiles ? "Miles\nper order" : "Km\nper order") + (isEstimatedDistance ? "\n(estimated)" : "\n(odometer)"));
        }

        // Set up the list image button
        listActivityButton.setOnClickListener(new DebouncedClickListener(1000L) {
            @Override
            public void onDebouncedClick(View v) {
                // Opens the order list with all of this activity's extras copied, so the list
                // receives the same time period and shift ids.
                Intent intent = new Intent(StatisticsActivity.this, MainActivity.class);
                if (getIntent().getExtras() != null) {
                    intent.putExtras(getIntent().getExtras());
                }
                startActivity(intent);
            }
        });

        // Show balloon tip if the view is pressed and held down
        listActivityButton.setOnLongClickListener(v -> onListButtonLongClick(v));

        ImageButton tipMapActivityButton = findViewById(R.id.tip_map_imageButton);
        tipMapActivityButton.setOnClickListener(new DebouncedClickListener(1000L) {
            @Override
            public void onDebouncedClick(View v) {
                // Three outcomes: network access disabled gives a balloon and a 100 ms vibration;
                // no order with a latitude gives an explanatory balloon; otherwise the tip map
                // opens.
                if (!preferences.getBoolean("network-access-enabled", true)) {
                    tooltipBalloon = ActivityHelper.showBalloonTip(
                            StatisticsActivity.this,
                            v,
                            "This feature is unavailable because you have disabled network access from the 'Advanced settings' menu."
                    );
                    ActivityHelper.vibrate(StatisticsActivity.this, 100L);
                } else if (ordersMissingLocation == (ordersWithLocation + ordersWithoutLocation)) {
                    tooltipBalloon = ActivityHelper.showBalloonTip(
                            StatisticsActivity.this,
                            v,
                            ((ordersWithLocation + ordersWithoutLocation) == 0
                                ? "No orders submitted."
                                : "None of your submitted orders have location data.")
                                    + " Orders with location data will be displayed on a map with color-coded icons indicating their tip amounts."
                    );
                    ActivityHelper.vibrate(StatisticsActivity.this, 100L);
                } else {
                    Intent intent = new Intent(StatisticsActivity.this, TipMapActivity.class);
                    // Extras are forwarded only when a shift filter is active; for the running
                    // shift the map activity is opened without them.
                    if (hasShiftFilter && getIntent().getExtras() != null) {
                        intent.putExtras(getIntent().getExtras());
                    }
                    startActivity(intent);
                }
            }
        });
        tipMapActivityButton.setOnLongClickListener(v -> onTipMapButtonLongClick(v));

        // Set up the share image button
        ImageButton shareButton = findViewById(R.id.share_button);
        shareButton.setOnClickListener(new DebouncedClickListener(1000L) {
            @Override
            public void onDebouncedClick(View v) {
                // Captures the scrolling statistics layout into an image and hands it to a share
                // chooser.
                createShareImage();
            }
        });
        shareButton.setOnLongClickListener(v -> onShareButtonLongClick(v));

        // Set up the stat type button
        ImageButton statTypeButton = findViewById(R.id.stat_type_image_button);
        // The button itself is passed so the popup can be positioned relative to it.
        statTypeButton.setOnClickListener(v -> onStatTypeButtonClick(statTypeButton, v));
        // Show balloon tip if the view is pressed and held down
        statTypeButton.setOnLongClickListener(v -> onStatTypeButtonLongClick(v));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset the variables which will be used to hold the min and max timestamps determined when
        // parsing the loaded data.
        earliestTimestamp = Long.MAX_VALUE;
        latestTimestamp = Long.MIN_VALUE;

        ordersLoaded  = false;
        adjustmentsLoaded = false;
        shiftsLoaded = false;
        // Initialize the loaders.
        LoaderManager.getInstance(this).restartLoader(8002, null, this);
        LoaderManager.getInstance(this).restartLoader(8010, null, this);
        // If this activity was launched using a fixed time period, fetch the information from the
        // shift metadata table.
        if (hasShiftFilter) {
            // 8011 reads shift metadata, which only exists for past shifts chosen through a time
            // period.
            LoaderManager.getInstance(this).restartLoader(8011, null, this);
        } else {
            // Calculate the wages earned so far this shift if applicable
            calculateWagesEarnedThisShift();

            // There are no shift rows for the running shift, so no odometer distance is available.
            odometerDistance = 0;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses any dialog, balloon or popup still showing, so none of them outlives the
        // stopped activity's window.
        if (alertDialog != null){
            alertDialog.dismiss();
        }

        if (tooltipBalloon != null) {
            tooltipBalloon.dismiss();
        }

        if (statTypePopup != null) {
            statTypePopup.dismiss();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Builds the cursor loader for each of the three ids; an unrecognised id falls out of the
        // switch and returns null.
        switch(id) {
            case 8002:
                String[] projection;

                // The filtered projection also includes shiftID and mileageOptionData, which the
                // current-orders projection leaves out.
                if (hasShiftFilter) {
                    projection = new String[]{
                            "tipAmount",
                            "mileage",
                            "shiftID",
                            "timestamp",
                            "milesDriven",
                            "milesDrivenFetchMethod",
                            "tipAmountPaidInCash",
                            "tipAmountPaidInCredit",
                            "orderPriceAmountPaidInCash",
                            "orderPriceAmountPaidInCredit",
                            "ordersTakenAtOnceCurrentValue",
                            "ordersTakenAtOnceTotalValue",
                            "latitude",
                            "mileageOptionData"
                    };
                } else {
                    projection = new String[]{
                            "tipAmount",
                            "mileage",
                            "timestamp",
                            "milesDriven",
                            "milesDrivenFetchMethod",
                            "tipAmountPaidInCash",
                            "tipAmountPaidInCredit",
                            "orderPriceAmountPaidInCash",
                            "orderPriceAmountPaidInCredit",
                            "ordersTakenAtOnceCurrentValue",
                            "latitude",
                            "ordersTakenAtOnceTotalValue"
                    };
                }

                if (hasShiftFilter) {
                    // "All-time" reads every history row; any other period restricts the rows to
                    // the shift ids passed in the intent.
                    if (timePeriod.equals("All-time")) {
                        return new CursorLoader(
                                StatisticsActivity.this,   // Parent activity context
                                TipTrackerContract.OrderHistoryContract.contentUri,
                                projection,
                                null,
                                null,
                                null
                        );
                    } else {
                        // For shiftIds {"3", "7"} this builds "shiftID IN (3, 7)"; the ids are
                        // inserted exactly as given, without quotes.
                        String selection = "shiftID IN (" + TextUtils.join(", ", shiftIds) + ")";

                        return new CursorLoader(
                                StatisticsActivity.this,   // Parent activity context
                                TipTrackerContract.OrderHistoryContract.contentUri,
                                projection,
                                selection,
                                null,
                                null
                        );
                    }
                } else {
                    // Without a filter, the current-shift orders table is read in full.
                    return new CursorLoader(
                            StatisticsActivity.this,
                            TipTrackerContract.OrdersContract.contentUri,
                            projection,
                            null,
                            null,
                            null
                    );
                }

            case 8010:
                // projection was declared inside case 8002 but is in scope for the whole switch,
                // so it is reassigned here.
                projection = new String[]{
                        "adjustmentAmount",
                        "shiftID",
                        "timestamp",
                        "category"
                };

                if (hasShiftFilter) {
                    if (timePeriod.equals("All-time")) {
                        return new CursorLoader(
                                StatisticsActivity.this,   // Parent activity context
                                TipTrackerContract.AdjustmentHistoryContract.contentUri,
                                projection,
                                null,
                                null,
                                null
                        );
                    } else {
                        // Same IN selection as for orders, applied to the adjustment history rows.
                        String selection = "shiftID IN (" + TextUtils.join(", ", shiftIds) + ")";

                        return new CursorLoader(
                                StatisticsActivity.this,   // Parent activity context
                                TipTrackerContract.AdjustmentHistoryContract.contentUri,
                                projection,
                                selection,
                                null,
                                null
                        );
                    }
                } else {
                    // Without a filter, the current-shift adjustments table is read in full.
                    return new CursorLoader(
                            StatisticsActivity.this,
                            TipTrackerContract.AdjustmentsContract.contentUri,
                            projection,
                            null,
                            null,
                            null
                    );
                }

            case 8011:
                // _id is included although the totals never read it; the other columns feed wages,
                // hours, odometer distance and the day-of-week sums.
                projection = new String[]{
                        "_id",
                        "startTime",
                        "endTime",
                        "hourlyPayRate",
                        "wagesEarned",
                        "orderCount",
                        "earningsTotal",
                        "tipsEarned",
                        "mileageEarned",
                        "startOdometerReading",
                        "endOdometerReading"
                };

                // timePeriod is only non-null when a shift filter exists, and loader 8011 is only
                // started in that case, so this comparison has a value to work with.
                if (timePeriod.equals("All-time")) {
                    return new CursorLoader(
                            StatisticsActivity.this,   // Parent activity context
                            TipTrackerContract.ShiftMetadataContract.contentUri,
                            projection,
                            null,
                            null,
                            null
                    );
                } else {
                    // Shift metadata rows are matched on _id, whereas orders and adjustments are
                    // matched on their shiftID column.
                    String selection = "_id IN (" + TextUtils.join(", ", shiftIds) + ")";

                    return new CursorLoader(
                            StatisticsActivity.this,   // Parent activity context
                            TipTrackerContract.ShiftMetadataContract.contentUri,
                            projection,
                            selection,
                            null,
                            null
                    );
                }
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Each branch below resets its accumulators, reads the cursor, sets its loaded flag, and
        // draws the screen when the other two flags are already set.
        int loaderId = loader.getId();

        if (loaderId == 8002) {
            // Every accumulator is zeroed first, because the loader can deliver again for the same
            // screen and the totals would otherwise be added twice.
            tipsWithLocation = 0;
            tipsWithoutLocation = 0;
            mileageWithLocation = 0;
            mileage = 0;
            milesDriven = 0;
            ordersWithLocation = 0;
            ordersWithoutLocation = 0;
            ordersMissingLocation = 0;
            creditTips = 0f;
            cashTips = 0f;
            cashTipCount = 0;
            creditTipCount = 0;
            splitTipCount = 0;
            noTipCount = 0;
            tipsWithOrderPrice = 0;
            cashOrderPriceTotal = 0;
            creditOrderPriceTotal = 0;
            priceOrderCount = 0;

            // Fresh 24-slot lists also undo the rotation and cropping that prepareHourlyData
            // applied on the previous pass.
            hourlyOrderTotals = new ArrayList<>();
            hourlyEarningTotals = new ArrayList<>();
            for (int i = 0; i < 24; i++) {
                hourlyOrderTotals.add(0);
                hourlyEarningTotals.add(0f);
            }
            tipPercentTotals = new ArrayList<>();
            for (int i = 0; i < 7; i++) {
                tipPercentTotals.add(0);
            }
            ordersTakenAtOnce = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                ordersTakenAtOnce.add(0);
            }

            // A null or empty cursor leaves every total at zero, and the screen then shows "-" or
            // a no-data message where a division or chart would need rows.
            if (cursor != null && cursor.getCount() != 0) {
                // Move the cursor before the first row so that the loop visits every row
                cursor.moveToPosition(-1);

                // Iterate through all the returned rows in the cursor
                while (cursor.moveToNext()) {

                    // A latitude of -999 indicates that no location data is stored for the order
                    double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    if (latitude == -999) {
                        ordersMissingLocation++;
                    }

                    // This local milesDriven, like mileage below, shadows the field of the same
                    // name; the this. prefix is what updates the running totals.
                    double milesDriven = cursor.getDouble(cursor.getColumnIndex("milesDriven"));

                    double mileage = cursor.getDouble(cursor.getColumnIndex("mileage"));
                    // Treat negative numbers as zeroes
                    if (mileage < 0) {
                        mileage = 0;
                    }
                    // The field receives the clamped value, so negative mileage never lowers the
                    // total.
                    this.mileage += mileage;

                    double orderTipAmountNoLocationData, orderTipAmountWithLocationData;

                    // Orders with the distance values -5555, -5556 and -5558 are counted as lacking
                    // location data; -5557 is counted as having location data but adds no distance
                    if (milesDriven != -5555 && milesDriven != -5558 && milesDriven != -5556) {
                        // -5557 still counts the order and its tip and mileage as having location
                        // data, but adds nothing to the distance total.
                        if (milesDriven != -5557) {
                            this.milesDriven += milesDriven;
                        }
                        ordersWithLocation++;
                        orderTipAmountWithLocationData = cursor.getDouble(cursor.getColumnIndex("tipAmount"));
                        tipsWithLocation += orderTipAmountWithLocationData;
                        mileageWithLocation += mileage;
                        // Exactly one of the two per-order tip variables holds the tip and the
                        // other is zero, so their sum further down is simply this order's tip.
                        orderTipAmountNoLocationData = 0;
                    } else {
                        ordersWithoutLocation++;
                        orderTipAmountNoLocationData = cursor.getDouble(cursor.getColumnIndex("tipAmount"));
                        tipsWithoutLocation += orderTipAmountNoLocationData;
                        orderTipAmountWithLocationData = 0;
                    }

                    // Gather the orders taken at once data
                    int ordersTakenAtOnceCurrentValue = cursor.getInt(cursor.getColumnIndex("ordersTakenAtOnceCurrentValue"));
                    int ordersTakenAtOnceTotalValue = cursor.getInt(cursor.getColumnIndex("ordersTakenAtOnceTotalValue"));

                    // Only rows whose current value is 1 are counted, and the bucket is chosen by
                    // the total value: 1, 2 and 3 map to indexes 0 to 2, and any other total goes
                    // to index 3.
                    if (ordersTakenAtOnceCurrentValue == 1) {
                        switch(ordersTakenAtOnceTotalValue) {
                            case 1:
                                ordersTakenAtOnce.set(0, ordersTakenAtOnce.get(0) + 1);
                                break;
                            case 2:
                                ordersTakenAtOnce.set(1, ordersTakenAtOnce.get(1) + 1);
                                break;
                            case 3:
                                ordersTakenAtOnce.set(2, ordersTakenAtOnce.get(2) + 1);
                                break;
                            default:
                                ordersTakenAtOnce.set(3, ordersTakenAtOnce.get(3) + 1);
                        }
                    }

                    // Gather the tip amounts paid with different payment methods and the various
                    // categories the tips may fall into
                    float tipAmountPaidInCash = cursor.getFloat(cursor.getColumnIndex("tipAmountPaidInCash"));
                    float tipAmountPaidInCredit = cursor.getFloat(cursor.getColumnIndex("tipAmountPaidInCredit"));

                    cashTips += tipAmountPaidInCash;
                    creditTips += tipAmountPaidInCredit;

                    // Categories are tested in order: both parts zero means no tip, both positive
                    // means split, positive cash means cash. Every remaining combination, such as
                    // credit only, is counted as credit.
                    if (tipAmountPaidInCash == 0 && tipAmountPaidInCredit == 0) {
                        noTipCount++;
                    } else if (tipAmountPaidInCash > 0 && tipAmountPaidInCredit > 0) {
                        splitTipCount++;
                    } else if (tipAmountPaidInCash > 0) {
                        cashTipCount++;
                    } else {
                        creditTipCount++;
                    }

                    double orderPriceAmountPaidInCash = cursor.getDouble(cursor.getColumnIndex("orderPriceAmountPaidInCash"));

                    double orderPriceAmountPaidInCredit = cursor.getDouble(cursor.getColumnIndex("orderPriceAmountPaidInCredit"));

                    // Calculate the order price; -8888 marks a missing order price
                    boolean hasOrderPrice = false;
                    double orderPriceTotal = 0;
                    // The cash and credit parts are checked separately, so an order with only a
                    // cash price still counts as priced and adds only that part.
                    if (orderPriceAmountPaidInCash != -8888) {
                        cashOrderPriceTotal += orderPriceAmountPaidInCash;
                        orderPriceTotal += orderPriceAmountPaidInCash;
                        hasOrderPrice = true;
                    }
                    if (orderPriceAmountPaidInCredit != -8888) {
                        creditOrderPriceTotal += orderPriceAmountPaidInCredit;
                        orderPriceTotal += orderPriceAmountPaidInCredit;
                        hasOrderPrice = true;
                    }

                    // Calculate the tip percent
                    if (hasOrderPrice) {
                        priceOrderCount++;
                        // Adds this order's tip, whichever of the two variables holds it.
                        tipsWithOrderPrice += orderTipAmountWithLocationData + orderTipAmountNoLocationData;

                        // A priced order whose parts sum to zero gets no tip-percent bucket,
                        // although it still counts in priceOrderCount and tipsWithOrderPrice.
                        if (orderPriceTotal != 0) {
                            // The result is a ratio, not a percent: a tip of 3 on a price of 20
                            // gives 0.15, which lands in bucket 4 (from 0.145 up to but not
                            // including 0.175).
                            double percentage = (tipAmountPaidInCash + tipAmountPaidInCredit) / orderPriceTotal;

                            // Buckets are centred on whole percents: below 5.5%, 5.5 to 8.5, 8.5
                            // to 11.5, 11.5 to 14.5, 14.5 to 17.5, 17.5 to 20.5, and 20.5% or
                            // more.
                            if (percentage < 0.055) {
                                tipPercentTotals.set(0, tipPercentTotals.get(0) + 1);
                            } else if (percentage < 0.085) {
                                tipPercentTotals.set(1, tipPercentTotals.get(1) + 1);
                            } else if (percentage < 0.115) {
                                tipPercentTotals.set(2, tipPercentTotals.get(2) + 1);
                            } else if (percentage < 0.145) {
                                tipPercentTotals.set(3, tipPercentTotals.get(3) + 1);
                            } else if (percentage < 0.175) {
                                tipPercentTotals.set(4, tipPercentTotals.get(4) + 1);
                            } else if (percentage < 0.205) {
                                tipPercentTotals.set(5, tipPercentTotals.get(5) + 1);
                            } else {
                                tipPercentTotals.set(6, tipPercentTotals.get(6) + 1);
                            }
                        }
                    }

                    // Determine the hour of the day associated with the order
                    long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    // The Calendar uses the device's default time zone, so hours are local clock
                    // hours in the range 0 to 23.
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(timestamp);
                    int hour = cal.get(Calendar.HOUR_OF_DAY);

                    // Track the earliest and latest timestamps along with their hours
                    if (timestamp < earliestTimestamp) {
                        // firstHour and lastHour follow these extremes; prepareHourlyData uses
                        // them to choose the hourly chart window for single-day periods.
                        earliestTimestamp = timestamp;
                        firstHour = hour;
                    }
                    if (timestamp > latestTimestamp) {
                        latestTimestamp = timestamp;
                        lastHour = hour;
                    }

                    // Add one to whichever hour of the day this timestamp represents
                    hourlyOrderTotals.set(hour, hourlyOrderTotals.get(hour) + 1);
                    // tipAmount is read again as a float for the hourly chart, separately from the
                    // double totals above.
                    float earningsThisOrder = cursor.getFloat(cursor.getColumnIndex("tipAmount"));
                    float mileageEarned = cursor.getFloat(cursor.getColumnIndex("mileage"));
                    // Treat negative mileage as if it were zero
                    if (mileageEarned < 0) {
                        mileageEarned = 0;
                    }

                    // Add the value associated with the current order based upon the current stat type
                    switch (statType) {
                        // The pre-wage and earnings branches add the same order amounts here;
                        // prepareHourlyData later adds adjustments to both and wages only to
                        // earnings.
                        case "stat-type-tips":
                            hourlyEarningTotals.set(hour, hourlyEarningTotals.get(hour) + earningsThisOrder);
                            break;
                        case "stat-type-pre-wage-earnings":
                            hourlyEarningTotals.set(hour, hourlyEarningTotals.get(hour) + earningsThisOrder + (mileageEarned > 0 ? mileageEarned : 0));
                            break;
                        case "stat-type-earnings":
                            hourlyEarningTotals.set(hour, hourlyEarningTotals.get(hour) + earningsThisOrder + (mileageEarned > 0 ? mileageEarned : 0));
                            break;
                        case "stat-type-mileage":
                            hourlyEarningTotals.set(hour, hourlyEarningTotals.get(hour) + (mileageEarned > 0 ? mileageEarned : 0));
                    }
                }
            }

            // Convert the estimated driving distance from miles to kilometers if kilometers are used
            if (!usingMiles && isEstimatedDistance) {
                // 1.60934 km per mile, so 10 estimated miles become 16.0934 km; odometer distances
                // are used as recorded and are not converted.
                milesDriven *= 1.60934;
            }

            ordersLoaded = true;

            // Whichever loader finishes last draws the screen. If prepareHourlyData has restarted
            // the loaders it returns false, and drawing waits for the next round.
            if (adjustmentsLoaded && shiftsLoaded) {
                if (!prepareHourlyData()) return;
                displayStatistics();
            }
        } else if (loader.getId() == 8010) {
            // Adjustments are reset on each delivery for the same reason as the order totals.
            adjustmentsTotal = 0;
            cashDropsTotal = 0;
            hourlyAdjustments = new ArrayList<>();
            for (int i = 0; i < 24; i++) {
                hourlyAdjustments.add(0f);
            }

            // Iterate through all the returned rows in the cursor
            if (cursor != null) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    double adjustment = cursor.getDouble(cursor.getColumnIndex("adjustmentAmount"));

                    // Category 1 adjustments are cash drops
                    int category = cursor.getInt(cursor.getColumnIndex("category"));
                    // Cash drops are summed whatever their amount, including zero, and never
                    // appear in the hourly chart.
                    if (category == 1) {
                        cashDropsTotal += adjustment;
                    } else {
                        // Zero adjustments are skipped entirely, so they neither change the total
                        // nor widen the hourly window.
                        if (adjustment == 0) {
                            continue;
                        }
                        adjustmentsTotal += adjustment;

                        // Only the earnings and pre-wage stat types chart adjustments; for them an
                        // adjustment's time may also move the earliest or latest hour of the
                        // window.
                        if (statType.equals("stat-type-earnings") || statType.equals("stat-type-pre-wage-earnings")) {
                            //get hour of adjustment
                            long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(timestamp);
                            int hour = cal.get(Calendar.HOUR_OF_DAY);

                            if (timestamp < earliestTimestamp) {
                                earliestTimestamp = timestamp;
                                firstHour = hour;
                            }
                            if (timestamp > latestTimestamp) {
                                latestTimestamp = timestamp;
                                lastHour = hour;
                            }
                            //add the earnings adjustment amount to this hour
                            hourlyAdjustments.set(hour, hourlyAdjustments.get(hour) + (float) adjustment);
                        }
                    }
                }
            }

            adjustmentsLoaded = true;

            if (ordersLoaded && shiftsLoaded) {
                if (!prepareHourlyData()) return;
                displayStatistics();
            }
        } else if (loader.getId() == 8011) {
            // Per-weekday sums, Monday at index 0; they are only filled for multi-day periods.
            ArrayList<Float> earningsAtDay = new ArrayList<>();
            ArrayList<Double> hoursAtDay = new ArrayList<>();
            double hoursWorkedThisShift;

            hourlyWages = new ArrayList<>();
            for (int i = 0; i < 24; i++) {
                hourlyWages.add(0f);
            }

            // Initialize the running sums for each day of the week
            if (isMultiDayPeriod) {
                for (int i = 0; i < 7; i++) {
                    earningsAtDay.add(0f);
                    hoursAtDay.add(0.0);
                }
            }
            // Totals are reset so a repeated delivery recomputes them instead of adding to the
            // previous values.
            hoursWorked = 0;
            wages = 0;
            odometerDistance = 0.0;

            // A single Calendar is reused for every row by addHourlyWages and the weekday lookup,
            // each of which sets its time before reading.
            Calendar cal = Calendar.getInstance();
            // Iterate through all the returned rows in the cursor
            if (cursor != null) {
                cursor.moveToPosition(-1);
                int numberOfShiftsWithZeroHoursWorkedData = 0;
                while (cursor.moveToNext()) {
                    wages += cursor.getDouble(cursor.getColumnIndex("wagesEarned"));

                    // The readings are read as ints; readings of 12000 and 12045 add 45 to the
                    // distance.
                    odometerDistance += cursor.getInt(cursor.getColumnIndex("endOdometerReading")) - cursor.getInt(cursor.getColumnIndex("startOdometerReading"));

                    long startTimestamp = cursor.getLong(cursor.getColumnIndex("startTime"));
                    long endTimestamp = cursor.getLong(cursor.getColumnIndex("endTime"));
                    // Milliseconds to hours: 5,400,000 ms gives 1.5 hours; a shift with equal
                    // start and end times adds 0.
                    hoursWorkedThisShift = ((double) (endTimestamp - startTimestamp) / (1000 * 60 * 60));

                    hoursWorked += hoursWorkedThisShift;

                    if (hoursWorkedThisShift == 0) {
                        numberOfShiftsWithZeroHoursWorkedData++;
                    }

                    double payRate = cursor.getDouble(cursor.getColumnIndex("hourlyPayRate"));
                    // A pay rate of 0 adds nothing to the hourly wage chart, though the shift's
                    // wagesEarned has already been added to the total above.
                    if (payRate != 0) {
                        // hoursWorked already includes this shift at this point, which is what
                        // addHourlyWages checks before it distributes anything.
                        addHourlyWages(cal, startTimestamp, endTimestamp, payRate);
                    }

                    if (isMultiDayPeriod) {
                        // Calculate the day of the week to update from the shift's start. Monday = 0, Tuesday = 1, etc.
                        cal.setTimeInMillis(startTimestamp);
                        // Calendar numbers days from Sunday = 1 to Saturday = 7, so subtracting 2
                        // makes Monday 0. Sunday gives -1, which Java's % leaves negative, and
                        // adding 7 turns it into 6.
                        int dayOfWeek = (cal.get(Calendar.DAY_OF_WEEK) - 2) % 7;
                        if (dayOfWeek < 0) {
                            dayOfWeek = dayOfWeek + 7;
                        }

                        // Update the sums for this day of the week according to the stat type
                        float displayedStat;
                        // The weekday sum uses the per-shift totals stored in the row instead of
                        // the order-level sums built by loader 8002.
                        switch (statType) {
                            case "stat-type-tips":
                                displayedStat = cursor.getFloat(cursor.getColumnIndex("tipsEarned"));
                                break;
                            case "stat-type-pre-wage-earnings":
                                // Pre-wage earnings are taken as the stored earnings total minus
                                // the stored wages.
                                displayedStat = cursor.getFloat(cursor.getColumnIndex("earningsTotal"))
                                        - cursor.getFloat(cursor.getColumnIndex("wagesEarned"));
                                break;
                            case "stat-type-earnings":
                                displayedStat = cursor.getFloat(cursor.getColumnIndex("earningsTotal"));
                                break;
                            default:
                                displayedStat = cursor.getFloat(cursor.getColumnIndex("mileageEarned"));
                        }

                        earningsAtDay.set(dayOfWeek, earningsAtDay.get(dayOfWeek) + (displayedStat));
                        hoursAtDay.set(dayOfWeek, hoursAtDay.get(dayOfWeek) + hoursWorkedThisShift);
                    }
                }

                // Set up the listener for the day of week card
                findViewById(R.id.day_of_week_chart_card_view).setOnClickListener(v -> onDayOfWeekChartClick(hoursAtDay, earningsAtDay, v));

                // The chart needs hours to divide by; a period with no tracked hours falls to the
                // no-data branch below.
                if (isMultiDayPeriod && hoursWorked != 0) {
                    // Days with a minuscule amount of hours worked would produce abnormally large
                    // values and ruin the scale of the y-axis, so they are shown as zero.
                    ArrayList<BarEntry> dayOfWeekEntries = new ArrayList<>();

                    // The threshold is 5% of all hours worked: with 40 hours in total it is 2, so
                    // a weekday with 1.5 hours is plotted as 0 instead of an inflated rate.
                    double threshold = 0;
                    for (double hours : hoursAtDay) {
                        threshold += hours;
                    }
                    threshold *= .05;

                    for (int i = 0; i < earningsAtDay.size(); i++) {
                        double hoursThisDay = hoursAtDay.get(i);

                        // Each bar is that weekday's stat divided by its hours, for example 120
                        // over 8 hours giving 15 per hour.
                        dayOfWeekEntries.add(new BarEntry(i, (float) (hoursThisDay < threshold ? 0 : earningsAtDay.get(i) / hoursThisDay)));
                    }

                    // Generate the bar chart for the days of the week and their associated earnings
                    generateDayOfWeekChart(dayOfWeekEntries);

                    // If at least one shift had no hours worked data, show a warning button.
                    if (numberOfShiftsWithZeroHoursWorkedData > 0) {
                        // Lists how many shifts had zero recorded hours, since those shifts add
                        // nothing to the hours per weekday.
                        ImageButton cardWarningButton = findViewById(R.id.day_of_week_card_warning_image_button);
                        cardWarningButton.setVisibility(View.VISIBLE);
                        String msg = numberOfShiftsWithZeroHoursWorkedData + (numberOfShiftsWithZeroHoursWorkedData == 1 ? " shift from the selected time period is missing 'Hours worked' data." : " shifts from the selected time period are missing 'Hours worked' data.") + " Shifts missing this data are not represented in this chart.";
                        cardWarningButton.setOnClickListener(v -> onDayOfWeekWarningClick(msg, v));
                    }
                } else {
                    // Reached for single-day periods, whose card is already hidden, and for
                    // multi-day periods with no hours; the chart only shows a no-data message.
                    BarChart mChart = findViewById(R.id.day_of_the_week_chart);
                    mChart.setNoDataText("No 'hours worked' data for this time period");
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, 0);
                    mChart.setLayoutParams(params);
                    mChart.setNoDataTextColor(getResources().getColor(R.color.colorPrimaryText));
                }
            }

            // For the running shift this flag is set by calculateWagesEarnedThisShift instead.
            shiftsLoaded = true;

            if (ordersLoaded && adjustmentsLoaded) {
                if (!prepareHourlyData()) return;
                displayStatistics();
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

    /**
     * Combines the hourly data for the current stat type and crops it to the hours that contain data.
     * If the hourly data is incomplete, the loaders are started again and false is returned.
     */
    private boolean prepareHourlyData() {
        // All three lists have 24 entries only while fresh. If a loader delivers again after an
        // earlier pass already cropped hourlyEarningTotals, the loaders are restarted so every
        // list is rebuilt together; the shift loader restarts only when a shift filter exists.
        if (!(hourlyEarningTotals.size() == 24 && hourlyAdjustments.size() == 24 && hourlyWages.size() == 24)) {
            ordersLoaded = false;
            adjustmentsLoaded = false;
            shiftsLoaded = false;
            LoaderManager.getInstance(this).restartLoader(8002, null, this);
            LoaderManager.getInstance(this).restartLoader(8010, null, this);
            if (hasShiftFilter) {
                LoaderManager.getInstance(this).restartLoader(8011, null, this);
            }
            return false;
        }

        // Add the hourly adjustments (and wages for the earnings stat type) to the hourly totals
        if (statType.equals("stat-type-earnings")) {
            for (int i = 0; i < 24; i++) {
                hourlyEarningTotals.set(i, hourlyEarningTotals.get(i) + hourlyAdjustments.get(i) + hourlyWages.get(i));
            }
        }
        else if (statType.equals("stat-type-pre-wage-earnings")) {
            for (int i = 0; i < 24; i++) {
                hourlyEarningTotals.set(i, hourlyEarningTotals.get(i) + hourlyAdjustments.get(i));
            }
        }

        if (isMultiDayPeriod) {
            // For a multi-day view the window is set to start at 07:00 and run for 24 hours.
            // lastHour 30 is 06:00 on the next day.
            firstHour = 7;
            lastHour = 30;
        }
        // First hour 17 and last hour 22 give (22 + 1 - 17) % 24 = 6 columns. First hour 22 and
        // last hour 1 give -20, raised to 4 below (22, 23, 0, 1). The multi-day window gives (31 -
        // 7) % 24 = 0, which is then set to 24.
        hourSpan = (lastHour + 1 - firstHour) % 24;

        if (hourSpan < 0) {
            // Reached when the first hour is later in the day than the last hour
            hourSpan = hourSpan + 24;
        } else {
            if (isMultiDayPeriod) {
                hourSpan = 24;
            }
        }
        //rotate the arrays by firstHour
        Collections.rotate(hourlyOrderTotals, -firstHour);
        Collections.rotate(hourlyEarningTotals, -firstHour);

        //remove leading zero values
        while (hourlyOrderTotals.size() != 0 && hourlyOrderTotals.get(0) == 0 && hourlyEarningTotals.size() != 0 && hourlyEarningTotals.get(0) == 0) {
            if (isMultiDayPeriod) {
                hourSpan = hourSpan - 1;
                firstHour = firstHour + 1;
            }
            hourlyOrderTotals.remove(0);
            hourlyEarningTotals.remove(0);
        }

        //remove trailing zero values
        while (hourlyOrderTotals.size() != 0 && hourlyOrderTotals.get(hourlyOrderTotals.size() - 1) == 0 && hourlyEarningTotals.size() != 0 && hourlyEarningTotals.get(hourlyEarningTotals.size() - 1) == 0) {
            if (isMultiDayPeriod) {
                hourSpan = hourSpan - 1;
                lastHour = lastHour - 1;
            }
            hourlyOrderTotals.remove(hourlyOrderTotals.size() - 1);
            hourlyEarningTotals.remove(hourlyEarningTotals.size() - 1);
        }
        return true;
    }

    private void displayStatistics() {
        // The root layout is only made visible once every loader has delivered and the figures
        // have been computed.
        findViewById(R.id.statistics_activity_root_layout).setVisibility(View.VISIBLE);
        TextView earningsValue = findViewById(R.id.earnings_value_text_view);
        TextView ordersValue = findViewById(R.id.orders_value_text_view);
        TextView tipsValue = findViewById(R.id.tips_value_text_view);
        TextView mileageValue = findViewById(R.id.mileage_value_text_view);
        TextView earningsPerOrderValue = findViewById(R.id.earnings_per_order_value_text_view);
        TextView milesDrivenValue = findViewById(R.id.miles_driven_value_text_view);
        TextView earningsPerMileValue = findViewById(R.id.earnings_per_mile_value_text_view);
        TextView milesPerOrderValue = findViewById(R.id.miles_per_order_value_text_view);
        TextView earningsPerHourValue = findViewById(R.id.earnings_per_hour_value_text_view);
        TextView totalAdjustmentsValue = findViewById(R.id.earnings_adjustments_total_value_text_view);
        TextView hoursWorkedValue = findViewById(R.id.hours_worked_value_text_view);
        TextView ordersPerHourValue = findViewById(R.id.orders_per_hour_value_text_view);
        TextView wagesEarnedValue = findViewById(R.id.wages_value_text_view);
        TextView preWageTotal = findViewById(R.id.pre_wage_earnings_value_text_view);
        TextView orderPriceTotalValue = findViewById(R.id.order_price_total_value_text_view);
        TextView cashOrderPriceValue = findViewById(R.id.cash_order_price_total_value_text_view);
        TextView creditOrderPriceValue = findViewById(R.id.credit_order_price_total_value_text_view);
        TextView tipPercentageValue = findViewById(R.id.tips_percentage_value_text_view);
        TextView amountOwedValue = findViewById(R.id.amount_owed_to_store_value_text_view);
        TextView cashDropsValue = findViewById(R.id.cash_drops_value_text_view);

        // Allow the views to scroll marquee-style since the values may not fit in the space
        // allotted for them.
        earningsValue.setSelected(true);
        ordersValue.setSelected(true);
        tipsValue.setSelected(true);
        mileageValue.setSelected(true);
        earningsPerOrderValue.setSelected(true);
        milesDrivenValue.setSelected(true);
        earningsPerMileValue.setSelected(true);
        milesPerOrderValue.setSelected(true);
        earningsPerHourValue.setSelected(true);
        totalAdjustmentsValue.setSelected(true);
        hoursWorkedValue.setSelected(true);
        ordersPerHourValue.setSelected(true);
        orderPriceTotalValue.setSelected(true);
        cashOrderPriceValue.setSelected(true);
        creditOrderPriceValue.setSelected(true);
        tipPercentageValue.setSelected(true);
        amountOwedValue.setSelected(true);
        cashDropsValue.setSelected(true);
        wagesEarnedValue.setSelected(true);
        preWageTotal.setSelected(true);


        // The arguments are passed credit first, then cash, matching the parameter order of the
        // chart method.
        generateTipsByPaymentMethodChart(creditTips, cashTips);


        // Generate the combined bar and line chart for the hourly orders and the amount earned per hour
        ArrayList<Entry> combinedChartOrdersEntries = new ArrayList<>();
        ArrayList<BarEntry> combinedChartEarningsEntries = new ArrayList<>();

        // The lists are empty only when cropping removed every hour, meaning no hour had orders or
        // any stat amount.
        if (hourlyOrderTotals.size() != 0 && hourlyEarningTotals.size() != 0) {
            for (int i = 0; i < hourlyOrderTotals.size(); i++) {
                // Entries take x positions 0 to n-1; formatHourLabel adds firstHour to turn them
                // back into clock hours.
                combinedChartOrdersEntries.add(new Entry(i, hourlyOrderTotals.get(i)));
                combinedChartEarningsEntries.add(new BarEntry(i, hourlyEarningTotals.get(i)));
            }
            generateCombinedChart(combinedChartOrdersEntries, combinedChartEarningsEntries);
        } else {
            //no orders were made for this time period
            CombinedChart mChart = findViewById(R.id.combined_chart);
            mChart.setNoDataText("No data available");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            mChart.setLayoutParams(params);
            mChart.setNoDataTextColor(getResources().getColor(R.color.colorPrimaryText));
        }

        generateDispatchChart();

        generateTipPercentChart();

        // Set the text for the tips total
        double tipsTotal = tipsWithoutLocation + tipsWithLocation;
        tipsValue.setText(currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsTotal));

        // Set the text for the mileage total
        mileageValue.setText(currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileage));

        // Earnings add wages, tips, mileage and adjustments, for example 30 + 50 + 10 + 5 = 95;
        // pre-wage earnings leave out the wages, giving 65.
        double earningsTotal = wages + (tipsTotal + mileage + adjustmentsTotal);
        double preWageEarnings = adjustmentsTotal + (mileage + tipsTotal);

        earningsValue.setText(currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(earningsTotal));

        // Set the text for the orders total
        int totalOrders = ordersWithLocation + ordersWithoutLocation;
        ordersValue.setText(ActivityHelper.formatCommaNoDecimals(totalOrders));

        // Use the odometer distance when the odometer readings are chosen
        if (!isEstimatedDistance) {
            // The field itself is overwritten, so the per-mile and per-order dialogs opened later
            // also use the odometer figure.
            milesDriven = odometerDistance;
        }
        milesDrivenValue.setText(ActivityHelper.formatCommaOneDecimal(milesDriven));
        double earningsPerOrder;
        // Per-order value for the chosen stat type, with a click listener that captures the same
        // totals. Zero orders make the double division yield NaN, which is replaced with "-"
        // below.
        switch (statType) {
            case "stat-type-tips":
                earningsPerOrder = tipsTotal / totalOrders;
                findViewById(R.id.earnings_per_order_linear_layout).setOnClickListener(v -> showTipsPerOrderInfo(totalOrders, tipsTotal, earningsTotal, preWageEarnings, v));
                break;
            case "stat-type-pre-wage-earnings":
                earningsPerOrder = preWageEarnings / totalOrders;
                findViewById(R.id.earnings_per_order_linear_layout).setOnClickListener(v -> showPreWageEarningsPerOrderInfo(totalOrders, preWageEarnings, earningsTotal, tipsTotal, v));
                break;
            case "stat-type-earnings":
                earningsPerOrder = earningsTotal / totalOrders;
                // The earnings stat type uses the EarningsPerOrderClickListener class, while the
                // other stat types use lambdas that call this activity's dialog methods directly.
                findViewById(R.id.earnings_per_order_linear_layout).setOnClickListener(new EarningsPerOrderClickListener(this, totalOrders, earningsTotal, preWageEarnings, tipsTotal));
                break;
            case "stat-type-mileage":
                earningsPerOrder = mileage / totalOrders;
                findViewById(R.id.earnings_per_order_linear_layout).setOnClickListener(v -> showMileagePerOrderInfo(totalOrders, earningsTotal, preWageEarnings, tipsTotal, v));
                break;
            default:
                earningsPerOrder = 0.0;
                break;
        }
        earningsPerOrderValue.setText(currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(earningsPerOrder));
        // Avoid showing NaN values when there are no orders
        if (totalOrders == 0) {
            earningsPerOrderValue.setText("-");
        }

        double earningsPerMile;
        // In estimated mode only the tips and mileage of orders with location data are divided,
        // while adjustments and wages are added in full. For example, tips 40, mileage 8,
        // adjustments 2 and wages 30 over 40 miles give 2.00 per mile.
        switch (statType) {
            case "stat-type-tips":
                if (isEstimatedDistance) {
                    earningsPerMile = tipsWithLocation / milesDriven;
                } else {
                    earningsPerMile = tipsTotal / milesDriven;
                }
                findViewById(R.id.earnings_per_mile_linear_layout).setOnClickListener(v -> showTipsPerMileInfo(tipsTotal, v));
                break;
            case "stat-type-pre-wage-earnings":
                if (isEstimatedDistance) {
                    earningsPerMile = (tipsWithLocation + mileageWithLocation + adjustmentsTotal) / milesDriven;
                } else {
                    earningsPerMile = (mileage + tipsTotal + adjustmentsTotal) / milesDriven;
                }
                findViewById(R.id.earnings_per_mile_linear_layout).setOnClickListener(v -> showPreWageEarningsPerMileInfo(tipsTotal, v));
                break;
            case "stat-type-earnings":
                if (isEstimatedDistance) {
                    earningsPerMile = (tipsWithLocation + mileageWithLocation + adjustmentsTotal + wages) / milesDriven;
                } else {
                    earningsPerMile = (mileage + tipsTotal + adjustmentsTotal + wages) / milesDriven;
                }
                findViewById(R.id.earnings_per_mile_linear_layout).setOnClickListener(v -> showEarningsPerMileInfo(tipsTotal, v));
                break;
            case "stat-type-mileage":
                // In estimated mode, only the mileage of orders with location data is divided by
                // the distance those orders cover.
                earningsPerMile = (isEstimatedDistance ? mileageWithLocation : mileage) / milesDriven;
                findViewById(R.id.earnings_per_mile_linear_layout).setOnClickListener(v -> showMileagePerMileInfo(tipsTotal, v));
                break;
            default:
                earningsPerMile = 0.0;
                break;
        }
        // Avoid showing NaN values when no distance was driven
        if (milesDriven == 0) {
            earningsPerMileValue.setText("-");
            milesPerOrderValue.setText("-");
        } else {
            earningsPerMileValue.setText(currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(earningsPerMile));
            if (isEstimatedDistance) {
                // Estimated mode divides by the orders that have location data: 30 miles over 12
                // orders gives 2.5. Odometer mode divides by all orders.
                milesPerOrderValue.setText(ActivityHelper.formatCommaOneDecimal(milesDriven / ordersWithLocation));
            } else {
                milesPerOrderValue.setText(ActivityHelper.formatCommaOneDecimal(milesDriven / (ordersWithLocation + ordersWithoutLocation)));
            }
        }

        totalAdjustmentsValue.setText(currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(adjustmentsTotal));

        // Depending on whether the user is a Pro user or not, show either the wage related values or a Pro badge.
        if (isPro) {
            wagesEarnedValue.setText(currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(wages));
            preWageTotal.setText(currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(preWageEarnings));

            // Values of zero or less show "-" instead of a number.
            hoursWorkedValue.setText(hoursWorked <= 0 ? "-" : ActivityHelper.formatCommaOneDecimal(hoursWorked));

            // Set the value of the orders per hour
            ordersPerHourValue.setText(hoursWorked == 0 ? "-" : ActivityHelper.formatCommaOneDecimal(totalOrders / hoursWorked));
        } else {
            showProBadge(wagesEarnedValue);
            showProBadge(preWageTotal);
            showProBadge(hoursWorkedValue);
            showProBadge(ordersPerHourValue);
        }


        // Update the textviews showing the order price values
        double orderPriceTotal = cashOrderPriceTotal + creditOrderPriceTotal;
        orderPriceTotalValue.setText(currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(orderPriceTotal));
        cashOrderPriceValue.setText(currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(cashOrderPriceTotal));
        creditOrderPriceValue.setText(currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(creditOrderPriceTotal));


        // Calculate and show the tip percentage
        double tipPercentage = tipsWithOrderPrice * 100.0 / orderPriceTotal;
        tipPercentageValue.setText(Double.isNaN(tipPercentage) || Double.isInfinite(tipPercentage) ? "-" : ActivityHelper.formatOneDecimal(tipPercentage) + "%");


        // Calculate and show the amount owed to the store
        boolean includeMileage = preferences.getBoolean("amount_owed_include_mileage", true);
        boolean includeCreditCardTips = preferences.getBoolean("amount_owed_include_credit", true);
        // Cash order price minus the optional mileage and credit tips minus cash drops, for
        // example 100 - 12 - 20 - 30 = 38. buildAmountOwedText repeats this formula for the
        // dialog.
        double amountOwed = cashOrderPriceTotal - (includeMileage ? mileage : 0) - (includeCreditCardTips ? creditTips : 0) - cashDropsTotal;
        amountOwedValue.setText(currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(amountOwed));

        //Set the value of the amount of cash dropped
        cashDropsValue.setText(currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(cashDropsTotal));


        // Set up the warning buttons / dialogs
        ImageButton cashControlWarningButton = findViewById(R.id.cash_control_card_warning_image_button);
        ImageButton advancedStatsWarningButton = findViewById(R.id.advanced_stats_card_warning_image_button);

        // The warning appears when any order lacks a price. INVISIBLE hides the button but keeps
        // its space in the layout.
        if (priceOrderCount != totalOrders) {
            cashControlWarningButton.setVisibility(View.VISIBLE);
            cashControlWarningButton.setOnClickListener((view) -> showMissingOrderPriceDialog(totalOrders, view));
        } else if (cashControlWarningButton.getVisibility() == View.VISIBLE) {
            cashControlWarningButton.setVisibility(View.INVISIBLE);
        }

        View mapImageButton = findViewById(R.id.tip_map_imageButton);
        // The map button is dimmed when no order has a latitude, which includes the case of no
        // orders at all.
        if (ordersMissingLocation == totalOrders) {
            mapImageButton.setAlpha(0.3f);
        } else {
            mapImageButton.setAlpha(1.0f);
        }

        // Any order with a latitude of -999 shows the location warning.
        if (ordersMissingLocation != 0) {
            advancedStatsWarningButton.setVisibility(View.VISIBLE);
            advancedStatsWarningButton.setOnClickListener(view -> showMissingLocationDataDialog(view));
        } else if (advancedStatsWarningButton.getVisibility() == View.VISIBLE) {
            advancedStatsWarningButton.setVisibility(View.INVISIBLE);
        }

        double earningsPerHour;
        // Per-hour value for the chosen stat type. Zero hours gives Infinity or NaN, but the value
        // is only written for Pro users and then only when hours are positive.
        switch (statType) {
            case "stat-type-tips":
                earningsPerHour = tipsTotal / hoursWorked;
                findViewById(R.id.earnings_per_hour_linear_layout).setOnClickListener(new TipsPerHourClickListener(this, tipsTotal, earningsTotal, preWageEarnings));
                break;
            case "stat-type-pre-wage-earnings":
                earningsPerHour = preWageEarnings / hoursWorked;
                findViewById(R.id.earnings_per_hour_linear_layout).setOnClickListener(new PreWageEarningsPerHourClickListener(this, preWageEarnings, earningsTotal, tipsTotal));
                break;
            case "stat-type-earnings":
                earningsPerHour = earningsTotal / hoursWorked;
                findViewById(R.id.earnings_per_hour_linear_layout).setOnClickListener(new EarningsPerHourClickListener(this, earningsTotal, preWageEarnings, tipsTotal));
                break;
            case "stat-type-mileage":
                earningsPerHour = mileage / hoursWorked;
                findViewById(R.id.earnings_per_hour_linear_layout).setOnClickListener(new MileagePerHourClickListener(this, earningsTotal, preWageEarnings, tipsTotal));
                break;
            default:
                earningsPerHour = 0.0;
                break;
        }
        if (isPro) {
            // Avoid showing NaN values when no time was tracked
            if (hoursWorked <= 0) {
                earningsPerHourValue.setText("-");
            } else {
                earningsPerHourValue.setText(currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(earningsPerHour));
            }
        } else {
            showProBadge(earningsPerHourValue);
        }

        // Every info listener below captures the totals computed in this pass, so a later reload
        // replaces them with new listeners.
        findViewById(R.id.orders_and_earnings_chart_card_view).setOnClickListener(v -> showOrdersAndEarningsChartInfo(v));

        findViewById(R.id.earnings_linear_layout).setOnClickListener(v -> showEarningsInfo(tipsTotal, v));

        findViewById(R.id.tips_linear_layout).setOnClickListener(v -> showTipsInfo(v));

        findViewById(R.id.mileage_linear_layout).setOnClickListener(v -> showMileageInfo(v));

        findViewById(R.id.wages_linear_layout).setOnClickListener(v -> showWagesInfo(v));

        findViewById(R.id.pre_wage_earnings_linear_layout).setOnClickListener(v -> showPreWageEarningsInfo(tipsTotal, v));

        findViewById(R.id.orders_linear_layout).setOnClickListener(v -> showOrdersInfo(v));

        findViewById(R.id.hours_worked_linear_layout).setOnClickListener(v -> showHoursWorkedInfo(v));

        findViewById(R.id.miles_driven_linear_layout).setOnClickListener(v -> showMilesDrivenInfo(v));

        findViewById(R.id.earnings_adjustments_total_linear_layout).setOnClickListener(v -> showEarningsAdjustmentsInfo(v));

        findViewById(R.id.orders_per_hour_linear_layout).setOnClickListener(v -> showOrdersPerHourInfo(totalOrders, v));

        findViewById(R.id.miles_per_order_linear_layout).setOnClickListener(v -> showMilesPerOrderInfo(v));

        findViewById(R.id.order_price_total_linear_layout).setOnClickListener(v -> showOrderPriceTotalInfo(v));

        findViewById(R.id.cash_order_price_total_linear_layout).setOnClickListener(v -> showCashOrderPriceTotalInfo(v));

        findViewById(R.id.credit_order_price_total_linear_layout).setOnClickListener(v -> showCreditOrderPriceTotalInfo(v));

        findViewById(R.id.tip_percentage_linear_layout).setOnClickListener(v -> showTipPercentageInfo(tipPercentage, v));

        findViewById(R.id.amount_owed_to_store_linear_layout).setOnClickListener(v -> onAmountOwedClick(v));

        findViewById(R.id.cash_drops_linear_layout).setOnClickListener(v -> showCashDropsInfo(v));
    }

    private void showMissingLocationDataDialog(View view) {
        // Let the user know some orders for the selected time period are missing location data
        String msg = ActivityHelper.formatCommaNoDecimals(ordersMissingLocation) + (ordersMissingLocation == 1 ? " order is missing location data, so driving distance can't be estimated for that order." : " orders are missing location data, so driving distances can't be estimated for those orders.") + " Statistics that rely upon estimated driving distance will be affected.";
        showMessageDialog("Incomplete data", msg);
    }

    private void showMissingOrderPriceDialog(int totalOrders, View view) {
        // Orders without any price part, for example 10 orders with 7 priced giving 3.
        long ordersMissingPrice = totalOrders - priceOrderCount;
        showMessageDialog("Incomplete data",
                ActivityHelper.formatCommaNoDecimals(ordersMissingPrice)
                        + (ordersMissingPrice == 1L ? " order is missing an order price." : " orders are missing order prices.")
                        + " Statistics that rely upon order prices will be affected.");
    }

    private String formatOrderCountLabel(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        // If there are a lot of bars plotted, do not attempt to label the values
        if (hourSpan > 10) {
            return "";
        }
        // Order counts are whole numbers, so the float value is cast to int before it is printed.
        return Integer.toString((int) value);
    }

    private String formatEarningsLabel(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        // If there are a lot of bars plotted, do not attempt to label the values
        if (hourSpan > 10) {
            return "";
        }
        // The formatted amount is returned without a currency symbol.
        return ActivityHelper.formatCurrencyTwoDecimals(value);
    }

    private String formatHourLabel(float value, AxisBase axis) {
        String[] hours = LookupTables.hours;
        // The column index is shifted back to a clock hour and reduced modulo the table length;
        // for example firstHour 22 and value 3 give index 25, which wraps back into the table.
        return hours[(int) (firstHour + value) % hours.length];
    }

    /**
     * Displays a dialog describing how the earnings per hour figure is calculated.
     */
    private void showEarningsPerHourDialog(double earningsTotal, double preWageEarnings, double tipsTotal, View view) {
        // This topic is Pro-only. The worked calculation is appended only when hoursWorked is
        // non-zero, so the dialog never shows a division by zero.
        showInfoDialog(true,
                "Earnings per hour",
                "This is the average earnings per hour.\n\nEarnings per hour = earnings / hours worked"
                        + (hoursWorked == 0.0 ? ""
                        : " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(earningsTotal) + " / " + ActivityHelper.formatCommaOneDecimal(hoursWorked)
                        + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(earningsTotal / hoursWorked)
                        + "\n\nPre-wage earnings per hour = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(preWageEarnings / hoursWorked)
                        + "\nTips per hour = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsTotal / hoursWorked)
                        + "\nMileage per hour = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileage / hoursWorked))
        );
    }

    /**
     * Dismisses the stored alertDialog field instead of the dialogInterface passed in; the two
     * refer to the same dialog when this is used from showMessageDialog.
     */
    private void dismissAlertDialog(DialogInterface dialogInterface, int id) {
        alertDialog.dismiss();
    }

    /**
     * Displays a dialog describing how the pre-wage earnings per hour figure is calculated.
     */
    private void showPreWageEarningsPerHourDialog(double preWageEarnings, double earningsTotal, double tipsTotal, View view) {
        showInfoDialog(true,
                "Pre-wage earnings per hour",
                "This is the average pre-wage earnings per hour.\n\nPre-wage earnings per hour = pre-wage earnings / hours worked"
                        + (hoursWorked == 0.0 ? ""
                        : " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(preWageEarnings) + " / " + ActivityHelper.formatCommaOneDecimal(hoursWorked)
                        + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(preWageEarnings / hoursWorked)
                        + "\n\nEarnings per hour = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(earningsTotal / hoursWorked)
                        + "\nTips per hour = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsTotal / hoursWorked)
                        + "\nMileage per hour = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileage / hoursWorked))
        );
    }

    private void selectEarningsStatType(View view) {
        // Each stat-type selector saves its choice, closes the popup and restarts the activity, so
        // onCreate reapplies the labels and the loaders recompute with the new type.
        preferences.edit().putString("current-stat-type-value-chosen", "stat-type-earnings").apply();
        statTypePopup.dismiss();
        ActivityHelper.restartActivity(this);
    }

    /**
     * Displays a dialog describing how the tips per hour figure is calculated.
     */
    private void showTipsPerHourDialog(double tipsTotal, double earningsTotal, double preWageEarnings, View view) {
        showInfoDialog(true,
                "Tips per hour",
                "This is the average tips per hour.\n\nTips per hour = tips / hours worked"
                        + (hoursWorked == 0.0 ? ""
                        : " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsTotal) + " / " + ActivityHelper.formatCommaOneDecimal(hoursWorked)
                        + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsTotal / hoursWorked)
                        + "\n\nEarnings per hour = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(earningsTotal / hoursWorked)
                        + "\nPre-wage earnings per hour = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(preWageEarnings / hoursWorked)
                        + "\nMileage per hour = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileage / hoursWorked))
        );
    }

    private void selectPreWageEarningsStatType(View view) {
        preferences.edit().putString("current-stat-type-value-chosen", "stat-type-pre-wage-earnings").apply();
        statTypePopup.dismiss();
        ActivityHelper.restartActivity(this);
    }

    private void onDispatchChartClick(View view) {
        showDispatchChartDialog();
    }

    /**
     * Displays a dialog describing how the mileage per hour figure is calculated.
     */
    private void showMileagePerHourDialog(double earningsTotal, double preWageEarnings, double tipsTotal, View view) {
        showInfoDialog(true,
                "Mileage per hour",
                "This is the average mileage per hour.\n\nMileage per hour = mileage / hours worked"
                        + (hoursWorked == 0.0 ? ""
                        : " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileage) + " / " + ActivityHelper.formatCommaOneDecimal(hoursWorked)
                        + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileage / hoursWorked)
                        + "\n\nEarnings per hour = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(earningsTotal / hoursWorked)
                        + "\nPre-wage earnings per hour = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(preWageEarnings / hoursWorked)
                        + "\nTips per hour = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsTotal / hoursWorked))
        );
    }

    private void selectTipsStatType(View view) {
        preferences.edit().putString("current-stat-type-value-chosen", "stat-type-tips").apply();
        statTypePopup.dismiss();
        ActivityHelper.restartActivity(this);
    }

    /**
     * Displays a dialog describing the orders and earnings by hour chart.
     */
    private void showOrdersAndEarningsChartInfo(View view) {
        // Uses the lower-case stat label in the title, and mentions the selected time period only
        // for multi-day views.
        showInfoDialog(true, "Orders and " + (statTypeLabel.toLowerCase()) + " by hour", "This chart shows the total orders and " + statTypeLabel.toLowerCase() + " for each hour worked" + (isMultiDayPeriod ? " for the selected time period" : "") + ". This is useful for indicating which hours of the day are the most profitable to work.");
    }

    private void selectMileageStatType(View view) {
        preferences.edit().putString("current-stat-type-value-chosen", "stat-type-mileage").apply();
        statTypePopup.dismiss();
        ActivityHelper.restartActivity(this);
    }

    private void onTipsByPaymentMethodClick(float cashTipTotal, float creditTipTotal, View view) {
        showTipsByPaymentMethodDialog(cashTipTotal, creditTipTotal);
    }

    /**
     * Displays a dialog showing a breakdown of how the earnings figure is calculated.
     *
     * @param view the view that was clicked
     */
    private void showEarningsInfo(double tipsTotal, View view) {
        // The total is recomputed inline from the same four fields and matches the earnings value
        // on screen.
        showInfoDialog(false,
                "Earnings",
                "This is the total amount earned."
                        + "\n\nEarnings = tips + mileage + earnings adjustments + wages"
                        + "\n\nEarnings = "
                        + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsTotal) + " + "
                        + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileage) + " + "
                        + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(adjustmentsTotal) + " + "
                        + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(wages) + " = "
                        + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsTotal + mileage + adjustmentsTotal + wages)
        );
    }

    private void selectEstimatedDistanceStatType(View view) {
        // Saving "estimated" switches distances, and every figure derived from them, to the
        // estimated mode after the restart.
        preferences.edit().putString("dd-stat-type", "estimated").apply();
        statTypePopup.dismiss();
        ActivityHelper.restartActivity(this);
    }

    private void onTipPercentChartClick(View view) {
        showTipPercentChartDialog();
    }

    /**
     * Displays a dialog summarizing what the tip total represents.
     *
     * @param view the view that was clicked
     */
    private void showTipsInfo(View view) {
        showInfoDialog(false,
                "Tips",
                "This is the sum of all the tips earned."
        );
    }

    private void selectOdometerDistanceStatType(View view) {
        // Saving "odometer" makes displayStatistics use odometerDistance as milesDriven after the
        // restart.
        preferences.edit().putString("dd-stat-type", "odometer").apply();
        statTypePopup.dismiss();
        ActivityHelper.restartActivity(this);
    }

    /**
     * Displays a dialog summarizing what the mileage total represents.
     *
     * @param view the view that was clicked
     */
    private void showMileageInfo(View view) {
        showInfoDialog(false,
                "Mileage",
                "This is the sum of all the mileage earned."
        );
    }

    /**
     * Displays a dialog regarding the wages earned.
     *
     * @param view the view that was clicked
     */
    private void showWagesInfo(View view) {
        // Marked Pro-only, so without Pro this opens the Pro dialog instead.
        showInfoDialog(true,
                "Wages",
                "This is the wages earned throughout your shift."
        );
    }

    private boolean onListButtonLongClick(View view) {
        // Returning true consumes the long press so no click follows it; the balloon is kept so
        // onStop can dismiss it.
        tooltipBalloon = ActivityHelper.showBalloonTip(this, view, "View a list of the all the orders for the chosen time period");
        return true;
    }

    /**
     * Displays a dialog showing a breakdown of how the pre-wage earnings figure is calculated.
     *
     * @param view the view that was clicked
     */
    private void showPreWageEarningsInfo(double tipsTotal, View view) {
        showInfoDialog(true,
                "Pre-wage earnings",
                "This is total amount earned, not including wages."
                        + "\n\nPre-wage earnings = tips + mileage + earnings adjustments"
                        + "\n\nPre-wage earnings = "
                        + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsTotal) + " + "
                        + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileage) + " + "
                        + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(adjustmentsTotal) + " = "
                        + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsTotal + mileage + adjustmentsTotal)
        );

    }

    private boolean onTipMapButtonLongClick(View view) {
        tooltipBalloon = ActivityHelper.showBalloonTip(this, view, "View the tip map for the chosen time period");
        return true;
    }

    /**
     * Displays a dialog summarizing what the orders total represents.
     *
     * @param view the view that was clicked
     */
    private void showOrdersInfo(View view) {
        showInfoDialog(false,
                "Orders",
                "This is the total number of orders taken."
        );
    }

    /**
     * Writes the bitmap as a JPEG file to the app's cache directory.
     *
     * @param bitmap the Bitmap which will be saved.
     * @return File the resulting File object containing the saved image.
     */
    private File saveBitmapToCache(Bitmap bitmap) throws IOException {

        // Compress the bitmap
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The image is compressed into memory as JPEG at quality 90 before any file is touched.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        // Clean up the existing directory
        File oldDir = ActivityHelper.ensureDirectory(getCacheDir() + File.separator + "shared_image");
        //noinspection ResultOfMethodCallIgnored
        oldDir.delete();

        // ensureDirectory is called again after the delete so the folder exists before the file is
        // created.
        File newDir = ActivityHelper.ensureDirectory(getCacheDir() + File.separator  + "shared_image");

        File picfile = new File(newDir  + File.separator + "shared_image.jpg");
        //noinspection ResultOfMethodCallIgnored
        picfile.createNewFile();
        FileOutputStream fo = new FileOutputStream(picfile);
        fo.write(bytes.toByteArray());
        fo.close();

        return picfile;
    }

    private void createShareImage() {
        // The string that will appear below the date range in the saved image.
        String subtitle = getString(R.string.app_name) + " for Android";

        LinearLayout cardLayout = findViewById(R.id.statistics_activity_scrolling_content_linear_layout);

        // Base the dimensions of the new bitmap on the main linear layout, leaving room at the top for the header
        Bitmap bitmap = Bitmap.createBitmap(cardLayout.getWidth(), cardLayout.getHeight() + 234, Bitmap.Config.ARGB_8888);

        Canvas smallCanvas = new Canvas(bitmap);
        smallCanvas.translate(0, 234);

        // The layout is laid out at its current bounds so draw renders it at its on-screen size.
        cardLayout.layout(cardLayout.getLeft(), cardLayout.getTop(), cardLayout.getRight(), cardLayout.getBottom());
        cardLayout.draw(smallCanvas);

        // Determine what date range text will be displayed
        String dateRangeStr;
        // With a filter the header shows the period text. Otherwise it shows the date of the
        // earliest data point, or the current time when the timestamp still holds its MAX_VALUE
        // starting value.
        if (hasShiftFilter) {
            dateRangeStr = timePeriod.replace("\n", " ");
        } else {
            // Use the earliest timestamp, or the current time if there is none
            JodaTimeAndroid.init(this);
            DateTime earliestDataPointDateTime = new DateTime(earliestTimestamp == Long.MAX_VALUE ? System.currentTimeMillis() : earliestTimestamp);
            // The pattern gives weekday, month and day, a newline, and then the year.
            dateRangeStr = DateTimeFormat.forPattern("EEE, MMM d'\n'yyyy").print(earliestDataPointDateTime);
        }

        try {
            // Canvas used to draw the header over the screenshot bitmap created above
            Canvas canvas;
            canvas = new Canvas(bitmap);

            Paint myPaint = new Paint();
            Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

            // The date is measured at 80 px and the subtitle at 40 px; the background box is sized
            // to fit the wider of the two.
            myPaint.setTextSize(80);
            myPaint.getFontMetrics(fontMetrics);
            // Set up values that will be needed when drawing the background for these strings.
            float recHeight = 100,
                    topLeftX = 9,
                    topLeftY = recHeight + fontMetrics.top,
                    marginBetweenTextAndBox = 25,
                    bottomRightY = fontMetrics.bottom + recHeight + marginBetweenTextAndBox;

            // Both lines of text start at x = 34, and each candidate box width adds the 25 px
            // margin to the measured text width.
            float calcdTLX = 34;
            float bottomRightX2 = myPaint.measureText(dateRangeStr) + calcdTLX + marginBetweenTextAndBox;

            myPaint.setTextSize(40);
            myPaint.getFontMetrics(fontMetrics);
            float bottomRightX1 = calcdTLX + myPaint.measureText(subtitle) + marginBetweenTextAndBox;

            // The box ends 50 px below the title's bottom plus the subtitle's descent.
            float bottomRightY2 = 50 + (bottomRightY + fontMetrics.bottom);

            float bottomRightXchoice = Math.max(bottomRightX2, bottomRightX1);

            myPaint.setColor(ContextCompat.getColor(this, R.color.colorCardViewBackground));

            // The box starts 25 px above the top of the date text so the margin shows on every
            // side.
            canvas.drawRect(topLeftX, topLeftY - marginBetweenTextAndBox, bottomRightXchoice, bottomRightY2, myPaint);

            myPaint.setColor(ContextCompat.getColor(this, R.color.colorImportantValueText));
            myPaint.setTextSize(80);
            canvas.drawText(dateRangeStr, calcdTLX, recHeight, myPaint);

            myPaint.setColor(ContextCompat.getColor(this, R.color.colorImportantValueText));
            myPaint.setTextSize(40);
            // The subtitle baseline sits 25 px below the bottom of the date text.
            canvas.drawText(subtitle, calcdTLX, bottomRightY + marginBetweenTextAndBox, myPaint);

            canvas.drawBitmap(bitmap, 0, 0, myPaint);

            // Save the image and share it
            File savePictureFile = saveBitmapToCache(bitmap);
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The authority is the package name plus ".provider", so it must match the
            // FileProvider authority the app declares.
            Uri uri = FileProvider.getUriForFile(StatisticsActivity.this, getApplicationContext().getPackageName() + ".provider", savePictureFile);
            // The MIME type reported by the content resolver is used for the share intent.
            sharingIntent.setType(getContentResolver().getType(uri));
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(sharingIntent, "Share statistics"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean onShareButtonLongClick(View view) {
        tooltipBalloon = ActivityHelper.showBalloonTip(this, view, "Share a snapshot of your statistics with someone else");
        return true;
    }

    /**
     * Displays a dialog summarizing what the hours worked total represents.
     *
     * @param view the view that was clicked
     */
    private void showHoursWorkedInfo(View view) {
        showInfoDialog(true,
                "Hours worked",
                "This is the total number of hours worked."
        );
    }

    /**
     * Replaces the value of the given view with a "PRO" badge.
     */
    private void showProBadge(TextView view) {
        // Uses 4 dp of horizontal padding, a quarter of that (integer pixels) of vertical padding,
        // and a 7 dp top margin.
        int padding = ActivityHelper.dpToPx(4.0F, this);
        int topMargin = ActivityHelper.dpToPx(7.0F, this);
        int verticalPadding = padding / 4;
        view.setPadding(padding, verticalPadding, padding, verticalPadding);
        view.setBackgroundColor(Color.parseColor("#808080"));
        view.setTextColor(Color.parseColor("#FFFFFF"));
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
        view.setText("PRO");
        // The view's layout params are replaced with wrap-content LinearLayout params so the badge
        // shrinks around the "PRO" text.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, topMargin, 0, padding);
        view.setLayoutParams(params);
    }

    /**
     * Distributes the wages earned between the two timestamps among the hours of the day in which
     * they were earned.
     *
     * @param cal the calendar object used to determine the hours of the timestamps
     * @param start_timestamp the timestamp of the beginning of the shift
     * @param end_timestamp the timestamp (in milliseconds) of the end of the shift
     * @param payRate the hourly pay rate
     */
    private void addHourlyWages(Calendar cal, long start_timestamp, long end_timestamp, double payRate) {
        // Returns when the running hours total is still zero; no hourly wages are spread and the
        // first and last hours stay unchanged.
        if (hoursWorked == 0) {
            return;
        }

        // Determine the hour of the day and number of minutes corresponding to the timestamps
        cal.setTimeInMillis(start_timestamp);
        int startHour = cal.get(Calendar.HOUR_OF_DAY);
        // Seconds become a fraction of a minute: 17:30:30 gives 30.5 minutes.
        float startMinutes = cal.get(Calendar.MINUTE) + (float) cal.get(Calendar.SECOND) / 60;
        // The share of the start hour still left to work: 30.5 minutes gives about 0.492.
        float startHourFraction = 1 - startMinutes / 60;

        cal.setTimeInMillis(end_timestamp);
        int endHour = cal.get(Calendar.HOUR_OF_DAY);
        float endMinutes = cal.get(Calendar.MINUTE) + (float) cal.get(Calendar.SECOND) / 60;
        // The share of the end hour that was worked: 15 minutes gives 0.25.
        float endHourFraction = endMinutes / 60;

        // Collect the hours worked, wrapping around midnight if needed
        List<Integer> hrsWorked = new ArrayList<>();
        // An end hour earlier than the start hour means the shift crossed midnight: 23:00 to 01:30
        // lists hours 23, 0 and 1.
        if (endHour < startHour) {
            for (int i = startHour; i < 24; i++) {
                hrsWorked.add(i);
            }
            for (int i = 0; i <= endHour; i++) {
                hrsWorked.add(i);
            }
        }
        else {
            for (int i = startHour; i <= endHour; i++) {
                hrsWorked.add(i);
            }
        }

        if (startHour == endHour) {
            // Both times in the same hour pay for the minutes between them: 17:10 to 17:40 at a
            // rate of 12 adds 6.
            hourlyWages.set(startHour, hourlyWages.get(startHour) + (float) (payRate * (endMinutes - startMinutes) / 60));
        } else {
            // For 17:30 to 20:15 at a rate of 10: hour 17 gets 5, hours 18 and 19 get 10 each, and
            // hour 20 gets 2.5, totalling 27.5 for 2.75 hours.
            hourlyWages.set(startHour, hourlyWages.get(startHour) + (float) (startHourFraction * payRate));
            // The loop skips the first and last listed hours, which the partial amounts cover;
            // every hour in between gets the full rate.
            for (int i = 1; i < hrsWorked.size() - 1; i++) {
                hourlyWages.set(hrsWorked.get(i), hourlyWages.get(hrsWorked.get(i)) + (float) payRate);
            }

            hourlyWages.set(endHour, hourlyWages.get(endHour) + (float) (payRate * endHourFraction));
        }

        // For the earnings stat type, the wage timestamps may also change the first/last hours
        if (statType.equals("stat-type-earnings")) {
            if (start_timestamp < earliestTimestamp) {
                earliestTimestamp = start_timestamp;
                firstHour = startHour;
            }
            if (end_timestamp > latestTimestamp) {
                latestTimestamp = end_timestamp;
                lastHour = endHour;
            }
        }
    }

    private void onStatTypeButtonClick(ImageButton button, View view) {
        showStatTypePopupWindow(button);
    }

    /**
     * Displays a dialog summarizing what the miles driven total represents.
     *
     * @param view the view that was clicked
     */
    private void showMilesDrivenInfo(View view) {
        // The title and body wording follow the unit setting and whether distances are estimated
        // or read from the odometer.
        String type = usingMiles ? "Miles" : "Km";
        String unit = usingMiles ? "miles" : "km";
        if (isEstimatedDistance) {
            showInfoDialog(false,
                    type + " driven (estimated)",
                    "This is the total number of " + unit + " driven." +
                            " This is an estimate based on your store address and the delivery locations.\n\n" +
                            "This estimate will be highly inaccurate if you don't set the 'Dispatched orders' value when you leave the store with multiple orders.");
        } else {
            showInfoDialog(false,
                    type + " driven (odometer)",
                    "This is the total number of " + unit + " driven." +
                            " Driving distance is calculated using the odometer readings you enter at the start/end of your shift."
            );
        }
    }

    /*
     * Generates and displays a dialog which allows the user to choose what the amount owed to store includes
     */
    private void showAmountOwedDialog() {
        // Closes any open dialog so only one is stored in alertDialog.
        if (alertDialog != null){
            alertDialog.dismiss();
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Render the dialog's contents using the custom view created to display it
        View rootView = LayoutInflater.from(this).inflate(R.layout.amount_owed_to_store_alert_dialog_layout, findViewById(R.id.amount_owed_to_store_alert_dialog_root_layout));

        boolean includeMileage = preferences.getBoolean("amount_owed_include_mileage", true);
        boolean includeCreditCardTips = preferences.getBoolean("amount_owed_include_credit", true);
        TextView amount_owed_to_store_second_textView = rootView.findViewById(R.id.amount_owed_to_store_second_textView);
        // The explanatory text starts from the saved preferences and is rebuilt each time a
        // checkbox changes.
        amount_owed_to_store_second_textView.setText(buildAmountOwedText(includeMileage, includeCreditCardTips));
        final CheckBox includeMileageCheckbox = rootView.findViewById(R.id.amount_owed_to_store_include_mileage_checkBox);
        includeMileageCheckbox.setChecked(includeMileage);
        final CheckBox includeCreditCardTipsCheckbox = rootView.findViewById(R.id.amount_owed_to_store_include_credit_card_tips_checkBox);
        includeCreditCardTipsCheckbox.setChecked(includeCreditCardTips);

        // Update the resulting amount if either checkbox is clicked
        includeMileageCheckbox.setOnCheckedChangeListener((compoundButton, isChecked) -> onIncludeMileageChanged(amount_owed_to_store_second_textView, includeCreditCardTipsCheckbox, compoundButton, isChecked));
        includeCreditCardTipsCheckbox.setOnCheckedChangeListener((compoundButton, isChecked) -> onIncludeCreditTipsChanged(amount_owed_to_store_second_textView, includeMileageCheckbox, compoundButton, isChecked));

        builder.setTitle("Amount owed to store");
        builder.setNegativeButton("Cancel", null);
        // On submit, the original preference values are compared with the checkbox states so the
        // activity only restarts on a change.
        builder.setPositiveButton("Submit", (dialog, id) -> onAmountOwedSubmit(includeMileage, includeMileageCheckbox, includeCreditCardTips, includeCreditCardTipsCheckbox, dialog, id));

        // Associate the inflated custom view with the AlertDialog
        builder.setView(rootView);

        // Generate the final AlertDialog and display it
        alertDialog = builder.create();
        Window window = alertDialog.getWindow();
        if (window != null) {
            // The dimension in pixels divided by the screen density gives a number of dp, which is
            // then used as a pixel inset: for example 48 px at density 3 gives 16.
            int outsideMargin = (int) (getResources().getDimension(R.dimen.alert_dialog_outside_margin) / getResources().getDisplayMetrics().density);

            // Inset the dialog background by the outside margin
            window.setBackgroundDrawable(new InsetDrawable(ContextCompat.getDrawable(this, R.drawable.alert_dialog_background), outsideMargin, outsideMargin, outsideMargin, outsideMargin));
        }

        alertDialog.show();
    }

    /**
     * Generates and displays a dialog which shows a table consisting of the days of the week and
     * the average earnings per hour and the hours worked for each of them.
     *
     * @param hoursAtWeekday an ArrayList of hours worked for each day of the week
     * @param earningsAtWeekday an ArrayList of earnings for each day of the week
     */
    private void showDayOfWeekChartDialog(ArrayList<Double> hoursAtWeekday, ArrayList<Float> earningsAtWeekday) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Render the dialog's contents using the custom view created to display it
        View rootView = LayoutInflater.from(this).inflate(R.layout.days_of_week_chart_info_alert_dialog, findViewById(R.id.days_of_week_chart_alert_dialog_root_layout));

        ((TextView) rootView.findViewById(R.id.info_text_view)).setText("This chart shows the average " + statTypeLabel.toLowerCase()
                + " per hour for each day of the week over the selected time period. This is useful for indicating which days of the week are the most profitable to work.\n\nNote that this chart only includes data from shifts in which the 'Track hours worked' option is enabled.");

        // The text views are listed Monday first, matching the weekday indexes built by loader
        // 8011.
        List<TextView> earningsTextViews = new ArrayList<>();
        earningsTextViews.add(rootView.findViewById(R.id.mon_earnings_per_hour_text_view));
        earningsTextViews.add(rootView.findViewById(R.id.tue_earnings_per_hour_text_view));
        earningsTextViews.add(rootView.findViewById(R.id.wed_earnings_per_hour_text_view));
        earningsTextViews.add(rootView.findViewById(R.id.thu_earnings_per_hour_text_view));
        earningsTextViews.add(rootView.findViewById(R.id.fri_earnings_per_hour_text_view));
        earningsTextViews.add(rootView.findViewById(R.id.sat_earnings_per_hour_text_view));
        earningsTextViews.add(rootView.findViewById(R.id.sun_earnings_per_hour_text_view));
        List<TextView> hoursTextViews = new ArrayList<>();
        hoursTextViews.add(rootView.findViewById(R.id.mon_hours_worked_text_view));
        hoursTextViews.add(rootView.findViewById(R.id.tue_hours_worked_text_view));
        hoursTextViews.add(rootView.findViewById(R.id.wed_hours_worked_text_view));
        hoursTextViews.add(rootView.findViewById(R.id.thu_hours_worked_text_view));
        hoursTextViews.add(rootView.findViewById(R.id.fri_hours_worked_text_view));
        hoursTextViews.add(rootView.findViewById(R.id.sat_hours_worked_text_view));
        hoursTextViews.add(rootView.findViewById(R.id.sun_hours_worked_text_view));

        for (int i = 0; i < hoursAtWeekday.size(); i++) {
            double hours = hoursAtWeekday.get(i);
            hoursTextViews.get(i).setText(ActivityHelper.formatCommaOneDecimal(hours));
            // Unlike the chart, no 5% threshold is applied here; a weekday with zero hours shows
            // 0.
            earningsTextViews.get(i).setText(currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(hours == 0 ? 0.0 : earningsAtWeekday.get(i) / hours));
        }

        builder.setTitle(this.statTypeLabel + " per hour by day of week");
        builder.setPositiveButton("Dismiss", (dialog, id) -> dialog.dismiss());

        // Associate the inflated custom view with the AlertDialog
        builder.setView(rootView);

        // Generate the final AlertDialog and display it
        alertDialog = builder.create();
        alertDialog.show();
    }

    private boolean onStatTypeButtonLongClick(View view) {
        tooltipBalloon = ActivityHelper.showBalloonTip(this, view, "Set the stat type");
        return true;
    }

    /**
     * Displays a dialog summarizing what the earnings adjustments total represents.
     *
     * @param view the view that was clicked
     */
    private void showEarningsAdjustmentsInfo(View view) {
        showInfoDialog(false,
                "Earnings adjustments",
                "This is the sum of all the earnings adjustments."
        );
    }

    /*
     * Generates and displays the dialog which shows the dispatches by type.
     */
    private void showDispatchChartDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Render the dialog's contents using the custom view created to display it
        View rootView = LayoutInflater.from(this).inflate(R.layout.dispatch_chart_info_alert_dialog, findViewById(R.id.dispatch_chart_alert_dialog_root_layout));
        // Sums the four dispatch buckets, so the percentages below are shares of dispatches, not
        // of orders.
        int totalOrders = 0;
        for (Integer orderCount : ordersTakenAtOnce) {
            totalOrders += orderCount;
        }

        List<TextView> textViews = new ArrayList<>();
        textViews.add(rootView.findViewById(R.id.singles_total_text_view));
        textViews.add(rootView.findViewById(R.id.doubles_total_text_view));
        textViews.add(rootView.findViewById(R.id.triples_total_text_view));
        textViews.add(rootView.findViewById(R.id.other_total_text_view));
        List<TextView> percentageTextViews = new ArrayList<>();
        percentageTextViews.add(rootView.findViewById(R.id.singles_percentage_text_view));
        percentageTextViews.add(rootView.findViewById(R.id.doubles_percentage_text_view));
        percentageTextViews.add(rootView.findViewById(R.id.triples_percentage_text_view));
        percentageTextViews.add(rootView.findViewById(R.id.other_percentage_text_view));

        for (int i = 0; i < ordersTakenAtOnce.size(); i++) {
            // Update the order counts
            textViews.get(i).setText(ActivityHelper.formatCommaNoDecimals(ordersTakenAtOnce.get(i)));

            // Update the percentages
            percentageTextViews.get(i).setText(totalOrders == 0 ? "0.0%" : ActivityHelper.formatOneDecimal(ordersTakenAtOnce.get(i) * 100.0F / totalOrders) + "%");
        }

        builder.setTitle("Dispatches by type");
        builder.setPositiveButton("Dismiss", (dialog, id) -> dialog.dismiss());

        // Associate the inflated custom view with the AlertDialog
        builder.setView(rootView);

        // Generate the final AlertDialog and display it
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Displays a dialog with the given title and message.
     */
    private void showMessageDialog(String title, String message) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The text-only layout is inflated and its message view filled with the given message.
        View rootView = LayoutInflater.from(this).inflate(R.layout.text_only_alert_dialog_layout, findViewById(R.id.text_only_alert_dialog_root_layout));
        ((TextView) rootView.findViewById(R.id.message_text_view)).setText(message);

        builder.setTitle(title);
        // The Dismiss button closes the dialog through dismissAlertDialog, which acts on the
        // stored field.
        builder.setPositiveButton("Dismiss", (dialog, id) -> dismissAlertDialog(dialog, id));
        builder.setView(rootView);

        alertDialog = builder.create();
        alertDialog.show();
    }

    private void onDayOfWeekChartClick(ArrayList<Double> hoursAtDay, ArrayList<Float> earningsAtDay, View view) {
        showDayOfWeekChartDialog(hoursAtDay, earningsAtDay);
    }

    private void showOrdersPerHourInfo(int totalOrders, View view) {
        String calculation;
        // With zero hours the calculation is left out so no division by zero is shown.
        if (hoursWorked == 0.0) {
            calculation = "";
        } else {
            calculation = " = " + ActivityHelper.formatCommaNoDecimals(totalOrders) + " / " + ActivityHelper.formatCommaOneDecimal(hoursWorked) + " = " + ActivityHelper.formatCommaOneDecimal(totalOrders / hoursWorked);
        }
        showInfoDialog(true, "Orders per hour", "This is the average orders taken per hour.\n\nOrders per hour = orders / hours worked" + calculation);
    }

    /**
     * Displays an info dialog with the given title and message. Pro-only info shows the Pro
     * feature dialog instead for non-Pro users.
     */
    private void showInfoDialog(boolean proOnly, String title, String message) {
        // Pro-only topics open the Pro dialog, handed the current alertDialog, and return without
        // building an info dialog.
        if (proOnly && !isPro) {
            ActivityHelper.showProDialog(this, alertDialog, "Pro feature",
                    "Pro users can track their hourly wages and hours worked, so they have access to these additional statistics.\n\nPlease note that the Pro version is a separate app. Your data will not carry over to that version.");
            return;
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View rootView = LayoutInflater.from(this).inflate(R.layout.text_only_alert_dialog_layout, findViewById(R.id.text_only_alert_dialog_root_layout));
        ((TextView) rootView.findViewById(R.id.message_text_view)).setText(message);

        builder.setTitle(title);
        builder.setPositiveButton("Dismiss", (dialog, id) -> dialog.dismiss());
        builder.setView(rootView);

        alertDialog = builder.create();
        Window window = alertDialog.getWindow();
        if (window != null) {
            // Same inset calculation as in showAmountOwedDialog.
            int outsideMargin = (int) (getResources().getDimension(R.dimen.alert_dialog_outside_margin) / getResources().getDisplayMetrics().density);
            window.setBackgroundDrawable(new InsetDrawable(ContextCompat.getDrawable(this, R.drawable.alert_dialog_background), outsideMargin, outsideMargin, outsideMargin, outsideMargin));
        }

        alertDialog.show();
    }

    /*
     * Generates and displays the dialog which shows the orders by tip percentage.
     */
    private void showTipPercentChartDialog() {
        if (alertDialog != null){
            alertDialog.dismiss();
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Render the dialog's contents using the custom view created to display it
        View rootView = LayoutInflater.from(this).inflate(R.layout.tip_percent_chart_info_alert_dialog, findViewById(R.id.tip_percent_chart_alert_dialog_root_layout));

        List<TextView> textViews = new ArrayList<>();
        textViews.add(rootView.findViewById(R.id.tip_percent_0_5_orders_text_view));
        textViews.add(rootView.findViewById(R.id.tip_percent_6_8_orders_text_view));
        textViews.add(rootView.findViewById(R.id.tip_percent_9_11_orders_text_view));
        textViews.add(rootView.findViewById(R.id.tip_percent_12_14_orders_text_view));
        textViews.add(rootView.findViewById(R.id.tip_percent_15_17_orders_text_view));
        textViews.add(rootView.findViewById(R.id.tip_percent_18_20_orders_text_view));
        textViews.add(rootView.findViewById(R.id.tip_percent_20_orders_text_view));
        List<TextView> tipPercentTextViews = new ArrayList<>();
        tipPercentTextViews.add(rootView.findViewById(R.id.tip_percent_0_5_order_percent_text_view));
        tipPercentTextViews.add(rootView.findViewById(R.id.tip_percent_6_8_order_percent_text_view));
        tipPercentTextViews.add(rootView.findViewById(R.id.tip_percent_9_11_order_percent_text_view));
        tipPercentTextViews.add(rootView.findViewById(R.id.tip_percent_12_14_order_percent_text_view));
        tipPercentTextViews.add(rootView.findViewById(R.id.tip_percent_15_17_order_percent_text_view));
        tipPercentTextViews.add(rootView.findViewById(R.id.tip_percent_18_20_order_percent_text_view));
        tipPercentTextViews.add(rootView.findViewById(R.id.tip_percent_20_order_percent_text_view));

        // Percentages are taken over all orders, unpriced ones included, so the rows can total
        // less than 100%.
        int totalOrders = ordersWithLocation + ordersWithoutLocation;
        int plottedOrders = 0;
        for (int i = 0; i < tipPercentTotals.size(); i++) {
            plottedOrders = plottedOrders + tipPercentTotals.get(i);
            // Update the order counts
            textViews.get(i).setText(ActivityHelper.formatCommaNoDecimals(tipPercentTotals.get(i)));

            // Update the percentages
            tipPercentTextViews.get(i).setText(totalOrders == 0 ? "0.0%" : ActivityHelper.formatOneDecimal(tipPercentTotals.get(i) * 100.0F / totalOrders) + "%");
        }

        // Orders that are unpriced or priced at zero fall into no bucket, and this count explains
        // the gap.
        int missingOrders = totalOrders - plottedOrders;
        if (totalOrders != plottedOrders) {
            TextView missingOrdersMsg = rootView.findViewById(R.id.orders_without_order_price_textView);
            missingOrdersMsg.setVisibility(View.VISIBLE);
            missingOrdersMsg.setText(missingOrders + (missingOrders == 1 ? " order is not included in the above table, as its order price is either zero or is missing." : " orders are not included in the above table, as their orders prices are either zero or are missing."));
        }

        builder.setTitle("Orders by tip percentage");
        builder.setPositiveButton("Dismiss", (dialog, id) -> dialog.dismiss());

        // Associate the inflated custom view with the AlertDialog
        builder.setView(rootView);

        // Generate the final AlertDialog and display it
        alertDialog = builder.create();
        alertDialog.show();
    }

    private void onDayOfWeekWarningClick(String message, View view) {
        showMessageDialog("Incomplete data", message);
    }

    private void showMilesPerOrderInfo(View view) {
        String type = usingMiles ? "Miles" : "Km";
        String unit = usingMiles ? "miles" : "km";
        // The calculation stays empty when no order has location data, which would otherwise
        // divide by zero.
        String calculation = "";
        if (isEstimatedDistance) {
            showInfoDialog(false,
                    type + " per order (estimated)",
                    "This is the average " + unit
                            + " driven per order. Driving distance is estimated based on your store address and the delivery locations. Orders missing location data aren't factored into this calculation.\n\n"
                            + type + " per order (estimated) = estimated " + unit
                            + " driven / orders taken with valid location data"
                            + (ordersWithLocation != 0
                            ? " = " + ActivityHelper.formatCommaOneDecimal(milesDriven) + " / " + ActivityHelper.formatCommaNoDecimals(ordersWithLocation) + " = " + ActivityHelper.formatCommaOneDecimal(milesDriven / ordersWithLocation)
                            : calculation));
        } else {
            // Odometer mode divides by every order, not only those with location data.
            int totalOrders = ordersWithLocation + ordersWithoutLocation;
            if (totalOrders != 0) {
                calculation = " = " + ActivityHelper.formatCommaOneDecimal(milesDriven) + " / " + ActivityHelper.formatCommaNoDecimals(totalOrders) + " = " + ActivityHelper.formatCommaOneDecimal(milesDriven / totalOrders);
            }
            showInfoDialog(false,
                    type + " per order (odometer)",
                    "This is the average " + unit
                            + " driven per order. Driving distance is calculated using the odometer readings you enter at the start/end of your shift.\n\n"
                            + type + " per order (odometer) = odometer " + unit + " driven / orders taken"
                            + calculation);
        }
    }

    /*
     * Generates and displays the dialog which shows the tips by payment method info.
     */
    private void showTipsByPaymentMethodDialog(double cashTipTotal, double creditTipTotal) {
        if (alertDialog != null){
            alertDialog.dismiss();
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View rootView = LayoutInflater.from(this).inflate(R.layout.tips_by_payment_method_info_alert_dialog, findViewById(R.id.tips_by_payment_method_alert_dialog_root_layout));
        ((TextView) rootView.findViewById(R.id.cash_tips_text_view)).setText(currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(cashTipTotal));
        ((TextView) rootView.findViewById(R.id.credit_tips_text_view)).setText(currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(creditTipTotal));
        ((TextView) rootView.findViewById(R.id.number_of_cash_tips_text_view)).setText(ActivityHelper.formatCommaNoDecimals(cashTipCount));
        ((TextView) rootView.findViewById(R.id.number_of_credit_tips_text_view)).setText(ActivityHelper.formatCommaNoDecimals(creditTipCount));
        ((TextView) rootView.findViewById(R.id.number_of_split_tips_text_view)).setText(ActivityHelper.formatCommaNoDecimals(splitTipCount));
        ((TextView) rootView.findViewById(R.id.number_of_no_tips_text_view)).setText(ActivityHelper.formatCommaNoDecimals(noTipCount));

        // Calculate and display the percentages
        int totalTips = cashTipCount + creditTipCount + splitTipCount + noTipCount;
        ((TextView) rootView.findViewById(R.id.cash_tip_percent_text_view)).setText(totalTips == 0 ? "0.0%" : ActivityHelper.formatOneDecimal(cashTipCount * 100.0 / totalTips) + "%");
        ((TextView) rootView.findViewById(R.id.credit_tip_percent_text_view)).setText(totalTips == 0 ? "0.0%" : ActivityHelper.formatOneDecimal(creditTipCount * 100.0 / totalTips) + "%");
        ((TextView) rootView.findViewById(R.id.split_tip_percent_text_view)).setText(totalTips == 0 ? "0.0%" : ActivityHelper.formatOneDecimal(splitTipCount * 100.0 / totalTips) + "%");
        ((TextView) rootView.findViewById(R.id.no_tip_percent_text_view)).setText(totalTips == 0 ? "0.0%" : ActivityHelper.formatOneDecimal(noTipCount * 100.0 / totalTips) + "%");

        builder.setTitle("Tips by payment method");
        builder.setPositiveButton("Dismiss", (dialog, id) -> dialog.dismiss());

        // Associate the inflated custom view with the AlertDialog
        builder.setView(rootView);

        // Generate the final AlertDialog and display it
        alertDialog = builder.create();
        alertDialog.show();
    }

    private void showEarningsPerOrderDialog(int totalOrders, double earningsTotal, double preWageEarnings, double tipsTotal, View view) {
        String calculation;
        // With no orders the calculation is left out of the message.
        if (totalOrders == 0) {
            calculation = "";
        } else {
            calculation = " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(earningsTotal) + " / " + ActivityHelper.formatCommaNoDecimals(totalOrders)
                    + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(earningsTotal / totalOrders)
                    + "\n\nPre-wage earnings per order = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(preWageEarnings / totalOrders)
                    + "\nTips per order = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsTotal / totalOrders)
                    + "\nMileage per order = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileage / totalOrders);
        }
        showInfoDialog(false, "Earnings per order", "This is the average earnings per order.\n\nEarnings per order = earnings / orders" + calculation);
    }

    /**
     * Displays a dialog summarizing what the order price total represents.
     *
     * @param view the view that was clicked
     */
    private void showOrderPriceTotalInfo(View view) {
        showInfoDialog(false,
                "Order price total",
                "This is the total of all the order prices.\n\nOrder price total = cash order price total + credit order price total = " +
                        currencySymbol
                        + ActivityHelper.formatCurrencyTwoDecimals(cashOrderPriceTotal) + " + "
                        + currencySymbol
                        + ActivityHelper.formatCurrencyTwoDecimals(creditOrderPriceTotal) + " = "
                        + currencySymbol
                        + ActivityHelper.formatCurrencyTwoDecimals(cashOrderPriceTotal + creditOrderPriceTotal)
        );
    }

    /**
     * Same structure as the earnings-per-order dialog, led by pre-wage earnings with the other
     * per-order figures listed after it.
     */
    private void showPreWageEarningsPerOrderInfo(int totalOrders, double preWageEarnings, double earningsTotal, double tipsTotal, View view) {
        String calculation;
        if (totalOrders == 0) {
            calculation = "";
        } else {
            calculation = " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(preWageEarnings) + " / " + ActivityHelper.formatCommaNoDecimals(totalOrders)
                    + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(preWageEarnings / totalOrders)
                    + "\n\nEarnings per order = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(earningsTotal / totalOrders)
                    + "\nTips per order = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsTotal / totalOrders)
                    + "\nMileage per order = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileage / totalOrders);
        }
        showInfoDialog(false, "Pre-wage earnings per order", "This is the average pre-wage earnings per order.\n\nPre-wage earnings per order = pre-wage earnings / orders" + calculation);
    }

    /**
     * Displays a dialog summarizing what the cash order price total represents.
     *
     * @param view the view that was clicked
     */
    private void showCashOrderPriceTotalInfo(View view) {
        showInfoDialog(false,
                "Cash order price total",
                "This is the total of all the cash order prices."
        );
    }

    /**
     * Same structure, led by tips per order.
     */
    private void showTipsPerOrderInfo(int totalOrders, double tipsTotal, double earningsTotal, double preWageEarnings, View view) {
        String calculation;
        if (totalOrders == 0) {
            calculation = "";
        } else {
            calculation = " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsTotal) + " / " + ActivityHelper.formatCommaNoDecimals(totalOrders)
                    + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsTotal / totalOrders)
                    + "\n\nEarnings per order = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(earningsTotal / totalOrders)
                    + "\nPre-wage earnings per order = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(preWageEarnings / totalOrders)
                    + "\nMileage per order = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileage / totalOrders);
        }
        showInfoDialog(false, "Tips per order", "This is the average tips per order.\n\nTips per order = tips / orders" + calculation);
    }

    /**
     * Displays a dialog summarizing what the credit order price total represents.
     *
     * @param view the view that was clicked
     */
    private void showCreditOrderPriceTotalInfo(View view) {
        showInfoDialog(false,
                "Credit order price total",
                "This is the total of all the credit order prices."
        );
    }

    /**
     * Calculates the hours worked and wages earned so far in the current shift.
     */
    private void calculateWagesEarnedThisShift() {
        // Use the shift start time, or the time of the shift's first tip if there is none
        long startTime = preferences.getLong("shift-start-timestamp", 0L) == 0L
                ? preferences.getLong("timestamp-of-first-tip-of-shift", System.currentTimeMillis())
                : preferences.getLong("shift-start-timestamp", 0L);
        // The end of the running shift is taken to be now.
        long endTime = System.currentTimeMillis();

        // Make sure that the hours worked do not end up with a negative value
        hoursWorked = !preferences.getBoolean("tracking-hours-worked", false) ? 0.0 : Math.max((endTime - startTime) / 3.6E06, 0.0);

        // The hourly wage list is rebuilt here because no shift loader fills it for the running
        // shift.
        hourlyWages = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            hourlyWages.add(0f);
        }

        // Wages are only computed when automatic calculation is enabled and the pay rate is not
        // zero.
        boolean wages_earned_calculated_automatically = preferences.getBoolean("wages-earned-calculated-automatically", true);
        // The pay rate is stored as text; "12.5" parses to 12.5.
        double payRate = Double.parseDouble(preferences.getString("hourly-pay-rate", "0"));
        if (!wages_earned_calculated_automatically || payRate == 0) {
            // shiftsLoaded is set even when no wages apply, and the screen is drawn here if the
            // other loaders have already finished.
            shiftsLoaded = true;
            if (ordersLoaded && adjustmentsLoaded && prepareHourlyData()) displayStatistics();
            return;
        }

        // Update the wages earned this shift, as well as the hourly wages
        wages = hoursWorked * payRate;

        // Wages for the running shift are spread from its start to now; for example 2.5 hours at
        // 12 gives 30.
        addHourlyWages(Calendar.getInstance(), startTime, endTime, payRate);

        // Only now are wages and hourly wages complete, so the flag is set after they are filled.
        shiftsLoaded = true;

        if (ordersLoaded && adjustmentsLoaded) {
            if (!prepareHourlyData()) return;
            displayStatistics();
        }
    }

    /**
     * Creates the bar data for a bar chart.
     *
     * @param labelFormat 0 for hourly earnings, 1 for currency, 2 for percentages, 3 for whole numbers
     */
    private BarData createBarData(ArrayList<BarEntry> entries, String label, int labelFormat) {
        // The label becomes the legend text, and the bars are drawn against the left axis.
        BarDataSet dataSet = new BarDataSet(entries, label);
        dataSet.setColor(getResources().getColor(R.color.colorChartBars));
        dataSet.setValueTextColor(getResources().getColor(R.color.colorChartBarValues));
        dataSet.setBarBorderWidth(1.0F);
        dataSet.setBarBorderColor(getResources().getColor(R.color.colorChartBarBorder));
        dataSet.setValueTextSize(11.0F);
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        BarData barData = new BarData(dataSet);
        // A single hourly column uses a narrow 0.25 bar; every other chart uses 0.95 of each slot.
        if (hourSpan == 1 && labelFormat == 0) {
            barData.setBarWidth(0.25F);
        } else {
            barData.setBarWidth(0.95F);
        }

        // Format 0 hides labels when more than 10 hours are shown; formats 1 to 3 hide labels for
        // zero values only.
        switch (labelFormat) {
            case 0:
                barData.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) -> formatEarningsLabel(value, entry, dataSetIndex, viewPortHandler));
                break;
            case 1:
                barData.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) -> {
                    if (value == 0.0F) {
                        return "";
                    }
                    return ActivityHelper.formatCurrencyTwoDecimals(value);
                });
                break;
            case 2:
                barData.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) -> {
                    if (value == 0.0F) {
                        return "";
                    }
                    return ActivityHelper.formatOneDecimal(value) + "%";
                });
                break;
            case 3:
                barData.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) -> {
                    if (value == 0.0F) {
                        return "";
                    }
                    return ActivityHelper.formatCommaNoDecimals(value);
                });
                break;
        }
        return barData;
    }

    /**
     * Same structure, led by mileage per order.
     */
    private void showMileagePerOrderInfo(int totalOrders, double earningsTotal, double preWageEarnings, double tipsTotal, View view) {
        String calculation;
        if (totalOrders == 0) {
            calculation = "";
        } else {
            calculation = " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileage) + " / " + ActivityHelper.formatCommaNoDecimals(totalOrders)
                    + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileage / totalOrders)
                    + "\n\nEarnings per order = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(earningsTotal / totalOrders)
                    + "\nPre-wage earnings per order = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(preWageEarnings / totalOrders)
                    + "\nTips per order = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsTotal / totalOrders);
        }
        showInfoDialog(false, "Mileage per order", "This is the average mileage per order.\n\nMileage per order = mileage / orders" + calculation);
    }

    /*
     * Displays a dialog summarizing what the tip percentage represents.
     * @param view the view that was clicked
     */
    private void showTipPercentageInfo(double tipPercentage, View view) {
        // Reuses the percentage computed in displayStatistics and shows the calculation only when
        // it is a finite number.
        showInfoDialog(false,
                "Tip percentage",
                "This is the tip total as a percent of the total amount paid." +
                        " Orders without valid order prices are not factored into this calculation."
                        + "\n\nTip percentage = (tips for orders with valid order prices * 100) / order price total"
                        + (Double.isNaN(tipPercentage) || Double.isInfinite(tipPercentage)
                        ? ""
                        : " = (" + currencySymbol
                        + ActivityHelper.formatCurrencyTwoDecimals(tipsWithOrderPrice) + " * 100) / "
                        + currencySymbol
                        + ActivityHelper.formatCurrencyTwoDecimals(cashOrderPriceTotal + creditOrderPriceTotal) + " = "
                        + ActivityHelper.formatOneDecimal(tipPercentage) + "%")
        );
    }

    /**
     * Creates the line data for the orders line of the combined chart.
     */
    private LineData createLineData(ArrayList<Entry> entries) {
        // The single line data set shows orders per hour and, like the bars, is plotted against
        // the left axis.
        LineData lineChartData = new LineData();
        LineDataSet dataSet = new LineDataSet(entries, "Orders");

        // Set the line's properties
        dataSet.setLineWidth(2.5f);
        dataSet.setCircleRadius(4f);
        dataSet.setMode(LineDataSet.Mode.LINEAR);
        dataSet.setDrawValues(true);
        dataSet.setDrawCircleHole(false);
        dataSet.setValueTextSize(11f);
        dataSet.setColor(getResources().getColor(R.color.colorChartLines));
        dataSet.setValueTextColor(getResources().getColor(R.color.colorChartLines));
        dataSet.setCircleColor(getResources().getColor(R.color.colorChartLines));
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        // Only put labels if there are a limited number of columns.
        dataSet.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) -> formatOrderCountLabel(value, entry, dataSetIndex, viewPortHandler));

        lineChartData.addDataSet(dataSet);
        return lineChartData;
    }

    private String buildAmountOwedText(boolean includeMileage, boolean includeCreditCardTips) {
        // The same formula as the amount-owed value in displayStatistics, but with the include
        // flags taken from the arguments so the dialog can preview unsaved checkbox choices.
        double amountOwed = cashOrderPriceTotal - (includeMileage ? mileage : 0) - (includeCreditCardTips ? creditTips : 0) - cashDropsTotal;
        //append the terms of the subtraction operation to the output message
        return "Amount owed to store = cash order price total"
                + (includeMileage ? " - mileage" : "")
                + (includeCreditCardTips ? " - credit card tips" : "")
                + " - cash drops = "
                + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(cashOrderPriceTotal)
                + (includeMileage ? " - " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileage) : "")
                + (includeCreditCardTips ? " - " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(creditTips) : "")
                + " - "
                + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(cashDropsTotal)
                + " = "
                + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(amountOwed);
    }

    private void showEarningsPerMileInfo(double tipsTotal, View view) {
        // Estimated mode explains and computes with the location-bearing tips and mileage;
        // odometer mode uses the full totals.
        String unit = usingMiles ? "mile" : "km";
        String units = usingMiles ? "miles" : "km";
        if (isEstimatedDistance) {
            showInfoDialog(false,
                    "Earnings per " + unit + " (estimated)",
                    "This is the average earnings per " + unit
                            + " driven. Driving distance is estimated based on your store address and the delivery locations. Orders missing location data aren't factored into this calculation.\n\n"
                            + "Earnings per " + unit
                            + " (estimated) = (tips earned with location data + mileage earned with location data + earnings adjustments + wages) / estimated "
                            + units + " driven"
                            + (milesDriven != 0.0
                            ? " = (" + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsWithLocation)
                            + " + " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileageWithLocation)
                            + " + " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(adjustmentsTotal)
                            + " + " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(wages)
                            + ") / " + ActivityHelper.formatCommaOneDecimal(milesDriven)
                            + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals((tipsWithLocation + mileageWithLocation + adjustmentsTotal + wages) / milesDriven)
                            + "\n\nPre-wage earnings per " + unit + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals((tipsWithLocation + mileageWithLocation + adjustmentsTotal) / milesDriven)
                            + "\nTips per " + unit + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsWithLocation / milesDriven)
                            + "\nMileage per " + unit + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileageWithLocation / milesDriven)
                            : ""));
        } else {
            showInfoDialog(false,
                    "Earnings per " + unit + " (odometer)",
                    "This is the average earnings per " + unit
                            + " driven. Driving distance is calculated using the odometer readings you enter at the start/end of your shift.\n\n"
                            + "Earnings per " + unit
                            + " (odometer) = (tips + mileage + earnings adjustments + wages) / odometer " + units
                            + " driven"
                            + (milesDriven != 0.0
                            ? " = (" + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsTotal)
                            + " + " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileage)
                            + " + " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(adjustmentsTotal)
                            + " + " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(wages)
                            + ") / " + ActivityHelper.formatCommaOneDecimal(milesDriven)
                            + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals((tipsTotal + mileage + adjustmentsTotal + wages) / milesDriven)
                            + "\n\nPre-wage earnings per " + unit + " (odometer) = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals((tipsTotal + mileage + adjustmentsTotal) / milesDriven)
                            + "\nTips per " + unit + " (odometer) = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsTotal / milesDriven)
                            + "\nMileage per " + unit + " (odometer) = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileage / milesDriven)
                            : ""));
        }
    }

    /*
     * Displays a dialog summarizing what the amount owed to store figure represents
     * @param view the view that was clicked
     */
    private void onAmountOwedClick(View view) {
        // Opens the amount-owed dialog, where the terms of the calculation can be toggled.
        showAmountOwedDialog();
    }

    /*
     * Generates the combined bar and line chart showing the orders and earnings for each hour.
     */
    private void generateCombinedChart(ArrayList<Entry> ordersEntries, ArrayList<BarEntry> earningsEntries) {
        // Draws the hourly orders line over the hourly stat bars, using the cropped hourly lists.
        CombinedChart mChart = findViewById(R.id.combined_chart);

        // If this is not the first time that this chart is being generated, clear it so that it may be redrawn
        if (mChart.getData() != null) {
            mChart.clear();
        }

        mChart.getDescription().setEnabled(false);

        // Make the chart's background transparent
        mChart.setBackgroundColor(Color.TRANSPARENT);
        mChart.setDrawGridBackground(false);
        mChart.setDrawBarShadow(false);
        mChart.setHighlightFullBarEnabled(false);
        mChart.setHighlightPerDragEnabled(false);
        mChart.setHighlightPerTapEnabled(false);
        mChart.setDragDecelerationFrictionCoef(0.5f);
        mChart.setPinchZoom(false);
        mChart.setTouchEnabled(false);
        mChart.setDoubleTapToZoomEnabled(false);

        // The draw order LINE, BAR, LINE makes createRenderers build one renderer per entry: the
        // first line renderer records labelPositions before the bar values are placed, and the
        // second draws the line again on top of the bars.
        mChart.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.LINE,
                CombinedChart.DrawOrder.BAR,
                CombinedChart.DrawOrder.LINE
        });

        // Set custom renderers for the underlying bar and line charts
        mChart.setRenderer(new LabelCombinedChartRenderer(mChart, mChart.getAnimator(), mChart.getViewPortHandler()));

        // Set the legend properties
        Legend l = mChart.getLegend();
        l.setWordWrapEnabled(true);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setXEntrySpace(20f);
        l.setYOffset(-10f);
        l.setTextSize(13f);
        l.setTextColor(getResources().getColor(R.color.colorPrimaryText));
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);

        mChart.getAxisRight().setEnabled(false);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setDrawGridLines(true);
        // The y axis starts at 0, leaves 25% headroom above the tallest value, and steps in whole
        // units.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setSpaceTop(25f);
        leftAxis.setGranularity(1f);
        leftAxis.setLabelCount(5);
        leftAxis.setTextColor(getResources().getColor(R.color.colorPrimaryText));
        leftAxis.setValueFormatter((value, axis) -> ActivityHelper.formatCommaNoDecimals(value));

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        xAxis.setTextSize(11f);
        // The x labels depend on firstHour, so they have to be formatted after prepareHourlyData
        // has set it.
        xAxis.setValueFormatter((value, axis) -> formatHourLabel(value, axis));

        // Use a combined data set
        CombinedData data = new CombinedData();

        data.setData(createLineData(ordersEntries));
        data.setData(createBarData(
                earningsEntries,
                statTypeLabel + " (" + currencySymbol + ")",
                0));

        // Shift the x axis range by half a bar width so that the outer bars are fully visible
        xAxis.setAxisMinimum(-data.getBarData().getBarWidth() / 2 - (hourSpan == 1 ? .015f : .05f));
        xAxis.setAxisMaximum(hourSpan - data.getBarData().getBarWidth() / 2 + (hourSpan != 1 ? .05f : .015f));
        xAxis.setTextColor(getResources().getColor(R.color.colorPrimaryText));

        // Set the data
        mChart.setData(data);
    }

    /*
     * Generates the bar chart showing the chosen stat per hour for each day of the week.
     */
    private void generateDayOfWeekChart(ArrayList<BarEntry> entries) {
        BarChart mChart = findViewById(R.id.day_of_the_week_chart);
        mChart.getDescription().setEnabled(false);
        mChart.setBackgroundColor(Color.TRANSPARENT);
        mChart.setDrawGridBackground(false);
        mChart.setDrawBarShadow(false);
        mChart.setHighlightFullBarEnabled(false);
        mChart.setHighlightPerDragEnabled(false);
        mChart.setHighlightPerTapEnabled(false);
        mChart.setDragDecelerationFrictionCoef(0.5f);
        mChart.setPinchZoom(false);
        mChart.setTouchEnabled(false);
        mChart.setDoubleTapToZoomEnabled(false);
        // true selects the library's default value drawing, because labelPositions only applies to
        // the combined chart.
        mChart.setRenderer(new LabelBarChartRenderer(mChart, mChart.getAnimator(), mChart.getViewPortHandler(), true));

        Legend l = mChart.getLegend();
        l.setWordWrapEnabled(true);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setXEntrySpace(20f);
        l.setYOffset(-10f);
        l.setTextSize(13f);
        l.setTextColor(getResources().getColor(R.color.colorPrimaryText));
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);

        mChart.getAxisRight().setEnabled(false);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setDrawGridLines(true);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setSpaceTop(25f);
        leftAxis.setGranularity(1f);
        leftAxis.setLabelCount(5);
        leftAxis.setTextColor(getResources().getColor(R.color.colorPrimaryText));
        leftAxis.setValueFormatter((value, axis) -> ActivityHelper.formatCommaNoDecimals(value));

        // Modify the properties of the Bar Chart's X axis
        final XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);

        // Only intervals of one are possible.
        xAxis.setGranularity(1f);
        xAxis.setTextSize(11f);
        // Pull the labels from the array of values defined in the LookupTables class
        xAxis.setValueFormatter((value, axis) -> LookupTables.weekdays[(int) value]);

        // Format 1 draws currency labels and hides those for zero bars.
        BarData data = createBarData(
                entries,
                statTypeLabel + " per hour (" + currencySymbol + ")",
                1);
        xAxis.setTextColor(getResources().getColor(R.color.colorPrimaryText));
        mChart.setData(data);
    }

    private void showPreWageEarningsPerMileInfo(double tipsTotal, View view) {
        String unit = usingMiles ? "mile" : "km";
        String units = usingMiles ? "miles" : "km";
        if (isEstimatedDistance) {
            showInfoDialog(false,
                    "Pre-wage earnings per " + unit + " (estimated)",
                    "This is the average pre-wage earnings per " + unit
                            + " driven. Driving distance is estimated based on your store address and the delivery locations. Orders missing location data aren't factored into this calculation.\n\n"
                            + "Pre-wage earnings per " + unit
                            + " (estimated) = (tips earned with location data + mileage earned with location data + earnings adjustments) / estimated "
                            + units + " driven"
                            + (milesDriven != 0.0
                            ? " = (" + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsWithLocation)
                            + " + " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileageWithLocation)
                            + " + " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(adjustmentsTotal)
                            + ") / " + ActivityHelper.formatCommaOneDecimal(milesDriven)
                            + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals((tipsWithLocation + mileageWithLocation + adjustmentsTotal) / milesDriven)
                            + "\n\nEarnings per " + unit + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals((tipsWithLocation + mileageWithLocation + adjustmentsTotal + wages) / milesDriven)
                            + "\nTips per " + unit + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsWithLocation / milesDriven)
                            + "\nMileage per " + unit + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileageWithLocation / milesDriven)
                            : ""));
        } else {
            showInfoDialog(false,
                    "Pre-wage earnings per " + unit + " (odometer)",
                    "This is the average pre-wage earnings per " + unit
                            + " driven. Driving distance is calculated using the odometer readings you enter at the start/end of your shift.\n\n"
                            + "Pre-wage earnings per " + unit
                            + " (odometer) = (tips + mileage + earnings adjustments) / odometer " + units
                            + " driven"
                            + (milesDriven != 0.0
                            ? " = (" + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsTotal)
                            + " + " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileage)
                            + " + " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(adjustmentsTotal)
                            + ") / " + ActivityHelper.formatCommaOneDecimal(milesDriven)
                            + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals((tipsTotal + mileage + adjustmentsTotal) / milesDriven)
                            + "\n\nEarnings per " + unit + " (odometer) = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals((tipsTotal + mileage + adjustmentsTotal + wages) / milesDriven)
                            + "\nTips per " + unit + " (odometer) = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsTotal / milesDriven)
                            + "\nMileage per " + unit + " (odometer) = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileage / milesDriven)
                            : ""));
        }
    }

    /*
     * Displays a dialog summarizing what the cash drops value represents
     * @param view the view that was clicked
     */
    private void showCashDropsInfo(View view) {
        showInfoDialog(false,
                "Cash drops",
                "This is the sum of all the cash drops."
        );
    }

    /*
     * Generates the bar chart showing the portion of dispatches for each number of orders taken at once.
     */
    private void generateDispatchChart() {
        // Builds a percent-per-bucket bar chart, or shows a no-data message when there are no
        // dispatches.
        ArrayList<BarEntry> dispatchCategories = new ArrayList<>();

        int totalOrders = 0;
        for (int orderCount : ordersTakenAtOnce) {
            totalOrders = totalOrders + orderCount;
        }

        BarChart mChart = findViewById(R.id.dispatch_chart);

        // The card listener is set whether or not there is data, and opens the dispatch table
        // dialog.
        findViewById(R.id.dispatch_chart_card_view).setOnClickListener(view -> onDispatchChartClick(view));

        if (totalOrders != 0) {
            //add the data entries to the chart.
            for (int i = 0; i < ordersTakenAtOnce.size(); i++) {
                // Counts of 6, 3, 1 and 0 out of 10 give bars of 60, 30, 10 and 0 percent.
                float currentCategoryValue = ordersTakenAtOnce.get(i) * 100.0F / totalOrders;
                dispatchCategories.add(new BarEntry(i, currentCategoryValue));
            }

            mChart.getDescription().setEnabled(false);
            mChart.setBackgroundColor(Color.TRANSPARENT);
            mChart.setDrawGridBackground(false);
            mChart.setDrawBarShadow(false);
            mChart.setHighlightFullBarEnabled(false);
            mChart.setHighlightPerDragEnabled(false);
            mChart.setHighlightPerTapEnabled(false);
            mChart.setDragDecelerationFrictionCoef(0.5f);
            mChart.setPinchZoom(false);
            mChart.setTouchEnabled(false);
            mChart.setDoubleTapToZoomEnabled(false);
            // Uses default value drawing, since there is no line chart here to avoid.
            mChart.setRenderer(new LabelBarChartRenderer(mChart, mChart.getAnimator(), mChart.getViewPortHandler(), true));

            Legend l = mChart.getLegend();
            l.setWordWrapEnabled(true);
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
            l.setXEntrySpace(20f);
            l.setYOffset(-10f);
            l.setTextSize(13f);
            l.setTextColor(getResources().getColor(R.color.colorPrimaryText));
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            l.setDrawInside(false);

            mChart.getAxisRight().setEnabled(false);

            YAxis leftAxis = mChart.getAxisLeft();
            leftAxis.setDrawGridLines(true);
            leftAxis.setAxisMinimum(0f);
            leftAxis.setSpaceTop(25f);
            leftAxis.setGranularity(1f);
            leftAxis.setLabelCount(5);
            leftAxis.setTextColor(getResources().getColor(R.color.colorPrimaryText));
            leftAxis.setValueFormatter((value, axis) -> ActivityHelper.formatCommaNoDecimals(value));

            // Modify the properties of the Bar Chart's X axis
            final XAxis xAxis = mChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);

            // Only intervals of one are possible.
            xAxis.setGranularity(1f);
            xAxis.setTextSize(11f);
            // Pull the labels from the array of values defined in the LookupTables class
            xAxis.setValueFormatter((value, axis) -> LookupTables.categories[(int) value]);

            // Format 2 draws one-decimal percent labels and hides zero bars.
            BarData data = createBarData(
                    dispatchCategories,
                    "Portion of total dispatches",
                    2);

            xAxis.setTextColor(getResources().getColor(R.color.colorPrimaryText));
            mChart.setData(data);

        } else {
            mChart.setNoDataText("No data available");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            mChart.setLayoutParams(params);
            mChart.setNoDataTextColor(getResources().getColor(R.color.colorPrimaryText));
        }
    }

    /*
     * Generates the half pie chart showing the cash and credit tip amounts.
     */
    private void generateTipsByPaymentMethodChart(float creditTipTotal, float cashTipTotal) {

        // If there was no data, display messaging accordingly
        if (cashTipTotal == 0 && creditTipTotal == 0) {
            // The no-data view is shown, but the slices below are still added with zero values.
            findViewById(R.id.half_pie_chart_has_no_data_text_view).setVisibility(View.VISIBLE);
            findViewById(R.id.half_pie_chart_has_data_linear_layout).setVisibility(View.INVISIBLE);
        }

        // Get a reference to the chart view
        SemiCircle mChart = findViewById(R.id.half_pie_chart);
        // Existing slices are cleared first so repeated calls do not stack extra arcs.
        mChart.slices.clear();

        // Add the chart data
        ChartData cashData = new ChartData();
        cashData.setValue(cashTipTotal);
        cashData.setColor(getResources().getColor(R.color.colorPieChartCashArc));
        mChart.addSlice(cashData);
        ChartData creditData = new ChartData();
        creditData.setValue(creditTipTotal);
        creditData.setColor(getResources().getColor(R.color.colorPieChartCreditArc));
        mChart.addSlice(creditData);

        // Show the cash and credit card tip amounts
        ((TextView) findViewById(R.id.tip_amounts_by_payment_type_cash_textview)).
                setText("cash:\n" + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(cashTipTotal));

        ((TextView) findViewById(R.id.tip_amounts_by_payment_type_credit_textview)).
                setText("credit:\n" + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(creditTipTotal));

        // The card listener passes the cash and credit totals on to the breakdown dialog.
        findViewById(R.id.tips_by_payment_method_card_view).setOnClickListener(v -> onTipsByPaymentMethodClick(cashTipTotal, creditTipTotal, v));
    }

    /**
     * Estimated mode uses tips on orders with location data; odometer mode uses all tips. Both
     * show the calculation only when the distance is not zero.
     */
    private void showTipsPerMileInfo(double tipsTotal, View view) {
        String unit = usingMiles ? "mile" : "km";
        String units = usingMiles ? "miles" : "km";
        if (isEstimatedDistance) {
            showInfoDialog(false,
                    "Tips per " + unit + " (estimated)",
                    "This is the average tips per " + unit
                            + " driven. Driving distance is estimated based on your store address and the delivery locations. Orders missing location data aren't factored into this calculation.\n\n"
                            + "Tips per " + unit + " (estimated) = tips earned with location data / estimated "
                            + units + " driven"
                            + (milesDriven != 0.0
                            ? " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsWithLocation)
                            + " / " + ActivityHelper.formatCommaOneDecimal(milesDriven)
                            + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsWithLocation / milesDriven)
                            + "\n\nEarnings per " + unit + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals((tipsWithLocation + mileageWithLocation + adjustmentsTotal + wages) / milesDriven)
                            + "\nPre-wage earnings per " + unit + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals((tipsWithLocation + mileageWithLocation + adjustmentsTotal) / milesDriven)
                            + "\nMileage per " + unit + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileageWithLocation / milesDriven)
                            : ""));
        } else {
            showInfoDialog(false,
                    "Tips per " + unit + " (odometer)",
                    "This is the average tips per " + unit
                            + " driven. Driving distance is calculated using the odometer readings you enter at the start/end of your shift.\n\n"
                            + "Tips per " + unit + " (odometer) = tips / odometer " + units + " driven"
                            + (milesDriven != 0.0
                            ? " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsTotal)
                            + " / " + ActivityHelper.formatCommaOneDecimal(milesDriven)
                            + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsTotal / milesDriven)
                            + "\n\nEarnings per " + unit + " (odometer) = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals((tipsTotal + mileage + adjustmentsTotal + wages) / milesDriven)
                            + "\nPre-wage earnings per " + unit + " (odometer) = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals((tipsTotal + mileage + adjustmentsTotal) / milesDriven)
                            + "\nMileage per " + unit + " (odometer) = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileage / milesDriven)
                            : ""));
        }
    }

    /**
     * The dialog closes first; the preferences are saved and the activity restarted only when a
     * checkbox differs from its saved value.
     */
    private void onAmountOwedSubmit(boolean includeMileage, CheckBox includeMileageCheckbox, boolean includeCreditCardTips, CheckBox includeCreditCardTipsCheckbox, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        if (includeMileage != includeMileageCheckbox.isChecked() || includeCreditCardTips != includeCreditCardTipsCheckbox.isChecked()) {
            preferences.edit()
                    .putBoolean("amount_owed_include_mileage", includeMileageCheckbox.isChecked())
                    .putBoolean("amount_owed_include_credit", includeCreditCardTipsCheckbox.isChecked())
                    .apply();
            ActivityHelper.restartActivity(StatisticsActivity.this);
        }
    }

    /*
     * Generates the bar chart showing the number of orders in each tip percentage range:
     * 0: tip % < 5.5
     * 1: 5.5 <= tip % < 8.5
     * 2: 8.5 <= tip % < 11.5
     * 3: 11.5 <= tip % < 14.5
     * 4: 14.5 <= tip % < 17.5
     * 5: 17.5 <= tip % < 20.5
     * 6: 20.5 <= tip %
     */
    private void generateTipPercentChart() {
        ArrayList<BarEntry> tipPercentRanges = new ArrayList<>();

        final BarChart mChart = findViewById(R.id.tip_percent_chart);

        // The card listener is set even when the chart has no data, and opens the table dialog.
        findViewById(R.id.tip_percent_chart_card_view).setOnClickListener(view -> onTipPercentChartClick(view));

        //don't display graph if none of the orders have order prices.
        if (priceOrderCount != 0) {

            //add the data entries to the chart.
            for (int i = 0; i < tipPercentTotals.size(); i++) {
                // Uses raw order counts per bucket, not percentages.
                tipPercentRanges.add(new BarEntry(i, tipPercentTotals.get(i)));
            }

            mChart.getDescription().setEnabled(false);
            mChart.setBackgroundColor(Color.TRANSPARENT);
            mChart.setDrawGridBackground(false);
            mChart.setDrawBarShadow(false);
            mChart.setHighlightFullBarEnabled(false);
            mChart.setHighlightPerDragEnabled(false);
            mChart.setHighlightPerTapEnabled(false);
            mChart.setDragDecelerationFrictionCoef(0.5f);
            mChart.setPinchZoom(false);
            mChart.setTouchEnabled(false);
            mChart.setDoubleTapToZoomEnabled(false);
            mChart.setRenderer(new LabelBarChartRenderer(mChart, mChart.getAnimator(), mChart.getViewPortHandler(), true));

            Legend l = mChart.getLegend();
            l.setWordWrapEnabled(true);
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
            l.setXEntrySpace(20f);
            l.setYOffset(-10f);
            l.setTextSize(13f);
            l.setTextColor(getResources().getColor(R.color.colorPrimaryText));
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            l.setDrawInside(false);

            mChart.getAxisRight().setEnabled(false);

            YAxis leftAxis = mChart.getAxisLeft();
            leftAxis.setDrawGridLines(true);
            leftAxis.setAxisMinimum(0f);
            leftAxis.setSpaceTop(25f);
            leftAxis.setGranularity(1f);
            leftAxis.setLabelCount(5);
            leftAxis.setTextColor(getResources().getColor(R.color.colorPrimaryText));
            leftAxis.setValueFormatter((value, axis) -> ActivityHelper.formatCommaNoDecimals(value));

            // Modify the properties of the Bar Chart's X axis
            final XAxis xAxis = mChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);

            // Only intervals of one are possible.
            xAxis.setGranularity(1f);
            xAxis.setTextSize(11f);
            // Pull the labels from the array of values defined in the LookupTables class
            xAxis.setValueFormatter((value, axis) -> LookupTables.tipRanges[(int) value]);

            // Format 3 draws whole-number labels and hides zero bars.
            BarData data = createBarData(
                    tipPercentRanges,
                    "Orders",
                    3);

            xAxis.setTextColor(getResources().getColor(R.color.colorPrimaryText));
            mChart.setData(data);
        }

        else {
            // The message tells apart a period with no orders from one whose orders all lack
            // prices.
            if (ordersWithLocation + ordersWithoutLocation == 0) {
                mChart.setNoDataText("No data available");
            } else {
                mChart.setNoDataText("No orders with order prices entered");
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            mChart.setLayoutParams(params);
            mChart.setNoDataTextColor(getResources().getColor(R.color.colorPrimaryText));
        }
    }

    /**
     * Estimated mode divides the location-bearing mileage and odometer mode the full mileage; the
     * calculation is shown only for a non-zero distance.
     */
    private void showMileagePerMileInfo(double tipsTotal, View view) {
        String unit = usingMiles ? "mile" : "km";
        String units = usingMiles ? "miles" : "km";
        if (isEstimatedDistance) {
            showInfoDialog(false,
                    "Mileage per " + unit + " (estimated)",
                    "This is the average mileage per " + unit
                            + " driven. Driving distance is estimated based on your store address and the delivery locations.\n\n"
                            + "Mileage per " + unit
                            + " (estimated) = mileage earned with location data / estimated " + units + " driven"
                            + (milesDriven != 0.0
                            ? " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileageWithLocation)
                            + " / " + ActivityHelper.formatCommaOneDecimal(milesDriven)
                            + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileageWithLocation / milesDriven)
                            + "\n\nEarnings per " + unit + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals((tipsWithLocation + mileageWithLocation + adjustmentsTotal + wages) / milesDriven)
                            + "\nPre-wage earnings per " + unit + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals((tipsWithLocation + mileageWithLocation + adjustmentsTotal) / milesDriven)
                            + "\nTips per " + unit + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsWithLocation / milesDriven)
                            : ""));
        } else {
            showInfoDialog(false,
                    "Mileage per " + unit + " (odometer)",
                    "This is the average mileage per " + unit
                            + " driven. Driving distance is calculated using the odometer readings you enter at the start/end of your shift.\n\n"
                            + "Mileage per " + unit + " (odometer) = mileage / odometer " + units
                            + " driven"
                            + (milesDriven != 0.0
                            ? " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileage)
                            + " / " + ActivityHelper.formatCommaOneDecimal(milesDriven)
                            + " = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(mileage / milesDriven)
                            + "\n\nEarnings per " + unit + " (odometer) = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals((tipsTotal + mileage + adjustmentsTotal + wages) / milesDriven)
                            + "\nPre-wage earnings per " + unit + " (odometer) = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals((tipsTotal + mileage + adjustmentsTotal) / milesDriven)
                            + "\nTips per " + unit + " (odometer) = " + currencySymbol + ActivityHelper.formatCurrencyTwoDecimals(tipsTotal / milesDriven)
                            : ""));
        }
    }

    private void onIncludeMileageChanged(TextView amount_owed_to_store_second_textView, CheckBox includeCreditCardTipsCheckbox, CompoundButton compoundButton, boolean isChecked) {
        // Only the preview text changes; nothing is saved until Submit.
        amount_owed_to_store_second_textView.setText(buildAmountOwedText(isChecked, includeCreditCardTipsCheckbox.isChecked()));
    }

    private void onIncludeCreditTipsChanged(TextView amount_owed_to_store_second_textView, CheckBox includeMileageCheckbox, CompoundButton compoundButton, boolean isChecked) {
        // Same as the mileage toggle, with the credit-tips flag taken from the change event.
        amount_owed_to_store_second_textView.setText(buildAmountOwedText(includeMileageCheckbox.isChecked(), isChecked));
    }

    /**
     * Builds a popup with two radio groups, one for the stat type and one for the driving distance
     * source, and anchors it to the given button.
     */
    public void showStatTypePopupWindow(View view) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View popupView = inflater.inflate(R.layout.stat_type_popup_window, findViewById(R.id.stat_type_alert_popup_window_root_layout));

            RadioGroup statTypeRadioGroup = popupView.findViewById(R.id.stat_type_radio_group);
            // The saved stat type is checked in the radio group; an unknown value leaves every
            // option unchecked.
            switch (preferences.getString("current-stat-type-value-chosen", "stat-type-earnings")) {
                case "stat-type-mileage":
                    statTypeRadioGroup.check(R.id.stat_type_mileage_radio_button_option);
                    break;
                case "stat-type-pre-wage-earnings":
                    // The pre-wage option is referred to by this numeric id both here and where
                    // its click listener is set below, so the two must stay equal.
                    statTypeRadioGroup.check(2131297516);
                    break;
                case "stat-type-earnings":
                    statTypeRadioGroup.check(R.id.stat_type_earnings_radio_button_option);
                    break;
                case "stat-type-tips":
                    statTypeRadioGroup.check(R.id.stat_type_tips_radio_button_option);
                    break;
                default:
                    break;
            }
            // Each option saves its value and restarts the activity; choosing the option that is
            // already checked still restarts.
            statTypeRadioGroup.findViewById(R.id.stat_type_earnings_radio_button_option).setOnClickListener(v -> selectEarningsStatType(v));
            statTypeRadioGroup.findViewById(2131297516).setOnClickListener(v -> selectPreWageEarningsStatType(v));
            statTypeRadioGroup.findViewById(R.id.stat_type_tips_radio_button_option).setOnClickListener(v -> selectTipsStatType(v));
            statTypeRadioGroup.findViewById(R.id.stat_type_mileage_radio_button_option).setOnClickListener(v -> selectMileageStatType(v));

            RadioGroup drivingDistanceRadioGroup = popupView.findViewById(R.id.driving_distance_stat_type_radio_group);
            // A stored value other than "estimated" or "odometer" leaves both distance options
            // unchecked.
            String drivingDistanceStatType = preferences.getString("dd-stat-type", "estimated");
            if (!drivingDistanceStatType.equals("estimated")) {
                if (drivingDistanceStatType.equals("odometer")) {
                    drivingDistanceRadioGroup.check(R.id.driving_distance_stat_type_odometer_readings_radio_button_option);
                }
            } else {
                drivingDistanceRadioGroup.check(R.id.driving_distance_stat_type_estimated_driving_distance_radio_button_option);
            }
            drivingDistanceRadioGroup.findViewById(R.id.driving_distance_stat_type_estimated_driving_distance_radio_button_option).setOnClickListener(v -> selectEstimatedDistanceStatType(v));
            drivingDistanceRadioGroup.findViewById(R.id.driving_distance_stat_type_odometer_readings_radio_button_option).setOnClickListener(v -> selectOdometerDistanceStatType(v));

            statTypePopup = new PopupWindow(this);
            // Measuring with UNSPECIFIED gives the popup's natural size, which the height and
            // offsets below rely on.
            popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion >= Build.VERSION_CODES.N) {
                statTypePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                statTypePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                statTypePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                // Below API 24 the height is fixed to the measured height plus 14 dp instead of
                // wrap-content.
                statTypePopup.setHeight(popupView.getMeasuredHeight() + ActivityHelper.dpToPx(14.0F, this));
            }
            if (statTypePopup.isShowing()) {
                statTypePopup.dismiss();
            }
            statTypePopup.setFocusable(true);
            // A focusable popup with a background drawable lets a touch outside it dismiss it.
            statTypePopup.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_window_background));
            statTypePopup.setContentView(popupView);
            if (sdkVersion >= Build.VERSION_CODES.N) {
                // Center the popup horizontally over the button if it is not wider than the button
                int xOffset = popupView.getMeasuredWidth() <= view.getWidth()
                        ? view.getWidth() / 2 - popupView.getMeasuredWidth() / 2 : 0;
                statTypePopup.setOverlapAnchor(true);
                // The negative y offset of the measured height plus 25 raises the popup above the
                // anchor position it would otherwise take.
                statTypePopup.showAsDropDown(view, xOffset, -popupView.getMeasuredHeight() - 25);
            } else {
                PopupWindowCompat.setOverlapAnchor(statTypePopup, true);
                // Below API 24 the popup is simply dropped down from the button, with no offsets.
                statTypePopup.showAsDropDown(view);
            }
        }
    }

    public void onEarningsPerHourClick(double earningsTotal, double preWageEarnings, double tipsTotal, View view) {
        // Public entry point that forwards to the private dialog builder, with the totals captured
        // when displayStatistics ran.
        showEarningsPerHourDialog(earningsTotal, preWageEarnings, tipsTotal, view);
    }

    public void onPreWageEarningsPerHourClick(double preWageEarnings, double earningsTotal, double tipsTotal, View view) {
        showPreWageEarningsPerHourDialog(preWageEarnings, earningsTotal, tipsTotal, view);
    }

    public void onTipsPerHourClick(double tipsTotal, double earningsTotal, double preWageEarnings, View view) {
        showTipsPerHourDialog(tipsTotal, earningsTotal, preWageEarnings, view);
    }

    public void onMileagePerHourClick(double earningsTotal, double preWageEarnings, double tipsTotal, View view) {
        showMileagePerHourDialog(earningsTotal, preWageEarnings, tipsTotal, view);
    }

    /**
     * Public entry point that forwards to showEarningsPerOrderDialog with the totals captured when
     * displayStatistics ran.
     */
    public void onEarningsPerOrderClick(int totalOrders, double earningsTotal, double preWageEarnings, double tipsTotal, View view) {
        showEarningsPerOrderDialog(totalOrders, earningsTotal, preWageEarnings, tipsTotal, view);
    }

    /**
     * Combined chart renderer which uses the custom bar and line renderers below, so that the
     * value labels of the bars and the line do not overlap.
     */
    private class LabelCombinedChartRenderer extends CombinedChartRenderer {

        LabelCombinedChartRenderer(CombinedChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
            super(chart, animator, viewPortHandler);
        }

        /**
         * Creates the sub-renderers for the combined chart.
         */
        @Override
        public void createRenderers() {
            // The list is cleared and rebuilt from the chart's draw order, so a repeated entry
            // such as LINE gets its own renderer.
            mRenderers.clear();

            // The chart is held through mChart.get(); when it is no longer available, no renderers
            // are built.
            CombinedChart chart = (CombinedChart) mChart.get();
            if (chart == null) {
                return;
            }

            for (CombinedChart.DrawOrder order : chart.getDrawOrder()) {
                switch (order) {
                    case BAR:
                        if (chart.getBarData() != null) {
                            // false selects the overlap-aware label placement in
                            // LabelBarChartRenderer.
                            mRenderers.add(new LabelBarChartRenderer(chart, mAnimator, mViewPortHandler, false));
                        }
                        break;
                    case LINE:
                        if (chart.getLineData() != null) {
                            mRenderers.add(new LabelLineChartRenderer(chart, mAnimator, mViewPortHandler));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Line renderer which records the positions of its value labels.
     */
    private class LabelLineChartRenderer extends LineChartRenderer {

        LabelLineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
            super(chart, animator, viewPortHandler);
        }

        @Override
        public void drawValues(Canvas canvas) {
            // Each draw records its own positions, so the bar labels are placed against this draw's
            // line labels, not an earlier one's
            labelPositions.clear();
            List<ILineDataSet> dataSets = mChart.getLineData().getDataSets();

            for (int i = 0; i < dataSets.size(); i++) {
                ILineDataSet dataSet = dataSets.get(i);

                if (!shouldDrawValues(dataSet)) {
                    continue;
                }

                applyValueTextStyle(dataSet);

                Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());

                // make sure the values do not interfere with the circles
                int valOffset = (int) (dataSet.getCircleRadius() * 1.75f);

                // With the 4-unit circle radius used here the offset is 7, and it is halved to 3
                // when circles are not drawn.
                if (!dataSet.isDrawCirclesEnabled()) valOffset = valOffset / 2;

                mXBounds.set(mChart, dataSet);

                float phaseX = mAnimator.getPhaseX();
                float phaseY = mAnimator.getPhaseY();

                // Returns alternating x and y pixel values, one pair per visible entry.
                float[] positions = trans.generateTransformedValuesLine(dataSet, phaseX, phaseY, mXBounds.min,
                        mXBounds.max);

                MPPointF iconsOffset = MPPointF.getInstance(dataSet.getIconsOffset());
                iconsOffset.x = Utils.convertDpToPixel(iconsOffset.x);
                iconsOffset.y = Utils.convertDpToPixel(iconsOffset.y);

                for (int position = 0; position < positions.length; position += 2) {
                    float x = positions[position];
                    float y = positions[position + 1];

                    // Drawing stops at the first point past the right edge; points outside the
                    // vertical bounds are skipped without recording a position.
                    if (!mViewPortHandler.isInBoundsRight(x)) break;

                    if (!mViewPortHandler.isInBoundsY(y)) continue;

                    int xval = position / 2;

                    Entry entry = dataSet.getEntryForIndex(mXBounds.min + xval);

                    float val = entry.getY();

                    float labelY = y - valOffset;
                    // One position is recorded per drawn label, in x order; the bar renderer pairs
                    // bar n with the n-th recorded position.
                    labelPositions.add(labelY);

                    drawValue(canvas, dataSet.getValueFormatter(), val, entry, i, x, labelY, dataSet.getValueTextColor(xval));

                }

                MPPointF.recycleInstance(iconsOffset);
            }
        }
    }

    /**
     * Bar renderer which, unless the default value drawing is used, places the bar value labels
     * so that they do not overlap the line chart's value labels.
     */
    private class LabelBarChartRenderer extends BarChartRenderer {

        private final RectF barShadowRect = new RectF();
        boolean drawDefaultValues;

        LabelBarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler, boolean drawDefaultValues) {
            super(chart, animator, viewPortHandler);
            this.drawDefaultValues = drawDefaultValues;
        }

        @Override
        public void drawValues(Canvas canvas) {
            // The standalone bar charts keep the library's default label placement.
            if (drawDefaultValues) {
                super.drawValues(canvas);
                return;
            }

            List<IBarDataSet> dataSets = mChart.getBarData().getDataSets();

            for (int index = 0; index < mChart.getBarData().getDataSetCount(); index++) {
                IBarDataSet dataSet = dataSets.get(index);

                if (!shouldDrawValues(dataSet)) {
                    continue;
                }

                applyValueTextStyle(dataSet);

                BarBuffer buffer = mBarBuffers[index];

                MPPointF iconsOffset = MPPointF.getInstance(dataSet.getIconsOffset());
                iconsOffset.x = Utils.convertDpToPixel(iconsOffset.x);
                iconsOffset.y = Utils.convertDpToPixel(iconsOffset.y);

                // draw the labels

                int labelIndex = 0;

                // Each bar takes four floats (left, top, right, bottom); multiplying by phaseX
                // limits drawing during an x animation.
                for (int bufferIndex = 0; bufferIndex < buffer.buffer.length * mAnimator.getPhaseX(); bufferIndex += 4) {
                    // The label is centred horizontally between the bar's left and right edges.
                    float x = (buffer.buffer[bufferIndex] + buffer.buffer[bufferIndex + 2]) / 2f;

                    if (!mViewPortHandler.isInBoundsRight(x)) break;

                    // A label outside the vertical or left bounds is not drawn, but its line
                    // position is still used up below.
                    boolean drawDataLabel = mViewPortHandler.isInBoundsY(buffer.buffer[bufferIndex + 1]) && mViewPortHandler.isInBoundsLeft(x);

                    int entryIndex = bufferIndex / 4;
                    BarEntry entry = dataSet.getEntryForIndex(entryIndex);
                    float val = entry.getY();

                    // Put the label above the line's label if they would overlap, else just above the bar
                    float valY;
                    // In pixel coordinates, y grows downward. At density 1, with a bar top at 200
                    // and a line label at 205, 205 - 12 = 193 is above 200, so the bar label goes
                    // at 205 - 15 = 190; with the line label at 250 it goes 4.5 above the bar top.
                    if (labelPositions.get(labelIndex) - Utils.convertDpToPixel(12.0F) < buffer.buffer[bufferIndex + 1]) {
                        valY = labelPositions.get(labelIndex) - Utils.convertDpToPixel(15.0F);
                    } else {
                        valY = buffer.buffer[bufferIndex + 1] - Utils.convertDpToPixel(4.5F);
                    }

                    if (drawDataLabel) {
                        drawValue(canvas, dataSet.getValueFormatter(), val, entry, index, x, valY, dataSet.getValueTextColor(entryIndex));
                    }
                    // labelIndex advances for every bar, drawn or not, so it stays paired with the
                    // line labels by position.
                    labelIndex++;
                }

            }

        }

        @Override
        protected void drawDataSet(Canvas canvas, IBarDataSet dataSet, int index) {

            // Follows the library's per-bar drawing, except that borders are only drawn for bars
            // with height.
            Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());

            mBarBorderPaint.setColor(dataSet.getBarBorderColor());
            mBarBorderPaint.setStrokeWidth(Utils.convertDpToPixel(dataSet.getBarBorderWidth()));

            final boolean drawBorder = dataSet.getBarBorderWidth() > 0.f;

            final float phaseX = mAnimator.getPhaseX();
            final float phaseY = mAnimator.getPhaseY();

            if (mChart.isDrawBarShadowEnabled()) {
                mShadowPaint.setColor(dataSet.getBarShadowColor());

                final float halfBarWidth = mChart.getBarData().getBarWidth() / 2f;
                // The number of shadowed bars is scaled by phaseX and capped at the entry count.
                final int count = Math.min((int) Math.ceil((float) (dataSet.getEntryCount()) * phaseX), dataSet.getEntryCount());

                for (int entryIndex = 0; entryIndex < count; entryIndex++) {
                    final float x = dataSet.getEntryForIndex(entryIndex).getX();

                    barShadowRect.left = x - halfBarWidth;
                    barShadowRect.right = x + halfBarWidth;

                    trans.rectValueToPixel(barShadowRect);

                    // Shadows entirely left of the view are skipped, and drawing stops at the
                    // first one past the right edge.
                    if (!mViewPortHandler.isInBoundsLeft(barShadowRect.right)) continue;

                    if (!mViewPortHandler.isInBoundsRight(barShadowRect.left)) break;

                    barShadowRect.top = mViewPortHandler.contentTop();
                    barShadowRect.bottom = mViewPortHandler.contentBottom();

                    canvas.drawRect(barShadowRect, mShadowPaint);
                }
            }

            // initialize the buffer
            BarBuffer buffer = mBarBuffers[index];
            // The buffer is set up with the animation phases, inversion and bar width before it
            // converts entries into bar rectangles.
            buffer.setPhases(phaseX, phaseY);
            buffer.setDataSet(index);
            buffer.setInverted(mChart.isInverted(dataSet.getAxisDependency()));
            buffer.setBarWidth(mChart.getBarData().getBarWidth());
            buffer.feed(dataSet);

            // Value coordinates are converted to pixels in place, so the same buffer serves both
            // drawing and the value labels.
            trans.pointValuesToPixel(buffer.buffer);

            final boolean isSingleColor = dataSet.getColors().size() == 1;

            if (isSingleColor) {
                mRenderPaint.setColor(dataSet.getColor());
            }

            for (int bufferIndex = 0; bufferIndex < buffer.size(); bufferIndex += 4) {

                // Bars ending left of the view are skipped, and the method returns at the first
                // bar starting past the right edge.
                if (!mViewPortHandler.isInBoundsLeft(buffer.buffer[bufferIndex + 2]))
                    continue;

                if (!mViewPortHandler.isInBoundsRight(buffer.buffer[bufferIndex]))
                    return;

                if (!isSingleColor) {
                    // Set the color for the currently drawn value. If the index
                    // is out of bounds, reuse colors.
                    mRenderPaint.setColor(dataSet.getColor(bufferIndex / 4));
                }

                canvas.drawRect(buffer.buffer[bufferIndex], buffer.buffer[bufferIndex + 1], buffer.buffer[bufferIndex + 2],
                        buffer.buffer[bufferIndex + 3], mRenderPaint);

                if (drawBorder) {
                    // The border is drawn only when the top is above the bottom, so zero-height
                    // bars get no outline.
                    if (buffer.buffer[bufferIndex + 1] < buffer.buffer[bufferIndex + 3])
                        canvas.drawRect(buffer.buffer[bufferIndex], buffer.buffer[bufferIndex + 1], buffer.buffer[bufferIndex + 2],
                                buffer.buffer[bufferIndex + 3], mBarBorderPaint);
                }
            }
        }
    }
}
