/*
 * Tests the screen listing past orders near an address. Past orders are placed due north of
 * 40,-75, and the activity is opened with that point and the address "12 Main St". It lists the
 * orders within the stored proximity, nearest first, or newest first after a tap on the time
 * header. It also shows the average tip at this address and across the listed orders, and opens an
 * order's details on a tap. A dialog changes the proximity; it refuses an empty value and stores
 * the number as the long preference "proximity", after which the list reloads.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.customer_info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.TestData;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

/** Past orders near an address, within the proximity the driver chooses. */
@RunWith(RobolectricTestRunner.class)
public class NearbyOrdersActivityTest {

    /** A past order north of 40,-75 by the given degrees of latitude (0.001 is about 365 feet). */
    static long pastOrder(double degreesNorth, String address, double tip, long timestamp) {
        // Only shift, timestamp, tip and address vary per call; the coordinates are then set so
        // the order lies the given degrees north of the opened point.
        ContentValues values = TestData.order(1, timestamp, tip, 0, address);
        values.put("latitude", 40.0 + degreesNorth);
        values.put("longitude", -75.0);
        return TestData.insertDirectly("order_history", values);
    }

    static NearbyOrdersActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NearbyOrdersActivity.class)
                .putExtra("latitude", 40.0).putExtra("longitude", -75.0).putExtra("address", "12 Main St");
        NearbyOrdersActivity activity = Robolectric.buildActivity(NearbyOrdersActivity.class, intent).setup().get();
        // The nearby average is filled only after loading, so a non-empty value there marks the
        // screen as ready.
        TestData.idleUntil(() -> text(activity.findViewById(R.id.nearby_average_tip_value_text_view)).length() > 0);
        return activity;
    }

    static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }

    static ListView shownList(NearbyOrdersActivity activity) {
        ListView list = activity.findViewById(R.id.nearby_orders_list_view);
        // measure(0, 0) uses unspecified specs, and the layout pass then creates the row views
        // that rowText reads with getChildAt.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static String rowText(ListView list, int position, int id) {
        return text(list.getChildAt(position).findViewById(id));
    }

    @Test
    public void listsThePastOrdersWithinTheProximityNearestFirst() {
        pastOrder(0, "12 Main St, Town", 4.0, 1000);
        // At 365 feet per 0.001 degrees: 0.002 is about 730 feet and is listed, while 0.005 (about
        // 1825 feet) is outside the starting proximity and is left out.
        pastOrder(0.002, "30 Far St", 2.0, 3000);
        long near = pastOrder(0.0005, "20 Near St", 3.0, 2000);
        pastOrder(0.005, "50 Out St", 9.0, 4000);
        NearbyOrdersActivity activity = open();

        ListView list = shownList(activity);
        assertEquals(3, list.getAdapter().getCount());
        // The order stored as "12 Main St, Town" is shown without the text after its comma.
        assertEquals("12 Main St", rowText(list, 0, R.id.nearby_orders_address_text_view));
        assertEquals("20 Near St", rowText(list, 1, R.id.nearby_orders_address_text_view));
        assertEquals("12:00 PM\nJan 1", rowText(list, 1, R.id.nearby_orders_time_text_view));
        // 0.0005 degrees north works out to 182 feet, as shown.
        assertEquals("182 feet away", rowText(list, 1, R.id.nearby_orders_distance_away_text_view));
        assertEquals("30 Far St", rowText(list, 2, R.id.nearby_orders_address_text_view));
        // Only the order at distance 0 is at this address, so its average is its own $4.00; the
        // nearby average covers all three listed orders: (4 + 2 + 3) / 3 = $3.00.
        assertEquals("$4.00", text(activity.findViewById(R.id.this_address_average_tip_value_text_view)));
        assertEquals("$3.00", text(activity.findViewById(R.id.nearby_average_tip_value_text_view)));

        list.getChildAt(1).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(near, details.getLongExtra("rowId", -1));
        // The details intent carries the tapped order's row id and the "All-time" period.
        assertEquals("All-time", details.getStringExtra("timePeriodString"));

        // Sorting by time puts the newest first: 30 Far St (3000) before 20 Near St (2000).
        activity.findViewById(R.id.time_header_text_view).performClick();
        list = shownList(activity);
        assertEquals("30 Far St", rowText(list, 0, R.id.nearby_orders_address_text_view));
        assertEquals("20 Near St", rowText(list, 1, R.id.nearby_orders_address_text_view));
    }

    @Test
    public void aProximityThatIsNotANumberCannotBeSubmitted() {
        pastOrder(0.0005, "20 Near St", 3.0, 2000);
        pastOrder(0.005, "50 Out St", 9.0, 4000);
        pastOrder(0.11, "90 Far Rd", 5.0, 5000);
        NearbyOrdersActivity activity = open();
        // With the starting proximity only the order about 182 feet away is listed.
        assertEquals(1, shownList(activity).getAdapter().getCount());

        activity.findViewById(R.id.change_proximity_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText proximity = dialog.findViewById(R.id.proximity_value_edit_text);
        // An empty proximity is not a number, so the positive button is disabled until "2000" is
        // typed.
        proximity.setText("");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        proximity.setText("2000");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(2000L, PreferenceManager.getDefaultSharedPreferences(activity).getLong("proximity", 0));
        // At 2000 feet the order about 1825 feet away joins: 2 rows.
        TestData.idleUntil(() -> shownList(activity).getAdapter().getCount() == 2);
        assertEquals("Currently showing orders within 2000 feet of 12 Main St", text(activity.findViewById(R.id.proximity_summary_textView)));

        activity.findViewById(R.id.change_proximity_button).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.proximity_value_edit_text)).setText("50000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // At 50000 feet the order 0.11 degrees north (about 40150 feet) joins too, so the average
        // is (3 + 9 + 5) / 3 = 5.666, shown as $5.67.
        TestData.idleUntil(() -> shownList(activity).getAdapter().getCount() == 3);
        assertEquals("$5.67", text(activity.findViewById(R.id.nearby_average_tip_value_text_view)));
    }
}
