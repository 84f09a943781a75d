/*
 * Robolectric tests of the tip map. Orders are inserted through the content provider, and each
 * shift is closed by setting current-shift-id and calling ActivityHelper.closeShift. The map is
 * opened from the statistics screen's map button, so it receives whatever intent that screen
 * builds. Each test idles the main looper until the map's loaders stop before reading tipItems,
 * the legend dialog or the bucket colours.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.OrdersContract;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

@RunWith(RobolectricTestRunner.class)
public class TipMapActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** A current order; a latitude of -999 means it has no location. */
    private void order(long shiftId, double tip, double latitude, String address, String unit) {
        // Payment type 1 makes TestData book the whole tip as paid in credit.
        ContentValues values = TestData.order(shiftId, System.currentTimeMillis(), tip, 1, address);
        values.put("latitude", latitude);
        // A latitude of -999 gets the matching -999 longitude; every located order sits at
        // longitude -75.0.
        values.put("longitude", latitude == -999 ? -999 : -75.0);
        values.put("addressUnitNumber", unit);
        app.getContentResolver().insert(OrdersContract.contentUri, values);
    }

    private void endShift(long shiftId) {
        // closeShift gets the preferences right after current-shift-id names the shift, so the put
        // must come first.
        prefs.edit().putLong("current-shift-id", shiftId).apply();
        ActivityHelper.closeShift(app, prefs);
    }

    /** Opens the tip map from the statistics screen's map button, as the user does. */
    private static TipMapActivity openFrom(Intent statistics) {
        StatisticsActivity stats = StatisticsActivityTest.shown(Robolectric.buildActivity(StatisticsActivity.class, statistics));
        stats.findViewById(R.id.tip_map_imageButton).performClick();
        Intent intent = shadowOf(stats).getNextStartedActivity();
        assertEquals(TipMapActivity.class.getName(), intent.getComponent().getClassName());
        // The map is built from the intent the statistics screen started, so extras such as the
        // period title and shift ids pass through that screen.
        return loaded(Robolectric.buildActivity(TipMapActivity.class, intent).setup().get());
    }

    private static TipMapActivity loaded(TipMapActivity map) {
        TestData.idleUntil(() -> !LoaderManager.getInstance(map).hasRunningLoaders());
        return map;
    }

    private static List<String> tips(TipMapActivity map) {
        List<String> tips = new ArrayList<>();
        for (TipMapActivity.TipItem item : map.tipItems) {
            // A unit of "#" leaves the title as the bare address; any other unit is appended after
            // "#", as in "2 Oak Ave #4".
            tips.add(item.getTitle() + " " + item.getTipAmount() + " at " + item.getPosition().latitude);
        }
        return tips;
    }

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Shift 1 has two located orders and one without a location; shift 2 has one located order
     * outside the period. Opening shift 1's period must list only shift 1's two located tips,
     * under the period title with its line break shown as a space.
     */
    @Test
    public void theMapOfAPeriodShowsItsShiftsLocatedTipsOnTheAverageTipsScale() {
        order(1, 4.0, 40.0, "1 Main St", "#");
        order(1, 8.0, 40.01, "2 Oak Ave", "4");
        order(1, 6.0, -999, "3 Elm St", "#");
        endShift(1);
        order(2, 6.0, 41.0, "9 Far Rd", "#");
        endShift(2);

        TipMapActivity map = openFrom(new Intent(app, StatisticsActivity.class)
                .putExtra("timePeriodString", "Mar 4 - Mar 10\n2024").putExtra("shiftIdsArray", new String[]{"1"}));

        assertEquals("Mar 4 - Mar 10 2024", ((TextView) map.findViewById(R.id.delivery_map_activity_title)).getText().toString());
        assertEquals(List.of("1 Main St 4.0 at 40.0", "2 Oak Ave #4 8.0 at 40.01"), tips(map));
        // the scale's middle is the average of all history tips and the period's located tips: 36 / 6
        map.findViewById(R.id.show_delivery_map_legend_image_button).performClick();
        // The 36 is the four history tips 4 + 8 + 6 + 6 = 24 plus the period's located 4 + 8 = 12,
        // counted over 4 + 2 tips.
        android.app.Dialog legend = ShadowDialog.getLatestDialog();
        // With a middle of 6.00, the first range ends at half of it and the next ones step by 0.75
        // through 3.00, 3.75, 4.50, 5.25, 6.00, 6.75 and 7.50. So the fifth range is $5.25 - $6.00
        // and the eighth is open-ended.
        assertEquals("$0.00 - $3.00", text(legend, R.id.bucket_0_text_view));
        assertEquals("$5.25 - $6.00", text(legend, R.id.bucket_4_text_view));
        assertEquals("$7.50 +", text(legend, R.id.bucket_7_text_view));
        // clusters are coloured by that scale: 4.00 lies in the third range, 8.00 in the last
        assertEquals(Color.argb(160, 255, 174, 0), map.getBucketColor(4.0));
        assertEquals(Color.argb(160, 0, 198, 0), map.getBucketColor(8.0));
    }

    /**
     * A statistics intent without extras opens the map for the current shift. Shift 2's located
     * order shows, while its unlocated order and closed shift 1's order do not, under the plain
     * title "Tip map".
     */
    @Test
    public void theMapOfTheCurrentShiftShowsItsLocatedOrders() {
        order(1, 7.0, 39.0, "7 Old St", "#");
        endShift(1);
        order(2, 5.0, 40.0, "5 Pine St", "#");
        order(2, 3.0, -999, "No address entered", "#");

        TipMapActivity map = openFrom(new Intent(app, StatisticsActivity.class));

        assertEquals("Tip map", ((TextView) map.findViewById(R.id.delivery_map_activity_title)).getText().toString());
        assertEquals(List.of("5 Pine St 5.0 at 40.0"), tips(map));
    }

    /**
     * Built with no intent and only an unlocated order, the map shows a snackbar whose action
     * finishes it.
     */
    @Test
    public void withoutLocatedTipsTheMapSaysSoAndGoesBack() {
        prefs.edit().putString("current-store-latitude", "40.0").putString("current-store-longitude", "-75.0").apply();
        order(1, 5.0, -999, "No address entered", "#");

        TipMapActivity map = loaded(Robolectric.buildActivity(TipMapActivity.class).setup().get());

        assertEquals("No tips can be displayed because none of your orders have location data.",
                ((TextView) map.findViewById(R.id.snackbar_text)).getText().toString());
        map.findViewById(R.id.snackbar_action).performClick();
        assertTrue(map.isFinishing());
    }
}
