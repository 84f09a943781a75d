/*
 * Checks three jobs of the background service against a store at 40 N, 75 W saved in preferences.
 * The service geocodes a saved order and then an upcoming order's address, moves itself to the
 * foreground after unbinding when work is flagged, and measures driving distance and pay for a
 * finished set of orders. The AnsweringGeocoder shadow replaces the platform geocoder's bounded
 * search with a list each test sets, and column reads one value back through the content provider.
 * Results arrive after the calls return, so tests wait with TestData.idleUntil.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.OrderHistoryContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.OrdersContract;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ForegroundServiceTest.AnsweringGeocoder.class)
public class ForegroundServiceTest {
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** The device's geocoder, answering a search inside a box with the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        /**
         * Static, so a value set by one test stays until another test replaces it; each geocoding
         * step here sets it just before calling the service.
         */
        static List<Address> answers = new ArrayList<>();

        /**
         * Only the overload that takes a latitude/longitude box is shadowed, so a search through
         * another overload would not see these answers. A copy is returned so callers cannot
         * change the list.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults, double lowerLeftLatitude,
                double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) {
            return new ArrayList<>(answers);
        }
    }

    static Address address(String line, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /**
     * Reads one column of the first row at uri as a double; for a single-row uri that is the row
     * itself, and an empty result makes getDouble throw.
     */
    double column(Uri uri, String column) {
        try (Cursor cursor = resolver.query(uri, new String[]{column}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getDouble(0);
        }
    }

    @Before
    public void storeAt40North75West() {
        preferences.edit().putInt("number-of-store-addresses", 1).putBoolean("user-completed-welcome-flow", true)
                .putString("current-store-latitude", "40.0").putString("current-store-longitude", "-75.0").apply();
    }

    @Test
    public void geocodesAnOrderThenAnUpcomingOrderAndSendsItsAverageTip() {
        long now = System.currentTimeMillis();
        ContentValues order = TestData.order(1, now, 5.0, 0, "40 Oak Ave");
        // geocodeStatus 1 marks the order for geocoding; after the service runs it reads 0 and
        // holds the answer's coordinates.
        order.put("geocodeStatus", 1);
        Uri orderUri = resolver.insert(OrdersContract.contentUri, order);
        // A past order at 12 Main St with a 4.0 tip goes straight into order_history, giving the
        // upcoming order at that address a history to average.
        TestData.insertDirectly("order_history", TestData.order(1, 1000, 4.0, 0, "12 Main St"));
        preferences.edit().putString("user-selected-address1", "12 Main St").putInt("user-selected-geocode-status1", 1).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ForegroundService service = Robolectric.buildService(ForegroundService.class).create().get();

        AnsweringGeocoder.answers = List.of(address("40 Oak Ave, Springfield, PA 19064, USA", 40.02, -75.01));
        service.geocodeEntries();
        TestData.idleUntil(() -> column(orderUri, "geocodeStatus") == 0);
        assertEquals(40.02, column(orderUri, "latitude"), 0.0001);
        assertEquals(-75.01, column(orderUri, "longitude"), 0.0001);

        AnsweringGeocoder.answers = List.of(address("12 Main St, Springfield, PA 19064, USA", 40.01, -75.0));
        service.geocodeEntries();
        TestData.idleUntil(() -> preferences.getInt("user-selected-geocode-status1", 1) == 0);
        assertEquals("40.01", preferences.getString("user-selected-latitude1", ""));
        TextView averageTip = activity.findViewById(R.id.average_tip_text_view);
        // The start screen then shows the average past tip for the upcoming address: 4.00 from the
        // single history row.
        TestData.idleUntil(() -> averageTip.getText().toString().endsWith("$4.00"));
    }

    @Test
    public void finishesPendingWorkInTheForegroundOnceUnbound() {
        preferences.edit().putBoolean("order-entry-needs-geocoding", true).apply();
        // With order-entry-needs-geocoding set, create, bind and then unbind leaves the service
        // posting foreground notification 12345678 and recording when it moved.
        ForegroundService service = Robolectric.buildService(ForegroundService.class).create().bind().unbind().get();

        assertEquals(12345678, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(preferences.getLong("time-service-moved-to-foreground", 0) > 0);
    }

    @Test
    public void measuresTheDrivingDistanceAndPayOfAFinishedSet() {
        long now = System.currentTimeMillis();
        // Two orders of one set of two share store-trip data and a pay_per_mile rate of 0.5; they
        // differ in latitude (40.01 and 40.02), tip and the milesDriven values that mark first and
        // last.
        ContentValues first = TestData.order(1, now, 3.0, 0, "1 North St");
        first.put("latitude", 40.01);
        first.put("longitude", -75.0);
        first.put("ordersTakenAtOnceTotalValue", 2);
        first.put("milesDriven", -5556.0);
        first.put("mileageOptionData", "pay_per_mile,0.5");
        ContentValues last = new ContentValues(first);
        last.put("latitude", 40.02);
        last.put("tipAmount", 4.0);
        last.put("ordersTakenAtOnceCurrentValue", 2);
        last.put("milesDriven", -5555.0);
        Uri firstUri = resolver.insert(OrdersContract.contentUri, first);
        Uri lastUri = resolver.insert(OrdersContract.contentUri, last);
        preferences.edit().putBoolean("order-entry-needs-driving-distance", true).apply();

        Robolectric.buildService(ForegroundService.class).create();
        // Advances the main looper by three seconds of fake time so delayed work scheduled on
        // create can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // the set's last order is written first
        TestData.idleUntil(() -> column(firstUri, "milesDriven") != -5556.0);

        // store -> 40.01 -> 40.02 -> store: 0.04 degrees of latitude, about 4444 m, times the 1.09 fudge factor
        assertEquals(3.01, column(lastUri, "milesDriven"), 0.001);
        // mileage is milesDriven times the pay_per_mile rate: 3.01 × 0.5 = 1.505.
        assertEquals(1.505, column(lastUri, "mileage"), 0.001);
        // Earnings per mile are both tips plus the mileage pay over the miles: (3.0 + 4.0 + 1.505)
        // / 3.01 ≈ 2.83.
        assertEquals((3.0 + 4.0 + 1.505) / 3.01, column(lastUri, "earningsPerMilesDriven"), 0.001);
        // The first order's milesDriven is rewritten to -5557.0 rather than a distance, so the
        // set's distance sits on its last row only.
        assertEquals(-5557.0, column(firstUri, "milesDriven"), 0.001);
    }
}
