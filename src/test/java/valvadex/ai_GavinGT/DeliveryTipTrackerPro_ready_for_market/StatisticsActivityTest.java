/*
 * Robolectric tests check the statistics screen's figures, charts, share flow and info dialogs for
 * the current shift and for a chosen set of past shifts. Current-shift orders and adjustments go
 * through the content resolver. Past shifts go into shift metadata through the resolver, and their
 * orders and adjustments go straight into the history tables. Every test builds the screen through
 * `shown`, which waits until the root layout turns visible, then reads text views, MPAndroidChart
 * data sets and the semicircle's slices. One test redraws the hourly chart on a recording Canvas
 * to check where the value labels land.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.AdjustmentsContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.OrdersContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.ShiftMetadataContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.half_pie_chart.SemiCircle;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

@RunWith(RobolectricTestRunner.class)
public class StatisticsActivityTest {
    /**
     * Resolver of the test application, through which current-shift rows reach the provider.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** Today (or daysAgo days before) at the given local time. */
    private static long at(int daysAgo, int hour, int minute) {
        // Moves back `daysAgo` calendar days first, then sets the clock time with seconds and
        // millis zeroed; at(2, 17, 0) is 17:00 local time two days before today.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -daysAgo);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * The category decides where an adjustment counts. In `currentShiftOrders` the category 0
     * amount of 2 shows as the adjustments total, and the category 1 amount of 15 shows as cash
     * drops.
     */
    private static ContentValues adjustment(long shiftId, long timestamp, double amount, int category) {
        ContentValues values = new ContentValues();
        values.put("shiftID", shiftId);
        values.put("timestamp", timestamp);
        values.put("adjustmentAmount", amount);
        values.put("category", category);
        return values;
    }

    /**
     * Every shift pays 10.0 an hour. The wages and earnings totals are given as arguments, and the
     * remaining columns, `mileageOptionData` included, are set to 0.
     */
    private static ContentValues shift(long id, long start, long end, double wages, double earnings) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        for (String column : new String[]{"thisRowNeedsRefresh", "startOdometerReading", "endOdometerReading",
                "adjustmentsTotal", "tipsEarned", "mileageEarned", "orderCount", "milesDriven",
                "orderCountWithValidMilesDriven", "earningsWithValidMilesDriven", "mileageOptionData",
                "tipsEarnedOnCredit", "tipsEarnedOnCash"}) {
            values.put(column, 0);
        }
        values.put("firstOrderTimestamp", start);
        values.put("startTime", start);
        values.put("endTime", end);
        values.put("hourlyPayRate", 10.0);
        values.put("wagesEarned", wages);
        values.put("earningsTotal", earnings);
        return values;
    }

    private void currentShiftOrders() {
        // Tips of 4 (payment type 0) and 6 (type 1) show as cash $4 and credit $6. With $3 mileage
        // and the $2 category 0 adjustment, earnings come to 10 + 3 + 2 = $15, or $7.50 per order;
        // the $15 category 1 amount counts only as cash drops.
        resolver.insert(OrdersContract.contentUri, TestData.order(1, at(0, 10, 15), 4.0, 0, "12 Main St"));
        resolver.insert(OrdersContract.contentUri, TestData.order(1, at(0, 11, 30), 6.0, 1, "40 Oak Ave"));
        resolver.insert(AdjustmentsContract.contentUri, adjustment(1, at(0, 11, 45), 2.0, 0));
        resolver.insert(AdjustmentsContract.contentUri, adjustment(1, at(0, 11, 50), 15.0, 1));
    }

    /** Builds the screen and waits until its loaders have delivered and it shows its figures. */
    static StatisticsActivity shown(ActivityController<StatisticsActivity> controller) {
        controller.setup();
        return loaded(controller.get());
    }

    static StatisticsActivity loaded(StatisticsActivity activity) {
        // A visible root layout is the sign that the loaders have delivered and the figures are
        // filled in.
        TestData.idleUntil(() -> activity.findViewById(R.id.statistics_activity_root_layout).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The y values of each data set of a chart, in order. */
    private static float[] values(IDataSet<?> dataSet) {
        // Reads each entry's y in index order; an empty data set gives an empty array.
        float[] values = new float[dataSet.getEntryCount()];
        for (int i = 0; i < values.length; i++) values[i] = dataSet.getEntryForIndex(i).getY();
        return values;
    }

    private static String dialogMessage() {
        // Reads the latest dialog shown, so call it right after the click that opened the wanted
        // one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.message_text_view)).getText().toString();
    }

    @Test
    public void showsTheCurrentShiftFromTheMainMenu() {
        currentShiftOrders();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("user-completed-welcome-flow", true).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.main_menu_statistics);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(StatisticsActivity.class.getName(), started.getComponent().getClassName());

        StatisticsActivity stats = shown(Robolectric.buildActivity(StatisticsActivity.class, started));

        assertEquals("$15.00", text(stats, R.id.earnings_value_text_view));
        assertEquals("$10.00", text(stats, R.id.tips_value_text_view));
        assertEquals("$3.00", text(stats, R.id.mileage_value_text_view));
        assertEquals("$2.00", text(stats, R.id.earnings_adjustments_total_value_text_view));
        assertEquals("$15.00", text(stats, R.id.cash_drops_value_text_view));
        assertEquals("2", text(stats, R.id.orders_value_text_view));
        assertEquals("$7.50", text(stats, R.id.earnings_per_order_value_text_view));
        assertEquals("cash:\n$4.00", text(stats, R.id.tip_amounts_by_payment_type_cash_textview));
        assertEquals("credit:\n$6.00", text(stats, R.id.tip_amounts_by_payment_type_credit_textview));
        SemiCircle halfPie = stats.findViewById(R.id.half_pie_chart);
        assertEquals(2, halfPie.slices.size());
        assertEquals(4.0f, halfPie.slices.get(0).getValue(), 0.001f);
        assertEquals(6.0f, halfPie.slices.get(1).getValue(), 0.001f);
        // earnings by hour: 10:00 a tip of 4 and 1.50 mileage, 11:00 a tip of 6, 1.50 mileage and the adjustment
        CombinedChart hourly = stats.findViewById(R.id.combined_chart);
        // The line data set holds one order in each of the two hours.
        assertArrayEquals(new float[]{5.5f, 9.5f}, values(hourly.getBarData().getDataSets().get(0)), 0.001f);
        assertArrayEquals(new float[]{1f, 1f}, values(hourly.getLineData().getDataSets().get(0)), 0.001f);
    }

    @Test
    public void showsThePeriodsShiftsAndListsTheirOrders() {
        // Only shifts 1 and 2 are requested, so shift 3 with its 100 tip and 50 adjustment must
        // stay out of every figure.
        resolver.insert(ShiftMetadataContract.contentUri, shift(1, at(2, 17, 0), at(2, 19, 0), 20.0, 46.5));
        resolver.insert(ShiftMetadataContract.contentUri, shift(2, at(1, 19, 0), at(1, 20, 0), 10.0, 18.5));
        resolver.insert(ShiftMetadataContract.contentUri, shift(3, at(1, 21, 0), at(1, 22, 0), 10.0, 160.0));
        TestData.insertDirectly("order_history", TestData.order(1, at(2, 18, 10), 5.0, 0, "1 First St"));
        TestData.insertDirectly("order_history", TestData.order(2, at(1, 19, 20), 3.0, 1, "2 Second St"));
        TestData.insertDirectly("order_history", TestData.order(3, at(1, 21, 20), 100.0, 0, "3 Third St"));
        TestData.insertDirectly("adjustment_history", adjustment(2, at(1, 19, 30), 4.0, 0));
        TestData.insertDirectly("adjustment_history", adjustment(3, at(1, 21, 30), 50.0, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatisticsActivity.class)
                .putExtra("timePeriodString", "Jan 1 - Jan 7\n2024")
                .putExtra("shiftIdsArray", new String[]{"1", "2"});

        StatisticsActivity stats = shown(Robolectric.buildActivity(StatisticsActivity.class, intent));

        assertEquals("Jan 1 - Jan 7 2024", stats.getTitle().toString());
        assertEquals("$45.00", text(stats, R.id.earnings_value_text_view));
        assertEquals("$8.00", text(stats, R.id.tips_value_text_view));
        assertEquals("$4.00", text(stats, R.id.earnings_adjustments_total_value_text_view));
        assertEquals("$22.50", text(stats, R.id.earnings_per_order_value_text_view));
        assertEquals("cash:\n$5.00", text(stats, R.id.tip_amounts_by_payment_type_cash_textview));
        assertEquals("credit:\n$3.00", text(stats, R.id.tip_amounts_by_payment_type_credit_textview));
        // wages of 10 an hour from 17:00 to 20:00, plus each hour's orders and adjustment
        CombinedChart hourly = stats.findViewById(R.id.combined_chart);
        // These three bars add up to the $45 shown: 17:00 gives wages of 10; 18:00 gives 10 + 5 +
        // 1.5 = 16.5; 19:00 gives 10 + 3 + 1.5 + 4 = 18.5. Split over the two orders, that is
        // $22.50 each.
        assertArrayEquals(new float[]{10f, 16.5f, 18.5f}, values(hourly.getBarData().getDataSets().get(0)), 0.001f);
        // The day-of-week card is expected to be visible for this set of past shifts.
        assertEquals(View.VISIBLE, stats.findViewById(R.id.day_of_week_chart_card_view).getVisibility());

        stats.findViewById(R.id.list_button).performClick();
        // The list button opens the main screen with the same shift ids, so the list covers the
        // same shifts as the statistics.
        Intent list = shadowOf(stats).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
        assertArrayEquals(new String[]{"1", "2"}, list.getStringArrayExtra("shiftIdsArray"));
    }

    @Test
    public void changingTheStatTypeChangesTheFigures() {
        currentShiftOrders();
        // The controller is kept because choosing a new stat type replaces the activity.
        // `controller.get()` then returns a new instance, so the test waits for that change and
        // then for the new screen to load.
        ActivityController<StatisticsActivity> controller = Robolectric.buildActivity(StatisticsActivity.class);
        StatisticsActivity stats = shown(controller);
        assertEquals("$7.50", text(stats, R.id.earnings_per_order_value_text_view));

        stats.findViewById(R.id.stat_type_image_button).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.stat_type_tips_radio_button_option).performClick();
        TestData.idleUntil(() -> controller.get() != stats);
        StatisticsActivity tips = loaded(controller.get());

        assertEquals("Tips\nper order", text(tips, R.id.earnings_per_order_label_text_view));
        // Tips per order is (4 + 6) / 2 = $5.00, and the bars now hold the tips alone, without
        // mileage or adjustments.
        assertEquals("$5.00", text(tips, R.id.earnings_per_order_value_text_view));
        CombinedChart hourly = tips.findViewById(R.id.combined_chart);
        assertArrayEquals(new float[]{4f, 6f}, values(hourly.getBarData().getDataSets().get(0)), 0.001f);
    }

    @Test
    public void sharesASnapshotThroughTheFileProvider() {
        currentShiftOrders();
        StatisticsActivity stats = shown(Robolectric.buildActivity(StatisticsActivity.class));

        stats.findViewById(R.id.share_button).performClick();

        // Sharing writes a JPEG snapshot into the cache directory. The chooser wraps an
        // ACTION_SEND whose stream is a content URI under the package name plus ".provider".
        File image = new File(stats.getCacheDir(), "shared_image/shared_image.jpg");
        assertTrue(image.length() > 0);
        Intent chooser = shadowOf(stats).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://" + stats.getPackageName() + ".provider/shared_image/shared_image.jpg"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/jpeg", send.getType());
    }

    @Test
    public void proRowsShowTheProDialog() {
        currentShiftOrders();
        StatisticsActivity stats = shown(Robolectric.buildActivity(StatisticsActivity.class));
        // Without pro, the per-hour value shows "PRO" and a tap on the row opens the pro dialog. A
        // tap on the tips row opens its explanation dialog instead.
        assertEquals("PRO", text(stats, R.id.earnings_per_hour_value_text_view));

        stats.findViewById(R.id.earnings_per_hour_linear_layout).performClick();
        assertTrue(dialogMessage().startsWith("Pro users can track their hourly wages"));

        stats.findViewById(R.id.tips_linear_layout).performClick();
        assertEquals("This is the sum of all the tips earned.", dialogMessage());
    }

    @Test
    public void withoutOrdersShowsTheEmptyState() {
        // With no orders, the pie shows its no-data text and the per-order figure shows "-". Both
        // charts are left with null data instead of empty data.
        StatisticsActivity stats = shown(Robolectric.buildActivity(StatisticsActivity.class));

        assertEquals(View.VISIBLE, stats.findViewById(R.id.half_pie_chart_has_no_data_text_view).getVisibility());
        assertEquals(View.INVISIBLE, stats.findViewById(R.id.half_pie_chart_has_data_linear_layout).getVisibility());
        assertEquals("0", text(stats, R.id.orders_value_text_view));
        assertEquals("-", text(stats, R.id.earnings_per_order_value_text_view));
        assertEquals(null, ((CombinedChart) stats.findViewById(R.id.combined_chart)).getData());
        assertEquals(null, ((BarLineChartBase<?>) stats.findViewById(R.id.dispatch_chart)).getData());
    }

    @Test
    public void barLabelsFollowTheLineLabelsOfEachDraw() {
        // two orders and no earnings in one hour: the bar's label has to go above the line's label
        for (int minute : new int[]{10, 20}) {
            // Both orders fall in the 10:00 hour with no tip and no mileage, so the bar's label
            // reads "0.00" while the line's label reads "2" at nearly the same spot.
            ContentValues order = TestData.order(1, at(0, 10, minute), 0.0, 3, "12 Main St");
            order.put("mileage", 0.0);
            resolver.insert(OrdersContract.contentUri, order);
        }
        CombinedChart hourly = shown(Robolectric.buildActivity(StatisticsActivity.class)).findViewById(R.id.combined_chart);
        List<String> texts = new ArrayList<>();
        List<Float> ys = new ArrayList<>();
        // Only centre-aligned text is recorded, which captures the value labels and not the y axis
        // labels. The 400×800 bitmap is large enough for both layout heights.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                if (paint.getTextAlign() == Paint.Align.CENTER) { // value labels, not the y axis' labels
                    texts.add(text);
                    ys.add(y);
                }
            }
        };

        // The chart is laid out and drawn at two heights to show that the 15 dp gap holds whatever
        // the scale. A smaller y is higher on screen, so the bar label is expected exactly 15 dp
        // above the line label.
        for (int height : new int[]{300, 600}) {
            texts.clear();
            ys.clear();
            hourly.layout(0, 0, 400, height);
            hourly.draw(canvas);
            // `indexOf` returns -1 when a label was not drawn, and `ys.get(-1)` then throws.
            float lineLabelY = ys.get(texts.indexOf("2"));
            float barLabelY = ys.get(texts.indexOf("0.00"));
            assertEquals(lineLabelY - com.github.mikephil.charting.utils.Utils.convertDpToPixel(15f), barLabelY, 0.01f);
        }
    }
}
