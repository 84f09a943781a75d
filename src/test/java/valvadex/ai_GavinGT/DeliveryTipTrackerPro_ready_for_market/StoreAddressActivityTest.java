/*
 * Robolectric tests of the store address screen and the autocomplete picker it starts for a
 * result. Helpers write store rows through the content provider and read them back in _id order.
 * Another helper hands the picker's geocoder a fixed answer by reflection, and another idles the
 * main looper until a list's loader has delivered an expected row count. Each test drives the
 * screens as a user would and, where needed, feeds the picker's result back with receiveResult. It
 * then checks the stored rows and the preference keys the screen keeps: store count, current row
 * id, address text and latitude.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.google.android.libraries.places.compat.GeoDataClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.StoreAddressContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.place_pickers.CustomAutoCompleteActivity;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

/**
 * The Filter shadow named in the config applies to every test in this class, including those that
 * never open the picker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoreAddressActivityTest.FilterOnItsOwnThread.class)
public class StoreAddressActivityTest {
    /**
     * Robolectric filters on the calling thread, where the picker's wait for the geocoder is
     * refused; with this shadow the filter runs on its own thread, as on a device.
     */
    @Implements(Filter.class)
    public static class FilterOnItsOwnThread {
    }

    /**
     * Default preferences of the test application; tests seed keys here before building an
     * activity and read back the keys the screens write.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * The line is one comma-separated string; the add-flow test expects the picker to show the
     * text before the first comma as primary text and the rest as secondary text.
     */
    static Address address(String line, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /** Gives the picker's geocoder (the one inside its Places client) the answer to every query. */
    static void answerGeocoder(CustomAutoCompleteActivity picker, List<Address> answer) throws Exception {
        // Both fields are private, so reflection reaches them in turn: the picker's geoDataClient,
        // then the geocoder held inside that client.
        Field client = CustomAutoCompleteActivity.class.getDeclaredField("geoDataClient");
        Field geocoder = GeoDataClient.class.getDeclaredField("geocoder");
        client.setAccessible(true);
        geocoder.setAccessible(true);
        // The answer is set after the picker is set up but before anything is typed, so every
        // query a test triggers sees this list.
        shadowOf((Geocoder) geocoder.get(client.get(picker))).setFromLocation(answer);
    }

    /**
     * Every row gets the fixed coordinates 1.5 and 2.5; only the text differs. The id is the last
     * segment of the inserted row's URI, so a URI ending in /7 gives 7. The store count preference
     * is not touched here.
     */
    static long insertStore(String text) {
        ContentValues values = new ContentValues();
        values.put("storeAddressText", text);
        values.put("storeAddressLatitude", 1.5);
        values.put("storeAddressLongitude", 2.5);
        return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(StoreAddressContract.contentUri, values).getLastPathSegment());
    }

    static List<String> storedAddresses() {
        List<String> addresses = new ArrayList<>();
        // Sorting by _id returns rows in insertion order; try-with-resources closes the cursor
        // even if getColumnIndexOrThrow throws.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(StoreAddressContract.contentUri, null, null, null, "_id")) {
            while (cursor.moveToNext()) addresses.add(cursor.getString(cursor.getColumnIndexOrThrow("storeAddressText")));
        }
        return addresses;
    }

    /**
     * Loaders read on background threads, so this waits before touching rows. Measure and layout
     * then give the list its child views, without which getChildAt returns null.
     */
    static ListView shownList(StoreAddressActivity activity, int rows) {
        ListView list = activity.findViewById(R.id.store_address_list_view);
        // The cursor check matters when rows is 0: an adapter that has not loaded yet also counts
        // 0, so only a non-null cursor shows the empty load has arrived.
        TestData.idleUntil(() -> ((CursorAdapter) list.getAdapter()).getCursor() != null && list.getAdapter().getCount() == rows);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Typing starts the filter, which the class's shadow runs on its own thread; the wait ends
     * when the adapter holds one prediction per address in the answer.
     */
    static CustomAutoCompleteActivity pickerShowing(String typed, List<Address> answer) throws Exception {
        CustomAutoCompleteActivity picker = Robolectric.buildActivity(CustomAutoCompleteActivity.class).setup().get();
        answerGeocoder(picker, answer);
        ((EditText) picker.findViewById(R.id.edit_text)).setText(typed);
        ListView list = picker.findViewById(R.id.list_view);
        TestData.idleUntil(() -> list.getAdapter().getCount() == answer.size());
        return picker;
    }

    /**
     * Full add flow: the add button starts the picker, and the first prediction is clicked and
     * confirmed in the dialog tagged fragment_alert. The picker's result then creates the store
     * row, sets the count to 1 and the current latitude to the string "39.78", and lists the
     * address with its first comma turned into a line break.
     */
    @Test
    public void placePickedThroughTheAutocompleteBecomesTheStore() throws Exception {
        StoreAddressActivity stores = Robolectric.buildActivity(StoreAddressActivity.class).setup().get();
        // The empty initial load is awaited before the add button is pressed, so the click meets a
        // screen whose list has loaded.
        shownList(stores, 0);
        stores.findViewById(R.id.store_address_fab).performClick();
        ShadowActivity.IntentForResult request = shadowOf(stores).getNextStartedActivityForResult();
        assertEquals(CustomAutoCompleteActivity.class.getName(), request.intent.getComponent().getClassName());

        CustomAutoCompleteActivity picker = pickerShowing("12 main", Collections.singletonList(
                address("12 Main St, Springfield, IL 62701, USA", 39.78, -89.65)));
        ListView predictions = picker.findViewById(R.id.list_view);
        View row = predictions.getAdapter().getView(0, null, predictions);
        assertEquals("12 Main St", ((TextView) row.findViewById(R.id.primary_text_view)).getText().toString());
        assertEquals("Springfield, IL 62701, USA", ((TextView) row.findViewById(R.id.secondary_text_view)).getText().toString());

        // The confirmation is a DialogFragment committed asynchronously, so the test first waits
        // for the fragment and then for its dialog to show.
        predictions.performItemClick(row, 0, 0);
        TestData.idleUntil(() -> picker.getSupportFragmentManager().findFragmentByTag("fragment_alert") != null);
        DialogFragment confirm = (DialogFragment) picker.getSupportFragmentManager().findFragmentByTag("fragment_alert");
        TestData.idleUntil(() -> confirm.getDialog() != null && confirm.getDialog().isShowing());
        confirm.getDialog().findViewById(R.id.confirm_button).performClick();
        // Confirming finishes the picker, which by then holds the result code and intent read
        // below.
        assertTrue(picker.isFinishing());

        // Hands the picker's result to the store screen as the system would on return from the
        // picker.
        shadowOf(stores).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(Collections.singletonList("12 Main St, Springfield, IL 62701, USA"), storedAddresses());
        assertEquals(1, prefs.getInt("number-of-store-addresses", 0));
        assertEquals("39.78", prefs.getString("current-store-latitude", ""));
        // shownList waits again, since the row inserted from the result reaches the list only
        // through a reload.
        assertEquals("12 Main St\nSpringfield, IL 62701, USA", ((TextView) shownList(stores, 1).getChildAt(0)
                .findViewById(R.id.store_address_text_view)).getText().toString());
    }

    /** A geocoder that holds its answer to the first query until released, as a slow server would. */
    static class SlowFirstAnswer extends AbstractList<Address> {
        /**
         * firstAsked opens once the first query is inside the geocoder, release holds that query,
         * and asked counts subList calls.
         */
        final CountDownLatch firstAsked = new CountDownLatch(1), release = new CountDownLatch(1);
        final AtomicInteger asked = new AtomicInteger();
        final List<Address> first, later;

        SlowFirstAnswer(Address first, Address later) {
            this.first = Collections.singletonList(first);
            this.later = Collections.singletonList(later);
        }

        /**
         * get and size serve the later answer, a single address, to any caller that reads the list
         * directly rather than through subList.
         */
        @Override
        public Address get(int index) {
            return later.get(index);
        }

        @Override
        public int size() {
            return 1;
        }

        /**
         * Queries reach this list through subList. The first call signals firstAsked, blocks until
         * release or 5 seconds pass, then returns the first answer; every later call returns the
         * later answer at once.
         */
        @Override
        public List<Address> subList(int from, int to) {
            // getAndIncrement returns the count before this call, so only the call that finds 0
            // blocks.
            if (asked.getAndIncrement() > 0) return later;
            firstAsked.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // subList cannot throw a checked exception, so the interrupt is rethrown
                // unchecked.
                throw new AssertionError(e);
            }
            return first;
        }
    }

    /**
     * Two overlapping queries: "1" is held in the geocoder while "12" is typed and may be answered
     * first. After release, the second and last change the adapter reports must show the answer
     * for "12". A picker that let the slower answer for "1" land last would record "1 Old Rd,
     * Springfield" there.
     */
    @Test
    public void theAnswerToTheLastTypedTextIsShownLast() throws Exception {
        CustomAutoCompleteActivity picker = Robolectric.buildActivity(CustomAutoCompleteActivity.class).setup().get();
        SlowFirstAnswer answer = new SlowFirstAnswer(address("1 Old Rd, Springfield", 1, 1), address("12 Main St, Springfield", 2, 2));
        answerGeocoder(picker, answer);
        ListView list = picker.findViewById(R.id.list_view);
        List<String> shown = new ArrayList<>();
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Each data-set change records the full text of the first prediction, so shown
                // holds the order in which answers reached the list.
                shown.add(((AutocompletePrediction) list.getAdapter().getItem(0)).getFullText(null).toString());
            }
        });
        EditText field = picker.findViewById(R.id.edit_text);

        field.setText("1");
        // Waiting here puts the "1" query inside the geocoder, blocked, before "12" is typed, so
        // the two really overlap.
        assertTrue(answer.firstAsked.await(5, TimeUnit.SECONDS));
        field.setText("12");
        Thread.sleep(1000); // a later query that does not wait for the first is answered meanwhile
        // Releasing only after the pause makes the answer to "1" the later one in time, the case
        // under test.
        answer.release.countDown();

        TestData.idleUntil(() -> shown.size() == 2);
        assertEquals("12 Main St, Springfield", shown.get(1));
    }

    /**
     * After the prediction is shown, the geocoder is made to answer nothing, so the lookup made on
     * the click comes back empty. The picker must then show the "Query did not complete." toast
     * and open no confirmation dialog.
     */
    @Test
    public void placeThatCanNoLongerBeFoundShowsAnErrorAndStays() throws Exception {
        List<Address> answer = new ArrayList<>(Collections.singletonList(address("40 Oak Ave, Springfield, IL, USA", 39.7, -89.6)));
        CustomAutoCompleteActivity picker = pickerShowing("40 oak", answer);
        answerGeocoder(picker, Collections.emptyList());

        ListView predictions = picker.findViewById(R.id.list_view);
        // No row view is passed; position 0 alone selects the prediction.
        predictions.performItemClick(null, 0, 0);
        TestData.idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Query did not complete."));
        assertNull(picker.getSupportFragmentManager().findFragmentByTag("fragment_alert"));
    }

    /**
     * With one store already counted, pressing add starts no activity and instead shows a dialog
     * saying the free version allows one store address.
     */
    @Test
    public void secondStoreIsRefusedInTheFreeVersion() {
        insertStore("1 Store St, Springfield");
        // insertStore writes only the row, so the count key the screen keeps is seeded to match
        // it.
        prefs.edit().putInt("number-of-store-addresses", 1).apply();
        StoreAddressActivity stores = Robolectric.buildActivity(StoreAddressActivity.class).setup().get();
        shownList(stores, 1);

        stores.findViewById(R.id.store_address_fab).performClick();

        assertNull(shadowOf(stores).getNextStartedActivity());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message_text_view);
        assertTrue(message.getText().toString().startsWith("In the Free version, only one store address"));
    }

    /**
     * With a single store, the delete button is hidden. Editing it starts a picker request, and
     * the result replaces the row's text in place, keeps its id as the current row and updates
     * store-address.
     */
    @Test
    public void editingAStoreReplacesItsAddress() {
        long id = insertStore("1 Store St, Springfield");
        StoreAddressActivity stores = Robolectric.buildActivity(StoreAddressActivity.class).setup().get();
        ListView list = shownList(stores, 1);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.delete_store_address_image_button).getVisibility());

        list.getChildAt(0).findViewById(R.id.edit_store_address_image_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(stores).getNextStartedActivityForResult();
        // The result intent carries the extras the screen reads from a picker result, so no picker
        // runs in this test.
        Intent picked = new Intent().putExtra("addressString", "9 New Rd, Springfield")
                .putExtra("latitude", 3.0).putExtra("longitude", 4.0);
        shadowOf(stores).receiveResult(request.intent, android.app.Activity.RESULT_OK, picked);

        assertEquals(Collections.singletonList("9 New Rd, Springfield"), storedAddresses());
        assertEquals(id, prefs.getLong("current-store-row-id", -1));
        assertEquals("9 New Rd, Springfield", prefs.getString("store-address", ""));
    }

    /**
     * Deleting one of two stores leaves a single row, drops the count to 1 and makes the remaining
     * row current, with its text in store-address.
     */
    @Test
    public void deletingAStoreMakesTheRemainingOneCurrent() {
        insertStore("1 Store St, Springfield");
        long second = insertStore("2 Store St, Springfield");
        prefs.edit().putInt("number-of-store-addresses", 2).apply();
        StoreAddressActivity stores = Robolectric.buildActivity(StoreAddressActivity.class).setup().get();

        // The assertions below expect row 0 to be the store inserted first.
        shownList(stores, 2).getChildAt(0).findViewById(R.id.delete_store_address_image_button).performClick();

        assertEquals(Collections.singletonList("2 Store St, Springfield"), storedAddresses());
        assertEquals(1, prefs.getInt("number-of-store-addresses", 0));
        assertEquals(second, prefs.getLong("current-store-row-id", -1));
        assertEquals("2 Store St, Springfield", prefs.getString("store-address", ""));
        // The list itself must also reload to a single row.
        shownList(stores, 1);
    }
}
